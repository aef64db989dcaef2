/*
 * One point of a ship's track: time, speed, course, heading, source type and a position held as a
 * LatLng.
 */
package com.quavavel.model;

import com.quavavel.mapsdk.geometry.LatLng;

public class TrackItem {
    public long dateTime;// 秒
    public double sog;// 节，-1 无效
    public double cog;
    public double hdg;
    public int dataType;// 0 AIS，1 卫星，2 D+
    private LatLng latLng;

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
