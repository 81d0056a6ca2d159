package com.norsanex.bjcontrol.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage helpers for the bitmap disk cache.
 */
public class Utils {

    /**
     * True when the primary external storage can be taken out (an SD card), false when built in.
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * The app's external cache folder, or its internal cache folder when external storage is not
     * available, so the result is never null.
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
