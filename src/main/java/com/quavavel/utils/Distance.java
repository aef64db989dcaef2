package com.quavavel.utils;

import com.quavavel.mapsdk.geometry.LatLng;

/**
 * Great-circle distances in nautical miles, as the ship screen shows them.
 */
public class Distance {

    public static double getDistance(LatLng from, LatLng to) {
        return getDistance(from.getLongitude(), from.getLatitude(), to.getLongitude(), to.getLatitude());
    }

    /**
     * Haversine on a sphere of radius 6378137 m; longitude comes first.
     */
    public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = Math.sin((radLat1 - radLat2) / 2);
        double b = Math.sin(Math.toRadians(lon1 - lon2) / 2);
        double d = 2 * Math.asin(Math.sqrt(a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b));
        return d * 6378137 / 1852;
    }
}
