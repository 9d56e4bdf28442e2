/*
 * Converts between dp, sp and pixels by multiplying or dividing by a density or font scale. The
 * int versions add 0.5 before truncating, which rounds non-negative values to the nearest integer:
 * 3 dp at scale 1.5 gives 4.5 + 0.5 = 5 px. The Context overload returns the unrounded float.
 */
package com.syteza.gallery.ui.videoslow;

import android.content.Context;

public class DisplayUtil {

    public static float sp2px(Context context, float sp){
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (sp * scale);
    }

    public static int dip2px(float dpValue, float scale) {
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(float pxValue, float scale) {
        return (int) (pxValue / scale + 0.5f);
    }

    public static int px2sp(float pxValue, float fontScale) {
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int sp2px(float spValue, float fontScale) {
        return (int) (spValue * fontScale + 0.5f);
    }

}
