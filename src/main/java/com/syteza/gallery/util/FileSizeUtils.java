package com.syteza.gallery.util;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

/**
 * Free space of the external storage, and byte counts as text for the logs.
 */
public class FileSizeUtils {
    private FileSizeUtils() {
    }

    /** Bytes free for the app on the external storage, 0 when it is not mounted. */
    public static long getAvailableExternalMemorySize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** "512 B", "1.50 KB", "12.30 MB"... in steps of 1024; shortForm keeps one decimal. */
    public static String formatFileSize(long size, boolean shortForm) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) return size + " " + units[0];
        return String.format(Locale.US, shortForm ? "%.1f %s" : "%.2f %s", value, units[unit]);
    }
}
