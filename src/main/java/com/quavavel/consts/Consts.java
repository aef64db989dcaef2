/*
 * Process-wide mutable state held in static fields: the device position, and the ship and port
 * chosen in search or on the map.
 */
package com.quavavel.consts;

public class Consts {
    /** 短信验证码请求签名的密钥（DesUtils.Json2Sign） */
    public static final String TRACE_KEY = "qvl2trace";
    /** 客服电话 */
    public static final String TelNumber = "400-000-0000";

    /** 本机位置，0 表示未定位 */
    public static double LON;
    /**
     * Set together with LON, and both start at 0.0.
     */
    public static double LAT;

    /** 搜索选中的船（MMSI）和港口 */
    public static String shipId = "";
    public static String shipName = "";
    public static String portId = "";
    public static String portName = "";

    /** 地图上当前选中的船 */
    public static String gMMSI = "";
    public static String gShipId = "";
}
