/*
 * Caches thumbnail and video-duration textures for a moving slice of a time-grouped media list,
 * and label textures for its time sections, then feeds them to GL texture uploaders. The data
 * loader calls back through onSizeChanged and onContentChanged. As the view scrolls it calls
 * setActiveWindow and setActiveLabel, which move a content window centred on the visible slots,
 * free entries that leave it and prepare entries that enter it. Bitmaps load on a job limiter, and
 * finished loads are posted through a handler where each loader's updateEntry installs its texture
 * and notifies the listener. No loads start until resume sets the window active. Slot entries live
 * in one of two ring arrays, picked by view model.
 */
package com.syteza.gallery.ui.localtime;

import android.graphics.Bitmap;
import android.os.Message;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.app.localtime.LocalTimeAlbumDataLoader;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.data.LocalVideo;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.BitmapTexture;
import com.syteza.gallery.glrenderer.Texture;
import com.syteza.gallery.glrenderer.TextureUploader;
import com.syteza.gallery.glrenderer.TiledTexture;
import com.syteza.gallery.ui.BitmapLoader;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.FutureListener;
import com.syteza.gallery.util.JobLimiter;
import com.syteza.gallery.util.Log;

import java.util.List;

public class LocalTimeAlbumSlidingWindow implements LocalTimeAlbumDataLoader.DataListener {
    private static final String TAG = "LocalTimeAlbumSlidingWindow";
    /**
     * Message codes for mHandler; the code picks whose updateEntry runs, so textures are installed
     * from the handler rather than from the load callback.
     */
    private static final int MSG_UPDATE_ENTRY = 0;
    private static final int MSG_UPDATE_LABEL_ENTRY = 1;
    private static final int MSG_UPDATE_CONTINUSOUS_LABEL_ENTRY = 2;
    private static final int MSG_UPDATE_DURATION_ENTRY = 3;
    /**
     * Concurrency cap handed to the JobLimiter wrapping the activity's thread pool.
     */
    private static final int JOB_LIMIT = 8;

    /**
     * Ring for the day view model; a slot index i lives at i % length.
     */
    private final AlbumEntry mNormalData[];
    /**
     * Ring for every other view model.
     */
    private final AlbumEntry mSmallData[];
    /**
     * Points at mNormalData or mSmallData and is first assigned in onSizeChanged, so anything
     * reading mData.length needs that callback to have run first.
     */
    private volatile AlbumEntry mData[];
    /**
     * Label ring of LabeEntryCache entries, indexed by labelIndex % length.
     */
    private TimeLabelEntry mTimeLabelEntryData[];
    private final LocalTimeAlbumDataLoader mSource;
    private int mSize;

    private Listener mListener;

    /**
     * Half-open range [mContentStart, mContentEnd) of slots that hold entries; never wider than
     * mData.length, so each slot in it has its own ring cell.
     */
    private int mContentStart = 0;
    private int mContentEnd = 0;

    /**
     * Half-open range of visible slots, kept inside the content window by setActiveWindow.
     */
    private int mActiveStart = 0;
    private int mActiveEnd = 0;

    private int mNormalContentStart = 0;
    private int mNormalContentEnt = 0;

    /**
     * Visible slots whose thumbnail is still loading; when it drops to zero the surrounding slots
     * are requested.
     */
    private volatile int mActiveRequestCount = 0;
    /**
     * Set by resume and cleared by pause; while false, window changes are recorded but nothing is
     * loaded or queued.
     */
    private volatile boolean mIsActive = false;

    private TextureUploader mTileUploader;
    private TextureUploader mTimeLabelUploader;
    private TextureUploader mDurationUploader;

    private final SynchronizedHandler mHandler;
    private final JobLimiter mThreadPool;
    private GalleryApp mApp;

    private LocalTimeAlbumSlotRenderer.LabelSpec mLabelSpec;
    private LocalTimeLabelMaker mLabelMaker;
    /**
     * Label range is inclusive at both ends, unlike the slot windows; -1 until the first
     * setActiveLabel.
     */
    private int mActiveLabelStart = -1;
    private int mActiveLabelEnd = -1;
    /**
     * Number of time entries, taken from the list passed to onSizeChanged.
     */
    private int mLabelSize;
    private int LabeEntryCache = 365;
    private volatile List<LocalTimeDateUtil.TimeEntry> mTimeEntries;
    /**
     * Forces setContentLabel to rebuild labels even when the range is unchanged; starts true so
     * the first call prepares, and onSizeChanged sets it again.
     */
    private boolean onChange = true;
    private LocalTimeAlbumViewModel mViewModel;

    public LocalTimeAlbumSlidingWindow(AbstractGalleryActivity activity,
                                       LocalTimeAlbumDataLoader source, LocalTimeAlbumSlotRenderer.LabelSpec labelSpec,
                                       int normalCacheSize, int smallCacheSize) {

        // Registers as the loader's listener, so onSizeChanged and onContentChanged arrive here.
        source.setDataListener(this);
        mSource = source;
        mNormalData = new AlbumEntry[normalCacheSize];
        mSmallData = new AlbumEntry[smallCacheSize];

        // Initial item count; onSizeChanged replaces it.
        mSize = source.size();
        mApp = ((GalleryApp) (activity.getApplication()));
        mLabelSpec = labelSpec;

        mLabelMaker = new LocalTimeLabelMaker(activity.getAndroidContext(),
                labelSpec);
        mTimeLabelEntryData = new TimeLabelEntry[LabeEntryCache];

        // Each message carries the loader that finished, and handleMessage calls its updateEntry
        // to install the texture.
        mHandler = new SynchronizedHandler(activity.getGLRoot()) {

            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_UPDATE_ENTRY) {
                    ThumbnailLoader tl = (ThumbnailLoader) message.obj;
                    tl.updateEntry();
                } else if (message.what == MSG_UPDATE_LABEL_ENTRY) {
                    LocalTimeLabelLoader tl = (LocalTimeLabelLoader) message.obj;
                    tl.updateEntry();
                } else if (message.what == MSG_UPDATE_DURATION_ENTRY) {
                    LocalTimeVideoDurationLoader vl = (LocalTimeVideoDurationLoader) message.obj;
                    vl.updateEntry();
                }
            }
        };

        // Separate uploaders let thumbnails, labels and durations be queued and cleared
        // independently.
        mThreadPool = new JobLimiter(activity.getThreadPool(), JOB_LIMIT);
        mTileUploader = new TextureUploader(activity.getGLRoot());
        mTimeLabelUploader = new TextureUploader(activity.getGLRoot());
        mDurationUploader = new TextureUploader(activity.getGLRoot());
    }

    /**
     * Restarts loads for the labels in range so they are drawn again under the new spec.
     */
    public void setLabelSpec(LocalTimeAlbumSlotRenderer.LabelSpec spec) {
        mLabelSpec = spec;
        if (mLabelMaker != null) {
            mLabelMaker.setLabelSpec(spec);
            updateAllLabelRequest();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Per-slot cache record: the item, its thumbnail and duration textures, and the loaders that
     * produce them.
     */
    public static class AlbumEntry {
        public MediaItem item;
        public int rotation;
        public boolean isWaitDisplayed;
        public BitmapTexture bitmapTexture;
        /**
         * Set to the same texture as bitmapTexture when a thumbnail load is installed, and cleared
         * when the item's data version changes.
         */
        public Texture content;
        public boolean isPanorama;
        public int mediaType;
        public Path path;
        public int subType;

        public boolean isGif;
        public BitmapTexture durationTexture;

        private BitmapLoader contentLoader;
        public LocalTimeVideoDurationLoader videoDurationLoader;
        private PanoSupportListener mPanoSupportListener;
        /**
         * Copied from the item in updateAlbumEntry; continuousCount is taken only when this is
         * true.
         */
        public boolean isContinuousCover;
        public int continuousCount;
    }

    /**
     * Returns null outside the visible range. Inside it the ring cell is unique, because the
     * content window is never wider than the ring: with 64 cells, slot 70 reads cell 6.
     */
    public AlbumEntry get(int slotIndex) {
        if (!isActiveSlot(slotIndex)) {
            return null;
        }
        return mData[slotIndex % mData.length];
    }

    /**
     * Reads the label ring modulo its size, so with 365 cells label 400 reads cell 35.
     */
    public TimeLabelEntry getTimeLabel(int labelIndex) {
        isActiveLabelIndex(labelIndex);
        return mTimeLabelEntryData[labelIndex % mTimeLabelEntryData.length];
    }

    public boolean isActiveSlot(int slotIndex) {
        return slotIndex >= mActiveStart && slotIndex < mActiveEnd;
    }

    /**
     * Inclusive end, matching how mActiveLabelEnd is set and iterated.
     */
    public boolean isActiveLabelIndex(int labelIndex) {
        return labelIndex >= mActiveLabelStart && labelIndex <= mActiveLabelEnd;
    }

    /**
     * Moves the content window and rebuilds only the slots that change. Example: old [0,64), new
     * [10,74) frees 0..9, tells the source, then prepares 64..73; windows that do not overlap free
     * everything and prepare everything. Freeing before preparing matters because slots 0 and 64
     * share ring cell 0 when the ring has 64 cells, so the old occupant is cleared before the new
     * one is built.
     */
    private void setContentWindow(int contentStart, int contentEnd) {
        if (contentStart == mContentStart && contentEnd == mContentEnd) {
            return;
        }
        // While inactive only the bounds are recorded and the source told; resume prepares the
        // entries later.
        if (!mIsActive) {
            mContentStart = contentStart;
            mContentEnd = contentEnd;
            mSource.setActiveWindow(contentStart, contentEnd);
            return;
        }
        if (contentStart >= mContentEnd || mContentStart >= contentEnd) {
            for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
                freeSlotContent(i);
            }
            // The source is given the new window before prepareSlotContent reads items from it.
            mSource.setActiveWindow(contentStart, contentEnd);
            for (int i = contentStart; i < contentEnd; ++i) {
                prepareSlotContent(i);
            }
        } else {
            for (int i = mContentStart; i < contentStart; ++i) {
                freeSlotContent(i);
            }
            for (int i = contentEnd, n = mContentEnd; i < n; ++i) {
                freeSlotContent(i);
            }
            mSource.setActiveWindow(contentStart, contentEnd);
            for (int i = contentStart, n = mContentStart; i < n; ++i) {
                prepareSlotContent(i);
            }
            for (int i = mContentEnd; i < contentEnd; ++i) {
                prepareSlotContent(i);
            }
        }
        mContentStart = contentStart;
        mContentEnd = contentEnd;
    }

    /**
     * Rejects a reversed range, one wider than the ring, or one past the item count, leaving every
     * window as it was.
     */
    public void setActiveWindow(int start, int end) {
        if (start > end || end - start > mData.length || end > mSize) {
            Log.d("siezeBug", "start111111111: " + start + " end: " + end + " mData.length " + mData.length + " mSize " + mSize);
            return;
        }
        Log.d("siezeBug", "start222222222: " + start + " end: " + end + " mData.length " + mData.length + " mSize " + mSize);
        AlbumEntry[] data = mData;
        mActiveStart = start;
        mActiveEnd = end;

        // Centres the content window on the visible range and clamps it into the list. Example:
        // active [100,120), ring 64, size 500 gives 110-32 = 78, so content [78,142); with size
        // 130 the upper clamp max(0,130-64) = 66 gives [66,130).
        int contentStart = Utils.clamp((start + end) / 2 - data.length / 2, 0,
                Math.max(0, mSize - data.length));
        int contentEnd = Math.min(contentStart + data.length, mSize);
        setContentWindow(contentStart, contentEnd);
        // Both upload queueing and requests do nothing while inactive, so the active bounds are
        // just stored until resume.
        updateTextureUploadQueue();
        if (mIsActive) {
            updateAllImageRequests();
        }
    }

    /**
     * Only the width reaches the label maker.
     */
    public void onSlotSizeChanged(int width, int height) {
        mLabelMaker.setLabelWidth(width);
    }

    /**
     * Rejects a reversed range, one wider than the label ring, or one ending past the label count.
     */
    public void setActiveLabel(int labelStart, int labelEnd) {
        if (labelStart > labelEnd || labelEnd - labelStart > mTimeLabelEntryData.length || labelEnd > mLabelSize) {
            return;
        }
        setContentLabel(labelStart, labelEnd);
        updateTimeLabelTextureUploadQueue();
        if (mIsActive) {
            updateAllLabelRequest();
        }
    }

    /**
     * Prepares each label in the inclusive range when the range moved or onChange is set. Labels
     * that leave the range are not freed here; they stay in the ring until their cell is reused or
     * their content changes.
     */
    private void setContentLabel(int labelStart, int labelEnd) {
        if (onChange || labelStart != this.mActiveLabelStart || labelEnd != this.mActiveLabelEnd) {
            for (int i = labelStart; i <= labelEnd; i++) {
                prepareTimeLabelContent(i);
            }
            mActiveLabelStart = labelStart;
            mActiveLabelEnd = labelEnd;
            onChange = false;
        }
    }

    /**
     * Frees a label only if its cell no longer matches entry labelIndex, so unchanged labels keep
     * their textures across a size change.
     */
    private void freeTimeLabelContent(int labelIndex) {
        TimeLabelEntry timeLabelEntry = mTimeLabelEntryData[labelIndex % mTimeLabelEntryData.length];
        if (timeLabelEntry == null) {
            return;
        }
        if (isTimeLabelContentChange(timeLabelEntry, labelIndex)) {
            if (timeLabelEntry.labelLoader != null) {
                timeLabelEntry.labelLoader.recycle();
            }
            if (timeLabelEntry.labelTexture != null) {
                timeLabelEntry.labelTexture.recycle();
            }
            if (timeLabelEntry.countTexture != null) {
                timeLabelEntry.countTexture.recycle();
            }
            // Clears the cell by the same modulo index used to read it.
            mTimeLabelEntryData[labelIndex % mTimeLabelEntryData.length] = null;
        }
    }

    /**
     * Builds a label into an empty cell, or rebuilds a cell whose stored title or count no longer
     * matches entry labelIndex.
     */
    private void prepareTimeLabelContent(int labelIndex) {
        TimeLabelEntry timeLabelEntry = mTimeLabelEntryData[labelIndex % mTimeLabelEntryData.length];
        if (timeLabelEntry == null) {
            TimeLabelEntry entry = new TimeLabelEntry();
            updateTimeLabelEntry(entry, labelIndex);
            mTimeLabelEntryData[labelIndex % mTimeLabelEntryData.length] = entry;
        } else if (isTimeLabelContentChange(timeLabelEntry, labelIndex)) {
            // freeTimeLabelContent recycles the textures and empties the cell; the same object is
            // then refilled and stored back on the next line.
            freeTimeLabelContent(labelIndex);
            updateTimeLabelEntry(timeLabelEntry, labelIndex);
            mTimeLabelEntryData[labelIndex % mTimeLabelEntryData.length] = timeLabelEntry;
        }
    }

    /**
     * Returns false only when the stored title matches the entry's name and latlong and, if counts
     * are shown, the stored count matches too. An index past the end of the entry list always
     * counts as changed.
     */
    private boolean isTimeLabelContentChange(TimeLabelEntry timeLabelEntry, int labelIndex) {
        if (labelIndex >= mTimeEntries.size()) {
            return true;
        }
        final LocalTimeDateUtil.TimeEntry timeEntry = mTimeEntries.get(labelIndex);
        if (timeEntry != null) {
            // The key must match the title format built in updateTimeLabelEntry, or every label
            // would be reported as changed and reloaded.
            if ((timeEntry.timeName + "@" + timeEntry.latlong).equals(timeLabelEntry.title)) {
                if (!mLabelSpec.needLoadCount || timeEntry.timeCount == timeLabelEntry.totalCount) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills a label entry from time entry labelIndex and gives it a new loader, which is started
     * later by updateAllLabelRequest. An empty or missing list leaves the entry blank.
     */
    private void updateTimeLabelEntry(TimeLabelEntry timeLabelEntry, int labelIndex) {
        if (mTimeEntries == null || mTimeEntries.isEmpty()) {
            return;
        }
        LocalTimeDateUtil.TimeEntry entry = mTimeEntries.get(labelIndex);
        timeLabelEntry.timeEntry = entry;
        final int timeCount = entry.timeCount;
        // Both cache fields start at zero for each rebuilt entry.
        timeLabelEntry.cacheFlag = 0;
        timeLabelEntry.cacheStatus = 0;
        final String title = timeLabelEntry.title = entry.timeName + "@" + entry.latlong;
        timeLabelEntry.totalCount = timeCount;
        // Drops the previous loader and its texture references; on the change path
        // freeTimeLabelContent has already recycled the textures.
        if (timeLabelEntry.labelLoader != null) {
            timeLabelEntry.labelLoader.recycle();
            timeLabelEntry.labelLoader = null;
            timeLabelEntry.labelTexture = null;
            timeLabelEntry.countTexture = null;
        }
        timeLabelEntry.labelLoader = new LocalTimeLabelLoader(labelIndex, title,
                timeCount, 0, timeLabelEntry);
    }

    /**
     * Ignores indices outside the content window, so the symmetric loops can step past either edge
     * without checks.
     */
    private void uploadBgTextureInSlot(int index) {
        if (index < mContentEnd && index >= mContentStart) {
            AlbumEntry entry = mData[index % mData.length];
            if (entry == null) return;
            if (entry.bitmapTexture != null) {
                mTileUploader.addBgTexture(entry.bitmapTexture);
            }
            if (entry.durationTexture != null) {
                mDurationUploader.addBgTexture(entry.durationTexture);
            }
        }
    }

    /**
     * Requeues the label textures of the current inclusive label range as foreground, replacing
     * whatever was queued.
     */
    private void updateTimeLabelTextureUploadQueue() {
        if (!mIsActive) return;
        mTimeLabelUploader.clear();

        for (int i = mActiveLabelStart; i <= mActiveLabelEnd; ++i) {
            TimeLabelEntry entry = mTimeLabelEntryData[i % mTimeLabelEntryData.length];
            if (entry != null) {
                if (entry.labelTexture != null) {
                    mTimeLabelUploader.addFgTexture(entry.labelTexture);
                }
            }
        }
    }

    /**
     * Rebuilds both queues: visible slots as foreground, then the rest of the content window as
     * background.
     */
    private void updateTextureUploadQueue() {
        if (!mIsActive) return;
        mTileUploader.clear();
        mDurationUploader.clear();
        //first enqueue the texture in the visible window.
        for (int i = mActiveStart, n = mActiveEnd; i < n; ++i) {
            AlbumEntry entry = mData[i % mData.length];
            if (entry != null) {
                if (entry.bitmapTexture != null) {
                    mTileUploader.addFgTexture(entry.bitmapTexture);
                }
                if (entry.durationTexture != null) {
                    mDurationUploader.addFgTexture(entry.durationTexture);
                }
            }
        }
        // then enqueue the rest texture in the sliding window
        int range = Math.max(mContentEnd - mActiveEnd, mActiveStart
                - mContentStart);
        // Alternates outward from the visible range, nearest slots first. Example: content
        // [66,130), active [100,120) gives range max(10,34) = 34, visiting 120,99,121,98,… and
        // dropping any index at or above 130.
        for (int i = 0; i < range; ++i) {
            uploadBgTextureInSlot(mActiveEnd + i);
            uploadBgTextureInSlot(mActiveStart - 1 - i);
        }
    }

    /**
     * Prefetches off-screen slots in the same nearest-first order as the upload queue.
     */
    private void requestNonactiveImages() {
        int range = Math.max(mContentEnd - mActiveEnd, mActiveStart
                - mContentStart);
        for (int i = 0; i < range; ++i) {
            requestSlotImage(mActiveEnd + i);
            requestSlotImage(mActiveStart - 1 - i);
        }
    }

    /**
     * Starts the thumbnail and duration loads for a slot in the content window and reports whether
     * the thumbnail is still loading. Any entry with an item has a contentLoader, since
     * updateAlbumEntry creates one whenever the item is set and none exists.
     */
    private boolean requestSlotImage(int slotIndex) {
        if (slotIndex < mContentStart || slotIndex >= mContentEnd) {
            return false;
        }
        AlbumEntry entry = mData[slotIndex % mData.length];
        if (entry == null) {
            return false;
        }
        if (entry.item == null) {
            return false;
        }
        entry.contentLoader.startLoad();

        if (entry.videoDurationLoader != null) {
            entry.videoDurationLoader.startLoad();
        }

        return entry.contentLoader.isRequestInProgress();
    }

    /**
     * Called while visible loads are pending, so off-screen loads are stopped and do not take job
     * slots from them.
     */
    private void cancelNonactiveImages() {
        int range = Math.max(mContentEnd - mActiveEnd, mActiveStart
                - mContentStart);
        for (int i = 0; i < range; ++i) {
            cancelSlotImage(mActiveEnd + i);
            cancelSlotImage(mActiveStart - 1 - i);
        }
    }

    private void cancelSlotImage(int index) {
        if (index < mContentStart || index >= mContentEnd) {
            return;
        }
        AlbumEntry entry = mData[index % mData.length];
        if (entry == null) {
            return;
        }
        if (entry.contentLoader != null) {
            entry.contentLoader.cancelLoad();
        }
        if (entry.videoDurationLoader != null) {
            entry.videoDurationLoader.cancelLoad();
        }
    }

    private void freeSlotContent(int index) {
        freeSlotContent(index, true);
    }

    /**
     * Recycles the slot's loaders and textures and empties its ring cell. Because the cell is
     * index % length, the caller must pass an index whose cell holds that slot.
     */
    private void freeSlotContent(int index, boolean recycle) {
        AlbumEntry[] data = mData;
        int dataIndex = index % data.length;
        AlbumEntry entry = data[dataIndex];
        if (entry != null) {
            if (entry.contentLoader != null) {
                entry.contentLoader.recycle();
            }

            if (entry.bitmapTexture != null) {
                entry.bitmapTexture.recycle();
            }

            if (entry.videoDurationLoader != null) {
                entry.videoDurationLoader.recycle();
            }

            if (entry.durationTexture != null) {
                entry.durationTexture.recycle();
            }
        }
        data[dataIndex] = null;
    }

    /**
     * Copies the panorama flag reported for a media object into its entry.
     */
    private static class PanoSupportListener implements MediaObject.PanoramaSupportCallback {
        public final AlbumEntry mEntry;

        public PanoSupportListener(AlbumEntry entry) {
            mEntry = entry;
        }

        @Override
        public void panoramaInfoAvailable(MediaObject mediaObject, boolean isPanorama,
                                          boolean isPanorama360) {
            if (mEntry != null) {
                mEntry.isPanorama = isPanorama;
            }
        }
    }

    /**
     * Reuses the existing ring object when there is one, so updateAlbumEntry can compare the old
     * item and keep its loader and texture; after freeSlotContent the cell is empty and a fresh
     * entry is built.
     */
    private void prepareSlotContent(int slotIndex) {
        AlbumEntry entry;
        int dataIndex = slotIndex % mData.length;
        entry = mData[dataIndex];
        if (entry == null) {
            entry = new AlbumEntry();
        }
        updateAlbumEntry(entry, slotIndex);
        mData[dataIndex] = entry;
    }

    @Override
    public void onSizeChanged(int size, List<LocalTimeDateUtil.TimeEntry> timeEntries, LocalTimeAlbumViewModel viewModel) {
        // A missing list or view model is ignored and nothing changes.
        if (timeEntries == null || viewModel == null) {
            return;
        }
        boolean recycle = false;
        // A new view model frees the old content while mData still points at the old array, then
        // resets the content window so the next setActiveWindow rebuilds every slot.
        if (mViewModel != viewModel) {
            recycle = true;
            for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
                freeSlotContent(i, false);
            }
            mContentEnd = 0;
            mContentStart = 0;
        }
        mViewModel = viewModel;
        if (viewModel == null || viewModel == LocalTimeAlbumViewModel.DAY) {
            mData = mNormalData;
        } else {
            mData = mSmallData;
        }
        // The list is compared by identity, so a new list object counts as a change even when its
        // contents are equal.
        if (mSize != size || mTimeEntries != timeEntries || recycle) {
            onChange = true;
            mSize = size;
            // The new list is stored before the labels are freed, so each is checked against the
            // new entries and only the labels that changed lose their textures.
            mTimeEntries = timeEntries;
            int oldLabelSize = mLabelSize;
            mLabelSize = mTimeEntries.size();
            for (int i = 0; i < oldLabelSize; i++) {
                freeTimeLabelContent(i);
            }

            if (mListener != null) {
                mListener.onSizeChanged(mSize, timeEntries, viewModel);
            }
            // Trims the content window to the new size. Example: content [66,130) with size 100
            // frees 100..129 and sets the end to 100.
            if (mContentEnd > mSize) {
                for (int i = Math.max(mSize, mContentStart); i < mContentEnd; ++i) {
                    freeSlotContent(i);
                }
                mContentEnd = mSize;
            }
            if (mActiveEnd > mSize) {
                mActiveEnd = mSize;
            }
        }
    }

    /**
     * Binds a ring entry to the item at slotIndex and keeps its loaded texture only if the same
     * item is still there with the same data version.
     */
    private void updateAlbumEntry(AlbumEntry entry, int slotIndex) {
        AlbumEntry oldEntry = entry != null ? entry : new AlbumEntry();
        // Captured before the item is overwritten; the reuse checks below depend on it.
        MediaItem oldItem = oldEntry.item;

        MediaItem newItem = mSource.get(slotIndex);
        if (newItem != null) {
            // Detect GIF by MIME type, falling back to the file extension
            entry.isGif = newItem.getMimeType().equals("image/gif");
            if (!entry.isGif && newItem.getName() != null)
                entry.isGif = newItem.getName().endsWith(".gif");
        }
        entry.item = newItem;

        // A missing item gets media type 1, no path and rotation 0.
        entry.mediaType = (entry.item == null)
                ? 1
                : entry.item.getMediaType();
        entry.path = (entry.item == null) ? null : entry.item.getPath();
        entry.rotation = (entry.item == null) ? 0 : entry.item.getRotation();

        // A changed data version drops the loader and texture, so the check below builds a new
        // loader and the thumbnail loads again.
        if (entry.item != null && oldItem != null) {
            long oldVersion = oldItem.getDataVersion();
            long newVersion = entry.item.getDataVersion();
            if (oldVersion != newVersion) {
                if (entry.contentLoader != null) {
                    entry.contentLoader.recycle();
                }
                if (entry.bitmapTexture != null) {
                    entry.bitmapTexture.recycle();
                }
                entry.contentLoader = null;
                entry.bitmapTexture = null;
                entry.content = null;
            }
        }

        entry.isContinuousCover = newItem != null && newItem.isContinuousCover;

        // A new loader is made when none exists or the slot had no item before; an unchanged item
        // with a live loader keeps it and is not reloaded.
        if (entry.item != null && (entry.contentLoader == null || oldItem == null)) {
            // 2: thumbnail for the day view, 3: smaller thumbnail for other views
            int type = (mViewModel == null || mViewModel == LocalTimeAlbumViewModel.DAY)
                    ? 2
                    : 3;

            // The loader keeps slotIndex and its type, which later decide the array and the view
            // model its result belongs to.
            entry.contentLoader = new ThumbnailLoader(slotIndex,
                    entry.item, type, entry.isContinuousCover);
        }

        if (entry.isContinuousCover) {
            entry.continuousCount = newItem != null ? newItem.continuousCount : 0;
            entry.path = newItem != null ? newItem.getPath() : entry.path;
        }
        // Video media types get a duration label
        if (entry.mediaType == 4
                || entry.mediaType == 6
                || entry.mediaType == 8
                || entry.mediaType == 10
                || entry.mediaType == 11
                || entry.mediaType == 19
                || entry.mediaType == 18
                || entry.mediaType == 13) {
            // For these types the item is read as a LocalVideo for its duration in seconds. The
            // duration loader and texture are rebuilt on every update, with the old ones recycled
            // first.
            int duration = ((LocalVideo) newItem).durationInSec;
            if (entry.videoDurationLoader != null) {
                entry.videoDurationLoader.recycle();
            }
            if (entry.durationTexture != null) {
                entry.durationTexture.recycle();
                entry.durationTexture = null;
            }
            entry.videoDurationLoader = new LocalTimeVideoDurationLoader(slotIndex, duration);
        }
        mData[slotIndex % mData.length] = entry;
    }

    /**
     * Counts visible slots still loading. With none, the rest of the window is prefetched;
     * otherwise off-screen loads are cancelled. ThumbnailLoader.updateEntry decrements the count
     * and prefetches when it reaches zero.
     */
    private void updateAllImageRequests() {
        mActiveRequestCount = 0;
        for (int i = mActiveStart, n = mActiveEnd; i < n; ++i) {
            if (requestSlotImage(i)) {
                ++mActiveRequestCount;
            }
        }
        if (mActiveRequestCount == 0) {
            requestNonactiveImages();
        } else {
            cancelNonactiveImages();
        }
    }

    /**
     * Before the first setActiveLabel both bounds are -1; in Java -1 % 365 is -1, so the array
     * read throws and the catch skips that index.
     */
    private void updateAllLabelRequest() {
        for (int i = mActiveLabelStart; i <= mActiveLabelEnd; ++i) {
            try {
                TimeLabelEntry entry = mTimeLabelEntryData[i % mTimeLabelEntryData.length];
                if (entry != null) {
                    entry.labelLoader.startLoad(true);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * Rebuilds one changed slot, but only inside the content window and while active; the listener
     * is told only if the slot is visible.
     */
    @Override
    public void onContentChanged(int index) {
        if (index >= mContentStart && index < mContentEnd && mIsActive) {
            freeSlotContent(index);
            prepareSlotContent(index);
            updateAllImageRequests();
            if (mListener != null && isActiveSlot(index)) {
                mListener.onContentChanged();
            }
        }
    }

    /**
     * Re-prepares every slot in the content window (loaders of unchanged items are kept), then
     * starts label and image loads.
     */
    public void resume() {
        mIsActive = true;
        TiledTexture.prepareResources();
        for (int i = mContentStart, n = mContentEnd; i < n; ++i) {
            prepareSlotContent(i);
        }
        updateAllLabelRequest();
        updateAllImageRequests();
    }

    /**
     * Entries and their textures stay cached for resume; only the thumbnail upload queue is
     * cleared and tiled texture resources released.
     */
    public void pause() {
        mIsActive = false;
        mTileUploader.clear();
        TiledTexture.freeResources();
    }

    /**
     * Recycles every loader and texture in both slot rings and the label ring and empties each
     * cell; the window bounds and uploaders are left as they are.
     */
    public void destory() {
        if (mNormalData != null) {
            for (int i = 0, n = mNormalData.length; i < n; i++) {
                AlbumEntry entry = mNormalData[i];
                if (entry != null) {
                    if (entry.contentLoader != null) {
                        entry.contentLoader.recycle();
                    }

                    if (entry.bitmapTexture != null) {
                        entry.bitmapTexture.recycle();
                    }

                    if (entry.videoDurationLoader != null) {
                        entry.videoDurationLoader.recycle();
                    }

                    if (entry.durationTexture != null) {
                        entry.durationTexture.recycle();
                    }
                }
                mNormalData[i] = null;
            }
        }

        if (mSmallData != null) {
            for (int i = 0, n = mSmallData.length; i < n; i++) {
                AlbumEntry entry = mSmallData[i];
                if (entry != null) {
                    if (entry.contentLoader != null) {
                        entry.contentLoader.recycle();
                    }

                    if (entry.bitmapTexture != null) {
                        entry.bitmapTexture.recycle();
                    }

                    if (entry.videoDurationLoader != null) {
                        entry.videoDurationLoader.recycle();
                    }

                    if (entry.durationTexture != null) {
                        entry.durationTexture.recycle();
                    }
                }
                mSmallData[i] = null;
            }
        }

        if (mTimeLabelEntryData != null) {
            for (int i = 0, n = mTimeLabelEntryData.length; i < n; i++) {
                TimeLabelEntry entry = mTimeLabelEntryData[i];
                if (entry != null) {
                    if (entry.labelLoader != null) {
                        entry.labelLoader.recycle();
                    }

                    if (entry.labelTexture != null) {
                        entry.labelTexture.recycle();
                    }

                    if (entry.countTexture != null) {
                        entry.countTexture.recycle();
                    }

                    if (entry.locationTexture != null) {
                        entry.locationTexture.recycle();
                    }
                }
                mTimeLabelEntryData[i] = null;
            }
        }
    }

    /**
     * Receives content redraw requests and size changes forwarded from onSizeChanged.
     */
    public interface Listener {
        public void onContentChanged();

        public void onSizeChanged(int size, List<LocalTimeDateUtil.TimeEntry> timeEntries, LocalTimeAlbumViewModel viewModel);
    }

    /**
     * Lets a finished thumbnail load that belongs to the other view model be queued in the
     * background instead of counted as visible.
     */
    private boolean isActiveViewModel(LocalTimeAlbumViewModel model) {
        return (model == mViewModel);
    }

    /**
     * Loads one slot's thumbnail. Type 2 ties it to the day model and mNormalData, any other type
     * to the month model and mSmallData; continuous covers are composed only in the day model.
     */
    private class ThumbnailLoader extends BitmapLoader {
        private final MediaItem mItem;
        private final int mSlotIndex;
        private BitmapTexture mTexture;
        private long lTextureCachKey;
        private short nTextureStatus;
        private int mType;
        private boolean mIsContinuesCover;
        private LocalTimeAlbumViewModel mModel;

        public ThumbnailLoader(int slotIndex, MediaItem item,
                               int type, boolean isContinuesCover) {
            mSlotIndex = slotIndex;
            mItem = item;
            mType = type;

            if (type == 2) {
                mModel = LocalTimeAlbumViewModel.DAY;
            } else {
                mModel = LocalTimeAlbumViewModel.MONTH;
            }

            if (mModel == LocalTimeAlbumViewModel.MONTH) {
                mIsContinuesCover = false;
            } else {
                mIsContinuesCover = isContinuesCover;
            }
        }

        /**
         * Returns no future when the slot's cell in its own array has been cleared, so no job is
         * queued for it.
         */
        @Override
        protected Future<Bitmap> submitBitmapTask(
                FutureListener<Bitmap> listener) {
            int index = mSlotIndex % mData.length;
            AlbumEntry[] dataArray = getData();
            if (dataArray[index] == null) {
                return null;
            }
            return mThreadPool.submit(mItem.requestImage(mType), this);
        }

        /**
         * Builds the texture here and leaves installing it to updateEntry on the handler;
         * newTexture fails when the slot was cleared meanwhile.
         */
        @Override
        protected void onLoadComplete(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                Log.e(TAG, "- ERROR mSlotIndex:" + mSlotIndex + ": bitmap is null!");
                return;
            }
            if (mIsContinuesCover) {
                bitmap = BitmapUtils.createContinuesCover(bitmap, mItem.getRotation());
            }
            boolean canReuseTexture = newTexture(bitmap);

            if (canReuseTexture) {
                mHandler.obtainMessage(MSG_UPDATE_ENTRY, this).sendToTarget();
            } else {
                Log.e(TAG, "create texture failed");
            }

        }

        /**
         * Picks the array by type rather than by mData, so a loader made under one view model
         * writes only into that model's array.
         */
        private AlbumEntry[] getData() {
            return (mType == 2) ? mNormalData : mSmallData;
        }

        /**
         * The index is reduced by the current mData length, which can exceed the length of this
         * loader's array; the bound check stops that read.
         */
        private boolean newTexture(Bitmap bitmap) {
            int index = mSlotIndex % mData.length;
            AlbumEntry[] dataArray = getData();
            if (dataArray == null || index >= getData().length) {
                Log.w(TAG, "LocaltimeALbumSlideWindow get index > data lenght");
                return false;
            }
            if (dataArray[index] == null) {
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
         * Installs the texture in its slot. A visible slot of the current model goes to the
         * foreground queue, lowers the pending count and asks for a redraw; otherwise the texture
         * is queued in the background.
         */
        public void updateEntry() {
            int index = mSlotIndex % mData.length;
            AlbumEntry[] dataArray = getData();
            if (dataArray == null || index >= getData().length) {
                Log.w(TAG, "LocaltimeALbumSlideWindow get index > data lenght");
                return;
            }
            AlbumEntry entry = dataArray[index];
            if (entry == null) {
                return;
            }

            entry.bitmapTexture = mTexture;
            entry.content = mTexture;
            if (isActiveSlot(mSlotIndex) && isActiveViewModel(mModel)) {
                mTileUploader.addFgTexture(entry.bitmapTexture);
                --mActiveRequestCount;
                if (mActiveRequestCount == 0) {
                    requestNonactiveImages();
                }
                if (mListener != null) {
                    mListener.onContentChanged();
                }
            } else {
                mTileUploader.addBgTexture(entry.bitmapTexture);
            }
        }
    }

    /**
     * Renders a video's duration as a small label bitmap through the label maker.
     */
    private class LocalTimeVideoDurationLoader extends LocalTimeBitmapLoader {
        private final int mSlotIndex;
        private final int mDuration;

        public LocalTimeVideoDurationLoader(int slotIndex, int duration) {
            mSlotIndex = slotIndex;
            mDuration = duration;
        }

        @Override
        protected Future<Bitmap[]> submitBitmapTask(
                FutureListener<Bitmap[]> listener) {
            // source type 3: video duration label
            return mThreadPool.submit(mLabelMaker.requestLabel(mDuration,
                    3, mViewModel, null),
                    listener);
        }

        /**
         * Defers installing the result to the handler, which calls updateEntry.
         */
        @Override
        protected void onLoadComplete(Bitmap[] bitmap) {
            mHandler.obtainMessage(MSG_UPDATE_DURATION_ENTRY, this)
                    .sendToTarget();
        }

        /**
         * Expects exactly one bitmap; any other result leaves the slot without a duration texture.
         */
        public void updateEntry() {
            Bitmap[] bitmap = getBitmap();
            if (bitmap == null || bitmap.length != 1) {
                Log.e(TAG, "- ERROR mSlotIndex:" + mSlotIndex
                        + ": video duration bitmap is null!");
                return;
            }
            AlbumEntry entry = mData[mSlotIndex % mData.length];

            if (entry == null) {
                return;
            }
            if (bitmap[0] != null && !bitmap[0].isRecycled()) {
                entry.durationTexture = new BitmapTexture(bitmap[0]);
                entry.durationTexture.setOpaque(false);
                // The slot just past the visible end also counts as foreground: with active
                // [100,120), slot 120 goes to the foreground queue.
                if (isActiveSlot(mSlotIndex) || mSlotIndex == mActiveEnd) {
                    mDurationUploader.addFgTexture(entry.durationTexture);
                    if (mListener != null) {
                        mListener.onContentChanged();
                    }
                } else {
                    mDurationUploader.addBgTexture(entry.durationTexture);
                }
            }
        }
    }

    /**
     * Renders a time section's title and count, and a location image when one is returned, into
     * textures for one label cell. Its jobs are submitted with submitFirst, not submit.
     */
    private class LocalTimeLabelLoader extends LocalTimeBitmapLoader {
        private final int mLabelIndex;
        private final String mTitle;
        private final int mTotalCount;
        private final int mSourceType;
        private final TimeLabelEntry mTimeEntry;

        public LocalTimeLabelLoader(int labelIndex, String title,
                                    int totalCount, int SourceType, TimeLabelEntry timeEntry) {
            mLabelIndex = labelIndex;
            mTitle = title;
            mTotalCount = totalCount;
            mSourceType = SourceType;
            mTimeEntry = timeEntry;
        }

        @Override
        protected Future<Bitmap[]> submitBitmapTask(
                FutureListener<Bitmap[]> listener) {
            return mThreadPool.submitFirst(
                    mLabelMaker.requestLabel(mTitle, String.valueOf(mTotalCount),
                            mSourceType, mViewModel, mTimeEntry), listener);
        }

        @Override
        protected void onLoadComplete(Bitmap[] bitmap) {
            mHandler.obtainMessage(MSG_UPDATE_LABEL_ENTRY, this).sendToTarget();
        }

        /**
         * Runs on the handler; the count texture is built only when the spec asks for counts.
         */
        public void updateEntry() {
            Bitmap[] bitmap = getBitmap();
            // The label maker gives {title, count, location}; counts need at least the first two.
            if (bitmap == null
                    || (mLabelSpec.needLoadCount && bitmap.length < 2)) {
                return;
            }
            // Looks the entry up in the ring by label index at install time, not through the entry
            // captured when the loader was made.
            TimeLabelEntry entry = mTimeLabelEntryData[mLabelIndex
                    % mTimeLabelEntryData.length];

            BitmapTexture labeltexture = new BitmapTexture(bitmap[0]);
            labeltexture.getWidth();
            labeltexture.getHeight();
            labeltexture.setOpaque(false);
            entry.labelTexture = labeltexture;

            if (bitmap[2] != null) {
                BitmapTexture locationTexture = new BitmapTexture(bitmap[2]);
                locationTexture.getWidth();
                locationTexture.getHeight();
                locationTexture.setOpaque(false);
                entry.locationTexture = locationTexture;
            } else {
                entry.locationTexture = null;
            }

            BitmapTexture countTexture = null;
            if (mLabelSpec.needLoadCount) {
                countTexture = new BitmapTexture(bitmap[1]);
                countTexture.setOpaque(false);
                entry.countTexture = countTexture;
            }

            // A label in the inclusive range goes to the foreground queue and triggers a redraw;
            // others are queued in the background.
            if (isActiveLabelIndex(mLabelIndex)) {
                mTimeLabelUploader.addFgTexture(labeltexture);
                if (mLabelSpec.needLoadCount) {
                    mTimeLabelUploader.addFgTexture(countTexture);
                }
                if (mListener != null) {
                    mListener.onContentChanged();
                }
            } else {
                mTimeLabelUploader.addBgTexture(labeltexture);
                if (mLabelSpec.needLoadCount) {
                    mTimeLabelUploader.addBgTexture(countTexture);
                }
            }
        }
    }

    /**
     * Cached textures for one time section. title holds the "name@latlong" key that
     * isTimeLabelContentChange compares against, and totalCount the count it checks when counts
     * are shown.
     */
    public static class TimeLabelEntry {
        public BitmapTexture labelTexture;
        public BitmapTexture countTexture;
        public BitmapTexture locationTexture;
        public int totalCount;
        public int sourceType;
        public LocalTimeDateUtil.TimeEntry timeEntry;
        public int rotation;
        public boolean isWaitLoadingDisplayed;
        public int cacheFlag;
        public int cacheStatus;
        public String title;
        public String locationInfo;
        private LocalTimeBitmapLoader labelLoader;
    }
}
