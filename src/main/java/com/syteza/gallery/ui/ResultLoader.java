package com.syteza.gallery.ui;

import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.FutureListener;

/**
 * Loads one result (a bitmap, or a group of bitmaps) through a job that the subclass submits. It
 * is the job's listener itself: onLoadComplete runs on the job's thread with the result (null if
 * the job failed).
 */
public abstract class ResultLoader<T> implements FutureListener<T> {
    private static final int STATE_INIT = 0;
    private static final int STATE_REQUESTED = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_RECYCLED = 4;

    private int mState = STATE_INIT;
    private Future<T> mTask;
    private T mResult;

    @Override
    public void onFutureDone(Future<T> future) {
        synchronized (this) {
            mTask = null;
            mResult = future.get();
            if (mState == STATE_RECYCLED) {
                mResult = null;
                return;
            }
            if (future.isCancelled() && mResult == null) {
                if (mState == STATE_REQUESTED) {
                    mTask = submitBitmapTask(this);
                    if (mTask == null) mState = STATE_INIT;
                }
                return;
            }
            mState = mResult == null ? STATE_ERROR : STATE_LOADED;
        }
        onLoadComplete(mResult);
    }

    public void startLoad() {
        startLoad(false);
    }

    /** With retry, a load that failed before is requested again. */
    public synchronized void startLoad(boolean retry) {
        if (retry && mState == STATE_ERROR) mState = STATE_INIT;
        if (mState == STATE_INIT) {
            mState = STATE_REQUESTED;
            if (mTask == null) mTask = submitBitmapTask(this);
            // No job could be submitted: try again on the next start.
            if (mTask == null && mState == STATE_REQUESTED) mState = STATE_INIT;
        }
    }

    public synchronized void cancelLoad() {
        if (mState == STATE_REQUESTED) {
            mState = STATE_INIT;
            if (mTask != null) mTask.cancel();
        }
    }

    public synchronized void recycle() {
        mState = STATE_RECYCLED;
        if (mTask != null) mTask.cancel();
        mResult = null;
    }

    public synchronized boolean isRequestInProgress() {
        return mState == STATE_REQUESTED;
    }

    public synchronized T getBitmap() {
        return mResult;
    }

    protected abstract Future<T> submitBitmapTask(FutureListener<T> l);

    protected abstract void onLoadComplete(T result);
}
