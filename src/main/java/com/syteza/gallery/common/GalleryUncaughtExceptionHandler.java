/*
 * Makes one shared handler the process-wide default for uncaught exceptions. init stores the
 * context and the default that was set before; each uncaught exception is then logged with its
 * thread name and package name and passed on to that earlier handler.
 */
package com.syteza.gallery.common;

import android.content.Context;

import com.syteza.gallery.util.Log;

/**
 * Logs an uncaught exception of any thread, then hands it to the handler that was installed
 * before.
 */
public class GalleryUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "GalleryCrash";
    private static final GalleryUncaughtExceptionHandler sInstance =
            new GalleryUncaughtExceptionHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private GalleryUncaughtExceptionHandler() {
    }

    public static GalleryUncaughtExceptionHandler getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second init would store this handler as its own earlier handler,
        // and uncaughtException would call itself without end. A repeat call only updates the
        // context.
        if (current == this) {
            return;
        }
        mDefaultHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName() + " of "
                + (mContext != null ? mContext.getPackageName() : "?"), ex);
        // With no earlier handler the exception is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
