/*
 * Static helpers that keep map settings in shared preferences and pass map commands to
 * MapActivity.mapContext. Camera position, zoom and the show switches live in the "mapSetting"
 * file, while the map type lives in a separate "quavavelMapSetting" file. Each getter opens the
 * file anew and falls back to a default when the key is missing; all six show switches default to
 * true. showOneShip, showOnePort and clearMap act only when mapContext is set and otherwise do
 * nothing, though showOneShip still sets its two flags first.
 */
package com.quavavel.view;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Message;
import android.text.TextUtils;

import com.quavavel.base.App;
import com.quavavel.model.SearchBean;

public class MapManager {
    /**
     * Both flags are set by showOneShip, and nothing in this class clears them.
     */
    static boolean isOneShip;//单船操作
    static boolean isSearch;//搜索

    /**
     * Held only in memory, not in preferences, so it starts as false each time the class loads.
     */
    public static boolean isGoogleMap = false;

    /**
     * Returns {longitude, latitude, zoom}, in the order setMemoryMapStatus writes them. The
     * defaults apply until the first save.
     */
    static float[] getMemoryMapStatus() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        float[] status = new float[3];
        status[0] = settings.getFloat("lng", 116.40197f);// 经度
        status[1] = settings.getFloat("lat", 39.916042f);// 纬度
        status[2] = settings.getFloat("zoomLevel", 8);// 地图级别
        return status;
    }

    /**
     * apply writes to disk in the background, but the next read in this process already sees the
     * new values.
     */
    static void setMemoryMapStatus(float lng, float lat, float zoomLevel) {
        SharedPreferences shared = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putFloat("lng", lng);
        editor.putFloat("lat", lat);
        editor.putFloat("zoomLevel", zoomLevel);
        editor.apply();
    }

    /**
     * Read from a different preferences file than the other settings, with 0 as the default.
     */
    static int getMemoryQuavavelMapType() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("quavavelMapSetting", MODE_PRIVATE);
        return settings.getInt("shipxymaptype", 0);// 图层类型
    }

    /**
     * Uses commit, which writes to disk on the calling thread before returning, unlike the other
     * setters here.
     */
    static void setMemoryQuavavelMapType(int shipxymaptype) {
        SharedPreferences shared = App.getInstance().getSharedPreferences("quavavelMapSetting", MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putInt("shipxymaptype", shipxymaptype);
        editor.commit();
    }

    static boolean isShowAllShip() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        return settings.getBoolean("showAllShip", true);
    }

    static void setShowAllShip(boolean showAllShip) {
        SharedPreferences shared = App.getInstance().getSharedPreferences("mapSetting", Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean("showAllShip", showAllShip);
        editor.apply();
    }

    static boolean isShowRasterLayer() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        return settings.getBoolean("rasterLayer", true);
    }

    static void setShowRasterLayer(boolean rasterLayer) {
        SharedPreferences shared = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean("rasterLayer", rasterLayer);
        editor.apply();
    }

    static boolean isShowAllShipName() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        return settings.getBoolean("showAllShipName", true);
    }

    static void setShowAllShipName(boolean showAllShipName) {
        SharedPreferences shared = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean("showAllShipName", showAllShipName);
        editor.apply();
    }

    static boolean isShowMark() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        return settings.getBoolean("showMark", true);
    }

    static void setShowMark(boolean showMark) {
        SharedPreferences shared = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean("showMark", showMark);
        editor.apply();
    }

    static boolean isShowPort() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        return settings.getBoolean("showPort", true);
    }

    static boolean isShowTyphoon() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        return settings.getBoolean("showTyphoon", true);
    }

    static void setShowPort(boolean showPort) {
        SharedPreferences shared = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean("showPort", showPort);
        editor.apply();
    }

    /**
     * Writes the same "showTyphoon" key that isShowTyphoon reads.
     */
    static void setShowTyhoon(boolean showTyhoon) {
        SharedPreferences shared = App.getInstance().getSharedPreferences("mapSetting", MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean("showTyphoon", showTyhoon);
        editor.apply();
    }

    /**
     * A null or empty text is ignored. Otherwise the flags are set first, and the text then goes
     * out with code 201.
     */
    static void showOneShip(String searchContent) {
        if (TextUtils.isEmpty(searchContent)) {
            return;
        }
        isOneShip = true;
        isSearch = true;
        Message msg = new Message();
        msg.what = 201;
        msg.obj = searchContent;
        if (MapActivity.mapContext != null)
            MapActivity.mapContext.sendMessage(msg);
    }

    /**
     * Sends the port object itself with code 202. A null port is ignored.
     */
    static void showOnePort(SearchBean.Port port) {
        if (port == null) {
            return;
        }
        Message msg = new Message();
        msg.what = 202;
        msg.obj = port;
        if (MapActivity.mapContext != null)
            MapActivity.mapContext.sendMessage(msg);
    }

    /**
     * 清除地图
     */
    public static void clearMap() {
        // Does nothing when no map context is set.
        if (MapActivity.mapContext != null) {
            MapActivity.mapContext.clearMap();
        }
    }
}
