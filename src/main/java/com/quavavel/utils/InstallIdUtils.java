package com.quavavel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstallIdUtils {

    /**
     * One random id per install, made on first use and kept in preferences.
     */
    public static synchronized String getId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        String id = sp.getString("id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("id", id).apply();
        }
        return id;
    }
}
