/*
 * Draws a solid colour without any GPU storage. Each draw fills the target rectangle through the
 * canvas's fillRect and ignores any source rectangle, and the stored size is used only by the draw
 * that takes a position alone.
 */
package com.syteza.gallery.glrenderer;

import android.graphics.RectF;

/**
 * A solid colour; drawing it fills the target rectangle.
 */
public class ColorTexture implements Texture {
    /**
     * An ARGB colour; fillRect multiplies its alpha by the canvas alpha.
     */
    private final int mColor;
    private int mWidth;
    private int mHeight;

    public ColorTexture(int color) {
        mColor = color;
        // Starts at 1x1 until setSize is called.
        mWidth = 1;
        mHeight = 1;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, mWidth, mHeight);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        // A zero width or height draws nothing; negative sizes still reach fillRect.
        if (w != 0 && h != 0) canvas.fillRect(x, y, w, h, mColor);
    }

    @Override
    public void draw(GLCanvas canvas, RectF source, RectF target) {
        canvas.fillRect(target.left, target.top, target.width(), target.height(), mColor);
    }
}
