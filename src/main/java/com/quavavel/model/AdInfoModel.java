/*
 * Queues ad events in SharedPreferences as one JSON array under the key "list" in the file
 * "adInfo". save2Sp reads the whole array, appends this event and writes it back. getAll reads the
 * array and removes the key. Both hold the class lock, so within this process an append and a
 * drain cannot interleave and lose an event.
 */
package com.quavavel.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 广告事件，先存在本地，之后逐条通过 RequestData.subAdInfo 上传。
 */
public class AdInfoModel {
    private static final String SP = "adInfo";

    public String lon;
    public String lat;
    public String event;
    public String eventdesc;
    public String advertid;
    public String time;

    public AdInfoModel() {
    }

    public AdInfoModel(String lon, String lat, String event, String eventdesc, String advertid) {
        this.lon = lon;
        this.lat = lat;
        this.event = event;
        this.eventdesc = eventdesc;
        this.advertid = advertid;
        // The timestamp is taken when the event is built, not when it is saved or uploaded.
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public void save2Sp(Context context) {
        synchronized (AdInfoModel.class) {
            ArrayList<AdInfoModel> list = read(context);
            list.add(this);
            // commit writes synchronously, so the next read under the lock sees this list.
            context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                    .putString("list", JSON.toJSONString(list)).commit();
        }
    }

    /**
     * 取出全部未上传的事件并清空。
     */
    public static ArrayList<AdInfoModel> getAll(Context context) {
        synchronized (AdInfoModel.class) {
            ArrayList<AdInfoModel> list = read(context);
            context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().remove("list").commit();
            return list;
        }
    }

    private static ArrayList<AdInfoModel> read(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        String s = sp.getString("list", "");
        // A missing key yields an empty list. Copying the parsed list into a new ArrayList keeps
        // the declared ArrayList return type.
        return s.isEmpty() ? new ArrayList<AdInfoModel>() : new ArrayList<>(JSON.parseArray(s, AdInfoModel.class));
    }
}
