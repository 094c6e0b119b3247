/*
 * Static helpers. They read a debug-mode toggle from the app's meta-data and refresh and read
 * AppUtils' debug flag. They also check that a file decodes as an image by reading only its
 * bounds, copy a file in 8 KB chunks, and read a whole file as UTF-8 text.
 */
package com.common.android.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * In a debug build the ads events are only logged, not sent, when the app's meta-data
     * "disable_ads_event_toast_in_debug_mode" is true.
     */
    public static boolean isDisableAdsEventToastInDebugMode() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // With no application context or no meta-data, the toggle reads as false.
        Bundle metaData = context == null ? null : AppUtils.getApplicationMetaData(context);
        return metaData != null && metaData.getBoolean("disable_ads_event_toast_in_debug_mode");
    }

    public static boolean isDebug(Context context) {
        AppUtils.syncIsDebug(context);
        return AppUtils.isDebug();
    }

    /**
     * @return true when the file at path decodes as a picture
     */
    public static boolean isValidBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated. When decoding fails,
        // Android leaves outWidth and outHeight at -1, which makes the result false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static boolean copyFile(File from, File to) {
        // try-with-resources closes both streams. The FileOutputStream truncates an existing
        // target, so a failure part-way can leave a partly written copy behind while the method
        // returns false.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            TLog.e(TAG, "copyFile: " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the file's text, or null when it can't be read
     */
    public static String readJsonFile(String path) {
        try {
            // Reads the whole file into memory at once and decodes its bytes as UTF-8.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            TLog.e(TAG, "readJsonFile: " + e.getMessage());
            return null;
        }
    }
}
