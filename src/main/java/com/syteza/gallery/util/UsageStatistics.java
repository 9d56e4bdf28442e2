package com.syteza.gallery.util;

/**
 * Reports which screen the user is on. Nothing collects these reports, so they go to the log.
 */
public class UsageStatistics {
    private static final String TAG = "UsageStatistics";

    private UsageStatistics() {
    }

    public static void onContentViewChanged(String screenComponent, String screenName) {
        Log.d(TAG, "content view " + screenComponent + "/" + screenName);
    }
}
