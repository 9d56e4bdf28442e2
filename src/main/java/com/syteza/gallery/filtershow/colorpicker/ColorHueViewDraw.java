/*
 * Draws a full-saturation hue gradient across its width and turns touches into a hue sent to its
 * listeners. The touch position maps linearly to degrees and is stored in the static colorPos,
 * which onDraw reads back to place the marker, so the marker survives the view being recreated.
 * Each touch also raises FilterShowActivity.isDrawColor before the colour goes out as {hue, 1, 1,
 * 1}.
 */
package com.syteza.gallery.filtershow.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syteza.gallery.filtershow.FilterShowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal hue bar. Touching it picks the hue under the finger; colorPos keeps the picked
 * hue in degrees (0..360) so the marker stays put while the draw tool is open.
 */
public class ColorHueViewDraw extends View implements ColorListener {
    /**
     * Shared by every instance; 60 places the marker a sixth of the way along, at yellow.
     */
    public static int colorPos = 60;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ColorListener> mListeners = new ArrayList<>();

    public ColorHueViewDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setColor(Color.WHITE);
        mMarkerPaint.setStrokeWidth(4);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Seven stops at 0, 60, ... 360 degrees; the last repeats red so the bar covers the whole
        // hue circle, spaced evenly because the positions array is null.
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[] {i * 60f, 1f, 1f});
        }
        mBarPaint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, h / 4f, w, h * 3 / 4f, mBarPaint);
        // Example: on a 720-pixel bar, colorPos 60 puts the marker at x = 720 * 60 / 360 = 120.
        float x = w * colorPos / 360f;
        canvas.drawRect(x - 4, 2, x + 4, h - 2, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            // Clamped so a drag past either end pins the hue at 0 or 360 instead of going out of
            // range.
            float x = Math.max(0, Math.min(getWidth(), event.getX()));
            colorPos = getWidth() == 0 ? 0 : (int) (x * 360 / getWidth());
            FilterShowActivity.isDrawColor = true;
            // Touching the right edge gives 360, capped here to 359; the hue sent is always whole
            // degrees.
            setColor(new float[] {Math.min(colorPos, 359), 1f, 1f, 1f});
            invalidate();
        }
        // Consuming every event, ACTION_DOWN included, keeps the following MOVE and UP events
        // coming to this view.
        return true;
    }

    /**
     * Passes the colour on to every listener.
     */
    @Override
    public void setColor(float[] hsvo) {
        for (ColorListener l : mListeners) {
            l.setColor(hsvo);
        }
    }

    @Override
    public void addColorListener(ColorListener l) {
        mListeners.add(l);
    }
}
