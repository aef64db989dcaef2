/*
 * Decodes Base64 payloads either into UTF-8 JSON parsed as a ship list or into raw bytes.
 */
package com.quavavel.view;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.quavavel.model.ShipBean;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 解析 getShips / getship / getTrack 返回的 data.base64。
 * 船舶为 UTF-8 的 {"data":[ShipM...]}，航迹为二进制（见 RequestData.queryTrackRunnable）。
 */
class ParseShip {

    static List<ShipBean.ShipM> parseUserShips(String base64) {
        String json = parseBase64(base64);
        // An empty string means decoding failed, so null (not an empty list) tells the caller
        // there was nothing usable.
        if (json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, ShipBean.class).getData();
    }

    static String parseBase64(String base64) {
        try {
            return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Unlike parseBase64 there is no catch here, so malformed input throws to the caller.
     */
    static byte[] parseBase64ToByte(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
