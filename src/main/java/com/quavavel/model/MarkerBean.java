/*
 * Response listing named point markers, each with one lat/lng position and a remark.
 */
package com.quavavel.model;

import java.util.List;

public class MarkerBean {
    public int status;
    public String msg;
    public List<DataBean> data;

    public static class DataBean {
        public String id;
        public String name;
        public double lat;
        public double lng;
        public String remark;
    }
}
