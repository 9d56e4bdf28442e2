package com.syteza.gallery.util;

import android.app.Application;

/**
 * Holds the gallery's Application once it has been created.
 */
public class ApplicationProxy {
    private static Application sApplication;

    private ApplicationProxy() {
    }

    public static void init(Application application) {
        sApplication = application;
    }
}
