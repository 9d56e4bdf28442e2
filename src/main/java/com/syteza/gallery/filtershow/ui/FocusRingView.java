/*
 * Draws a camera focus indicator over the preview: a focus drawable at a clamped touch point, and
 * for non-zero camera modes a vertical exposure bar with a thumb beside it. startPassiveFocus and
 * startActiveFocus set the mode flags and run a scale-and-fade AnimationSet, and only the passive
 * path posts mClearRunnable to hide the indicator 1500 ms later. setFocusLocation clamps the
 * point, sizes the ring and derives the bar geometry through updateExposureBarPosition; onScroll
 * then moves the thumb along that bar in mExposureStep steps. onDraw reads the shared flags
 * mShowIndicator, mIsPassiveScan, mCameraMode and mAlpha. Drawables are loaded in onFinishInflate,
 * so positioning and drawing need inflation to have finished. The magnifier methods crop and
 * enlarge the bitmap region under the ring.
 */
package com.syteza.gallery.filtershow.ui;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.syteza.gallery.R;
import com.syteza.gallery.util.Log;

public class FocusRingView extends View {
	private static final String TAG = "FocusRingView";
	private float mPositionX;
	private float mPositionY;
	private Drawable mNormalFocusDrawable;
	private Paint mExposurePaint;
	private Drawable mExposureThumbDrawable;
	private float mFocusRingSize;
	private int mMinExposureCompensation;
	private int mMaxExposureCompensation;
	private int mCurExposureCompensation;
	/**
	 * Shared alpha for the ring, the thumb and the bar paint; darkenFocusUI sets 0x64, while
	 * highLightFocusUI and onScroll restore 255.
	 */
	private int mAlpha = ALPHA_VALUE_NORMAL;
	/**
	 * Bar end points and thumb centre are in view coordinates; the thumb's y stays between the
	 * start and end y, and updateExposureBarPosition recomputes all three.
	 */
	private Point mExposureBarStartPoint = new Point();
	private Point mExposureBarEndPoint = new Point();
	private Point mThumbPoint = new Point();
	private int mExposurePaddingSize;
	private int mExposureThumbSize;
	private int mExposureBarLength;
	private int mExposureThumbPadingSize;
	private float mFocusHeartSize;
	private RectF focusRegin = new RectF();
	private Drawable mFocusCameraDrawable;
	private AnimationSet mTouchFocusAnimation;
	private boolean mShowExposureBar;
	private boolean mTouchCaptureEnabled;
	private boolean mShowFocusPositionText;
	private Paint mFocusValueTextPaint;
	/**
	 * Pixels the thumb moves per scroll event; it stays 9 until setExposureCompensation derives it
	 * from the bar length.
	 */
	private int mExposureStep = 9;
	private boolean mFocusUIEnabled;
	/**
	 * Selects which onDraw branch runs and which of the two running queries can return true.
	 */
	private boolean mIsPassiveScan = true;
	/**
	 * Fraction from 0 to 1 written by mScaleAnimator's update listener and used by onDraw.
	 */
	private float mScaleValue;
	private ValueAnimator mScaleAnimator = ValueAnimator.ofFloat(0f, 1.0f);
	/**
	 * Mode 0 draws the ring and keeps the bar flag off; any other value raises the bar flag on
	 * placement and enables the magnifier crop.
	 */
	private int mCameraMode = 0;
	private boolean mFirstStartActiveFocus = true;
	/**
	 * Signed running sum of scroll steps; only setFirstStartActiveFocus(true) resets it.
	 */
	private int mTotalDistance = 0;

	private static final int ALPHA_VALUE_NORMAL = 0xFF;
	private static final int ALPHA_VALUE_DARKER = 0x64; // 100

	private static final float FOCUS_INDICATOR_SCALE_DEGREES = 1.4F;

	private static final int FOCUS_DURATION_MS = 200;
	private static final int MIN_FOCUS_POSITION = 0;
	private static final int MAX_FOCUS_POSITION = 100;
	/**
	 * Starts at the midpoint, (100 - 0) / 2 = 50.
	 */
	private int mCurrentFocusPosition = (MAX_FOCUS_POSITION - MIN_FOCUS_POSITION) / 2;

	private int mOrientation;
	private boolean mShowIndicator;

	/**
	 * Starts as the full real display size; both clamping and centering read this rectangle.
	 */
	private RectF mAvailablePreviewRect;

	private Bitmap mScaleBitmap = null;
	/**
	 * Crop shrink factor: with a 200 px ring, a 100x100 region is cropped and enlarged back to
	 * 200x200.
	 */
	private float mMagnifierScale = 2F;

	/**
	 * Extra pixels beyond half the ring size that keep the ring away from each preview edge.
	 */
	private static final int MARGIN = 130;

	public FocusRingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mExposurePaint = new Paint();
		mExposurePaint.setAntiAlias(true);
		mExposurePaint.setColor(Color.WHITE);
		mExposurePaint.setStyle(Paint.Style.STROKE);
		mExposurePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.exposure_bar_stroke));
		mExposurePaint.setStrokeCap(Paint.Cap.ROUND);

		Point size = new Point();
		((Activity) getContext()).getWindow().getWindowManager().getDefaultDisplay().getRealSize(size);
		mAvailablePreviewRect = new RectF(0, 0, size.x, size.y);
		initSacleAnimator();
	}

	/**
	 * Each animated fraction is written to mScaleValue and triggers a redraw, over 200 ms with
	 * deceleration.
	 */
	private void initSacleAnimator() {
		mScaleAnimator.setDuration(FOCUS_DURATION_MS);
		mScaleAnimator.setInterpolator(new DecelerateInterpolator());
		mScaleAnimator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mScaleValue = (float) animation.getAnimatedValue();
				invalidate();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final Resources res = getResources();
		// Drawables are only created here, so every method that sets or reads their bounds needs
		// inflation to have finished; centerFocusLocation must come after these loads.
		mNormalFocusDrawable = res.getDrawable(R.drawable.dual_edit_icon, null);
		mExposureThumbDrawable = res.getDrawable(R.drawable.focus_exposure_rotate_thumb, null);
		mFocusRingSize = res.getDimensionPixelSize(R.dimen.focus_ring_size);

		mExposurePaddingSize = getResources().getDimensionPixelSize(R.dimen.exposure_padding_size);
		mExposureBarLength = getResources().getDimensionPixelSize(R.dimen.exopsure_control_bar_size);
		mExposureThumbSize = getResources().getDimensionPixelSize(R.dimen.exopsure_thumb_size);
		mExposureThumbPadingSize = getResources().getDimensionPixelSize(R.dimen.exposure_thumb_padding_size);
		mFocusValueTextPaint = new Paint();
		mFocusValueTextPaint.setAntiAlias(true);
		mFocusValueTextPaint.setColor(Color.WHITE);
		mFocusValueTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.zoom_text_size));
		mFocusValueTextPaint.setAlpha(0xCC);
		centerFocusLocation();
	}

	public boolean isPassiveFocusRunning() {
		// True only in passive mode while the current animation set has started and not yet ended.
		return mIsPassiveScan && (mTouchFocusAnimation != null && mTouchFocusAnimation.hasStarted()
				&& !mTouchFocusAnimation.hasEnded());
	}

	public boolean isActiveFocusRunning() {
		return !mIsPassiveScan && (mTouchFocusAnimation != null && mTouchFocusAnimation.hasStarted()
				&& !mTouchFocusAnimation.hasEnded());
	}

	public void startPassiveFocus() {
		// Dropping pending callbacks keeps an earlier delayed hide from cutting off this new
		// indicator.
		removeCallbacks(mClearRunnable);
		removeCallbacks(mScaleRunnable);
		mIsPassiveScan = true;
		mShowIndicator = true;
		mTouchCaptureEnabled = false;
		if (mScaleAnimator.isRunning()) {
			mScaleAnimator.cancel();
		}
		if (mTouchFocusAnimation != null && mTouchFocusAnimation.hasStarted() && !mTouchFocusAnimation.hasEnded()) {
			mTouchFocusAnimation.cancel();
		}

		// A new set each time: a scale from 1.4 to 1 around the view centre plus a fade-in, both
		// 200 ms, with fillAfter holding the final state.
		mTouchFocusAnimation = new AnimationSet(false);

		float startScale = FOCUS_INDICATOR_SCALE_DEGREES;
		float endScale = 1.0f;

		ScaleAnimation scaleAnimation = new ScaleAnimation(startScale, endScale, startScale, endScale,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		scaleAnimation.setInterpolator(new DecelerateInterpolator());
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(FOCUS_DURATION_MS);
		mTouchFocusAnimation.addAnimation(scaleAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(FOCUS_DURATION_MS);
		mTouchFocusAnimation.addAnimation(alphaAnimation);

		startAnimation(mTouchFocusAnimation);
		// Hides the indicator 1500 ms later unless another start call removes this callback first.
		postDelayed(mClearRunnable, 1500);
	}

	/**
	 * Active mode posts no hide callback, so the indicator stays until stopFocusAnimations or a
	 * passive start.
	 */
	public void startActiveFocus(boolean clearPreviousAlpha) {
		removeCallbacks(mClearRunnable);
		removeCallbacks(mScaleRunnable);
		mIsPassiveScan = false;
		mShowIndicator = true;
		mTouchCaptureEnabled = false;
		if (mScaleAnimator.isRunning()) {
			mScaleAnimator.cancel();
		}
		if (mTouchFocusAnimation != null && mTouchFocusAnimation.hasStarted() && !mTouchFocusAnimation.hasEnded()) {
			mTouchFocusAnimation.cancel();
		}

		mTouchFocusAnimation = new AnimationSet(false);

		float startDegrees = FOCUS_INDICATOR_SCALE_DEGREES;
		float endDegrees = 1.0f;

		// The pivot is the touch point as a fraction of the view: x 540 in a 1080 px wide view
		// gives 0.5.
		float relativePositionX = mPositionX / getWidth();
		float relativePositionY = mPositionY / getHeight();

		ScaleAnimation scaleAnimation = new ScaleAnimation(startDegrees, endDegrees, startDegrees, endDegrees,
				Animation.RELATIVE_TO_SELF, relativePositionX, Animation.RELATIVE_TO_SELF, relativePositionY);
		scaleAnimation.setInterpolator(new DecelerateInterpolator());
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(FOCUS_DURATION_MS);
		mTouchFocusAnimation.addAnimation(scaleAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(FOCUS_DURATION_MS);
		mTouchFocusAnimation.addAnimation(alphaAnimation);

		startAnimation(mTouchFocusAnimation);
	}

	/**
	 * Reverts to passive mode and hides the indicator, so the next onDraw returns at once.
	 */
	public void stopFocusAnimations() {
		if (mTouchFocusAnimation != null && mTouchFocusAnimation.hasStarted() && !mTouchFocusAnimation.hasEnded()) {
			mTouchFocusAnimation.cancel();
		}
		mIsPassiveScan = true;
		mShowIndicator = false;
		invalidate();
	}

	/**
	 * Example: preview left 0 and ring 200 give a minimum x of 0 + 100 + 130 = 230, so x 50
	 * becomes 230; the right, top and bottom edges work the same way.
	 */
	public void setFocusLocation(float x, float y) {
		// Keep the ring at least MARGIN away from the preview edges
		if (x < mAvailablePreviewRect.left + mFocusRingSize / 2F + MARGIN) {
			mPositionX = mAvailablePreviewRect.left + mFocusRingSize / 2F + MARGIN;
		} else if (x > mAvailablePreviewRect.right - mFocusRingSize / 2F - MARGIN) {
			mPositionX = mAvailablePreviewRect.right - mFocusRingSize / 2F - MARGIN;
		} else {
			mPositionX = x;
		}
		if (y < mAvailablePreviewRect.top + mFocusRingSize / 2F + MARGIN) {
			mPositionY = mAvailablePreviewRect.top + mFocusRingSize / 2F + MARGIN;
		} else if (y > mAvailablePreviewRect.bottom - mFocusRingSize / 2F - MARGIN) {
			mPositionY = mAvailablePreviewRect.bottom - mFocusRingSize / 2F - MARGIN;
		} else {
			mPositionY = y;
		}
		// If the bar's top end would reach 0 or above, y moves to half a bar plus 10: bar 400 and
		// y 150 give 150 + 50 + 10 = 210.
		if (((int) mPositionY - mExposureBarLength / 2) <= 0) {
			mPositionY = mPositionY + (-((int) mPositionY - mExposureBarLength / 2) + 10);
		}
		// Keeps the bottom end of the bar on screen, placing y half a bar plus 10 px above the
		// bottom: bottom 2000, bar 400, y 1850 gives y = 1790.
		if (((int) (mPositionY) + mExposureBarLength / 2) >= mAvailablePreviewRect.bottom) {
			mPositionY = mAvailablePreviewRect.bottom - mExposureBarLength / 2 - 10F;
		}

		// Ring bounds use the final y, after both bar adjustments.
		mNormalFocusDrawable.setBounds((int) (mPositionX - mFocusRingSize / 2), (int) (mPositionY - mFocusRingSize / 2),
				(int) (mPositionX + mFocusRingSize / 2), (int) (mPositionY + mFocusRingSize / 2));
		// Must follow setBounds, because the thumb's side and x are taken from the new ring
		// bounds.
		updateExposureBarPosition();
		if (mCameraMode == 0) {
			mShowExposureBar = false;
		} else {
			mShowExposureBar = true;
		}
		invalidate();
	}

	/**
	 * Moves only the ring drawable's bounds; mPositionX, mPositionY and the bar geometry keep
	 * their previous values.
	 */
	public void centerFocusLocation() {
		centerAutofocusRing();
		invalidate();
	}

	/**
	 * Sets the preview rectangle used to place the focus ring.
	 */
	public void configurePreviewDimensions(RectF previewRect) {
		Log.d(TAG, "configurePreviewDimensions : ");
		// Keeps the passed rectangle object itself and does not re-place the ring; it takes effect
		// on the next setFocusLocation or centering.
		mAvailablePreviewRect = previewRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mShowIndicator)
			return;

		// Passive mode draws only the ring, and only in mode 0; the exposure bar is never drawn
		// here.
		if (mIsPassiveScan) {
			if (mCameraMode == 0) {
				mNormalFocusDrawable.setAlpha(mAlpha);
				mNormalFocusDrawable.draw(canvas);
			}
		} else {
			if (mTouchCaptureEnabled) {
				canvas.save();
				canvas.scale(mScaleValue, mScaleValue, mPositionX, mPositionY);
				canvas.rotate(-1 * mOrientation, mPositionX, mPositionY);
				canvas.restore();
			}

			// In active mode the ring is drawn unless touch capture is on and the scale has
			// reached 1; the exposure UI is drawn in every case.
			if (!mTouchCaptureEnabled || mScaleValue != 1.0f) {
				if (mCameraMode == 0) {
					mNormalFocusDrawable.setAlpha(mAlpha);
					mNormalFocusDrawable.draw(canvas);
				}
			}
			drawExposureUI(canvas);
		}
	}

	private void centerAutofocusRing() {
		final Point pos = computeCenter();
		mNormalFocusDrawable.setBounds((int) (pos.x - mFocusRingSize / 2), (int) (pos.y - mFocusRingSize / 2),
				(int) (pos.x + mFocusRingSize / 2), (int) (pos.y + mFocusRingSize / 2));
	}

	/**
	 * Falls back to the view centre when no rectangle is set or its area is 0.01 or less.
	 */
	private Point computeCenter() {
		if (mAvailablePreviewRect != null && mAvailablePreviewRect.width() * mAvailablePreviewRect.height() > 0.01f) {
			// Return the center of the reported preview rectangle.
			return new Point((int) mAvailablePreviewRect.centerX(), (int) mAvailablePreviewRect.centerY());
		} else {
			Log.i(TAG, "Computing center via view bounds.");
			return new Point(getWidth() / 2, getHeight() / 2);
		}
	}

	private void updateExposureBarPosition() {
		// The thumb sits right of the ring unless it would cross the preview's right edge: ring
		// right 900, padding 20, thumb 40 and preview right 930 give 940 > 930, so it goes on the
		// left.
		if (mNormalFocusDrawable.getBounds().right + mExposurePaddingSize + mExposureThumbSize / 2 > mAvailablePreviewRect.right) {
			mThumbPoint.set(mNormalFocusDrawable.getBounds().left - mExposurePaddingSize, (int) mPositionY);
		} else {
			mThumbPoint.set(mNormalFocusDrawable.getBounds().right + mExposurePaddingSize, (int) mPositionY);
		}

		// The bar is vertical and centred on the ring's y; each placement puts the thumb back at
		// the middle.
		mExposureBarStartPoint.set(mThumbPoint.x, (int) mPositionY - mExposureBarLength / 2);
		mExposureBarEndPoint.set(mThumbPoint.x, (int) mPositionY + mExposureBarLength / 2);
		mExposureThumbDrawable.setBounds(mThumbPoint.x - mExposureThumbSize / 2,
				mThumbPoint.y - mExposureThumbSize / 2, mThumbPoint.x + mExposureThumbSize / 2,
				mThumbPoint.y + mExposureThumbSize / 2);
	}

	private void drawExposureUI(Canvas canvas) {
		mExposureThumbDrawable.setAlpha(mAlpha);
		mExposureThumbDrawable.draw(canvas);
		mExposurePaint.setAlpha(mAlpha);
		// Two segments leave a gap of half the thumb plus padding around it, each drawn only when
		// not empty: thumb y 500, size 40, padding 6 end the upper segment at 474.
		if (mThumbPoint.y - mExposureThumbSize / 2 - mExposureThumbPadingSize > mExposureBarStartPoint.y) {
			canvas.drawLine(mExposureBarStartPoint.x, mExposureBarStartPoint.y, mThumbPoint.x,
					mThumbPoint.y - mExposureThumbSize / 2 - mExposureThumbPadingSize, mExposurePaint);
		}
		if (mThumbPoint.y + mExposureThumbSize / 2 + mExposureThumbPadingSize < mExposureBarEndPoint.y) {
			canvas.drawLine(mThumbPoint.x, mThumbPoint.y + mExposureThumbSize / 2 + mExposureThumbPadingSize,
					mExposureBarEndPoint.x, mExposureBarEndPoint.y, mExposurePaint);
		}
	}

	public void darkenFocusUI() {
		mAlpha = ALPHA_VALUE_DARKER;
		// Darkening also lowers the bar flag, which setMagnifierBitmap checks.
		mShowExposureBar = false;
		invalidate();
	}

	public void highLightFocusUI() {
		mAlpha = ALPHA_VALUE_NORMAL;
		invalidate();
	}

	public void setExposureCompensation(int min, int max) {
		// Half the bar divided by the total compensation span: bar 400 with -4..4 gives 200 / 8 =
		// 25 px per step.
		mExposureStep = (mExposureBarLength / 2) / (Math.abs(min) + Math.abs(max));
	}

	public void setRadiusRatio(float ratio) {
	}

	public void setShowExposureBar(boolean isShow) {
		mShowExposureBar = isShow;
	}

	public void setShowFocusPositionText(boolean isShow) {
		mShowFocusPositionText = isShow;
	}

	public void setCurrentFocusPosition(int positionValue, boolean isNeedAnimation) {
		mCurrentFocusPosition = positionValue;
		if (mCameraMode != 0) {
			mShowExposureBar = true;
			invalidate();
		}
	}

	/**
	 * A positive offset moves the thumb down and a negative one up; zero only restores alpha and
	 * the bar flag and returns false.
	 */
	public boolean onScroll(float offsetY) {
		boolean isExposureScroll = false;
		mAlpha = 255;
		mShowExposureBar = true;
		if (offsetY > 0) {
			updateExposureIndicatorPosition(mExposureStep);
			mTotalDistance += mExposureStep;
			isExposureScroll = true;
		} else if (offsetY < 0) {
			updateExposureIndicatorPosition(-mExposureStep);
			mTotalDistance -= mExposureStep;
			isExposureScroll = true;
		}
		return isExposureScroll;
	}

	private void updateExposureIndicatorPosition(int deltaY) {

		Log.i("FocusTrace", "zzzzzzzzzzzzzzzz498" + deltaY);

		// Past the end the thumb sticks to the end point; pushing further there changes the level
		// by 2600 instead of the usual 600.
		if ((mThumbPoint.y + deltaY) > mExposureBarEndPoint.y) {
			mThumbPoint.set(mThumbPoint.x, mExposureBarEndPoint.y);
			if (deltaY > 0) {
				mExposureThumbDrawable.setLevel((mExposureThumbDrawable.getLevel() + 2600) % 10000);
			} else if (deltaY < 0) {
				mExposureThumbDrawable.setLevel((mExposureThumbDrawable.getLevel() - 600) % 10000);
			}
		} else if ((mThumbPoint.y + deltaY) < mExposureBarStartPoint.y) {
			mThumbPoint.set(mThumbPoint.x, mExposureBarStartPoint.y);
			if (deltaY > 0) {
				mExposureThumbDrawable.setLevel((mExposureThumbDrawable.getLevel() + 600) % 10000);
			} else if (deltaY < 0) {
				mExposureThumbDrawable.setLevel((mExposureThumbDrawable.getLevel() - 2600) % 10000);
			}
		} else {
			mThumbPoint.set(mThumbPoint.x, mThumbPoint.y + deltaY);

			if (deltaY > 0) {
				mExposureThumbDrawable.setLevel((mExposureThumbDrawable.getLevel() + 600) % 10000);
			} else if (deltaY < 0) {
				mExposureThumbDrawable.setLevel((mExposureThumbDrawable.getLevel() - 600) % 10000);
			}
		}
		// Re-centres the thumb drawable on the updated point before the redraw.
		mExposureThumbDrawable.setBounds(mThumbPoint.x - mExposureThumbSize / 2,
				mThumbPoint.y - mExposureThumbSize / 2, mThumbPoint.x + mExposureThumbSize / 2,
				mThumbPoint.y + mExposureThumbSize / 2);
		invalidate();

	}

	/**
	 * Posted only by startPassiveFocus; it hides the indicator without cancelling any animation.
	 */
	private Runnable mClearRunnable = new Runnable() {
		@Override
		public void run() {
			mShowIndicator = false;
			invalidate();
		}
	};

	/**
	 * Switches on touch capture and replays the scale animation from 0, which feeds mScaleValue
	 * again.
	 */
	private Runnable mScaleRunnable = new Runnable() {

		@Override
		public void run() {
			mTouchCaptureEnabled = true;
			mScaleValue = 0;
			mScaleAnimator.start();
		}
	};

	public boolean isTouchCaptureAction(int x, int y) {
		// All three flags must be set and the point must fall inside the capture drawable's
		// bounds.
		return mFocusUIEnabled && mShowIndicator && mTouchCaptureEnabled && mFocusCameraDrawable.getBounds().contains(x, y);
	}

	public boolean isPassiveScan() {
		return mIsPassiveScan;
	}

	public void onOrientationChanged(int orientation) {
		mOrientation = orientation;
		invalidate();
	}

	public void setFocusUIEnabled(boolean enabled) {
		mFocusUIEnabled = enabled;
		stopFocusAnimations();
	}

	/**
	 * Passing true also clears the accumulated scroll distance.
	 */
	public void setFirstStartActiveFocus(boolean isFirstStart) {
		mFirstStartActiveFocus = isFirstStart;
		if (mFirstStartActiveFocus) {
			mTotalDistance = 0;
		}
	}

	/**
	 * Each call recycles the bitmap returned before, so callers must stop using the previous
	 * result; it returns null when the bar flag is off or the mode is 0.
	 */
	public Bitmap setMagnifierBitmap(Bitmap oriBitmap, RectF faceBound) {

		if (mScaleBitmap != null) {
			mScaleBitmap.recycle();
			mScaleBitmap = null;
		}

		// show magnifier image while adjust exposure value
		if (mShowExposureBar && mCameraMode != 0) {
			// Shifts the crop down by the 4:3 option-bar height, except for a non-square 16:9
			// bound, where the shift is 0.
			int offset = (int) getResources().getDimension(R.dimen.option_bar_height_4x3);
			// A non-square 16:9 preview needs no offset
			if (faceBound.width() != faceBound.height() && is16by9AspectRatio(faceBound.width(), faceBound.height())) {
				offset = 0;
			}
			// Get magnifier position
			int magnifierX = getMagnifierPositionX((int) (mPositionX - (mFocusRingSize / 2) / mMagnifierScale),
					oriBitmap);
			int magnifierY = getMagnifierPositionY(
					(int) (mPositionY - (mFocusRingSize / 2) / mMagnifierScale + offset), oriBitmap);
			// Create magnifier bitmap.
			Bitmap magnifierBitmap = Bitmap.createBitmap(oriBitmap, magnifierX, magnifierY,
					(int) (mFocusRingSize / mMagnifierScale), (int) (mFocusRingSize / mMagnifierScale));
			mScaleBitmap = Bitmap.createScaledBitmap(magnifierBitmap, (int) mFocusRingSize, (int) mFocusRingSize, true);
			magnifierBitmap.recycle();
		}
		return mScaleBitmap;
	}

	private boolean is16by9AspectRatio(float width, float height) {
		// Divides the longer side by the shorter so either orientation matches: 1920x1080 gives
		// 1.7778, within 0.001 of 16/9.
		float ratio = height > width ? (height / width) : (width / height);
		return Math.abs(ratio - 16f / 9) < 0.001F;
	}

	public void setMagnifierImageViewPos(ImageView MagnifierImageView) {

		// Aligns the view's top-left with the ring's top-left, so the ring-sized magnified bitmap
		// covers the ring.
		MagnifierImageView.setX(mPositionX - mFocusRingSize / 2f);
		MagnifierImageView.setY(mPositionY - mFocusRingSize / 2f);
	}

	public boolean isShowExposureBar() {
		return mShowExposureBar;
	}

	public int getMagnifierPositionX(int x, Bitmap oriBitmap) {
		// Clamps the crop so it fits in the bitmap: width 1080 with a 100 px crop caps x at 980,
		// and a negative x becomes 0.
		if (x < 0) {
			x = 0;
		} else {
			if (x > (int) (oriBitmap.getWidth() - (mFocusRingSize / mMagnifierScale))) {
				x = (int) (oriBitmap.getWidth() - (mFocusRingSize / mMagnifierScale));
			}
		}
		return x;
	}

	public int getMagnifierPositionY(int y, Bitmap oriBitmap) {
		// Same clamp vertically, against the bitmap height.
		if (y < 0) {
			y = 0;
		} else {
			if (y > (int) (oriBitmap.getHeight() - (mFocusRingSize / mMagnifierScale))) {
				y = (int) (oriBitmap.getHeight() - (mFocusRingSize / mMagnifierScale));
			}
		}
		return y;
	}
}
