/*
 * Renders the album-set grid from an AlbumSetSlidingWindow made in setModel. The window's listener
 * passes the size and the per-category entry list to the AlbumSetSlotView and asks it to redraw.
 * For each active slot, renderAlbumsetSlot draws the entry's prepared texture or a placeholder.
 * renderOverlay then adds the pressed mark, the selection icon in selection mode, or a border on
 * the long-tapped item, and returns flags asking for more frames while animations run.
 * prepareDrawing must run before the slots of a frame are drawn, because the overlay reads the
 * mode it stores.
 */
package com.syteza.gallery.ui;

import android.graphics.Rect;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.AlbumSetDataLoader;
import com.syteza.gallery.data.AlbumSetCategoryEntry;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.ColorTexture;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.Texture;

import java.util.List;

/**
 * Draws the album-set grid (AlbumSetSlotView). Each album's cover, title and count are baked into
 * one bitmap by AlbumSetSlidingWindow; this class draws that bitmap, a placeholder while it loads,
 * and the pressed / highlighted / selection marks over it.
 */
public class AlbumSetSlotRenderer extends PressedSlotRenderer {
    // Ring size of the sliding window; it must cover the visible range of the grid.
    private static final int CACHE_SIZE = 96;
    /**
     * Uses the view's own flag value so the view recognises the request for another frame.
     */
    private static final int RENDER_MORE_FRAME = AlbumSetSlotView.RENDER_MORE_FRAME;

    protected final AbstractGalleryActivity mActivity;
    protected final SelectionManager mSelectionManager;
    protected final AlbumSetSlotView mSlotView;
    /**
     * Handed to every AlbumSetSlidingWindow this renderer creates.
     */
    protected final LabelSpec mLabelSpec;
    private final ColorTexture mWaitLoadingTexture;

    protected AlbumSetSlidingWindow mDataWindow;
    private boolean mInSelectionMode;
    // Whether selection marks are drawn in selection mode.
    protected boolean mNeedMark = true;

    public static class LabelSpec {
        public int titleColor;
        public int countColor;
        public int recentlyDeletedColor;
    }

    public AlbumSetSlotRenderer(AbstractGalleryActivity activity, SelectionManager selectionManager,
            AlbumSetSlotView slotView, LabelSpec labelSpec, int placeholderColor) {
        super(activity, slotView);
        mActivity = activity;
        mSelectionManager = selectionManager;
        mSlotView = slotView;
        mLabelSpec = labelSpec;
        mWaitLoadingTexture = new ColorTexture(placeholderColor);
        mWaitLoadingTexture.setSize(1, 1);
    }

    public void setModel(AlbumSetDataLoader model) {
        // The old window's listener is detached before the view is emptied, so its late callbacks
        // cannot overwrite the new counts.
        if (mDataWindow != null) {
            mDataWindow.setListener(null);
            mSlotView.setSlotCount(0, null);
            mDataWindow = null;
        }
        if (model != null) {
            mDataWindow = new AlbumSetSlidingWindow(mActivity, model, mLabelSpec, CACHE_SIZE);
            mDataWindow.setListener(new MyDataModelListener());
            // The count and category list come from the window, so the view's sections match the
            // indices the window serves.
            mSlotView.setSlotCount(mDataWindow.size(), mDataWindow.getAlbumSetCategoryEntryList());
        }
    }

    /**
     * Returns the current window, which is null before setModel or after setModel(null).
     */
    public AlbumSetSlidingWindow getmDataWindow() {
        return mDataWindow;
    }

    private class MyDataModelListener implements AlbumSetSlidingWindow.Listener {
        @Override
        public void onContentChanged() {
            mSlotView.invalidate();
        }

        @Override
        public void onSizeChanged(int size, List<AlbumSetCategoryEntry> entryList) {
            mSlotView.setSlotCount(size, entryList);
            mSlotView.invalidate();
        }
    }

    @Override
    public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height) {
        return renderAlbumsetSlot(canvas, index, pass, width, height, null);
    }

    public int renderAlbumsetSlot(GLCanvas canvas, int index, int pass, int width, int height, Rect rect) {
        // Only slots in the active (visible) range are drawn; cached neighbours outside it draw
        // nothing and request no frames.
        if (mDataWindow == null || !mDataWindow.isActiveSlot(index)) return 0;
        AlbumSetSlidingWindow.AlbumSetEntry entry = mDataWindow.get(index);
        if (entry == null) return 0;

        // An album with system id 9 is drawn at the texture's own size with no placeholder, no
        // scaling to the slot and no overlay.
        boolean isTrash = entry.album != null && entry.album.getSystemId() == 9;
        Texture content = entry.content;
        if (content == null) {
            // The trash strip is transparent apart from its text, so it gets no placeholder.
            if (!isTrash) mWaitLoadingTexture.draw(canvas, 0, 0, width, height);
        } else if (isTrash) {
            // The strip is the display width and 28dp tall, wider than the slot.
            content.draw(canvas, 0, 0, content.getWidth(), content.getHeight());
        } else {
            // All other covers are scaled to the slot.
            content.draw(canvas, 0, 0, width, height);
        }
        if (isTrash) return 0;
        return renderOverlay(canvas, index, entry, width, height);
    }

    private int renderOverlay(GLCanvas canvas, int index, AlbumSetSlidingWindow.AlbumSetEntry entry,
            int width, int height) {
        int renderRequestFlags = renderPressed(canvas, index, entry.setPath, width, height);
        // Marks need the selection mode captured by prepareDrawing, mNeedMark, and a slot that
        // isSelectable accepts.
        if (mInSelectionMode && mNeedMark && isSelectable(index, entry)) {
            GLView.BaseAnimation an = mSlotView.getAlphaAnimation();
            // While the view's alpha animation runs for this album's path, the selected icon is
            // drawn whatever the SelectionManager reports, and another frame is requested until
            // the animation stops.
            boolean animating = an != null && an.isActive() && entry.setPath != null
                    && entry.setPath.equals(an.getSelectPath());
            if (animating || mSelectionManager.isItemSelected(entry.setPath)) {
                drawAlbumSetPageSelectedIcon(canvas, width, height, false);
            } else {
                drawAlbumSetPageUnSelectionPartIcon(canvas, width, height);
            }
            if (animating) {
                renderRequestFlags |= RENDER_MORE_FRAME;
            }
        } else if (!mInSelectionMode && entry.setPath != null
                && entry.setPath.equals(mSlotView.getLongTapItemPath())) {
            // Outside selection mode, the album the view reports as long-tapped gets a selected
            // border.
            drawSelectedFrameBorder(canvas, width, height, false);
        }
        return renderRequestFlags;
    }

    // The same rule AlbumSetSlotView applies to taps in selection mode.
    private boolean isSelectable(int index, AlbumSetSlidingWindow.AlbumSetEntry entry) {
        // Entries without an album and system group albums are never selectable; among the rest,
        // system ids 9, 5, 8 and 7 are excluded.
        if (entry.album == null || isSystemFolder(index)) return false;
        int systemId = entry.album.getSystemId();
        return systemId != 9 && systemId != 5 && systemId != 8 && systemId != 7;
    }

    @Override
    public void renderEmptyPic(GLCanvas canvas, Rect rect) {
        // The matrix is saved and restored so a transform applied by drawAlbumEmptyIcon does not
        // carry into later drawing.
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        drawAlbumEmptyIcon(canvas, rect, 0);
        canvas.restore();
    }

    // The add and more items are drawn by nothing yet (AlbumSetSlotView never calls their
    // render methods); they only need to exist for the view.
    public void renderAdd(GLCanvas canvas, int width, int height) {
    }

    public void renderMore(GLCanvas canvas, int width, int height) {
    }

    public void resume() {
        if (mDataWindow != null) mDataWindow.resume();
    }

    public void pause() {
        if (mDataWindow != null) mDataWindow.pause();
    }

    public void destory() {
        if (mDataWindow != null) mDataWindow.destory();
    }

    public void onConfigChanged() {
        // Forwarded to the window; nothing happens when no model is set.
        if (mDataWindow != null) mDataWindow.onConfigChanged();
    }

    @Override
    public void prepareDrawing() {
        // Read once per frame before the slots are drawn; renderOverlay depends on this value.
        mInSelectionMode = mSelectionManager.inSelectionMode();
    }

    @Override
    public void onVisibleRangeChanged(int visibleStart, int visibleEnd) {
        if (mDataWindow != null) {
            // Moves the window's cached range with the visible slots.
            mDataWindow.setActiveWindow(visibleStart, visibleEnd);
        }
    }

    @Override
    public void onSlotSizeChanged(int width, int height) {
        if (mDataWindow != null) {
            // Only the window is told the new slot size; the renderer itself keeps none.
            mDataWindow.onSlotSizeChanged(width, height);
        }
    }

    @Override
    public boolean isInCameraAlbum() {
        return false;
    }

    @Override
    public boolean inSelectModel() {
        return mSelectionManager != null && mSelectionManager.inSelectionMode();
    }

    @Override
    public boolean isItemSelect(Path itemPath) {
        return mSelectionManager.isItemSelected(itemPath);
    }

    @Override
    public Path getItemPath(int index) {
        // As in renderAlbumsetSlot, only active slots report a path; other slots give null even
        // when cached.
        if (mDataWindow == null || !mDataWindow.isActiveSlot(index)) return null;
        AlbumSetSlidingWindow.AlbumSetEntry entry = mDataWindow.get(index);
        return entry == null ? null : entry.setPath;
    }

    public boolean isSystemFolder(int index) {
        if (mDataWindow == null || !mDataWindow.isActiveSlot(index)) return false;
        AlbumSetSlidingWindow.AlbumSetEntry entry = mDataWindow.get(index);
        // True only for an active slot whose entry has an album that is a system group album.
        return entry != null && entry.album != null && entry.album.isSystemGroupAlbum();
    }

    /** Whether the slot belongs to the OTHER category; slots are numbered category by category. */
    public boolean isOtherFolder(int index) {
        if (mDataWindow == null) return false;
        List<AlbumSetCategoryEntry> entries = mDataWindow.getAlbumSetCategoryEntryList();
        if (entries == null) return false;
        // start holds the first slot of the current category. Example: counts 3, 5 and 4 give
        // slots 0-2, 3-7 and 8-11, so index 9 falls in the third category. Index 12 matches none
        // and returns false.
        int start = 0;
        for (AlbumSetCategoryEntry entry : entries) {
            // A negative count is treated as an empty category.
            int count = Math.max(0, entry.getCount());
            if (index >= start && index < start + count) {
                return entry.getAlbumEntryType() == AlbumSetCategoryEntry.AlbumEntryType.OTHER;
            }
            start += count;
        }
        return false;
    }
}
