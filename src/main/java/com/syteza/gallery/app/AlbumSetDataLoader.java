package com.syteza.gallery.app;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.AlbumSetCategoryEntry;
import com.syteza.gallery.data.ContentListener;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.ui.SynchronizedHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums of an album set for the album-set pages: each album with up to three cover items
 * and its item count, and the categories the grid shows them under. A ReloadTask thread reloads
 * the set whenever it changes; the result is applied on the GL handler.
 */
public class AlbumSetDataLoader {
    private static final String TAG = "AlbumSetDataLoader";
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    private static final int MSG_RUN_OBJECT = 3;

    public interface DataListener {
        public void onContentChanged(int index);

        public void onSizeChanged(int size, List<AlbumSetCategoryEntry> categoryEntries);

        public void onMoreCoverChange();
    }

    /** One album as the grid shows it. */
    private static class Entry {
        MediaSet set;
        MediaItem[] covers = new MediaItem[3];
        int totalCount;
    }

    private final MediaSet mSource;
    private final Handler mMainHandler;
    private final MySourceListener mSourceListener = new MySourceListener();
    private ArrayList<Entry> mEntries = new ArrayList<Entry>();
    private long mSourceVersion = MediaObject.INVALID_DATA_VERSION;
    private ReloadTask mReloadTask;
    private LoadingListener mLoadingListener;
    private DataListener mDataListener;
    private int mActiveStart = 0;
    private int mActiveEnd = 0;

    public AlbumSetDataLoader(AbstractGalleryActivity activity, MediaSet albumSet, int cacheSize) {
        mSource = albumSet;
        mMainHandler = new SynchronizedHandler(activity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_RUN_OBJECT:
                        ((Runnable) message.obj).run();
                        return;
                    case MSG_LOAD_START:
                        if (mLoadingListener != null) mLoadingListener.onLoadingStarted();
                        return;
                    case MSG_LOAD_FINISH:
                        if (mLoadingListener != null) mLoadingListener.onLoadingFinished(false);
                        return;
                }
            }
        };
    }

    public void resume() {
        mSource.addContentListener(mSourceListener);
        mReloadTask = new ReloadTask();
        mReloadTask.start();
    }

    public void pause() {
        mReloadTask.terminate();
        mReloadTask = null;
        mSource.removeContentListener(mSourceListener);
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    public void setModelListener(DataListener listener) {
        mDataListener = listener;
    }

    public int size() {
        return mEntries.size();
    }

    public MediaSet getMediaSet(int index) {
        Entry entry = getEntry(index);
        return entry == null ? null : entry.set;
    }

    public MediaItem getCoverItem(int index) {
        Entry entry = getEntry(index);
        return entry == null ? null : entry.covers[0];
    }

    public MediaItem getCoverItem2(int index) {
        Entry entry = getEntry(index);
        return entry == null ? null : entry.covers[1];
    }

    public MediaItem getCoverItem3(int index) {
        Entry entry = getEntry(index);
        return entry == null ? null : entry.covers[2];
    }

    public int getTotalCount(int index) {
        Entry entry = getEntry(index);
        return entry == null ? 0 : entry.totalCount;
    }

    /** The index of the album with this path, or -1. */
    public int findSet(Path path) {
        ArrayList<Entry> entries = mEntries;
        for (int i = 0, n = entries.size(); i < n; ++i) {
            if (entries.get(i).set.getPath() == path) return i;
        }
        return -1;
    }

    /** The slots on screen; content changes inside it are reported to the DataListener. */
    public void setActiveWindow(int start, int end) {
        Utils.assertTrue(start <= end && end <= mEntries.size());
        mActiveStart = start;
        mActiveEnd = end;
    }

    private Entry getEntry(int index) {
        ArrayList<Entry> entries = mEntries;
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /**
     * The recycle bin (system id 9) is SMART: AlbumSetSlotView gives a SMART category one strip
     * row whose taps all go to its first slot. The group albums (system and user ones) and the
     * folders of user groups are CUSTOM, the plain folders OTHER.
     */
    private static AlbumSetCategoryEntry.AlbumEntryType typeOf(MediaSet set) {
        if (set.getSystemId() == 9) return AlbumSetCategoryEntry.AlbumEntryType.SMART;
        if (set.isGroupAlbum() || set.isGroupFolderAlbum()) {
            return AlbumSetCategoryEntry.AlbumEntryType.CUSTOM;
        }
        return AlbumSetCategoryEntry.AlbumEntryType.OTHER;
    }

    /** One category for each run of albums of the same type, in slot order. */
    private static List<AlbumSetCategoryEntry> categoriesOf(ArrayList<Entry> entries) {
        List<AlbumSetCategoryEntry> categories = new ArrayList<AlbumSetCategoryEntry>();
        AlbumSetCategoryEntry.AlbumEntryType type = null;
        int count = 0;
        for (Entry entry : entries) {
            AlbumSetCategoryEntry.AlbumEntryType t = typeOf(entry.set);
            if (t != type && count > 0) {
                categories.add(new AlbumSetCategoryEntry(type, count));
                count = 0;
            }
            type = t;
            count++;
        }
        if (count > 0) categories.add(new AlbumSetCategoryEntry(type, count));
        return categories;
    }

    private void apply(long version, ArrayList<Entry> entries,
            List<AlbumSetCategoryEntry> categories) {
        mSourceVersion = version;
        mEntries = entries;
        if (mActiveEnd > entries.size()) mActiveEnd = entries.size();
        if (mActiveStart > mActiveEnd) mActiveStart = mActiveEnd;
        if (mDataListener == null) return;
        mDataListener.onSizeChanged(entries.size(), categories);
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            mDataListener.onContentChanged(i);
        }
    }

    private class MySourceListener implements ContentListener {
        @Override
        public void onContentDirty() {
            if (mReloadTask != null) mReloadTask.notifyDirty();
        }
    }

    private class ReloadTask extends Thread {
        private volatile boolean mActive = true;
        private volatile boolean mDirty = true;
        private boolean mIsLoading = false;

        private void updateLoading(boolean loading) {
            if (mIsLoading == loading) return;
            mIsLoading = loading;
            mMainHandler.sendEmptyMessage(loading ? MSG_LOAD_START : MSG_LOAD_FINISH);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (mActive) {
                synchronized (this) {
                    if (mActive && !mDirty) {
                        updateLoading(false);
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                    mDirty = false;
                }
                updateLoading(true);
                final long version = mSource.reload();
                if (version == mSourceVersion) continue;
                final ArrayList<Entry> entries = new ArrayList<Entry>();
                for (int i = 0, n = mSource.getSubMediaSetCount(); i < n; ++i) {
                    MediaSet set = mSource.getSubMediaSet(i);
                    if (set == null) continue;
                    Entry entry = new Entry();
                    entry.set = set;
                    entry.totalCount = set.getTotalMediaItemCount();
                    ArrayList<MediaItem> items = set.getMediaItem(0, entry.covers.length);
                    for (int k = 0; items != null && k < items.size(); ++k) {
                        entry.covers[k] = items.get(k);
                    }
                    if (entry.covers[0] == null) entry.covers[0] = set.getCoverMediaItem();
                    entries.add(entry);
                }
                final List<AlbumSetCategoryEntry> categories = categoriesOf(entries);
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_RUN_OBJECT,
                        new Runnable() {
                            @Override
                            public void run() {
                                apply(version, entries, categories);
                            }
                        }));
            }
        }

        public synchronized void notifyDirty() {
            mDirty = true;
            notifyAll();
        }

        public synchronized void terminate() {
            mActive = false;
            notifyAll();
        }
    }
}
