/*
 * Shows a vertically scrolling grid of photo slots grouped under date labels and drawn on a GL
 * canvas. Touch events pass through a gesture listener that turns presses, taps, long presses,
 * drags and flings into listener callbacks, selection changes or scroller moves. Each frame,
 * render clamps the scroller position, pushes it into the list layout, and draws slots and labels
 * at the rectangles the layout supplies. An optional paper-bend transform applies when content
 * hits an edge, and optional entry and selection animations also apply. The renderer and listener
 * are called without null checks on the gesture and scroll paths, so both must be set before the
 * view takes touches or scrolls in day mode.
 */
package com.syteza.gallery.ui.localtime;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.syteza.gallery.R;
import com.syteza.gallery.anim.Animation;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.ui.AnimationTime;
import com.syteza.gallery.ui.GLRoot;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.Paper;
import com.syteza.gallery.ui.RelativePosition;
import com.syteza.gallery.ui.ScrollerHelper;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.ui.UserInteractionListener;
import com.syteza.gallery.util.LenovoOneGestureDetector;
import com.syteza.gallery.util.Log;

import java.util.List;

public class LocalTimeSlotView extends GLView {
    private static final String TAG="LocalTimeSlotView";

    private final Paper mPaper = new Paper();

    /**
     * Layout measurements handed whole to the list layout through setSlotSpec, with separate
     * values for landscape and portrait and for the month and year groupings.
     */
    public static class Spec {
        public int slotWidth = -1;
        public int slotHeight = -1;
        public int marginLeft = 0;
        public int marginRight = 0;
        public int slotHeightAdditional = 0;
        public int rowsLand = -1;
        public int rowsPort = -1;
        public int slotGap = -1;
        public int columnLand = -1;
        public int columnPort = -1;
        public  int monthColumnLand=-1;
        public  int monthColumnPort=-1;
        public  int yearColumnLand=-1;
        public  int yearColumnPort=-1;

        public int monthSlotGap=-1;
        public int yearSlotGap=-1;

        public int monthMarginLeft = 0;
        public int monthMarginRight = 0;
        public int yearMarginLeft = 0;
        public int yearMarginRight = 0;

        public int lableHeight = -1;
        public int timeChangeLableHeight = -1;
        public int bottomLabHeight = -1;
    }

    /**
     * Holds the last requested scroll offset before it is clamped in setScrollPosition, so it can
     * lie outside the range that was actually applied.
     */
    private int position;

    public void setSlotSpec(Spec spec) {
        mListLayout.setSlotSpec(spec);
    }

    /**
     * Drawing callbacks for slot contents; renderSlot returns flag bits, and RENDER_MORE_FRAME
     * among them asks for another frame.
     */
    public static interface SlotRenderer {
        public void prepareDrawing();

        public void onVisibleRangeChanged(int visibleStart, int visibleEnd);

        public void onSlotSizeChanged(int width, int height);

        public int renderSlot(GLCanvas canvas, int index, int pass, int width,
                              int height);

    }

    /**
     * Callbacks fired by the gesture handling; onDown and onUp always come in pairs through the
     * listener's cancelDown.
     */
    public static interface Listener {
        public void onDown(int index);

        public void onUp(boolean followedByLongPress);

        public void onSingleTapUp(int index, int deviceId);
        public void onSingleTapUpPosition(int x, int y);
        public void onLongTap(int index, Rect rect, int deviceId);

        public void onScrollPositionChanged(int position, int total);

        public boolean selectionAllTimeEntry(int start, int end, boolean select);

        public void onScroll();
        public  void   onLocalTimeAlbumViewModelChange(int height ,int timePicelectIndex);
    }

    private static final boolean WIDE = false;
    private static final int INDEX_NONE = -1;
    /**
     * Bit tested against renderSlot and renderLabel results to decide whether render must
     * invalidate again.
     */
    private static final int RENDER_MORE_FRAME = 2;

    private static final int OVERSCROLL_3D = 0;
    private static final int OVERSCROLL_SYSTEM = 1;
    private static final int OVERSCROLL_NONE = 2;

    private ListLayout mListLayout;
    private SlotAnimation mAnimation = null;
    private AbstractGalleryActivity mActivity;
    private MyGestureListener mMyGestureListener;
    private final LenovoOneGestureDetector mGestureDetector;
    private final ScrollerHelper mScroller;
    private UserInteractionListener mUIListener;
    private  Path longTapItemPath;

    private LocalTimeAlbumSlotRenderer mRenderer;
    private Listener mListener;
    private final Handler mHandler;

    /**
     * Slot to centre on once the next slot count arrives; INDEX_NONE means nothing is pending.
     */
    private int mStartIndex = INDEX_NONE;
    /**
     * Chooses among the 3D paper bend, the scroller's own overfling, or no edge effect.
     */
    private int mOverscrollEffect = OVERSCROLL_3D;
    private final Rect mTempRect = new Rect();

    private BaseAnimation mScaleAnimation;
    private BaseAnimation mAlphaAnimation;
    private int customScrollBarMaxLength;
    /**
     * Reused buffer for the long-tapped slot's rectangle in parent coordinates, passed to
     * onLongTap.
     */
    private final Rect mLongTapAbslateRect = new Rect();


    public LocalTimeSlotView(AbstractGalleryActivity activity, Spec spec) {
        mActivity = activity;
        if(mMyGestureListener== null){
            mMyGestureListener = new MyGestureListener();
        }
        mGestureDetector = new LenovoOneGestureDetector(activity,
               mMyGestureListener );
        mScroller = new ScrollerHelper(activity);
        // Handler bound to the GL root, created here.
        mHandler = new SynchronizedHandler(activity.getGLRoot());
        // The list layout receives this view, so it can call back into it.
        mListLayout = new ListLayout(mActivity, spec,this);
    }

    /**
     * Pairs with onDetachFromRoot, which unregisters the generic motion listener added here.
     */
    public void resume() {
        mActivity.registerConnectGenericMotionEventListener(mGestureDetector);
    }

    @Override
    protected void onDetachFromRoot() {
        if (mActivity != null) {
            mActivity.unRegisterConnectGenericMotionEventListener();
        }
        super.onDetachFromRoot();
    }
    public void setSlotRenderer(LocalTimeAlbumSlotRenderer slotDrawer) {

        mRenderer = slotDrawer;
        // The renderer is forwarded to the layout only when it is non-null; a null renderer just
        // makes render return early.
        if(mRenderer!=null&&mListLayout!=null){
            mListLayout.setRender(slotDrawer);
        }
    }

    /**
     * Out-of-range indices, including any index while the slot count is zero, are ignored.
     */
    public void setCenterIndex(int index) {
        int slotCount = mListLayout.getSlotCount();
        if (index < 0 || index >= slotCount) {
            return;
        }
        Rect rect = mListLayout.getSlotRect(index, mTempRect);
        int position = (rect.top + rect.bottom - getHeight()) / 2;
        // Targets the slot's top minus one label height, so the date label above the slot stays in
        // view.
        int tempLine = rect.top - mListLayout.getLableHeight();
        int limit = mListLayout.getScrollLimit();

        setScrollPosition(tempLine);

        // When the target lies past the scroll limit, the clamped scroll has already been applied.
        // The view then aligns to the top of the first visible slot, again leaving room for its
        // label. For example, with limit 3000 and target 3400, it scrolls to the first visible
        // slot's top minus the label height.
        if (limit < tempLine) {
            int visibleStart=mListLayout.getVisibleStart();
            int startTop=mListLayout.getSlotRect(visibleStart, mTempRect).top;
            setScrollPosition(startTop-mListLayout.getLableHeight());
        }
    }

    /**
     * Scrolls by the least amount that brings the slot fully into view. For example, with scroll
     * 1000, height 800 and a slot spanning 1900 to 2100, the bottom 2100 is past 1800, so the
     * position becomes 2100 - 800 = 1300. A slot taller than the view leaves the scroll unchanged.
     */
    public void makeSlotVisible(int index) {
        Rect rect = mListLayout.getSlotRect(index, mTempRect);
        int visibleBegin = mScrollY;
        int visibleLength = getHeight();
        int visibleEnd = visibleBegin + visibleLength;
        int slotTop = rect.top;
        int slotBottom = rect.bottom;

        int position = visibleBegin;
        if (visibleLength < slotBottom - slotTop) { // Do nothing.
        } else if (slotTop < visibleBegin) {
            position = slotTop;
        } else if (slotBottom > visibleEnd) {
            position = slotBottom - visibleLength;
        }

        setScrollPosition(position);
    }

    /**
     * Clamps to 0 through the layout's scroll limit, then sets both the scroller and the applied
     * offset, so the next render frame does not pull the view back.
     */
    private void setScrollPosition(int position) {

        this.position = position;

        position = Utils.clamp(position, 0, mListLayout.getScrollLimit());
        mScroller.setPosition(position);
        updateScrollPosition(position, false);
    }

    @Override
    public void addComponent(GLView component) {
        // Children are not supported; this view draws everything itself through the renderer.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Resizing only happens when the bounds actually changed.
        if (!changed)
            return;

        // The middle visible slot is taken before setSize changes the layout, so the same content
        // can be brought back into view after a rotation or resize.
        int visibleIndex = (mListLayout.getVisibleStart() + mListLayout
                .getVisibleEnd()) / 2;
        int width = right - left;
        int height = bottom - top;
        mListLayout.setSize(width, height);

        makeSlotVisible(visibleIndex);
        // Paper only needs the view size when the 3D bend effect is in use.
        if (mOverscrollEffect == OVERSCROLL_3D)
            mPaper.setSize(width, height);

    }

    public void startScatteringAnimation(RelativePosition source) {
        mAnimation = new ScatteringAnimation(source);
        mAnimation.start();
        // The animation will start after the first SlotView.render() is called.
        // We need to call invalidate() to make SlotView.render() be called.
        if (mListLayout.getSlotCount() != 0)
            invalidate();
    }

    public void startRisingAnimation() {
        mAnimation = new RisingAnimation();
        mAnimation.start();
        // The animation will start after the first SlotView.render() is called.
        // We need to call invalidate() to make SlotView.render() be called.
        if (mListLayout.getSlotCount() != 0)
            invalidate();
    }

    /**
     * Both animations are keyed to the item path, and renderItem applies the scale only to the
     * slot whose path matches.
     */
    public void startSelectionAnimation(Path path, boolean isScaleUp) {
        mScaleAnimation = startScaleAnimation(path);
        mAlphaAnimation = startAlpahAnimation(path, isScaleUp);
    }

    public BaseAnimation getAlphaAnimation() {
        return mAlphaAnimation;
    }

    /**
     * Skips redundant work when the offset is unchanged, unless forced; otherwise the offset is
     * stored, then forwarded to the layout, then reported.
     */
    private void updateScrollPosition(int position, boolean force) {
        if (!force && position == mScrollY)
            return;
        mScrollY = position;
        mListLayout.setScrollPosition(position);
        onScrollPositionChanged(position);
    }

    /**
     * Reports only in the day view model and when there is something to scroll. When a custom
     * scroll bar length is known, the reported date comes from the label group that the bar's
     * thumb points at, not just from the first visible slot.
     */
    protected void onScrollPositionChanged(int position) {
        int limit = mListLayout.getScrollLimit();

        if (limit > 0 && mListLayout.isDayViewModel()) {
            int start = getVisibleLabelStart();
            int end = getVisibleLabelEnd();
            long currentTime = -1;
            if (start >= 0) {
                int index = getVisibleStart();
                Path p = mRenderer.getItemPath(index);
                if (p != null) {
                    currentTime = p.getObject().getDateInMs();

                    int barLengh = customScrollBarMaxLength;
                    if (barLengh > 0) {
                        // Maps the scroll offset onto the bar and shifts the probe point by that
                        // much plus a label height. For example, with position 500, limit 2000,
                        // bar length 400 and label height 60, bar = 100 and the probe is 660.
                        int bar = position * (barLengh) / limit;
                        int targetPostion = position + bar + getLableHeight();
                        if (bar >= 0 && bar <= barLengh) {
                            // When the probe falls outside the first visible label's group, the
                            // later visible labels are searched. The date of the first slot of the
                            // group that contains the probe is used, and the search stops at the
                            // first match.
                            if (!mListLayout.inCurrentLayout(start, targetPostion)) {
                                for (int i = start + 1; i <= end; i++) {
                                    if (mListLayout.inCurrentLayout(i,
                                            targetPostion)) {
                                        int firstItem = mListLayout
                                                .getLabelFirstSlotIndex(i);
                                        if (firstItem != INDEX_NONE) {
                                            Path p1 = mRenderer.getItemPath(firstItem);
                                            if (p1 != null) {
                                                currentTime = p1.getObject()
                                                        .getDateInMs();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }
            }
            // currentTime stays -1 when no visible label or item path was found.
            mActivity.onPhotoScroll(position, limit, currentTime);
            mListener.onScrollPositionChanged(position, limit);
        }
    }

    /**
     * Fills the view's shared mTempRect, so callers must copy the result before the next slot
     * lookup.
     */
    public Rect getSlotRect(int index) {
        return mListLayout.getSlotRect(index, mTempRect);
    }

    @Override
    protected boolean onTouch(MotionEvent event) {

        // Every touch counts as user interaction, before gesture handling.
        if (mUIListener != null) {
            mUIListener.onUserInteraction();
        }
        // Each event is offered to the context-click handler directly, so a secondary-button press
        // is seen even before the detector classifies it.
        mMyGestureListener.onContextClick(event);
       mGestureDetector.onTouchEvent(event);

        int action = event.getAction();
        switch (action) {
            // Records whether a fling was running, so the tap that stops a fling is not also
            // treated as a slot tap.
            case MotionEvent.ACTION_DOWN:  // stop the scroller when touching
                mDownInScrolling = !mScroller.isFinished();
                mScroller.forceFinished();
                break;

            case MotionEvent.ACTION_UP:
                // Lets the paper bend relax once the finger lifts.
                mPaper.onRelease();
                invalidate();
                break;
        }
        // All events are consumed.
        return true;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setUserInteractionListener(UserInteractionListener listener) {
        mUIListener = listener;
    }

    public void setOverscrollEffect(int kind) {
        mOverscrollEffect = kind;
        // The scroller may overfling only with the system effect; the 3D effect draws the
        // overshoot with the paper instead.
        mScroller.setOverfling(kind == OVERSCROLL_SYSTEM);
    }

    private static int[] expandIntArray(int[] array, int capacity) {
        while (array.length < capacity)
            array = new int[array.length * 2];
        return array;
    }

    /**
     * Set on each ACTION_DOWN; read by the tap and long-press handlers.
     */
    private boolean mDownInScrolling;

    @Override
    protected void render(GLCanvas canvas) {

        super.render(canvas);
        // Nothing is drawn until a renderer is set.
        if(mRenderer==null){
            return;
        }
        mRenderer.prepareDrawing();

        // One time sample drives the scroller, layout and animations, so they stay in step within
        // the frame.
        long now = AnimationTime.get();

        boolean more = mScroller.advanceAnimation(now);

        more |= mListLayout.advanceAnimation(now);

        // Despite its name, this keeps the vertical offset from before this frame's update, used
        // below to detect an edge being reached.
        int preScrollX = mScrollY;
        int prePosition = mScroller.getPosition();

        // Stops a scroller that ran past either end and pins the position to the valid range, so
        // overshoot never reaches the layout.
        if (prePosition < 0) {
            mScroller.forceFinished();
            prePosition = 0;
        } else if (prePosition > mListLayout.getScrollLimit()) {
            prePosition = mListLayout.getScrollLimit();
            mScroller.forceFinished();
        }
        updateScrollPosition(prePosition, false);

        boolean paperActive = false;
        if (mOverscrollEffect == OVERSCROLL_3D) {
            int position = mScrollY;
            int limit = mListLayout.getScrollLimit();
            // Fires only on the frame where the offset first arrives at 0 or at the limit. The
            // velocity is negated at the bottom edge so the paper bends the opposite way, and a
            // NaN velocity is ignored.
            if ((preScrollX > 0 && position == 0)
                    || (preScrollX < limit && position == limit)) {
                float v = mScroller.getCurrVelocity();
                if (position == limit)
                    v = -v;
                if (!Float.isNaN(v))
                    mPaper.edgeReached(v);
            }
            paperActive = mPaper.advanceAnimation();
        }

        more |= paperActive;
        if (mAnimation != null) {
            more |= mAnimation.calculate(now);
        }

        if (mScaleAnimation != null) {
            more |= mScaleAnimation.isActive();
        }
        // Slots and labels are drawn in content coordinates; the translate is undone before the
        // empty-state picture, which uses view coordinates.
        canvas.translate(-mScrollX, -mScrollY);

        // Visible slots are drawn from last to first, and each may request another frame.
        for (int i = mListLayout.getVisibleEnd(); i >= 0
                && i >= mListLayout.getVisibleStart(); --i) {
            if ((renderItem(canvas, i, 0, paperActive) & RENDER_MORE_FRAME) != 0) {
                more = true;
            }
        }

        // Labels are drawn after slots so they sit on top; they are skipped while
        // setAnimating(true) is in effect.
        if(!mbAnimating) {
            for (int i = mListLayout.getVisibleLabelStart(); i >= 0
                    && i <= mListLayout.getVisibleLabelEnd(); i++) {
                if ((renderLabel(canvas, i, paperActive) & RENDER_MORE_FRAME) != 0) {
                    more = true;
                }

            }
        }

        canvas.translate(mScrollX, mScrollY);

        // The empty placeholder appears only when time entries exist but hold no slots.
        if (mListLayout.getTimeEntry() != null && mListLayout.getSlotCount() == 0) {
            renderEmptyPic(canvas);
        }

        if (more)
            invalidate();
    }

    // Render an album item.
    //
    // This function returns the renderer's result flag:
    //
    // RENDER_MORE_FRAME - The caller should render another frame.
    //
    private int renderItem(GLCanvas canvas, int index, int pass, boolean paperActive) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);

        Rect rect = mListLayout.getSlotRect(index, mTempRect);
        // While the paper is bending, the slot gets a transform based on its row and the row count
        // instead of a plain move to its rectangle.
        if (paperActive) {
            canvas.multiplyMatrix(mPaper.getTransformNew(rect, mListLayout.getSlotLineIndex(index),mListLayout.getLineCount(),rect.height()), 0);
        } else {
            canvas.translate(rect.left, rect.top, 0);
        }

        if (mAnimation != null && mAnimation.isActive()) {
            mAnimation.apply(canvas, index, rect);
        }
        // The selection scale applies only in select mode and only to the slot whose item path
        // equals the animation's path.
        if (mRenderer.inSelectModel() && mScaleAnimation != null &&
                mRenderer.getItemPath(index) != null
                && mRenderer.getItemPath(index).equals(mScaleAnimation.getSelectPath())
                && mScaleAnimation.isActive()) {
            mScaleAnimation.apply(canvas, index, rect);
        }

        int renderQuestFlags = mRenderer.renderSlot(canvas, index, pass,
                rect.right - rect.left, rect.bottom - rect.top);

        // Restores the matrix and alpha, so per-slot transforms and animation alpha do not leak
        // into the next slot.
        canvas.restore();
        return renderQuestFlags;
    }

    private int renderTimeAxis(GLCanvas canvas, int index, boolean paperActive) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        List<GridLayout> list = mListLayout.getGridLayout();
        GridLayout gridLayout = list.get(index);
        int top = gridLayout.getStartPosition();
        int bottom = gridLayout.getEndPosition();
        int x = mListLayout.getWidth() - (mListLayout.getMarginRight() / 2) + 10;
        int x1 = mListLayout.getWidth() - mListLayout.getMarginRight();
        int y = 80;
        int color = mActivity.getResources().getColor(R.color.localtime_time_lable_font_color);
        int normalColor = mActivity.getResources().getColor(R.color.localtime_axis_rect_color);
        int start = top + 160;
        int i = start;
        for (; i < bottom; i = i + y) {
            if (i == start) {
                canvas.fillRect(x, i , 60, 20, color);
            } else {
                canvas.fillRect(x, i , 20, 20, normalColor);
            }
        }
        canvas.fillRect(x, i - 80, 60, 20, color);
        mRenderer.renderTime(canvas, index, x1, top + 130);
        canvas.restore();
        return 0;
    }

    /**
     * Returns the renderer's flags, or 0 when no rectangle applies.
     */
    private int renderLabel(GLCanvas canvas, int index, boolean paperActive) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        Rect rect = null;
        Configuration configuration = mActivity.getResources().getConfiguration();
        // In landscape, no per-label rectangle is fetched, so only the clipped top label can be
        // drawn there.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rect = mListLayout.getLableRect(index);
        }
        boolean selectAll = mListLayout.isSelectAll(index);
        int bottom = 0;
        if (paperActive) {
            int firstIndex = mListLayout.getLabelFirstSlotIndex(index);
            int slotHeight = mListLayout.getSlotHeight();
            // The clipped label is drawn at the top label rectangle; in landscape that rectangle
            // is reset to a height of 114 from its top.
            if (isClipLabel(index)) {
                rect = mListLayout.getTobLabeRect();
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rect.set(rect.left, rect.top, rect.right, rect.top + 114);
                }
            }              
            // Once content has scrolled, the pinned top label is moved without the paper bend, so
            // it stays flat while the slots bend.
            if (isClipLabel(index) && mScroller.getPosition() > 0) {
                canvas.translate(rect.left, rect.top, 0);
            } else if (rect != null) {
                // Other labels bend with the row of their first slot, so they move with their
                // group.
                canvas.multiplyMatrix(mPaper.getTransformNew(rect, mListLayout.getSlotLineIndex(firstIndex), mListLayout.getLineCount(), slotHeight), 0);
            }
        } else {

            if (isClipLabel(index)) {
                rect = mListLayout.getTobLabeRect();
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rect.set(rect.left, rect.top, rect.right, rect.top + 114);
                }
            }
            if (rect != null) {
               canvas.translate(rect.left, rect.top, 0);
            }
        }
        if (rect != null) {
           bottom = mRenderer.renderLabel(canvas, index, rect.right - rect.left, rect.bottom - rect.top, selectAll);
         }
        canvas.restore();
        return bottom;
    }

    private void renderEmptyPic(GLCanvas canvas) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        // Draws across the layout's full rectangle.
        Rect rect = mListLayout.getFullRect();
        mRenderer.renderEmptyPic(canvas, rect);
        canvas.restore();
    }

    public void selectALl(boolean isSelect) {
        if(mListLayout!=null){
            mListLayout.selectAll(isSelect);
        }
    }

    /**
     * Turns detector callbacks into listener calls. isDown guards the onDown/onUp pair, and
     * preIndex with indexChanged keeps a drag from selecting the same slot repeatedly.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnContextClickListener {

        private boolean isDown;
        private int preIndex = INDEX_NONE;
        private boolean indexChanged = true;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returns false; the press is reported from onShowPress instead.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

            GLRoot root = getGLRoot();
            // The layout is read under the render-thread lock, so it cannot change mid-frame.
            root.lockRenderThread();

            try {
                // Only the first show-press of a gesture reports onDown.
                if (isDown) {
                    return;
                }

                int[] array = mListLayout.getSlotIndexByPosition(e.getX(),
                        e.getY());
                if (!mListLayout.valideArray(array)) {
                    return;
                }
                // Element 1 of the position lookup is used as the slot index throughout this
                // listener.
                int index = array[1];
                isDown = true;
                mListener.onDown(index);
            } finally {
                root.unlockRenderThread();
            }

        }

        /**
         * Sends onUp only when onDown was sent, and clears the flag, so repeated calls are
         * harmless.
         */
        private void cancelDown(boolean byLongPress) {
            if (!isDown) {
                return;
            }
            isDown = false;
            mListener.onUp(byLongPress);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Resets drag-select tracking, so the next drag selects its first slot again.
            preIndex = INDEX_NONE;
            cancelDown(false);
            int limit = mListLayout.getScrollLimit();
            // With nothing to scroll, the fling is not consumed.
            if (limit == 0)
                return false;
            // Negated because an upward finger fling has negative velocity but must increase the
            // offset.
            mScroller.fling((int) -velocityY, 0, limit);
            if (mUIListener != null)
                mUIListener.onUserInteractionBegin();
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            cancelDown(false);
            // In select mode, mostly-horizontal drags select slots while mostly-vertical drags
            // scroll.
            if (mRenderer.inSelectModel()) {
                float x = e1.getX();
                float offset = e2.getX() - x;
                int[] array = mListLayout.getSlotIndexByPosition(e2.getX(),
                        e2.getY());
                // indexChanged is true only when the finger has entered a different slot than the
                // previous event, so each slot is selected once per pass.
                if (array != null && array.length == 2) {
                    if (preIndex == array[1]) {
                        indexChanged = false;
                    } else {
                        preIndex = array[1];
                        indexChanged = true;
                    }
                }
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (mListLayout.valideArray(array) && array[1] != INDEX_NONE) {
                        Path path = mRenderer.getItemPath(array[1]);
                        mRenderer.isItemSelect(path);
                        // The selection runs in either horizontal direction, and only on entering
                        // a new slot.
                        if (offset > 0) {
                                if (indexChanged) {
                                    mListLayout.select(array);
                                    mListener.onSingleTapUp(array[1], e2.getDeviceId());
                                }

                        } else {
                            if (indexChanged) {
                                mListLayout.select(array);
                                mListener.onSingleTapUp(array[1], e2.getDeviceId());
                            }
                        }

                    }
                } else {
                    // startScroll returns the amount pushed past an end, which feeds the paper
                    // bend.
                    int overDistance = mScroller.startScroll(
                            Math.round(distanceY), 0,
                            mListLayout.getScrollLimit());
                    if (mOverscrollEffect == OVERSCROLL_3D && overDistance != 0)
                        mPaper.overScroll(overDistance);
                }

            } else {
                // Ignore scroll events whose distance looks implausibly large.
                int distance = Math.round(e2.getY() - e1.getY());
                // Measures the whole drag from the gesture start, not this step.
                if (mScroller.getTestDistance(distance , 0 , mListLayout.getScrollLimit()) >100) {
                    return true;
                }

                int overDistance = mScroller.startScroll(
                        Math.round(distanceY), 0, mListLayout.getScrollLimit());
                if (mOverscrollEffect == OVERSCROLL_3D && overDistance != 0)
                    mPaper.overScroll(overDistance);

                // Once pinned at the bottom, pushing further releases the paper bend; the check
                // below does the same at the top for a pull past 0.
                if(mScroller.getPosition()>=mListLayout.getScrollLimit()){
                    if(overDistance>0){
                        mPaper.onRelease();
                    }
                }

                if(mScroller.getPosition()<=0){
                    if(overDistance<0){
                        mPaper.onRelease();
                    }
                }

            }

            mListener.onScroll();
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            isModelDay(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // A secondary click sets this flag in onContextClick; the next tap clears it and is
            // swallowed, so a right click does not also act as a tap.
            if (LenovoOneGestureDetector.mouseRightClick){
                LenovoOneGestureDetector.mouseRightClick = false;
                return true;
            }
            cancelDown(false);
            // A tap that only stopped a running fling does nothing else.
            if (mDownInScrolling) {
                return true;
            }

            int[] array = mListLayout.getSlotIndexByPosition(e.getX(), e.getY());
            boolean timeAxisMode = false;
            lockRendering();
            try {
                if (mListLayout.valideArray(array)) {
                    // Outside the day view and outside select mode, a slot tap switches the view
                    // model rather than opening the item.
                    if (getViewModel() != LocalTimeAlbumViewModel.DAY
                            && !mRenderer.inSelectModel()) {
                        timeAxisMode = true;
                    } else {
                        if (mRenderer.inSelectModel()) {
                            mListLayout.select(array);
                        }
                        mListener.onSingleTapUp(array[1], e.getDeviceId());

                        Path path = mRenderer.getItemPath(array[1]);
                        if (mRenderer.inSelectModel() && path != null) {
                            // Checked after the selection change, so isScaleUp is false when the
                            // item now reports selected and true otherwise.
                            boolean selectd = mRenderer.isItemSelect(path);
                            if (selectd) {
                                startSelectionAnimation(path, false);
                            } else {
                                startSelectionAnimation(path, true);
                            }
                        }
                    }

                } else if(!mRenderer.inSelectModel()){
                    // no images displayed
                    if (mListLayout.getTimeEntry() != null && mListLayout.getSlotCount() == 0) {
                        mListener.onSingleTapUpPosition((int) e.getX(), (int) e.getY());
                    }
                }else if(mRenderer.inSelectModel()){
                    // In select mode, a tap outside any slot is checked against the select-all
                    // areas.
                    int index = mListLayout.getSelectionAllIndex(e.getX(), e.getY());
                    if (index != -1) {
                        return true;
                    }
                }
            } finally {
                unlockRendering();
            }

            // The listener is called after rendering is unlocked, with 1 and the tapped slot
            // index.
            if (timeAxisMode) {
                mListener.onLocalTimeAlbumViewModelChange(1, array[1]);
            }

            return true;
        }

        @Override
        public boolean onContextClick(MotionEvent e) {
            // Only the secondary mouse button is handled; it sets the flag that makes the next
            // onSingleTapUp be ignored, then runs the long-press path.
            if(e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                if (!LenovoOneGestureDetector.mouseRightClick) {
                     LenovoOneGestureDetector.mouseRightClick = true;
                }
                isModelDay(e);
                Log.i("xyz--->" + getClass().getSimpleName(), "onContextClick  鼠标右击事件");
            }
            return true;
        }
    }

    /**
     * Volatile, because setAnimating may be called from a thread other than the one running
     * render.
     */
    private volatile boolean mbAnimating=false;

    /**
     * Shared by long press and secondary click: it ends any pending press as a long press, then
     * reports onLongTap with the slot's rectangle in parent coordinates. It does nothing outside
     * the day view or off a slot.
     */
    public void isModelDay(MotionEvent e) {

        mMyGestureListener.cancelDown(true);
        // A press that stopped a running fling is not treated as a long tap.
        if (mDownInScrolling) {
            return;
        }

        lockRendering();
        try {
            if (getViewModel() != LocalTimeAlbumViewModel.DAY) {
                return;
            } else {

                int[] array = mListLayout.getSlotIndexByPosition(e.getX(), e.getY());
                if (array != null && array[1] != -1) {

                } else {
                    return;
                }

                int pos = array[1];
                int index = pos;

                if (index != INDEX_NONE) {
                    mListLayout.getSlotRect(index, mLongTapAbslateRect);
                    int height = mLongTapAbslateRect.height();
                    // Converts from content to parent coordinates. For example, a slot top of
                    // 1200, a bounds top of 100 and a scroll of 900 give 400.
                    int top = mLongTapAbslateRect.top + mBounds.top
                            - mListLayout.getScrollPosition();
                    mLongTapAbslateRect.set(mLongTapAbslateRect.left, top,
                            mLongTapAbslateRect.right, top + height);
                    mListener.onLongTap(index, mLongTapAbslateRect, e.getDeviceId());
                }
            }
        } finally {
            unlockRendering();
        }
    }

    /**
     * Adapter with empty callbacks; selectionAllTimeEntry returns false.
     */
    public static class SimpleListener implements Listener {
        public void onDown(int index) {
        }

        public void onUp(boolean followedByLongPress) {
        }

        public void onSingleTapUp(int index, int deviceId) {
        }

        public void onSingleTapUpPosition(int x, int y) {
        }

        public void onLongTap(int index, Rect rect, int deviceId) {
        }

        public void onScrollPositionChanged(int position, int total) {
        }

        @Override
        public boolean selectionAllTimeEntry(int start, int end, boolean select) {
            return false;
        }

        @Override
        public void onScroll() {
        }

        public void  onLocalTimeAlbumViewModelChange(int viewModel ,int timeIndex){

        }
    }

    // animation time for each slot
    public abstract static class SlotAnimation extends Animation {
        protected float mProgress = 0f;

        /**
         * Runs for 1500 ms with a strong deceleration, so most of the motion happens early.
         */
        public SlotAnimation() {
            setInterpolator(new DecelerateInterpolator(4));
            setDuration(1500);
        }

        @Override
        protected void onCalculate(float progress) {
            // Stores the interpolated progress from 0 to 1, which apply reads in each subclass.
            mProgress = progress;
        }

        // offset is in pixel coordinate
        public abstract void apply(GLCanvas canvas, int slotIndex, Rect target);
    }

    // The item moves in from the given center while fading in.
    public static class ScatteringAnimation extends SlotAnimation {
        private RelativePosition mCenter;

        public ScatteringAnimation(RelativePosition center) {
            mCenter = center;
        }

        private int PHOTO_DISTANCE = 1000;

        @Override
        public void apply(GLCanvas canvas, int slotIndex, Rect target) {
            // Starts each slot at the source centre and pushes later slots deeper on z, then eases
            // all of them to their place. For example, at progress 0.5, slot 3 is offset 3 * 1000
            // * 0.5 = 1500 on z, at half alpha.
            canvas.translate((mCenter.getX() - target.centerX()) * (1 - mProgress),
                    (mCenter.getY() - target.centerY()) * (1 - mProgress),
                    slotIndex * PHOTO_DISTANCE * (1 - mProgress));
            canvas.setAlpha(mProgress);
        }
    }
    // The item moves in along the z axis.
    public static class RisingAnimation extends SlotAnimation {
        private static final int RISING_DISTANCE = 128;

        @Override
        public void apply(GLCanvas canvas, int slotIndex, Rect target) {
            // Moves the slot along z by 128 at progress 0 and by 0 at progress 1.
            canvas.translate(0, 0, (1 - mProgress) * RISING_DISTANCE);
        }
    }

    /**
     * Consumed once, by the next setSlotCount.
     */
    public void setStartIndex(int index) {
        mStartIndex = index;
    }

    public boolean setSlotCount(int slotCount, List<LocalTimeDateUtil.TimeEntry> timeEntries, LocalTimeAlbumViewModel localtimeAlbumViewModel) {

        // A pending start index is applied once, then cleared.
        boolean changed = mListLayout.setSlotCount(slotCount, timeEntries ,localtimeAlbumViewModel);
        if (mStartIndex != INDEX_NONE) {
            setCenterIndex(mStartIndex);
            mStartIndex = INDEX_NONE;
        }
        // mStartIndex is applied, do not put this before setCenterIndex
        int pos = mScrollY ;
        // Reapplies the current offset, so it is clamped to the new scroll limit and the layout
        // and scroller agree.
        setScrollPosition(pos);
        return changed;
    }

    public int getVisibleStart() {
        return mListLayout.getVisibleStart();
    }

    public int getVisibleEnd() {
        return mListLayout.getVisibleEnd();
    }

    public int getScrollX() {
        return mScrollX;
    }

    public int getScrollY() {
        return mScrollY;
    }

    /**
     * Gives the slot's rectangle relative to rootPane, by adding this view's offset within it and
     * removing the scroll.
     */
    public Rect getSlotRect(int slotIndex, GLView rootPane) {
        Rect offset = new Rect();
        rootPane.getBoundsOf(this, offset);
        Rect r = getSlotRect(slotIndex);
        r.offset(offset.left - getScrollX(), offset.top - getScrollY());
        return r;
    }

    public LocalTimeAlbumViewModel getViewModel() {
        return mListLayout.getViewModel();
    }

    public void stopScrolling() {
        if (mScroller != null) {
            mScroller.forceFinished();
        }
    }

    /**
     * A value above zero turns on the thumb-based date lookup in onScrollPositionChanged.
     */
    public void onScrollBarMaxLengthAvailable(int maxLenght) {
        customScrollBarMaxLength = maxLenght;
    }

    /**
     * Maps a bar position to a scroll offset proportionally. For example, bar 50 of 200 with limit
     * 1000 gives 250. Out-of-range bar positions are ignored, and the move takes effect on the
     * next render.
     */
    public void onCustomScrollBarPostionChange(int barPosition, int maxLenght) {
        if (barPosition >= 0 && barPosition <= maxLenght) {
            int limit = mListLayout.getScrollLimit();
            int position = barPosition * (limit) / maxLenght;
            if (limit >= position) {
                mScroller.setPosition(position);
                invalidate();
            }
        }
    }
    
	public void  setSelectionIconRect(Rect iconRect){
       if(mListLayout!=null){
           mListLayout.setSelectionIconRect(iconRect);
       }
    }

    /**
     * Returns 0 when the layout is absent.
     */
    public int getCenterIndex(){
        if(mListLayout!=null){
            return  mListLayout.getCenterSlotIndex();
        }
        return 0;
    }

    /**
     * The clip index marks the label drawn pinned at the top.
     */
    public boolean isClipLabel(int index) {
       if(mListLayout!=null){
           return  index==mListLayout.getClipIndex();
       }
       return false;
    }

    public boolean isSelectAll(){
        if(mRenderer!=null){
            return mRenderer.isSelectAll();
        }
        return  false;
    }

    public int getSlotWidth() {
        return mListLayout.getSlotWidth();
    }

    public int getSlotGap() {
        return mListLayout.getSlotGap();
    }

    public int getSlotHeight() {
        return mListLayout.getSlotHeight();
    }

    public int getLableHeight(){
        return  mListLayout.getLableHeight();
    }

    public Rect getLableRect(int index) {
        return  mListLayout.getLableRect(index);
    }

    public List<GridLayout> getTimeLayout () {
        return mListLayout.getTimeLayout();
    }

    public int getVisibleLabelStart(){
        return  mListLayout.getVisibleLabelStart();
    }

    public int getVisibleLabelEnd(){
        return  mListLayout.getVisibleLabelEnd();
    }

    public void setAnimating(boolean b){
        mbAnimating=b;
    }
    
    /**
     * Uses the same proportional mapping as onCustomScrollBarPostionChange, for example 100 of 400
     * with limit 2000 gives 500.
     */
    public void updateScrollBarPosition(int barPosition, int maxLength) {
	    if (barPosition >= 0 && barPosition <= maxLength) {
            int limit = mListLayout.getScrollLimit();
            int position = barPosition * (limit) / maxLength;
            if (limit >= position) {
                mScroller.setPosition(position);
                invalidate();
	        }	
        }
    }

    /**
     * Stores a path for later retrieval; nothing in this view reads it itself.
     */
    public void setLongTapItemPath(Path path) {
        this.longTapItemPath = path;
    }

    public Path getLongTapItemPath() {
        return  longTapItemPath;
    }
}
