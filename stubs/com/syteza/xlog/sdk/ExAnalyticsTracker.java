// Stand-in for the vendor analytics service's tracker (not available here): it records and
// sends nothing.
package com.syteza.xlog.sdk;

import android.content.Context;

public class ExAnalyticsTracker {
    private static final ExAnalyticsTracker INSTANCE = new ExAnalyticsTracker();

    private ExAnalyticsTracker() {
    }

    public static ExAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String appKey, String versionName, int versionCode, String channel) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackEvent(String category, String action, String label, int value, ParamMap params) {
    }

    public void destroy(Context context) {
    }
}
