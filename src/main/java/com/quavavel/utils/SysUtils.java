/*
 * Runtime-permission helpers for an activity. checkPermission reports whether a permission is
 * already granted. When it is not, it either requests the permission or, when the platform says a
 * rationale should be shown, opens the dialog built by showMissingPermissionDialog. That dialog's
 * positive button opens this app's system details page.
 */
package com.quavavel.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public class SysUtils {

    /**
     * True when granted. Otherwise asks for it (or, once refused, points to the settings page)
     * and returns false.
     */
    public static boolean checkPermission(Activity activity, String label, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showMissingPermissionDialog(activity, label);
        } else {
            // Request code 1 is fixed, so onRequestPermissionsResult sees 1 for every permission
            // asked through here. The outcome arrives later, so callers get false now and must
            // check again.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        }
        return false;
    }

    /**
     * Explains the missing permission and offers the app's settings page.
     */
    public static void showMissingPermissionDialog(final Activity activity, String label) {
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("当前应用缺少" + label + "权限，请点击“设置”-“权限”打开所需权限。")
                .setNegativeButton("取消", null)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: scheme with this app's own package name selects its details
                        // screen rather than a list.
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
