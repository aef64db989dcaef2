/*
 * Response listing the user's groups of followed ships, each with its ships and a colour.
 */
package com.quavavel.model;

import com.quavavel.storage.Cache;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注分组，默认分组 GroupName 为 ""，排在第一个。
 */
public class ShipGroupBean {
    public int status;
    public String msg;
    public List<Data> data;

    public static class Data {
        public String GroupID;
        public String GroupName = "";
        public String Color;
        public List<Ship> UserShips = new ArrayList<>();

        public String getName() {
            // An empty GroupName shows Cache.Defalt_Group_Name instead; a null GroupName is
            // returned as is.
            return "".equals(GroupName) ? Cache.Defalt_Group_Name : GroupName;
        }
    }

    public static class Ship {
        public String UserShipID;
        public String MMSI;
        public String CustomName;
        public String Remark;
    }
}
