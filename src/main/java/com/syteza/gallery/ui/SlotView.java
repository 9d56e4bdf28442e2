/*
 * Lays out a scrolling grid of square slots, turns the scroll position into a range of visible
 * slot indexes, draws those slots through a SlotRenderer, and turns touch gestures into slot-index
 * callbacks. relayout derives the column count and slot size from the Spec and the view width,
 * then the content length. setScrollPosition clamps a position and recomputes the visible range,
 * which is pushed to the renderer whenever it changes. Each render call advances the scroller,
 * pulls the position back into bounds, and draws the visible slots. It keeps asking for frames
 * while the scroller or any slot still needs one. Touches go through the gesture detector to the
 * inner listener, which reports presses and taps to the Listener and drives the scroller for drags
 * and flings.
 */
package com.syteza.gallery.ui;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.util.LenovoOneGestureDetector;

/**
 * A plain scrolling grid of square slots (one album's items). The renderer draws each visible
 * slot; touches are mapped to slot indexes and reported to the listener.
 */
public class SlotView extends GLView {
    /**
     * Returned by getSlotIndexByPosition when a point falls in a gap, right of the last column, or
     * past the last slot.
     */
    private static final int INDEX_NONE = -1;
    /**
     * Bit flag in renderSlot's return value; when any slot sets it, render invalidates so another
     * frame is drawn.
     */
    private static final int RENDER_MORE_FRAME = 2;

    /**
     * A value of -1 means unset. relayout uses slotWidth only when it is positive, otherwise the
     * column count for the current orientation, and treats a negative gap as 0.
     */
    public static class Spec {
        public int slotWidth = -1;
        public int slotHeight = -1;
        public int slotGap = -1;
        public int columnLand = -1;
        public int columnPort = -1;
        public int rowsLand = -1;
        public int rowsPort = -1;
    }

    public interface SlotRenderer {
        public void prepareDrawing();

        public void onVisibleRangeChanged(int visibleStart, int visibleEnd);

        public void onSlotSizeChanged(int width, int height);

        public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height);

        public void renderEmptyPic(GLCanvas canvas, Rect rect);

        public boolean isInCameraAlbum();

        public boolean inSelectModel();

        public boolean isItemSelect(com.syteza.gallery.data.Path path);

        public com.syteza.gallery.data.Path getItemPath(int index);
    }

    public interface Listener {
        public void onDown(int index);

        public void onUp(boolean followedByLongPress);

        public void onSingleTapUp(int index, int selectMaxCount);

        public void onLongTap(int index, Rect rect, int selectMaxCount);
    }

    public static class SimpleListener implements Listener {
        @Override
        public void onDown(int index) {
        }

        @Override
        public void onUp(boolean followedByLongPress) {
        }

        @Override
        public void onSingleTapUp(int index, int selectMaxCount) {
        }

        @Override
        public void onLongTap(int index, Rect rect, int selectMaxCount) {
        }
    }

    private final AbstractGalleryActivity mActivity;
    private final ScrollerHelper mScroller;
    private final LenovoOneGestureDetector mGestureDetector;
    private final Rect mTempRect = new Rect();
    private Spec mSpec;
    private SlotRenderer mRenderer;
    private Listener mListener;
    private boolean mIsPanoAlbum;
    private int mSlotCount;
    private int mColumns = 1;
    /**
     * Starts at 1, with mColumns at 1 and mGap at 0, so the divisions by mSlotSize + mGap never
     * divide by zero before the first layout.
     */
    private int mSlotSize = 1;
    private int mGap;
    private int mContentLength;
    private int mVisibleStart;
    private int mVisibleEnd;
    private int mScrollBarMaxLength;
    /**
     * True when the current touch began while the content was still scrolling; tap and long press
     * are then ignored, so a touch that stops a fling does not also open an item.
     */
    private boolean mDownInScrolling;

    public SlotView(AbstractGalleryActivity activity, Spec spec) {
        mActivity = activity;
        mSpec = spec;
        mScroller = new ScrollerHelper(activity);
        mGestureDetector = new LenovoOneGestureDetector(activity, new MyGestureListener());
    }

    public void setSlotSpec(Spec spec) {
        mSpec = spec;
        relayout();
    }

    /**
     * Pushes the current size and visible range at once, so a renderer set after layout does not
     * wait for the next change.
     */
    public void setSlotRenderer(SlotRenderer renderer) {
        mRenderer = renderer;
        if (mRenderer != null) {
            mRenderer.onSlotSizeChanged(mSlotSize, mSlotSize);
            mRenderer.onVisibleRangeChanged(mVisibleStart, mVisibleEnd);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setIsPanoAlbum(boolean isPano) {
        mIsPanoAlbum = isPano;
        relayout();
    }

    /** Called by the renderer when its model's size changes. */
    public void setSlotCount(int slotCount) {
        mSlotCount = slotCount;
        relayout();
    }

    @Override
    public void addComponent(GLView component) {
        // Slots are drawn by the renderer, not by child views, so children are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) relayout();
    }

    private void relayout() {
        int width = getWidth();
        // Before the first layout the width is 0; onLayout calls this again once the size is
        // known.
        if (width <= 0 || mSpec == null) return;
        boolean land = mActivity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        mGap = Math.max(0, mSpec.slotGap);
        if (mSpec.slotWidth > 0) {
            mSlotSize = mSpec.slotWidth;
            // Fixed slot width: for example, width 1080, slot 350, gap 15 gives 1095 / 365 = 3
            // columns, and the spare pixels stay on the right.
            mColumns = Math.max(1, (width + mGap) / (mSlotSize + mGap));
        } else {
            mColumns = Math.max(1, land ? mSpec.columnLand : mSpec.columnPort);
            // A panorama album shows its wide thumbnails one per row.
            if (mIsPanoAlbum) mColumns = 1;
            // Fixed column count: for example, width 1080, 4 columns, gap 6 gives (1080 - 18) / 4
            // = 265 px, and integer division leaves 2 px unused.
            mSlotSize = Math.max(1, (width - (mColumns - 1) * mGap) / mColumns);
        }
        // Ceiling division: 10 slots in 4 columns need 3 rows.
        int rows = (mSlotCount + mColumns - 1) / mColumns;
        // Each row counts its trailing gap, so the content also includes one gap after the last
        // row.
        mContentLength = rows * (mSlotSize + mGap);
        if (mRenderer != null) mRenderer.onSlotSizeChanged(mSlotSize, mSlotSize);
        // The limit may have shrunk, so the current position is clamped again and the visible
        // range recomputed.
        setScrollPosition(mScrollY);
    }

    private int getScrollLimit() {
        // This is 0 when all content fits, which disables scrolling.
        return Math.max(0, mContentLength - getHeight());
    }

    private void setScrollPosition(int position) {
        position = Utils.clamp(position, 0, getScrollLimit());
        // Jumps the scroller to the position, ending any running fling.
        mScroller.setPosition(position);
        updateScrollPosition(position);
    }

    private void updateScrollPosition(int position) {
        mScrollY = position;
        int row = mSlotSize + mGap;
        // First slot of the row under the top edge: with 4 columns and a row of 271 px, position
        // 600 is in row 2, so start is 8.
        int start = Math.max(0, position / row * mColumns);
        // Rounds the bottom edge up to a whole row. Height 1800 at position 600 gives (600 + 1800
        // + 270) / 271 = 9 rows, so end is 36 (exclusive), capped at the slot count.
        int end = Math.min(mSlotCount, (position + getHeight() + row - 1) / row * mColumns);
        if (start != mVisibleStart || end != mVisibleEnd) {
            mVisibleStart = start;
            // The max keeps end from falling below start when start lies past the slot count.
            mVisibleEnd = Math.max(start, end);
            if (mRenderer != null) mRenderer.onVisibleRangeChanged(mVisibleStart, mVisibleEnd);
        }
    }

    /**
     * Content coordinates, not shifted by the scroll; callers offset the rect themselves.
     */
    public Rect getSlotRect(int index) {
        int column = index % mColumns;
        int row = index / mColumns;
        int x = column * (mSlotSize + mGap);
        int y = row * (mSlotSize + mGap);
        return new Rect(x, y, x + mSlotSize, y + mSlotSize);
    }

    /** Scrolls the least that shows the whole slot. */
    public void makeSlotVisible(int index) {
        Rect rect = getSlotRect(index);
        // Checks the top first, so a slot taller than the view is aligned to its top.
        if (rect.top < mScrollY) {
            setScrollPosition(rect.top);
        } else if (rect.bottom > mScrollY + getHeight()) {
            setScrollPosition(rect.bottom - getHeight());
        }
        invalidate();
    }

    public int getScrollX() {
        return mScrollX;
    }

    public int getScrollY() {
        return mScrollY;
    }

    public int getVisibleStart() {
        return mVisibleStart;
    }

    public int getVisibleEnd() {
        return mVisibleEnd;
    }

    public void stopScrolling() {
        mScroller.forceFinished();
    }

    public void onScrollBarMaxLengthAvailable(int maxLength) {
        mScrollBarMaxLength = maxLength;
    }

    /** Moves the content in proportion to the custom scroll bar's position. */
    public void onCustomScrollBarPostionChange(int barPosition, int maxLength) {
        if (maxLength <= 0 || barPosition < 0 || barPosition > maxLength) return;
        // Multiplies before dividing to keep precision: bar 50 of 200 with a limit of 4000 gives
        // 1000. Only the scroller moves; mScrollY follows on the next render.
        mScroller.setPosition(barPosition * getScrollLimit() / maxLength);
        invalidate();
    }

    /** The slot under a point of this view, or INDEX_NONE. */
    private int getSlotIndexByPosition(float x, float y) {
        int absX = Math.round(x);
        // Adds the scroll offset to turn a view coordinate into a content coordinate.
        int absY = Math.round(y) + mScrollY;
        if (absX < 0 || absY < 0) return INDEX_NONE;
        int cell = mSlotSize + mGap;
        int column = absX / cell;
        int row = absY / cell;
        // A remainder of at least mSlotSize means the point lies in the gap after a slot.
        if (column >= mColumns || absX % cell >= mSlotSize || absY % cell >= mSlotSize) {
            return INDEX_NONE;
        }
        int index = row * mColumns + column;
        // Guards the empty cells of a partly filled last row.
        return index < mSlotCount ? index : INDEX_NONE;
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Read before forceFinished, which would make the scroller look finished.
            mDownInScrolling = !mScroller.isFinished();
            mScroller.forceFinished();
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);
        if (mRenderer == null) return;
        mRenderer.prepareDrawing();
        // True while the scroller is still moving.
        boolean more = mScroller.advanceAnimation(AnimationTime.get());
        int position = mScroller.getPosition();
        // A fling may go past the bounds. It is stopped there and snapped to the nearest bound.
        if (position < 0 || position > getScrollLimit()) {
            mScroller.forceFinished();
            position = Utils.clamp(position, 0, getScrollLimit());
            mScroller.setPosition(position);
        }
        updateScrollPosition(position);

        // Drawn before the scroll translation, so it covers the view itself rather than the
        // content.
        if (mSlotCount == 0) {
            mRenderer.renderEmptyPic(canvas, new Rect(0, 0, getWidth(), getHeight()));
        }
        // Moves into content coordinates; the translation is undone after the slot loop.
        canvas.translate(-mScrollX, -mScrollY);
        // Slots are drawn from last to first, so lower indexes are painted last.
        for (int i = mVisibleEnd - 1; i >= mVisibleStart; --i) {
            Rect rect = getSlotRect(i);
            // Saves matrix and alpha so each slot's transform and alpha do not reach the next
            // slot.
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
            canvas.translate(rect.left, rect.top, 0);
            if ((mRenderer.renderSlot(canvas, i, 0, rect.width(), rect.height())
                    & RENDER_MORE_FRAME) != 0) {
                more = true;
            }
            canvas.restore();
        }
        canvas.translate(mScrollX, mScrollY);
        if (more) invalidate();
    }

    private class MyGestureListener implements GestureDetector.OnGestureListener {
        /**
         * Set once a press has been reported through onDown; cancelDown then reports the matching
         * onUp exactly once.
         */
        private boolean mIsDown;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            int index = getSlotIndexByPosition(e.getX(), e.getY());
            if (index != INDEX_NONE && mListener != null) {
                mIsDown = true;
                mListener.onDown(index);
            }
        }

        private void cancelDown(boolean byLongPress) {
            if (!mIsDown) return;
            mIsDown = false;
            if (mListener != null) mListener.onUp(byLongPress);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            cancelDown(false);
            // A tap that stopped a scroll is not treated as a tap on a slot.
            if (mDownInScrolling) return true;
            int index = getSlotIndexByPosition(e.getX(), e.getY());
            if (index != INDEX_NONE && mListener != null) {
                mListener.onSingleTapUp(index, mActivity.getGetMaxContent());
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            cancelDown(true);
            if (mDownInScrolling) return;
            int index = getSlotIndexByPosition(e.getX(), e.getY());
            if (index != INDEX_NONE && mListener != null) {
                Rect rect = getSlotRect(index);
                // Moves the rect from content coordinates into the coordinates of this view's
                // bounds, minus the scroll.
                rect.offset(mBounds.left - mScrollX, mBounds.top - mScrollY);
                mListener.onLongTap(index, rect, mActivity.getGetMaxContent());
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            cancelDown(false);
            // Positive dy moves the content forward. startScroll clamps to [0, limit], and the
            // overscroll it returns is dropped.
            mScroller.startScroll(Math.round(dy), 0, getScrollLimit());
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            cancelDown(false);
            int limit = getScrollLimit();
            // Content that fits needs no fling; returning false reports the fling as not handled.
            if (limit == 0) return false;
            // Negated because scrolling runs opposite to the finger: an upward fling (negative vy)
            // moves the position forward.
            mScroller.fling((int) -vy, 0, limit);
            invalidate();
            return true;
        }
    }
}
