/*
 * Each overload shows a short toast, from either text or a string resource id.
 */
package com.syteza.gallery.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts.
 */
public class ToastUtil {

    private ToastUtil() {
    }

    public static void showToast(Context context, String text) {
        // A null context makes the call a no-op instead of a crash.
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
