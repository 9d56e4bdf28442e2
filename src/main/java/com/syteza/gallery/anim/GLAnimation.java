package com.syteza.gallery.anim;

import android.view.animation.AccelerateInterpolator;

import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.Texture;

/**
 * Moves one slot along a DeleteSpec. draw() transforms the canvas (already at the slot's
 * top-left) before the slot content is drawn. The listener hears onDuration once when the run
 * passes the given percentage, and onComplete once at the end, however often onComplete() is
 * called.
 */
public class GLAnimation extends Animation {
    public interface AnimationListener {
        void onComplete();

        void onDuration(float duration);
    }

    private final DeleteSpec mSpec;
    private AnimationListener mListener;
    private int mDurationPercent;
    private boolean mDurationReported;
    private boolean mCompleteReported;
    private float mProgress;

    public GLAnimation(DeleteSpec spec) {
        mSpec = spec;
        setDuration(spec.getDuration());
        setInterpolator(new AccelerateInterpolator());
    }

    public void setAnimationListener(AnimationListener listener, int durationPercent) {
        mListener = listener;
        mDurationPercent = durationPercent;
    }

    @Override
    protected void onCalculate(float progress) {
        mProgress = progress;
        if (mListener != null && !mDurationReported && progress * 100 >= mDurationPercent) {
            mDurationReported = true;
            mListener.onDuration(progress);
        }
    }

    @Override
    public void onComplete() {
        if (mCompleteReported) return;
        mCompleteReported = true;
        if (mListener != null) mListener.onComplete();
    }

    /**
     * The slot's bottom centre follows the flight and the slot shrinks about that point.
     */
    public void draw(GLCanvas canvas, Texture content, int width, int height, int rotation) {
        float flight = mSpec.getFlightProgress(mProgress);
        float scale = mSpec.getScale(flight);
        canvas.translate(mSpec.getOffsetX(flight) + width / 2f, mSpec.getOffsetY(flight) + height, 0);
        canvas.scale(scale, scale, 1);
        canvas.translate(-width / 2f, -height, 0);
    }
}
