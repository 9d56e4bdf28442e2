package com.syteza.gallery.selfwidget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

/**
 * Draws its text at another (smaller) size, centred on the line's middle instead of sitting on
 * the baseline, as the place name after a date in the title.
 */
public class VerticalCenterSpan extends ReplacementSpan {
    private final float mTextSize;

    public VerticalCenterSpan(float textSizePx) {
        mTextSize = textSizePx;
    }

    private TextPaint getPaint(Paint base) {
        TextPaint paint = new TextPaint(base);
        paint.setTextSize(mTextSize);
        return paint;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return (int) Math.ceil(getPaint(paint).measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        TextPaint small = getPaint(paint);
        Paint.FontMetricsInt fm = small.getFontMetricsInt();
        // Baseline that puts the small text's middle on the line's middle.
        float baseline = (top + bottom) / 2f - (fm.descent + fm.ascent) / 2f;
        canvas.drawText(text, start, end, x, baseline, small);
    }
}
