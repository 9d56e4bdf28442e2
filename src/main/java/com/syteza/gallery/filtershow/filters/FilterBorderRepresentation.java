/*
 * Draws a solid frame of one colour on a copy of the image. The band width comes from the image's
 * shorter side, so scale is not needed. Its constant key lets one border replace another in
 * MasterImage.
 */
package com.syteza.gallery.filtershow.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A solid frame drawn inside the image edges; its width is a fraction of the shorter side.
 */
public class FilterBorderRepresentation extends FilterRepresentation {
    public static final String KEY = "BORDER";
    private final int mColor;
    private final float mWidthFraction;

    public FilterBorderRepresentation(String name, int color, float widthFraction) {
        super(name, PRIORITY_BORDER);
        mColor = color;
        mWidthFraction = widthFraction;
    }

    @Override
    public String getFilterKey() {
        return KEY;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scale) {
        if (mWidthFraction <= 0) {
            return bitmap;
        }
        // A mutable copy leaves the input bitmap untouched.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        float stroke = Math.min(result.getWidth(), result.getHeight()) * mWidthFraction;
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // The stroke is centred on the rectangle's edge, so insetting by half keeps the band
        // inside: a 1000x600 image at 0.05 gets a 30 pixel stroke along a rectangle from 15 to 985
        // by 15 to 585.
        new Canvas(result).drawRect(stroke / 2, stroke / 2, result.getWidth() - stroke / 2,
                result.getHeight() - stroke / 2, paint);
        return result;
    }
}
