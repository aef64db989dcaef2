/*
 * Represents one ship on the map. update copies every field from a ShipM and derives latLng from
 * the micro-degree coordinates, leaving it null when they are out of range, so isValid is the
 * check to use before drawing. updateState can then mark a long-silent ship as stopped. The rest
 * holds screen positions that the drawing code sets, plus static helpers that turn AIS codes and
 * coordinates into labels and colours.
 */
package com.quavavel.model;

import android.graphics.Color;
import android.graphics.Point;

import com.quavavel.mapsdk.geometry.LatLng;

import java.util.Locale;

/**
 * 地图上的一条船，由 Cache 从 ShipBean.ShipM 填充。shipType、navStatus 为 AIS 编码。
 */
public class Ship {
    /** 超过这么久（秒）没有船位视为停航，不再绘制 */
    private static final long STOP_SECONDS = 30L * 24 * 3600;

    public String shipId = "";
    public String mmsi = "";
    public String imo = "";
    public String callsign = "";
    public String shipEnName = "";
    public String shipCnName = "";
    public boolean isCustom;// 已关注
    public boolean isGrouped;
    public int source;// 0 岸基AIS，1 卫星AIS，11 D+
    public long satelliteutc;// 秒
    public long lastTime;// 秒
    public double hdg;
    public double cog;
    public double sog;// 节
    public double rot;
    public int shipType;
    public int navStatus;
    public int length;
    public int beam;
    public double draught;
    public String dest = "";
    public String eta = "";
    public boolean isFilter;
    public boolean isSelected;
    public int state;// 2 停航

    /**
     * Stored raw, so getLatE6 and getLngE6 return exactly what was received, even when out of
     * range.
     */
    private int latE6;
    private int lngE6;
    private LatLng latLng;

    /**
     * Screen-space layout cache set through the setters. update does not touch these, so they
     * survive position refreshes.
     */
    private Point p, p1, p2, p3, p4, p5, pCenter, center, anchor, labelSize;
    private int[] size;
    private boolean hasSpaceShow;
    /**
     * Stays -1 until a label position has been set.
     */
    private int labelPosition = -1;
    private int labelSpace;

    public void update(ShipBean.ShipM m) {
        shipId = m.shipid;
        mmsi = m.mmsi;
        imo = m.imo;
        callsign = m.callsign;
        shipEnName = m.shipEnName;
        shipCnName = m.shipCnName;
        // Values are micro-degrees, so 31230000 means 31.23°. A value beyond ±90° or ±180° leaves
        // latLng null below, and isValid reports false.
        latE6 = m.lat;
        lngE6 = m.lng;
        hdg = m.hdg;
        cog = m.cog;
        sog = m.sog;
        rot = m.rot;
        navStatus = m.navStatus;
        shipType = m.shipType;
        length = m.length;
        beam = m.beam;
        draught = m.draught;
        dest = m.dest;
        eta = m.eta;
        lastTime = m.lastTime;
        satelliteutc = m.satelliteutc;
        source = m.source;
        state = m.state;
        // AIS 以纬度 91°、经度 181° 表示无船位
        latLng = Math.abs(latE6) <= 90000000 && Math.abs(lngE6) <= 180000000
                ? new LatLng(latE6 / 1000000d, lngE6 / 1000000d) : null;
    }

    public int getLatE6() {
        return latE6;
    }

    public int getLngE6() {
        return lngE6;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public boolean isValid() {
        return latLng != null;
    }

    /** 关注的船和选中的船置顶显示，不受缩放和停航影响 */
    public boolean isShowTop() {
        return isCustom || isSelected;
    }

    public void updateState() {
        // Only ever moves state to 2 and never resets it; a zero lastTime is skipped. Example: 31
        // days of silence exceeds the 30-day limit of 2,592,000 seconds.
        if (lastTime > 0 && System.currentTimeMillis() / 1000 - lastTime > STOP_SECONDS) {
            state = 2;
        }
    }

    public String getSogString() {
        // Rounds to one decimal, so 12.36 becomes "12.4". Other values use Double's string form,
        // so 12.0 prints "12.0".
        return sog == 0 ? "0.0" : Math.round(sog * 10.0) / 10.0 + "";
    }

    public Point getP() {
        return p;
    }

    public void setP(Point p) {
        this.p = p;
    }

    public void setP1(Point p1) {
        this.p1 = p1;
    }

    public void setP2(Point p2) {
        this.p2 = p2;
    }

    public void setP3(Point p3) {
        this.p3 = p3;
    }

    public void setP4(Point p4) {
        this.p4 = p4;
    }

    public void setP5(Point p5) {
        this.p5 = p5;
    }

    public Point getpCenter() {
        return pCenter;
    }

    public void setpCenter(Point pCenter) {
        this.pCenter = pCenter;
    }

    public Point getCenter() {
        return center;
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    public Point getAnchor() {
        return anchor;
    }

    public void setAnchor(Point anchor) {
        this.anchor = anchor;
    }

    public void setSize(int[] size) {
        this.size = size;
    }

    public void setHasSpaceShow(boolean hasSpaceShow) {
        this.hasSpaceShow = hasSpaceShow;
    }

    public void setLabelSize(Point labelSize) {
        this.labelSize = labelSize;
    }

    public int getLabelPosition() {
        return labelPosition;
    }

    public void setLabelPosition(int labelPosition) {
        this.labelPosition = labelPosition;
    }

    public void setLabelSpace(int labelSpace) {
        this.labelSpace = labelSpace;
    }

    /** 例如 31230000 -> 31°13.800'N */
    public static String latNe(int latE6) {
        return degree(latE6, latE6 < 0 ? "S" : "N");
    }

    public static String lngNe(int lngE6) {
        return degree(lngE6, lngE6 < 0 ? "W" : "E");
    }

    private static String degree(int e6, String ne) {
        // abs drops the sign, which the hemisphere letter carries instead. %06.3f pads the minutes
        // to six characters, so 5.5 minutes prints as 05.500.
        double d = Math.abs(e6) / 1000000d;
        int deg = (int) d;
        // Locale.US keeps '.' as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%d°%06.3f'%s", deg, (d - deg) * 60, ne);
    }

    /** AIS 船舶类型，未知为 "" */
    public static String getShipType(int type) {
        // Exact codes are tested before the ranges. The final 20–99 test labels any remaining code
        // in that range, such as 54 or 90, as "other". Codes below 20 or above 99 give "".
        if (type == 30) return "渔船";
        if (type == 31 || type == 32 || type == 52) return "拖轮";
        if (type == 33) return "疏浚船";
        if (type == 34) return "潜水作业船";
        if (type == 35) return "军事船";
        if (type == 36) return "帆船";
        if (type == 37) return "游艇";
        if (type >= 40 && type <= 49) return "高速船";
        if (type == 50) return "引航船";
        if (type == 51) return "搜救船";
        if (type == 53) return "港口供应船";
        if (type == 55) return "执法船";
        if (type >= 60 && type <= 69) return "客船";
        if (type >= 70 && type <= 79) return "货船";
        if (type >= 80 && type <= 89) return "油轮";
        if (type >= 20 && type <= 99) return "其他";
        return "";
    }

    private static final String[] NAVI_STATUS = {"在航(主机推动)", "锚泊", "失控", "操纵受限", "吃水受限", "靠泊",
            "搁浅", "捕捞作业", "靠帆船提供动力"};

    /** AIS 航行状态 */
    public static String getNaviStatus(int status) {
        // Codes outside the array's indexes 0 to 8 return the unknown label.
        return status >= 0 && status < NAVI_STATUS.length ? NAVI_STATUS[status] : "未知";
    }

    /** 搜索结果的文字颜色：1 船名，2 呼号，3 MMSI，5 IMO */
    public static int getTypeColor(int type) {
        // Any type other than 2, 3 and 5, including 1 for the ship name, gets the default dark
        // grey.
        switch (type) {
            case 2:
                return Color.rgb(0x2a, 0x7a, 0xe2);
            case 3:
                return Color.rgb(0x00, 0x99, 0x44);
            case 5:
                return Color.rgb(0xe6, 0x7e, 0x22);
            default:
                return Color.rgb(0x33, 0x33, 0x33);
        }
    }

    /** 船标填充色，按船舶类型 */
    public static int getShipColor(Ship ship) {
        // The ranges are disjoint, so the order of the tests does not change the result. Codes
        // 50–59 and 31–33 share one colour, and anything unmatched, such as 0 or 34–39, is grey.
        int t = ship.shipType;
        if (t >= 70 && t <= 79) return Color.rgb(0, 204, 0);
        if (t >= 80 && t <= 89) return Color.rgb(255, 80, 80);
        if (t >= 60 && t <= 69) return Color.rgb(51, 153, 255);
        if (t == 30) return Color.rgb(255, 153, 0);
        if (t >= 50 && t <= 59 || t >= 31 && t <= 33) return Color.rgb(0, 204, 204);
        if (t >= 40 && t <= 49) return Color.rgb(255, 255, 102);
        return Color.rgb(153, 153, 153);
    }
}
