package com.syteza.gallery.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Sizes and visibility of the system bars.
 */
public class DisplayPropertyUtils {

    private DisplayPropertyUtils() {
    }

    private static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    /**
     * The height the navigation bar takes now: its height while it shows, else 0.
     */
    public static int getWorkNavbarHeight(Context context) {
        return isNavigationShowing(context) ? getNavigationBarHeight(context) : 0;
    }

    /**
     * Reads the insets of an attached activity window; otherwise whether the device has a
     * navigation bar at all.
     */
    public static boolean isNavigationShowing(Context context) {
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            View decor = window != null ? window.getDecorView() : null;
            WindowInsets insets = decor != null ? decor.getRootWindowInsets() : null;
            if (insets != null) {
                return insets.isVisible(WindowInsets.Type.navigationBars());
            }
        }
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * Shows or hides the navigation bar of the activity window. Returns true when the request
     * reached the window.
     */
    public static boolean setNationBarVisible(Activity activity, boolean show) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        if (controller == null) {
            return false;
        }
        if (show) {
            controller.show(WindowInsets.Type.navigationBars());
        } else {
            controller.hide(WindowInsets.Type.navigationBars());
        }
        return true;
    }
}
