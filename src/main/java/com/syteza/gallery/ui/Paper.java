package com.syteza.gallery.ui;

import android.graphics.Rect;
import android.opengl.Matrix;

/**
 * The 3D overscroll effect: pulling past an edge (or flinging into it) tilts the rows about the
 * x axis, most strongly at the pulled edge, and the tilt springs back after release.
 */
public class Paper {
    private static final float MAX_ANGLE = 15f;
    private static final float ABSORB_FACTOR = 0.00015f;
    private static final float RELEASE_SPEED = 0.15f;

    // Pull amount in [-1, 1]: positive at the top edge, negative at the bottom edge.
    private float mPull;
    private boolean mReleasing;
    private int mHeight;
    private final float[] mMatrix = new float[16];

    public void setSize(int width, int height) {
        mHeight = height;
    }

    /** distance < 0 pulls at the top (scrolling before the start), > 0 at the bottom. */
    public void overScroll(float distance) {
        if (mHeight <= 0) return;
        mReleasing = false;
        mPull = clamp(mPull - distance / mHeight);
    }

    /** velocity > 0 hits the top edge, < 0 the bottom edge. */
    public void edgeReached(float velocity) {
        mPull = clamp(mPull + velocity * ABSORB_FACTOR);
        mReleasing = true;
    }

    public void onRelease() {
        mReleasing = true;
    }

    /** Returns true while the effect is visible. */
    public boolean advanceAnimation() {
        if (mReleasing) {
            mPull -= mPull * RELEASE_SPEED;
            if (Math.abs(mPull) < 0.001f) {
                mPull = 0f;
                mReleasing = false;
            }
        }
        return mPull != 0f;
    }

    /**
     * Places the rect, tilted by how close its line is to the pulled edge (line 0 is the top).
     */
    public float[] getTransformNew(Rect rect, int lineIndex, int lineCount, int height) {
        float position = lineCount <= 1 ? 0f : (float) lineIndex / (lineCount - 1);
        return getTransform(rect, position, height);
    }

    /**
     * The same for the album set, where the position comes from the slot index in the visible
     * range.
     */
    public float[] getTransformAlbumSet(Rect rect, int index, int visibleEnd, int height) {
        float position = visibleEnd <= 1 ? 0f : Math.min(1f, (float) index / visibleEnd);
        return getTransform(rect, position, height);
    }

    private float[] getTransform(Rect rect, float position, int height) {
        float weight = mPull > 0 ? 1f - position : position;
        float angle = mPull * weight * MAX_ANGLE;
        Matrix.setIdentityM(mMatrix, 0);
        Matrix.translateM(mMatrix, 0, rect.left, rect.top + height / 2f, 0);
        Matrix.rotateM(mMatrix, 0, angle, 1, 0, 0);
        Matrix.translateM(mMatrix, 0, 0, -height / 2f, 0);
        return mMatrix;
    }

    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }
}
