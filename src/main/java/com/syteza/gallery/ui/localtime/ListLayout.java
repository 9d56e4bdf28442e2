/*
 * Lays out a timeline photo grid in which the slots are split into one GridLayout per TimeEntry,
 * stacked along the scroll axis. Cell size, gap and column count come from the Spec, the screen
 * orientation and the day, month or year model. setSize and setSlotCount re-measure: the grids are
 * rebuilt, the scroll position is clamped, and the centring padding is animated. Then the visible
 * slot and label ranges are recomputed and pushed to the renderer, while setScrollPosition only
 * recomputes those ranges. Touch queries add the scroll offset to turn screen points into content
 * coordinates, then map them to grid and slot indices or to header selection icons. Selection
 * calls are forwarded to the matching GridLayout.
 */
package com.syteza.gallery.ui.localtime;

import android.content.res.Configuration;
import android.graphics.Rect;

import com.syteza.gallery.anim.Animation;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.data.LocalTimeDateUtil.TimeEntry;
import com.syteza.gallery.ui.AbstractSlotRenderer;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView.Spec;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ListLayout {

    private static final String TAG = "ListLayout";

    private List<TimeEntry> mEntry;

    private List<GridLayout> mGridLayout;

    /**
     * When true, the scroll axis is horizontal and width and height swap roles in measuring, hit
     * testing and range calculation.
     */
    private boolean WIDE = false;

    public static final int INDEX_NONE = -1;

    /**
     * First visible slot index, inclusive; -1 until a range has been computed, or after the view
     * model changes, so the next range is always reported.
     */
    private int mVisibleStart = -1;

    /**
     * Visible slot end index, exclusive, since caculateSlotRange passes the last visible index
     * plus one.
     */
    private int mVisibleEnd = -1;

    /**
     * Animated centring offsets; in the vertical layout the vertical one takes offset[1] and the
     * horizontal one offset[0], and WIDE swaps this.
     */
    private IntegerAnimation mVerticalPadding = new IntegerAnimation();

    private IntegerAnimation mHorizontalPadding = new IntegerAnimation();

    private Spec mSpec;

    private AbstractGalleryActivity mActivity;

    private LocalTimeAlbumSlotRenderer mRenderer;

    private int mFullWidth;

    private int mFullHeight;

    private int mWidth;

    private int mHeight;

    /**
     * Columns per row for the active view model, written by measuring and read by hit testing and
     * the WIDE range calculation.
     */
    private volatile int mUnitCount;

    private int mYearUnitCount;

    private int mMonthUnitCount;

    private volatile int mSlotWidth;

    private volatile int mSlotHeight;

    private int mYearSlotHeight;

    private int mMonthSlotHeight;

    private volatile int mSlotGap;

    private int mYearSlotGap;

    private int mMonthSlotGap;

    private int mYearSlotWidth;

    private int mMonthSlotWidth;

    private LocalTimeSlotView mSlotView;

    /**
     * Total scrollable length of all grids in pixels, including the bottom bar allowance added to
     * the last grid.
     */
    private int mContentLength;

    private int mScrollPosition;

    private int mSlotCount;

    private int marginRight;

    private int marginLeft;

    private int mLableHeight;

    private int mTimeChangeLableHeight;

    /**
     * Indexes into mGridLayout of the first and last grid on screen; -1 while there is nothing to
     * show.
     */
    private int mVisibleLabelStart = -1;

    private int mVisibleLabelEnd = -1;

    private LocalTimeAlbumViewModel mTimeViewModel;

    private boolean mBigMode = false;

    int firstRowIndexOffSet = 1;

    int otherRowIndexOffSet = 3;

    int firstRowNeedOffSetMaxIndex = 2;

    /**
     * Index of the grid at the top edge of the viewport, whose label is pinned;
     * getSelectionAllIndex returns it when the pinned header's icon is hit.
     */
    private int clipIndex = -1;

    /**
     * Pinned header rectangle in content coordinates, rebuilt on each label range update.
     */
    private Rect mTopLabelRect = new Rect();

    /**
     * Forces setVisibleLabelRange to notify the renderer once after a data change, even if the
     * label range looks the same.
     */
    private boolean onChange = true;

    private int mDeltYoffset = 0;

    /**
     * Cached total number of slot rows; -1 means it must be recounted by getSlotLineIndex.
     */
    private int mLineCount = -1;

    private Rect mSelectionIconRect;

    private int mBottomLabHeight;

    ListLayout(AbstractGalleryActivity activity, Spec spec, LocalTimeSlotView slotView) {
        mActivity = activity;
        mSpec = spec;
        mSlotView = slotView;
    }

    public void setRender(LocalTimeAlbumSlotRenderer renderer) {
        mRenderer = renderer;
    }

    public void setSlotSpec(Spec spec) {
        mSpec = spec;
    }

    /**
     * Returns false without re-measuring when the same list instance with the same size and slot
     * count arrives under the same model. Otherwise it re-measures and returns true only if a
     * padding target moved.
     */
    public boolean setSlotCount(int slotCount, List<TimeEntry> entry,
            LocalTimeAlbumViewModel model) {
        // A model change clears the cached range so setVisibleRange cannot skip its renderer
        // callback because the new indices equal the old ones.
        if(mTimeViewModel != model){
            mVisibleEnd = -1;
            mVisibleStart = -1;
        }
        boolean changed = mTimeViewModel != model ? true : false;
        mTimeViewModel = model;
        if (slotCount == mSlotCount && mEntry != null && mEntry.size() == entry.size()
                && mEntry == entry && changed == false) {
            return false;
        }
        // Padding animates only when slots were already shown; on the first load the animations
        // stay disabled and startAnimateTo snaps straight to the target.
        if (mSlotCount != 0) {
            mHorizontalPadding.setEnabled(true);
            mVerticalPadding.setEnabled(true);
        }
        onChange = true;
        mSlotCount = slotCount;
        mEntry = entry;
        // Targets are read before measuring so the return value can compare them with the new
        // targets.
        int oldOffsetX = mHorizontalPadding.getTarget();
        int oldOffsetY = mVerticalPadding.getTarget();
        initLayoutParameters();
        return oldOffsetY != mVerticalPadding.getTarget()
                || oldOffsetX != mHorizontalPadding.getTarget();
    }

    /**
     * Looks for the owning grid among the visible ones first, then in the whole list. The caller's
     * rect is filled and returned, and it is left unchanged if no grid owns the index.
     */
    public Rect getSlotRect(int index, Rect rect) {
        System.currentTimeMillis();
        if (mGridLayout != null) {
            boolean handle = false;
            if (mVisibleLabelStart >= 0) {
                for (int i = mVisibleLabelStart; i <= mVisibleLabelEnd; i++) {
                    GridLayout eachGridLayout = mGridLayout.get(i);
                    if (eachGridLayout.validSlotIndex(index)) {
                        handle = true;
                        eachGridLayout.getSlotRect(index, rect);
                        break;
                    }
                }
            } else {
                for (GridLayout eachGridLayout : mGridLayout) {
                    if (eachGridLayout.validSlotIndex(index)) {
                        handle = true;
                        eachGridLayout.getSlotRect(index, rect);
                        break;
                    }
                }
            }
            if (!handle) {
                for (GridLayout eachGridLayout : mGridLayout) {
                    if (eachGridLayout.validSlotIndex(index)) {
                        eachGridLayout.getSlotRect(index, rect);
                        break;
                    }
                }
            }
        }
        return rect;
    }

    /**
     * Returns the label bounds of the given grid in content coordinates, or null when no grids
     * exist or the index is negative.
     */
    public Rect getLableRect(int labelIndex) {
        if (mGridLayout == null || labelIndex < 0) {
            return null;
        }
        return mGridLayout.get(labelIndex).getLabelRect();
    }

    public int getSlotWidth() {
        return mSlotWidth;
    }

    public List<GridLayout> getGridLayout() {
        return mGridLayout;
    }

    public int getSlotHeight() {
        return mSlotHeight;
    }

    /**
     * Written for either axis: viewWidth is the cross axis and viewLength the scroll axis. The
     * cross-axis column count is (gap + width) / (cell + gap), because n cells need only n - 1
     * gaps; for example (4 + 1080) / (267 + 4) = 4.
     */
    private void initLayoutParameters(int viewLength, int viewWidth, int cellLength, int cellWidth,
            int[] offset) {
        mUnitCount = (mSlotGap + viewWidth) / (cellWidth + mSlotGap);
        if (mUnitCount == 0) {
            mUnitCount = 1;
        }
        // Month and year counts are computed every time from their square cell sizes, and the
        // active model then picks which one is used.
        mMonthUnitCount = (viewWidth + mMonthSlotGap) / (mMonthSlotHeight + mMonthSlotGap);
        if (mMonthUnitCount == 0) {
            mMonthUnitCount = 1;
        }
        mYearUnitCount = (viewWidth + mYearSlotGap) / (mYearSlotHeight + mYearSlotGap);
        if (mYearUnitCount == 0) {
            mYearUnitCount = 1;
        }
        if (mTimeViewModel != null && mTimeViewModel != LocalTimeAlbumViewModel.DAY) {
            if (mTimeViewModel == LocalTimeAlbumViewModel.MONTH) {
                mUnitCount = mMonthUnitCount;
            } else if (mTimeViewModel == LocalTimeAlbumViewModel.YEAR) {
                mUnitCount = mYearUnitCount;
            }
        }
        // Centres the occupied columns. With 4 columns of 267 and gap 4 the row is 1080 wide, so
        // on a 1080 view the offset is 0; with only 2 slots it is (1080 - 538) / 2 = 271.
        int pad = Math.min(mUnitCount, mSlotCount);
        offset[0] = (viewWidth - (pad * cellWidth + (pad - 1) * mSlotGap)) / 2;
        mContentLength = 0;
        mDeltYoffset = 0;
        if (mEntry != null && !mEntry.isEmpty()) {
            mGridLayout = new ArrayList<GridLayout>(mEntry.size());
            int lastEndIndex = -1;
            int gridIndex = 0;
            // Each grid starts at the running content length and continues the slot numbering
            // after the previous grid's end index (-1 for the first), so grids stay sorted by
            // position, which the binary search in caculateSlotRange relies on.
            for (TimeEntry timeEntry : mEntry) {
                GridLayout gridLayout = new GridLayout(mActivity, mContentLength, timeEntry, this,
                        lastEndIndex, gridIndex);
                gridLayout.updateSelctAll(mSlotView.isSelectAll());
                int length = gridLayout.getContentLength();
                lastEndIndex = gridLayout.getEndIndex();
                mGridLayout.add(gridLayout);
                mContentLength += length;
                // If the content plus one more slot row would not fit above the bottom bar, the
                // last grid is extended by the bar height so its final row can scroll clear of the
                // bar.
                if (gridIndex == mEntry.size() - 1
                        && mContentLength + mSlotWidth + mSlotGap > mHeight - mBottomLabHeight) {
                    gridLayout.updateContentLength(mBottomLabHeight);
                    mContentLength += mBottomLabHeight;
                }
                gridIndex++;
            }
            // Clamps a scroll position that would run past the end: content 3000 on a 1920 view at
            // scroll 1500 becomes 1080, and content shorter than the view resets it to 0.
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
        } else {
            // With no entries the old grids are cleared so no stale layout is hit tested.
            if(mGridLayout != null){
                mGridLayout.clear();
            }
        }
        Log.d(TAG, "contentLenght " + mContentLength);
        // Scroll-axis padding centres content shorter than the view and is never negative.
        offset[1] = Math.max(0, (viewLength - mContentLength) / 2);
    }

    /**
     * Measures cells, then runs the axis-specific pass and refreshes visible ranges. A fixed Spec
     * slot size is used as is with no gap. Otherwise cells are square and sized to fill the width
     * with the configured column count for the current orientation.
     */
    private void initLayoutParameters() {// measure
        int cellWidth = 0;
        int cellHeight = 0;
        int gap = 0;
        if (mSpec.slotWidth != -1) {
            gap = 0;
            cellWidth = mSpec.slotWidth;
            cellHeight = mSpec.slotHeight;
        } else {
            int columnLand = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? mSpec.columnLand
                    : mSpec.columnPort;
            int monthColumnLand = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? mSpec.monthColumnLand
                    : mSpec.monthColumnPort;
            int yearColumnLand = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? mSpec.yearColumnLand
                    : mSpec.yearColumnPort;
            mSlotGap = gap = mSpec.slotGap;
            mMonthSlotGap = mSpec.monthSlotGap;
            mYearSlotGap = mSpec.yearSlotGap;
            // Width per column after removing gaps, never below 1: (1080 - 3 * 4) / 4 = 267.
            mSlotWidth = Math.max(1, (mWidth - (columnLand - 1) * gap) / columnLand);
            mMonthSlotWidth = Math.max(1, (mWidth - (monthColumnLand - 1) * mMonthSlotGap)
                    / monthColumnLand);
            mYearSlotWidth = Math.max(1,
                    (mWidth - (yearColumnLand - 1) * mYearSlotGap) / yearColumnLand);
            cellWidth = mSlotWidth;
            cellHeight = mSlotWidth;
            mMonthSlotHeight = mMonthSlotWidth;
            mYearSlotHeight = mYearSlotWidth;
            mSlotHeight = cellHeight;
            // The DAY sizes stay in mSlotWidth until here, then month or year sizes replace them
            // for the cell actually laid out.
            if (mTimeViewModel != null && mTimeViewModel != LocalTimeAlbumViewModel.DAY) {
                if (mTimeViewModel == LocalTimeAlbumViewModel.MONTH) {
                    cellWidth = mMonthSlotWidth;
                    cellHeight = mMonthSlotHeight;
                    gap = mMonthSlotGap;
                } else if (mTimeViewModel == LocalTimeAlbumViewModel.YEAR) {
                    cellWidth = mYearSlotWidth;
                    cellHeight = mYearSlotHeight;
                    gap = mYearSlotGap;
                }
            }
        }
        marginLeft = mSpec.marginLeft;
        marginRight = mSpec.marginRight;
        mSlotGap = gap;
        mSlotWidth = cellWidth;
        mSlotHeight = cellHeight;
        mLableHeight = mSpec.lableHeight;
        mTimeChangeLableHeight = mSpec.timeChangeLableHeight;
        mBottomLabHeight = mSpec.bottomLabHeight;
        if (mRenderer != null) {
            mRenderer.onSlotSizeChanged(mWidth, mSlotHeight);
        }
        int mUnitCount = mWidth > mHeight ? mSpec.columnLand : mSpec.columnPort;
        int[] offset = new int[2];
        // WIDE swaps the roles of width and height and the padding targets, so that offset[0] is
        // always the cross-axis centring.
        if (WIDE) {
            initLayoutParameters(mWidth, mHeight, cellWidth, cellHeight, offset);
            mVerticalPadding.startAnimateTo(offset[0]);
            mHorizontalPadding.startAnimateTo(offset[1]);
        } else {
            initLayoutParameters(mHeight, mWidth, cellHeight, cellWidth, offset);
            mVerticalPadding.startAnimateTo(offset[1]);
            mHorizontalPadding.startAnimateTo(offset[0]);
        }
        // Visible ranges depend on the grids just built, and the cached line count is cleared
        // because row counts may have changed.
        updateVisibleSlotRange();
        resetLineCount();
    }

    /**
     * In landscape the usable width drops by both side margins, which must already be loaded from
     * the Spec by an earlier measure; height is always the full height.
     */
    public void setSize(int fullwidth, int fullheight) {
        mFullWidth = fullwidth;
        mFullHeight = fullheight;
        Configuration configuration = mActivity.getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            mWidth = fullwidth - marginLeft - marginRight;
        } else {
            mWidth = fullwidth;
        }
        mHeight = fullheight;
        initLayoutParameters();
    }

    public Rect getFullRect() {
        return new Rect(0, 0, mFullWidth, mFullHeight);
    }

    /**
     * The WIDE branch divides scroll by the column pitch and multiplies by the unit count. For
     * example, scroll 542 with pitch 271 and 4 units starts at slot 8. The vertical branch
     * delegates to the grid-aware search, and with no grids it sets all ranges to -1 and the slot
     * count to 0.
     */
    private void updateVisibleSlotRange() {// Important caculate logic
        int position = mScrollPosition;
        int visibleStart;
        int visibleEnd;
        if (WIDE) {
            visibleStart = position / (mSlotWidth + mSlotGap);
            visibleStart = Math.max(0, visibleStart * mUnitCount);
            visibleEnd = (position + mWidth + mSlotWidth + mSlotGap - 1) / (mSlotWidth + mSlotGap);
            visibleEnd = Math.min(mSlotCount, visibleEnd * mUnitCount);
            setVisibleRange(visibleStart, visibleEnd);
        } else {
            if (mGridLayout == null || mGridLayout.isEmpty()) {
                mSlotCount = 0;
                mVisibleEnd = mVisibleLabelEnd = -1;
                mVisibleStart = mVisibleLabelStart = -1;
                return;
            }
            caculateSlotRange(position);
        }
    }

    /**
     * Binary searches for the grid containing the top edge, then walks forward for the grid
     * containing the bottom edge. The bottom edge is scroll plus height, plus a label height when
     * mDeltYoffset is positive, capped at the content length.
     */
    private void caculateSlotRange(int position) {// mScrollPosition
        boolean contain = false;
        int listLanght = mHeight + position;
        int lableHeight = mDeltYoffset > 0 ? getLableHeight() : 0;
        listLanght = listLanght + lableHeight;
        listLanght = listLanght >= mContentLength ? mContentLength : listLanght;// slotview
                                                                                // height
        System.currentTimeMillis();
        int start = 0;
        int auxiliaryLabelStart = -1;
        int auxiliaryLabelEnd = -1;
        int first = 0;
        int last = mGridLayout.size() - 1;
        while (first <= last) {
            int mid = (first + last) / 2;
            GridLayout midLayout = mGridLayout.get(mid);
            // inLayout and isAboveLayout compare the position against each grid's vertical span,
            // which works because grids were appended in increasing content offset.
            if (midLayout.inLayout(position)) {
                contain = true;
                start = midLayout.getStartRange(position);
                auxiliaryLabelStart = midLayout.getLayoutIndex();
                clipIndex = auxiliaryLabelStart;
                break;
            } else if (midLayout.isAboveLayout(position)) {
                last = mid - 1;
            } else {
                first = mid + 1;
            }
        }
        int end = 0;
        GridLayout contentLayout = mGridLayout.get(auxiliaryLabelStart);
        // The forward walk starts at the top grid, so a viewport inside one grid ends in that same
        // grid.
        int lable = listLanght - mDeltYoffset;
        auxiliaryLabelEnd = auxiliaryLabelStart;
        for (; auxiliaryLabelEnd < mGridLayout.size(); auxiliaryLabelEnd++) {
            if (contentLayout.inLayout(lable)) {
                end = contentLayout.getEndRange(lable);
                auxiliaryLabelEnd = contentLayout.getLayoutIndex();
                break;
            }
            if (auxiliaryLabelEnd >= mGridLayout.size()) {
                if (contain) {
                    auxiliaryLabelEnd = contentLayout.getLayoutIndex();
                    end = contentLayout.getEndIndex();
                }
            } else {
                contentLayout = mGridLayout.get(auxiliaryLabelEnd + 1);
            }
        }
        // The end slot is made exclusive here by adding one.
        updateVisibleRange(start, end + 1, auxiliaryLabelStart, auxiliaryLabelEnd);
    }

    private void updateVisibleRange(int visibleStart, int visibleEnd, int auxiliaryLabelStart,
            int auxiliaryLabelEnd) {
        setVisibleLabelRange(auxiliaryLabelStart, auxiliaryLabelEnd);
        setVisibleRange(visibleStart, visibleEnd);
    }

    public void setScrollPosition(int position) {
        if (mScrollPosition == position)
            return;
        mScrollPosition = position;
        updateVisibleSlotRange();
    }

    /**
     * The pinned header is recomputed on every call, since it follows the scroll even when the set
     * of visible grids is unchanged.
     */
    protected void setVisibleLabelRange(int start, int end) {
        updateTopLabelRect(start, end);
        if (!onChange && start == mVisibleLabelStart && end == mVisibleLabelEnd)
            return;
        // An inverted range collapses to 0..0 rather than keeping old values.
        if (start <= end) {
            mVisibleLabelStart = start;
            mVisibleLabelEnd = end;
        } else {
            mVisibleLabelStart = mVisibleLabelEnd = 0;
        }
        if (mRenderer != null) {
            mRenderer.onVisibleLabelRangeChaged(mVisibleLabelStart, mVisibleLabelEnd);
        }
        onChange = false;
    }

    /**
     * Notifies the renderer only on a real change; an empty range (start not below end) is stored
     * as 0..0.
     */
    protected void setVisibleRange(int start, int end) {
        if (start == mVisibleStart && end == mVisibleEnd)
            return;
        if (start < end) {
            mVisibleStart = start;
            mVisibleEnd = end;
        } else {
            mVisibleEnd = mVisibleStart = 0;
        }
        if (mRenderer != null) {
            mRenderer.onVisibleRangeChanged(mVisibleStart, mVisibleEnd);
        }
    }

    /**
     * Builds the sticky header. Once the top grid's label would scroll off, it is pinned at the
     * scroll position. When the next grid's label reaches it, it is pushed up by the overlap. For
     * example, pinned at 1000 with height 60 (bottom 1060) and next label top 1040, the overlap is
     * 20 and the rect becomes 980..1040.
     */
    private void updateTopLabelRect(int start, int mVisibleLabelEnd2) {
        int liStart = start;
        if (liStart < 0)
            return;
        Rect rect = getLableRect(liStart);
        mTopLabelRect.set(rect);
        if (liStart > 0 || (liStart == 0 && mScrollPosition >= rect.top)) {
            mTopLabelRect.set(rect.left, mScrollPosition, rect.left + rect.width(), mScrollPosition
                    + rect.height());
        }
        if (start == mVisibleLabelEnd2)
            return;
        Rect nextRect = getLableRect(start + 1);
        if (nextRect.top < mTopLabelRect.bottom) {
            int diff = mTopLabelRect.bottom - nextRect.top;
            mTopLabelRect.set(rect.left, mScrollPosition - diff, rect.left + rect.width(),
                    nextRect.top);
        }
    }

    public int getVisibleStart() {
        return mVisibleStart;
    }

    public int getVisibleEnd() {
        return mVisibleEnd;
    }

    /**
     * Returns {-1, -1} for taps on the bottom bar, on gaps or past the last column. It returns
     * null when no label range is set, the grid list is shorter than the range, or the found index
     * is out of bounds. A hit yields {grid index, slot index}.
     */
    public int[] getSlotIndexByPosition(float x, float y) {
        int[] invalid = {
                -1, -1
        };
        if (y <= mHeight && y >= mHeight - mBottomLabHeight) {
            return invalid;
        }
        int xf = Math.round(x);
        int yf = Math.round(y);
        // Adds the scroll offset on the scroll axis only, giving content coordinates.
        xf = WIDE ? xf + mScrollPosition : xf;
        yf = WIDE ? yf : yf + mScrollPosition;
        Log.i(TAG, "point x:" + xf + " Y: " + yf);
        int slotCount = getSlotCount();
        int xStart = mSlotGap;
        xf -= xStart;
        mActivity.getConfiguration();
        // The left margin is also removed when the activity orientation value is 2.
        if (2 == mActivity.getActivityOrientation()) {
            xf -= marginLeft;
        }
        int yStart = mSlotGap;
        yf -= yStart;
        if (xf < 0 || yf < 0)
            return invalid;
        int slotW = getSlotWidth();
        int slotH = getSlotHeight();
        int gap = getSlotGap();
        int columnCountRow = getUnitCount();
        int itemFullWith = slotW + gap;
        int itemFullHeight = slotH + gap;
        // Despite the names, rowNum is the column from x and columnNum the row from y; the
        // non-WIDE check bounds rowNum by the column count.
        int rowNum = xf / itemFullWith;
        int columnNum = yf / itemFullHeight;
        if (!WIDE && rowNum >= columnCountRow) {
            return invalid;
        }
        if (WIDE && columnNum >= columnCountRow) {
            return invalid;
        }
        // Remainders past the slot size fall in a gap. With slot 267 and gap 4, x = 535 is column
        // 1 with remainder 264, a hit, but x = 540 has remainder 269, a miss.
        int xRest = xf % itemFullWith;
        int yRest = yf % itemFullHeight;
        if (xRest >= slotW) {
            return invalid;
        }
        if (yRest >= slotH) {
            return invalid;
        }
        int index = INDEX_NONE;
        if (mGridLayout != null) {
            int start = getVisibleLabelStart();
            int end = getVisibleLabelEnd();
            if (start < 0 || end < 0) {
                return null;
            }
            for (int i = start; i <= end; i++) {
                if (mGridLayout.size() <= i) {
                    return null;
                }
                GridLayout grid = mGridLayout.get(i);
                if (grid.contain(xf, yf)) {
                    // The grid turns the column and content y into a global slot index, which is
                    // then checked against the slot count.
                    index = grid.getIndex(rowNum, yf);
                    if (index >= slotCount || index < 0) {
                        return null;
                    }
                    int result[] = {
                            i, index
                    };
                    return result;
                }
            }
        }
        if (index >= slotCount || index < 0) {
            return null;
        }
        return invalid;
    }

    /**
     * The pinned header is checked first, because it is drawn over whatever grid lies beneath it;
     * a hit on its icon returns the top grid index. Otherwise each visible grid's own icon is
     * tested, and -1 is returned if none matches.
     */
    public int getSelectionAllIndex(float x, float y) {
        int xf = Math.round(x);
        int yf = Math.round(y);
        xf = WIDE ? xf + mScrollPosition : xf;
        yf = !WIDE ? yf + mScrollPosition : yf;
        int result = -1;
        if (mGridLayout != null) {
            int start = getVisibleLabelStart();
            int end = getVisibleLabelEnd();
            if (isTopLableRegin(xf, yf) && isTopLableSelectionRegin(xf, yf)) {
                result = clipIndex;
            } else {
                if (start == -1) {
                    return INDEX_NONE;
                }
                for (int i = start; i <= end; i++) {
                    GridLayout grid = mGridLayout.get(i);
                    if (grid.isSelectionIconRegin(xf, yf)) {
                        return grid.getLayoutIndex();
                    }
                }
            }
        }
        return result;
    }

    public boolean isTopLableRegin(int x, int y) {
        return mTopLabelRect.contains(x, y);
    }

    /**
     * Tests a box the size of the selection icon, inset from the header's right edge by five icon
     * offsets and from its bottom by two. setSelectionIconRect must have been called first.
     */
    public boolean isTopLableSelectionRegin(int x, int y) {
        return x >= mTopLabelRect.right - getSelectionIconRect().right
                - AbstractSlotRenderer.SELECT_ICON_OFFSET * 5
                && x <= mTopLabelRect.right - AbstractSlotRenderer.SELECT_ICON_OFFSET * 5
                && y <= mTopLabelRect.bottom - AbstractSlotRenderer.SELECT_ICON_OFFSET * 2
                && y >= mTopLabelRect.bottom - getSelectionIconRect().bottom
                        - AbstractSlotRenderer.SELECT_ICON_OFFSET * 2;
    }

    /**
     * Maximum scroll along the active axis, never negative, so short content does not scroll.
     */
    public int getScrollLimit() {
        int limit = WIDE ? mContentLength - mWidth : mContentLength - mHeight;
        return limit <= 0 ? 0 : limit;
    }

    /**
     * Both animations advance on every frame because |= does not short-circuit; the result is true
     * while either still runs.
     */
    public boolean advanceAnimation(long currentTimeMillis) {
        boolean animating = false;
        animating |= mVerticalPadding.calculate(currentTimeMillis);
        animating |= mHorizontalPadding.calculate(currentTimeMillis);
        return animating;
    }

    /**
     * Integer tween used for the padding. While disabled it jumps to each target. While enabled it
     * animates over 180 ms from its current value, then disables itself at completion, so later
     * changes snap until setSlotCount enables it again.
     */
    private static class IntegerAnimation extends Animation {
        private int mCurrent = 0;

        private int mFrom = 0;

        private int mTarget;

        private boolean mEnabled = false;

        public void setEnabled(boolean enable) {
            mEnabled = enable;
        }

        public void startAnimateTo(int target) {
            if (!mEnabled) {
                mTarget = mCurrent = target;
                return;
            }
            // A repeated target does not restart a running animation.
            if (target == mTarget)
                return;
            mFrom = mCurrent;
            mTarget = target;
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
            // Linear interpolation: from 0 to 271 at progress 0.5 gives round(135.5) = 136.
            mCurrent = Math.round(mFrom + (mTarget - mFrom) * progress);
            if (progress == 1)
                mEnabled = false;
        }
    }

    public int getSlotCount() {
        return mSlotCount;
    }

    public boolean isWIDE() {
        return WIDE;
    }

    public void setWIDE(boolean wide){
        WIDE = wide;
    }
    public int getSlotGap() {
        return mSlotGap;
    }

    public void setSlotGap(int slotGap) {
        mSlotGap = slotGap;
    }

    public Spec getSpec() {
        return mSpec;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getUnitCount() {
        return mUnitCount;
    }

    public int getContentLength() {
        return mContentLength;
    }

    public int getScrollPosition() {
        return mScrollPosition;
    }

    public IntegerAnimation getVerticalPadding() {
        return mVerticalPadding;
    }

    public IntegerAnimation getHorizontalPadding() {
        return mHorizontalPadding;
    }

    public List<TimeEntry> getTimeEntry() {
        return mEntry;
    }

    public List<GridLayout> getTimeLayout() {
        return mGridLayout;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getLableHeight() {
        return mLableHeight;
    }

    public int getVisibleLabelStart() {
        return mVisibleLabelStart;
    }

    public int getVisibleLabelEnd() {
        return mVisibleLabelEnd;
    }

    /**
     * True only for the DAY model; a null model counts as not DAY.
     */
    public boolean isDayViewModel() {
        return mTimeViewModel != null && mTimeViewModel == LocalTimeAlbumViewModel.DAY ? true
                : false;
    }

    /**
     * Month and year models never use big mode; DAY or a null model return the stored flag.
     */
    public boolean isBigMode() {
        if (mTimeViewModel != null && mTimeViewModel != LocalTimeAlbumViewModel.DAY) {
            return false;
        }
        return mBigMode;
    }

    public int getFirstRowIndexOffSet() {
        return firstRowIndexOffSet;
    }

    public int getOtherRowIndexOffSet() {
        return otherRowIndexOffSet;
    }

    public int getFirstRowNeedOffSetMaxIndex() {
        return firstRowNeedOffSetMaxIndex;
    }

    public int getClipIndex() {
        return clipIndex;
    }

    public Rect getTobLabeRect() {
        return mTopLabelRect;
    }

    public LocalTimeAlbumViewModel getViewModel() {
        return mTimeViewModel;
    }

    public int getTimeChangeLableHeight() {
        return mTimeChangeLableHeight;
    }

    public void setSelectionIconRect(Rect selectionIcon) {
        mSelectionIconRect = selectionIcon;
    }

    public Rect getSelectionIconRect() {
        return mSelectionIconRect;
    }

    /**
     * Returns {first slot index, slot count} for the grid at that position, or null when the
     * position is past the list or no grids exist.
     */
    public int[] getSpecifiedTimeEntryStartAndCount(int position) {
        int[] ret = null;
        if (mGridLayout == null || mGridLayout.size() <= position) {
            return ret;
        }
        GridLayout layout = mGridLayout.get(position);
        if (layout != null) {
            ret = new int[] {
                    layout.getStartIndex(), layout.getSlotCount()
            };
        }
        return ret;
    }

    /**
     * Requires a valid {grid index, slot index} pair, such as the result of
     * getSlotIndexByPosition, and ignores grid indices beyond the list.
     */
    public void select(int[] selected) {
        if (!valideArray(selected))
            return;
        if (mGridLayout == null || mGridLayout.size() <= selected[0])
            return;
        GridLayout layout = mGridLayout.get(selected[0]);
        layout.select(selected[1]);
    }

    public void selectAll(int index, boolean isSelected) {
        if (mGridLayout == null || mGridLayout.size() <= index) {
            return;
        }
        GridLayout layout = mGridLayout.get(index);
        layout.updateSelctAll(isSelected);
    }

    public void selectAll(boolean isSelected) {
        if (mGridLayout == null) {
            return;
        }
        for (GridLayout layout : mGridLayout) {
            layout.updateSelctAll(isSelected);
        }
    }

    /**
     * Returns false when the index is out of range; otherwise it returns the grid's own result.
     */
    public boolean inverseSelection(int index) {
        if (mGridLayout == null || mGridLayout.size() <= index) {
            return false;
        }
        return mGridLayout.get(index).inverseSelection();
    }

    public boolean isSelectAll(int labelIndex) {
        if (mGridLayout == null || mGridLayout.size() <= labelIndex) {
            return false;
        }
        return mGridLayout.get(labelIndex).isSelectAll();
    }

    /**
     * Accepts only two-element arrays without -1 in either place; the null check comes first, so
     * null is rejected.
     */
    public boolean valideArray(int[] selected) {
        return selected == null || selected.length != 2 || selected[0] == -1 || selected[1] == -1 ? false
                : true;
    }

    /**
     * Midpoint of the visible slot range: 10..30 gives 20.
     */
    public int getCenterSlotIndex() {
        return mVisibleStart + (mVisibleEnd - mVisibleStart) / 2;
    }

    public int getLabelFirstSlotIndex(int index) {
        return mGridLayout != null ? mGridLayout.get(index).getStartIndex() : -1;
    }

    /**
     * Counts rows as ceil(slots / columns) for each grid before the one holding the position, then
     * adds the row inside that grid. With 4 columns and grids of 5 and 3 slots, the second slot of
     * the second grid is row 2 + 0 = 2. When the total is not cached, the walk covers all grids
     * and stores the total in mLineCount; later calls stop at the matching grid. Returns 0 when no
     * grid owns the position.
     */
    public int getSlotLineIndex(int position) {
        // Columns here are width divided by slot width, ignoring gaps, so they can differ from
        // mUnitCount.
        int lineWidth = (int) (mWidth / mSlotWidth);
        int preLineIndex = 0;
        int lineIndex = -1;
        for (GridLayout grid : mGridLayout) {
            if (!grid.validSlotIndex(position)) {
                preLineIndex += Math.ceil((float) grid.getSlotCount() / lineWidth);
                continue;
            } else {
                lineIndex = preLineIndex
                        + (int) Math.floor((float) (position - grid.getStartIndex()) / lineWidth);
                if (this.mLineCount > -1) {
                    break;
                }
            }
            preLineIndex += Math.ceil((float) grid.getSlotCount() / lineWidth);
        }
        if (this.mLineCount < 0) {
            this.mLineCount = preLineIndex;
        }
        return lineIndex < 0 ? 0 : lineIndex;
    }

    /**
     * Called after each measure so the next getSlotLineIndex recounts the total rows.
     */
    public void resetLineCount() {
        this.mLineCount = -1;
    }

    public int getLineCount() {
        return mLineCount;

    }

    public int getBottomBarHeight() {
        return mBottomLabHeight;
    }

    /**
     * False when there are no grids or the label index is past the end; otherwise the grid
     * decides.
     */
    public boolean inCurrentLayout(int labelIndex, int slotIndex) {
        return mGridLayout != null && mGridLayout.size() > labelIndex
                ? mGridLayout.get(labelIndex).inLayout(slotIndex) : false;
    }

}
