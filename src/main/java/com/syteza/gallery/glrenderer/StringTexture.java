/*
 * Renders one line of text into a texture. newInstance measures the text with an anti-aliased
 * paint and fixes the size. The bitmap is drawn only when the texture base class asks for it, and
 * it is recycled once freed.
 */
package com.syteza.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

/**
 * A one-line text drawn into a bitmap of the text's size.
 */
public class StringTexture extends UploadedTexture {
    private final String mText;
    private final TextPaint mPaint;
    private final Paint.FontMetricsInt mMetrics;

    private StringTexture(String text, TextPaint paint, Paint.FontMetricsInt metrics,
            int width, int height) {
        mText = text;
        mPaint = paint;
        mMetrics = metrics;
        setSize(width, height);
        setOpaque(false);
    }

    public static StringTexture newInstance(String text, float textSize, int color) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = (int) Math.ceil(paint.measureText(text));
        // Height runs from the top metric to the bottom metric, and top is negative, so top -30
        // and bottom 8 give 38 rows.
        int height = metrics.bottom - metrics.top;
        return new StringTexture(text, paint, metrics,
                Math.max(1, width), Math.max(1, height));
    }

    @Override
    protected Bitmap onGetBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Moves the baseline down by -top (30 in that example), so the tallest glyphs start at row
        // 0.
        canvas.translate(0, -mMetrics.top);
        canvas.drawText(mText, 0, 0, mPaint);
        return bitmap;
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }
}
