/*
 * A ViewPager that sends page selection and scroll progress to an IndicatorView, with an
 * overscroll rubber-band effect at the first or last page. During such a drag the pager itself is
 * shifted with layout(), and on release it is animated back to its recorded left. The effect path
 * in onTouchEvent runs only when doEffect is true; otherwise touches go straight to ViewPager.
 * setIndicatorView must be called before setAdapter, which uses the indicator.
 */
package com.syteza.gallery.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syteza.gallery.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class CustomeViewPager extends ViewPager {

	private static final String TAG = "CustomeViewPager";
	private float startX;
	private int page_count = 0;
	private final int SCROLL_SIZE = 40;
	private final int MAX_SCROLL_SIZE = 150;
	private final float RATE = 0.7f;
	private boolean isHandScroll = false;
	private static int DURATION_TIME = 300;
	/**
	 * True only while the pager rests exactly on the first or last page, with a scroll offset of
	 * 0.
	 */
	private boolean canDoEffect;
	/**
	 * The bounds from the first non-empty layout, used as the rest position for clamping and
	 * snapping back.
	 */
	private Rect mLayoutRect = new Rect();
	/**
	 * True while the scroll state is 1, ViewPager's dragging state.
	 */
	private AtomicBoolean mIsScroll = new AtomicBoolean(false);

	private IndicatorView mIndicatorView;
	private float lastScrollValue = -1f;
	private ValueAnimator animator;

	private boolean doEffect = false;

	public CustomeViewPager(Context context) {
		super(context);
	}

	public CustomeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIndicatorView(IndicatorView view) {
		this.mIndicatorView = view;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must be non-null. The bounds rect is reset so the next layout records fresh
		// rest bounds.
		page_count = adapter.getCount();
		mIndicatorView.setCircleCount(page_count);
		mLayoutRect = new Rect();

		OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {

			private boolean right = false;
			private boolean left = false;

			@Override
			public void onPageSelected(int position) {
				mIndicatorView.onPageChange(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Example with 5 pages: resting at position 4, offset 0, gives true; mid-swipe
				// with offset 0.3 gives false.
				canDoEffect = ((positionOffset == 0.0f) && (position == 0 || position == page_count - 1));
				lastScrollValue = positionOffset;
				mIndicatorView.onScroll(position, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				mIsScroll.set(state == 1 ? true : false);
			}
		};
		// Uses the single-listener setter, replacing any listener set that way before.
		setOnPageChangeListener(onPageChangeListener);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only an empty rect is filled, so the shifted layouts made by the effect never overwrite
		// the rest bounds.
		if (mLayoutRect.isEmpty()) {
			mLayoutRect.set(l, t, r, b);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A new touch cancels any running snap-back, so the drag continues from the current
		// shifted offset.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startX = ev.getX();
			if (animator != null) {
				animator.cancel();
			}
			Log.i(TAG, "down");
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!doEffect) {
			return super.onTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float x = ev.getX();

			float limit = x - startX;

			// Each MOVE applies 70% of the finger delta, e.g. 20 px becomes 14 px; startX is reset
			// so deltas are incremental.
			float scroll = limit * RATE;
			startX = x;

			if (canDoEffect && (getCurrentItem() == 0 || getCurrentItem() == page_count - 1)) {
				isHandScroll = update(scroll);
			}

		} else {
			// Any action other than MOVE snaps back. The event is consumed only when the pager was
			// actually offset.
			isHandScroll = snackBack();
		}

		if (isHandScroll) {
			return true;
		} else {
			return super.onTouchEvent(ev);
		}

	}

	/**
	 * Animates the left edge back to 0 over 300 ms. The recorded right is kept as the width, which
	 * matches the rest size when the recorded left is 0.
	 */
	private boolean snackBack() {
		boolean snackBack = true;
		if (getLeft() != 0) {
			animator = ValueAnimator.ofInt(getLeft(), 0);
			animator.setDuration(DURATION_TIME);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int left = (int) animation.getAnimatedValue();
					layout(left, mLayoutRect.top, left + mLayoutRect.right, mLayoutRect.bottom);
				}
			});

			animator.start();
		} else {
			snackBack = false;
		}

		return snackBack;
	}

	/**
	 * Returns true to consume the move. Once the absolute value of left plus scroll reaches 150
	 * the pager stops moving but still consumes, e.g. left 140 plus 14 gives 154. On the first
	 * page it shifts while left stays at or above 0; with a single page it may also shift left
	 * while right stays inside the rest bounds. Otherwise it snaps to rest, or returns false when
	 * already at rest, so ViewPager pages normally.
	 */
	private boolean update(float scroll) {
		boolean isOK = true;
		int currentItem = getCurrentItem();
		if (currentItem == 0) {// Rightwards pull
			float space = Math.abs(getLeft() + scroll);
			if (space >= MAX_SCROLL_SIZE) {
				isOK = true;
			} else {
				if (getLeft() + scroll >= 0f) {
					layout(getLeft() + (int) scroll, getTop(), getRight() + (int) scroll, getBottom());
				} else if (page_count == 1 && getRight() + scroll < mLayoutRect.right) {
					layout(getLeft() + (int) scroll, getTop(), getRight() + (int) scroll, getBottom());
				} else {
					if (getLeft() == 0) {
						isOK = false;
					} else {
						layout(0, getTop(), mLayoutRect.right, getBottom());
					}
				}
			}
		} else {
			// The last page mirrors this, allowing shifts only while the right edge stays at or
			// inside the rest right.
			float space = Math.abs(getLeft() + scroll);
			if (space >= MAX_SCROLL_SIZE) {
				isOK = true;
			} else {
				if (getRight() + scroll <= mLayoutRect.right) {
					layout(getLeft() + (int) scroll, getTop(), getRight() + (int) scroll, getBottom());
				} else {
					if (getRight() == mLayoutRect.right) {
						isOK = false;
					} else {
						layout(0, getTop(), mLayoutRect.right, getBottom());
					}
				}
			}

		}
		return isOK;
	}
}
