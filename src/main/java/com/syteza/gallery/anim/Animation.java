package com.syteza.gallery.anim;

import android.view.animation.Interpolator;

/**
 * A value animation driven by the frame time (see ui.AnimationTime). start() arms it; the first
 * calculate() fixes the start time, and every calculate() hands the interpolated progress to
 * onCalculate. When the duration has passed, onCalculate(1) runs, then onComplete(), and the
 * animation becomes inactive.
 */
public abstract class Animation {
    private static final long ANIMATION_START = -1;
    private static final long NO_ANIMATION = -2;

    private long mStartTime = NO_ANIMATION;
    private int mDuration;
    private Interpolator mInterpolator;

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void start() {
        mStartTime = ANIMATION_START;
    }

    public boolean isActive() {
        return mStartTime != NO_ANIMATION;
    }

    /**
     * Returns true while more frames are needed.
     */
    public boolean calculate(long currentTimeMillis) {
        if (mStartTime == NO_ANIMATION) return false;
        if (mStartTime == ANIMATION_START) mStartTime = currentTimeMillis;
        long elapse = currentTimeMillis - mStartTime;
        float x = mDuration <= 0 ? 1f : Math.min(1f, Math.max(0f, (float) elapse / mDuration));
        onCalculate(mInterpolator != null ? mInterpolator.getInterpolation(x) : x);
        if (x >= 1f) {
            mStartTime = NO_ANIMATION;
            onComplete();
        }
        return mStartTime != NO_ANIMATION;
    }

    protected abstract void onCalculate(float progress);

    protected void onComplete() {
    }
}
