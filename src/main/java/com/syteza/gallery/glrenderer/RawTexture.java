package com.syteza.gallery.glrenderer;

/**
 * An empty texture of a given size that the canvas draws into (see
 * GLCanvas.beginRenderTarget), e.g. a picture of a page for a transition.
 */
public class RawTexture extends BasicTexture {
    private final boolean mOpaque;

    public RawTexture(int width, int height, boolean opaque) {
        mOpaque = opaque;
        setSize(width, height);
    }

    @Override
    public boolean isOpaque() {
        return mOpaque;
    }

    @Override
    public boolean isFlippedVertically() {
        return true;
    }

    /** Gives the texture its storage on the canvas; called before it is drawn into. */
    void prepare(GLCanvas canvas) {
        canvas.initializeTextureSize(this);
        mCanvasRef = canvas;
        mState = STATE_LOADED;
    }

    @Override
    protected boolean onBind(GLCanvas canvas) {
        // Its content exists only after it was drawn into on this canvas.
        return isLoaded();
    }
}
