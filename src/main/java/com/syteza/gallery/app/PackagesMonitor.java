package com.syteza.gallery.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counts package installs, updates and removals, so that the editor and camera look-ups that
 * GalleryUtils caches are made again after a change.
 */
public class PackagesMonitor extends BroadcastReceiver {
    public static final String KEY_PACKAGES_VERSION = "packages-version";

    public static synchronized int getPackagesVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(KEY_PACKAGES_VERSION, 1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (PackagesMonitor.class) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int version = prefs.getInt(KEY_PACKAGES_VERSION, 1);
            prefs.edit().putInt(KEY_PACKAGES_VERSION, version + 1).commit();
        }
    }
}
