/*
 * Encodes a bitmap for upload by compressing it to JPEG at quality 80 in memory and returning
 * those bytes as Base64 without line breaks.
 */
package com.quavavel.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class UploadPhotoUtil {

    /**
     * JPEG of the bitmap as one-line standard Base64.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
