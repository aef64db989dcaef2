package com.quavavel.utils;

import android.content.Context;

import com.quavavel.android.R;
import com.quavavel.base.App;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MMSI flag lookups from res/raw/mmsi_country.csv (rows MID,CODE,name). The screens preload the
 * table with init on a worker thread; a lookup before that has finished loads it itself.
 */
public class MmsiCountryUtil {
    private static volatile Map<String, List<String>> table;

    public static synchronized void init(Context context) {
        if (table != null) return;
        try {
            Map<String, List<String>> map = new HashMap<>();
            for (List<String> row : CsvUtils.readCSVFile(context, R.raw.mmsi_country)) {
                if (row.size() >= 3) {
                    map.put(row.get(0).trim(), row);
                }
            }
            table = map;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static List<String> row(String mmsi) {
        if (table == null) init(App.getInstance());
        Map<String, List<String>> t = table;
        if (t == null || mmsi == null || mmsi.length() < 3) return null;
        return t.get(mmsi.substring(0, 3));
    }

    /**
     * The three-letter country code of the MMSI's MID (e.g. "CHN"), or "".
     */
    public static String getFlag(String mmsi) {
        List<String> row = row(mmsi);
        return row == null ? "" : row.get(1).trim();
    }

    public static String getCountryName(String mmsi) {
        List<String> row = row(mmsi);
        return row == null ? "" : row.get(2).trim();
    }
}
