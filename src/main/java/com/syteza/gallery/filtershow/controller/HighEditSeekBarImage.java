/*
 * Draws a discrete slider centred on its midpoint: the track, a filled segment from the middle to
 * the thumb, a dot marking the middle, and a thumb bitmap. The touch's x snaps to one of
 * mSupportedValueNum evenly spaced positions, and the SeekbarListener hears only index changes.
 * initializeParams must run before any drawing or touching, because it decodes the thumbs and
 * creates the dot paint. Touches always use x, and the canvas is never rotated.
 */
package com.syteza.gallery.filtershow.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.syteza.gallery.R;

public class HighEditSeekBarImage extends ImageView {
    private SeekbarListener mSeekbarListener;
    private Paint mPaint = new Paint();
    private Paint mOverlayPaint = new Paint();
    private int mSliderHeight;
    private int mSliderColor;
    private float mSliderWidth;
    private int mCurrentIndex;
    private float mGuidePosX;
    private float mGuidePosY;
    private int mSupportedValueNum;
    private Bitmap[] mSeekBarBalls;
    private int mCurrentBallIndex;
    private Paint mDotPaint;

    /**
     * Starts at -1 so the first index that is set or touched is always reported.
     */
    private int mLastIndex=-1;

    public HighEditSeekBarImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initializeParams(int supportedValueNum, int currentIndex, int sliderWidth, int[] ballContainer, int sliderColor, SeekbarListener mSeekbarListener) {
        mSupportedValueNum = supportedValueNum;
        mSliderWidth = sliderWidth;
        mSeekBarBalls = new Bitmap[ballContainer.length];
        for (int i = 0; i < ballContainer.length; i++) {
            mSeekBarBalls[i] = BitmapFactory.decodeResource(getResources(), ballContainer[i]);
        }

        mCurrentBallIndex = 0;
        mGuidePosY = mSeekBarBalls[0].getHeight() / 2;
        // Positions are evenly spaced between the two half-thumb insets. With width 300, a thumb
        // of 40 and 11 values, the step is 26, and index 5 lands at 20 + 130 = 150, the track's
        // midpoint.
        mGuidePosX = mSeekBarBalls[mCurrentBallIndex].getWidth() / 2 + (mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth()) / (mSupportedValueNum - 1) * currentIndex;
        mCurrentIndex = currentIndex;

        mSliderHeight = getResources().getDimensionPixelSize(R.dimen.seek_bar_slider_height);
        mSliderColor = sliderColor;
        this.mSeekbarListener = mSeekbarListener;
        mDotPaint = new Paint();
        mDotPaint.setStyle(Paint.Style.FILL);
		 mDotPaint.setColor(getResources().getColor(R.color.effect_seek_bar_slider_color_normal));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStrokeWidth(mSliderHeight);
        mPaint.setColor(mSliderColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mOverlayPaint.setStrokeWidth(mSliderHeight);
        mOverlayPaint.setColor(getResources().getColor(R.color.effect_seek_bar_slider_color_normal));
        mOverlayPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        
        canvas.drawLine(
                mSeekBarBalls[mCurrentBallIndex].getWidth() / 2,
                mSeekBarBalls[mCurrentBallIndex].getHeight() / 2,
                mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth() / 2,
                mSeekBarBalls[mCurrentBallIndex].getHeight() / 2,
                mPaint
        );
        // The filled segment starts at the track's centre, so it extends left or right depending
        // on which side the thumb is on.
        canvas.drawLine(
        		mSliderWidth / 2,
                mSeekBarBalls[mCurrentBallIndex].getHeight() / 2,
                mGuidePosX,
                mSeekBarBalls[mCurrentBallIndex].getHeight() / 2,
                mOverlayPaint
        );
    
        // The dot's radius is twice the track thickness, marking the neutral centre.
        canvas.drawCircle(mSliderWidth/ 2, mSeekBarBalls[mCurrentBallIndex].getHeight() / 2, mSliderHeight * 2, mDotPaint);
        mPaint.setColor(Color.BLACK);
        canvas.drawBitmap(mSeekBarBalls[mCurrentBallIndex], mGuidePosX - mSeekBarBalls[mCurrentBallIndex].getWidth()/2, mGuidePosY - mSeekBarBalls[mCurrentBallIndex].getHeight()/2, mPaint);
    }

    public void updateBallPosition(int x) {
        if (x < mSeekBarBalls[mCurrentBallIndex].getWidth() / 2) {
            x = mSeekBarBalls[mCurrentBallIndex].getWidth() / 2;
        } else if (x > mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth() / 2) {
            x = (int) (mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth() / 2);
        }
        float dist, min;
        min = mSliderWidth;
        // Stops at the first position whose distance grows; since distances fall and then rise,
        // the last kept index is the nearest. With the geometry above, x = 160 gives 140, 114, 88,
        // 62, 36, 10 and then 16, so index 5 is chosen.
        for (int idx = 0; idx < mSupportedValueNum; idx++) {
            dist = Math.abs(x - (mSeekBarBalls[mCurrentBallIndex].getWidth() / 2 + (mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth()) / (mSupportedValueNum - 1) * idx));
            if (min > dist) {
                mCurrentIndex = idx;
            } else {
                break;
            }
            min = dist;
        }
        mGuidePosX = mSeekBarBalls[mCurrentBallIndex].getWidth() / 2 + (mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth()) / (mSupportedValueNum - 1) * mCurrentIndex;
        if (mLastIndex != mCurrentIndex) {
            mLastIndex = mCurrentIndex;
            mSeekbarListener.onValueChanged(mCurrentIndex);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move events update the thumb; other actions are consumed without effect.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mSeekbarListener.onTouchDown();
                }
               updateBallPosition((int)event.getX());
                break;
            default:
                break;
        }
        return true;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * There is no range check, so the index must lie within 0..mSupportedValueNum-1.
     */
    public void setCurrentIndex(int index) {

        mCurrentIndex = index;
        mGuidePosX = mSeekBarBalls[mCurrentBallIndex].getWidth() / 2 + (mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth()) / (mSupportedValueNum - 1) * mCurrentIndex;
        if (mLastIndex != mCurrentIndex) {
            mLastIndex = mCurrentIndex;
            mSeekbarListener.onValueChanged(mCurrentIndex);
        }
        invalidate();
    }

    public interface SeekbarListener {
        public void onValueChanged(int index);

        public void onTouchDown();
    }

    /**
     * Bitmaps are unusable once recycled, so the view must not draw again after this call.
     */
    public void releaseResource() {
        for (int i = 0; i < mSeekBarBalls.length; i++) {
            if (mSeekBarBalls[i] != null) {
                mSeekBarBalls[i].recycle();
            }
        }
    }

    public void setSliderEnabled(boolean enabled) {
        // The disabled state draws the second thumb bitmap, so ballContainer needs at least two
        // entries for it.
        mCurrentBallIndex = enabled ? 0 : 1;
        updateSliderColor(enabled);
    }

    private void updateSliderColor(boolean enabled) {
        mSliderColor = enabled ? getResources().getColor(R.color.ex_seek_bar_slider_color_normal) :
                getResources().getColor(R.color.ex_seek_bar_slider_color_disabled);
        invalidate();
    }
}
