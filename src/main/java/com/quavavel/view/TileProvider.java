/*
 * Lazily builds one web tile layer per chart or map type, keeps it in a static field and returns
 * that same instance on later calls, each one set up with a name, an attribution and zoom limits.
 * The month chart layer is the exception: its tile URL carries the session id read from
 * UserService, so it is rebuilt whenever that id differs from the one it was last built with. The
 * raster layer uses the narrower 3 to 11 zoom range, while every other layer uses 3 to 18.
 */
package com.quavavel.view;

import android.text.TextUtils;

import com.quavavel.mapsdk.tileprovider.tilesource.ITileLayer;
import com.quavavel.mapsdk.tileprovider.tilesource.WebSourceTileLayer;

public final class TileProvider {
	//Zoom level limits of the raster and map tile layers
	static final int MIN_RASTER_LEVEL = 3;
	static final int MAX_RASTER_LEVEL = 11;
    static final int MIN_MAP_LEVEL = 3;
    static final int MAX_MAP_LEVLE = 18;
    /**
     * Each field stays null until its getter first runs, and is reused after that.
     */
    private static ITileLayer mTileSea2d;
    private static ITileLayer mTileSea2dMonth;
    /**
     * Compared on each call to getTileLayerSea2dMonth to decide whether the cached layer's URL is
     * out of date.
     */
    private static String mSea2dMonthSid; // the session id in mTileSea2dMonth's URL
    private static ITileLayer mTileGoogle;
    private static ITileLayer mTileSatallite;
    private static ITileLayer mTileRaster;
    
    /**
     * Sea chart
     */
    static ITileLayer getTileLayerSea2d() {
        if (mTileSea2d == null) {
            mTileSea2d  = new WebSourceTileLayer("Sea2d", "http://m1.chartsite.example/tile.c?m=o&l=na&z={z}&y={y}&x={x}")
                            .setName("Sea2d")
                            .setAttribution("© chartmaker.example")
                            .setMinimumZoomLevel(MIN_MAP_LEVEL)
                            .setMaximumZoomLevel(MAX_MAP_LEVLE);
        }
        return mTileSea2d;
    }
    
    /**
     * Nautical month chart
     */
    static ITileLayer getTileLayerSea2dMonth() {
        String sid = UserService.getInstance().sid;
        // TextUtils.equals treats two nulls as equal, so the layer is rebuilt when the cache is
        // empty or when the sid has changed, for example from "a" after login to "b" after a later
        // checkSession.
        if (mTileSea2dMonth == null || !TextUtils.equals(sid, mSea2dMonthSid)) {
            mSea2dMonthSid = sid;
            // The sid is saved before the layer is built so that the next call compares against
            // the id baked into this URL.
            mTileSea2dMonth  = new WebSourceTileLayer("Sea2dMonth", "http://chartapp.chartsite.example/map/mtile?m=o&l=na&z={z}&y={y}&x={x}&sid="+ sid)
                            .setName("Sea2dMonth")
                            .setAttribution("© chartmaker.example")
                            .setMinimumZoomLevel(MIN_MAP_LEVEL)
                            .setMaximumZoomLevel(MAX_MAP_LEVLE);
        }
        return mTileSea2dMonth;
    }

    /**
     * Google map
     */
    static ITileLayer getTileLayerGoogle() {
        if (mTileGoogle == null) {
            mTileGoogle = new WebSourceTileLayer("GoogleMap", "http://mt2.google.cn/vt/lyrs=m@180000000&hl=zh-CN&gl=cn&src=app&x={x}&y={y}&z={z}&s=Gal")
                            .setName("GoogleMap")
                            .setAttribution("© Google Map")
                            .setMinimumZoomLevel(MIN_MAP_LEVEL)
                            .setMaximumZoomLevel(MAX_MAP_LEVLE);
        }
        return mTileGoogle;
    }

    /**
     * Google Map - Satellite
     */
    static ITileLayer getTileLayerSatellite() {
        if (mTileSatallite == null) {
            mTileSatallite = new WebSourceTileLayer("Satellite", "http://mt1.google.cn/vt?lyrs=y&hl=zh-CN&gl=CN&x={x}&y={y}&z={z}&s=Gal")
                            .setName("Satellite")
                            .setAttribution("© Google")
                            .setMinimumZoomLevel(MIN_MAP_LEVEL)
                            .setMaximumZoomLevel(MAX_MAP_LEVLE);
        }
        return mTileSatallite;
    }

    /**
     * Raster Chart
     */
    public static ITileLayer getTileLayerRaster() {
        // Raster tiles are limited to MIN_RASTER_LEVEL and MAX_RASTER_LEVEL rather than the map
        // limits used by the other layers.
        if (mTileRaster == null) {
        	mTileRaster = new WebSourceTileLayer("Raster","http://r2.chartsite.example/r2/sp.dll?cmd=112&scode=11111111&z={z}&y={y}&x={x}")
        		    .setName("Raster")
        		    .setAttribution("© chartmaker.example")
        		    .setMinimumZoomLevel(MIN_RASTER_LEVEL)
                    .setMaximumZoomLevel(MAX_RASTER_LEVEL);
        }
        return mTileRaster;
    }
}
