/*
 * Base of the fades. The start time is read from AnimationTime when the object is made, and
 * isAnimating and getRatio compare it with the current frame time over DURATION. Both integer
 * draws are turned into the RectF draw over the whole texture, so a subclass only has to override
 * that one.
 */
package com.syteza.gallery.glrenderer;

import android.graphics.RectF;

import com.syteza.gallery.ui.AnimationTime;

/**
 * A texture that changes over a short time from its creation (measured in frame time).
 */
public abstract class FadeTexture implements Texture {
    /**
     * In the units that AnimationTime.get returns.
     */
    private static final int DURATION = 180;

    private final long mStartTime;
    private boolean mAnimating;
    protected final BasicTexture mTexture;

    protected FadeTexture(BasicTexture texture) {
        mTexture = texture;
        mStartTime = AnimationTime.get();
        mAnimating = true;
    }

    @Override
    public int getWidth() {
        return mTexture.getWidth();
    }

    @Override
    public int getHeight() {
        return mTexture.getHeight();
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, getWidth(), getHeight());
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        draw(canvas, new RectF(0, 0, getWidth(), getHeight()), new RectF(x, y, x + w, y + h));
    }

    public boolean isAnimating() {
        // Once the duration has passed the flag stays false, so a later frame time never restarts
        // the fade.
        if (mAnimating && AnimationTime.get() - mStartTime >= DURATION) {
            mAnimating = false;
        }
        return mAnimating;
    }

    /** Runs from 1 at creation to 0 when the fade is over. */
    protected float getRatio() {
        // Example: 45 units after the start gives r = 0.25 and a ratio of 0.75. Times beyond 180
        // clamp to 0, and times before the start clamp to 1.
        float r = (float) (AnimationTime.get() - mStartTime) / DURATION;
        return Math.max(0f, Math.min(1f, 1f - r));
    }
}
