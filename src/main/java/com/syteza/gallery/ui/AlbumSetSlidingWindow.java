/*
 * Keeps a ring buffer of album-set grid entries around the visible range, fills each entry from
 * AlbumSetDataLoader and renders its cover tile on the thread pool. The slot view sets an active
 * window, and setActiveWindow centres a content window of at most the buffer length on it. Entries
 * that leave the content window are freed, entries that enter are prepared, and then textures are
 * queued for upload and loads are started, active slots first. A finished load is posted to a
 * handler on the GL root, which installs the texture and tells the listener. Data-loader callbacks
 * refresh one entry or shrink the windows, and pause, resume and onConfigChanged switch the whole
 * content window off or on.
 */
package com.syteza.gallery.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.syteza.cloudservice.lpcs.ILPCSResultCallback;
import com.syteza.cloudservice.lpcs.LPCSResult;
import com.syteza.gallery.R;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.AlbumSetAddPage;
import com.syteza.gallery.app.AlbumSetDataLoader;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.AlbumSetCategoryEntry;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.DataSourceType;
import com.syteza.gallery.data.LocalAlbumSetMore;
import com.syteza.gallery.data.LocalEmptyMediaItem;
import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.BitmapTexture;
import com.syteza.gallery.glrenderer.Texture;
import com.syteza.gallery.glrenderer.TextureUploader;
import com.syteza.gallery.glrenderer.TiledTexture;
import com.syteza.gallery.trash.CloudTrashItem;
import com.syteza.gallery.trash.TrashBackGroundTask;
import com.syteza.gallery.trash.TrashItem;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.FutureListener;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Receives loader callbacks through DataListener and serves entries to the renderer by slot index;
 * every slot index maps to the cell slotIndex % mData.length.
 */
public class AlbumSetSlidingWindow implements AlbumSetDataLoader.DataListener {
    private static final String TAG = "AlbumSetSlidingWindow";

    /**
     * Category list last passed to onSizeChanged; it is handed on to the listener together with
     * the size.
     */
    private List<AlbumSetCategoryEntry> mAlbumSetCategoryEntryList;
    private final AlbumSetDataLoader mSource;
    /**
     * Ring buffer of entries; its length is the cacheSize given to the constructor and limits how
     * many slots can hold content at once.
     */
    private final AlbumSetEntry[] mData;
    private final ThreadPool mThreadPool;

    /**
     * Total slot count, first read from the source and later replaced in onSizeChanged;
     * setActiveWindow rejects an end beyond it.
     */
    private int mSize;

    private final AlbumLabelMaker mLabelMaker;
    private final TextureUploader mContentUploader;
    private final TextureUploader mLabelUploader;
    private final String mLoadingText;

    /**
     * Half-open range [mActiveStart, mActiveEnd) of slots the slot view has asked for; get only
     * accepts indexes in it.
     */
    private int mActiveStart = 0;
    private int mActiveEnd = 0;

    /**
     * Half-open range of slots whose cells hold prepared entries; it is never longer than
     * mData.length, so no two of its slots share a cell.
     */
    private int mContentStart = 0;
    private int mContentEnd = 0;

    /**
     * Number of active-slot cover loads still running; each finished active load lowers it, and at
     * zero the loads outside the active range are started.
     */
    private int mActiveRequestCount = 0;
    private boolean mIsActive = false;
    private Listener mListener;

    /**
     * Loading label built lazily by getLoadingTexture and dropped when the slot size changes, so
     * it is rebuilt at the new width.
     */
    private BitmapTexture mLoadingLabel;

    /**
     * Handler bound to the GL root; loaders post MSG_UPDATE_ALBUM_ENTRY to it so entry updates and
     * texture queueing run there and not on the worker thread.
     */
    private final SynchronizedHandler mHandler;
    private static final int MSG_UPDATE_ALBUM_ENTRY = 1;
    private GalleryApp mApp;

    private int mSlotWidth;

    private int mSlotHeight;

    private AbstractGalleryActivity mActivity;
    /**
     * Horizontal room, in pixels, kept free beside the album name when it is ellipsized in
     * drawAlbumLable.
     */
    private final int mNameMargin = 120;
    private Paint mCoverPaint;

    private TextPaint mAlbumNamePaint;
    private TextPaint mAlbumCountPaint;
    private TextPaint mRecentlyDeletedPaint;
    private TextPaint mTrashAlbumCountPaint;
    private AlbumSetEntry mDataMoreAlbum = new AlbumSetEntry();//新增的用于展示扩展图标的slot，确保其一直存在，不需要被更新

    /**
     * Cached state for one slot: the album and cover items read from the source, their data
     * versions for change checks, the loaders, and the textures they produce.
     */
    public static class AlbumSetEntry {
        public MediaItem coverItem;
        public MediaSet album;
        public String title;  // album name
        public int sourceType;
        public Path setPath;
        public long setDataVersion;
        public int cacheFlag;
        public int cacheStatus;
        /**
         * Data versions of the first, second and third cover items; a change in any of them makes
         * updateAlbumSetEntry rebuild the cover loader.
         */
        public long coverDataVersion;
        public long coverDataVersion2;
        public long coverDataVersion3;
        public int rotation;
        private BitmapLoader coverLoader;
        private BitmapLoader labelLoader;
        /**
         * Set to the same texture as bitmapTexture when the cover loader delivers.
         */
        public Texture content;
        public BitmapTexture labelTexture;
        public BitmapTexture bitmapTexture;
        public boolean isWaitLoadingDisplayed;
        public int totalCount;
        public Rect srcRect = null;// 源位置整个item图片Rect
        public Rect desRect = null;// 目标位置整个item图片Rect
        public int srcIndex = -1;//源位置
        public int desIndex = -1;//目的位置
        public boolean isSelected = false;
        public boolean isMoved = false;
        public Rect folderNameRect = new Rect();
    }

    /**
     * Callbacks for the slot view: onContentChanged when an active slot has new content,
     * onSizeChanged when the slot count or category list changes.
     */
    public interface Listener {
        public void onContentChanged();

        public void onSizeChanged(int size, List<AlbumSetCategoryEntry> mAlbumSetCategoryEntryList);
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    /**
     * Returns the entry cached for an active slot; any index outside [mActiveStart, mActiveEnd)
     * goes to Utils.fail.
     */
    public AlbumSetEntry get(int slotIndex) {
        if (!isActiveSlot(slotIndex)) {
            Utils.fail("invalid slot: %s outsides (%s, %s)",
                    slotIndex, mActiveStart, mActiveEnd);
        }
        return mData[slotIndex % mData.length];
    }

    /**
     * Returns the first active slot whose album has system id 9, or -1. The scan stops at the
     * first empty cell or entry without an album, so a later match is not found.
     */
    public int getTrashCanIndex() {

        Log.d("tiantiannianzheni", "getTrashCanIndex:" + mData.length + " mActiveStart:" + mActiveStart + " mActiveEnd:" + mActiveEnd);
        for (int i = mActiveStart; i < mActiveEnd; i++) {

            AlbumSetEntry item = mData[i % mData.length];
            if (item == null || item.album == null) {
                Log.d("tiantiannianzheni", "getTrashCanIndex 2 i:" + i);
                break;
            }
            Log.d("tiantiannianzheni", "getTrashCanIndex 0.1 i:" + i + " " + item.album.getSystemId());
            // Returns the slot index, not the cell index, so callers can use it directly with get.
            if (item.album.getSystemId() == 9) {
                Log.d("tiantiannianzheni", "getTrashCanIndex 1 i:" + i);
                return i;
            }
        }
        return -1;
    }


    /**
     * Clears the move-animation state of every cell in the buffer and of the extra more-album
     * entry, whether or not its slot is in the content window.
     */
    public void resetAlbumSetEntryMoveIndex() {
        // 全量更新项
        int count = mData.length;
        for (int i = 0; i < count; i++) {
            AlbumSetEntry item = mData[i];
            if (item == null) {
                continue;
            }
            item.desIndex = -1;
            item.srcIndex = -1;
            item.isMoved = false;
            item.isSelected = false;
        }

        getMoreAlbumData().srcIndex = -1;
        getMoreAlbumData().desIndex = -1;
    }

    /**
     * True when the slot view's last visible index reaches the more-item index, so that item is on
     * screen for the animation.
     */
    public boolean isPlayMoveAndReorderAnimation(AlbumSetSlotView mSlotView) {
        int moreItemIndex = mSlotView.getMoreItemIndex(false);
        int end = mSlotView.getVisibleEnd();
        boolean visible = end >= moreItemIndex;
        return visible;
    }

    /**
     * Assigns move-animation positions by walking the buffer cells from index 1. Every entry gets
     * the next srcIndex; only unselected entries get a desIndex, numbered in order, so they close
     * up. For example, with cells 1 to 4 filled and 2 and 3 selected, srcIndex runs 1 to 4, cells
     * 1 and 4 get desIndex 1 and 2, and the more-album entry gets srcIndex 5 and desIndex 3.
     */
    public void initMoveToOtherFolderData(AlbumSetSlotView mSlotView, SelectionManager mSelectionManager) {
        int movedOutIndex = 1;// 移动图片到其它文件夹时，设置这些图片所处位置
        int stayIndex = 1;
        // 全量更新项
        int count = mData.length;
        // The walk follows cell order, not slot order, and starts at cell 1, so cell 0 gets no
        // position.
        for (int i = 1; i < count; i++) {
            AlbumSetEntry item = mData[i];
            if (item == null) {
                continue;
            }
            // 是否被选中
            if (mSelectionManager.isItemSelected(item.setPath)) {
                item.srcIndex = movedOutIndex;
                item.isSelected = true;
                movedOutIndex++;
            } else {
                item.srcIndex = movedOutIndex;
                item.desIndex = stayIndex;
                movedOutIndex++;
                stayIndex++;
            }
        }
        // The more-album entry is placed after all walked entries: its source is after every entry
        // and its destination after the entries that stay.
        getMoreAlbumData().srcIndex = movedOutIndex;
        getMoreAlbumData().desIndex = stayIndex;
    }

    public int size() {
        return mSize;
    }

    public List<AlbumSetCategoryEntry> getAlbumSetCategoryEntryList() {
        return mAlbumSetCategoryEntryList;
    }

    /**
     * Range check shared by get, onContentChanged and both loaders to decide between foreground
     * and background handling.
     */
    public boolean isActiveSlot(int slotIndex) {
        return slotIndex >= mActiveStart && slotIndex < mActiveEnd;
    }

    /**
     * Moves the content window to [contentStart, contentEnd), freeing the cells of slots that
     * leave and preparing the cells of slots that enter. When the range is unchanged it returns at
     * once, so repeated scroll calls with the same centre cost nothing.
     */
    private void setContentWindow(int contentStart, int contentEnd) {
        if (contentStart == mContentStart && contentEnd == mContentEnd) return;

        Log.d(TAG, "+ start:" + contentStart
                + ",end:" + contentEnd);
        // If the two ranges do not overlap, every old slot is freed and every new slot is
        // prepared, because no cell can be reused.
        if (contentStart >= mContentEnd || mContentStart >= contentEnd) {
            for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
                freeSlotContent(i);
            }
            // The source window is moved before slots are prepared, because prepareSlotContent
            // reads album, cover and count data for the new slots from the source.
            mSource.setActiveWindow(contentStart, contentEnd);
            for (int i = contentStart; i < contentEnd; ++i) {
                prepareSlotContent(i, false);
            }
        } else {
            // If the ranges overlap, only the head and tail that drop out are freed and only the
            // new head and tail are prepared. Slots in both ranges keep their entries and loaders.
            for (int i = mContentStart; i < contentStart; ++i) {
                freeSlotContent(i);
            }
            for (int i = contentEnd, n = mContentEnd; i < n; ++i) {
                freeSlotContent(i);
            }
            mSource.setActiveWindow(contentStart, contentEnd);
            for (int i = contentStart, n = mContentStart; i < n; ++i) {
                prepareSlotContent(i, false);
            }
            for (int i = mContentEnd; i < contentEnd; ++i) {
                prepareSlotContent(i, false);
            }
        }

        mContentStart = contentStart;
        mContentEnd = contentEnd;
    }

    /**
     * Sets the active range and recentres the content window on it. A start past end, a range
     * longer than the buffer or an end past mSize goes to Utils.fail.
     */
    public void setActiveWindow(int start, int end) {
        Log.d("tiaoshiyinanzazheng", "+ start:" + start
                + ",end:" + end + " mData.length:" + mData.length + " mSize:" + mSize);

        if (start > end || end - start > mData.length || end > mSize) {
            Utils.fail("start = %s, end = %s, length = %s, size = %s",
                    start, end, mData.length, mSize);
        }

        AlbumSetEntry[] data = mData;
        mActiveStart = start;
        mActiveEnd = end;

        // Centres a buffer-length window on the active range and clamps it into the list. For
        // example, with 32 cells, mSize 100 and active 40 to 50: 45 - 16 = 29, clamped into [0,
        // 68] gives 29, and contentEnd is min(61, 100) = 61. With mSize 20 the clamp bound is
        // max(0, -12) = 0, so the window is 0 to 20.
        int contentStart = Utils.clamp((start + end) / 2 - data.length / 2, 0, Math.max(0, mSize - data.length));
        int contentEnd = Math.min(contentStart + data.length, mSize);
        setContentWindow(contentStart, contentEnd);
        // While paused, only the windows move; upload queues and loads are rebuilt later by resume
        // or onConfigChanged.
        if (mIsActive) {
            updateTextureUploadQueue();
            updateAllImageRequests();
        }
    }

    /**
     * Starts the loaders of content slots outside the active range, alternating between the slot
     * after the end and the slot before the start, so slots near the visible area load first.
     * requestImagesInSlot drops indexes outside the content window.
     */
    private void requestNonactiveImages() {
        int range = Math.max(mContentEnd - mActiveEnd, mActiveStart - mContentStart);
        for (int i = 0; i < range; ++i) {
            requestImagesInSlot(mActiveEnd + i);
            requestImagesInSlot(mActiveStart - 1 - i);
        }
    }

    /**
     * Mirror of requestNonactiveImages: cancels loads in the non-active part of the content window
     * so active covers are not held up.
     */
    private void cancelNonactiveImages() {
        int range = Math.max(mContentEnd - mActiveEnd, mActiveStart - mContentStart);
        for (int i = 0; i < range; ++i) {
            cancelImagesInSlot(mActiveEnd + i);
            cancelImagesInSlot(mActiveStart - 1 - i);
        }
    }

    /**
     * Ignores slots outside the content window, because their cells may hold another slot's entry
     * or be null.
     */
    private void requestImagesInSlot(int slotIndex) {
        if (slotIndex < mContentStart || slotIndex >= mContentEnd) return;
        AlbumSetEntry entry = mData[slotIndex % mData.length];
        if (entry.coverLoader != null) entry.coverLoader.startLoad();
        if (entry.labelLoader != null) entry.labelLoader.startLoad();
    }

    private void cancelImagesInSlot(int slotIndex) {
        if (slotIndex < mContentStart || slotIndex >= mContentEnd) return;
        AlbumSetEntry entry = mData[slotIndex % mData.length];
        if (entry.coverLoader != null) entry.coverLoader.cancelLoad();
        if (entry.labelLoader != null) entry.labelLoader.cancelLoad();
    }

    /**
     * Returns -1 for a null object, so an entry whose cover item disappears still sees a version
     * change.
     */
    private static long getDataVersion(MediaObject object) {
        return object == null ? -1L : object.getDataVersion();
    }

    private void freeSlotContent(int slotIndex) {
        freeSlotContent(slotIndex, true);
    }

    /**
     * Recycles the entry's loaders and textures and then empties the cell, so prepareSlotContent
     * later builds a fresh entry for whichever slot maps there.
     */
    private void freeSlotContent(int slotIndex, boolean doRecyle) {
        AlbumSetEntry entry = mData[slotIndex % mData.length];
        if (entry != null) {
            if (entry.coverLoader != null) entry.coverLoader.recycle();
            if (entry.labelLoader != null) entry.labelLoader.recycle();
            if (entry.labelTexture != null) entry.labelTexture.recycle();
            if (entry.bitmapTexture != null) entry.bitmapTexture.recycle();
        }

        // The cell is cleared even when it was already null, so a freed slot can never leave a
        // stale entry behind.
        mData[slotIndex % mData.length] = null;
    }

    /**
     * True when the title differs by Utils.equals or the count differs; either one means the
     * name-and-count label has to be redrawn.
     */
    private boolean isLabelChanged(
            String title, int totalCount, String title2, int totalCount2) {
        return !Utils.equals(title, title2)
                || (totalCount != totalCount2);
    }

    int cover_bg_color = 0;
    int empty_bg_color = 0;
    int bottom_left_for_title_height = 0;
    int albumNameTextSize = 0;
    int recentlyDeletedTextSize = 0;
    int albumCountTextSize = 0;
    int albumNameTextOffsetY = 0;
    int albumCountTextOffsetY = 0;
    int trashAlbumCountTextSize = 0;

    /**
     * Refreshes an entry from the source for slotIndex and decides whether its cover tile must be
     * redrawn. The tile is redrawn when the title or count changes, when any of the three cover
     * versions changes, or when ignoreSlotUpdate forces it. A new cover loader is only made when
     * the first cover item is not null.
     */
    private void updateAlbumSetEntry(AlbumSetEntry entry, int slotIndex, boolean ignoreSlotUpdate) {
        MediaSet album = mSource.getMediaSet(slotIndex);

        MediaItem coverItem = mSource.getCoverItem(slotIndex);
        MediaItem coverItem2 = mSource.getCoverItem2(slotIndex);
        MediaItem coverItem3 = mSource.getCoverItem3(slotIndex);
        int totalCount = mSource.getTotalCount(slotIndex);
        // For system id 6 the shown count is LocalAlbumSetMore.maxOtherAlbumCount instead of the
        // source's total count.
        if (album != null && album.getSystemId() == 6) {
            totalCount = LocalAlbumSetMore.maxOtherAlbumCount;
        }
        String title = entry.title;
        int totalCountOld = entry.totalCount;
        boolean labelChanged;
        // onConfigChanged passes true here, so every tile is redrawn even when no data changed.
        boolean iconChanged = ignoreSlotUpdate;
        entry.album = album;
        entry.setDataVersion = getDataVersion(album);
        entry.setPath = album == null ? null : album.getPath();

        String titleNew = album == null ? "" : Utils.ensureNotNull(album.getName());
        int sourceType = DataSourceType.identifySourceType(album);
        // A change in the label also forces a redraw, because the cover job draws the name and
        // count into the same bitmap.
        labelChanged = isLabelChanged(title, totalCountOld, titleNew, totalCount);
        if (labelChanged) {
            entry.title = titleNew;
            entry.totalCount = totalCount;
            entry.sourceType = sourceType;

            if (entry.labelLoader != null) {
                entry.labelLoader.recycle();
                entry.labelLoader = null;
                entry.labelTexture = null;
            }

            iconChanged = true;
        }

        entry.coverItem = coverItem;

        // A new first cover drops the old loader and both textures right away, so the slot draws
        // no stale image while the new tile loads.
        if (getDataVersion(coverItem) != entry.coverDataVersion) {
            entry.coverDataVersion = getDataVersion(coverItem);
            entry.rotation = 0;

            if (entry.coverLoader != null) {
                entry.coverLoader.recycle();
                entry.coverLoader = null;
                entry.bitmapTexture = null;
                entry.content = null;
            }
            iconChanged = true;
        }

        // Changes to the second and third covers only set the redraw flag; the new loader below
        // takes all three items.
        if (getDataVersion(coverItem2) != entry.coverDataVersion2) {
            entry.coverDataVersion2 = getDataVersion(coverItem2);
            iconChanged = true;
        }

        if (getDataVersion(coverItem3) != entry.coverDataVersion3) {
            entry.coverDataVersion3 = getDataVersion(coverItem3);
            iconChanged = true;
        }

        // All three items are passed; a null second or third item is stored as is. The count is
        // passed as text because drawAlbumLable draws it directly.
        if (iconChanged && coverItem != null) {
            MediaItem[] mediaItems = new MediaItem[3];
            mediaItems[0] = coverItem;
            mediaItems[1] = coverItem2;
            mediaItems[2] = coverItem3;
            Log.d("alading", "recreate album icon entry.title:" + entry.title);
            entry.coverLoader = new AlbumCoverLoader(slotIndex, mediaItems, entry.title, String.valueOf(entry.totalCount), entry.album.getSystemId());
        }
        // Any update cancels move-animation state for this entry, so a stale position never
        // survives new data.
        entry.srcIndex = -1;
        entry.desIndex = -1;
        entry.isSelected = false;
        entry.isMoved = false;
    }

    public AlbumSetEntry getMoreAlbumData() {
        return mDataMoreAlbum;
    }

    /**
     * Reuses the entry already in the cell so its stored versions and title can be compared, or
     * starts from a blank entry when the cell was freed.
     */
    private void prepareSlotContent(int slotIndex, boolean ignoreSlotUpdate) {
        AlbumSetEntry entry = mData[slotIndex % mData.length];
        if (entry == null) {
            entry = new AlbumSetEntry();
        }
        updateAlbumSetEntry(entry, slotIndex, ignoreSlotUpdate);
        mData[slotIndex % mData.length] = entry;
    }

    /**
     * Starts the loader and returns whether a request is still running, which
     * updateAllImageRequests counts as an active request; a null loader counts as none.
     */
    private static boolean startLoadBitmap(BitmapLoader loader) {
        if (loader == null) return false;
        loader.startLoad();
        return loader.isRequestInProgress();
    }

    /**
     * Queues a slot's cover texture as a background upload; slots outside the content window are
     * skipped, as in requestImagesInSlot.
     */
    private void uploadBackgroundTextureInSlot(int index) {
        if (index < mContentStart || index >= mContentEnd) return;
        AlbumSetEntry entry = mData[index % mData.length];
        if (entry.bitmapTexture != null) {
            mContentUploader.addBgTexture(entry.bitmapTexture);
        }
    }

    /**
     * Rebuilds both upload queues from scratch: cover textures of active slots as foreground, then
     * the rest of the content window as background, working outward from the active edges. It does
     * nothing while paused.
     */
    private void updateTextureUploadQueue() {
        if (!mIsActive) return;
        Log.d(TAG, "+, mActiveStart:" + mActiveStart + ",mActiveEnd:" + mActiveEnd);
        // Queues are cleared first, so textures of slots that have left a window are not uploaded.
        mContentUploader.clear();
        mLabelUploader.clear();

        // add foreground textures
        for (int i = mActiveStart, n = mActiveEnd; i < n; ++i) {
            AlbumSetEntry entry = mData[i % mData.length];
            if (entry.bitmapTexture != null) {
                Log.d(TAG, "i:" + i);

                mContentUploader.addFgTexture(entry.bitmapTexture);
            }
        }

        // add background textures
        int range = Math.max(
                (mContentEnd - mActiveEnd), (mActiveStart - mContentStart));
        // Same outward order as requestNonactiveImages; indexes outside the content window are
        // dropped by uploadBackgroundTextureInSlot.
        for (int i = 0; i < range; ++i) {
            uploadBackgroundTextureInSlot(mActiveEnd + i);
            uploadBackgroundTextureInSlot(mActiveStart - 1 - i);
        }
    }

    /**
     * Starts the cover loader of every active slot and counts those still running. If none are
     * running, background loads start now. Otherwise background loads are cancelled and restarted
     * when the count falls to zero in updateEntry.
     */
    private void updateAllImageRequests() {
        mActiveRequestCount = 0;
        for (int i = mActiveStart, n = mActiveEnd; i < n; ++i) {
            AlbumSetEntry entry = mData[i % mData.length];
            if (startLoadBitmap(entry.coverLoader)) {
                ++mActiveRequestCount;
            }
        }
        if (mActiveRequestCount == 0) {
            requestNonactiveImages();
        } else {
            cancelNonactiveImages();
        }
    }

    @Override
    public void onSizeChanged(int size, List<AlbumSetCategoryEntry> mAlbumSetCategoryEntryList) {
        // Acts only while active and only if the size or the category list object changed. The
        // list is compared by reference, so an equal list in a new object still counts as a
        // change.
        if (mIsActive && (mSize != size || this.mAlbumSetCategoryEntryList != mAlbumSetCategoryEntryList)) {
            mSize = size;
            this.mAlbumSetCategoryEntryList = mAlbumSetCategoryEntryList;
            if (mListener != null) mListener.onSizeChanged(mSize, mAlbumSetCategoryEntryList);
            // Cells past the new size are freed, and the windows are shortened.
            for (int i = Math.max(mSize, mContentStart); i < mContentEnd; ++i) freeSlotContent(i);
            // The ends are only lowered. For example, with the content window 20 to 52 and a new
            // size of 40, cells for slots 40 to 51 are freed and mContentEnd becomes 40; the start
            // is left unchanged.
            if (mContentEnd > mSize) mContentEnd = mSize;
            if (mActiveEnd > mSize) mActiveEnd = mSize;
        }
    }

    @Override
    public void onContentChanged(int index) {
        Log.e("alexaaa", "onContentChanged 1 == index == " + index + "  mIsActive == " + mIsActive);
        if (!mIsActive) return;
        // Only slots in the content window have entries to update; others are logged and ignored,
        // since they will be prepared when the window reaches them.
        if (index >= mContentStart && index < mContentEnd) {
            AlbumSetEntry entry = mData[index % mData.length];
            updateAlbumSetEntry(entry, index, false);
            updateAllImageRequests();
            updateTextureUploadQueue();
            // The listener is only told about active slots, because other slots are not on screen.
            if (mListener != null && isActiveSlot(index)) {
                mListener.onContentChanged();
            }
        } else {
            Log.w(TAG, String.format(
                    "invalid update: %s is outside (%s, %s)",
                    index, mContentStart, mContentEnd));
        }
    }

    @Override
    public void onMoreCoverChange() {

    }

    /**
     * Rebuilds the cover loader of one slot with no media items and the stored cloud-sync count as
     * its count, so the job takes the cloud-cover branch. An index of -1 does nothing. The new
     * loader is started by updateAllImageRequests only if the slot is active.
     */
    public void refresh(int slotPos) {
        if (slotPos != -1) {
            AlbumSetEntry entry = mData[slotPos % mData.length];
            if (entry.coverLoader != null) entry.coverLoader.recycle();
            entry.coverLoader = new AlbumCoverLoader(slotPos, null, entry.title, cloudSynccount, entry.album.getSystemId());
            updateAllImageRequests();
            updateTextureUploadQueue();
        }
    }

    /**
     * Builds the loading label once, running the label job directly on the calling thread with the
     * stub job context.
     */
    public BitmapTexture getLoadingTexture() {
        if (mLoadingLabel == null) {
            Bitmap bitmap = mLabelMaker.requestLabel(mLoadingText, "", 0).run(ThreadPool.JOB_CONTEXT_STUB);
            mLoadingLabel = new BitmapTexture(bitmap);
            mLoadingLabel.setOpaque(false);
        }
        return mLoadingLabel;
    }

    /**
     * Marks the window inactive and empties both upload queues; entries and loaders remain in the
     * buffer for resume.
     */
    public void pause() {
        mIsActive = false;
        mLabelUploader.clear();
        mContentUploader.clear();
        TiledTexture.freeResources();
    }

    /**
     * Frees every content-window slot and marks the window inactive; the window bounds are kept.
     */
    public void destory() {

        mIsActive = false;
        for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
            freeSlotContent(i, false);
        }
    }

    /**
     * Re-prepares every content-window slot, which creates a cover loader only where
     * updateAlbumSetEntry finds a change, and then starts loads.
     */
    public void resume() {
        mIsActive = true;
        TiledTexture.prepareResources();
        for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
            prepareSlotContent(i, false);
        }
        updateAllImageRequests();
    }

    /**
     * Like resume, but with ignoreSlotUpdate true, so each slot with a first cover item gets a new
     * cover loader and its tile is redrawn for the new configuration.
     */
    public void onConfigChanged() {
        mIsActive = true;
        TiledTexture.prepareResources();
        for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
            prepareSlotContent(i, true);
        }
        updateAllImageRequests();
    }

    /**
     * Loads a label bitmap from title, count and source type on the thread pool and hands it to
     * the handler, much as AlbumCoverLoader does with covers.
     */
    private class AlbumLabelLoader extends BitmapLoader implements EntryUpdater {
        private final int mSlotIndex;
        private final String mTitle;
        private final int mTotalCount;
        private final int mSourceType;

        public AlbumLabelLoader(int slotIndex, String title, int totalCount, int sourceType) {
            mSlotIndex = slotIndex;
            mTitle = title;
            mTotalCount = totalCount;
            mSourceType = sourceType;
        }

        @Override
        protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> l) {
            return mThreadPool.submit(mLabelMaker.requestLabel(
                    mTitle, String.valueOf(mTotalCount), mSourceType), l);
        }

        @Override
        protected void onLoadComplete(Bitmap bitmap) {
            // The loader posts itself; the handler calls updateEntry on the GL-root side.
            mHandler.obtainMessage(MSG_UPDATE_ALBUM_ENTRY, this).sendToTarget();
        }

        @Override
        public void updateEntry() {
            Bitmap bitmap = getBitmap();
            if (bitmap == null) {
                Log.e(TAG, "- ERROR mSlotIndex:" + mSlotIndex + ": bitmap is null!");
                return; // error or recycled
            }
            AlbumSetEntry entry = mData[mSlotIndex % mData.length];
            BitmapTexture texture = new BitmapTexture(bitmap);
            texture.setOpaque(false);
            entry.labelTexture = texture;
            // Active labels go to the foreground queue and count against mActiveRequestCount;
            // other labels go to the background queue.
            if (isActiveSlot(mSlotIndex)) {
                mLabelUploader.addFgTexture(texture);
                --mActiveRequestCount;
                if (mActiveRequestCount == 0) {
                    requestNonactiveImages();
                }
                if (mListener != null) mListener.onContentChanged();
            } else {
                mLabelUploader.addBgTexture(texture);
            }
        }
    }

    /**
     * Renders the composite cover tile for one slot on the thread pool and installs it through the
     * handler. It keeps the slot index, the cover items, the name and count text, and the system
     * id it was built with.
     */
    private class AlbumCoverLoader extends BitmapLoader implements EntryUpdater {
        private MediaItem[] mMediaItems;

        private int mSlotIndex;

        private String name;
        private String count;
        private int mSystemId;
        /**
         * Texture built in onLoadComplete and later placed into the entry by updateEntry.
         */
        BitmapTexture mTexture;

        public AlbumCoverLoader(int slotIndex, MediaItem[] mediaItems, String name, String count, int systemId) {
            mSlotIndex = slotIndex;
            mMediaItems = mediaItems;
            this.name = name;
            mSystemId = systemId;
            this.count = count;
        }


        /**
         * Counts trashed media: local trashed images and videos from MediaStore plus cloud trash
         * rows. Local items that have expired are subtracted, and one is subtracted for each pair
         * of a local and a cloud item with the same name. Any exception in the queries returns 0,
         * and the result is never below 0. For example, 5 images, 3 videos and 4 cloud rows, with
         * 1 expired local item and 2 shared names, gives 12 - 1 - 2 = 9.
         */
        private int getTrashFileCount() {
            List<TrashItem> mItems = new ArrayList<TrashItem>();
            mItems.clear();
            List<CloudTrashItem> cloudTrashItemList = new ArrayList<CloudTrashItem>();
            cloudTrashItemList.clear();
            final int[] mCount = {0};
            Cursor imagePathCursor = null;
            Cursor videoPathCursor = null;
            Cursor cloudPathCursor = null;
            Uri CLOUD_TRASH_URI = CloudManager.CLOUD_TRASH_URI;
            CountDownLatch countDownLatch = null;
            try {
                {
                    // QUERY_ARG_MATCH_TRASHED with MATCH_ONLY limits the MediaStore query to items
                    // in the trash.
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Bundle queryArgs = new Bundle();
                    queryArgs.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
                    imagePathCursor = mApp.getContentResolver().query(uri, TrashBackGroundTask.PROJECTION, queryArgs, null);
                }
                {
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    Bundle queryArgs = new Bundle();
                    queryArgs.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
                    videoPathCursor = mApp.getContentResolver().query(uri, TrashBackGroundTask.PROJECTION, queryArgs, null);
                }
                // In the first branch the cloud trash provider is queried directly when auto sync
                // is on and allowed. In the second branch, when the user is logged in and sync is
                // on and allowed, the trash bin is fetched through the cloud service and the rows
                // are read in its callback.
                if (GalleryUtils.getIsFirstToTrash(mApp.getAndroidContext())) {

                    Log.i("abc", "getIsFirstToTrash ... 1 == " + GalleryUtils.getIsFirstToTrash(mApp.getAndroidContext())
                            + "  --自动开关 == " + mApp.getCloudManager().isAutoSyncOn() + "  多个开关 ==  " + mApp.getCloudManager().isAutoSyncAllowed());
                    if (mApp.getCloudManager().isAutoSyncOn() && mApp.getCloudManager().isAutoSyncAllowed()) {
                        cloudPathCursor = mApp.getContentResolver().query(CLOUD_TRASH_URI, null, null, null, null);
                        addTrashCloudItem(cloudTrashItemList, cloudPathCursor);
                        android.util.Log.i("abc", "not first load cloud count ... " + (cloudPathCursor == null ? 0 : cloudPathCursor.getCount()));
                    }
                } else {
                    Log.i("abc", "getIsFirstToTrash ... 2 == " + GalleryUtils.getIsFirstToTrash(mApp.getAndroidContext())
                            + "  --- 是否登陆  " + mApp.getCloudManager().isLogin() + "  --自动开关 == " + mApp.getCloudManager().isAutoSyncOn() +
                            "  多个开关 ==  " + mApp.getCloudManager().isAutoSyncAllowed());
                    if (mApp.getCloudManager().isLogin() && mApp.getCloudManager().isAutoSyncOn()
                            && mApp.getCloudManager().isAutoSyncAllowed()) {
                        // The latch lets this job wait for the callback before counting and
                        // matching names; it is released in the callback's finally block, also
                        // when the query fails.
                        countDownLatch = new CountDownLatch(1);
                        final CountDownLatch finalCountDownLatch = countDownLatch;
                        mApp.getCloudManager().getiBinder().fetchTrashBin(new ILPCSResultCallback.Stub() {
                            @Override
                            public void onResult(LPCSResult result) {
                                Cursor finalCursor = null;
                                try {
                                    // The callback runs on a binder thread. Looper.prepare gives
                                    // it a Looper for the CursorLoader. If the thread already has
                                    // a Looper, prepare is skipped.
                                    if (Looper.myLooper() == null) Looper.prepare();
                                    finalCursor = new CursorLoader(mApp.getAndroidContext(),
                                            CLOUD_TRASH_URI, null, null, null, null).loadInBackground();

                                    if (finalCursor != null) {
                                        // The count array is shared with the binder thread, so
                                        // every change to it is made under its own lock.
                                        synchronized (mCount) { mCount[0] = mCount[0] + finalCursor.getCount(); }
                                        addTrashCloudItem(cloudTrashItemList, finalCursor);
                                        GalleryUtils.isFirstToTrash(mApp.getAndroidContext());
                                        if (finalCountDownLatch != null) {
                                            android.util.Log.i("abc", "first CountDown load Cloud count ... " + finalCursor.getCount());
                                        }
                                    }
                                } catch (RuntimeException e) {
                                    // a failed cloud query is ignored
                                } finally {
                                    if (finalCursor != null) {
                                        finalCursor.close();
                                    }
                                    if (finalCountDownLatch != null) finalCountDownLatch.countDown();
                                }
                            }
                        });
                    }

                }
                // Each local cursor adds its full row count first; addTrashLocalItem then
                // subtracts one for each expired row.
                if (imagePathCursor != null) {
                    synchronized (mCount) { mCount[0] = mCount[0] + imagePathCursor.getCount(); }
                    addTrashLocalItem(mItems, imagePathCursor, mCount);
                    Log.i("abc", "image  " + imagePathCursor.getCount());
                }
                if (videoPathCursor != null) {
                    synchronized (mCount) { mCount[0] = mCount[0] + videoPathCursor.getCount(); }
                    addTrashLocalItem(mItems, videoPathCursor, mCount);
                    Log.i("abc", "video " + videoPathCursor.getCount());

                }
                // Only the direct cloud query adds here; rows read in the callback were already
                // added there.
                if (cloudPathCursor != null) {
                    synchronized (mCount) { mCount[0] = mCount[0] + cloudPathCursor.getCount(); }
                }
            } catch (Exception e) {
                return 0;
            } finally {
                if (imagePathCursor != null) {
                    imagePathCursor.close();
                }
                if (videoPathCursor != null) {
                    videoPathCursor.close();
                }
                if (cloudPathCursor != null) {
                    cloudPathCursor.close();
                }
            }
            // The wait comes after the local cursors are closed and before name matching, so
            // cloudTrashItemList is complete when compared.
            if (countDownLatch != null) {
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                android.util.Log.i("abc", "await... ");
            }
            // Each pair of a local and a cloud item with the same name subtracts one, so an item
            // in both trashes is counted once; a name repeated on one side subtracts once per
            // pair.
            if (mItems.size() > 0 && cloudTrashItemList.size() > 0) {
                for (CloudTrashItem item2 : cloudTrashItemList) {
                    for (TrashItem item : mItems) {
                        if (item.getName().equals(item2.getName())) {
                            mCount[0] = mCount[0] - 1;
                            Log.i("abc", "去重 name  as " + item2.getName());
                        }
                    }
                }

            }

            Log.i("abc", "mCount  " + mCount[0]);
            return mCount[0] < 0 ? 0 : mCount[0];
        }

        /**
         * Adds a TrashItem with the display name for each row and subtracts one from the shared
         * count when LocalTimeDateUtil reports no days left before the expiry date.
         * getColumnIndexOrThrow throws for a missing column, which the caller's catch turns into a
         * count of 0.
         */
        private void addTrashLocalItem(List<TrashItem> mItems, Cursor imagePathCursor, int[] mCount) {
            while (imagePathCursor.moveToNext()) {
                TrashItem item = new TrashItem();
                String name = imagePathCursor.getString(imagePathCursor.
                        getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));

                item.setName(name);
                mItems.add(item);
                String expireData = imagePathCursor.getString(imagePathCursor.
                        getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_EXPIRES));
                int leftDays = LocalTimeDateUtil.getInstance(mApp.getAndroidContext()).getLeftDay(expireData);
                if (leftDays <= 0) {
                    synchronized (mCount) { mCount[0] = mCount[0] - 1; }
                }
            }
        }

        /**
         * Collects cloud rows whose deleted column is not 1; only their names are kept, for
         * matching against local items.
         */
        private void addTrashCloudItem(List<CloudTrashItem> mItems, Cursor imagePathCursor) {
            if (imagePathCursor != null) {
                while (imagePathCursor.moveToNext()) {

                    if (imagePathCursor.getInt(imagePathCursor.getColumnIndex("deleted")) == 1) {
                        continue;
                    }

                    CloudTrashItem item = new CloudTrashItem();
                    String name = imagePathCursor.getString(imagePathCursor.getColumnIndex("name"));

                    item.setName(name);
                    mItems.add(item);
                }
            }
        }

        /**
         * Draws the album name and count in the band under the cover. The name is ellipsized to
         * the slot width less mNameMargin, and the count follows the name after the count margin.
         */
        private void drawAlbumLable(Canvas canvas) {

            // Top of the label band: slot height less the reserved title area, plus the configured
            // name offset.
            int y = mSlotHeight - bottom_left_for_title_height + albumNameTextOffsetY;
            // For system id 6 a count of "0" is replaced by the current maxOtherAlbumCount of the
            // more-albums set, when that object is a LocalAlbumSetMore.
            if (mSystemId == 6) {
                if (count.equals("0")) {
                    MediaObject mediaObject = DataManager.from(mApp.getAndroidContext()).getMediaObject("/local/all/moredirs");
                    if (mediaObject instanceof LocalAlbumSetMore) {
                        LocalAlbumSetMore localAlbumSetMore = (LocalAlbumSetMore) mediaObject;
                        count = String.valueOf(localAlbumSetMore.maxOtherAlbumCount);
                    }
                }
            }
            String newName = TextUtils.ellipsize(name, mAlbumNamePaint,
                    mSlotWidth - mNameMargin, TextUtils.TruncateAt.END).toString();
            // Subtracting the font ascent, which is negative, moves the baseline down, so the top
            // of the text sits at y.
            canvas.drawText(newName, 0, y - mAlbumNamePaint.getFontMetricsInt().ascent, mAlbumNamePaint);
            int x = (int) mAlbumNamePaint.measureText(newName);
            // The count is drawn one density unit lower than the name's top, measured with its own
            // paint's ascent.
            canvas.drawText("" + count, ((int) mApp.getResources().getDimension(R.dimen.album_page_number_count_margin)) + x,
                    y - mAlbumCountPaint.getFontMetricsInt().ascent + 1.0f * mApp.getResources().getDisplayMetrics().density, mAlbumCountPaint);
        }

        /**
         * Returns null when the slot's cell has been freed, so no job is started for a slot that
         * has left the content window.
         */
        @Override
        protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> l) {
            AlbumSetEntry alabumSetEntry = mData[mSlotIndex % mData.length];
            if (alabumSetEntry == null) {
                return null;
            }
            return mThreadPool.submit(new AlbumSetCoverJob(), l);

        }

        /**
         * A null or recycled bitmap, including the null a cancelled job returns, is logged and no
         * update is posted.
         */
        @Override
        protected void onLoadComplete(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                Log.w(TAG, "- ERROR mSlotIndex:" + mSlotIndex + ": bitmap is null!");
                return;
            }

            // The texture is built here, before posting, so the handler only swaps it into the
            // entry.
            if (newTexture(bitmap)) {
                mHandler.obtainMessage(MSG_UPDATE_ALBUM_ENTRY, this).sendToTarget();
            } else {
                Log.e(TAG, "create texture failed");
            }
        }

        /**
         * Wraps the bitmap in a non-opaque texture; fails when the slot's cell has been freed or
         * the bitmap is not usable.
         */
        private boolean newTexture(Bitmap bitmap) {
            AlbumSetEntry alabumSetEntry = mData[mSlotIndex % mData.length];
            if (alabumSetEntry == null) {
                return false;
            }
            if (bitmap == null || bitmap.isRecycled()) {
                Log.e(TAG, "- ERROR mSlotIndex:" + mSlotIndex + ": bitmap is null!");
                return false;
            }
            mTexture = new BitmapTexture(bitmap);
            mTexture.setOpaque(false);
            return true;
        }

        /**
         * Installs the texture on the GL-root side. A freed cell is skipped. An active slot queues
         * a foreground upload, lowers mActiveRequestCount and tells the listener; any other slot
         * queues a background upload.
         */
        @Override
        public void updateEntry() {
            AlbumSetEntry alabumSetEntry = mData[mSlotIndex % mData.length];
            if (alabumSetEntry == null) {
                return;
            }
            // bitmapTexture is what the upload queues and freeSlotContent use; content holds the
            // same texture.
            alabumSetEntry.bitmapTexture = mTexture;
            alabumSetEntry.content = mTexture;
            if (isActiveSlot(mSlotIndex)) {
                mContentUploader.addFgTexture(mTexture);
                --mActiveRequestCount;
                if (mActiveRequestCount == 0) {
                    requestNonactiveImages();
                }
                if (mListener != null) mListener.onContentChanged();
            } else {
                mContentUploader.addBgTexture(mTexture);
            }
        }

        /**
         * Draws one cover tile. System id 9 gets a full-width strip 28 dp high; every other id
         * gets a slot-sized tile with a cover area above a label band.
         */
        private class AlbumSetCoverJob implements ThreadPool.Job<Bitmap> {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                // The strip is only drawn when the top page is not AlbumSetAddPage; otherwise the
                // blank bitmap of the same size is returned.
                if (mSystemId == 9) {
                    int width = mApp.getResources().getDisplayMetrics().widthPixels;
                    int height = (int) (28 * mApp.getResources().getDisplayMetrics().density);
                    Bitmap b = Bitmap.createBitmap(width, height, Config.ARGB_8888);
                    if (!(mActivity.getStateManager().getTopState() instanceof AlbumSetAddPage)) {
                        Bitmap b2 = new RoundRect(width, height, 7).Transformation(b);
                        Canvas canvas = new Canvas(b2);
                        canvas.drawColor(Color.TRANSPARENT);


                        int arrayImgWidth;
                        int arrayImgHeight;
                        Bitmap arrayImg;
                        canvas.save();
                        Bitmap mBackgroundImg = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.trash_icon);
                        int topSize = (int) (28 * mApp.getResources().getDisplayMetrics().density);
                        // Layout in dp: a 28 by 28 icon at the left edge, the title at x 40 and
                        // baseline 20, and the count at baseline 18, ending just before the arrow
                        // near the right edge of the grid.
                        canvas.drawBitmap(mBackgroundImg, null, new Rect(0, 0, topSize, topSize), null);
                        String mTitle = mApp.getResources().getString(R.string.trash_title);
                        int oneSpace = (int) (40 * mApp.getResources().getDisplayMetrics().density);
                        int twoSpace = (int) (20 * mApp.getResources().getDisplayMetrics().density);
                        canvas.drawText(mTitle, oneSpace, twoSpace, mRecentlyDeletedPaint);
                        Rect bounds = new Rect();
                        // getTrashFileCount runs here on the worker thread, and may block while
                        // waiting for the cloud callback.
                        String mCount = String.valueOf(getTrashFileCount());
                        mTrashAlbumCountPaint.getTextBounds(mCount, 0, mCount.length(), bounds);
                        int xSpace = bounds.width();
                        int arrowWidth = mApp.getResources().getDimensionPixelSize(R.dimen.trash_arrow_width);
                        int arrowSpace = mApp.getResources().getDimensionPixelSize(R.dimen.trash_count_margin_arraw);
                        int getMeasuredWidth = width;
                        // In multi-window working mode the parent view's measured width is used
                        // instead of the screen width, so the count lines up with the grid
                        // actually shown.
                        if (mActivity.isInMultiWindowMode() && DeviceTypeUtils.isWorkingMode(mApp.getAndroidContext())) {
                            getMeasuredWidth = mActivity.getParentView().getMeasuredWidth();
                        }
                        // The count is right-aligned: it starts at the grid's right edge, less 15
                        // dp, less its own width, less the arrow spacing.
                        int fristX = calculateX(getMeasuredWidth) - GalleryUtils.dp2px(mActivity, 15) - xSpace - arrowSpace;
                        int count_textY = (int) (18 * mApp.getResources().getDisplayMetrics().density);
                        canvas.drawText(mCount, fristX, count_textY, mTrashAlbumCountPaint);
                        arrayImg = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.tash_right_arrow);
                        arrayImgWidth = (int) (6 * mApp.getResources().getDisplayMetrics().density);
                        arrayImgHeight = (int) (12 * mApp.getResources().getDisplayMetrics().density);
                        // The arrow is 6 by 12 dp with its top at 8 dp, placed right after the
                        // count plus the arrow spacing.
                        canvas.drawBitmap(arrayImg, null, new Rect(fristX + arrowSpace + xSpace, (int) (8 * mApp.getResources().getDisplayMetrics().density), fristX + arrowSpace + arrayImgWidth + xSpace, (int) (8 * mApp.getResources().getDisplayMetrics().density) + arrayImgHeight), null);

                        canvas.restore();
                        return b2;
                    }
                    return b;
                } else {
                    // Slot-sized tile; the cover area is the rectangle above the band reserved for
                    // the name and count.
                    Bitmap bitmap = Bitmap.createBitmap(mSlotWidth, mSlotHeight, Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT);
                    new RoundRect(mSlotWidth, mSlotHeight, 24).Transformation(bitmap);
                    Rect rect = new Rect(0, 0, mSlotWidth, mSlotHeight - bottom_left_for_title_height);
                    Log.d("cloudsyncLog", " name:" + name + " mSlotIndex:" + mSlotIndex + " (mMediaItems == null):" + (mMediaItems == null) + " count:" + count);
                    // Media items are null only for loaders made by refresh. Then a cover is drawn
                    // only when cloud cover paths are set and the name equals the fixed cloud
                    // album name; a missing path or undecodable file gets the placeholder fill.
                    if (mMediaItems == null) {
                        if (cloudSyncCoverFilepathArray != null && name.equals("云相册")) {
                            String filepath = cloudSyncCoverFilepathArray[0];
                            if (filepath != null) {
                                Bitmap bitmap1 = BitmapFactory.decodeFile(filepath);
                                if (bitmap1 != null && !bitmap1.isRecycled()) {
                                    // The cloud cover is scaled evenly so its width matches the
                                    // slot width, and is drawn from the top-left corner.
                                    float width = mSlotWidth / (float) bitmap1.getWidth();
                                    canvas.save();
                                    canvas.scale(width, width);
                                    canvas.drawBitmap(bitmap1, 0, 0, null);
                                    canvas.restore();
                                    bitmap1.recycle();
                                } else {
                                    canvas.drawRect(rect, mCoverPaint);
                                }
                            } else {
                                canvas.drawRect(rect, mCoverPaint);
                            }
                        }
                    } else {
                        if (mMediaItems[0] != null) {

                            Bitmap bitmap_mark = null;
                            // System ids 8 and 2 get the video overlay and id 1 the favourite
                            // overlay; other ids get none.
                            if (mSystemId == 8 || mSystemId == 2) {
                                bitmap_mark = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.albumset_overlay_video);
                            } else if (mSystemId == 1) {
                                bitmap_mark = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.albumset_overlay_favourite);
                            }

                            // An empty item gets a placeholder drawable, with a separate one for
                            // system id 6, stretched on both axes to fill the cover area.
                            if (mMediaItems[0] instanceof LocalEmptyMediaItem) {
                                Bitmap emptyBitmap = null;
                                Log.d("cloudsyncLog", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                                if (mSystemId == 6) {
                                    emptyBitmap = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.albumset_empty_more);
                                } else {
                                    emptyBitmap = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.albumset_page_empty);
                                }

                                if (emptyBitmap != null && !emptyBitmap.isRecycled()) {
                                    float width = mSlotWidth / (float) emptyBitmap.getWidth();
                                    float height = (mSlotHeight - bottom_left_for_title_height) / (float) emptyBitmap.getHeight();
                                    canvas.save();
                                    canvas.scale(width, height);
                                    canvas.drawBitmap(emptyBitmap, 0, 0, null);
                                    if (bitmap_mark != null && !bitmap_mark.isRecycled()) {
                                        int mark_width = bitmap_mark.getWidth();
                                        int mark_height = bitmap_mark.getHeight();
                                        // The overlay is drawn before restore, in the drawable's
                                        // unscaled coordinates, so it is stretched with it and
                                        // sits 6 pixels in from the bottom-right corner.
                                        canvas.drawBitmap(bitmap_mark, emptyBitmap.getWidth() - mark_width - 6, emptyBitmap.getHeight() - mark_height - 6, null);
                                    }
                                    canvas.restore();
                                    emptyBitmap.recycle();
                                } else {
                                    canvas.drawRect(rect, mCoverPaint);
                                }
                            } else {
                                // Runs the cover item's image request of type 2 inside this job,
                                // with the job's context.
                                Bitmap bmp = (Bitmap) mMediaItems[0].requestImage(2).run(jc);

                                if (bmp != null && !bmp.isRecycled()) {

                                    canvas.save();
                                    // The image is rotated by the item's rotation, centre-cropped
                                    // to the cover area, given rounded corners, and drawn at the
                                    // origin; the overlay goes 6 pixels in from the cropped
                                    // image's bottom-right corner.
                                    Bitmap newBmp = BitmapUtils.rotateBitmap(bmp, mMediaItems[0].getRotation(), true);
                                    Bitmap newBmpC = BitmapUtils.resizeAndCropCenter(newBmp, mSlotWidth,
                                            (mSlotHeight - bottom_left_for_title_height), true);

                                    int mark_width = newBmpC.getWidth();
                                    int mark_height = newBmpC.getHeight();
                                    Bitmap rBmp = BitmapUtils.getRoundedCornerBitmap(newBmpC);
                                    canvas.drawBitmap(rBmp, 0, 0, null);
                                    if (bitmap_mark != null && !bitmap_mark.isRecycled()) {
                                        canvas.drawBitmap(bitmap_mark, mark_width - bitmap_mark.getWidth() - 6, mark_height - bitmap_mark.getHeight() - 6, null);
                                    }
                                    canvas.restore();
                                    rBmp.recycle();
                                } else if (jc.isCancelled() && bmp == null) {
                                    Log.d("cloudsyncLog", "ggggggggggggggggggg  ");
                                    canvas.drawRect(rect, mCoverPaint);
                                    // a cancelled job delivers no cover
                                    bitmap = null;
                                } else {
                                    canvas.drawRect(rect, mCoverPaint);
                                }
                            }

                            if (bitmap_mark != null) {
                                bitmap_mark.recycle();
                            }
                        } else {
                            canvas.drawRect(rect, mCoverPaint);
                        }
                    }

                    // The name and count are drawn last, over the band under the cover, on every
                    // path of this branch.
                    drawAlbumLable(canvas);
                    return bitmap;
                }
            }


        }
    }

    /**
     * Shared by both loaders so the handler can dispatch any posted loader without knowing its
     * type.
     */
    private interface EntryUpdater {
        public void updateEntry();
    }

    /**
     * Count text used by refresh when it builds the cloud-cover loader.
     */
    public void setCloucSyncCount(String cloudSynccount) {
        this.cloudSynccount = cloudSynccount;
    }

    private String cloudSynccount = "-1";

    /**
     * File paths for the cloud cover; the job only reads the first one.
     */
    public void setCloucSyncMediaItems(String[] cloudSyncCoverFilepathArray) {
        this.cloudSyncCoverFilepathArray = cloudSyncCoverFilepathArray;
    }

    private String[] cloudSyncCoverFilepathArray = null;

    /**
     * Returns the first content-window slot whose title equals the fixed cloud album name, or -1.
     */
    public int getCloudSyncSlotId() {
        for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
            AlbumSetEntry entry = mData[i % mData.length];
            if (entry != null && entry.title.equals("云相册")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the width of the grid's columns: as many columns as fit in the width less both side
     * margins, joined by gaps, with no gap after the last. For example, width 1080, margin 40,
     * column 320 and gap 20 give (1080 - 80 + 20) / 340 = 3 columns, and 3 * 320 + 3 * 20 - 20 =
     * 1000.
     */
    private int calculateX(int measuredWidth) {
        int columnWidth;
        int gap;
        int marginLeft;
        Resources res = mActivity.getResources();
        int orientation = res.getConfiguration().orientation;
        boolean isLand = orientation == Configuration.ORIENTATION_LANDSCAPE;
        marginLeft = res.getDimensionPixelOffset(R.dimen.albumset_slot_margin_left);
        columnWidth = res.getDimensionPixelOffset(R.dimen.albumset_slot_width);
        gap = res.getDimensionPixelOffset(R.dimen.albumset_slot_width_gap);

        if (isLand) {
            marginLeft = res.getDimensionPixelOffset(R.dimen.albumset_slot_margin_left_land);
            columnWidth = res.getDimensionPixelOffset(R.dimen.albumset_slot_width_land);
            gap = res.getDimensionPixelOffset(R.dimen.albumset_slot_width_gap_land);
        }
        // Adding one gap to the free width lets the last column count without a trailing gap.
        int page_column = (measuredWidth - 2 * marginLeft + gap) / (columnWidth + gap);
        return page_column * columnWidth + page_column * gap - gap;
    }

    /**
     * Stores the new slot size and resizes the label maker; while paused, nothing else is done.
     */
    public void onSlotSizeChanged(int width, int height) {
        if (mSlotWidth == width && mSlotHeight == height) {
            return;
        }
        mSlotWidth = width;
        mSlotHeight = height;
        // Dropping the loading label makes getLoadingTexture rebuild it at the new width.
        mLoadingLabel = null;
        mLabelMaker.setLabelWidth(mSlotWidth);
        if (!mIsActive) {
            return;
        }
        // Label loaders and textures of content-window slots are dropped; cover loaders are left
        // as they are.
        for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
            AlbumSetEntry entry = mData[i % mData.length];
            if (entry.labelLoader != null) {
                entry.labelLoader.recycle();
                entry.labelLoader = null;
                entry.labelTexture = null;
            }
        }
        updateAllImageRequests();
        updateTextureUploadQueue();
    }

    /**
     * Builds the window with an empty content range. Nothing loads until setActiveWindow and
     * resume are called.
     */
    public AlbumSetSlidingWindow(AbstractGalleryActivity activity, AlbumSetDataLoader source,
                                 AlbumSetSlotRenderer.LabelSpec labelSpec, int cacheSize) {


        // Registers with the source first; the slot count is then read from the source and later
        // kept current through onSizeChanged.
        source.setModelListener(this);
        mSource = source;
        mData = new AlbumSetEntry[cacheSize];
        mSize = source.size();

        mApp = ((GalleryApp) activity.getApplication());
        mActivity = activity;
        mThreadPool = activity.getThreadPool();
        mLabelMaker = new AlbumLabelMaker(activity.getAndroidContext(), labelSpec);
        mLoadingText = activity.getAndroidContext().getString(R.string.loading);
        mContentUploader = new TextureUploader(activity.getGLRoot());
        mLabelUploader = new TextureUploader(activity.getGLRoot());
        // The handler accepts only MSG_UPDATE_ALBUM_ENTRY and hands the posted loader its
        // updateEntry call.
        mHandler = new SynchronizedHandler(activity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                Utils.assertTrue(message.what == MSG_UPDATE_ALBUM_ENTRY);
                ((EntryUpdater) message.obj).updateEntry();
            }
        };
        Resources resources = mApp.getResources();

        // Height of the band under each cover reserved for the name and count; the cover area and
        // label position are both derived from it.
        bottom_left_for_title_height = resources.getDimensionPixelOffset(R.dimen.albumset_slot_bottom_left_for_title);
        cover_bg_color = resources.getColor(R.color.albumset_placeholder);
        empty_bg_color = resources.getColor(R.color.albumset_placeholder);

        albumNameTextOffsetY = resources.getDimensionPixelSize(R.dimen.albumset_title_offset);
        albumCountTextOffsetY = resources.getDimensionPixelSize(R.dimen.albumset_count_offset);

        albumNameTextSize = resources.getDimensionPixelSize(R.dimen.albumset_title_font_size);
        recentlyDeletedTextSize = resources.getDimensionPixelSize(R.dimen.recently_deleted_size);
        albumCountTextSize = resources.getDimensionPixelSize(R.dimen.albumset_count_font_size);
        trashAlbumCountTextSize = resources.getDimensionPixelSize(R.dimen.trash_album_count_font_size);

        mCoverPaint = new Paint();
        mCoverPaint.setColor(empty_bg_color);

        mCoverPaint.setAntiAlias(true);
        mCoverPaint.setStyle(Style.FILL);
        //相簿名
        mAlbumNamePaint = new TextPaint();
        mAlbumNamePaint.setTextSize(albumNameTextSize);
        mAlbumNamePaint.setAntiAlias(true);
        mAlbumNamePaint.setColor(labelSpec.titleColor);
        //相簿右边的数字
        mAlbumCountPaint = new TextPaint();
        mAlbumCountPaint.setTextSize(albumCountTextSize);
        mAlbumCountPaint.setAntiAlias(true);
        mAlbumCountPaint.setColor(labelSpec.countColor);

        mRecentlyDeletedPaint = new TextPaint();
        mRecentlyDeletedPaint.setTextSize(recentlyDeletedTextSize);
        mRecentlyDeletedPaint.setAntiAlias(true);
        mRecentlyDeletedPaint.setColor(labelSpec.recentlyDeletedColor);

        mTrashAlbumCountPaint = new TextPaint();
        mTrashAlbumCountPaint.setTextSize(trashAlbumCountTextSize);
        mTrashAlbumCountPaint.setAntiAlias(true);
        mTrashAlbumCountPaint.setColor(labelSpec.countColor);
    }
}
