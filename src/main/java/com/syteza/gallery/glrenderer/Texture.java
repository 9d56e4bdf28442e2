package com.syteza.gallery.glrenderer;

import android.graphics.RectF;

/**
 * Anything that can be drawn on a GLCanvas at a position and size.
 */
public interface Texture {
    int getWidth();

    int getHeight();

    void draw(GLCanvas canvas, int x, int y);

    void draw(GLCanvas canvas, int x, int y, int w, int h);

    /** Draws the source rectangle (in texture pixels) into the target rectangle. */
    void draw(GLCanvas canvas, RectF source, RectF target);
}
