package com.syteza.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * The drawing surface of the GL view tree. It keeps a matrix and an alpha that save/restore
 * push and pop; every draw goes through the current matrix and is multiplied by the current
 * alpha.
 */
public interface GLCanvas {
    int SAVE_FLAG_ALPHA = 0x01;
    int SAVE_FLAG_MATRIX = 0x02;

    /** Sets the viewport; (0, 0) is the top-left corner and y grows downward. */
    void setSize(int width, int height);

    void clearBuffer();

    void setAlpha(float alpha);

    float getAlpha();

    void multiplyAlpha(float alpha);

    void translate(float x, float y, float z);

    void translate(float x, float y);

    void scale(float sx, float sy, float sz);

    void rotate(float angle, float x, float y, float z);

    void multiplyMatrix(float[] matrix, int offset);

    void save(int saveFlags);

    void restore();

    void fillRect(float x, float y, float width, float height, int color);

    void drawTexture(BasicTexture texture, int x, int y, int width, int height);

    /** Draws the source rectangle of the texture (in texture pixels) into the target one. */
    void drawTexture(BasicTexture texture, RectF source, RectF target);

    /** Sends the bitmap to the texture, giving the texture a GL name first if it has none. */
    void uploadTexture(BasicTexture texture, Bitmap bitmap);

    /** Gives the texture a GL name and empty storage of its size (for render targets). */
    void initializeTextureSize(BasicTexture texture);

    /** Queues the texture's GL name for deletion; it is deleted by deleteRecycledResources. */
    void unloadTexture(BasicTexture texture);

    void deleteRecycledResources();

    /** Draws into the texture until endRenderTarget. */
    void beginRenderTarget(RawTexture texture);

    void endRenderTarget();
}
