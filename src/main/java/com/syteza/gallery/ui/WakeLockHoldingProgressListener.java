/*
 * Holds a partial wake lock across a long operation reported through
 * ActionModeHandler.ProgressListener: it is acquired when progress starts and released when
 * progress completes. The lock carries a timeout, so it ends by itself if completion is never
 * reported.
 */
package com.syteza.gallery.ui;

import android.content.Context;
import android.os.PowerManager;

import com.syteza.gallery.app.AbstractGalleryActivity;

/** Keeps the CPU awake from the start of a long operation (a delete) until it completes. */
public class WakeLockHoldingProgressListener implements ActionModeHandler.ProgressListener {
    /**
     * Ten minutes, in milliseconds.
     */
    private static final long WAKE_LOCK_TIMEOUT = 10 * 60 * 1000;

    private final AbstractGalleryActivity mActivity;
    private final PowerManager.WakeLock mWakeLock;

    public WakeLockHoldingProgressListener(AbstractGalleryActivity activity, String tag) {
        mActivity = activity;
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gallery:" + tag);
    }

    @Override
    public void onConfirmDialogDismissed(boolean confirmed) {
    }

    @Override
    public void onProgressStart() {
        // The timeout releases the lock automatically once it runs out.
        mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
    }

    @Override
    public boolean onProgressComplete(int result) {
        // The timeout may already have released the lock, and releasing a lock that is no longer
        // held throws, hence the check.
        if (mWakeLock.isHeld()) mWakeLock.release();
        return true;
    }

    protected AbstractGalleryActivity getActivity() {
        return mActivity;
    }
}
