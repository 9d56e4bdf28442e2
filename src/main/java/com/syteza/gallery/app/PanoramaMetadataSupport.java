package com.syteza.gallery.app;

import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaObject.PanoramaSupportCallback;
import com.syteza.gallery.data.PanoramaMetadataJob;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.FutureListener;
import com.syteza.gallery.util.LightCycleHelper;
import com.syteza.gallery.util.LightCycleHelper.PanoramaMetadata;

import java.util.ArrayList;

/**
 * Reads once, on the thread pool, whether a media object's content is a panorama and caches the
 * answer. Callers that ask while the read runs are all told when it ends; later callers are told at
 * once. Callbacks run on the pool thread or on the caller's thread.
 */
public class PanoramaMetadataSupport implements FutureListener<PanoramaMetadata> {
    private final MediaObject mMediaObject;
    private final Object mLock = new Object();
    private PanoramaMetadata mPanoramaMetadata;
    private Future<PanoramaMetadata> mTask;
    private ArrayList<PanoramaSupportCallback> mWaiting;

    public PanoramaMetadataSupport(MediaObject mediaObject) {
        mMediaObject = mediaObject;
    }

    public void getPanoramaSupport(GalleryApp app, PanoramaSupportCallback callback) {
        synchronized (mLock) {
            if (mPanoramaMetadata != null) {
                tell(callback, mPanoramaMetadata);
                return;
            }
            if (mTask == null) {
                mWaiting = new ArrayList<PanoramaSupportCallback>();
                mTask = app.getThreadPool().submit(new PanoramaMetadataJob(
                        app.getAndroidContext(), mMediaObject.getContentUri()), this);
            }
            mWaiting.add(callback);
        }
    }

    /** Forgets the answer; a read still running is cancelled and its waiters told "no panorama". */
    public void clearCachedValues() {
        synchronized (mLock) {
            mPanoramaMetadata = null;
            if (mTask != null) {
                mTask.cancel();
                for (PanoramaSupportCallback callback : mWaiting) {
                    tell(callback, LightCycleHelper.NOT_PANORAMA);
                }
                mTask = null;
                mWaiting = null;
            }
        }
    }

    @Override
    public void onFutureDone(Future<PanoramaMetadata> future) {
        synchronized (mLock) {
            // A read cancelled by clearCachedValues has already told its waiters.
            if (future != mTask) return;
            PanoramaMetadata metadata = future.get();
            mPanoramaMetadata = metadata != null ? metadata : LightCycleHelper.NOT_PANORAMA;
            for (PanoramaSupportCallback callback : mWaiting) {
                tell(callback, mPanoramaMetadata);
            }
            mTask = null;
            mWaiting = null;
        }
    }

    private void tell(PanoramaSupportCallback callback, PanoramaMetadata metadata) {
        callback.panoramaInfoAvailable(mMediaObject, metadata.mUsePanoramaViewer,
                metadata.mIsPanorama360);
    }
}
