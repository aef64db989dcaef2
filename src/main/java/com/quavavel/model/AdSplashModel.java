/*
 * Stores the splash ad entries as a JSON array under "data" in the "adSplash" preferences file and
 * reads them back. It also keeps a per-ad counter under "show_" followed by the ad id.
 */
package com.quavavel.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

/**
 * 开屏广告配置。保存时 imgurl 已换成图片的 Base64。
 */
public class AdSplashModel {
    private static final String SP = "adSplash";

    public int status;
    public ArrayList<DataBean> data;

    public static class DataBean {
        public String imgurl;
        public String btime;// yyyy-MM-dd HH:mm:ss
        public String etime;
        public int bhour;
        public int ehour;
        public String h5url;
        public String id;
        public int countDown;
        public int userCancel;// 1 可跳过
    }

    public void save2Sp(Context context) {
        context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                .putString("data", JSON.toJSONString(data)).apply();
    }

    public static ArrayList<DataBean> get(Context context) {
        String s = context.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("data", "");
        // Returns null, not an empty list, when nothing has been saved, so callers must check for
        // null.
        if (s.isEmpty()) return null;
        return new ArrayList<>(JSON.parseArray(s, DataBean.class));
    }

    /**
     * 记下广告被点击跳过的次数。
     */
    public static void saveShowAd(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        // Read, increment, write: a missing counter starts at 0, so the first call stores 1. apply
        // writes asynchronously.
        sp.edit().putInt("show_" + id, sp.getInt("show_" + id, 0) + 1).apply();
    }
}
