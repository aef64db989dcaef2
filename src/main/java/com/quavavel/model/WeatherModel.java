package com.quavavel.model;

import java.util.List;

/**
 * 气象点数据，-32767 表示未知。
 */
public class WeatherModel {
    public List<DataBean> data;

    public static class DataBean {
        public float windspeed;
        public float winddir;
        public float waveheight;
        public float temperature;
        public float pressure;
        public int swellheight;
        public int swelldir;
        public int swellperiod;
        public int humidity;
    }
}
