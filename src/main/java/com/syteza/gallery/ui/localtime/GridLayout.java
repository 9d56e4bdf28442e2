package com.syteza.gallery.ui.localtime;

import android.graphics.Rect;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.data.LocalTimeDateUtil.TimeEntry;
import com.syteza.gallery.ui.AbstractSlotRenderer;
import com.syteza.gallery.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * One section of the time line: a label band at mStartPosition, then rows of cells holding the
 * slots of one TimeEntry. Slot numbers continue from the previous section. Sizes come from the
 * parent ListLayout. Hit-test coordinates (contain, getIndex) are those of
 * ListLayout.getSlotIndexByPosition: content coordinates less one slot gap on each axis.
 */
public class GridLayout {
    private static final String TAG = "GridLayout";

    private final ListLayout mParent;
    private final TimeEntry mTimeEntry;
    private final int mStartPosition;
    private final int mStartIndex;
    private final int mEndIndex;
    private final int mSlotCount;
    private final int mLayoutIndex;
    private final int mSlotWidth;
    private final int mSlotHeight;
    private final int mSlotGap;
    private final int mUnitCount;
    private final int mXOffset;
    private final Rect mLabelRect;
    private int mContentLength;
    private int mEndPosition;

    private final Set<Integer> mSelectedSlot = new HashSet<Integer>();
    private volatile boolean mSelectAll;
    private volatile boolean mInverseSelection;

    public GridLayout(AbstractGalleryActivity activity, int startPosition, TimeEntry entry,
            ListLayout parent, int lastEndIndex, int gridIndex) {
        mParent = parent;
        mTimeEntry = entry;
        mStartPosition = startPosition;
        mLayoutIndex = gridIndex;
        mSlotCount = Math.max(0, entry.timeCount);
        mStartIndex = lastEndIndex + 1;
        mEndIndex = lastEndIndex + mSlotCount;
        mSlotWidth = parent.getSlotWidth();
        mSlotHeight = parent.getSlotHeight();
        mSlotGap = parent.getSlotGap();
        mUnitCount = Math.max(1, parent.getUnitCount());
        // Landscape keeps the side margins free, as the hit test does.
        mXOffset = activity.getActivityOrientation() == 2 ? parent.getMarginLeft() : 0;

        int labelHeight = parent.getLableHeight();
        mLabelRect = new Rect(0, startPosition,
                parent.getWidth() + mXOffset + parent.getMarginRight(), startPosition + labelHeight);
        int rows = (mSlotCount + mUnitCount - 1) / mUnitCount;
        mContentLength = labelHeight + rows * (mSlotHeight + mSlotGap);
        mEndPosition = mStartPosition + mContentLength;
    }

    public TimeEntry getTimeEntry() {
        return mTimeEntry;
    }

    public int getContentLength() {
        return mContentLength;
    }

    /** Makes the section longer by delta (the room left for the bottom bar). */
    public void updateContentLength(int delta) {
        mContentLength += delta;
        mEndPosition = mStartPosition + mContentLength;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    public int getSlotCount() {
        return mSlotCount;
    }

    public int getLayoutIndex() {
        return mLayoutIndex;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public int getEndPosition() {
        return mEndPosition;
    }

    public Rect getLabelRect() {
        return mLabelRect;
    }

    public boolean validSlotIndex(int index) {
        return mSlotCount > 0 && index >= mStartIndex && index <= mEndIndex;
    }

    /** Cells fill rows left to right under the label; rows are one gap apart. */
    public Rect getSlotRect(int slotIndex, Rect rect) {
        int offset = slotIndex - mStartIndex;
        int row = offset / mUnitCount;
        int column = offset - row * mUnitCount;
        int x = mXOffset + mSlotGap + column * (mSlotWidth + mSlotGap);
        int y = mLabelRect.bottom + row * (mSlotHeight + mSlotGap);
        rect.set(x, y, x + mSlotWidth, y + mSlotHeight);
        return rect;
    }

    /** Both ends inclusive. */
    public boolean inLayout(int pos) {
        return pos >= mStartPosition && pos <= mEndPosition;
    }

    public boolean isAboveLayout(int pos) {
        return pos < mStartPosition;
    }

    /** First slot of the row showing at the given position. */
    public int getStartRange(int pos) {
        int rel = pos - mLabelRect.bottom;
        if (rel <= 0) return mStartIndex;
        int row = rel / (mSlotHeight + mSlotGap);
        return Math.min(mEndIndex, mStartIndex + row * mUnitCount);
    }

    /**
     * Last slot of the row showing at the given position, or mStartIndex - 1 when the position is
     * still on the label.
     */
    public int getEndRange(int pos) {
        int rel = pos - mLabelRect.bottom;
        if (rel <= 0) return mStartIndex - 1;
        int rows = (rel + mSlotHeight + mSlotGap - 1) / (mSlotHeight + mSlotGap);
        return Math.min(mEndIndex, mStartIndex + rows * mUnitCount - 1);
    }

    /** A point of the slot area (not the label band) of this section. */
    public boolean contain(int x, int y) {
        int absY = y + mSlotGap;
        return x >= 0 && absY >= mLabelRect.bottom && absY < mEndPosition;
    }

    /** The slot at the given column and (gap-shifted) y, or -1 past the last slot. */
    public int getIndex(int column, int y) {
        int rel = y + mSlotGap - mLabelRect.bottom;
        if (rel < 0 || column < 0 || column >= mUnitCount) return -1;
        int row = rel / (mSlotHeight + mSlotGap);
        int index = row * mUnitCount + column;
        if (index >= mSlotCount) return -1;
        return mStartIndex + index;
    }

    /** The select-all icon at the right end of the label band (content coordinates). */
    public boolean isSelectionIconRegin(int x, int y) {
        Rect icon = mParent.getSelectionIconRect();
        if (icon == null) return false;
        int offset = AbstractSlotRenderer.SELECT_ICON_OFFSET;
        return x >= mLabelRect.right - icon.right - offset * 5
                && x <= mLabelRect.right - offset * 5
                && y <= mLabelRect.bottom - offset * 2
                && y >= mLabelRect.bottom - icon.bottom - offset * 2;
    }

    /**
     * Toggles one slot. With inverse selection on, the set holds the slots left out of
     * select-all; otherwise the selected ones.
     */
    public void select(int slotIndex) {
        if (!validSlotIndex(slotIndex)) {
            Log.e(TAG, "invalid slot index " + slotIndex + " [" + mStartIndex + "-" + mEndIndex + "]");
            return;
        }
        Integer key = slotIndex;
        if (!mSelectedSlot.remove(key)) {
            mSelectedSlot.add(key);
        }
        int size = mSelectedSlot.size();
        if (mInverseSelection) {
            if (size == 0) {
                updateSelctAll(true);
            } else if (size == mSlotCount) {
                updateSelctAll(false);
            } else {
                mSelectAll = false;
            }
        } else if (size == mSlotCount) {
            updateSelctAll(true);
        } else {
            mSelectAll = false;
        }
    }

    public void updateSelctAll(boolean selectAll) {
        mInverseSelection = selectAll;
        mSelectAll = selectAll;
        mSelectedSlot.clear();
    }

    public boolean isSelectAll() {
        return mSelectAll;
    }

    public boolean inverseSelection() {
        return mInverseSelection;
    }
}
