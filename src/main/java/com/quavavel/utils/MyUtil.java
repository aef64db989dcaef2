package com.quavavel.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyUtil {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * An 11-digit mainland mobile number, e.g. 13800000000.
     */
    public static boolean isCellphone(String str) {
        return str != null && str.matches("1[3-9]\\d{9}");
    }

    /**
     * Touching the root view hides the soft keyboard.
     */
    public static void addEventHideKeyboard(final Activity activity, int rootId) {
        final View root = activity.findViewById(rootId);
        if (root == null) return;
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                return false;
            }
        });
    }

    public static void showSoftInput(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * "#rrggbb" in lower case, alpha dropped: 0xffe539cf gives "#e539cf".
     */
    public static String getColorByI(int argb) {
        return String.format("#%06x", argb & 0xffffff);
    }

    public static String UTCTimeToString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
