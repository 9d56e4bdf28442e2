/*
 * Draws a discrete slider: a track line, a filled part from the left end to the thumb, and a thumb
 * bitmap. Touches snap to one of mSupportedValueNum evenly spaced positions. initializeParams must
 * be called before the view is drawn or touched, because it decodes the thumb bitmaps and sets the
 * geometry. Touches and setCurrentIndex both recompute the thumb's x and call the SeekbarListener
 * only when the index differs from the last one reported. In landscape the canvas is turned 90
 * degrees and the touch's y is used instead of x.
 */
package com.syteza.gallery.filtershow.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.syteza.gallery.R;
import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.util.Log;

public class DrawSeekBarImage extends ImageView {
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
    /**
     * Thumb bitmaps decoded from the resource ids; index 0 is drawn when enabled and index 1 when
     * disabled.
     */
    private Bitmap[] mSeekBarBalls;
    private int mCurrentBallIndex;

    /**
     * Last index reported to the listener; starting at -1 makes the first update always notify.
     */
    private int mLastIndex=-1;

    public DrawSeekBarImage(Context context, AttributeSet attrs) {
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
        // Positions run from half a thumb width to sliderWidth minus half a thumb width, in equal
        // steps. With width 300, a thumb of 40 and 11 values, the step is (300-40)/10 = 26, so
        // index 3 sits at 20 + 78 = 98. At least two values are needed, since the step divides by
        // the count minus one.
        mGuidePosX = mSeekBarBalls[mCurrentBallIndex].getWidth() / 2 + (mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth()) / (mSupportedValueNum - 1) * currentIndex;
        mCurrentIndex = currentIndex;

        mSliderHeight = getResources().getDimensionPixelSize(R.dimen.seek_bar_slider_height);
        mSliderColor = sliderColor;
        this.mSeekbarListener = mSeekbarListener;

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
        mOverlayPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
 
        // Rotating about the thumb's centre lays the horizontal drawing out vertically;
        // onTouchEvent reads y in this mode to match.
        if(FilterShowActivity.isLandscape){
           canvas.rotate(90f, mSeekBarBalls[mCurrentBallIndex].getWidth() / 2, mSeekBarBalls[mCurrentBallIndex].getHeight() / 2);
        }
        
       
        canvas.drawLine(
                mSeekBarBalls[mCurrentBallIndex].getWidth() / 2,
                mSeekBarBalls[mCurrentBallIndex].getHeight() / 2,
                mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth() / 2,
                mSeekBarBalls[mCurrentBallIndex].getHeight() / 2,
                mPaint
        );
        // The overlay covers the track from the left end up to the thumb, showing the filled
        // portion.
        canvas.drawLine(
                mSeekBarBalls[mCurrentBallIndex].getWidth() / 2,
                mSeekBarBalls[mCurrentBallIndex].getHeight() / 2,
                mGuidePosX,
                mSeekBarBalls[mCurrentBallIndex].getHeight() / 2,
                mOverlayPaint
        );
        mPaint.setColor(Color.BLACK);
        canvas.drawBitmap(mSeekBarBalls[mCurrentBallIndex], mGuidePosX - mSeekBarBalls[mCurrentBallIndex].getWidth()/2, mGuidePosY - mSeekBarBalls[mCurrentBallIndex].getHeight()/2, mPaint);
    }

    public void updateBallPosition(int x) {
        // Clamps the touch to the track ends so the thumb never leaves the track.
        if (x < mSeekBarBalls[mCurrentBallIndex].getWidth() / 2) {
            x = mSeekBarBalls[mCurrentBallIndex].getWidth() / 2;
        } else if (x > mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth() / 2) {
            x = (int) (mSliderWidth - mSeekBarBalls[mCurrentBallIndex].getWidth() / 2);
        }
        float dist, min;
        min = mSliderWidth;
        // Walks the positions left to right and stops at the first one farther away than the
        // previous, since distances fall and then rise; the last kept index is the nearest. With
        // the geometry above, x = 105 gives distances 85, 59, 33, 7 and then 19, so index 3 is
        // chosen.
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
        // Only down and move events move the thumb; up and cancel are ignored but still consumed
        // by returning true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mSeekbarListener.onTouchDown();
                }
                if(FilterShowActivity.isLandscape){
                	 updateBallPosition((int)event.getY());
                }else{
                	  updateBallPosition((int)event.getX());
                }
               
                break;
            default:
                break;
        }
        return true;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentIndex(int index) {

        // Takes the index as given, without clamping, so callers must pass a value in
        // 0..mSupportedValueNum-1. The listener fires here too, so changes made in code are
        // reported like touches.
        mCurrentIndex = index;
        Log.d("mCurrentIndex", "setCurrentIndex: "+mCurrentIndex);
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
     * Recycled bitmaps cannot be drawn, so the view must not be drawn again after this call.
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
