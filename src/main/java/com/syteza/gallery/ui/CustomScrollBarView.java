/*
 * A fast-scroll thumb drawn at the right edge of the view, with a date label that slides out
 * beside it while the thumb is dragged. The host activity feeds in list positions and timestamps
 * through caculatePosition, which moves the thumb proportionally and formats the date. While the
 * user drags the thumb, updateScrollBarPosition reports the new offset back to the activity
 * instead. Visibility is driven by alpha fades posted through MainHandler: moving the thumb at
 * zero alpha requests a fade-in, and every draw while visible reschedules a hide 1200 ms later.
 * onLayout must run before positions mean anything, since it sets the track length and reports it
 * to the activity.
 */
package com.syteza.gallery.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.syteza.gallery.R;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class CustomScrollBarView extends View {

	private RectF scrollBar_rect;
	private Bitmap scroll_icon_main;
	private Bitmap scroll_bar_time;

	private RectF dataInfo_rect;

	private Paint rectPaint;
	private Paint monthTextPaint;
	private Paint monthTextPaintEng;
	private int textSize = 65;
	private int textSizeEng = 45;
	private int yearTextSize = 30;
	private int textColor = Color.BLACK;
	private int boundColor = Color.MAGENTA;
	private Rect textBound;

	private int dayInfoLeftOffset;
	private int dayInfoTopOffset;

	private int monthInfoLeftOffset;
	private int monthInfoTopOffset;
	private int yearInfoTopOffset;

	private int scrollBarWidth;
	private int scrollBarTimeWidth;

	private MainHandler mainHandler;
	private static String TAG = "CustomScrollBarView";
	private static final int SCROLLBAR_DATA_INFO_DURATION = 100;
	private static final int HIDE_SCROLLBAR_DELAY_TIME = 1200;

	private Paint yearTextPaint;

	private int scrollBarstartXPosition;
	private int scrollBarTimeEndPosition;

	private int START_Y_OFFSET;

	private int maxYPostion;
	private int maxScrollLength;
	private int scrollBarCurrentYPosition;

	private float touchStartY;

	private Calendar calendar;

	private String yearStr;
	private String monthStr;
	private String dayStr;
	private String dataStr;
	private String[] dayShortNames;

	/**
	 * Set true by every thumb move and false when the fade-out ends or cancleAnim runs; it gates
	 * drawing, touch handling and fade-in.
	 */
	private volatile boolean scrollBarVisible;

	private int animDuration = 100;

	private ValueAnimator timeInfoLeftInValueAnimator;
	private ValueAnimator timeInfoRightOutValueAnimator;
	private ValueAnimator fadeOutValueAnimator;
	private ValueAnimator fadeInValueAnimator;
	/**
	 * True only while a drag that began on the thumb is in progress. It blocks external position
	 * updates, hides the thumb bitmap in onDraw and blocks the delayed hide.
	 */
	private volatile boolean touchValid;

	private AbstractGalleryActivity mActivity;

	public CustomScrollBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public CustomScrollBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomScrollBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	public CustomScrollBarView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// The context must be an AbstractGalleryActivity, or this cast throws ClassCastException.
		mActivity = (AbstractGalleryActivity) context;
		mainHandler = new MainHandler(this);
		scroll_icon_main = BitmapFactory.decodeResource(getResources(), R.drawable.scroll_bar_main);
		scroll_bar_time = BitmapFactory.decodeResource(getResources(), R.drawable.scroll_bar_time);
		scrollBarTimeWidth = (int) scroll_bar_time.getWidth();
		scrollBarWidth = (int) scroll_icon_main.getWidth();
		int actionBarHeight = getResources()
				.getDimensionPixelSize(R.dimen.local_time_album_label_background_height);

		START_Y_OFFSET = 0;
		scrollBarCurrentYPosition = 0;

		Resources resource = context.getResources();
		dayInfoLeftOffset = resource.getDimensionPixelSize(R.dimen.custom_scrollbar_day_left);
		dayInfoTopOffset = resource.getDimensionPixelSize(R.dimen.custom_scrollbar_day_top);
		monthInfoLeftOffset = resource.getDimensionPixelSize(R.dimen.custom_scrollbar_month_left);
		monthInfoTopOffset = resource.getDimensionPixelSize(R.dimen.custom_scrollbar_month_top);
		yearInfoTopOffset = resource.getDimensionPixelSize(R.dimen.custom_scrollbar_year_top);
		textSize = resource.getDimensionPixelSize(R.dimen.custom_scrollbar_month_text_size);
		yearTextSize = resource.getDimensionPixelSize(R.dimen.custom_scrollbar_year_text_size);
		textSizeEng = resource.getDimensionPixelSize(R.dimen.custom_scrollbar_text_size_eng);

		scrollBar_rect = new RectF();
		dataInfo_rect = new RectF();
		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setColor(boundColor);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeWidth(3);

		monthTextPaint = new Paint();
		monthTextPaint.setAntiAlias(true);
		monthTextPaint.setTextSize(textSize);
		monthTextPaint.setColor(textColor);

		monthTextPaintEng = new Paint();
		monthTextPaintEng.setAntiAlias(true);
		monthTextPaintEng.setTextSize(textSizeEng);
		monthTextPaintEng.setColor(textColor);
		textBound = new Rect();
		// Measures the first three characters of "test" in the English paint; onDraw uses this
		// height to centre the one-line date vertically.
		monthTextPaintEng.getTextBounds("test", 0, 3, textBound);

		yearTextPaint = new Paint();
		yearTextPaint.setAntiAlias(true);
		yearTextPaint.setTextSize(yearTextSize);
		yearTextPaint.setColor(textColor);

		// For any language other than English, unit suffixes are loaded, indexed month, year, day.
		// A null array makes onDraw use the single dataStr line instead.
		if (!Locale.getDefault().getLanguage().equals(Locale.US.getLanguage())) {
			dayShortNames = new String[3];
			dayShortNames[0] = resource.getString(R.string.month);
			dayShortNames[1] = resource.getString(R.string.year);
			dayShortNames[2] = resource.getString(R.string.day);
		}
		calendar = Calendar.getInstance();

		timeInfoLeftInValueAnimator = new ValueAnimator();
		timeInfoLeftInValueAnimator.setInterpolator(new AccelerateInterpolator());
		timeInfoLeftInValueAnimator.setDuration(SCROLLBAR_DATA_INFO_DURATION);
		// The label animators change only dataInfo_rect.left. The time bitmap is drawn at that
		// left edge and clipped to the rect, so the label slides in and out while its right edge
		// stays fixed.
		timeInfoLeftInValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				if (dataInfo_rect != null) {
					dataInfo_rect.left = value;
					Log.d(TAG, "value " + value);
					postInvalidate();
				}
			}
		});

		timeInfoRightOutValueAnimator = new ValueAnimator();
		timeInfoRightOutValueAnimator.setInterpolator(new AccelerateInterpolator());
		timeInfoRightOutValueAnimator.setDuration(SCROLLBAR_DATA_INFO_DURATION);
		timeInfoRightOutValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				if (dataInfo_rect != null) {
					dataInfo_rect.left = value;
					postInvalidate();
				}
			}
		});

		// Both fades target the View alpha property; their start values are replaced from the
		// current alpha each time showScrollBarAnim or hidenScollBarAnim starts them.
		fadeInValueAnimator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
		fadeInValueAnimator.setInterpolator(new LinearInterpolator());
		fadeInValueAnimator.setDuration(animDuration);
		fadeOutValueAnimator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
		fadeOutValueAnimator.setInterpolator(new LinearInterpolator());
		fadeOutValueAnimator.setDuration(animDuration);
		// Only the end of a fade-out clears the visible flag. That stops onDraw from rescheduling
		// hides and lets touches pass through the view.
		fadeOutValueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setScrollBarVisible(false);
			}
		});
		// Starting fully transparent means the first updateScrollBarPosition sees alpha 0 and
		// requests the fade-in.
		setAlpha(0);
	}

	/**
	 * Changes the existing RelativeLayout params in place, so the view must sit in a
	 * RelativeLayout. No layout is requested here; the margins apply on the next layout pass.
	 */
	public void setMarginTopAndBottom(int top, int bottom) {
		RelativeLayout.LayoutParams inParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
		inParams.topMargin = top;
		inParams.bottomMargin = bottom;
	}

	/**
	 * Stops both fades where they are and marks the bar hidden, so onDraw stops drawing it; alpha
	 * keeps whatever value the fade reached.
	 */
	public void cancleAnim() {
		if (fadeInValueAnimator != null) {
			fadeInValueAnimator.cancel();
		}
		if (fadeOutValueAnimator != null) {
			fadeOutValueAnimator.cancel();
		}
		scrollBarVisible = false;
		postInvalidate();
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Example: a 1080x1600 view with a 60x120 icon gives thumb x 1020, label end 1070,
		// maxYPostion 1480, and a track length of 1480, because START_Y_OFFSET is 0.
		scrollBarstartXPosition = (right - left) - scroll_icon_main.getWidth();
		scrollBarTimeEndPosition = (right - left) - 10;
		maxYPostion = (bottom - top) - scroll_icon_main.getHeight();
		maxScrollLength = maxYPostion - START_Y_OFFSET;
		scrollBar_rect.set(scrollBarstartXPosition, START_Y_OFFSET, scrollBarstartXPosition + scroll_icon_main.getWidth(), START_Y_OFFSET + scroll_icon_main.getHeight());
		// The label rect starts with zero width at its end position, so the label is fully clipped
		// until the show animation widens it.
		dataInfo_rect.set(scrollBarTimeEndPosition, START_Y_OFFSET, scrollBarTimeEndPosition, START_Y_OFFSET + scroll_bar_time.getHeight());
		mActivity.onCustomScrollBarMaxLenghtAvailable(maxScrollLength);
		Log.d(TAG, "icon width " + scroll_icon_main.getWidth() + " scroll_icon_main height " + scroll_icon_main.getHeight() + " startPosition " + START_Y_OFFSET + " maxPosition " + maxYPostion + " scroll_content "
				+ maxScrollLength);
	}

	private int getMaxPosition() {
		return maxScrollLength;
	}

	private int getCurrentPosition() {
		return scrollBarCurrentYPosition;
	}

	/**
	 * Maps a list position onto the track, e.g. position 50 of 200 with a track of 1480 gives 370.
	 * The position is ignored while dragging so activity updates don't fight the finger.
	 * Calendar.MONTH is zero-based, so index 2 becomes "3" and is padded to "03" for the suffix
	 * layout. dataStr is built before padding and keeps "3". A time of 0 or less keeps the
	 * previous strings.
	 */
	public void caculatePosition(int currentPosition, int total, long time) {
		if (!touchValid && currentPosition >= 0 && total > 0
				&& currentPosition <= total) {
			updateScrollBarPosition(currentPosition * maxScrollLength / total);
		}
		if (time > 0) {
			calendar.clear();
			calendar.setTimeInMillis(time);
			yearStr = "" + calendar.get(Calendar.YEAR);
			monthStr = "" + (calendar.get(Calendar.MONTH) + 1);
			dayStr = "" + calendar.get(Calendar.DAY_OF_MONTH);
			dataStr = yearStr + "/" + monthStr + "/" + dayStr;
			if (monthStr.length() < 2) {
				monthStr = "0" + monthStr;
			}
			if (dataStr.length() < 2) {
				dataStr = "0" + dataStr;
			}
		}
	}

	/**
	 * Clamps the offset to the range START_Y_OFFSET to maxYPostion, e.g. 1600 becomes 1480 and -20
	 * becomes 0 on the track above. The fade-in goes through the handler, not started directly.
	 */
	private void updateScrollBarPosition(int position) {
		scrollBarVisible = true;
		if (getAlpha() <= 0) {
			mainHandler.sendEmptyMessage(MainHandler.MSG_SHOW_SCROLLBAR_ANIM);
		}
		final int deltaPosition = START_Y_OFFSET + position;
		if (deltaPosition <= START_Y_OFFSET) {
			scrollBarCurrentYPosition = START_Y_OFFSET;
		} else if (deltaPosition >= maxYPostion) {
			scrollBarCurrentYPosition = maxYPostion;
		} else {
			scrollBarCurrentYPosition = deltaPosition;
		}

		scrollBar_rect.set(scrollBarstartXPosition, scrollBarCurrentYPosition, scrollBarstartXPosition + scroll_icon_main.getWidth(), scrollBarCurrentYPosition + scroll_icon_main.getHeight());
		// The label clip follows the thumb vertically and takes the thumb icon height.
		dataInfo_rect.top = scrollBarCurrentYPosition;
		dataInfo_rect.bottom = scrollBarCurrentYPosition + scroll_icon_main.getHeight();
		postInvalidate();
		// Only drags report back, which avoids echoing positions the activity itself supplied.
		if (touchValid) {
			mActivity.onCustomScrollBarScroll(scrollBarCurrentYPosition, maxScrollLength);
		}
	}

	private boolean isScrollBarVisible() {
		return scrollBarVisible;
	}

	private void setScrollBarVisible(boolean visible) {
		this.scrollBarVisible = visible;
	}

	/**
	 * Touches count only while the bar is visible. A DOWN counts only inside the thumb rect. Each
	 * MOVE applies the delta since the previous event, so the thumb tracks the finger step by
	 * step. Any other action ends the drag and schedules the hide. The return value is touchValid,
	 * so a DOWN outside the thumb is not consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		if (scrollBarVisible) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (scrollBar_rect.contains(x, y)) {
					touchValid = true;
					// Stops the activity's own scrolling so its position updates don't race the
					// drag.
					mActivity.stopScroll();
					touchStartY = y;
					startDataInfoShowAnim();
					invalidate();
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float offset = y - touchStartY;
				updateScrollBarPosition(scrollBarCurrentYPosition + (int) offset);
				touchStartY = y;
			} else {
				startDataInfoHiddenAnim();
				touchValid = false;
				touchStartY = 0;
				mainHandler.removeMessages(MainHandler.MSG_HIDE_SCROLLBAR_ANIM);
				mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_HIDE_SCROLLBAR_ANIM, HIDE_SCROLLBAR_DELAY_TIME);
				invalidate();
			}
			return touchValid;
		}
		touchValid = false;
		return false;
	}

	/**
	 * While dragging, only the date label is drawn, not the thumb bitmap. Every draw in the
	 * visible state pushes the pending hide back 1200 ms, so continued redraws keep the bar shown.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (scrollBarVisible) {
			if (!touchValid) {
				canvas.drawBitmap(scroll_icon_main, scrollBarstartXPosition, scrollBarCurrentYPosition, null);
			}
			if (dataStr != null) {
				canvas.save();
				canvas.clipRect(dataInfo_rect);
				canvas.drawBitmap(scroll_bar_time, dataInfo_rect.left, dataInfo_rect.top, null);
				if (dayShortNames != null) {
					canvas.drawText(monthStr + dayShortNames[0], dataInfo_rect.left + monthInfoLeftOffset, dataInfo_rect.top + monthInfoTopOffset, monthTextPaint);
					canvas.drawText(yearStr + dayShortNames[1], dataInfo_rect.left + dayInfoLeftOffset, dataInfo_rect.top + yearInfoTopOffset, yearTextPaint);
					canvas.drawText(dayStr + dayShortNames[2], dataInfo_rect.left + dayInfoLeftOffset, dataInfo_rect.top + dayInfoTopOffset, yearTextPaint);
				} else {
					canvas.drawText(dataStr, dataInfo_rect.left + monthInfoLeftOffset, dataInfo_rect.top + dataInfo_rect.height() / 2 + textBound.height() / 2, monthTextPaintEng);
				}
				canvas.restore();
			}
			// Removing before posting leaves at most one pending hide message.
			mainHandler.removeMessages(MainHandler.MSG_HIDE_SCROLLBAR_ANIM);
			mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_HIDE_SCROLLBAR_ANIM, HIDE_SCROLLBAR_DELAY_TIME);
		}
	}

	/**
	 * Starts from the current left, so a reversal part-way continues from where the label is. It
	 * ends scrollBarTimeWidth pixels left of the label end, e.g. 1070 - 200 = 870.
	 */
	private void startDataInfoShowAnim() {
		if (timeInfoLeftInValueAnimator != null && dataInfo_rect != null) {
			timeInfoLeftInValueAnimator.setFloatValues(dataInfo_rect.left, scrollBarTimeEndPosition - scrollBarTimeWidth);
			timeInfoLeftInValueAnimator.start();
		}
	}

	private void startDataInfoHiddenAnim() {
		if (timeInfoRightOutValueAnimator != null && dataInfo_rect != null) {
			timeInfoRightOutValueAnimator.setFloatValues(dataInfo_rect.left, scrollBarTimeEndPosition);
			timeInfoRightOutValueAnimator.start();
		}
	}

	/**
	 * Fades in only if the bar is still flagged visible, not opaque, and no fade-in is running. It
	 * starts from the current alpha.
	 */
	private void showScrollBarAnim() {
		if (scrollBarVisible && getAlpha() < 1 && !fadeInValueAnimator.isRunning()) {
			PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("alpha", this.getAlpha(), 1);
			fadeInValueAnimator.setValues(holder);
			fadeInValueAnimator.start();
		}
	}

	private void hidenScollBarAnim() {
		if (getAlpha() > 0 && !fadeOutValueAnimator.isRunning()) {
			PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("alpha", this.getAlpha(), 0);
			fadeOutValueAnimator.setValues(holder);
			fadeOutValueAnimator.start();
		}
	}

	/**
	 * Holds the view weakly so pending delayed messages don't keep it alive. It posts to the
	 * looper of the thread that built the view.
	 */
	private static class MainHandler extends Handler {

		public static final int MSG_HIDE_SCROLLBAR_ANIM = 1;
		public static final int MSG_SHOW_SCROLLBAR_ANIM = 2;

		private WeakReference<CustomScrollBarView> scrollBarView;

		MainHandler(CustomScrollBarView view) {
			scrollBarView = new WeakReference<CustomScrollBarView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			CustomScrollBarView scrollView = scrollBarView.get();
			if (scrollView == null) {
				return;
			}
			switch (msg.what) {
				case MSG_HIDE_SCROLLBAR_ANIM :
					// The hide is skipped during a drag; the release branch of onTouchEvent
					// reposts it.
					if (scrollView != null && !scrollView.touchValid) {
						scrollView.hidenScollBarAnim();
					}
					break;
				case MSG_SHOW_SCROLLBAR_ANIM :
					if (scrollView != null) {
						scrollView.showScrollBarAnim();
					}
					break;
				default :
					break;
			}
		}
	}
}
