package com.syteza.gallery.ui;

import android.content.Context;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

/**
 * One-axis scroll position with fling, on an OverScroller. The position is kept on the x axis.
 */
public class ScrollerHelper {
    private final OverScroller mScroller;
    private final int mOverflingDistance;
    private boolean mOverflingEnabled;

    public ScrollerHelper(Context context) {
        mScroller = new OverScroller(context);
        mOverflingDistance = ViewConfiguration.get(context).getScaledOverflingDistance();
    }

    public void setOverfling(boolean enabled) {
        mOverflingEnabled = enabled;
    }

    /**
     * Call this when the frame time changes; returns true while the scroll is still moving.
     */
    public boolean advanceAnimation(long currentTimeMillis) {
        return mScroller.computeScrollOffset();
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void forceFinished() {
        mScroller.forceFinished(true);
    }

    public int getPosition() {
        return mScroller.getCurrX();
    }

    public float getCurrVelocity() {
        return mScroller.getCurrVelocity();
    }

    public void setPosition(int position) {
        mScroller.startScroll(position, 0, 0, 0, 0);
        // This forces the scroller to move to the final position.
        mScroller.abortAnimation();
    }

    public void fling(int velocity, int min, int max) {
        int currX = getPosition();
        mScroller.fling(currX, 0, velocity, 0, min, max, 0, 0,
                mOverflingEnabled ? mOverflingDistance : 0, 0);
    }

    /**
     * Moves the target position by distance, kept within [min, max]; returns the part of the
     * distance that went past the bounds (the overscroll).
     */
    public int startScroll(int distance, int min, int max) {
        int currPosition = mScroller.getCurrX();
        int finalPosition = mScroller.isFinished() ? currPosition : mScroller.getFinalX();
        int newPosition = clamp(finalPosition + distance, min, max);
        if (newPosition != currPosition) {
            mScroller.startScroll(currPosition, 0, newPosition - currPosition, 0, 0);
        }
        return finalPosition + distance - newPosition;
    }

    /**
     * The overscroll that startScroll(distance, min, max) would give, without scrolling.
     */
    public int getTestDistance(int distance, int min, int max) {
        int finalPosition = mScroller.isFinished() ? mScroller.getCurrX() : mScroller.getFinalX();
        return finalPosition + distance - clamp(finalPosition + distance, min, max);
    }

    private static int clamp(int x, int min, int max) {
        return x > max ? max : (x < min ? min : x);
    }
}
