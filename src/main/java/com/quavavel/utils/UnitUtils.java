/*
 * Converts sp to whole pixels through the display metrics, rounding half up: 15 sp at scale 1.5 is
 * 22.5, which gives 23.
 */
package com.quavavel.utils;

import android.content.Context;
import android.util.TypedValue;

public class UnitUtils {

    public static int sp2px(Context context, float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
