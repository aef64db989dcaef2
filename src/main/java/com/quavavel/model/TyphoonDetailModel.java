/*
 * Track of one typhoon as parsed from JSON: each DataBean is one point with position, speed,
 * pressure and power.
 */
package com.quavavel.model;

import java.util.List;

/**
 * 台风路径点，time 为 "yyyy-MM-dd HH:mm"，speed 单位 m/s。
 */
public class TyphoonDetailModel {
    public int status;
    public List<DataBean> data;

    public static class DataBean {
        public String id;
        public String name;
        public String time;
        public double lat;
        public double lng;
        public double speed;
        public int pressure;
        public int power;
    }
}
