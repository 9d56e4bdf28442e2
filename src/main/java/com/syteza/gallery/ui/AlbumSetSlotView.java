/*
 * Lays out and draws a vertically scrolling grid of album folders on a GL canvas, grouped into
 * categories that each have a label band above their slots, and turns touch, mouse and wheel
 * gestures into slot indices for a Listener. Layout builds one SubLayout per AlbumSetCategoryEntry
 * and stacks them by content length, giving each a contiguous range of global slot indices. A
 * scroll position from ScrollerHelper passes through updateScrollPosition into
 * Layout.setScrollPosition, which recomputes the visible slot and label ranges and reports them to
 * the renderer. render advances the scroller, the 3D overscroll paper and the slot animations,
 * draws the visible slots and labels, and invalidates again while any of them is still moving. The
 * spec is set in the constructor, the size arrives through onLayout, and setSlotCount supplies the
 * category list; nothing is laid out until all three have happened, and a static flag loaded from
 * shared preferences decides whether the "other" folders are shown.
 */
package com.syteza.gallery.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.syteza.gallery.R;
import com.syteza.gallery.anim.Animation;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.ActivityState;
import com.syteza.gallery.app.AlbumSetAddMorePage;
import com.syteza.gallery.app.AlbumSetAddPage;
import com.syteza.gallery.app.AlbumSetMorePage;
import com.syteza.gallery.app.AlbumSetPage;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.AlbumSetCategoryEntry;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.ColorTexture;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.LenovoOneGestureDetector;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 多个照片文件夹内容展示类
 */
public class AlbumSetSlotView extends GLView {
    private static final String TAG = "AlbumSetSlotView";

    /**
     * Called from getSlotIndexByPosition when, in select mode, a tap in a CUSTOM category lands
     * inside the tapped entry's folderNameRect; it fires before the index is returned to the tap
     * handler.
     */
    public interface AlbumsetFolderNameOnclickListener {
        void onClicked(AlbumSetSlidingWindow.AlbumSetEntry entry, int index);
    }

    // Renderer used to render slots.
    public interface SlotRenderer {
        /**
         * Prepare the content pane to render.
         */
        void prepareDrawing();

        /**
         * Render the slot.
         *
         * @param canvas the canvas
         * @param index  the index of the slot
         * @param pass   the pass number
         * @param width  the width of the slot
         * @param height the height of the slot
         */
        int renderSlot(GLCanvas canvas, int index, int pass, int width, int height);

        /**
         * Called when the visible range of the slots have changed.
         */
        void onVisibleRangeChanged(int visibleStart, int visibleEnd);

        /**
         * Called when the size of the slot has been changed.
         */
        void onSlotSizeChanged(int width, int height);
    }

    /*
     * Animates an integer value towards a target. While disabled, the value
     * jumps to the target immediately.
     */
    private static class IntegerAnimation extends Animation {
        /**
         * mFrom and mCurrent start at 0 and mEnabled starts false, so the first startAnimateTo
         * sets the value directly instead of animating from zero.
         */
        private int mCurrent = 0;
        private int mFrom = 0;
        private int mTarget;
        private boolean mEnabled = false;

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        // Jumps to the target when disabled, otherwise animates from the
        // current value to the target.
        public void startAnimateTo(int target) {
            // While disabled, both current and target move at once, so get() returns the new value
            // on the next read and no frame is spent animating.
            if (!mEnabled) {
                mCurrent = target;
                mTarget = target;
                return;
            }

            // If the target isn't changed, we keep the old animation.
            if (target == mTarget) return;

            // Otherwise, we use the current value as the from value, and the
            // given value as the target.
            mFrom = mCurrent;
            mTarget = target;
            // Each retarget restarts a 180 ms run from wherever the value currently stands, so a
            // retarget in the middle of a run does not jump.
            setDuration(180);

            start();
        }

        public int get() {
            return mCurrent;
        }

        public int getTarget() {
            return mTarget;
        }

        @Override
        protected void onCalculate(float progress) {
            // Linear interpolation rounded to an int; for example, from 10 to 30 at progress 0.5
            // gives 20, and at progress 0.25 gives 15.
            mCurrent = Math.round(mFrom + (mTarget - mFrom) * progress);
            // Once a run completes, the animation disables itself, so the next target jumps unless
            // setEnabled(true) is called again; Layout.setSlotCount does that whenever a count was
            // already set.
            if (progress == 1f) mEnabled = false;
        }
    }

    /**
     * Bit flags returned by slot rendering; render checks only RENDER_MORE_FRAME, which asks for
     * one more frame to be drawn.
     */
    public static final int RENDER_MORE_PASS = 0x1;
    public static final int RENDER_MORE_FRAME = 0x2;

    /**
     * Receives both touch events from onTouch and generic motion events once resume registers it
     * with the activity.
     */
    private final LenovoOneGestureDetector mGestureDetector;
    private final ScrollerHelper mScroller;
    private MyGestureListener mMyGestureListener;

    /**
     * Paper computes the 3D overscroll transform; it is sized in onLayout only when the effect is
     * OVERSCROLL_3D.
     */
    private final Paper mPaper = new Paper();
    private final int mAlbumsetPaddingTop;
    /**
     * Sized in onLayout to the full width and half of the top padding.
     */
    private final ColorTexture mAlbumsetPaddingTopMark;
    /**
     * Painted at the origin before the scroll translation in render, so it stays fixed while the
     * content moves.
     */
    private final ColorTexture mAlbumSetSlotBackground;

    private Listener mListener;
    private AlbumsetFolderNameOnclickListener mAlbumsetFolderNameOnclickListener;
    private UserInteractionListener mUIListener;

    private AlbumSetSlotRenderer mRenderer;

    private final Layout mLayout = new Layout();

    /**
     * Records whether the last rendered frame asked for another frame.
     */
    private boolean mMoreAnimation = false;
    /**
     * True when a touch went down while a fling was still running. The down stops the fling, and
     * the tap or long press that follows is ignored, so stopping a scroll does not also open an
     * album.
     */
    private boolean mDownInScrolling;
    /**
     * Only one slot animation is active at a time; each start method replaces the previous one.
     */
    private SlotAnimation mAnimation = null;
    private BaseAnimation mScaleAnimation = null;
    private BaseAnimation mAlphaAnimation = null;
    private BaseAnimation mUpHideFolderAnimation = null;
    private ActivityState mState;
    private static final int INDEX_NONE = -1;
    private boolean mCanShowAddItem;
    private int mAlbumset_category_devider_line_margin_image;
    private int mAlbumset_category_devider_line_height;
    private final Handler mHandler;
    /**
     * Static and shared across instances. Taps, long presses and right clicks set it to true, and
     * onShowPress sets it back to false; SubLayout.contain reads it.
     */
    private static boolean isSingleTapUp;
    private int mAlbumset_category_label_margin_image;
    private boolean mCanShowMoreAlbumItem;
    /**
     * When true, a tap on the SMART category's row shows a toast and resolves to -1 instead of a
     * slot index.
     */
    private boolean isGetContent;
    private Path longTapItemPath;
    /**
     * On the add page, or when another app launched the activity, touches over the bottom bar
     * strip still resolve to slots.
     */
    private boolean mIsAlbumSetAddPage = false;

    private AbstractGalleryActivity mActivity;

    /**
     * setSlotSpec runs here before any size is known, and mRenderer is still null, so the slot
     * size computed at that point is not reported. The real layout happens later, in onLayout and
     * setSlotCount.
     */
    public AlbumSetSlotView(AbstractGalleryActivity activity, Spec spec) {
        mActivity = activity;
        if (mMyGestureListener == null) {
            mMyGestureListener = new MyGestureListener();
        }
        mGestureDetector = new LenovoOneGestureDetector(activity, mMyGestureListener);
        mScroller = new ScrollerHelper(activity);
        // The handler is bound to the GL root, so any work posted through it runs in step with GL
        // rendering.
        mHandler = new SynchronizedHandler(activity.getGLRoot());
        setSlotSpec(spec);
        mAlbumset_category_devider_line_margin_image = (int) mActivity.getResources().getDimension(R.dimen.albumset_category_devider_line_margin_image);
        mAlbumset_category_devider_line_height = (int) mActivity.getResources().getDimension(R.dimen.malbumset_category_devider_line_height);
        mAlbumset_category_label_margin_image = (int) mActivity.getResources().getDimension(R.dimen.albumset_category_label_margin_image);
        mAlbumsetPaddingTop = (int) mActivity.getResources().getDimension(R.dimen.albumset_padding_top);
        mAlbumsetPaddingTopMark = new ColorTexture(mActivity.getResources().getColor(R.color.default_background));
        mAlbumSetSlotBackground = new ColorTexture(mActivity.getResources().getColor(R.color.default_background));

        // The state on top of the stack at construction time is kept for the life of the view; the
        // cast in the finish-animation callbacks relies on it being an AlbumSetPage.
        mState = mActivity.getStateManager().getTopState();
        // The two "more" pages list the extra albums themselves, so they must not show another
        // "more" item.
        if (mState instanceof AlbumSetMorePage || mState instanceof AlbumSetAddMorePage) {
            mCanShowMoreAlbumItem = false;
        } else {
            mCanShowMoreAlbumItem = true;
        }
        if (mState instanceof AlbumSetAddPage || mActivity.isThirdAppCall()) {
            mIsAlbumSetAddPage = true;
        }
        // Overwrites the static OTHER_FOLDERS_IS_VISIBLE flag, which affects every instance of
        // this view.
        loadFolderVisibleStatus();
    }

    public void setGetContent(boolean isGetContent) {
        this.isGetContent = isGetContent;
    }

    /**
     * Registers the gesture detector for generic motion events (mouse buttons and wheel);
     * onDetachFromRoot unregisters it, so calls to these two have to be paired.
     */
    public void resume() {
        if (mActivity != null && mGestureDetector != null) {
            mActivity.registerConnectGenericMotionEventListener(mGestureDetector);
        }
    }

    /**
     * 设置是否展示添加item项
     */
    public void setShowAddItem(boolean show) {
        Log.i(TAG, "setShowAddItem, show = " + show);
        mCanShowAddItem = show;
    }

    /**
     * Pushes the current slot size and visible range straight away, so a renderer attached after
     * layout does not wait for the next change before it loads the right slots.
     */
    public void setSlotRenderer(AlbumSetSlotRenderer slotDrawer) {
        mRenderer = slotDrawer;
        if (mRenderer != null) {
            mRenderer.onSlotSizeChanged(mLayout.mSlotWidth, mLayout.mSlotHeight);
            mRenderer.onVisibleRangeChanged(getVisibleStart(), getVisibleEnd());
        }
    }

    /**
     * Out-of-range indices are ignored. Example: a slot spanning 1000 to 1300 in an 800 px tall
     * view gives (1000 + 1300 - 800) / 2 = 750, which puts the slot's centre at the view's centre;
     * setScrollPosition then clamps that value.
     */
    public void setCenterIndex(int index) {
        int slotCount = mLayout.mSlotCount;
        if (index < 0 || index >= slotCount) {
            return;
        }
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        int position = (rect.top + rect.bottom - getHeight()) / 2;
        setScrollPosition(position);
    }

    /**
     * Scrolls as little as possible to bring the slot fully on screen. Example: with a view 800
     * tall at scroll 500, a slot at 1200 to 1500 ends past 1300, so the position becomes 1500 -
     * 800 = 700.
     */
    public void makeSlotVisible(int index) {
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        int visibleBegin = mScrollY;
        int visibleLength = getHeight();
        int visibleEnd = visibleBegin + visibleLength;
        int slotBegin = rect.top;
        int slotEnd = rect.bottom;

        int position = visibleBegin;
        // A slot taller than the viewport cannot fit, so the scroll position is left as it is.
        if (visibleLength < slotEnd - slotBegin) {
            // Allow longer slot to keep the position
        } else if (slotBegin < visibleBegin) {
            position = slotBegin;
        } else if (slotEnd > visibleEnd) {
            position = slotEnd - visibleLength;
        }
        setScrollPosition(position);
    }

    /**
     * The scroller has to be moved as well, because render reads the scroller's position each
     * frame and would otherwise snap back to the old offset.
     */
    public void setScrollPosition(int position) {
        // Clamped to [0, scroll limit], so a negative value or a value past the end stops at an
        // edge.
        position = Utils.clamp(position, 0, mLayout.getScrollLimit());
        mScroller.setPosition(position);
        updateScrollPosition(position, false);
    }

    public void setSlotSpec(Spec spec) {
        mLayout.setSlotSpec(spec);
    }

    /**
     * The slots are drawn directly by the renderer, so this view accepts no child views.
     */
    @Override
    public void addComponent(GLView component) {
        throw new UnsupportedOperationException();
    }

    /**
     * The slot at the middle of the old visible range is computed before the resize and kept on
     * screen afterwards, so a rotation does not lose the user's place.
     */
    @Override
    protected void onLayout(
            boolean changed, int left, int top, int right, int bottom) {
        if (!changed) return;

        int slotIndex = (mLayout.getVisibleStart() + mLayout.getVisibleEnd()) / 2;
        mLayout.setSize(right - left, bottom - top);
        makeSlotVisible(slotIndex);

        if (mOverscrollEffect == OVERSCROLL_3D) {
            mPaper.setSize(right - left, bottom - top);
        }
        // The mark is half as tall as the top padding and as wide as the view.
        mAlbumsetPaddingTopMark.setSize(right - left, mAlbumsetPaddingTop / 2);
        mAlbumSetSlotBackground.setSize(right - left, bottom - top);

    }

    public void startScatteringAnimation(RelativePosition position) {
        // Each start method replaces any running slot animation. The redraw is requested only when
        // there are slots, because render would have nothing to animate otherwise.
        mAnimation = new ScatteringAnimation(position);
        mAnimation.start();
        if (mLayout.mSlotCount != 0) invalidate();
    }

    public void startRisingAnimation() {
        mAnimation = new RisingAnimation();
        mAnimation.start();
        if (mLayout.mSlotCount != 0) invalidate();
    }

    public void startMoveToOtherAnimation() {
        mAnimation = new MoveToOtherAnimation(this, mRenderer, mLayout);
        mAnimation.start();
        if (mLayout.mSlotCount != 0) invalidate();
    }

    public void startReorderAnimation() {
        mAnimation = new ReorderAnimation(this, mRenderer, mLayout);
        mAnimation.start();
        if (mLayout.mSlotCount != 0) invalidate();
    }

    /**
     * The force argument is ignored. The view, the layout and then the listener see the new
     * position in that order, so the listener reads a layout whose visible range is already up to
     * date.
     */
    private void updateScrollPosition(int position, boolean force) {
        mScrollY = position;
        mLayout.setScrollPosition(position);
        onScrollPositionChanged(position);
    }

    /**
     * mListener is dereferenced without a check, so setListener must be called before the first
     * scroll update; setSlotCount causes one.
     */
    protected void onScrollPositionChanged(int position) {
        int limit = mLayout.getScrollLimit();
        mListener.onScrollPositionChanged(position, limit);
    }

    public Rect getSlotRect(int slotIndex) {
        return mLayout.getSlotRect(slotIndex, new Rect());
    }

    /**
     * Every event is first offered to the right-click handler and to the gesture detector, and
     * only then checked for down and up. The return value true keeps the whole gesture sequence
     * coming to this view.
     */
    @Override
    protected boolean onTouch(MotionEvent event) {
        if (mUIListener != null) mUIListener.onUserInteraction();
        mMyGestureListener.onContextClick(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records whether a fling was still running before it is stopped, so the tap that
                // ends this touch can be ignored.
                mDownInScrolling = !mScroller.isFinished();
                mScroller.forceFinished();
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger lets the overscroll paper relax, and invalidate schedules the
                // frames for that.
                mPaper.onRelease();
                invalidate();
                break;
        }
        return true;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setAlbumsetFolderNameOnclickListener(AlbumsetFolderNameOnclickListener listener) {
        mAlbumsetFolderNameOnclickListener = listener;
    }

    public void setUserInteractionListener(UserInteractionListener listener) {
        mUIListener = listener;
    }

    /**
     * isDown makes onDown and onUp reach the Listener in pairs: onShowPress reports a press once,
     * and cancelDown reports its end at most once.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnContextClickListener {
        private boolean isDown;

        @Override
        public boolean onDown(MotionEvent e) {
            // Any touch down first asks the listener to dismiss an open dialog.
            mListener.onDialogDismiss();
            android.util.Log.d("tiaoshilenovoone", TAG + " onDown event:");
            return false;
        }

        @Override
        public void onShowPress(final MotionEvent e) {
            // The layout is read on the input thread while render changes it on the GL thread, so
            // the render thread is locked around the hit test, and the lock is released in
            // finally.
            GLRoot root = getGLRoot();
            root.lockRenderThread();
            isSingleTapUp = false;
            try {
                if (isDown) {
                    return;
                }
                int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY());
                if (index != INDEX_NONE) {
                    isDown = true;
                    mListener.onDown(index);
                }
            } finally {
                root.unlockRenderThread();
            }
        }

        /**
         * byLongPress tells the listener whether the press ended because it turned into a long
         * press.
         */
        private void cancelDown(boolean byLongPress) {
            if (!isDown) {
                return;
            }
            isDown = false;
            mListener.onUp(byLongPress);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            android.util.Log.d("tiaoshilenovoone", TAG + " onFling event:");
            cancelDown(false);
            // When the content fits on screen the scroll limit is 0 and the fling is not consumed.
            int overScrollLimit = mLayout.getScrollLimit();
            if (overScrollLimit == 0) return false;
            // The velocity is negated because a downward finger motion (positive velocityY) moves
            // the scroll position toward 0.
            mScroller.fling((int) -velocityY, 0, overScrollLimit);
            if (mUIListener != null) mUIListener.onUserInteractionBegin();
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            cancelDown(false);

            int overDistance = 0;
            // For generic motion events (such as a mouse wheel), the distance that getTestDistance
            // reports for this step is subtracted before the scroll is applied; when it reports 0,
            // the step is applied unchanged.
            if (AbstractGalleryActivity.dispatchingGenericMotionEvent) {
                int testOverDistance = mScroller.getTestDistance(Math.round(distanceY), 0, mLayout.getScrollLimit());
                android.util.Log.d("tiaoshilenovoone11", TAG + " onScroll event:" + e1.getAction() + "distanceY:" + distanceY + " mLayout.getScrollLimit():" + mLayout.getScrollLimit() + " testOverDistance:" + testOverDistance);
                if (testOverDistance != 0) {
                    overDistance = mScroller.startScroll(Math.round(distanceY - testOverDistance), 0, mLayout.getScrollLimit());
                } else {
                    overDistance = mScroller.startScroll(Math.round(distanceY), 0, mLayout.getScrollLimit());
                }
            } else {
                overDistance = mScroller.startScroll(Math.round(distanceY), 0, mLayout.getScrollLimit());
            }
            android.util.Log.d("tiaoshilenovoone11", "overDistance:" + overDistance);

            // A non-zero return from startScroll is the part of the step past an edge, and it
            // bends the paper instead of moving the content.
            if (mOverscrollEffect == OVERSCROLL_3D && overDistance != 0) {
                mPaper.overScroll(overDistance);
            }
            mListener.onScroll();
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press follows the same path as a mouse right click: both go through
            // isModelDay.
            isModelDay(e);
        }

        @Override
        public boolean onContextClick(MotionEvent e) {
            // Only a secondary-button click counts. The shared flag it sets makes the single tap
            // that follows be swallowed in onSingleTapUp, so a right click does not also open the
            // album.
            if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                if (!LenovoOneGestureDetector.mouseRightClick) {
                    LenovoOneGestureDetector.mouseRightClick = true;
                }
                isModelDay(e);
                Log.i("zlq--->" + this.getClass().getSimpleName(), "onContextClick" + "  鼠标右击事件");
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Consumes the tap that completes a right click and clears the flag for the next
            // click.
            if (LenovoOneGestureDetector.mouseRightClick) {
                LenovoOneGestureDetector.mouseRightClick = false;
                return true;
            }
            Log.i(TAG, "onSingleTapUp, mDownInScrolling = " + mDownInScrolling);
            cancelDown(false);
            // A tap that only stopped a running fling does nothing more.
            if (mDownInScrolling) return true;
            isSingleTapUp = true;
            int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY());
            Log.i(TAG, "onSingleTapUp, index = " + index);
            if (index != INDEX_NONE && index != -1) {
                final AlbumSetSlidingWindow.AlbumSetEntry entry = mRenderer.getmDataWindow().get(index);
                // In select mode, system folders and entries whose album system id is one of the
                // listed values cannot be selected; tapping them does nothing.
                if (mRenderer.inSelectModel()) {
                    if (!mRenderer.isSystemFolder(index)
                            && entry.album.getSystemId() != 9
                            && entry.album.getSystemId() != 5
                            && entry.album.getSystemId() != 8
                            && entry.album.getSystemId() != 7
                    ) {
                        mListener.onSingleTapUp(index);
                        final Path itemPath = mRenderer.getItemPath(index);
                        if (itemPath != null) {
                            // The selection state is read after the listener has handled the tap,
                            // and it picks the direction of the scale and alpha animation for that
                            // item's path.
                            if (mRenderer.isItemSelect(itemPath)) {
                                startSelectionAnimation(itemPath, false);
                            } else {
                                startSelectionAnimation(itemPath, true);
                            }
                        }
                    } else {
                        return true;
                    }
                } else {
                    mListener.onSingleTapUp(index);
                }
            }
            return true;
        }
    }

    /**
     * Doubles the length until it reaches the capacity and returns a new zero-filled array.
     * Example: a length of 16 and a capacity of 40 give 32 and then 64.
     */
    private static int[] expandIntArray(int array[], int capacity) {
        while (array.length < capacity) array = new int[array.length * 2];
        return array;
    }

    /**
     * Each frame advances all animations first, then clamps and applies the scroll, draws the
     * background, then the slots and labels in content coordinates, and finally invalidates again
     * if anything is still moving.
     */
    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);
        if (mRenderer == null) return;

        // Lets the renderer get ready before any slot is drawn in this frame.
        mRenderer.prepareDrawing();

        long animTime = AnimationTime.get();
        boolean more = mScroller.advanceAnimation(animTime);
        more |= mLayout.advanceAnimation(animTime);

        // currentX holds the scroll position from the previous frame and currentY the scroller's
        // new position; the edge check below compares the two.
        int currentX = mScrollY;
        int currentY = mScroller.getPosition();
        // clamp the scroller position
        if (currentY < 0) {
            mScroller.forceFinished();
            currentY = 0;
        } else if (currentY > mLayout.getScrollLimit()) {
            currentY = mLayout.getScrollLimit();
            mScroller.forceFinished();
        }
        // update the scroller position
        updateScrollPosition(currentY, false);
        boolean paperActive = false;
        if (mOverscrollEffect == OVERSCROLL_3D) {
            // Check if an edge is reached and notify mPaper if so.
            int newX = mScrollY;
            int limit = mLayout.getScrollLimit();

            // An edge is reached only in the frame in which the position arrives at 0 or at the
            // limit, so the paper gets one kick per arrival rather than one per frame. The
            // velocity is negated at the bottom edge so the paper bends the other way.
            if (currentX > 0 && newX == 0 || currentX < limit && newX == limit) {
                float v = mScroller.getCurrVelocity();
                if (newX == limit) v = -v;

                // getCurrVelocity() may return NaN.
                if (!Float.isNaN(v)) mPaper.edgeReached(v);
            }
            paperActive = mPaper.advanceAnimation();
        }
        more |= paperActive;

        // Slot animations are advanced once per frame here; renderItem only applies them.
        if (mAnimation != null) {
            more |= mAnimation.calculate(animTime);
        }
        if (mScaleAnimation != null) {
            more |= mScaleAnimation.isActive();
        }
        if (mUpHideFolderAnimation != null) {
            more |= mUpHideFolderAnimation.isActive();
        }
        // Drawn before the scroll translation, so the background does not move with the content.
        mAlbumSetSlotBackground.draw(canvas, 0, 0);
        canvas.translate(-mScrollX, -mScrollY);

        // Visible slots are drawn from the last to the first; mVisibleEnd is exclusive.
        for (int i = mLayout.mVisibleEnd - 1; i >= mLayout.mVisibleStart; --i) {
            if ((renderItem(canvas, i, 0, paperActive) & RENDER_MORE_FRAME) != 0) {
                more = true;
            }
        }

        // When there are no visible labels the start is -1, and the label >= 0 test stops the loop
        // at once.
        for (int label = mLayout.getVisibleLabelStart(); label >= 0 && label <= mLayout.getVisibleLabelEnd(); label++) {
            renderCategoryLabel(canvas, label, paperActive);
        }
        // The empty-state picture is drawn only when a category list was supplied but it holds no
        // slots at all.
        boolean isEmtpy = mLayout.getSlotCount() > 0 ? false : true;
        if (mLayout.mEntry != null && isEmtpy) {
            renderEmptyPic(canvas);
        }


        // Undoes the scroll translation, so whatever draws after this view is not offset.
        canvas.translate(mScrollX, mScrollY);

        if (more) invalidate();
        mMoreAnimation = more;
    }

    /**
     * For a category label, only a divider line for SMART categories is drawn here. While the
     * paper is active, the clipped top label is merely translated once the content has scrolled,
     * so the pinned label does not bend with the overscroll.
     */
    private int renderCategoryLabel(GLCanvas canvas, int labelIndex, boolean paperActive) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        Rect rect = mLayout.getLableRect(labelIndex);
        if (rect == null) {
            return 0;
        }
        if (paperActive) {
            int bottomIndex = mLayout.getVisibleEnd();
            int topIndex = mLayout.getLabelFirstSlotIndex(labelIndex);
            int height = mLayout.getSlotHeight();
            if (isClipLabel(labelIndex) && mScroller.getPosition() > 0) {
                canvas.translate(rect.left, rect.top, 0);
            } else {
                canvas.multiplyMatrix(mPaper.getTransformAlbumSet(rect, 0, bottomIndex, height), 0);
            }

        } else {
            canvas.translate(rect.left, rect.top, 0);
        }
        if (mLayout.getSubLayoutList() != null && mLayout.getSubLayoutList().size() > labelIndex) {
            AlbumSetCategoryEntry entry = mLayout.getSubLayoutList().get(labelIndex).mAlbumSetCategoryEntry;
            if (AlbumSetCategoryEntry.AlbumEntryType.SMART == entry.getAlbumEntryType()) {
                mRenderer.renderDividerLine(canvas, 0, rect.height() - mAlbumset_category_devider_line_margin_image, rect.width(), mAlbumset_category_devider_line_height);
            }
        }
        canvas.restore();
        return 0;
    }

    private int[] mRequestRenderSlots = new int[16];

    /**
     * The transform is chosen in order: the paper when an overscroll is active, otherwise the
     * running or force-played slot animation, otherwise a plain translate to the slot. Scale and
     * up-hide animations are then applied on top, and the slot is drawn only if the data window
     * holds it as active.
     */
    private int renderItem(GLCanvas canvas, int index, int pass, boolean paperActive) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        Rect rect = mLayout.getSlotRect(index, mTempRect);

        int renderRequestFlags = 0;
        int topIndex = mLayout.getVisibleEnd();
        Rect rect2 = mLayout.getSlotRect(index, mTempRect);
        if (paperActive) {
            canvas.multiplyMatrix(mPaper.getTransformAlbumSet(rect2, 0, topIndex, rect.height()), 0);
        } else {
            if (mAnimation != null && mAnimation.isActive()) {
                mAnimation.apply(canvas, index, rect);
            } else if (mAnimation != null && mAnimation.isForcePaly()) {
                mAnimation.apply(canvas, index, rect);
            } else {
                canvas.translate(rect.left, rect.top, 0);
            }
        }
        // The selection scale animation affects only the slot whose item path equals the
        // animation's selected path.
        if (mScaleAnimation != null
                && mRenderer.getItemPath(index) != null
                && mRenderer.getItemPath(index).equals(mScaleAnimation.getSelectPath())
                && mScaleAnimation.isActive()) {
            if (mRenderer.getmDataWindow().isActiveSlot(index)) {
                mScaleAnimation.apply(canvas, index, rect);
            }
        }
        // When the other folders are hidden, their slots are offset by a distance that grows with
        // their place after the start of the last category. Example: last category starting at
        // slot 20, slot 22, height 300, gap 10: itemOffset 3, offset 3 * 300 + 2 * 10 = 920.
        if (!OTHER_FOLDERS_IS_VISIBLE && mUpHideFolderAnimation != null && mUpHideFolderAnimation.isActive() && mRenderer.isOtherFolder(index) && mLayout.mSubListLayout.size() > 0) {
            int rectHeight = rect.bottom - rect.top;
            int rows = mLayout.mSubListLayout.size() - 1;
            int gap = mLayout.mSubListLayout.get(rows).mStartIndex;
            int itemOffset = (index - gap) + 1;
            int packTopOffset = itemOffset * rectHeight + (index - gap) * mLayout.mHeightSlotGap;
            mUpHideFolderAnimation.apply(canvas, index, packTopOffset);
        }
        if (OTHER_FOLDERS_IS_VISIBLE && mUpHideFolderAnimation != null && mUpHideFolderAnimation.isActive() && mLayout.mSubListLayout.size() > 0) {
            // When the folders are being shown, the whole layout is rebuilt on each pass while the
            // animation runs, so the slot positions follow the size of the category as it changes.
            mLayout.initLayoutParameters();
            if (mRenderer.isOtherFolder(index)) {
                int rectHeight = rect.bottom - rect.top;
                int size = mLayout.mSubListLayout.size();
                if (size > 0) {
                    int rows = mLayout.mSubListLayout.size() - 1;
                    int gap = mLayout.mSubListLayout.get(rows).mStartIndex;
                    int itemOffset = (index - gap) + 1;
                    int packTopOffset = itemOffset * rectHeight + (index - gap) * mLayout.mHeightSlotGap;
                    mUpHideFolderAnimation.apply(canvas, index, packTopOffset);
                }
            }
        }
        // Slots that the data window does not hold as active get only their transform and nothing
        // is drawn for them.
        if (mRenderer.getmDataWindow().isActiveSlot(index)) {
            renderRequestFlags |= mRenderer.renderAlbumsetSlot(canvas, index, pass, rect.right - rect.left, rect.bottom - rect.top, rect);
        }
        canvas.restore();
        return renderRequestFlags;
    }


    /*绘制空文件夹图片*/
    private void renderEmptyPic(GLCanvas canvas) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        Rect rect = new Rect(0, 0, mLayout.mWidth, mLayout.mHeight);
        mRenderer.renderEmptyPic(canvas, rect);
        canvas.restore();
    }

    /*绘制新增Item图片*/
    private void renderAddItem(GLCanvas canvas, int index, boolean clipped) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        if (clipped) {
            canvas.multiplyMatrix(
                    mPaper.getTransformNew(rect, index / 2, (mLayout.mSlotCount + 1) / 2, rect.height()), 0);
        } else {
            canvas.translate(rect.left, rect.top, 0);
        }
        if (mAnimation != null && mAnimation.isActive()) {
            mAnimation.apply(canvas, index, rect);
        }
        mRenderer.renderAdd(canvas, rect.right - rect.left, rect.bottom - rect.top);
        canvas.restore();
    }

    /**
     * get more entry. the entry maybe null
     */
    public AlbumSetSlidingWindow.AlbumSetEntry getMoreEntry(){
        return mRenderer.getmDataWindow().getMoreAlbumData();
    }

    /**
     * Draws the "more" tile at the slot after the last album, using the same transform choice as
     * renderItem. When the data window has no entry for it, nothing is drawn.
     */
    private int renderMoreItem(GLCanvas canvas, int index, boolean clipped) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        Rect rect = mLayout.getSlotRect(index, mTempRect);
        AlbumSetSlidingWindow.AlbumSetEntry entry = mRenderer.getmDataWindow().getMoreAlbumData();
        if (clipped) {
            canvas.multiplyMatrix(
                    mPaper.getTransformNew(rect, index / 2, (mLayout.mSlotCount + 1) / 2, rect.height()), 0);
        } else {
            if (mAnimation != null && mAnimation.isActive()) {
                mAnimation.apply(canvas, index, rect);
            } else if (mAnimation != null && mAnimation.isForcePaly()) {
                mAnimation.apply(canvas, index, rect);
            } else {
                canvas.translate(rect.left, rect.top, 0);
            }
        }

        if (entry == null) {
            Log.i(TAG, "entry = null!!");
            return 0;
        }
        mRenderer.renderMore(canvas, rect.right - rect.left, rect.bottom - rect.top);
        canvas.restore();
        return 0;
    }

    /**
     * Casts the state captured in the constructor, so this works only when that state was an
     * AlbumSetPage.
     */
    public void finishMoveFolderAnimation() {
        ((AlbumSetPage) mState).finishMoveFolderAnimation();
    }

    public void finishReorderAnimation() {
        ((AlbumSetPage) mState).finishReorderAnimation();
    }

    /**
     * mAnimation must already be set by one of the start methods.
     */
    public void setForcePlayAnimation(boolean forcePlay) {
        mAnimation.setForcePlay(forcePlay);
    }

    /**
     * Slides each entry from the rectangle of its srcIndex toward that of its desIndex over 1000
     * ms. The slot at index mSlotCount stands for the "more" entry, and entries without both
     * indices stay in place.
     */
    public static class ReorderAnimation extends SlotAnimation {


        private AlbumSetSlotRenderer mRenderer;
        private Layout mLayout;
        private AlbumSetSlotView mAlbumSetSlotView;

        public ReorderAnimation(AlbumSetSlotView albumSetSlotView, AlbumSetSlotRenderer renderer, Layout layout) {
            mRenderer = renderer;
            mLayout = layout;
            mAlbumSetSlotView = albumSetSlotView;
            setDuration(1000);
        }

        @Override
        public void apply(GLCanvas canvas, int index, Rect target) {
            Rect rect = mLayout.getSlotRect(index, new Rect());
            AlbumSetSlidingWindow.AlbumSetEntry entry = null;
            if (mLayout.mSlotCount == index) {
                entry = mRenderer.getmDataWindow().getMoreAlbumData();
            } else {
                entry = mRenderer.getmDataWindow().get(index);
            }

            if (entry == null) return;
            if (entry.srcIndex != -1 && entry.desIndex != -1) {
                int width = rect.right - rect.left;
                int height = rect.bottom - rect.top;

                Rect srcRect = mLayout.getSlotRect(entry.srcIndex, new Rect());
                Rect desRect = mLayout.getSlotRect(entry.desIndex, new Rect());

                float frontTargetX = srcRect.left;
                float toTargetX = desRect.left;
                // Interpolates from the source to the destination. Example: a source left of 0, a
                // destination left of 300 and progress 0.25 give 300 + (0 - 300) * 0.75 = 75.
                float left = toTargetX + (frontTargetX - toTargetX) * (1 - mProgress);

                float frontTargetY = srcRect.top;
                float toTargetY = desRect.top;
                float top = toTargetY + (frontTargetY - toTargetY) * (1 - mProgress);
                // Writes the moving rectangle back into the caller's target, so the renderer
                // receives the interpolated bounds.
                target.set((int) left, (int) top, (int) (left + width), (int) (top + height));
                canvas.translate(target.left, target.top, 0);
            } else {
                canvas.translate(rect.left, rect.top, 0);
            }
        }

        /**
         * Turns on force play so renderItem keeps applying the final offsets after the run ends,
         * and then notifies the page.
         */
        @Override
        public void onComplete() {
            setForcePlay(true);
            mAlbumSetSlotView.finishReorderAnimation();
        }
    }

    /**
     * Over 1000 ms, selected entries fly into the slot at index mSlotCount while that slot pulses.
     * Entries that are not selected or have no srcIndex are only translated to their own slot.
     */
    public static class MoveToOtherAnimation extends SlotAnimation {
        private AlbumSetSlotRenderer mRenderer;
        private Layout mLayout;
        private AlbumSetSlotView mAlbumSetSlotView;

        public MoveToOtherAnimation(AlbumSetSlotView albumSetSlotView, AlbumSetSlotRenderer renderer, Layout layout) {
            mRenderer = renderer;
            mLayout = layout;
            mAlbumSetSlotView = albumSetSlotView;
            setDuration(1000);
        }

        @Override
        public void apply(GLCanvas canvas, int index, Rect target) {
            Rect rect = mLayout.getSlotRect(index, new Rect());
            //添加item的动画
            if (mLayout.mSlotCount == index) {
                canvas.translate(rect.left + (rect.width() / 2),
                        rect.top + (rect.height() / 2), 0);
                if (mProgress < 0.5f) {//从大到小的缩放动画
                    canvas.scale(1 - mProgress, 1 - mProgress, 1);
                } else {//从小到大的缩放动画
                    canvas.scale(mProgress, mProgress, 1);
                }
                canvas.translate(-(rect.left + (rect.width() / 2)),
                        -(rect.top + (rect.height() / 2)), 0);
                canvas.translate(rect.left, rect.top, 0);
                return;
            }
            AlbumSetSlidingWindow.AlbumSetEntry entry = mRenderer.getmDataWindow().get(index);
            if (entry == null) return;
            if (entry.srcIndex != -1 && entry.isSelected) {
                int width = rect.right - rect.left;
                int height = rect.bottom - rect.top;

                Rect srcRect = mLayout.getSlotRect(entry.srcIndex, new Rect());
                Rect desRect = mLayout.getSlotRect(mLayout.mSlotCount, new Rect());

                float frontTargetX = srcRect.left;
                float toTargetX = desRect.left;
                float left = toTargetX + (frontTargetX - toTargetX) * (1 - mProgress);

                float frontTargetY = srcRect.top;
                float toTargetY = desRect.top;
                float top = toTargetY + (frontTargetY - toTargetY) * (1 - mProgress);
                target.set((int) left, (int) top, (int) (left + width), (int) (top + height));
                // Each moving tile shrinks toward the centre of the destination slot and fades out
                // at the same rate; at progress 0.6 both scale and alpha are 0.4.
                canvas.translate(desRect.left + (width / 2),
                        desRect.top + (height / 2), 0);
                canvas.scale(1 - mProgress, 1 - mProgress, 1);
                canvas.translate(-(desRect.left + (width / 2)),
                        -(desRect.top + (height / 2)), 0);
                canvas.setAlpha(1 - mProgress);
                canvas.translate(target.left, target.top, 0);

                // Once more than 90% of the run is done, the entry is flagged as moved.
                if (1 - mProgress < 0.1f) {//动画差不多快结束的时候，标记相册已经移走
                    entry.isMoved = true;
                }
            } else {
                canvas.translate(rect.left, rect.top, 0);
            }
        }

        @Override
        public void onComplete() {
            mAlbumSetSlotView.finishMoveFolderAnimation();
        }
    }

    /**
     * Tiles start at the given centre and move to their own slots, starting further back in depth
     * the higher their index (1000 units per index at progress 0) and fading in as progress rises.
     */
    public static class ScatteringAnimation extends SlotAnimation {
        private RelativePosition mCenter;
        private int PHOTO_DISTANCE = 1000;

        public ScatteringAnimation(RelativePosition center) {
            mCenter = center;
        }

        @Override
        public void apply(GLCanvas canvas, int index, Rect target) {
            canvas.translate(
                    (mCenter.getX() - target.centerX()) * (1 - mProgress),
                    (mCenter.getY() - target.centerY()) * (1 - mProgress),
                    index * PHOTO_DISTANCE * (1 - mProgress));
            canvas.setAlpha(mProgress);
        }
    }

    /**
     * Each slot starts 128 units deep on the z axis and comes forward to its place as progress
     * reaches 1.
     */
    public static class RisingAnimation extends SlotAnimation {
        private static final int RISING_DISTANCE = 128;

        @Override
        public void apply(GLCanvas canvas, int index, Rect target) {
            canvas.translate(0, 0, RISING_DISTANCE * (1 - mProgress));
        }
    }

    /**
     * A decelerate interpolator with factor 4 makes most of the motion happen early. The 1500 ms
     * default is overridden by subclasses that call setDuration again.
     */
    public static abstract class SlotAnimation extends Animation {
        protected float mProgress = 0f;
        private boolean mForcePlayAnimation = false;

        public SlotAnimation() {
            setInterpolator(new DecelerateInterpolator(4));
            setDuration(1500);
        }

        @Override
        protected void onCalculate(float progress) {
            mProgress = progress;
        }

        /**
         * When set, renderItem and renderMoreItem keep calling apply after the animation has
         * finished, so the final positions stay in effect.
         */
        public boolean isForcePaly() {
            return mForcePlayAnimation;
        }

        public void setForcePlay(boolean isForcePlay) {
            mForcePlayAnimation = isForcePlay;
        }

        public abstract void apply(GLCanvas canvas, int index, Rect target);
    }

    ///////////////////////////////////////////////////////////////////
    //////// Below sections are the inner classes for layout //////////
    ///////////////////////////////////////////////////////////////////
    public static class Spec {
        /**
         * -1 marks a field as unset. While slotWidth is -1, the slot size is derived from the
         * column counts and the view width.
         */
        public int slotWidth = -1;
        public int slotHeight = -1;
        public int slotHeightAdditional = 0;
        public int rowsLand = -1;
        public int rowsPort = -1;
        public int widthSlotGap = -1;
        public int heightSlotGap = -1;
        public int columnLand = -1;
        public int columnPort = -1;

        public int firstCategoryLabelHeight = -1;//第一个分组名称的高度
        public int categoryLabelHeight = -1; //分类label高
        public int categoryLineOffsetX = -1; //分割线离分类文件item左边距离
        public int categoryLineOffsetY = -1; //分割线在分类item上方距离
        /**
         * Applied on both the left and the right, so the usable width is the view width minus
         * twice this value.
         */
        public int marginLeft = -1;
    }

    //Item layout class, take charge of calculating every item's position
    public class Layout {
        private Spec mSpec;
        /**
         * View size in pixels, set by setSize; both are 0 until the first layout.
         */
        private int mWidth, mHeight;

        // The width and height of a slot.
        private int mSlotWidth, mSlotHeight;

        // The gap between slots
        private int mHeightSlotGap, mWidthSlotGap;

        private int mScrollPosition;
        private int mSlotCount;

        /**
         * Total height of all categories, including the label bands and the extra bottom padding.
         */
        private int mContentLength;
        private int mVisibleStart;
        private int mVisibleEnd;

        /**
         * Padding targets from initLayoutParameters: vertical gets paddings[1] and horizontal gets
         * paddings[0]; advanceAnimation steps both once per frame.
         */
        private IntegerAnimation mVerticalPadding = new IntegerAnimation();
        private IntegerAnimation mHorizontalPadding = new IntegerAnimation();

        /**
         * Height of the tab bar. Touches over this strip at the bottom of the view are ignored,
         * and the last category grows by this amount when the content would otherwise run under
         * it.
         */
        private int bottom_bar_height = 0;
        /**
         * Inclusive range of category indices on screen; -1 when there are no categories.
         */
        private int mVisibleLabelStart = 0;
        private int mVisibleLabelEnd = 0;
        private List<SubLayout> mSubListLayout;
        private int mFirstLableHeight = 0;  //第一个分类名称的高度
        private int mLabelHeight = 0;  //分类名称的高度
        /**
         * Reset to 0 on each layout pass. caculateSlotRange extends its end by one label height
         * only while this value is positive.
         */
        private int mDeltYoffset = 0;
        private List<AlbumSetCategoryEntry> mEntry;
        /**
         * Index of the category that holds the top of the viewport; isClipLabel compares against
         * it to find the pinned label.
         */
        private int clipIndex = -1;
        private int mUnitCount;
        /**
         * Position of the pinned label in content coordinates, kept current by updateTopLabelRect.
         */
        private Rect mTopLabelRect = new Rect();
        /**
         * Computed once, on the first getSlotLineIndex call, and kept afterwards.
         */
        private int mLineCount = -1;

        /**
         * The label heights come from the spec, and the bottom bar height from the tab_height
         * resource; the layout is rebuilt right away.
         */
        public void setSlotSpec(Spec spec) {
            mSpec = spec;
            bottom_bar_height = mActivity.getResources().getDimensionPixelSize(R.dimen.tab_height);

            mLabelHeight = spec.categoryLabelHeight;
            mFirstLableHeight = spec.firstCategoryLabelHeight;
            initLayoutParameters();
        }

        public int getSlotCount() {
            return mSlotCount;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getLabelHeight() {
            return mLabelHeight;
        }

        public int getFirstLableHeight() {
            return mFirstLableHeight;
        }

        public int getUnitCount() {
            return mUnitCount;
        }

        public List<SubLayout> getSubLayoutList() {
            return mSubListLayout;
        }

        //设置album个数
        public boolean setSlotCount(int slotCount, List<AlbumSetCategoryEntry> entry) {
            if (slotCount == mSlotCount && mEntry == entry) return false;
            if (mSlotCount != 0) {
                mHorizontalPadding.setEnabled(true);
                mVerticalPadding.setEnabled(true);
            }
            mSlotCount = slotCount;
            mEntry = entry;
            boolean changed = false;
            int oldX = mHorizontalPadding.getTarget();
            int oldY = mVerticalPadding.getTarget();
            initLayoutParameters();
            return oldY != mVerticalPadding.getTarget()
                    || oldX != mHorizontalPadding.getTarget() ? true : changed;
        }

        /**
         * When a visible label range exists, those categories are searched first. A slot outside
         * them falls back to the full scan over all categories.
         */
        public Rect getSlotRect(int slotIndex, Rect rect) {
            if (mSubListLayout != null && mSubListLayout.size() > 0) {
                if (mVisibleLabelStart >= 0) {
                    for (int label = mVisibleLabelStart; label <= mVisibleLabelEnd; label++) {
                        SubLayout subList = mSubListLayout.get(label);
                        if (subList.validSlotIndex(slotIndex)) {
                            subList.getSlotRect(slotIndex, rect);
                            return rect;
                        }
                    }
                }
                for (SubLayout subList : mSubListLayout) {
                    if (subList.validSlotIndex(slotIndex)) {
                        subList.getSlotRect(slotIndex, rect);
                        return rect;
                    }
                }
            }
            // An index that belongs to no category leaves the caller's rect unchanged.
            return rect;
        }


        public int getSlotWidth() {
            return mSlotWidth;
        }

        public int getSlotHeight() {
            return mSlotHeight;
        }

        public int getHeightSlotGap() {
            return mHeightSlotGap;
        }

        public int getWidthSlotGap() {
            return mWidthSlotGap;
        }

        public int getVisibleLabelStart() {
            return mVisibleLabelStart;
        }

        public int getVisibleLabelEnd() {
            return mVisibleLabelEnd;
        }

        public int getLineCount() {
            return mLineCount;
        }

        public int getMarginLeft() {
            return mSpec.marginLeft;
        }

        /**
         * Counts one line per slot, because the offset is divided by 1. Example: categories of 4
         * and 3 slots, with slot 5 in the second (starting at 4), give 4 + 1 = 5. The first call
         * also stores the total in mLineCount, here 7.
         */
        public int getSlotLineIndex(int slotIndex) {
            int index = -1;
            int preLineCount = 0;
            for (SubLayout layout : mSubListLayout) {
                if (layout.validSlotIndex(slotIndex)) {
                    index = preLineCount + (int) Math.floor((float) (slotIndex - layout.getStartIndex()) / 1f);
                    if (mLineCount > -1) {
                        break;
                    }
                }
                preLineCount += (int) Math.ceil((float) layout.getSlotCount() / 1f);
            }
            if (mLineCount < 0) {
                mLineCount = preLineCount;
            }

            return index < 0 ? 0 : index;
        }

        /**
         * The column count is (available + gap) / (slotWidth + gap), at least 1. Example: width
         * 1080, margin 40, gap 20 and slot 320 give available 1000 and 1020 / 340 = 3 columns.
         * Each category is then stacked below the last, and the previous category's end index
         * becomes the start reference of the next.
         */
        private void initLayoutParameters(int measureWidth, int measureHeight, int slotWidth, int slotHeight, int[] paddings) {
            int availableSpace = mWidth - mSpec.marginLeft - mSpec.marginLeft;
            int columnCount = (availableSpace + mWidthSlotGap) / (slotWidth + mWidthSlotGap);
            columnCount = columnCount == 0 ? 1 : columnCount;
            this.mUnitCount = columnCount;
            int unitCount = mUnitCount;
            unitCount = Math.min(unitCount, mSlotCount);

            // The content size used for paddings[0] is computed from slot heights and the row gap.
            int slotContentWidth = slotHeight * unitCount + (unitCount - 1) * mHeightSlotGap;
            paddings[0] = (measureHeight - slotContentWidth) / 2;

            mContentLength = 0;
            mDeltYoffset = 0;
            if (mEntry != null && !mEntry.isEmpty()) {
                mSubListLayout = new ArrayList<SubLayout>(mEntry.size());
                int slotStartIndex = -1;
                int layoutIndex = 0;
                for (int i = 0; i < mEntry.size(); i++) {
                    AlbumSetCategoryEntry entry = mEntry.get(i);
                    SubLayout subLayout = new SubLayout(mActivity, mContentLength, entry, this, slotStartIndex, layoutIndex, i, mEntry);
                    int categoryLayoutContentLength = subLayout.getContentLength();
                    Log.d(TAG, "categoryLayoutContentLength " + categoryLayoutContentLength);
                    slotStartIndex = subLayout.getEndIndex();
                    mSubListLayout.add(subLayout);
                    mContentLength += categoryLayoutContentLength;
                    //底部增加边距
                    if (layoutIndex == mEntry.size() - 1) {
                        int bottomLocation = mContentLength + mSlotHeight + mHeightSlotGap;
                        if (bottomLocation > mHeight - bottom_bar_height) {
                            subLayout.updateContentLength(bottom_bar_height);
                            mContentLength = mContentLength + bottom_bar_height;
                        }
                    }

                    layoutIndex++;
                }
                // After the content shrinks, the scroll position is pulled back so the view ends
                // at the content's end, or returns to 0 when everything fits.
                if (mScrollPosition + mHeight >= mContentLength) {
                    if (mContentLength <= mHeight) {
                        mScrollPosition = 0;
                    } else {
                        mScrollPosition = mContentLength - mHeight;
                        if (mScrollPosition < 0) {
                            mScrollPosition = 0;
                        }
                    }
                }
            } else if (mSubListLayout != null) {
                mSubListLayout.clear();
            }
            // Never negative; when the content is longer than the width, it is 0.
            paddings[1] = Math.max(0, (measureWidth - mContentLength) / 2);
        }

        /**
         * With a fixed slotWidth in the spec, the spec sizes are used directly. Otherwise the
         * width comes from the column count: 1080 wide in portrait with 3 columns, a margin of 40
         * and a gap of 20 gives (1000 - 40) / 3 = 320, and a height of round(320 * 1.27) = 406.
         */
        private void initLayoutParameters() {
            if (mSpec.slotWidth != -1) {
                mWidthSlotGap = mSpec.widthSlotGap;
                mHeightSlotGap = mSpec.heightSlotGap;
                mSlotWidth = mSpec.slotWidth;
                mSlotHeight = mSpec.slotHeight;
            } else {
                int availableSpace = mWidth - mSpec.marginLeft - mSpec.marginLeft;
                int columnCount = mWidth > mHeight
                        ? mSpec.columnLand
                        : mSpec.columnPort;
                mWidthSlotGap = mSpec.widthSlotGap;
                mHeightSlotGap = mSpec.heightSlotGap;

                // Never below 1 px, even when the margins and gaps use up all the width.
                mSlotWidth = Math.max(1, (availableSpace - (columnCount - 1) * mWidthSlotGap) / columnCount);
                mSlotHeight = Math.round(mSlotWidth * 1.27f);
            }

            // The renderer hears about the new slot size before the categories are rebuilt, so it
            // can resize its textures in step.
            if (mRenderer != null) {
                mRenderer.onSlotSizeChanged(mSlotWidth, mSlotHeight);
            }
            int paddings[] = new int[2];
            initLayoutParameters(mWidth, mHeight, mSlotWidth, mSlotHeight, paddings);
            mVerticalPadding.startAnimateTo(paddings[1]);
            mHorizontalPadding.startAnimateTo(paddings[0]);
            updateVisibleSlotRange();
        }

        /**
         * Called from onLayout. The view size decides the column count, so every category is
         * rebuilt.
         */
        public void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            initLayoutParameters();
        }

        /**
         * Binary search over the stacked categories finds the non-empty one containing the top
         * edge pos, then a walk forward finds the one containing the bottom edge. Example:
         * categories at 0 to 1000 and 1000 to 2000, with pos 800 and height 800, end at 1600;
         * slots run from the first category's start range to the second's end range, and labels 0
         * to 1.
         */
        private void caculateSlotRange(int pos) {
            Log.d("pianzisiguangguang", "position:" + pos);
            int start = pos;
            int end = pos + mHeight + (mDeltYoffset > 0 ? getLabelHeight() : 0);
            Log.d("pianzisiguangguang", "endPosition:" + end + " mContentLength:" + mContentLength + " mHeight:" + mHeight + " mDeltYoffset:" + mDeltYoffset + " getLabelHeight():" + getLabelHeight());
            // The bottom edge never runs past the content, so the last category always contains it
            // when the content is shorter than the view.
            if (end >= mContentLength) {
                end = mContentLength;
            }


            int labelIndex = -1;
            int slotStart = 0;
            boolean lastItemVisiable = false;
            int low = 0;
            int high = mSubListLayout.size() - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                SubLayout subLayout = mSubListLayout.get(mid);
                // An empty category that spans pos does not stop the search; pos is not above it,
                // so the search moves to later categories.
                if (subLayout.inLayout(pos) && !subLayout.isEmpty()) {
                    slotStart = subLayout.getStartRange(pos);
                    labelIndex = subLayout.getLayoutIndex();
                    clipIndex = labelIndex;
                    lastItemVisiable = true;
                    break;
                }

                if (subLayout.isAboveLayout(pos)) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
            int slotEnd = 0;
            int labelEnd = -1;
            // No non-empty category holds the top edge, so the previous visible ranges are kept.
            if (labelIndex < 0 || mSubListLayout.size() <= 0) {
                return;
            }
            SubLayout subLayout = mSubListLayout.get(labelIndex);
            int tempEnd = end - mDeltYoffset;
            int iterLevel = labelIndex;
            do {
                if (subLayout.inLayout(tempEnd)) {
                    slotEnd = subLayout.getEndRange(tempEnd);
                    labelEnd = subLayout.getLayoutIndex();
                    break;
                }
                iterLevel++;
                if (labelEnd >= mSubListLayout.size()) {
                    if (lastItemVisiable) {
                        slotEnd = subLayout.getEndIndex();
                        labelEnd = subLayout.getLayoutIndex();
                    }
                } else {
                    subLayout = mSubListLayout.get(iterLevel);
                }
            } while (iterLevel < mSubListLayout.size());
            // getEndRange gives an inclusive index, so 1 is added to make the slot range
            // end-exclusive, as render expects.
            updateVisibleRange(slotStart, slotEnd + 1, labelIndex, labelEnd);
        }

        private void updateVisibleRange(int slotStart, int slotEnd, int labelStart, int labelEnd) {
            Log.i(TAG, "slot range [" + slotStart + "-" + slotEnd + "]  lable range [" + labelStart + "-" + labelEnd + "] positon :" + mScrollPosition);
            setVisibleLabelRange(labelStart, labelEnd);
            setVisibleRange(slotStart, slotEnd);
        }

        /**
         * With no categories, the slot count and all ranges are set to 0 or -1, so render and the
         * hit tests have nothing to visit.
         */
        private void updateVisibleSlotRange() {
            int position = mScrollPosition;
            if (mSubListLayout == null || mSubListLayout.isEmpty()) {
                mSlotCount = 0;
                mVisibleLabelStart = mVisibleLabelEnd = -1;
                mVisibleStart = mVisibleEnd = -1;
                return;
            }
            caculateSlotRange(position);
        }

        // positon: the vertical position in pixels
        public void setScrollPosition(int position) {
            // An unchanged position skips the range search, which render would otherwise repeat
            // every frame.
            if (mScrollPosition == position) return;
            mScrollPosition = position;
            updateVisibleSlotRange();
        }

        /**
         * An empty or reversed range collapses to 0..0. The renderer is told only about real
         * changes, since that call can start loading content.
         */
        private void setVisibleRange(int start, int end) {
            if (start == mVisibleStart && end == mVisibleEnd) return;
            if (start < end) {
                mVisibleStart = start;
                mVisibleEnd = end;
            } else {
                mVisibleStart = mVisibleEnd = 0;
            }
            if (mRenderer != null) {
                mRenderer.onVisibleRangeChanged(mVisibleStart, mVisibleEnd);
            }
        }

        /**
         * The pinned label rect is updated before the early return, because it has to follow every
         * scroll even when the label range stays the same.
         */
        protected void setVisibleLabelRange(int labelStart, int labelEnd) {
            updateTopLabelRect(labelStart, labelEnd);
            if (labelStart == mVisibleLabelStart && labelEnd == mVisibleLabelEnd) return;
            if (labelStart <= labelEnd) {
                mVisibleLabelStart = labelStart;
                mVisibleLabelEnd = labelEnd;
            } else {
                mVisibleLabelStart = mVisibleLabelEnd = 0;
            }
        }

        public Rect getLableRect(int labelIndex) {
            if (mSubListLayout != null && mSubListLayout.size() > labelIndex)
                return mSubListLayout.get(labelIndex).getLabelRect();
            return null;
        }

        public int getLabelFirstSlotIndex(int labelIndex) {
            return mSubListLayout.get(labelIndex).getStartIndex();
        }

        /**
         * Pins the first visible label to the top of the viewport and lets the next label push it
         * up. Example: label height 100, scroll 500 and next label top 560 make the pinned bottom
         * 600, which overlaps by 40, so the rect becomes 460 to 560.
         */
        private void updateTopLabelRect(int labelIndexStart, int labelIndexEnd) {
            int labelStart = labelIndexStart;
            int labelEnd = labelIndexEnd;
            if (labelIndexStart >= 0) {
                Rect firstRect = getLableRect(labelStart);
                if (firstRect == null) {
                    Log.e(TAG, "updateTopLabelRect firstRect is null");
                    return;
                }
                mTopLabelRect.set(firstRect);
                // Label 0 stays where it is until the scroll reaches its top; any later first
                // label is always pinned.
                if (labelStart > 0 || labelStart == 0 && mScrollPosition >= firstRect.top) {
                    mTopLabelRect.set(firstRect.left, mScrollPosition, firstRect.left + firstRect.width(), mScrollPosition + firstRect.height());
                }
                if (labelStart == labelEnd) return;
                Rect secondRect = getLableRect(labelStart + 1);
                if (secondRect.top < mTopLabelRect.bottom) {
                    int deltaH = mTopLabelRect.bottom - secondRect.top;
                    mTopLabelRect.set(firstRect.left, mScrollPosition - deltaH, firstRect.left + firstRect.width(), secondRect.top);
                }
            }
        }

        public int getVisibleStart() {
            return mVisibleStart;
        }

        public int getVisibleEnd() {
            return mVisibleEnd;
        }

        /**
         * @return the clipIndex
         */
        public int getClipIndex() {
            return clipIndex;
        }

        public Rect getTobLabeRect() {
            return mTopLabelRect;
        }

        /**
         * Converts view coordinates to a global slot index, or -1. The column is counted from the
         * left margin, and y is shifted by the scroll position. Only categories inside the visible
         * label range are searched.
         */
        public int getSlotIndexByPosition(float x, float y) {
            // Touches on the bottom bar are ignored unless this is the add page
            if (y <= mHeight && !mIsAlbumSetAddPage && y >= mHeight - bottom_bar_height) {
                return -1;
            }
            int absoluteX = Math.round(x) + 0;
            int absoluteY = Math.round(y) + mScrollPosition;
            // Example: x 700, margin 40, slot 320 and gap 20 give column (700 - 40) / 340 = 1. The
            // row here counts from the top of the content and is compared only with the trash row.
            int column = (absoluteX - getMarginLeft()) / (mSlotWidth + mWidthSlotGap);
            int row = absoluteY / (mSlotHeight + mHeightSlotGap);

            // The trash index is shifted by 1 and turned into a 1-based row. Example: trash index
            // 5 with 3 columns gives 6 / 3 + 1 = 3, and rows after that row are resolved through
            // getEmptyDefaultPageIndex.
            int trashCanSlotIndex = mRenderer.getmDataWindow().getTrashCanIndex();
            if (trashCanSlotIndex > -1) {
                trashCanSlotIndex++;
            }
            int trashRowId = -1 == trashCanSlotIndex ? -1 : trashCanSlotIndex / getUnitCount() + 1;
            Log.d("tiantiannianzheni", "trashCanSlotIndex:" + trashCanSlotIndex + " trashRowId:" + trashRowId);
            // A touch to the right of the last column hits no slot.
            if (column >= getUnitCount()) {
                return -1;
            }

            if (mSubListLayout != null) {
                int start = getVisibleLabelStart();
                int end = getVisibleLabelEnd();
                if (start < 0 || end < 0) return -1;
                for (int i = start; i <= end; i++) {
                    if (mSubListLayout.size() <= i) {
                        return -1;
                    }
                    SubLayout subLayout = mSubListLayout.get(i);
                    if (subLayout.contain(absoluteX, absoluteY, i)) {
                        // While the other folders are hidden, touches in the OTHER category do not
                        // resolve to a slot.
                        if (!OTHER_FOLDERS_IS_VISIBLE && AlbumSetCategoryEntry.AlbumEntryType.OTHER == subLayout.mAlbumSetCategoryEntry.getAlbumEntryType()) {
                            return -1;
                        }
                        int index = -1;
                        //点击回收站下面的item不响应
                        Log.d("tiantiannianzheni", "rowIdx:" + row + " trashRowId:" + trashRowId);
                        if (row > trashRowId && trashRowId != -1) {
                            index = subLayout.getEmptyDefaultPageIndex(absoluteX, absoluteY);
                            Log.d("tiantiannianzheni", "aaa index:" + index);
                        } else {
                            index = subLayout.getIndex(column, absoluteY);
                        }
                        // In select mode, a tap on the folder name of a custom album notifies the
                        // folder-name listener, and its index is still returned for the normal tap
                        // handling.
                        if (mRenderer.inSelectModel() && (AlbumSetCategoryEntry.AlbumEntryType.CUSTOM == subLayout.mAlbumSetCategoryEntry.getAlbumEntryType()) && index < mSlotCount && index != -1) {
                            AlbumSetSlidingWindow.AlbumSetEntry entry = mRenderer.getmDataWindow().get(index);
                            if (subLayout.isInFolderNameRegin(absoluteX, absoluteY, entry.folderNameRect)) {
                                mAlbumsetFolderNameOnclickListener.onClicked(entry, index);
                            }
                        }
                        // Indices past the album count (the add or more tiles) are reported as -1.
                        return index < mSlotCount ? index : -1;
                    }
                }
            }
            return -1;
        }

        /**
         * The label height is added, so the last row can scroll out from under the pinned label.
         * Example: content 3000, label 100 and view 1920 give 1180; content that fits gives 0.
         */
        public int getScrollLimit() {
            int limit = mContentLength + mLabelHeight - mHeight;
            return limit <= 0 ? 0 : limit;
        }

        /**
         * Steps both padding animations and returns true while either still needs frames.
         */
        public boolean advanceAnimation(long currentTimeMillis) {
            boolean more = mVerticalPadding.calculate(currentTimeMillis);
            more |= mHorizontalPadding.calculate(currentTimeMillis);
            return more;
        }


        /**
         * One category's block: its label rect followed by rows of mUnitCount slots, covering the
         * global slot indices mStartIndex to mEndIndex inclusive and the content positions
         * mStartPosition to mEndPosition. It also keeps a selection set for its slots.
         */
        private class SubLayout {
            private int mSlotHeightGap;
            private int mSlotWidthGap;
            private int mSlotWidth;
            private int mSlotHeight;
            private int mYOffSet = 0;
            private int mUnitCount;
            private static final String TAG = "GridLayout";
            private final int mSlotCount;
            private final int mStartIndex;
            private final int mEndIndex;
            private int mEndPosition;
            private final int mStartPosition;
            private int mContentLength;
            private Rect mContentRect;
            private Rect mLabelRect;
            private final int mLayouIndex;
            private final AlbumSetCategoryEntry mAlbumSetCategoryEntry;
            private Rect mBigModeFirstIndexRect;
            private AbstractGalleryActivity mActivity;
            private boolean canBigMode;
            private Layout mParent;
            private Set<Integer> mSelectedSlot;
            private volatile boolean isSelectAll;
            private volatile boolean mInverseSelection;
            public int mIndexInEntryList;
            public int mEntryListSize;

            /**
             * Global numbering continues from the previous category: a previous end of 5 and a
             * count of 4 give indices 6 to 9. An empty category gets -1 for both ends.
             */
            SubLayout(AbstractGalleryActivity activity, int startPosition, AlbumSetCategoryEntry entry, Layout parent, int slotStartIndex, int labelIndex, int entryIndex, List<AlbumSetCategoryEntry> entrys) {
                Log.d("pianzisiguangguang", "SubLayout" +
                        " startPosition:" + startPosition +
                        " slotStartIndex:" + slotStartIndex +
                        " mSlotCount:" + entry.getCount());
                mActivity = activity;
                mStartPosition = startPosition;
                mAlbumSetCategoryEntry = entry;
                mParent = parent;
                mSlotCount = entry.getCount();
                mIndexInEntryList = entryIndex;
                mEntryListSize = entrys.size();
                if (mSlotCount <= 0) {
                    mStartIndex = -1;
                    mEndIndex = -1;
                } else {
                    mStartIndex = slotStartIndex + 1;
                    mEndIndex = (slotStartIndex + mSlotCount);
                }
                mLayouIndex = labelIndex;
                mSelectedSlot = new HashSet<Integer>();
                initLayoutParameters();
            }

            /**
             * The first label takes the spec's first-label height and every other label a fixed 42
             * dp. The row count rounds up: 7 slots in 3 columns give 3 rows, so the content is 3 *
             * 406 + 2 * 20 plus the label height.
             */
            private void initLayoutParameters() {
                if (mLayouIndex == 0) {
                    mLabelRect =
                            new Rect(0,
                                    mStartPosition + mYOffSet,
                                    mParent.getWidth(),
                                    mStartPosition + mYOffSet + mParent.getFirstLableHeight());
                } else {
                    mLabelRect =
                            new Rect(0,
                                    mStartPosition + mYOffSet,
                                    mParent.getWidth(),
                                    mStartPosition + mYOffSet + GalleryUtils.dp2px(mActivity, 42));
                }
                mSlotWidth = mParent.getSlotWidth();
                mSlotHeight = mParent.getSlotHeight();
                mSlotWidthGap = mParent.getWidthSlotGap();
                mSlotHeightGap = mParent.getHeightSlotGap();

                mUnitCount = mParent.getUnitCount();
                int layoutHeight = (mSlotCount + mUnitCount - 1) / mUnitCount;
                mContentLength = layoutHeight * mSlotHeight + (layoutHeight - 1) * mSlotHeightGap + mLabelRect.height() + mYOffSet;
                mEndPosition = mStartPosition + mContentLength;
                mContentRect = new Rect(mParent.getMarginLeft(), mStartPosition, mParent.getWidth() - mParent.getMarginLeft(), mEndPosition);
            }

            /**
             * Example: start 6, slot 10 and 3 columns give offset 4, row 1, column 1, so x =
             * margin + (width + gap) and y = label bottom + (height + gap).
             */
            public Rect getSlotRect(int slotIndex, Rect rect) {
                int slotOffset = slotIndex - mStartIndex;
                int unitCount = mUnitCount;
                int row = slotOffset / unitCount;
                int column = slotOffset - row * unitCount; // 为了第二行重新开始
                int x = mParent.getMarginLeft() + mSlotWidth * column;
                if (slotOffset != 0) {
                    x = mParent.getMarginLeft() + column * (mSlotWidth + mSlotWidthGap);
                }
                int y = mLabelRect.bottom + row * (mSlotHeight + mSlotHeightGap);
                rect.set(x, y, x + mSlotWidth, y + mSlotHeight);
                return rect;
            }

            public int getContentLength() {
                return mContentLength;
            }

            public int getSlotCount() {
                return mSlotCount;
            }

            public int getStartIndex() {
                return mStartIndex;
            }

            public int getEndPosition() {
                return mEndPosition;
            }

            public int getEndIndex() {
                return mEndIndex;
            }

            /**
             * Converts a content position into the first slot of the row at that position.
             * Positions above the first row give mStartIndex, and each full row of height plus gap
             * adds one unit count of slots.
             */
            public int getStartRange(int pos) {
                pos = pos - mStartPosition - mParent.getLabelHeight() - mYOffSet;
                pos = pos <= 0 ? 0 : pos - 1;
                pos = Math.max(0, pos / (mParent.getSlotHeight() + mSlotHeightGap) *
                        mParent.getUnitCount());
                return mStartIndex + pos;
            }

            /**
             * Gives the last slot index of the row at that position, capped at mEndIndex. A
             * position still inside the label gives mStartIndex - 1, so no slot of this category
             * is counted.
             */
            public int getEndRange(int pos) {
                Log.d("pianzisiguangguang", "getEndRange endPosition:" + pos);
                int rowIndex = 0;
                pos = pos - mStartPosition - mParent.getLabelHeight() - mYOffSet;
                if (pos <= 0) return mStartIndex - 1;
                rowIndex = (pos + mSlotHeightGap - 1) / (mParent.getSlotHeight() + mSlotHeightGap);
                rowIndex += 1;
                int endIndex = Math.min(mEndIndex, mStartIndex + rowIndex * mParent.getUnitCount());
                Log.d("pianzisiguangguang", "getEndRange mEndIndex:" + mEndIndex + " end:" + endIndex + " mParent.getUnitCount():" + mParent.getUnitCount() + " endRow:" + rowIndex + " mStartIndex:" + mStartIndex);
                return endIndex;
            }

            public boolean isLableRegin(int absoluteX, int absoluteY) {
                return mLabelRect.contains(absoluteX, absoluteY);
            }

            public boolean isInFolderNameRegin(int absoluteX, int absoluteY, Rect folderNameRect) {
                return folderNameRect.contains(absoluteX, absoluteY);
            }

            /**
             * A touch inside the block counts only when it is not on this category's label and,
             * when this is the clipped category, not on the pinned top label either.
             */
            public boolean contain(int absoluteX, int absoluteY, int labelIndex) {
                if (mContentRect.contains(absoluteX, absoluteY)) {
                    boolean isClipLabel = isClipLabel(labelIndex);
                    if (isClipLabel) {
                        isClipLabel = mLayout.getTobLabeRect().contains(absoluteX, absoluteY);
                    }
                    if (isLableRegin(absoluteX, absoluteY) || isClipLabel) {
                        if (mAlbumSetCategoryEntry.getAlbumEntryType() == AlbumSetCategoryEntry.AlbumEntryType.OTHER && isSingleTapUp) {
                            Log.i(TAG, "other Lable is onclik OTHER_FOLDERS_IS_VISIBLE=" + OTHER_FOLDERS_IS_VISIBLE);
                        }
                        return false;
                    }
                    return true;
                }
                return false;
            }

            public boolean inBigRect(int absoluteX, int absoluteY) {
                if (absoluteX <= 1) {
                    return mBigModeFirstIndexRect.contains(absoluteX, absoluteY);
                }
                return false;
            }


            /**
             * Turns a column and content y into a global index. The SMART category is measured in
             * rows of the trash area height and answers only in its first row, always with its
             * first slot, except on the add page or when picking content.
             */
            public int getIndex(int column, int absoluteY) {
                int row = 0;
                int y = absoluteY - mLabelRect.bottom;
                row = y / (mParent.getSlotHeight() + mParent.getHeightSlotGap());
                if (mAlbumSetCategoryEntry.getAlbumEntryType() != null && mAlbumSetCategoryEntry.getAlbumEntryType() == AlbumSetCategoryEntry.AlbumEntryType.SMART) {
                    row = y / mActivity.getDimens(R.dimen.trash_area_height);
                }
                Log.i(AlbumSetSlotView.TAG, " ==== absoluteY ==  " + y + "   trash_area_height == " + mActivity.getDimens(R.dimen.trash_area_height));
                int index = row * mParent.getUnitCount() + column;

                if (mAlbumSetCategoryEntry != null && mAlbumSetCategoryEntry.getAlbumEntryType() == AlbumSetCategoryEntry.AlbumEntryType.SMART) {
                    // Any column of the first row of the SMART category maps to its first slot,
                    // because index is reset to 0 before the start index is added.
                    if (index >= mParent.getUnitCount()) return -1;
                    index = 0;
                    //添加页面或get content时不能进入回收站
                    if (mActivity.getStateManager().getTopState() instanceof AlbumSetAddPage) {
                        return -1;
                    }
                    if(isGetContent){
                        ToastUtil.showToast(mActivity, mActivity.getString(R.string.does_not_support_entry));
                        return -1;
                    }
                } else {
                    if (index >= mSlotCount) return -1;
                }
                index += mStartIndex;
                return index;
            }

            /**
             * The hit box starts at the trash slot's top-left corner, is as wide as the screen and
             * 28 dp tall; a touch outside it gives -1.
             */
            public int getEmptyDefaultPageIndex(int absoluteX, int absoluteY) {
                int trashCanSlotIndex = mRenderer.getmDataWindow().getTrashCanIndex();
                Rect Rect = getSlotRect(trashCanSlotIndex, new Rect());
                int trashItemX = Rect.centerX() - (Rect.width() / 2);
                int trashItemY = Rect.centerY() - (Rect.height() / 2);
                int width = mActivity.getResources().getDisplayMetrics().widthPixels;
                int height = (int) (28 * mActivity.getResources().getDisplayMetrics().density);
                if (absoluteX <= trashItemX || absoluteX >= (trashItemX + width) || absoluteY <= trashItemY || absoluteY >= (trashItemY + height)) {
                    return -1;
                }
                return trashCanSlotIndex;
            }

            public int getLayoutIndex() {
                return mLayouIndex;
            }

            public Rect getLabelRect() {
                return mLabelRect;
            }

            public int getStartPosition() {
                return mStartPosition;
            }

            /**
             * Both ends are inclusive, so a position on the boundary between two categories falls
             * inside both.
             */
            public boolean inLayout(int scrollPosition) {
                return (scrollPosition >= mStartPosition) && (scrollPosition <= mEndPosition);
            }

            public boolean isAboveLayout(int scrollPosition) {
                return scrollPosition < mStartPosition;
            }

            public boolean isBelowLayout(int scrollPosition) {
                return scrollPosition > mEndPosition;
            }

            public boolean validSlotIndex(int index) {
                return index >= mStartIndex && index <= mEndIndex;
            }

            /**
             * Grows the block by delta and moves its end position. The content rect becomes full
             * width here, without the side margins.
             */
            public void updateContentLength(int delta) {
                mContentLength = mContentLength + delta;
                mEndPosition = mContentLength + mStartPosition;
                mContentRect.set(0, mStartPosition, mParent.getWidth(), mEndPosition);
            }

            /**
             * Toggles membership. In inverse mode the set lists exclusions, so emptying it means
             * all slots are selected, and filling it clears everything; in normal mode a full set
             * switches to select-all.
             */
            public void select(int slotIndex) {
                if (slotIndex < mStartIndex || slotIndex > mEndIndex) {
                    Log.e(TAG, "invalidate slot index " + slotIndex + " valide index: [" + mStartIndex + "-" + mEndIndex + "]");
                    return;
                }
                Integer integer = slotIndex;
                boolean selected = mSelectedSlot.contains(integer) ? false : true;
                if (selected) {
                    mSelectedSlot.add(integer);
                } else {
                    mSelectedSlot.remove(integer);
                }

                int size = mSelectedSlot.size();
                if (mInverseSelection) {
                    if (size == 0) {
                        updateSelctAll(true);
                    } else if (size == mSlotCount) {
                        updateSelctAll(false);
                    } else {
                        isSelectAll = false;
                    }
                } else {
                    if (size == mSlotCount) {
                        updateSelctAll(true);
                    } else {
                        isSelectAll = false;
                    }
                }
            }


            /**
             * Clears the set and uses it from then on as either an exclusion list (selectAll true)
             * or an inclusion list.
             */
            public void updateSelctAll(boolean selectAll) {
                mInverseSelection = selectAll;
                isSelectAll = selectAll;
                mSelectedSlot.clear();
            }

            public boolean isSelectAll() {
                return isSelectAll;
            }

            public boolean inverseSelection() {
                return mInverseSelection;
            }

            public boolean isEmpty() {
                return mSlotCount <= 0;
            }

            public boolean isSelectionIconRegin(int absoluteX, int absoluteY) {
                return false;
            }
        }
    }

    /**
     * Read once by the next setSlotCount, which centres on that slot and then clears it.
     */
    public void setStartIndex(int index) {
        mStartIndex = index;
    }

    private int mStartIndex = INDEX_NONE;
    private final Rect mTempRect = new Rect();

    /**
     * The current scroll is clamped again after the layout changes, because the content may have
     * shrunk below the old position.
     */
    public boolean setSlotCount(int slotCount, List<AlbumSetCategoryEntry> entry) {
        boolean changed = mLayout.setSlotCount(slotCount, entry);
        if (mStartIndex != INDEX_NONE) {
            setCenterIndex(mStartIndex);
            mStartIndex = INDEX_NONE;
        }
        setScrollPosition(mScrollY);
        return changed;
    }

    public int getVisibleStart() {
        return mLayout.getVisibleStart();
    }

    public int getVisibleEnd() {
        return mLayout.getVisibleEnd();
    }


    public int getScrollX() {
        return mScrollX;
    }

    public int getScrollY() {
        return mScrollY;
    }

    // Return the bounds of the specified slot.
    public Rect getSlotRect(int slotId, GLView rootPane) {
        Rect offset = new Rect();
        rootPane.getBoundsOf(this, offset);
        Rect r = getSlotRect(slotId);
        r.offset(offset.left - getScrollX(),
                offset.top - getScrollY());
        return r;
    }

    /**
     * Only OVERSCROLL_3D uses the paper; OVERSCROLL_SYSTEM hands the overshoot to the scroller's
     * own overfling.
     */
    public static final int OVERSCROLL_3D = 0;
    public static final int OVERSCROLL_SYSTEM = 1;
    public static final int OVERSCROLL_NONE = 2;

    private static final boolean WIDE = false;
    private static final float WIDTH_HEIGHT_RATE = 0.58f;
    private int mOverscrollEffect = OVERSCROLL_3D;

    /**
     * Shared by long press and right click. The pending press ends with byLongPress true. When not
     * in select mode, the slot rect is turned into view coordinates and passed to onLongTap; the
     * index is taken with rendering locked.
     */
    private void isModelDay(MotionEvent e) {
        mMyGestureListener.cancelDown(true);
        if (mDownInScrolling) return;
        lockRendering();
        isSingleTapUp = true;

        try {
            int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY());
            if (index != INDEX_NONE) {
                if (!mRenderer.inSelectModel()) {
                    Rect rect = mLayout.getSlotRect(index, mLongTapAbslateRect);
                    int height = rect.height();
                    // Example: slot top 900, view top 100 and scroller at 500 give an on-screen
                    // top of 500.
                    int offsetY = rect.top + mBounds.top - mScroller.getPosition();
                    mLongTapAbslateRect.set(rect.left, offsetY, rect.right, offsetY + height);
                    mListener.onLongTap(index, mLongTapAbslateRect);
                }
            }
        } finally {
            unlockRendering();
        }
    }

    private final Rect mLongTapAbslateRect = new Rect();

    public void setOverscrollEffect(int kind) {
        mOverscrollEffect = kind;
        mScroller.setOverfling(mOverscrollEffect == OVERSCROLL_SYSTEM);
    }

    /**
     * The scale and alpha animations are both keyed by the item path; animationOut picks the alpha
     * direction.
     */
    public void startSelectionAnimation(Path itemPath, boolean animationOut) {
        mScaleAnimation = startScaleAnimation(itemPath);
        mAlphaAnimation = startAlpahAnimation(itemPath, animationOut);
    }

    public void startOtherFoderUpHideAnimation() {
        // Reads the visibility flag at start time, so the flag has to be toggled before this is
        // called.
        mUpHideFolderAnimation = startUpHideFolderAnimation(null, mUpHideFoderAnimatorListener, OTHER_FOLDERS_IS_VISIBLE);
    }

    private Animator.AnimatorListener mUpHideFoderAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // When the up-hide animation ends, the layout is rebuilt so the slot positions match
            // the new visibility.
            mLayout.initLayoutParameters();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    OtherFoldersVisiableListener mOtherFolderVisiableListener = new OtherFoldersVisiableListener() {
        @Override
        public void onVisiableChanged(boolean visiable) {
            startOtherFoderUpHideAnimation();
        }
    };

    public BaseAnimation getAlphaAnimation() {
        return mAlphaAnimation;
    }

    public boolean canShowAddItem() {
        return mCanShowAddItem;
    }

    /**
     * The add item takes index mSlotCount, right after the albums, and the more item comes after
     * it. With 10 albums, the more index is 11 with an add item and 10 without.
     */
    public int getMoreItemIndex(boolean hasAddItem) {
        if (hasAddItem) {
            return mLayout.mSlotCount + 1;
        } else {
            return mLayout.mSlotCount;
        }
    }

    public int getAddItemIndex() {
        return mLayout.mSlotCount;
    }

    public void updateLayoutCount() {
        if (mLayout != null) {
            mLayout.initLayoutParameters();
        }
    }

    public int getSlotCount() {
        return mLayout.mSlotCount;
    }

    /**
     * True when the slot after the last album is on screen, that is, when the move and reorder
     * animations would be seen.
     */
    public boolean isPlayMoveAndReorderAnimation() {
        return getVisibleEnd() >= getMoreItemIndex(false);
    }

    public boolean isClipLabel(int labelIndex) {
        if (mLayout != null && labelIndex == mLayout.getClipIndex()) {
            return true;
        }
        return false;
    }

    //other文件夹的可见状态
    public static boolean OTHER_FOLDERS_IS_VISIBLE = true;

    /**
     * commit writes synchronously on the calling thread.
     */
    public void saveFolderVisibleStatus() {
        if (mActivity != null) {
            SharedPreferences preferences =
                    mActivity.getSharedPreferences("Gallery_Preference", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("folder_status", OTHER_FOLDERS_IS_VISIBLE);
            editor.commit();
        }
    }

    /**
     * Defaults to visible when nothing has been saved yet.
     */
    private void loadFolderVisibleStatus() {
        if (mActivity != null) {
            SharedPreferences preferences =
                    mActivity.getSharedPreferences("Gallery_Preference", Activity.MODE_PRIVATE);
            OTHER_FOLDERS_IS_VISIBLE = preferences.getBoolean("folder_status", true);
        }
        Log.d(TAG, "OTHER_FOLDERS_IS_VISIBLE " + OTHER_FOLDERS_IS_VISIBLE);
    }

    public void setLongTapItemPath(Path itemPath) {
        longTapItemPath = itemPath;
    }

    public Path getLongTapItemPath() {
        return longTapItemPath;
    }

    @Override
    protected void onDetachFromRoot() {
        android.util.Log.d("zhuanmenkeyeventaaa","AlbumSetSlotView onDetachFromRoot");
        mActivity.unRegisterConnectGenericMotionEventListener();
        super.onDetachFromRoot();
    }

    /**
     * Receives press, tap, long-press and scroll events with global slot indices.
     * onScrollPositionChanged gets the position and the current scroll limit.
     */
    public static interface Listener {
        public void onDown(int index);

        public void onUp(boolean followedByLongPress);

        public void onSingleTapUp(int index);

        public void onLongTap(int index, Rect offset);

        public void onScroll();

        public void onPickMore();

        public void onPickAdd();

        public void onScrollPositionChanged(int positon, int limit);

        public void onDialogDismiss();
    }

    /**
     * Does nothing for every callback, so a caller can override only the events it needs.
     */
    public static class SimpleListener implements Listener {
        @Override
        public void onDown(int index) {
        }

        @Override
        public void onUp(boolean followedByLongPress) {
        }

        @Override
        public void onSingleTapUp(int index) {
        }

        @Override
        public void onLongTap(int index, Rect offset) {
        }

        @Override
        public void onScroll() {
        }

        @Override
        public void onPickMore() {
        }

        @Override
        public void onPickAdd() {
        }

        @Override
        public void onScrollPositionChanged(int position, int limit) {
        }

        @Override
        public void onDialogDismiss() {
        }
    }

    /**
     * Its single implementation here starts the up-hide animation when visibility changes and
     * ignores the passed value.
     */
    public interface OtherFoldersVisiableListener {
        void onVisiableChanged(boolean visiable);
    }
}
