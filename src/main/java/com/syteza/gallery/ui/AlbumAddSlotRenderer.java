/*
 * Renders each slot of an album grid from an AlbumSlidingWindow built in setModel. The window
 * caches entries for a ring of slots around the visible range and tells the SlotView when the
 * count or the visible content changes. The view drives the calls: prepareDrawing takes a snapshot
 * of selection mode once per frame, and onVisibleRangeChanged moves the window. renderSlot draws
 * the entry's texture, the video mark and the overlay, and returns flags that ask for more frames
 * while a fade-in runs. resume, pause and destory pass straight to the window, which loads nothing
 * until resume has been called.
 */
package com.syteza.gallery.ui;

import android.graphics.Rect;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.AlbumDataLoader;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.ColorTexture;
import com.syteza.gallery.glrenderer.FadeInTexture;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.Texture;

/**
 * Draws the item grid of one album (SlotView): the thumbnail, or a placeholder that fades into
 * it, the video mark, and the pressed / highlighted / selection marks.
 */
public class AlbumAddSlotRenderer extends PressedSlotRenderer {
    // Ring size of the sliding window; it must cover the visible range of the grid.
    private static final int CACHE_SIZE = 128;
    /**
     * Returned from renderSlot while a FadeInTexture is still animating, so the view draws another
     * frame.
     */
    private static final int RENDER_MORE_FRAME = 2;

    private final AbstractGalleryActivity mActivity;
    private final SlotView mSlotView;
    private final SelectionManager mSelectionManager;
    private final int mPlaceholderColor;
    private final ColorTexture mWaitLoadingTexture;

    private AlbumSlidingWindow mDataWindow;
    private PhotoFallbackEffect mSlotFilter;
    private boolean mInSelectionMode;

    /** The items of an album carry no labels, so the spec has nothing to set yet. */
    public static class LabelSpec {
    }

    public AlbumAddSlotRenderer(AbstractGalleryActivity activity, SlotView slotView,
            SelectionManager selectionManager, int placeholderColor, LabelSpec labelSpec) {
        super(activity, slotView);
        mActivity = activity;
        mSlotView = slotView;
        mSelectionManager = selectionManager;
        mPlaceholderColor = placeholderColor;
        // A solid placeholder colour needs only a nominal 1 x 1 size; each draw call supplies the
        // slot's width and height.
        mWaitLoadingTexture = new ColorTexture(placeholderColor);
        mWaitLoadingTexture.setSize(1, 1);
    }

    /** While the fall-back effect runs, its slot is left for the effect to draw. */
    public void setSlotFilter(PhotoFallbackEffect slotFilter) {
        mSlotFilter = slotFilter;
    }

    public void setModel(AlbumDataLoader model) {
        // The old window's listener is detached first so its late callbacks cannot change the slot
        // count set for the new model. The count drops to 0 so no slot reads a dropped entry.
        if (mDataWindow != null) {
            mDataWindow.setListener(null);
            mSlotView.setSlotCount(0);
            mDataWindow = null;
        }
        if (model != null) {
            mDataWindow = new AlbumSlidingWindow(mActivity, model, CACHE_SIZE);
            mDataWindow.setListener(new AlbumSlidingWindow.Listener() {
                @Override
                public void onSizeChanged(int size) {
                    mSlotView.setSlotCount(size);
                    mSlotView.invalidate();
                }

                @Override
                public void onContentChanged() {
                    mSlotView.invalidate();
                }
            });
            // The first count comes from the model; later changes arrive through onSizeChanged.
            // The new window starts no loads until resume() is called.
            mSlotView.setSlotCount(model.size());
        }
    }

    @Override
    public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height) {
        // A slot the fall-back effect has claimed is skipped and requests no extra frame.
        if (mSlotFilter != null && !mSlotFilter.acceptSlot(index)) return 0;
        if (mDataWindow == null) return 0;
        // get covers the whole cached window, not only the visible slots, and returns null outside
        // it or for a freed cell.
        AlbumSlidingWindow.AlbumEntry entry = mDataWindow.get(index);
        if (entry == null) return 0;

        int renderRequestFlags = 0;
        Texture content = entry.content;
        // With no thumbnail yet, the placeholder is drawn and the entry is marked, so the next
        // branch fades the thumbnail in once it arrives. A thumbnail that loads before the slot is
        // first drawn appears at once.
        if (content == null) {
            content = mWaitLoadingTexture;
            entry.isWaitDisplayed = true;
        } else if (entry.isWaitDisplayed) {
            // The placeholder was shown, so the thumbnail fades in over it.
            entry.isWaitDisplayed = false;
            content = new FadeInTexture(mPlaceholderColor, entry.bitmapTexture);
            // Storing the FadeInTexture on the entry lets later frames continue the same animation
            // instead of starting a new one. bitmapTexture still holds the plain texture that the
            // window uploads and recycles.
            entry.content = content;
        }
        drawContent(canvas, index, content, width, height, entry.rotation);
        if (content instanceof FadeInTexture && ((FadeInTexture) content).isAnimating()) {
            renderRequestFlags |= RENDER_MORE_FRAME;
        }
        if (MediaObject.isVideoType(entry.mediaType)) {
            drawNormalVideoIcon(canvas, width, height);
        }
        // The overlay's flags are OR-ed with the fade-in flag, so either one keeps frames coming.
        return renderRequestFlags | renderOverlay(canvas, index, entry, width, height);
    }

    private int renderOverlay(GLCanvas canvas, int index, AlbumSlidingWindow.AlbumEntry entry,
            int width, int height) {
        int renderRequestFlags = renderPressed(canvas, index, entry.path, width, height);
        // Uses the mode captured in prepareDrawing rather than asking the SelectionManager once
        // per slot.
        if (mInSelectionMode) {
            if (mSelectionManager.isItemSelected(entry.path)) {
                drawSelectedIconFrame(canvas, width, height, false);
            } else {
                drawUnSelectedIconFrame(canvas, width, height);
            }
        }
        return renderRequestFlags;
    }

    @Override
    public void renderEmptyPic(GLCanvas canvas, Rect rect) {
        // The matrix is saved and restored so a transform applied by drawAlbumEmptyIcon does not
        // carry into later drawing.
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        drawAlbumEmptyIcon(canvas, rect, 0);
        canvas.restore();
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

    @Override
    public void prepareDrawing() {
        // Read once per frame before the slots are drawn; renderOverlay depends on this value.
        mInSelectionMode = mSelectionManager.inSelectionMode();
    }

    @Override
    public void onVisibleRangeChanged(int visibleStart, int visibleEnd) {
        // The window re-centres its cached range on the visible slots and puts their loads first.
        if (mDataWindow != null) mDataWindow.setActiveWindow(visibleStart, visibleEnd);
    }

    @Override
    public void onSlotSizeChanged(int width, int height) {
        // Thumbnails are square and drawn scaled, so nothing depends on the slot size.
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
        // Goes through the window's cached range, so a slot outside it yields null even when the
        // album has that item.
        if (mDataWindow == null) return null;
        AlbumSlidingWindow.AlbumEntry entry = mDataWindow.get(index);
        return entry == null ? null : entry.path;
    }
}
