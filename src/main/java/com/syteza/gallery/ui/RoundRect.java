package com.syteza.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Cuts a bitmap to a width x height card with rounded corners of the given radius (pixels).
 */
public class RoundRect {
    private final int mWidth;
    private final int mHeight;
    private final int mRadius;

    public RoundRect(int width, int height, int radius) {
        mWidth = width;
        mHeight = height;
        mRadius = radius;
    }

    /**
     * Returns a new bitmap: the source scaled to width x height, with everything outside the
     * rounded rectangle transparent. The source is left as it is.
     */
    public Bitmap Transformation(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(new RectF(0, 0, mWidth, mHeight), mRadius, mRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, null, new Rect(0, 0, mWidth, mHeight), paint);
        return output;
    }
}
