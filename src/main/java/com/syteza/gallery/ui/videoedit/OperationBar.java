/*
 * A custom Android View that draws a video editing strip: a stretched frame image, two trim
 * handles with shaded areas outside them, a play-position marker and, when enabled, a row of speed
 * dots with one adjustable slow-motion region above. Millisecond times are mapped to x pixels
 * inside mProgressBar by getBarPosFromTime and back by getSeekTime, so stored times and handle
 * positions must be kept in step by updateBarPosition (times to pixels) or updateTimeFromPos
 * (pixels to times). Touches go through a GestureDetector: onDown decides which handle was hit,
 * onScroll drags it under clamping rules, and onTouchEvent closes the gesture on ACTION_UP.
 * Results reach the host through the seekBarListener, TrimingBarListener and SlowBarListener
 * callbacks. Call showSlowBar(true) before initSlowTime, initSlowBar or initDuration, because only
 * showSlowBar creates the slow regions that those methods and onDraw use.
 */
package com.syteza.gallery.ui.videoedit;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syteza.gallery.R;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The view has three horizontal bands stacked from the top: the slow-motion dots and edges, then
 * the thumbnail band starting at TRIM_BAR_TOP, with the play bar bitmap overhanging the top of the
 * thumbnail band.
 */
public class OperationBar extends View {

    /**
     * Ids returned by whichPressed and held in mPressedThumb for the rest of a gesture; BAR_NONE
     * means the touch hit nothing that can be dragged or tapped.
     */
    public static final int BAR_NONE = -1;
    public static final int PLAYEDBAR_CURRENT = 1;
    public static final int TRIMBAR_START = 2;
    public static final int TRIMBAR_END = 3;

    public static final int SLOW_BAR1_START = 4;
    public static final int SLOW_BAR1_END = 5;
    public static final int SLOW_BAR2_START = 6;
    public static final int SLOW_BAR2_END = 7;

    /**
     * Region ids mean a touch on the body of a slow region rather than on one of its edges; such a
     * touch selects the region but never drags it.
     */
    public static final int SLOW_REGION1 = 8;
    public static final int SLOW_REGION2 = 9;

    private String loadPercentText;
    private boolean canSpliteSlowRegin;
    private boolean canDeleteSlowRegin;
    private boolean isSlowRegionClick;

    /**
     * Taken from dimension resources in init, not from layout, so drawing and hit tests assume the
     * view is exactly this size.
     */
    private int width, height;
    private int BALL_TOP;
    private int BALL_WIDTH;
    private int NORMAL_SPEED_POINT_STEP;
    private int SLOW_SPEED_POINT_STEP;

    private int SLOW_BAR_TOP;
    private int SLOW_BAR_WIDTH;
    private int SLOW_BAR_MAX_HEIGHT;
    private int SLOW_BAR_MIN_HEIGHT;
    private int SLOW_BAR_MIN_DUARTION;
    /**
     * Smallest pixel gap kept between the left edge and the right edge of slow region one while
     * either trim handle or a slow edge is dragged.
     */
    private int SLOW_BAR_MIN_DISTACNE;
    /**
     * Used by SlowRegion.canSplit as the width a region must exceed before it counts as
     * splittable.
     */
    private int SLOW_BAR_CAN_SPLIT_MIN_DISTANCE;


    /**
     * Shortest trim span in milliseconds; initDuration turns it into the pixel gap MIN_DISTANCE.
     */
    private static int MIN_DURATION = 1500;

    /**
     * Minimum pixel gap between the two trim handles, not counting the play bar width; it starts
     * at two trim handle widths and initDuration may raise it.
     */
    private long MIN_DISTANCE;

    private int BALL_HEIGHT;

    private int TRIM_BAR_TOP;
    private int TRIM_BAR_WIDTH;
    private int TRIM_BAR_HEIGHT;

    private int PLAYED_BAR_TOP;
    private int PLAYED_BAR_WIDTH;
    private int PLAYED_BAR_HEIGHT;

    private long mPlayedBarLeft;//播放块左边的坐标
    private long mCurrentTime;//当前播放的时间
    private long mTotalTime;//视频的总长度

    private int THUMBNAIL_SPACE_HEIGHT;
    private int SLOW_INDICATOR_SPACE_HEIGHT;

    private Context mContext;
    private boolean showSlowBar;

    private seekBarListener mSeekBarListener;
    private TrimingBarListener mTrimingBarListener;
    private SlowBarListener mSlowBarListener;

    private SlowRegion mSlowRegionFirst;
    private SlowRegion mSlowRegionSecond;
    private TrimBarRegion mTrimBarRegion;

    private GestureDetector mGestureDetector;

    private int mPressedThumb = BAR_NONE;
    /**
     * Set in onDown as finger x minus the grabbed handle's left edge and subtracted from every
     * later finger x in onMove, so the handle keeps its offset under the finger instead of jumping
     * its left edge to the touch point.
     */
    private long mPressedCorrection;//按下去的修正值
    /**
     * True only while a draggable handle is held; onMove ignores scrolls when it is false, and
     * updatePlayedBarAndTrimBarFromTime leaves the play bar alone while it is true.
     */
    private boolean mPressing;

    private Paint mPlayBarPaint;
    private Paint mTrimBarPaint;
    private Paint mTrimBarActivitePaint;
    private Paint mSlowBarPaint;
    private Paint mSlowRegionPainFill;
    private Paint mSlowRegionPainSolid;
    private Paint mTrimRegionPain;
    private Paint mNoneTrimRegionPain;
    private Paint mPlayBarActivePaint;

    private Paint mTranslatePaint;
    private Paint mPercentRectPaint;
    private Paint mPercentTextPaint;

    private List<Bitmap> mThumbnail;
    private Bitmap mNormalIndicator;
    private Bitmap mSlowIndicator;
    private Bitmap mArrow_right;
    private Bitmap mArrow_left;
    private Bitmap mPlayBar;
    private Bitmap mSlowBarLong, mSlowBarShort;

    protected enum State {
        PLAYING, PAUSED, ENDED, ERROR, LOADING,
    }

    private Bitmap mViewFrameBitmap;
    private Resources res;
    /**
     * Both flags are volatile and are set through methods that call postInvalidate, so they can be
     * changed from a thread other than the UI thread; while isReady is false or the load overlay
     * is on, onTouchEvent swallows every touch.
     */
    private volatile boolean isReady = false;
    private volatile boolean needDrawLoadPercent = false;
    /**
     * Starts with a right edge of 0, so it is empty until updateLoadPercent widens it from the
     * left edge of the thumbnail band.
     */
    private Rect mLoadingRect;
    private Rect mProgressBar = new Rect();
    /**
     * Pixel remainder of the progress width after whole slow-dot spacings, computed in
     * updateBarPosition; with a width of 1000, BALL_WIDTH 10 and SLOW_SPEED_POINT_STEP 3 it is
     * 1000 % 30 = 10.
     */
    private int revert_offet;
    private ObjectAnimator anim;
    private ObjectAnimator alpahAnim;
    private State mState;
    private String TAG = "OperationBar";

    /**
     * Sent to SlowBarListener.onSlowReginClick: index is 0 for slow region one and 1 for region
     * two, and delete is true when region two is valid at the time of the click.
     */
    public static class RegionAction {
        public int index;
        public boolean delete;
    }

    public OperationBar(Context context) {
        super(context);
        init(context, null);
    }

    public OperationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OperationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public OperationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Reads every size from resources and derives the layout; mProgressBar is inset by one trim
     * handle width on each side so the handles sit outside the time range, e.g. a width of 1000
     * with handles 30 wide gives a progress area from 30 to 970, 940 pixels wide.
     */
    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        res = mContext.getResources();
        TRIM_BAR_WIDTH = res.getDimensionPixelSize(R.dimen.trim_bar_width);
        // Default gap of two handle widths; initDuration may replace it once the clip length is
        // known.
        MIN_DISTANCE = TRIM_BAR_WIDTH * 2;
        width = res.getDimensionPixelSize(R.dimen.controller_bar_width);

        height = res.getDimensionPixelSize(R.dimen.controller_bar_height);
        mProgressBar = new Rect(TRIM_BAR_WIDTH, 0, width - TRIM_BAR_WIDTH, height);
        Log.d(TAG, "operation bar width " + mProgressBar.width());
        mThumbnail = new ArrayList<>();
        mTrimBarRegion = new TrimBarRegion();
        SLOW_INDICATOR_SPACE_HEIGHT = res.getDimensionPixelSize(R.dimen.slow_bar_space_height);
        THUMBNAIL_SPACE_HEIGHT = res.getDimensionPixelSize(R.dimen.thumbnail_bar_space_height);

        // BALL_TOP below is computed from the height of this first pair of indicator bitmaps; the
        // second decode further down replaces the bitmaps and their width and height but does not
        // recompute BALL_TOP.
        mNormalIndicator = BitmapFactory.decodeResource(res, R.drawable.point);
        mSlowIndicator = BitmapFactory.decodeResource(res, R.drawable.pointselect);
        BALL_WIDTH = mNormalIndicator.getWidth();
        BALL_HEIGHT = mNormalIndicator.getHeight();
        // Centers a dot vertically in the slow-indicator band and then lifts it by the configured
        // offset.
        BALL_TOP = (SLOW_INDICATOR_SPACE_HEIGHT - BALL_HEIGHT) / 2;
        BALL_TOP -= res.getDimensionPixelSize(R.dimen.slow_indicator_top_offset);
        NORMAL_SPEED_POINT_STEP = res.getInteger(R.integer.normal_ball_interval_width);
        SLOW_SPEED_POINT_STEP = res.getInteger(R.integer.slow_ball_interval_width);
        TRIM_BAR_TOP = SLOW_INDICATOR_SPACE_HEIGHT;
        TRIM_BAR_HEIGHT = THUMBNAIL_SPACE_HEIGHT;
        mPlayBar = BitmapFactory.decodeResource(res, R.drawable.play_bar);
        int playBarOffser = res.getDimensionPixelSize(R.dimen.play_bar_offset);
        PLAYED_BAR_WIDTH = mPlayBar.getWidth();
        PLAYED_BAR_HEIGHT = mPlayBar.getHeight();
        // The play bar is raised above the thumbnail band by the offset, so its bitmap overhangs
        // the band's top.
        PLAYED_BAR_TOP = TRIM_BAR_TOP - playBarOffser;
        SLOW_BAR_WIDTH = res.getDimensionPixelSize(R.dimen.slow_bar_width);
        SLOW_BAR_MAX_HEIGHT = res.getDimensionPixelSize(R.dimen.slow_bar_max_height);
        SLOW_BAR_MIN_HEIGHT = res.getDimensionPixelSize(R.dimen.slow_bar_min_height);
        // The slow edges are positioned relative to the dots, not to the view top.
        SLOW_BAR_TOP = BALL_TOP - res.getDimensionPixelSize(R.dimen.slow_bar_top_offset);
        SLOW_BAR_MIN_DUARTION = res.getInteger(R.integer.slow_bar_min_duation);
        SLOW_BAR_MIN_DISTACNE = res.getDimensionPixelSize(R.dimen.slow_bar_min_distance);
        // Example: handles 30 wide, slow edges 10 wide and a minimum edge gap of 40 give 30 + 20 +
        // 80 = 130 pixels.
        SLOW_BAR_CAN_SPLIT_MIN_DISTANCE = TRIM_BAR_WIDTH + SLOW_BAR_WIDTH * 2 + SLOW_BAR_MIN_DISTACNE * 2;

        mNormalIndicator = BitmapFactory.decodeResource(res, R.drawable.gray_point);
        mSlowIndicator = BitmapFactory.decodeResource(res, R.drawable.green_point);
        BALL_WIDTH = mNormalIndicator.getWidth();
        BALL_HEIGHT = mNormalIndicator.getHeight();
        mArrow_left = BitmapFactory.decodeResource(res, R.drawable.arrow_left);
        mArrow_right = BitmapFactory.decodeResource(res, R.drawable.arrow_right);

        // All touch interpretation happens in MyGestureListener; onTouchEvent only forwards events
        // and handles ACTION_UP.
        mGestureDetector = new GestureDetector(mContext, new MyGestureListener());
        mLoadingRect = new Rect(TRIM_BAR_WIDTH, TRIM_BAR_TOP, 0, TRIM_BAR_TOP + TRIM_BAR_HEIGHT);
        initPaint(res);
    }

    /**
     * The active trim paint and the trim outline paint start at alpha 102 and are moved between
     * 102 and 255 by starTrimBarAlphaAnim; mPlayBarActivePaint carries only an alpha and dims the
     * play bar bitmap when used.
     */
    private void initPaint(Resources res) {
        mPlayBarPaint = new Paint();
        mPlayBarPaint.setColor(res.getColor(R.color.play_bar_color));

        mPlayBarActivePaint = new Paint();
        mPlayBarActivePaint.setAlpha(res.getInteger(R.integer.play_bar_active_alpha));
        mTrimBarPaint = new Paint();
        mTrimBarPaint.setColor(res.getColor(R.color.trim_bar_color));

        mTrimBarActivitePaint = new Paint();
        mTrimBarActivitePaint.setColor(res.getColor(R.color.trim_bar_active_color));
        mTrimBarActivitePaint.setAlpha(102);


        mTrimRegionPain = new Paint();
        mTrimRegionPain.setColor(res.getColor(R.color.trim_bar_active_color));
        mTrimRegionPain.setStyle(Paint.Style.STROKE);
        mTrimRegionPain.setStrokeWidth(4);
        mTrimRegionPain.setAlpha(102);

        mNoneTrimRegionPain = new Paint();
        mNoneTrimRegionPain.setColor(res.getColor(R.color.trim_bar_unactive_color));
        mSlowBarPaint = new Paint();

        mSlowBarPaint.setColor(res.getColor(R.color.slow_bar_color));
        mSlowRegionPainFill = new Paint();

        mSlowRegionPainFill.setColor(res.getColor(R.color.slow_region_color));
        mSlowRegionPainSolid = new Paint();
        mSlowRegionPainSolid.setColor(res.getColor(R.color.slow_region_color));

        mSlowRegionPainSolid.setStyle(Paint.Style.STROKE);
        mSlowRegionPainSolid.setStrokeWidth(4);

        mTranslatePaint = new Paint();
        mTranslatePaint.setAlpha(0);
        mPercentRectPaint = new Paint();
        mPercentRectPaint.setColor(res.getColor(R.color.trim_bar_active_color));
        mPercentTextPaint = new Paint();
        mPercentTextPaint.setColor(res.getColor(R.color.white));
        mPercentTextPaint.setTextSize(40);
        mPercentTextPaint.setAntiAlias(true);
    }

    /**
     * Passing true replaces both slow regions with new, invalid ones, discarding earlier
     * positions; passing false keeps any existing regions and only stops onDraw from drawing the
     * slow band.
     */
    public void showSlowBar(boolean show) {
        this.showSlowBar = show;
        if (showSlowBar) {
            mSlowRegionFirst = new SlowRegion();
            mSlowRegionSecond = new SlowRegion();
        }
    }

    /**
     * Only stores the times; they turn into pixels at the next updateBarPosition, and nothing
     * happens before showSlowBar(true) has created the region.
     */
    public void initSlowTime(int slowStartTime, int slowEndTime) {
        if (mSlowRegionFirst != null) {
            mSlowRegionFirst.slowBarStartTime = slowStartTime;
            mSlowRegionFirst.slowBarEndTime = slowEndTime;
        }
    }

    /*update the view with the video duation **/
    public void initDuration(long totalTime) {
        // For clips shorter than MIN_DURATION the gap is set so both trim handles are pinned: with
        // a progress width of 940, handles 30 wide and barStartLeft 0, the end handle's lowest
        // position becomes 0 + 940 + 30 = 970, its full-right spot, and the start handle's highest
        // becomes 0.
        this.mTotalTime = totalTime;
        Log.e(TAG, "initDuration: mTotalTime: " + this.mTotalTime);
        if (mTotalTime < MIN_DURATION) {
            MIN_DISTANCE = mProgressBar.width() + TRIM_BAR_WIDTH - PLAYED_BAR_WIDTH;
        } else if (mTotalTime > 0) {
            // Example: 1500 * 940 / 10000 ms gives a 141-pixel gap, which replaces a default of
            // 60; this branch only raises MIN_DISTANCE, never lowers it.
            long minDistace = MIN_DURATION * mProgressBar.width() / mTotalTime;
            if (minDistace > MIN_DISTANCE) {
                MIN_DISTANCE = minDistace;
            }
        }
        updateBarPosition();
    }

    /**
     * update the thumbnail
     */
    public void addThumbnail(List<Bitmap> thumbnailList) {
        // The bitmaps are appended and kept until release, which recycles each of them; invalidate
        // must be called on the UI thread.
        mThumbnail.addAll(thumbnailList);
        invalidate();
    }

    /**
     * update the frame picture(without trim region)
     */
    public void setViewFrameBitmap(Bitmap viewFrameBitmap) {
        // The view keeps this reference, stretches it across the thumbnail band when drawing,
        // skips it once recycled, and recycles it itself in release.
        this.mViewFrameBitmap = viewFrameBitmap;
        postInvalidate();
    }

    /**
     * Until this is set true, touches are ignored and the play bar is drawn dimmed.
     */
    public void initReady(boolean state) {
        this.isReady = state;
        postInvalidate();
    }

    public boolean isSlowBarActivie() {
        if (mSlowRegionFirst != null && mSlowRegionFirst.isValid()) {
            return mSlowRegionFirst.isActive;
        }
        return false;
    }


    public boolean isTrimBarActivie() {
        if (mTrimBarRegion != null && mTrimBarRegion.isValid()) {
            return mTrimBarRegion.isActivte();
        }
        return false;
    }

    /**
     * Stores the time only; the play bar moves at the next updateBarPosition, for example through
     * initDuration.
     */
    public void initPlayBar(long currentTime) {
        this.mCurrentTime = currentTime;
    }

    /**
     * Stores the trim times and immediately reports them to the trim listener, but the handle
     * pixels are not recomputed here, so this is meant to come before initDuration; active jumps
     * the handle paint to full alpha without animation.
     */
    public void initTrimBar(long startTime, long endTime, boolean active) {
        if (mTrimBarRegion != null) {
            mTrimBarRegion.startTime = startTime;
            mTrimBarRegion.endTime = endTime;
            mTrimBarRegion.isActivte = active;
            if (active) mTrimBarActivitePaint.setAlpha(255);
            //update seek time that triming start or end move
            if (mTrimingBarListener != null) {
                mTrimingBarListener.onTrimingMove(startTime, endTime);
            }
        }
    }

    /**
     * An active region also starts the 250 ms animation that grows the slow edges to their maximum
     * height.
     */
    public void initSlowBar(int slowBarStartTime, int slowBarEndTime, boolean isActive) {
        if (mSlowRegionFirst != null) {
            mSlowRegionFirst.slowBarStartTime = slowBarStartTime;
            mSlowRegionFirst.slowBarEndTime = slowBarEndTime;
            mSlowRegionFirst.isActive = isActive;
            if (isActive) startScaleSlowBarAnim(true);
        }
    }

    /**to notify the view to draw a percent text rect**/
    public void neeShowLoadPercent(boolean show){
        // While the overlay is on, touches are ignored and the play bar bitmap is not drawn.
        this.needDrawLoadPercent = show;
        postInvalidate();
    }
    /**update load percent.**/
    public void updateLoadPercent(float loadPercent) {
        // loadPercent is a fraction: 0.25 with a progress width of 940 gives a 235-pixel rect and
        // the value 25 in the text; values above 1 or below 0 leave the rect and text as they were
        // but still redraw.
        if(loadPercent>=0){
            int width = (int) (mProgressBar.width()*loadPercent);
            if(width>=0&&width<=mProgressBar.width()){
                loadPercentText = res.getString(R.string.loading_best_frame, (int)(loadPercent*100));
                mLoadingRect.set(TRIM_BAR_WIDTH, TRIM_BAR_TOP, TRIM_BAR_WIDTH + width, TRIM_BAR_TOP+TRIM_BAR_HEIGHT);
            }
        }
        postInvalidate();
    }

    /**
     * Recomputes every pixel position from the stored times; this is the only place the trim
     * handles are placed from times.
     */
    private void updateBarPosition() {
        revert_offet = mProgressBar.width() % (BALL_WIDTH * SLOW_SPEED_POINT_STEP);
        mPlayedBarLeft = mProgressBar.left;
        boolean isDurationValid = mTotalTime > 0;
        mTrimBarRegion.updateIsValid(isDurationValid);
        if (isDurationValid) {
            // Trim times are used only when start is at least 0, end is positive and end is within
            // the clip; otherwise the handles go to full extent and the stored times are left
            // unchanged.
            if (mTrimBarRegion.startTime >= 0 && (mTrimBarRegion.endTime > 0) && mTrimBarRegion.endTime <= mTotalTime) {
                // The start handle is placed so its right edge marks the start time: with left 30,
                // width 940, total 10000, start 2000 and end 8000, pos(2000) = 218 so the handle's
                // left is 188, and the end handle's left is 30 + 752 = 782.
                mTrimBarRegion.barStartLeft = getBarPosFromTime(mTrimBarRegion.startTime) - TRIM_BAR_WIDTH;
                mTrimBarRegion.barEndLeft = getBarPosFromTime(mTrimBarRegion.endTime);
                // A play time outside the trim range is snapped to the trim start before the play
                // bar is placed.
                if (mCurrentTime < mTrimBarRegion.startTime || mCurrentTime > mTrimBarRegion.endTime) {
                    mCurrentTime = mTrimBarRegion.startTime;
                }

            } else {
                mTrimBarRegion.barStartLeft = mProgressBar.left - TRIM_BAR_WIDTH;

                mTrimBarRegion.barEndLeft = mProgressBar.right;
            }
            //update seek time that triming start or end move
            if (mTrimingBarListener != null) {
                mTrimingBarListener.onTrimingMove(mTrimBarRegion.startTime, mTrimBarRegion.endTime);

            }
        } else {
            Log.w(TAG, "duration has not set ");
            mTrimBarRegion.barStartLeft = mProgressBar.left - TRIM_BAR_WIDTH;

            mTrimBarRegion.barEndLeft = mProgressBar.right;
        }
        mPlayedBarLeft = getBarPosFromTime(mCurrentTime);


        if (mSlowRegionFirst != null) {
            // A time of -1 means no slow range has been set, which is also what SlowRegion.reset
            // writes.
            if (mSlowRegionFirst.slowBarStartTime != -1 && mSlowRegionFirst.slowBarEndTime != -1) {
                if (isDurationValid) {
                    long slowBarStartLeft = getBarPosFromTime(mSlowRegionFirst.slowBarStartTime);
                    long slowBarRight = getBarPosFromTime(mSlowRegionFirst.slowBarEndTime);
                    mSlowRegionFirst.slowBarLeftRect.set(slowBarStartLeft, SLOW_BAR_TOP, slowBarStartLeft + SLOW_BAR_WIDTH, SLOW_BAR_TOP + SLOW_BAR_MIN_HEIGHT);
                    mSlowRegionFirst.slowBarRightRect.set(slowBarRight, SLOW_BAR_TOP, slowBarRight + SLOW_BAR_WIDTH, SLOW_BAR_TOP + SLOW_BAR_MIN_HEIGHT);
                }
            } else {
                // Default region spans one third to two thirds of the progress width measured from
                // x = 0, e.g. 313 and 626 for a width of 940; the times are then read back from
                // these pixels and reported through onSlowTimeChange.
                int slowBarLeft1 = mProgressBar.width() / 3;
                int slowBarRight1 = mProgressBar.width() * 2 / 3;
                mSlowRegionFirst.slowBarLeftRect.set(slowBarLeft1, SLOW_BAR_TOP, slowBarLeft1 + SLOW_BAR_WIDTH, SLOW_BAR_TOP + SLOW_BAR_MIN_HEIGHT);
                mSlowRegionFirst.slowBarRightRect.set(slowBarRight1, SLOW_BAR_TOP, slowBarRight1 + SLOW_BAR_WIDTH, SLOW_BAR_TOP + SLOW_BAR_MIN_HEIGHT);
                if (isDurationValid) {
                    mSlowRegionFirst.slowBarStartTime = getSeekTime(mSlowRegionFirst.getSlowBarLeft(), 0);
                    mSlowRegionFirst.slowBarEndTime = getSeekTime(mSlowRegionFirst.getSlowBarRight(), 0);
                    //update seek time that slow bar start or end move
                    if (mSlowBarListener != null) {
                        mSlowBarListener.onSlowTimeChange(mSlowRegionFirst.slowBarStartTime, mSlowRegionFirst.slowBarEndTime);
                    }
                }
            }
            // The region becomes valid only with a known duration; marking it invalid resets its
            // times and rects.
            mSlowRegionFirst.updateValid(isDurationValid);
        }
    }

    /**
     * 毫秒转换成进度
     **/
    private long getBarPosFromTime(long time) {
        // Example: time 5000, width 940, total 10000 gives left + 470; the product is computed as
        // a long before the int cast.
        if (mTotalTime <= 0) return mProgressBar.left;
        return mProgressBar.left + (int) (time * mProgressBar.width() / mTotalTime);
    }

    /**
     * 根据播放时间更新播放块以及修剪条的位置信息
     **/
    private void updatePlayedBarAndTrimBarFromTime(boolean fromTime) {
        // Without a duration, or when the caller asks not to correct from time, the whole layout
        // is recomputed instead.
        if (mTotalTime <= 0 || !fromTime) {
            updateBarPosition();
            return;
        }
        //手动触摸滑动seekbar时，则由触摸位置修正时间，滑动则以修剪条和慢动作条位置修正时间
        if (!mPressing || (mSlowRegionFirst != null && mSlowRegionFirst.isActive())) {
            mPlayedBarLeft = getBarPosFromTime(mCurrentTime);
            // Keeps the play bar between the right edge of the start handle and the end handle's
            // left minus the play bar's own width.
            mPlayedBarLeft = clampPosition(mPlayedBarLeft, 0, mTrimBarRegion.barStartLeft + TRIM_BAR_WIDTH, mTrimBarRegion.barEndLeft - PLAYED_BAR_WIDTH);
        }
    }

    private void initTrimTimeIfNeeded() {
        // An end time of 0 or less is treated as unset and defaults to the whole clip.
        if (mTotalTime > 0 && mTrimBarRegion.endTime <= 0) {
            mTrimBarRegion.endTime = mTotalTime;
        }
    }

    /**
     * @param fromTime 设置慢动作或则修剪条的时候不需要从时间修正，其他情况则需要时间修正
     **/
    private void update(boolean fromTime) {
        initTrimTimeIfNeeded();
        updatePlayedBarAndTrimBarFromTime(fromTime);
        invalidate();

    }

    /**
     * totalTime is only compared, never stored; the duration changes only through initDuration.
     * Returning early when nothing changed avoids a redraw for every repeated playback tick.
     */
    public void setTimes(long currentTime, long totalTime, long startTime, long endTime, boolean fromTime) {
        if (mCurrentTime == currentTime && mTotalTime == totalTime && mTrimBarRegion.startTime == startTime && mTrimBarRegion.endTime == endTime) {
            return;
        }
        mCurrentTime = currentTime;
        mTrimBarRegion.startTime = startTime;
        mTrimBarRegion.endTime = endTime;
        update(fromTime);
    }

    public void showEnded() {
        mState = State.ENDED;
    }

    public void onPlay() {
        mState = State.PLAYING;
        //播放的时候去掉修剪条及都没成选中状态
        if (mTrimBarRegion != null) mTrimBarRegion.updateActivte(false);
        collapseSlowBar();
    }

    public void onPause() {
        mState = State.PAUSED;
    }

    public void setSeekBarListerner(seekBarListener listerner) {
        this.mSeekBarListener = listerner;
    }

    public void setTrimListener(TrimingBarListener trimListener) {
        this.mTrimingBarListener = trimListener;
    }

    public void setSlowBarLitener(SlowBarListener slowBarLitener) {
        this.mSlowBarListener = slowBarLitener;
    }

    /**
     * Fills the progress area with the inactive colour; called only when the slow band is shown.
     */
    private void drawBG(Canvas canvas) {
        canvas.drawRect(mProgressBar, mNoneTrimRegionPain);
    }

    private void drawLoadPercentRect(Canvas canvas) {
        canvas.drawRect(mLoadingRect, mPercentRectPaint);
        if (loadPercentText != null) {
            canvas.drawText(loadPercentText, mProgressBar.width() / 2, TRIM_BAR_TOP + 80, mPercentTextPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showSlowBar) {
            drawBG(canvas);
            drawSlowRegion(canvas);
        }

        drawThumbnailSpace(canvas);
        if (showSlowBar) {
            drawIndicatorSpace(canvas);
            drawSlowBar(canvas);
        }

        if (needDrawLoadPercent) drawLoadPercentRect(canvas);
    }

    /**
     * Walks across the whole view width: grey dots every NORMAL_SPEED_POINT_STEP ball widths are
     * skipped inside valid slow regions, and green dots every SLOW_SPEED_POINT_STEP ball widths
     * are drawn only inside them; with BALL_WIDTH 10 and steps 2 and 4, grey dots fall at 0, 20,
     * 40 and green ones at 0, 40, 80.
     */
    private void drawIndicatorSpace(Canvas canvas) {
        int endSeekBarPosition = width;
        int normalStep = 0;
        int slowStep = 0;
        do {
            int ballShowPosition = BALL_WIDTH * normalStep;
            // Both regions are dereferenced without null checks, which holds because this runs
            // only when showSlowBar is set and showSlowBar(true) created both.
            if (mSlowRegionFirst.isValid() && !mSlowRegionSecond.isValid()) {
                if (ballShowPosition <= mSlowRegionFirst.getSlowBarLeft()
                        || ballShowPosition >= (mSlowRegionFirst.getSlowBarRight() - SLOW_BAR_WIDTH / 2)) {
                    canvas.drawBitmap(mNormalIndicator, ballShowPosition, BALL_TOP, null);
                }
            } else if (mSlowRegionFirst.isValid() && mSlowRegionSecond.isValid()) {
                if (ballShowPosition <= mSlowRegionFirst.getSlowBarLeft()
                        || (ballShowPosition >= mSlowRegionFirst.getSlowBarRight() && ballShowPosition <= mSlowRegionSecond.getSlowBarLeft())
                        || ballShowPosition >= (mSlowRegionSecond.getSlowBarRight())) {
                    canvas.drawBitmap(mNormalIndicator, ballShowPosition, BALL_TOP, null);
                }
            } else if (!mSlowRegionFirst.isValid() && mSlowRegionSecond.isValid()) {
                if (ballShowPosition <= mSlowRegionSecond.getSlowBarLeft()
                        || (ballShowPosition >= mSlowRegionSecond.getSlowBarRight())) {
                    canvas.drawBitmap(mNormalIndicator, ballShowPosition, BALL_TOP, null);
                }
            } else {
                canvas.drawBitmap(mNormalIndicator, ballShowPosition, BALL_TOP, null);
            }
            int slowIndicatorShowPositionStep = BALL_WIDTH * slowStep;
            if (mSlowRegionFirst.isValid
                    && slowIndicatorShowPositionStep >= (mSlowRegionFirst.getSlowBarLeft() + SLOW_BAR_WIDTH / 2)
                    && slowIndicatorShowPositionStep <= (mSlowRegionFirst.getSlowBarRight() - SLOW_BAR_WIDTH)) {//慢动作块1显示位置
                canvas.drawBitmap(mSlowIndicator, slowIndicatorShowPositionStep, BALL_TOP, null);
            }
            if (mSlowRegionSecond.isValid()
                    && slowIndicatorShowPositionStep >= (mSlowRegionSecond.getSlowBarLeft() + SLOW_BAR_WIDTH / 2)
                    && slowIndicatorShowPositionStep <= mSlowRegionSecond.getSlowBarRight()) {//慢动作块2显示位置
                canvas.drawBitmap(mSlowIndicator, slowIndicatorShowPositionStep, BALL_TOP, null);
            }
            slowStep += SLOW_SPEED_POINT_STEP;
            normalStep += NORMAL_SPEED_POINT_STEP;
        } while (BALL_WIDTH * normalStep <= endSeekBarPosition);
    }

    private void drawFrameThumbnail(Canvas canvas) {
        // The frame image is stretched to the thumbnail band, inset by one handle width on each
        // side.
        if (mViewFrameBitmap != null && !mViewFrameBitmap.isRecycled()) {
            Rect showRect = new Rect(TRIM_BAR_WIDTH, TRIM_BAR_TOP, width - TRIM_BAR_WIDTH, TRIM_BAR_TOP + TRIM_BAR_HEIGHT);
            canvas.drawBitmap(mViewFrameBitmap, null, showRect, null);
        }
    }

    /**
     * Draws both handles, then either a highlight outline with masks outside the handles
     * (selected) or masks from the left edge through the start handle and from the end handle to
     * the right edge (not selected), then the arrows and finally the play bar.
     */
    private void drawTrimRegion(Canvas canvas) {
        Paint pain = mTrimBarPaint;
        //剪切条是否处于选中状态
        boolean isActive = mTrimBarRegion.isActivte();
        if (isActive) pain = mTrimBarActivitePaint;
        canvas.drawRect(mTrimBarRegion.barStartLeft, TRIM_BAR_TOP,
                (mTrimBarRegion.barStartLeft + TRIM_BAR_WIDTH),
                (TRIM_BAR_TOP + TRIM_BAR_HEIGHT), pain);
        canvas.drawRect(mTrimBarRegion.barEndLeft, TRIM_BAR_TOP,
                (mTrimBarRegion.barEndLeft + TRIM_BAR_WIDTH),
                (TRIM_BAR_TOP + TRIM_BAR_HEIGHT), pain);
        if (isActive) {
            //显示修剪条和视频预览的选中区域
            canvas.drawRect(mTrimBarRegion.barStartLeft + 2, TRIM_BAR_TOP - 1,
                    mTrimBarRegion.barEndLeft + TRIM_BAR_WIDTH - 2,
                    (TRIM_BAR_TOP + TRIM_BAR_HEIGHT + 1), mTrimRegionPain);
            //显示修剪条中的空白区域非选中状态(遮罩效果)
            if (mTrimBarRegion.barStartLeft > 0) {
                canvas.drawRect(0, TRIM_BAR_TOP, mTrimBarRegion.barStartLeft,
                        (TRIM_BAR_TOP + TRIM_BAR_HEIGHT), mNoneTrimRegionPain);

            }
            // No right mask is drawn when the end handle sits at the right edge of the progress
            // area.
            if (mTrimBarRegion.barEndLeft < mProgressBar.right) {
                canvas.drawRect((mTrimBarRegion.barEndLeft + TRIM_BAR_WIDTH), TRIM_BAR_TOP, width,
                        (TRIM_BAR_TOP + TRIM_BAR_HEIGHT), mNoneTrimRegionPain);
            }
        } else {
            //显示修剪条和视频预览的空白区域非选中状态(遮罩效果)
            canvas.drawRect(0, TRIM_BAR_TOP, mTrimBarRegion.barStartLeft + TRIM_BAR_WIDTH,
                    (TRIM_BAR_TOP + TRIM_BAR_HEIGHT), mNoneTrimRegionPain);
            canvas.drawRect(mTrimBarRegion.barEndLeft, TRIM_BAR_TOP, width,
                    (TRIM_BAR_TOP + TRIM_BAR_HEIGHT), mNoneTrimRegionPain);

        }
        canvas.drawBitmap(mArrow_left, mTrimBarRegion.barStartLeft + (TRIM_BAR_WIDTH - mArrow_left.getWidth()) / 2,
                TRIM_BAR_TOP + (TRIM_BAR_HEIGHT - mArrow_left.getHeight()) / 2, null);
        // The right arrow is skipped when the end handle's left is at or before 0.
        if (mTrimBarRegion.barEndLeft > 0) {
            canvas.drawBitmap(mArrow_right, mTrimBarRegion.barEndLeft + (TRIM_BAR_WIDTH - mArrow_right.getWidth()) / 2,
                    TRIM_BAR_TOP + (TRIM_BAR_HEIGHT - mArrow_left.getHeight()) / 2, null);

        }
        Paint pain2 = null;
        // A null paint draws the play bar at full opacity; it is dimmed while the trim is selected
        // or the view is not ready.
        if (isActive || !isReady) {
            pain2 = mPlayBarActivePaint;
        }
        if (!needDrawLoadPercent)
            canvas.drawBitmap(mPlayBar, mPlayedBarLeft, PLAYED_BAR_TOP, pain2);
    }

    private void drawThumbnailSpace(Canvas canvas) {
        drawFrameThumbnail(canvas);
        drawTrimRegion(canvas);
    }

    /**
     * Fills between the centers of the two slow edges only while region one is selected; its
     * height follows the animated edge height.
     */
    private void drawSlowRegion(Canvas canvas) {
        if (mSlowRegionFirst.isActive()) {
            canvas.drawRect(mSlowRegionFirst.getSlowBarLeft() + SLOW_BAR_WIDTH / 2, SLOW_BAR_TOP,
                    mSlowRegionFirst.getSlowBarRight() - SLOW_BAR_WIDTH / 2, SLOW_BAR_TOP + mSlowRegionFirst.getSlowBarHeight(), mSlowRegionPainFill);
        }
    }

    private void drawSlowBar(Canvas canvas) {
        if (mSlowRegionFirst.isValid()) {
            canvas.drawRoundRect(mSlowRegionFirst.slowBarLeftRect, 50, 50, mSlowBarPaint);
            canvas.drawRoundRect(mSlowRegionFirst.slowBarRightRect, 50, 50, mSlowBarPaint);
        }
    }

    /**
     * 使实际的值不超出能显示的范围
     **/
    private long clampPosition(long realValue, long min, long viewMinValue, long viewMaxValue) {
        // Limits realValue to the range from viewMinValue - min to viewMaxValue - min; every
        // caller passes 0 for min, so clampPosition(900, 0, 218, 752) gives 752, and if the low
        // bound exceeds the high one the high bound wins.
        return Math.min(viewMaxValue - min, Math.max(viewMinValue - min, realValue));

    }

    /**
     * Each slow hit test first requires the region to exist and be valid, so invalid regions can
     * never be grabbed.
     */
    private boolean inSlowBar1Start(int startX, int startY) {
        if (mSlowRegionFirst != null && mSlowRegionFirst.isValid())
            return mSlowRegionFirst.isPressBarStart(startX, startY);
        return false;
    }

    private boolean inSlowBar1End(int startX, int startY) {
        if (mSlowRegionFirst != null && mSlowRegionFirst.isValid())
            return mSlowRegionFirst.isPressBarEnd(startX, startY);
        return false;
    }

    private boolean inSlowBar1Region(int startX, int startY) {
        if (mSlowRegionFirst != null && mSlowRegionFirst.isValid())
            return mSlowRegionFirst.isPressRegion(startX, startY);
        return false;
    }

    private boolean inSlowBar2Start(int startX, int startY) {
        if (mSlowRegionSecond != null && mSlowRegionSecond.isValid())
            return mSlowRegionSecond.isPressBarStart(startX, startY);
        return false;
    }

    private boolean inSlowBar2End(int startX, int startY) {
        if (mSlowRegionSecond != null && mSlowRegionSecond.isValid())
            return mSlowRegionSecond.isPressBarEnd(startX, startY);
        return false;
    }

    private boolean inSlowBar2Region(int startX, int startY) {
        if (mSlowRegionSecond != null && mSlowRegionSecond.isValid())
            return mSlowRegionSecond.isPressRegion(startX, startY);
        return false;
    }

    private boolean inPlayBar(int startX, int startY) {
        // The play bar is 50 pixels easier to hit on each side, but only within its exact vertical
        // extent.
        if (startX >= mPlayedBarLeft - 50
                && startX <= mPlayedBarLeft + PLAYED_BAR_WIDTH + 50
                && startY >= PLAYED_BAR_TOP && startY <= PLAYED_BAR_TOP + PLAYED_BAR_HEIGHT)
            return true;
        return false;
    }

    private boolean inStartTrim(int startX, int startY) {
        if (mTrimBarRegion.isValid())
            return mTrimBarRegion.isPressStartBar(startX, startY);
        return false;
    }


    private boolean inEndTrim(int startX, int startY) {
        if (mTrimBarRegion.isValid())
            return mTrimBarRegion.isPressEndBar(startX, startY);
        return false;
    }

    /**
     * 判断手指按下是在那个条内
     **/
    private int whichPressed(int startX, int startY) {
        // Order sets priority where targets overlap: trim handles beat the play bar, the play bar
        // beats the slow edges, and edges beat the region body.
        if (inStartTrim(startX, startY)) {
            return TRIMBAR_START;
        }
        if (inEndTrim(startX, startY)) {
            return TRIMBAR_END;
        }
        if (inPlayBar(startX, startY)) {
            return PLAYEDBAR_CURRENT;
        }
        if (inSlowBar1Start(startX, startY)) {
            return SLOW_BAR1_START;
        }
        if (inSlowBar1End(startX, startY)) {
            return SLOW_BAR1_END;
        }
        if (inSlowBar1Region(startX, startY)) {
            return SLOW_REGION1;
        }
        if (inSlowBar2Start(startX, startY)) {
            return SLOW_BAR2_START;
        }
        if (inSlowBar2End(startX, startY)) {
            return SLOW_BAR2_END;
        }
        if (inSlowBar2Region(startX, startY)) {
            return SLOW_REGION2;
        }
        return BAR_NONE;
    }

    private long getSeekTime(long targetX, long correction) {
        // Inverse of getBarPosFromTime: x 500, left 30, width 940 and total 10000 give 470 * 10000
        // / 940 = 5000 ms, truncated toward zero.
        long pos = targetX + correction - mProgressBar.left;
        return pos * mTotalTime / mProgressBar.width();
    }

    private void updateTimeFromPos() {
        // The play time is read from the bar's center, the start time from the start handle's
        // right edge and the end time from the end handle's left edge, matching how
        // updateBarPosition placed them, so the two directions agree.
        mCurrentTime = getSeekTime(mPlayedBarLeft, PLAYED_BAR_WIDTH / 2);
        mTrimBarRegion.startTime = getSeekTime(mTrimBarRegion.barStartLeft + TRIM_BAR_WIDTH, 0);
        mTrimBarRegion.endTime = getSeekTime(mTrimBarRegion.barEndLeft, 0);
        if (mSlowRegionFirst != null && mSlowRegionFirst.isValid) {
            mSlowRegionFirst.slowBarStartTime = getSeekTime(mSlowRegionFirst.getSlowBarLeft(), 0);
            mSlowRegionFirst.slowBarEndTime = getSeekTime(mSlowRegionFirst.getSlowBarRight(), 0);
        }
    }

    public synchronized void splitSlowRegin() {

    }

    //删除指定的慢动作块
    public synchronized void deleteSlowRegin(int index) {
        // Does nothing unless both regions exist and are valid.
        if (mSlowRegionFirst == null || mSlowRegionSecond == null) {
            return;
        }
        if (!mSlowRegionFirst.isValid() || !mSlowRegionSecond.isValid()) {
            return;
        }
        // Index 0 calls exchange on region one, clears its selection and invalidates region two;
        // index 1 invalidates region two, which resets its times and rects; any other index only
        // redraws.
        if (index == 0) {
            mSlowRegionFirst.exchange(mSlowRegionSecond);
            mSlowRegionFirst.updateActive(false);
            mSlowRegionSecond.updateValid(false);
        } else if (index == 1) {
            mSlowRegionSecond.updateValid(false);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while the view is not ready or the load overlay is
        // shown.
        if (!isReady) {
            invalidate();
            return true;
        }
        if (needDrawLoadPercent){
            invalidate();
            return true;
        }
        // Computed before the gesture detector runs, because onSingleTapUp clears mPressing and
        // mPressedThumb while handling the same ACTION_UP.
        boolean seekEnd = event.getAction() == MotionEvent.ACTION_UP && mPressing
                && (mPressedThumb == PLAYEDBAR_CURRENT || mPressedThumb == TRIMBAR_START || mPressedThumb == TRIMBAR_END);
        mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (seekEnd && mSeekBarListener != null) mSeekBarListener.onSeekEnd();
            mPressing = false;
            mPressedThumb = BAR_NONE;
            // If the handles are still at full extent the selection is dropped and the highlight
            // fades out; a trim the user has moved stays selected.
            if (!mTrimBarRegion.isChanged()) {
                mTrimBarRegion.updateActivte(false);
                starTrimBarAlphaAnim(false);
            }
            invalidate();
        }
        return true;

    }

    /**
     * Turns gestures into handle selection and drags; long press and fling are not used for
     * anything.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            int startX = (int) e.getX();
            int startY = (int) e.getY();
            mPressedThumb = whichPressed(startX, startY);
            // Every touch first deselects the trim and slow region, and the code below selects
            // again according to what was hit.
            mTrimBarRegion.updateActivte(false);
            if (showSlowBar) mSlowRegionFirst.updateActive(false);

            switch (mPressedThumb) {
                case PLAYEDBAR_CURRENT:
                    mPressing = true;
                    // Example: finger at 230 with the play bar's left at 218 stores 12, so a
                    // finger at 400 later puts the left edge at 388.
                    mPressedCorrection = (startX - mPlayedBarLeft);
                    break;
                case TRIMBAR_START:
                    mPressing = true;
                    mPressedCorrection = (startX - mTrimBarRegion.barStartLeft);
                    break;
                case TRIMBAR_END:
                    mPressing = true;
                    mPressedCorrection = (startX - mTrimBarRegion.barEndLeft);
                    break;
                case SLOW_BAR1_START:
                    mPressing = true;
                    mPressedCorrection = (startX - mSlowRegionFirst.getSlowBarLeft());
                    break;
                case SLOW_BAR1_END:
                    mPressing = true;
                    mPressedCorrection = (startX - mSlowRegionFirst.getSlowBarRight());
                    break;
                // A tap on the body of region one does not start a drag; region two targets fall
                // to the default case and leave mPressing as ACTION_UP last set it, which is
                // false.
                case SLOW_REGION1:
                    mPressing = false;
                    break;
                default:
                    break;
            }

            if (mPressedThumb == TRIMBAR_START || mPressedThumb == TRIMBAR_END) {
                mTrimBarRegion.updateActivte(true);
                starTrimBarAlphaAnim(true);
                collapseSlowBar();
            } else if (mPressedThumb == SLOW_REGION1 || mPressedThumb == SLOW_BAR1_START
                    || mPressedThumb == SLOW_BAR1_END) {
                mSlowRegionFirst.updateActive(true);
                startScaleSlowBarAnim(true);
                starTrimBarAlphaAnim(false);
                mSlowRegionFirst.updateActive(true);
                isSlowRegionClick = true;

                RegionAction region = new RegionAction();
                region.index = 0;
                region.delete = mSlowRegionSecond.isValid();
                Log.i(TAG,"slowregion1");
                if (mSlowBarListener != null) mSlowBarListener.onSlowReginClick(region);
            } else {
                collapseSlowBar();
                starTrimBarAlphaAnim(false);
            }

            // onSeekStart fires only for the play bar and trim handles, pairing with onSeekEnd in
            // onTouchEvent.
            if (mPressing && mSeekBarListener != null) {
                if (mPressedThumb != SLOW_REGION1 && mPressedThumb != SLOW_BAR1_START
                        && mPressedThumb != SLOW_BAR1_END) mSeekBarListener.onSeekStart();
            }
            invalidate();
            return true;
        }


        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mPressing = false;
            RegionAction region = new RegionAction();
            // Region one was already reported in onDown, so a tap on it adds nothing here; region
            // two is reported here, and a tap anywhere else, including on a trim handle or the
            // play bar, reports onNoneReginClick.
            if(mPressedThumb==SLOW_REGION1||mPressedThumb==SLOW_BAR1_START||mPressedThumb==SLOW_BAR1_END){

            }else if(mPressedThumb == SLOW_REGION2){
                mSlowRegionSecond.updateActive(true);
                region.index = 1;
                region.delete = mSlowRegionSecond.isValid();
                Log.i(TAG,"slowregion2");
                if (mSlowBarListener != null) mSlowBarListener.onSlowReginClick(region);
            } else {
                if (mSlowBarListener != null) {
                    isSlowRegionClick = false;
                    mSlowBarListener.onNoneReginClick();
                }
            }
            mPressedThumb = BAR_NONE;
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float
                distanceY) {
            // Positions come from the absolute x of the current event minus mPressedCorrection, so
            // distanceX and distanceY are not used.
            return onMove(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {


        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float
                velocityY) {
            // Returning false means a fling gives no momentum; the handle stops where the finger
            // left it.
            return false;
        }

        private boolean onMove(MotionEvent e1, MotionEvent e2, float distanceX, float
                distanceY) {
            boolean correctPlayBar = false;
            boolean correctSlowBar = false;
            // Computed before the mPressing check, so it uses whatever correction the last onDown
            // stored.
            long newPos = (int) e2.getX() - mPressedCorrection;

            long targetProgressMsec = -1;
            if (!mPressing) {
                return true;
            }
            long progressXReal;
            long minVisible;
            long maxVisible;
            switch (mPressedThumb) {
                case PLAYEDBAR_CURRENT: {
                    // The play bar may move only between the right edge of the start handle and
                    // the end handle's left minus its own width.
                    minVisible = mTrimBarRegion.barStartLeft + TRIM_BAR_WIDTH;
                    maxVisible = mTrimBarRegion.barEndLeft - PLAYED_BAR_WIDTH;
                    progressXReal = newPos;
                    mPlayedBarLeft = progressXReal;
                    mPlayedBarLeft = clampPosition(mPlayedBarLeft, 0, minVisible, maxVisible);
                    updateTimeFromPos();
                    targetProgressMsec = mCurrentTime;
                    break;
                }
                case TRIMBAR_START: {
                    progressXReal = newPos;
                    mTrimBarRegion.barStartLeft = progressXReal;
                    // Leaves MIN_DISTANCE plus the play bar width before the end handle: end at
                    // 782, a 141-pixel gap and a 20-pixel play bar give a highest start position
                    // of 621.
                    long maxPlayBar = mTrimBarRegion.barEndLeft - MIN_DISTANCE - PLAYED_BAR_WIDTH;
                    mTrimBarRegion.barStartLeft = clampPosition(mTrimBarRegion.barStartLeft, 0, 0, maxPlayBar);
                    minVisible = mTrimBarRegion.barStartLeft + TRIM_BAR_WIDTH;
                    // Pushes the play bar along when the start handle passes it, and only then
                    // asks for a seek.
                    if (mPlayedBarLeft < minVisible) {
                        mPlayedBarLeft = minVisible;
                        correctPlayBar = true;
                    }
                    if (showSlowBar) {
                        // When the slow bar is shown, slow region one is pushed right to stay
                        // inside the trim and then widened to keep its minimum gap.
                        if (mSlowRegionFirst.getSlowBarLeft() <= minVisible) {
                            long newSlowBarLeft = mTrimBarRegion.barStartLeft + TRIM_BAR_WIDTH;
                            mSlowRegionFirst.updateBarLeft(newSlowBarLeft);
                            correctSlowBar = true;
                        }
                        if (mSlowRegionFirst.getSlowBarRight() <= (mSlowRegionFirst.getSlowBarLeft() + SLOW_BAR_MIN_DISTACNE)) {
                            long newSlowBarRight = mSlowRegionFirst.getSlowBarLeft() + SLOW_BAR_MIN_DISTACNE;
                            mSlowRegionFirst.updateBarRight(newSlowBarRight);
                            correctSlowBar = true;
                        }
                    }
                    updateTimeFromPos();
                    if (correctPlayBar) {
                        targetProgressMsec = mCurrentTime;
                    }
                    break;
                }
                case TRIMBAR_END: {
                    progressXReal = newPos;
                    mTrimBarRegion.barEndLeft = progressXReal;
                    // Mirrors the start handle: the end handle stays at least MIN_DISTANCE plus
                    // the play bar width right of the start handle and no further right than the
                    // progress area.
                    mTrimBarRegion.barEndLeft = clampPosition(mTrimBarRegion.barEndLeft, 0,
                            (mTrimBarRegion.barStartLeft + MIN_DISTANCE + PLAYED_BAR_WIDTH), mProgressBar.right);

                    if (mPlayedBarLeft + PLAYED_BAR_WIDTH > mTrimBarRegion.barEndLeft) {
                        mPlayedBarLeft = mTrimBarRegion.barEndLeft - PLAYED_BAR_WIDTH;
                        correctPlayBar = true;
                    }

                    if (showSlowBar) {
                        if (mSlowRegionFirst.getSlowBarRight() >= mTrimBarRegion.barEndLeft) {
                            long newSlowBarRight = mTrimBarRegion.barEndLeft;
                            mSlowRegionFirst.updateBarRight(newSlowBarRight);
                            correctSlowBar = true;
                        }
                        if (mSlowRegionFirst.getSlowBarLeft() >= (mSlowRegionFirst.getSlowBarRight() - SLOW_BAR_MIN_DISTACNE)) {
                            long newSlowBarLeft = mSlowRegionFirst.getSlowBarRight() - SLOW_BAR_MIN_DISTACNE;
                            mSlowRegionFirst.updateBarLeft(newSlowBarLeft);
                            correctSlowBar = true;
                        }
                    }
                    updateTimeFromPos();
                    if (correctPlayBar) {
                        targetProgressMsec = mCurrentTime;
                    }
                    break;
                }
                case SLOW_BAR1_END: {
                    progressXReal = newPos;
                    long brotherRegionStart;
                    // The right slow edge stops at the end handle's left, or short of region two's
                    // left by a handle width and an edge width when region two is valid, and never
                    // comes nearer than the minimum gap to its own left edge.
                    long maxPlayBar = mTrimBarRegion.barEndLeft;
                    long newSlowBarRight = progressXReal;
                    if (mSlowRegionSecond.isValid()) {
                        brotherRegionStart = mSlowRegionSecond.getSlowBarLeft();
                        maxPlayBar = brotherRegionStart - TRIM_BAR_WIDTH - SLOW_BAR_WIDTH;
                    }
                    newSlowBarRight = clampPosition(newSlowBarRight, 0, (mSlowRegionFirst.getSlowBarLeft() + SLOW_BAR_MIN_DISTACNE), maxPlayBar);
                    mSlowRegionFirst.updateBarRight(newSlowBarRight);
                    updateTimeFromPos();
                    correctSlowBar = true;
                    break;
                }
                case SLOW_BAR1_START: {
                    progressXReal = newPos;
                    // The left slow edge stays between the start handle's right edge and its own
                    // right edge minus the minimum gap.
                    long brotherBarEnd = mTrimBarRegion.barStartLeft + TRIM_BAR_WIDTH;
                    long maxPlayBar = mSlowRegionFirst.getSlowBarRight() - SLOW_BAR_MIN_DISTACNE;
                    long newSlowBarLeft = progressXReal;
                    newSlowBarLeft = clampPosition(newSlowBarLeft, 0, brotherBarEnd, maxPlayBar);
                    mSlowRegionFirst.updateBarLeft(newSlowBarLeft);
                    updateTimeFromPos();
                    correctSlowBar = true;
                    break;
                }
                default:
                    break;
            }

            // Only positive times are reported, so a seek to exactly 0 ms is not sent.
            if (targetProgressMsec > 0 && mSeekBarListener != null)
                mSeekBarListener.onSeekMove(targetProgressMsec);
            if (mPressedThumb == TRIMBAR_START || mPressedThumb == TRIMBAR_END) {
                if (mTrimingBarListener != null)
                    mTrimingBarListener.onTrimingMove(mTrimBarRegion.startTime, mTrimBarRegion.endTime);
            }
            // Reported only when a slow edge moved and both regions exist, with -1 in place of any
            // region that is not valid.
            if (mSlowBarListener != null && mSlowRegionFirst != null && mSlowRegionSecond != null && correctSlowBar) {
                long slowbarStartTime1 = -1;
                long slowbarEndTime1 = -1;
                long slowbarStartTime2 = -1;
                long slowbarEndTime2 = -1;
                if (mSlowRegionFirst.isValid()) {
                    slowbarStartTime1 = mSlowRegionFirst.slowBarStartTime;
                    slowbarEndTime1 = mSlowRegionFirst.slowBarEndTime;
                }
                if (mSlowRegionSecond.isValid) {
                    slowbarStartTime2 = mSlowRegionSecond.slowBarStartTime;
                    slowbarEndTime2 = mSlowRegionSecond.slowBarEndTime;
                }
                mSlowBarListener.onSlowBarMove(slowbarStartTime1, slowbarEndTime1, slowbarStartTime2, slowbarEndTime2);
            }
            invalidate();
            return true;
        }

    }

    /**
     * The shrink animation always runs; the selection flag and onNoneReginClick are changed only
     * when region one and a slow listener both exist.
     */
    private void collapseSlowBar() {
        startScaleSlowBarAnim(false);
        if (mSlowRegionFirst == null || mSlowBarListener == null) return;
        isSlowRegionClick = false;
        mSlowRegionFirst.updateActive(false);
        mSlowBarListener.onNoneReginClick();
    }

    /**
     * Cancels a running height animation so two never fight, then animates the edge height over
     * 250 ms through the update listener, which writes the bottom of both edge rects and redraws.
     */
    private void startScaleSlowBarAnim(final boolean isZoom) {
        if (mSlowRegionFirst == null) return;
        float startHeight = mSlowRegionFirst.getSlowBarHeight();
        final float endHeight = isZoom ? SLOW_BAR_MAX_HEIGHT : SLOW_BAR_MIN_HEIGHT;
        if (isZoom) {
            if (startHeight >= endHeight) {
                mSlowRegionFirst.updateBarHeight(endHeight);
                postInvalidate();
            }
        } else {
            if (startHeight <= endHeight) {
                mSlowRegionFirst.updateBarHeight(endHeight);
                postInvalidate();
            }
        }
        if (anim != null) {
            anim.cancel();
        }
        anim = new ObjectAnimator();
        anim.setDuration(250);
        anim.setFloatValues(startHeight, endHeight);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float height = (float) animation.getAnimatedValue();
                mSlowRegionFirst.updateBarHeight(height);
                postInvalidate();
            }
        });
        anim.start();
    }

    /**
     * Fades the handle paint and the outline paint together between alpha 102 and 255 over 250 ms,
     * cancelling any fade still running.
     */
    private void starTrimBarAlphaAnim(final boolean isZoom) {
        int startAlpha = mTrimBarActivitePaint.getAlpha();
        final int endAlpha = isZoom ? 255 : 102;
        if (isZoom) {
            if (startAlpha >= endAlpha) {

                mTrimBarActivitePaint.setAlpha(endAlpha);
                mTrimRegionPain.setAlpha(endAlpha);
                postInvalidate();
            }
        } else {
            if (startAlpha <= endAlpha) {
                mTrimBarActivitePaint.setAlpha(endAlpha);
                mTrimRegionPain.setAlpha(endAlpha);
                postInvalidate();
            }
        }
        if (alpahAnim != null) {
            alpahAnim.cancel();
        }
        alpahAnim = new ObjectAnimator();
        alpahAnim.setDuration(250);
        alpahAnim.setIntValues(startAlpha, endAlpha);
        alpahAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (int) animation.getAnimatedValue();
                mTrimBarActivitePaint.setAlpha(alpha);
                mTrimRegionPain.setAlpha(alpha);
                postInvalidate();
            }
        });
        alpahAnim.start();
    }

    /**
     * 慢动作块1或者慢动作块2
     **/
    private class SlowRegion {
        long slowBarStartTime = -1;
        long slowBarEndTime = -1;
        private volatile boolean isValid;
        private volatile boolean isActive;
        private RectF slowBarLeftRect = new RectF();
        private RectF slowBarRightRect = new RectF();

        boolean isValid() {
            return isValid;
        }
        void updateValid(boolean isValid) {
            this.isValid = isValid;
            if (!this.isValid) reset();
        }
        boolean canSplit() {
            // True only when the region, measured from its left edge to its right edge, is wider
            // than SLOW_BAR_CAN_SPLIT_MIN_DISTANCE.
            return getDistance() > SLOW_BAR_CAN_SPLIT_MIN_DISTANCE;
        }
        int getDistance() {
            return (int) (slowBarRightRect.right - slowBarLeftRect.left);
        }
        int getSlowBarLeft() {
            return (int) slowBarLeftRect.left;
        }
        int getSlowBarRight() {
            return (int) slowBarRightRect.right;
        }

        float getSlowBarHeight() {
            return slowBarLeftRect.height();
        }

        /**
         * Moves the left edge while keeping it exactly one edge width wide.
         */
        void updateBarLeft(long left) {
            slowBarLeftRect.left = left;
            slowBarLeftRect.right = left + SLOW_BAR_WIDTH;
        }

        /**
         * The right edge is anchored by its right side, so the rect extends one edge width to the
         * left of the given x.
         */
        void updateBarRight(long right) {
            slowBarRightRect.left = right - SLOW_BAR_WIDTH;
            slowBarRightRect.right = right;
        }

        void updateBarHeight(float height) {
            float bottom = SLOW_BAR_TOP + height;
            slowBarLeftRect.bottom = bottom;
            slowBarRightRect.bottom = bottom;
        }

        /**
         * Writes back the -1 sentinel that updateBarPosition checks and empties both rects, so hit
         * tests and drawing see nothing.
         */
        private void reset() {
            slowBarStartTime = -1;
            slowBarEndTime = -1;
            slowBarLeftRect.setEmpty();
            slowBarRightRect.setEmpty();
            isActive = false;
        }

        boolean isActive() {
            // A region counts as selected only while it is also valid.
            return isValid() && isActive;
        }

        void updateActive(boolean isActive) {
            this.isActive = isActive;
        }

        boolean isPressBarStart(int x, int y) {
            // The start edge is hit within 50 pixels either side of its left x, but only inside
            // the rect's height; the end edge test also allows 50 pixels above and below.
            if (x >= slowBarLeftRect.left - 50 && x <= slowBarLeftRect.left + 50 && y >= slowBarLeftRect.top && y <= slowBarLeftRect.bottom)
                return true;
            return false;
        }

        boolean isPressBarEnd(int x, int y) {
            if (x >= slowBarRightRect.left - 50 && x <= slowBarRightRect.left + 50 && y >= slowBarRightRect.top - 50 && y <= slowBarRightRect.bottom + 50)
                return true;
            return false;
        }

        boolean isPressRegion(int x, int y) {
            // Covers the whole span of the region, which is why whichPressed tests the edges
            // first.
            if (x >= slowBarLeftRect.left && x <= slowBarRightRect.right && y >= slowBarLeftRect.top && y <= slowBarLeftRect.bottom)
                return true;
            return false;
        }

        void exchange(SlowRegion slowRegion) {
            if (!isValid() || slowRegion == null || slowRegion.isValid()) return;
        }

        void copyRegion() {
        }


    }

    /**
     * 修剪条
     */
    private class TrimBarRegion {
        long barStartLeft;
        long barEndLeft;
        long startTime;
        long endTime;
        private boolean isActivte;
        private boolean isValid;

        void updateActivte(boolean isActivte) {
            this.isActivte = isActivte;
        }

        boolean isActivte() {
            return isActivte;
        }

        boolean isValid() {
            return isValid;
        }

        void updateIsValid(boolean isValid) {
            this.isValid = isValid;
        }

        boolean isChanged() {
            // With progress right at 970 and handles 30 wide, the end handle must move left of 940
            // to count as changed, e.g. 950 still counts as unchanged.
            return barStartLeft > 0 || barEndLeft < mProgressBar.right - TRIM_BAR_WIDTH;
        }

        boolean isPressStartBar(int startX, int startY) {
            // Trim handles are hit only within their exact drawn rect, with no extra margin.
            if (startX >= barStartLeft && startX <= barStartLeft + TRIM_BAR_WIDTH && startY >= TRIM_BAR_TOP && startY <= TRIM_BAR_TOP + TRIM_BAR_HEIGHT) {
                return true;
            }
            return false;
        }

        boolean isPressEndBar(int startX, int startY) {
            if (startX >= barEndLeft && startX <= barEndLeft + TRIM_BAR_WIDTH && startY >= TRIM_BAR_TOP && startY <= TRIM_BAR_TOP + TRIM_BAR_HEIGHT) {
                return true;
            }
            return false;
        }
    }


    /**
     * onSeekMove gets milliseconds during play bar or trim drags; onSeekStart and onSeekEnd
     * bracket such a drag.
     */
    public interface seekBarListener {
        void onSeekMove(long seekTime);

        void onSeekStart();

        void onSeekEnd();
    }

    /**
     * onTrimingMove receives both trim times whenever they are set through initTrimBar, recomputed
     * in updateBarPosition, or dragged.
     */
    public interface TrimingBarListener {
        void onTrimingMove(long trimStartTime, long trimEndTime);

        void onTrimingStart();
    }

    /**
     * onSlowBarMove sends both regions with -1 for any invalid one; onSlowTimeChange reports the
     * default region placed by updateBarPosition.
     */
    public interface SlowBarListener {
        void onSlowBarMove(long slowBarStartTime1, long slowBarEndTime1, long slowBarStartTime2, long slowBarEndTime2);
        void onSlowBarStart();
        void onNoneReginClick();
        void onSlowReginClick(RegionAction region);
        void onSlowTimeChange(long slowBarStartTime, long slowBarEndTime);
    }

    /**
     * Recycles and nulls the view's own bitmaps and also recycles the frame and thumbnail bitmaps
     * handed in by the caller, so none of them may be used afterwards and the view must not be
     * drawn again, since drawTrimRegion draws the arrows and play bar without null checks.
     */
    public void release() {

        if (mNormalIndicator != null) mNormalIndicator.recycle();
        mNormalIndicator = null;
        if (mSlowIndicator != null) mSlowIndicator.recycle();
        mSlowIndicator = null;
        if (mArrow_left != null) mArrow_left.recycle();
        mArrow_left = null;
        if (mArrow_right != null) mArrow_right.recycle();
        mArrow_right = null;
        if (mPlayBar != null) mPlayBar.recycle();
        mPlayBar = null;
        if (mSlowBarShort != null) mSlowBarShort.recycle();
        mSlowBarShort = null;

        if(mViewFrameBitmap!=null)mViewFrameBitmap.recycle();
        mViewFrameBitmap = null;
        if (mThumbnail!=null){
            for (Bitmap bitmap:mThumbnail) {
                if(bitmap!=null)bitmap.recycle();
            }
        }
    }
    

}
