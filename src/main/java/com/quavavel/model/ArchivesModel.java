/*
 * Ship archive record as parsed from JSON. Every field, including tonnages, dimensions and dates,
 * stays a String, so callers must convert values before any arithmetic.
 */
package com.quavavel.model;

import java.util.List;

public class ArchivesModel {
    public List<DataBean> data;

    public static class DataBean {
        public String ShipName;
        public String FlagCountry;
        public String CallSign;
        public String GT;
        public String MMSI;
        public String NT;
        public String IMO;
        public String DWT;
        public String ShipType;
        public String BuildDate;
        public String MouldLength;
        public String Draught;
        public String MouldWidth;
        public String UpdateDate;
    }
}
