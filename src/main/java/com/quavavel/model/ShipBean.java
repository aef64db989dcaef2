/*
 * Parsed ship list: a data array of ShipM records, one per ship, which Ship.update copies field by
 * field. Coordinates are integers in millionths of a degree and times are in seconds, matching
 * what Ship expects.
 */
package com.quavavel.model;

import java.util.List;

/**
 * getShips / getship 的 base64 解码后的 {"data":[ShipM...]}。
 */
public class ShipBean {
    private List<ShipM> data;

    public List<ShipM> getData() {
        return data;
    }

    public void setData(List<ShipM> data) {
        this.data = data;
    }

    public static class ShipM {
        /**
         * Unlike the other strings, shipid has no "" default, so it is null when absent from the
         * JSON. Ship.update copies that null over Ship's "" default.
         */
        public String shipid;
        public String mmsi = "";
        public String imo = "";
        public String callsign = "";
        public String shipEnName = "";
        public String shipCnName = "";
        public int lat;// 度*1e6
        public int lng;
        public double hdg;
        public double cog;
        public double sog;// 节
        public double rot;
        public int navStatus;
        public int shipType;
        public int length;
        public int beam;
        public double draught;
        public String dest = "";
        public String eta = "";
        public long lastTime;// 秒
        public long satelliteutc;
        public int source;// 0 岸基AIS，1 卫星AIS，11 D+
        public int state;

        public String getShipid() {
            return shipid;
        }

        public void setShipid(String shipid) {
            this.shipid = shipid;
        }
    }
}
