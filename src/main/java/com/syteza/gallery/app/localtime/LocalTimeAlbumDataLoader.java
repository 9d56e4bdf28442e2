/*
 * Keeps a ring cache of up to 1000 media items for a time-grouped merged album, filled by a
 * background thread and applied on the thread of mMainHandler. The UI sets an active window of
 * visible indices, and the loader centres a wider content window on it, clears slots that leave it
 * and wakes ReloadTask. Each reload pass reloads the source for a version, asks on the handler
 * thread which slots are stale (GetUpdateInfo), fetches at most 192 items off that thread, then
 * hands them back (UpdateContent) to write slots, size and time entries and fire listener
 * callbacks. Content-dirty notices that arrive while a GL animation runs are held and replayed
 * once when it ends. resume() must come before pause(), which stops the thread.
 */
package com.syteza.gallery.app.localtime;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.LogDebug;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.LoadingListener;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.ContentListener;
import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.data.localtime.LocalTimeMergeAlbum;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumViewModel;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class LocalTimeAlbumDataLoader {
    private static final String TAG = "LocalTimeAlbumDataLoader";
    /**
     * Drift threshold in setActiveWindow: the content window is re-centred only when the new
     * centre moves it by more than this many items.
     */
    private static final int MIN_LOAD_COUNT = 192;
    /**
     * Largest batch one reload pass fetches from the source.
     */
    private static final int MAX_LOAD_COUNT = 192;
    private static final int MIN_LOAD_COUNT_LEVEL0 = 12;
    private static final int MAX_LOAD_COUNT_LEVEL0 = 192;
    private static final int MIN_LOAD_COUNT_LEVEL1 = 192;
    private static final int MAX_LOAD_COUNT_LEVEL1 = 192;
    /**
     * Ring capacity: absolute index i lives in slot i % 1000, so the content window can never be
     * wider than 1000 items.
     */
    private static final int DATA_CACHE_SIZE = 1000;
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    private static final int MSG_RUN_OBJECT = 3;
    /**
     * NONE delivers dirty notices at once, WAIT_DONE means an animation is running with nothing
     * held, and IDLE_RUNNING means a notice arrived during the animation and must be replayed.
     */
    private static final int GL_ANIMATION_STATUS_NONE = 0;
    private static final int GL_ANIMATION_STATUS_WAIT_DONE = 1;
    private static final int GL_ANIMATION_STATUS_IDLE_RUNNING = 2;

    private final MediaItem[] mData;
    /**
     * Parallel per-slot arrays; mItemVersion holds the data version of the cached item, so an
     * unchanged item is not rewritten or re-announced.
     */
    private final long[] mItemVersion;
    /**
     * Source version that last filled each slot; a slot whose value differs from the current
     * reload version counts as stale.
     */
    private final long[] mSetVersion;
    private final MediaItem[] mCoverItem;
    private final int[] mTotalCount;

    private final LocalTimeMergeAlbum mSource;
    /**
     * -1 means nothing applied yet; ReloadTask treats a negative value as the first load.
     */
    private long mSourceVersion = -1;
    private volatile LocalTimeAlbumViewModel mViewModel;
    /**
     * The active window [mActiveStart, mActiveEnd) is what the UI shows; the content window
     * [mContentStart, mContentEnd) is what the cache keeps and normally contains it.
     */
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    private int mContentStart = 0;
    private int mContentEnd = 0;

    private int mSize = 0;
    private List<LocalTimeDateUtil.TimeEntry> mTimeEntries;

    private Locale LOCAL;

    private MySourceListener mSourceListener = new MySourceListener();
    private ReloadTask mReloadTask;
    private LocalTimeAlbumLoadingListener mLoadingListener;
    private DataListener mDataListener;
    /**
     * Version whose load came back empty; while it equals the reload version, GetUpdateInfo
     * returns null so the thread stops retrying.
     */
    private long mFailedVersion = MediaObject.INVALID_DATA_VERSION;
    private final Handler mMainHandler;
    /**
     * Forces the next UpdateContent to report size and time entries even when the count is
     * unchanged, such as after a locale or view-model change.
     */
    private volatile boolean somethingHasChanged = false;
    private volatile int mGlAnimationStatus = GL_ANIMATION_STATUS_NONE;

    public interface LocalTimeAlbumLoadingListener extends LoadingListener {
        public void onLoadVideoOnly(boolean loadVideoOnly);
    }

    public interface DataListener {
        public void onContentChanged(int index);

        void onSizeChanged(int size, List<LocalTimeDateUtil.TimeEntry> timeEntries, LocalTimeAlbumViewModel viewModel);
    }

    /**
     * Throws ClassCastException unless mediaSet is a LocalTimeMergeAlbum.
     */
    public LocalTimeAlbumDataLoader(AbstractGalleryActivity activity, MediaSet mediaSet, LocalTimeAlbumViewModel viewModel) {
        mSource = (LocalTimeMergeAlbum) mediaSet;
        mData = new MediaItem[DATA_CACHE_SIZE];
        mItemVersion = new long[DATA_CACHE_SIZE];
        mSetVersion = new long[DATA_CACHE_SIZE];
        mCoverItem = new MediaItem[DATA_CACHE_SIZE];
        mTotalCount = new int[DATA_CACHE_SIZE];
        // Marks every slot as not yet loaded for the comparison in GetUpdateInfo.
        Arrays.fill(mItemVersion, MediaObject.INVALID_DATA_VERSION);
        Arrays.fill(mSetVersion, MediaObject.INVALID_DATA_VERSION);
        // All Callables from executeAndWait and all listener callbacks run through this handler,
        // so cache fields are written on its thread, not the reload thread.
        mMainHandler = new SynchronizedHandler(activity.getGLRoot()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message message) {
                switch (message.what) {
                    // obj is the FutureTask from executeAndWait; running it releases the reload
                    // thread blocked in task.get().
                    case MSG_RUN_OBJECT:
                        ((Runnable) message.obj).run();
                        return;
                    case MSG_LOAD_START:
                        if (mLoadingListener != null) mLoadingListener.onLoadingStarted();
                        return;
                    case MSG_LOAD_FINISH:
                        if (mLoadingListener != null) {
                            // A failure is reported when the last UpdateContent got no items for a
                            // non-empty request.
                            boolean loadingFailed = (mFailedVersion != MediaObject.INVALID_DATA_VERSION);
                            mLoadingListener.onLoadingFinished(loadingFailed);
                        }
                        LogDebug.Inst().d("GallerySpeedSwitch", "MSG_LOAD_FINISH");
                        return;
                }
            }
        };
        mViewModel = viewModel;
        LOCAL = Locale.getDefault();
    }

    public void resume() {
        LogDebug.Inst().resetTimer("GallerySpeedSwitch", "+");
        Locale tempLocal = Locale.getDefault();
        // A new default locale sets the flag so the next update re-sends time entries, letting
        // date labels be rebuilt.
        if (tempLocal != LOCAL) {
            somethingHasChanged = true;
            LOCAL = tempLocal;
        }
        mSource.addContentListener(mSourceListener);
        // A fresh thread each time; it starts dirty, so it loads at once.
        mReloadTask = new ReloadTask();
        mReloadTask.start();
        LogDebug.Inst().resetTimer("GallerySpeedSwitch", "-");
    }


    public void pause() {
        LogDebug.Inst().resetTimer("GallerySpeedSwitch", "+");
        // Needs a prior resume(), or mReloadTask is null here; terminate() does not wait, so a
        // pass already under way may still finish.
        mReloadTask.terminate();
        mReloadTask = null;
        mSource.removeContentListener(mSourceListener);
        LogDebug.Inst().resetTimer("GallerySpeedSwitch", "-");
    }

    public MediaItem get(int index) {
        // Outside the active window the item is read straight from the source on the calling
        // thread, and null comes back if the index is out of range.
        if (!isActive(index)) {
            List<MediaItem> mediaItems = null;
            MediaItem mediaItem = null;
            try {
                mediaItems = mSource.getMediaItem(index, 1);
                mediaItem = mediaItems.get(0);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            return mediaItem;
        }
        // Inside the window the slot can still be null until the reload thread has filled it.
        return mData[index % mData.length];
    }

    public Set<Path> getAll(int totalCount, int index, SelectionManager mSelectionManager) {
        Set<Path> paths = null;
        try {
            // Passes the two arguments in this order; returns null rather than an empty set when
            // nothing comes back or the range is out of bounds.
            List<MediaItem> itemSource = mSource.getMediaItem(totalCount, index);
            if (itemSource != null && !itemSource.isEmpty()) {
                paths = new HashSet<Path>(itemSource.size());
                for (MediaItem item : itemSource) {
                    paths.add(item.getPath());
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return paths;
    }


    public int getActiveStart() {
        return mActiveStart;
    }

    public boolean isActive(int index) {
        return index >= mActiveStart && index < mActiveEnd;
    }

    public int size() {
        return mSize;
    }

    public int findItem(Path identity) {
        // Searches only the content window and matches Path by reference; -1 when the item is not
        // cached.
        for (int i = mContentStart; i < mContentEnd; ++i) {
            MediaObject item = mData[i % DATA_CACHE_SIZE];
            if (item != null && identity == item.getPath()) return i;
        }
        return -1;
    }

    private void clearSlot(int slotIndex) {
        mData[slotIndex] = null;
        mItemVersion[slotIndex] = MediaObject.INVALID_DATA_VERSION;
        mSetVersion[slotIndex] = MediaObject.INVALID_DATA_VERSION;
    }

    private void setContentWindow(int contentStart, int contentEnd) {
        // Drops every slot leaving the window. For example, old [0,1000) to new [200,1200)
        // overlaps and clears 0..199, and those slots are then reused for indices 1000..1199.
        if (contentStart == mContentStart && contentEnd == mContentEnd) return;
        LogDebug.Inst().d("GalleryCache", "+ start:" + contentStart + ",end:" + contentEnd);

        int oldContentStart = mContentStart;
        int oldContentEnd = mContentEnd;

        synchronized (this) {
            mContentStart = contentStart;
            mContentEnd = contentEnd;
        }

        // Windows that do not overlap: every old slot is cleared.
        if (contentStart >= oldContentEnd || oldContentStart >= contentEnd) {
            for (int i = oldContentStart, n = oldContentEnd; i < n; ++i) {
                clearSlot(i % DATA_CACHE_SIZE);
            }
        } else {
            for (int i = oldContentStart; i < contentStart; ++i) {
                clearSlot(i % DATA_CACHE_SIZE);
            }
            for (int i = contentEnd, n = oldContentEnd; i < n; ++i) {
                clearSlot(i % DATA_CACHE_SIZE);
            }
        }
        // Wakes the reload thread so the newly uncovered slots get loaded.
        if (mReloadTask != null) mReloadTask.notifyDirty();

        LogDebug.Inst().d("GalleryCache", "-");
    }


    public void setActiveWindow(int contentStart, int contentEnd) {
        if (contentStart == mActiveStart && contentEnd == mActiveEnd) return;
        LogDebug.Inst().d("GalleryCache", "+ start:" + contentStart + ",end:" + contentEnd);

        // Requires a non-empty or empty range no wider than the cache and inside the current size.
        Utils.assertTrue(
                contentStart <= contentEnd
                        && contentEnd - contentStart <= mData.length
                        && contentEnd <= mSize);

        int length = mData.length;
        mActiveStart = contentStart;
        mActiveEnd = contentEnd;

        // An empty window is stored but does not move the content window.
        if (contentStart == contentEnd) return;

        // Center the content window around the active window
        int start = Utils.clamp((contentStart + contentEnd) / 2 - length / 2, 0, Math.max(0, mSize - length));
        int end = Math.min(start + length, mSize);
        // Re-centres only when the active window is not covered or the drift exceeds 192, so small
        // scrolls cause no reload.
        if (mContentStart > contentStart || mContentEnd < contentEnd || Math.abs(start - mContentStart) > MIN_LOAD_COUNT) {
            setContentWindow(start, end);
        }
        LogDebug.Inst().d("GalleryCache", "-");
    }

    public void resetGLAnimatingStatus() {
        mGlAnimationStatus = GL_ANIMATION_STATUS_NONE;
    }

    /**
     * While animating, source changes are held rather than waking the loader; when the animation
     * stops, one deferred notifyDirty replays them.
     */
    public void setGlAnimating(boolean animating) {
        if (animating) {
            mGlAnimationStatus = GL_ANIMATION_STATUS_WAIT_DONE;
        } else {
            if (mGlAnimationStatus == GL_ANIMATION_STATUS_IDLE_RUNNING) {
                if (mReloadTask != null) {
                    mReloadTask.notifyDirty();
                }
            }
            mGlAnimationStatus = GL_ANIMATION_STATUS_NONE;
        }
    }


    public void setDataListener(DataListener dataListener) {
        mDataListener = dataListener;
    }

    public void setLoadingListener(LocalTimeAlbumLoadingListener loadingListener) {
        mLoadingListener = loadingListener;
    }

    /**
     * Blocks the caller until the handler thread has run the callable, so it must not be called
     * from that thread. An interrupt returns null, which the reload loop treats as update
     * complete; a thrown exception becomes a RuntimeException that ends the thread.
     */
    private <T> T executeAndWait(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_RUN_OBJECT, task));
        try {
            return task.get();
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the handler thread so the window and version arrays are read in step with
     * UpdateContent. Example: content [1000,1500) with slots up to 1191 holding the version gives
     * reloadStart 1192 and reloadCount min(192, 308) = 192.
     */
    private class GetUpdateInfo implements Callable<UpdateInfo> {
        private final long mVersion;

        public GetUpdateInfo(long version) {
            mVersion = version;
        }

        @Override
        public UpdateInfo call() throws Exception {
            if (mFailedVersion == mVersion) return null;
            // No time entries for the current view model means there is nothing to update yet.
            if (mSource.getTimeEntry(mViewModel) == null)
                return null;
            UpdateInfo info = new UpdateInfo();
            info.version = mSourceVersion;
            info.size = mSize;

            long version = mVersion;

            long setVersion[] = mSetVersion;
            int end = mContentEnd;
            for (int i = mContentStart; i < end; ++i) {
                if (setVersion[i % DATA_CACHE_SIZE] != version) {
                    info.reloadStart = i;
                    info.reloadCount = Math.min(MAX_LOAD_COUNT, end - i);
                    return info;
                }
            }
            // All slots are fresh but the source changed: reloadCount stays 0, so only size and
            // time entries are refreshed.
            if (mSourceVersion != version) return info;
            return null;
        }
    }

    /**
     * Travels from the handler thread to the reload thread and back; version starts as the
     * loader's version and is replaced by the reload version when they differ.
     */
    private static class UpdateInfo {
        public long version;
        public int size;
        public int reloadStart;
        public int reloadCount;
        public ArrayList<MediaItem> items;
        public List<LocalTimeDateUtil.TimeEntry> timeEntries;
    }

    private class UpdateContent implements Callable<Void> {
        private UpdateInfo mUpdateInfo;

        public UpdateContent(UpdateInfo updateInfo) {
            mUpdateInfo = updateInfo;
        }

        @Override
        public Void call() throws Exception {
            UpdateInfo updateInfo = mUpdateInfo;

            mSourceVersion = updateInfo.version;
            // Reports a change in size, an empty album that now has entries, a forced refresh, or
            // a change in the number of time groups, then trims both windows to the new size.
            if (mSize != updateInfo.size || (0 == updateInfo.size && null != updateInfo.timeEntries) || somethingHasChanged
                    || (updateInfo.timeEntries != null && mTimeEntries != null && (updateInfo.timeEntries.size() != mTimeEntries.size()))) {
                mSize = updateInfo.size;
                mTimeEntries = updateInfo.timeEntries;
                somethingHasChanged = false;
                if (mDataListener != null) mDataListener.onSizeChanged(mSize, mTimeEntries, mViewModel);
                if (mContentEnd > mSize) mContentEnd = mSize;
                if (mActiveEnd > mSize) mActiveEnd = mSize;
            }
            final ArrayList<MediaItem> items = updateInfo.items;
            // A failure is recorded only when items were requested; a size-only update clears it.
            mFailedVersion = MediaObject.INVALID_DATA_VERSION;
            if (items == null || items.isEmpty()) {
                if (updateInfo.reloadCount > 0) {
                    mFailedVersion = updateInfo.version;
                    Log.d(TAG, "loading failed: " + mFailedVersion);
                }
                LogDebug.Inst().resetTimer("GallerySpeedStart", "- failed:" + mFailedVersion);
                return null;
            }
            // Intersects the batch with the current content window, which may have moved while
            // items were loading.
            int start = Math.max(updateInfo.reloadStart, mContentStart);
            int end = Math.min(updateInfo.reloadStart + items.size(), mContentEnd);
            for (int i = start; i < end; ++i) {
                int index = i % DATA_CACHE_SIZE;
                // The slot is stamped even for a null item, so it is not requested again for this
                // version.
                mSetVersion[index] = updateInfo.version;
                MediaItem item = items.get(i - updateInfo.reloadStart);
                if (item == null) continue;
                long itemVersion = item.getDataVersion();
                if (mItemVersion[index] != itemVersion) {
                    mItemVersion[index] = itemVersion;
                    mData[index] = item;
                    // Only indices in the active window are announced.
                    if (mDataListener != null && i >= mActiveStart && i < mActiveEnd) {
                        mDataListener.onContentChanged(i);
                    }
                }
            }
            return null;
        }
    }

    private class MySourceListener implements ContentListener {
        @Override
        public void onContentDirty() {
            // During an animation the notice is held instead of delivered.
            if (mGlAnimationStatus != GL_ANIMATION_STATUS_NONE) {
                mGlAnimationStatus = GL_ANIMATION_STATUS_IDLE_RUNNING;
            } else {
                if (mReloadTask != null) mReloadTask.notifyDirty();
            }
        }
    }

    private class ReloadTask extends Thread {
        private volatile boolean mActive = true;
        /**
         * Starts dirty so the first loop iteration loads instead of waiting.
         */
        private volatile boolean mDirty = true;
        private boolean mIsLoading = false;
        private boolean mFirsLoading = true;

        private void updateLoading(boolean loading) {
            if (mIsLoading == loading) return;
            mIsLoading = loading;
            // Sends start and finish only on transitions, so listeners get each once per burst.
            mMainHandler.sendEmptyMessage(loading ? MSG_LOAD_START : MSG_LOAD_FINISH);
            LogDebug.Inst().d("GallerySpeedSwitch", "loading:" + loading);
        }

        private UpdateInfo executeDirectly(long version) {
            if (mFailedVersion == version) return null;
            if (mSource.getTimeEntry(mViewModel) == null)
                return null;
            UpdateInfo info = new UpdateInfo();
            info.version = mSourceVersion;
            info.size = mSize;

            long setVersion[] = mSetVersion;
            int end = mContentEnd;
            for (int i = mContentStart; i < end; ++i) {
                if (setVersion[i % DATA_CACHE_SIZE] != version) {
                    info.reloadStart = i;
                    info.reloadCount = Math.min(MAX_LOAD_COUNT, end - i);
                    return info;
                }
            }
            if (mSourceVersion != version) return info;
            return null;
        }

        @Override
        public void run() {
            boolean updateComplete = false;
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (mActive) {
                synchronized (this) {
                    // Sleeps only after a pass found nothing to do and no new dirty notice came in
                    // meanwhile.
                    if (mActive && !mDirty && updateComplete) {
                        updateLoading(false);
                        if (mFailedVersion != MediaObject.INVALID_DATA_VERSION) {
                            Log.d(TAG, "reload pause");
                        }
                        // The first-load path stays open until a positive source version has been
                        // applied.
                        if (mSourceVersion > 0) {
                            mFirsLoading = false;
                        }
                        Utils.waitWithoutInterrupt(this);
                        if (mActive && mFailedVersion != MediaObject.INVALID_DATA_VERSION) {
                            Log.d(TAG, "reload resume");
                        }
                        continue;
                    }
                    mDirty = false;
                }

                updateLoading(true);

                // The source reload runs on this background thread.
                long version = mSource.reload();


                UpdateInfo info = executeAndWait(new GetUpdateInfo(version));
                updateComplete = info == null;

                if (updateComplete) continue;
                // A new version also needs a fresh count and time entries, fetched here off the
                // handler thread.
                if (info.version != version) {
                    info.size = mSource.getMediaItemCount();
                    info.timeEntries = mSource.getTimeEntry(mViewModel);
                    // On the first load a stale-free answer still has reloadStart 0 and
                    // reloadCount 0; forcing 192 fetches items 0..191 so the opening screen fills.
                    if (info.version < 0 && version > 0 && mFirsLoading) {
                        info.reloadCount = MAX_LOAD_COUNT;
                    }
                    info.version = version;
                }

                if (info.reloadCount > 0) {
                    // Item fetching is the slow part and stays off the handler thread.
                    info.items = mSource.getMediaItem(info.reloadStart, info.reloadCount);
                    info.timeEntries = mSource.getTimeEntry(mViewModel);
                }

                executeAndWait(new UpdateContent(info));
            }
            LogDebug.Inst().d("GallerySpeedSwitch", "-");
        }

        /**
         * Synchronized with the wait in run(), so a notice cannot be lost between the check and
         * the sleep.
         */
        public synchronized void notifyDirty() {
            LogDebug.Inst().d("GallerySpeedSwitch", "");
            mDirty = true;
            notifyAll();
        }

        /**
         * Does not interrupt a reload or executeAndWait in progress; the loop exits at its next
         * check of mActive.
         */
        public synchronized void terminate() {
            LogDebug.Inst().d("GallerySpeedSwitch", "");
            mActive = false;
            notifyAll();
        }
    }

    public MediaItem getCover(int group) {
        return mCoverItem[group % mCoverItem.length];
    }

    public int getTotalCount(int group) {
        return mTotalCount[group % mTotalCount.length];
    }

    public void updateLocalTimeAlbumViewModel(LocalTimeAlbumViewModel viewModel) {
        // A new view model resets the version to -1 so the next pass sees a mismatch and refetches
        // size and time entries.
        if (viewModel != mViewModel) {
            somethingHasChanged = true;
            mViewModel = viewModel;
            mSourceVersion = -1;
            if (mReloadTask != null) mReloadTask.notifyDirty();
        }
    }

    public LocalTimeAlbumViewModel getViewModel() {
        return mViewModel;
    }
}
