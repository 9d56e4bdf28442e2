package com.syteza.gallery.ui;

import com.syteza.gallery.app.AbstractGalleryActivity;

/**
 * The album-set grid of the "add to album" picker. It draws like the folders page; selection
 * marks are drawn only when the page was opened without a target group.
 */
public class AlbumSetAddSlotRenderer extends AlbumSetSlotRenderer {

    public AlbumSetAddSlotRenderer(AbstractGalleryActivity activity, SelectionManager selectionManager,
            AlbumSetSlotView slotView, LabelSpec labelSpec, int placeholderColor) {
        super(activity, selectionManager, slotView, labelSpec, placeholderColor);
    }

    public void setNeedMark(boolean needMark) {
        mNeedMark = needMark;
        mSlotView.invalidate();
    }
}
