package com.syteza.gallery.glrenderer;

import android.graphics.RectF;

import java.util.WeakHashMap;

/**
 * A texture that lives on the GPU under a GL name. Subclasses put their content there in
 * onBind. All live textures are tracked, so a lost GL context can mark them unloaded.
 */
public abstract class BasicTexture implements Texture {
    protected static final int STATE_UNLOADED = 0;
    protected static final int STATE_LOADED = 1;
    protected static final int STATE_ERROR = -1;

    private static final WeakHashMap<BasicTexture, Object> sAllTextures = new WeakHashMap<>();

    protected int mId = -1;
    protected int mState = STATE_UNLOADED;
    protected int mWidth = -1;
    protected int mHeight = -1;
    protected GLCanvas mCanvasRef;

    protected BasicTexture() {
        synchronized (sAllTextures) {
            sAllTextures.put(this, null);
        }
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getId() {
        return mId;
    }

    void setId(int id) {
        mId = id;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public boolean isLoaded() {
        return mState == STATE_LOADED;
    }

    public boolean isOpaque() {
        return true;
    }

    /** Render-target textures hold their rows bottom-up. */
    public boolean isFlippedVertically() {
        return false;
    }

    /**
     * Makes the content ready on the canvas; returns false when there is nothing to draw.
     */
    protected abstract boolean onBind(GLCanvas canvas);

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        canvas.drawTexture(this, x, y, getWidth(), getHeight());
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        canvas.drawTexture(this, x, y, w, h);
    }

    @Override
    public void draw(GLCanvas canvas, RectF source, RectF target) {
        canvas.drawTexture(this, source, target);
    }

    /** Frees the GPU copy; the texture loads again when drawn. */
    public void recycle() {
        freeResource();
    }

    private void freeResource() {
        GLCanvas canvas = mCanvasRef;
        if (canvas != null && mId != -1) {
            canvas.unloadTexture(this);
        }
        mId = -1;
        mState = STATE_UNLOADED;
        mCanvasRef = null;
    }

    /** Called when the GL context is new: every GPU copy is gone. */
    public static void invalidateAllTextures() {
        synchronized (sAllTextures) {
            for (BasicTexture t : sAllTextures.keySet()) {
                t.mId = -1;
                t.mState = STATE_UNLOADED;
                t.mCanvasRef = null;
            }
        }
    }
}
