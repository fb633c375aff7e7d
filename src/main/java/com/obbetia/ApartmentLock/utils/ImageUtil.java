/*
 * PNG bytes of a bitmap as Base64 text.
 */
package com.obbetia.ApartmentLock.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Compresses the bitmap into memory and returns the bytes as Base64. PNG ignores the quality value
 * of 100, and Base64.DEFAULT inserts line breaks about every 76 characters.
 */
public class ImageUtil {
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
