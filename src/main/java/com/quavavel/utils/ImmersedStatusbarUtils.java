package com.quavavel.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ImmersedStatusbarUtils {

    /**
     * Lets the content draw under a translucent status bar.
     */
    public static void initAfterSetContentView(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Gives the spacer view the status bar's height.
     */
    public static void setStatusBarHeight(Activity activity, View spacer) {
        if (spacer == null) return;
        ViewGroup.LayoutParams lp = spacer.getLayoutParams();
        lp.height = getStatusBarHeight(activity);
        spacer.setLayoutParams(lp);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
