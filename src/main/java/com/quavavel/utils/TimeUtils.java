package com.quavavel.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Voyage times are "yyyy-MM-dd HH:mm:ss" in the device's time zone.
 */
public class TimeUtils {
    private static final String VOYAGE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Moves cal back daysBack days and returns that day as "yyyy-MM-dd".
     */
    public static String getPastDate(Calendar cal, int daysBack) {
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /**
     * A voyage time (StartTime, ATA or ATB) in epoch ms.
     */
    public static long getTime(String time) throws ParseException {
        return new SimpleDateFormat(VOYAGE_FORMAT).parse(time).getTime();
    }

    /**
     * Now, as a forecast time.
     */
    public static String getTime() {
        return new SimpleDateFormat(VOYAGE_FORMAT).format(new Date());
    }

    /**
     * The year of a voyage time ("2019" of "2019-05-01 08:00:00"), "" when there is none.
     */
    public static String getYear(String time) {
        if (time == null || time.length() < 4) return "";
        return time.substring(0, 4);
    }
}
