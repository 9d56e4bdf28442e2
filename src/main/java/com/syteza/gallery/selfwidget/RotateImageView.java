/*
 * setOrientation stores the target angle and, for an animated turn, the start angle, direction and
 * end time. onDraw then moves mCurrentDegree toward the target on each frame, computing the angle
 * from elapsed time, and asks for another frame until the end time passes. The canvas is turned by
 * the negative of the current angle around the view's centre while the image is drawn, then
 * restored, so padding and other drawing stay unrotated.
 */
package com.syteza.gallery.selfwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * An image that stays upright while the device turns: setOrientation takes the device rotation
 * (0, 90, 180, 270, clockwise) and the image is drawn turned back by it, optionally turning
 * there along the shorter way at a fixed speed.
 */
public class RotateImageView extends ImageView {
    private static final int ANIMATION_SPEED = 270; // degrees per second

    private int mCurrentDegree = 0;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    private boolean mClockwise = false;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setOrientation(int degree, boolean animation) {
        // Kept in [0, 359].
        degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
        // An unchanged target returns here, so a turn already running toward it keeps its timing.
        if (degree == mTargetDegree) return;
        mTargetDegree = degree;
        if (animation) {
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
            int diff = mTargetDegree - mCurrentDegree;
            diff = diff >= 0 ? diff : 360 + diff; // clockwise distance in [0, 359]
            // Turns the shorter way.
            diff = diff > 180 ? diff - 360 : diff;
            mClockwise = diff >= 0;
            // Example: current 0, target 270 gives diff 270, shortened to -90, so
            // counter-clockwise and 90 * 1000 / 270 = 333 ms.
            mAnimationEndTime = mAnimationStartTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;
        } else {
            mCurrentDegree = mTargetDegree;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) return;
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                // Example: start 0, counter-clockwise, 100 ms in gives 0 + 270 * -100 / 1000 =
                // -27, which the next line wraps to 333.
                int degree = mStartDegree + ANIMATION_SPEED
                        * (mClockwise ? deltaTime : -deltaTime) / 1000;
                mCurrentDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                invalidate();
            } else {
                // Past the end time the angle snaps to the target, which absorbs the integer
                // rounding of the steps.
                mCurrentDegree = mTargetDegree;
            }
        }
        int saveCount = canvas.save();
        canvas.rotate(-mCurrentDegree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
