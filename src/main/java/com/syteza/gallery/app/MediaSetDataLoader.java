package com.syteza.gallery.app;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.ContentListener;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.ui.SynchronizedHandler;

/**
 * What AlbumDataLoader and AlbumSetDataLoader share: a ReloadTask thread reloads the source
 * whenever it changes and reads its content (load); the result is applied on the GL handler, so
 * readers on the main thread always see one whole version. The loading listener hears when a
 * reload starts and ends.
 */
public abstract class MediaSetDataLoader<T> {
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    private static final int MSG_RUN_OBJECT = 3;

    protected final MediaSet mSource;
    private final Handler mMainHandler;
    private final MySourceListener mSourceListener = new MySourceListener();
    private long mSourceVersion = MediaObject.INVALID_DATA_VERSION;
    // Set by load when the source counts items but none could be read.
    protected boolean mLoadingFailed = false;
    private ReloadTask mReloadTask;
    private LoadingListener mLoadingListener;
    protected int mActiveStart = 0;
    protected int mActiveEnd = 0;

    protected MediaSetDataLoader(AbstractGalleryActivity activity, MediaSet source) {
        mSource = source;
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

    /** Reads the content of the source just reloaded; runs on the reload thread. */
    protected abstract T load();

    /** Makes content the current version; runs on the GL thread. */
    protected abstract void apply(T content);

    public abstract int size();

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

    /** The slots on screen; content changes inside it are reported to the DataListener. */
    public void setActiveWindow(int start, int end) {
        Utils.assertTrue(start <= end && end <= size());
        mActiveStart = start;
        mActiveEnd = end;
    }

    /** Keeps the active window inside a new version of size items. */
    protected void clampActiveWindow(int size) {
        if (mActiveEnd > size) mActiveEnd = size;
        if (mActiveStart > mActiveEnd) mActiveStart = mActiveEnd;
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
                final T content = load();
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_RUN_OBJECT,
                        new Runnable() {
                            @Override
                            public void run() {
                                mSourceVersion = version;
                                apply(content);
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
