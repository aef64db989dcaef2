// Stand-in for the map view library's Projection: Web Mercator on 256-pixel tiles, for one MapView's
// centre, zoom and size.
package com.quavavel.mapsdk.views.util;

import android.graphics.PointF;

import com.quavavel.mapsdk.geometry.BoundingBox;
import com.quavavel.mapsdk.geometry.LatLng;

/**
 * World pixels run from 0 to 256 * 2^zoom, x from longitude -180 eastwards, y from the top (north)
 * edge. Map pixels are world pixels less the world pixel of the view's top-left corner, so the stand-in
 * MapView draws overlays on an untranslated canvas and toMapPixels gives the same point as toPixels.
 */
public class Projection {

	/** 1: ellipsoidal (WGS-84) Mercator; anything else: spherical Mercator. Read on every call. */
	public static int ProjectionType = 0;

	private static final double TILE_SIZE = 256;
	private static final double E = 0.0818191908426215;// WGS-84 first eccentricity

	private final LatLng center;
	private final float zoom;
	private final int width, height;
	private final double worldSize;

	public Projection(LatLng center, float zoom, int width, int height) {
		this.center = center;
		this.zoom = zoom;
		this.width = width;
		this.height = height;
		this.worldSize = TILE_SIZE * Math.pow(2, zoom);
	}

	public float getZoomLevel() {
		return zoom;
	}

	public PointF toMapPixels(LatLng latLng, PointF reuse) {
		PointF out = reuse != null ? reuse : new PointF();
		out.set((float) (worldX(latLng.getLongitude()) - originX()), (float) (worldY(latLng.getLatitude()) - originY()));
		return out;
	}

	/** Pixels from the view's top-left corner, comparable with MotionEvent x/y. */
	public PointF toPixels(LatLng latLng, PointF reuse) {
		return toMapPixels(latLng, reuse);
	}

	public LatLng fromPixels(float x, float y) {
		double lng = (originX() + x) / worldSize * 360 - 180;
		double m = clamp((0.5 - (originY() + y) / worldSize) * 2 * Math.PI);
		return new LatLng(latitude(m), lng);
	}

	/** The visible area. */
	public BoundingBox getBoundingBox() {
		LatLng nw = fromPixels(0, 0);
		LatLng se = fromPixels(width, height);
		return new BoundingBox(nw.getLatitude(), se.getLongitude(), se.getLatitude(), nw.getLongitude());
	}

	private double originX() {
		return worldX(center.getLongitude()) - width / 2.0;
	}

	private double originY() {
		return worldY(center.getLatitude()) - height / 2.0;
	}

	private double worldX(double lng) {
		return (lng + 180) / 360 * worldSize;
	}

	private double worldY(double lat) {
		return (0.5 - mercator(lat) / (2 * Math.PI)) * worldSize;
	}

	/** Mercator northing on the unit sphere, limited to the square world (-PI..PI). */
	private static double mercator(double lat) {
		double phi = Math.toRadians(lat);
		double y = Math.tan(Math.PI / 4 + phi / 2);
		if (ProjectionType == 1) {
			double es = E * Math.sin(phi);
			y *= Math.pow((1 - es) / (1 + es), E / 2);
		}
		return clamp(Math.log(y));
	}

	private static double latitude(double m) {
		double t = Math.exp(-m);
		double phi = Math.PI / 2 - 2 * Math.atan(t);
		if (ProjectionType == 1) {
			for (int i = 0; i < 10; i++) {
				double es = E * Math.sin(phi);
				phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
			}
		}
		return Math.toDegrees(phi);
	}

	private static double clamp(double m) {
		return Math.max(-Math.PI, Math.min(Math.PI, m));
	}
}
