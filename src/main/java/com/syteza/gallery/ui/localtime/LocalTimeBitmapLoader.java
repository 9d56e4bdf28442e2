package com.syteza.gallery.ui.localtime;

import android.graphics.Bitmap;

import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.FutureListener;

/**
 * Loads one group of bitmaps (a label and its parts) through a job that the subclass submits.
 * It is the job's listener: onLoadComplete runs on the job's thread with the result (null if the
 * job failed).
 */
public abstract class LocalTimeBitmapLoader implements FutureListener<Bitmap[]> {
    private static final int STATE_INIT = 0;
    private static final int STATE_REQUESTED = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_RECYCLED = 4;

    private int mState = STATE_INIT;
    private Future<Bitmap[]> mTask;
    private Bitmap[] mBitmap;

    @Override
    public void onFutureDone(Future<Bitmap[]> future) {
        synchronized (this) {
            mTask = null;
            mBitmap = future.get();
            if (mState == STATE_RECYCLED) {
                mBitmap = null;
                return;
            }
            if (future.isCancelled() && mBitmap == null) {
                if (mState == STATE_REQUESTED) mState = STATE_INIT;
                return;
            }
            mState = mBitmap == null ? STATE_ERROR : STATE_LOADED;
        }
        onLoadComplete(mBitmap);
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
        mBitmap = null;
    }

    public synchronized boolean isRequestInProgress() {
        return mState == STATE_REQUESTED;
    }

    public synchronized Bitmap[] getBitmap() {
        return mBitmap;
    }

    protected abstract Future<Bitmap[]> submitBitmapTask(FutureListener<Bitmap[]> l);

    protected abstract void onLoadComplete(Bitmap[] bitmap);
}
