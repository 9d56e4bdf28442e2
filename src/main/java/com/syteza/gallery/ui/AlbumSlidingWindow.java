/*
 * Keeps per-slot AlbumEntry objects for a range of an album that follows the visible slots, loads
 * their thumbnails on the thread pool and queues them for GL upload. setActiveWindow receives the
 * visible range and centres the cached (content) range on it. It frees and prepares the entries
 * that leave and enter that range, and tells the AlbumDataLoader the new range. While active
 * (between resume and pause), visible loads start first, and the rest start once none of those is
 * pending. A finished load goes through mHandler to updateEntry, which stores the texture and
 * notifies the Listener.
 */
package com.syteza.gallery.ui;

import android.graphics.Bitmap;
import android.os.Message;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.AlbumDataLoader;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.BitmapTexture;
import com.syteza.gallery.glrenderer.Texture;
import com.syteza.gallery.glrenderer.TextureUploader;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.FutureListener;
import com.syteza.gallery.util.ThreadPool;

/**
 * The thumbnails of one album's grid. Like AlbumSetSlidingWindow for the album sets, it keeps
 * entries for a window of slots around the visible ones (a ring of cacheSize cells: slot i lives
 * at i % cacheSize), loads their square thumbnails on the thread pool, visible slots first, and
 * queues the textures for upload.
 */
public class AlbumSlidingWindow implements AlbumDataLoader.DataListener {
    /**
     * The only message mHandler accepts; it carries the ThumbnailLoader whose load has completed.
     */
    private static final int MSG_UPDATE_ENTRY = 1;
    // MediaItem.requestImage type of a square thumbnail.
    private static final int THUMBNAIL_TYPE = 2;

    /**
     * Called from onSizeChanged, and when a visible slot's content is replaced or finishes
     * loading.
     */
    public interface Listener {
        public void onSizeChanged(int size);

        public void onContentChanged();
    }

    /**
     * content is what the renderer draws, and the renderer may replace it. bitmapTexture is the
     * uploaded thumbnail that freeSlotContent recycles. dataVersion is compared in
     * onContentChanged to detect a changed item.
     */
    public static class AlbumEntry {
        public MediaItem item;
        public Path path;
        public int mediaType;
        public int rotation;
        public long dataVersion;
        public boolean isWaitDisplayed;
        public BitmapTexture bitmapTexture;
        public Texture content;
        private BitmapLoader contentLoader;
    }

    private final AlbumDataLoader mSource;
    private final AlbumEntry[] mData;
    private final ThreadPool mThreadPool;
    private final TextureUploader mTextureUploader;
    private final SynchronizedHandler mHandler;
    private Listener mListener;

    private int mSize;
    /**
     * [mContentStart, mContentEnd) is the cached range, never longer than mData.length;
     * [mActiveStart, mActiveEnd) is the visible range within it.
     */
    private int mContentStart = 0;
    private int mContentEnd = 0;
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    /**
     * Visible slots whose load was still running when requests were last issued; when this reaches
     * 0, the off-screen loads start.
     */
    private int mActiveRequestCount = 0;
    /**
     * False until resume(); while false, no loads start and no textures are queued.
     */
    private boolean mIsActive = false;

    public AlbumSlidingWindow(AbstractGalleryActivity activity, AlbumDataLoader source, int cacheSize) {
        // Registers as the loader's listener before reading its size, so later size and content
        // changes reach this window.
        source.setDataListener(this);
        mSource = source;
        mData = new AlbumEntry[cacheSize];
        mSize = source.size();
        mThreadPool = activity.getThreadPool();
        mTextureUploader = new TextureUploader(activity.getGLRoot());
        // Runs updateEntry for each finished loader posted by onLoadComplete.
        mHandler = new SynchronizedHandler(activity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                Utils.assertTrue(message.what == MSG_UPDATE_ENTRY);
                ((ThumbnailLoader) message.obj).updateEntry();
            }
        };
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int size() {
        return mSize;
    }

    public boolean isActiveSlot(int slotIndex) {
        return slotIndex >= mActiveStart && slotIndex < mActiveEnd;
    }

    /** The entry of a slot in the cached window, or null. */
    public AlbumEntry get(int slotIndex) {
        // A cell outside the cached range may belong to another slot that shares it, so those
        // indices return null.
        if (slotIndex < mContentStart || slotIndex >= mContentEnd) return null;
        return mData[slotIndex % mData.length];
    }

    public void setActiveWindow(int start, int end) {
        // Example: mSize 500, a ring of 128 and visible slots 200..230 keep that range.
        // contentStart = clamp(215 - 64, 0, 372) = 151 and contentEnd = 279. With only 100 items
        // the clamp's upper bound is 0, so the cached range becomes 0..100.
        end = Math.min(end, mSize);
        start = Utils.clamp(start, 0, end);
        // The visible slots must fit in the ring.
        end = Math.min(end, start + mData.length);
        mActiveStart = start;
        mActiveEnd = end;

        // The cached window is centred on the visible one and kept inside [0, mSize).
        int contentStart = Utils.clamp((start + end) / 2 - mData.length / 2,
                0, Math.max(0, mSize - mData.length));
        int contentEnd = Math.min(contentStart + mData.length, mSize);
        setContentWindow(contentStart, contentEnd);
        // A paused window only moves its range; resume() issues the uploads and loads later.
        if (mIsActive) {
            updateTextureUploadQueue();
            updateAllImageRequests();
        }
    }

    private void setContentWindow(int contentStart, int contentEnd) {
        // Example: moving from 151..279 to 161..289 frees 151..160, then prepares 279..288. Slot
        // 279 takes cell 23, which slot 151 has just vacated.
        if (contentStart == mContentStart && contentEnd == mContentEnd) return;
        // Slots leaving the window are freed before new ones are prepared, because slot i and
        // slot i + mData.length share a cell.
        if (contentStart >= mContentEnd || mContentStart >= contentEnd) {
            for (int i = mContentStart; i < mContentEnd; ++i) freeSlotContent(i);
            // The loader learns the new range between freeing and preparing, so prepareSlotContent
            // reads items from the updated range.
            mSource.setActiveWindow(contentStart, contentEnd);
            for (int i = contentStart; i < contentEnd; ++i) prepareSlotContent(i);
        } else {
            for (int i = mContentStart; i < contentStart; ++i) freeSlotContent(i);
            for (int i = contentEnd; i < mContentEnd; ++i) freeSlotContent(i);
            mSource.setActiveWindow(contentStart, contentEnd);
            for (int i = contentStart; i < mContentStart; ++i) prepareSlotContent(i);
            for (int i = mContentEnd; i < contentEnd; ++i) prepareSlotContent(i);
        }
        mContentStart = contentStart;
        mContentEnd = contentEnd;
    }

    private void prepareSlotContent(int slotIndex) {
        AlbumEntry entry = new AlbumEntry();
        // Every slot gets an entry even when the loader returns no item. Such an entry has no
        // path, mediaType 1 and no loader, so it never loads.
        MediaItem item = mSource.get(slotIndex);
        entry.item = item;
        if (item != null) {
            entry.path = item.getPath();
            entry.mediaType = item.getMediaType();
            entry.rotation = item.getRotation();
            entry.dataVersion = item.getDataVersion();
            entry.contentLoader = new ThumbnailLoader(slotIndex, item);
        } else {
            entry.mediaType = 1;
        }
        mData[slotIndex % mData.length] = entry;
    }

    private void freeSlotContent(int slotIndex) {
        AlbumEntry entry = mData[slotIndex % mData.length];
        if (entry != null) {
            // The loader and the uploaded texture are recycled and the cell cleared; only
            // prepareSlotContent fills it again.
            if (entry.contentLoader != null) entry.contentLoader.recycle();
            if (entry.bitmapTexture != null) entry.bitmapTexture.recycle();
        }
        mData[slotIndex % mData.length] = null;
    }

    private void updateTextureUploadQueue() {
        if (!mIsActive) return;
        // The queue is rebuilt from scratch: visible textures go in as foreground, then the rest
        // of the cached range as background, alternating below and above the visible range outward
        // from its edges.
        mTextureUploader.clear();
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            AlbumEntry entry = mData[i % mData.length];
            if (entry != null && entry.bitmapTexture != null) {
                mTextureUploader.addFgTexture(entry.bitmapTexture);
            }
        }
        // range spans the longer side; uploadBackgroundTextureInSlot skips indices beyond the
        // shorter side. Example: cached 151..279 with visible 200..230 gives range max(49, 49) =
        // 49.
        int range = Math.max(mContentEnd - mActiveEnd, mActiveStart - mContentStart);
        for (int i = 0; i < range; ++i) {
            uploadBackgroundTextureInSlot(mActiveEnd + i);
            uploadBackgroundTextureInSlot(mActiveStart - 1 - i);
        }
    }

    private void uploadBackgroundTextureInSlot(int index) {
        if (index < mContentStart || index >= mContentEnd) return;
        AlbumEntry entry = mData[index % mData.length];
        if (entry != null && entry.bitmapTexture != null) {
            mTextureUploader.addBgTexture(entry.bitmapTexture);
        }
    }

    /** Starts the visible loads; the others wait until no visible load is pending. */
    private void updateAllImageRequests() {
        mActiveRequestCount = 0;
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            AlbumEntry entry = mData[i % mData.length];
            if (entry == null || entry.contentLoader == null) continue;
            entry.contentLoader.startLoad();
            // Only loads still running after startLoad are counted, so a slot whose load is not in
            // progress adds nothing.
            if (entry.contentLoader.isRequestInProgress()) ++mActiveRequestCount;
        }
        int range = Math.max(mContentEnd - mActiveEnd, mActiveStart - mContentStart);
        // While visible loads are pending, off-screen slots are cancelled instead of started, so
        // the pool works on visible thumbnails first.
        boolean startOthers = mActiveRequestCount == 0;
        for (int i = 0; i < range; ++i) {
            requestSlot(mActiveEnd + i, startOthers);
            requestSlot(mActiveStart - 1 - i, startOthers);
        }
    }

    /**
     * Called from updateEntry once the last counted visible load has finished.
     */
    private void requestNonactiveImages() {
        int range = Math.max(mContentEnd - mActiveEnd, mActiveStart - mContentStart);
        for (int i = 0; i < range; ++i) {
            requestSlot(mActiveEnd + i, true);
            requestSlot(mActiveStart - 1 - i, true);
        }
    }

    /**
     * true starts the slot's load and false cancels it; slots outside the cached range or without
     * a loader are ignored.
     */
    private void requestSlot(int slotIndex, boolean start) {
        if (slotIndex < mContentStart || slotIndex >= mContentEnd) return;
        AlbumEntry entry = mData[slotIndex % mData.length];
        if (entry == null || entry.contentLoader == null) return;
        if (start) {
            entry.contentLoader.startLoad();
        } else {
            entry.contentLoader.cancelLoad();
        }
    }

    @Override
    public void onSizeChanged(int size) {
        if (mSize == size) return;
        mSize = size;
        // Slots past the new end are dropped; the view then sends the new visible range.
        for (int i = Math.max(size, mContentStart); i < mContentEnd; ++i) freeSlotContent(i);
        if (mContentEnd > size) mContentEnd = size;
        if (mContentStart > mContentEnd) mContentStart = mContentEnd;
        if (mActiveEnd > size) mActiveEnd = size;
        if (mActiveStart > mActiveEnd) mActiveStart = mActiveEnd;
        if (mListener != null) mListener.onSizeChanged(size);
    }

    @Override
    public void onContentChanged(int index) {
        if (index < mContentStart || index >= mContentEnd) return;
        AlbumEntry entry = mData[index % mData.length];
        MediaItem item = mSource.get(index);
        // The same item object with the same data version means there is nothing to reload; a
        // different item or a changed version rebuilds the entry.
        if (entry != null && entry.item == item
                && (item == null || item.getDataVersion() == entry.dataVersion)) {
            return;
        }
        freeSlotContent(index);
        prepareSlotContent(index);
        // While paused, the rebuilt entry waits for resume() to load it.
        if (!mIsActive) return;
        updateAllImageRequests();
        // Only a visible change asks for a redraw; an off-screen one is drawn when it scrolls into
        // view.
        if (mListener != null && isActiveSlot(index)) mListener.onContentChanged();
    }

    public void resume() {
        mIsActive = true;
        for (int i = mContentStart; i < mContentEnd; ++i) {
            // Refills cells that destory() emptied, since destory frees the entries but keeps the
            // cached range.
            if (mData[i % mData.length] == null) prepareSlotContent(i);
        }
        updateTextureUploadQueue();
        updateAllImageRequests();
    }

    public void pause() {
        mIsActive = false;
        mTextureUploader.clear();
        // Loads are cancelled, but the entries and their textures stay in place.
        for (int i = mContentStart; i < mContentEnd; ++i) requestSlot(i, false);
    }

    public void destory() {
        mIsActive = false;
        mTextureUploader.clear();
        // Frees every cached entry and its textures; the range indices stay as they were, for
        // resume() to rebuild.
        for (int i = mContentStart; i < mContentEnd; ++i) freeSlotContent(i);
    }

    private class ThumbnailLoader extends BitmapLoader {
        private final int mSlotIndex;
        private final MediaItem mItem;

        ThumbnailLoader(int slotIndex, MediaItem item) {
            mSlotIndex = slotIndex;
            mItem = item;
        }

        @Override
        protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> l) {
            // Submitted with this loader as the listener; THUMBNAIL_TYPE asks for the square
            // thumbnail.
            return mThreadPool.submit(mItem.requestImage(THUMBNAIL_TYPE), l);
        }

        @Override
        protected void onLoadComplete(Bitmap bitmap) {
            // Posting the loader to mHandler makes updateEntry, with its changes to mData, the
            // upload queue and the listener, run on the handler's thread rather than the thread
            // that finished the load.
            mHandler.obtainMessage(MSG_UPDATE_ENTRY, this).sendToTarget();
        }

        void updateEntry() {
            Bitmap bitmap = getBitmap();
            if (bitmap == null) return; // error or recycled
            AlbumEntry entry = mData[mSlotIndex % mData.length];
            // The slot may have been freed or reused since the load began.
            if (entry == null || entry.contentLoader != this) return;
            BitmapTexture texture = new BitmapTexture(bitmap);
            entry.bitmapTexture = texture;
            entry.content = texture;
            // A visible thumbnail goes to the foreground queue and counts down the pending visible
            // loads, starting the off-screen ones when none remain. An off-screen thumbnail goes
            // to the background queue without a redraw.
            if (isActiveSlot(mSlotIndex)) {
                mTextureUploader.addFgTexture(texture);
                --mActiveRequestCount;
                if (mActiveRequestCount == 0) requestNonactiveImages();
                if (mListener != null) mListener.onContentChanged();
            } else {
                mTextureUploader.addBgTexture(texture);
            }
        }
    }
}
