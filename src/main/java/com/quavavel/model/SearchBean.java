/*
 * Holds search results and search history as two lists, ships and ports, which Data presents as
 * one list. Index-based access goes through sorted(), which merges both lists and orders them by
 * position, so indexes refer to that merged order. Every removal calls renumber, which rewrites
 * positions as 0 to n-1 in the same order. The static helpers convert each list to and from JSON
 * for storage.
 */
package com.quavavel.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 船舶/港口搜索结果，也用作搜索历史（position 为加入历史的次序，越小越早）。
 */
public class SearchBean {
    public int status;
    public String msg;
    public Data data;

    public static class Ship {
        public String mmsi;
        public String name;
        public String type;
        public long imo;
        public int shiptype;
        public int position;

        /**
         * Never returns null, so the equals check in deleteShip cannot throw on a missing MMSI.
         */
        public String mmsi() {
            return mmsi == null ? "" : mmsi;
        }
    }

    public static class Port {
        public String portid;
        public String name;
        public String code;
        public double lat;
        public double lon;
        public int position;

        public String portid() {
            return portid == null ? "" : portid;
        }
    }

    public static class Data {
        public List<Ship> ship;
        public List<Port> port;

        public int size() {
            return (ship == null ? 0 : ship.size()) + (port == null ? 0 : port.size());
        }

        /**
         * 船与港口合并后按 position 升序排列（相同时船在前）的第 i 条。
         */
        public Object get(int i) {
            return sorted().get(i);
        }

        public void remove(int i) {
            // Looked up in merged order; remove(Object) then deletes that exact instance from its
            // own list.
            Object o = sorted().get(i);
            if (o instanceof Ship) ship.remove(o);
            else port.remove(o);
            renumber();
        }

        public void deleteShip(String mmsi) {
            if (ship == null) return;
            // Runs backwards so that removing an element does not shift the ones still to be
            // checked; every duplicate match is removed.
            for (int i = ship.size() - 1; i >= 0; i--) {
                if (ship.get(i).mmsi().equals(mmsi)) ship.remove(i);
            }
            renumber();
        }

        public void deletePort(String portid) {
            if (port == null) return;
            for (int i = port.size() - 1; i >= 0; i--) {
                if (port.get(i).portid().equals(portid)) port.remove(i);
            }
            renumber();
        }

        private List<Object> sorted() {
            List<Object> all = new ArrayList<>();
            if (ship != null) all.addAll(ship);
            if (port != null) all.addAll(port);
            // Collections.sort is stable and ships are added first, so on equal positions a ship
            // precedes a port.
            Collections.sort(all, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    return Integer.compare(position(a), position(b));
                }
            });
            return all;
        }

        /**
         * Example: positions 0, 2 and 5 left after a removal become 0, 1 and 2, in the same order.
         */
        private void renumber() {
            List<Object> all = sorted();
            for (int i = 0; i < all.size(); i++) {
                Object o = all.get(i);
                if (o instanceof Ship) ((Ship) o).position = i;
                else ((Port) o).position = i;
            }
        }

        private static int position(Object o) {
            return o instanceof Ship ? ((Ship) o).position : ((Port) o).position;
        }
    }

    public static List<Ship> toShips(String s) {
        if (TextUtils.isEmpty(s)) return new ArrayList<>();
        // Null or empty text gives an empty list without parsing.
        return JSON.parseArray(s, Ship.class);
    }

    public static List<Port> toPorts(String s) {
        if (TextUtils.isEmpty(s)) return new ArrayList<>();
        return JSON.parseArray(s, Port.class);
    }

    public static String shipsToString(List<Ship> ships) {
        return JSON.toJSONString(ships);
    }

    public static String portsToString(List<Port> ports) {
        return JSON.toJSONString(ports);
    }
}
