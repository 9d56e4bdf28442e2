package com.syteza.gallery.common;

import android.os.Build;

/**
 * Platform features the gallery checks before use.
 */
public class ApiHelper {
    public static final boolean HAS_ANNOUNCE_FOR_ACCESSIBILITY =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    private ApiHelper() {
    }
}
