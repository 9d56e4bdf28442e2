/*
 * Has a screen reader speak text on behalf of a view. When
 * ApiHelper.HAS_ANNOUNCE_FOR_ACCESSIBILITY is set it uses the platform announce call; otherwise it
 * builds a notification-state event by hand. A null view is ignored.
 */
package com.syteza.gallery.util;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.syteza.gallery.common.ApiHelper;

public class AccessibilityUtils {

    public static void makeAnnouncement(View view, CharSequence announcment) {
        if (view == null) {
            return;
        }
        if (ApiHelper.HAS_ANNOUNCE_FOR_ACCESSIBILITY) {
            view.announceForAccessibility(announcment);
        } else {
            AccessibilityManager accessibilityManager = (AccessibilityManager) view.getContext()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            // sendAccessibilityEvent throws when accessibility is off, so the manual path stops
            // here instead.
            if (!accessibilityManager.isEnabled()) {
                return;
            }
            AccessibilityEvent event =
                    AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            // Class and package name tag the event with its source view and app.
            event.setClassName(view.getClass().getName());
            event.setPackageName(view.getContext().getPackageName());
            event.getText().add(announcment);
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }
}
