package com.syteza.gallery.app;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.ContentListener;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.ui.SynchronizedHandler;

import java.util.ArrayList;

/**
 * The items of one album for its page, in the role LocalTimeAlbumDataLoader has for the time
 * line. A ReloadTask thread reloads the set whenever it changes and reads its items; the result
 * is applied on the GL handler, so readers on the main thread always see one whole version.
 */
public class AlbumDataLoader {
    private static final String TAG = "AlbumDataLoader";
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    private static final int MSG_RUN_OBJECT = 3;

    public interface DataListener {
        public void onContentChanged(int index);

        public void onSizeChanged(int size);
    }

    private final MediaSet mSource;
    private final Handler mMainHandler;
    private final MySourceListener mSourceListener = new MySourceListener();
    private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private long mSourceVersion = MediaObject.INVALID_DATA_VERSION;
    private boolean mLoadingFailed = false;
    private ReloadTask mReloadTask;
    private LoadingListener mLoadingListener;
    private DataListener mDataListener;
    private int mActiveStart = 0;
    private int mActiveEnd = 0;

    public AlbumDataLoader(AbstractGalleryActivity activity, MediaSet mediaSet) {
        mSource = mediaSet;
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
                        if (mLoadingListener != null) {
                            mLoadingListener.onLoadingFinished(mLoadingFailed);
                        }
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

    public void setDataListener(DataListener listener) {
        mDataListener = listener;
    }

    public int size() {
        return mItems.size();
    }

    /** The item at index, or null outside the album. */
    public MediaItem get(int index) {
        ArrayList<MediaItem> items = mItems;
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public MediaItem getMediaItem(int index) {
        return get(index);
    }

    public int findItem(Path path) {
        ArrayList<MediaItem> items = mItems;
        for (int i = 0, n = items.size(); i < n; ++i) {
            MediaItem item = items.get(i);
            if (item != null && item.getPath() == path) return i;
        }
        return -1;
    }

    /** The slots on screen; content changes inside it are reported to the DataListener. */
    public void setActiveWindow(int start, int end) {
        Utils.assertTrue(start <= end && end <= mItems.size());
        mActiveStart = start;
        mActiveEnd = end;
    }

    public boolean isActive(int index) {
        return index >= mActiveStart && index < mActiveEnd;
    }

    private void apply(long version, ArrayList<MediaItem> items) {
        ArrayList<MediaItem> old = mItems;
        mSourceVersion = version;
        mItems = items;
        if (mActiveEnd > items.size()) mActiveEnd = items.size();
        if (mActiveStart > mActiveEnd) mActiveStart = mActiveEnd;
        if (mDataListener == null) return;
        if (old.size() != items.size()) {
            mDataListener.onSizeChanged(items.size());
        }
        // Items are shared objects that may have changed in place, so every slot on screen is
        // reported once per new version.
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
                int count = mSource.getMediaItemCount();
                final ArrayList<MediaItem> items = count > 0
                        ? mSource.getMediaItem(0, count) : new ArrayList<MediaItem>();
                mLoadingFailed = count > 0 && items.isEmpty();
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_RUN_OBJECT,
                        new Runnable() {
                            @Override
                            public void run() {
                                apply(version, items);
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
