/*
 * Response with named, coloured polylines, each an ordered list of lat/lng points; same shape as
 * AreaMarkerBean.
 */
package com.quavavel.model;

import java.util.List;

public class LineMarkerBean {
    public int status;
    public String msg;
    public List<DataBean> data;

    public static class DataBean {
        public String id;
        public String name;
        public String color;// "#rrggbb"
        public List<Point> points;
    }

    public static class Point {
        public double lat;
        public double lng;
    }
}
