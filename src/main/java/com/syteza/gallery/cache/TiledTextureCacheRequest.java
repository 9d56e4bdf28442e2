/*
 * Produces a TiledTexture for one media item as a thread-pool job, and reuses request objects
 * through a static free list. getRequets pops a free request, or creates one when the list is
 * empty, and fills it; recycle clears the bitmap reference and pushes the request back. run
 * returns the texture TiledTextureCacheService already holds for the same path, time and type, or
 * wraps the stored bitmap in a new TiledTexture and stores it in the service. The service is
 * fetched from the application on first need and kept in a static field that all instances share.
 */
package com.syteza.gallery.cache;

import android.graphics.Bitmap;
import android.util.LogDebug;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.TiledTexture;
import com.syteza.gallery.util.ThreadPool;

public class TiledTextureCacheRequest implements ThreadPool.Job<TiledTexture> {
    private static final String TAG = "TiledTextureCacheRequest";
    public static final boolean isLoad = true;
    /**
     * Guards sFreeRequestHead and every nextFreeRequest link, so pushes and pops from different
     * threads cannot corrupt the list.
     */
    private static final Object sFreeRequestLock = new Object();
    private static TiledTextureCacheRequest sFreeRequestHead = null;
    private static TiledTextureCacheService sService = null;
    protected GalleryApp mApplication;
    private Bitmap mBitmap;
    private Path mPath;
    private long mTimeModified;
    private int mType;
    private TiledTextureCacheRequest nextFreeRequest = null;

    private TiledTextureCacheRequest() {
        LogDebug.Inst().d("GalleryCache", "");
    }

    /**
     * Callers hand the request back with recycle() when done; until then it is not reused.
     */
    public static TiledTextureCacheRequest getRequets(GalleryApp application, Path path, long timeModified, int type, Bitmap bitmap) {
        TiledTextureCacheRequest mCacheRequest = obtainRequets();
        mCacheRequest.init(application, path, timeModified, type, bitmap);
        return mCacheRequest;
    }

    private void init(GalleryApp application, Path path, long timeModified, int type, Bitmap bitmap) {
        this.mApplication = application;
        this.mPath = path;
        this.mBitmap = bitmap;
        this.mType = type;
        this.mTimeModified = timeModified;
    }

    /**
     * After this call the object may be given to another caller, so the caller must not touch it
     * again. Only mBitmap is cleared; the path, time and type stay until the next init overwrites
     * them.
     */
    public void recycle() {
        this.mBitmap = null;
        synchronized (sFreeRequestLock) {
            this.nextFreeRequest = sFreeRequestHead;
            sFreeRequestHead = this;
        }
    }

    /**
     * The free list is last-in, first-out: the most recently recycled request is the first one
     * handed out again.
     */
    private static TiledTextureCacheRequest obtainRequets() {
        synchronized (sFreeRequestLock) {
            TiledTextureCacheRequest request = sFreeRequestHead;
            if (request == null) {
                return new TiledTextureCacheRequest();
            }
            sFreeRequestHead = sFreeRequestHead.nextFreeRequest;
            request.nextFreeRequest = null;
            return request;
        }
    }

    /**
     * Lets callers check the service without obtaining a request object; it also sets the shared
     * sService when that is still null.
     */
    public static boolean isTextureCached(GalleryApp application, Path path, long timeModified, int type) {
        if (sService == null) {
            sService = application.getTiledTextureCacheService();
        }
        return sService.isCached(path, timeModified, type);
    }

    public boolean isTextureCached() {
        TiledTextureCacheService service = getService();
        return service.isCached(this.mPath, this.mTimeModified, this.mType);
    }

    private TiledTextureCacheService getService() {
        if (sService == null) {
            sService = this.mApplication.getTiledTextureCacheService();
        }
        return sService;
    }

    private String debugTag() {
        return this.mPath.toString();
    }

    @Override
    public TiledTexture run(ThreadPool.JobContext jc) {
        LogDebug.Inst().startTimer("GalleryCacheSpeed", "+");
        // A cache hit returns the shared texture from the service, so the same object can be
        // returned to several requests.
        TiledTexture tiledTexture = getService().getTiledTextureFromTiledTextureCache(this.mPath, this.mTimeModified, this.mType);
        if (tiledTexture != null) {
            LogDebug.Inst().endTimer("GalleryCacheSpeed", "-");
            return tiledTexture;
        } else if (jc.isCancelled()) {
            return null;
        } else {
            // Wraps the bitmap passed to getRequets; after recycle() mBitmap is null.
            TiledTexture tiledTexture2 = new TiledTexture(this.mBitmap);
            LogDebug.Inst().resetTimer("GalleryCacheSpeed", "putTiledTextureToTiledTextureCache+");
            // Stored under the same path, time and type key that isTextureCached and the lookup
            // above use.
            getService().putTiledTextureToTiledTextureCache(this.mPath, this.mTimeModified, this.mType, tiledTexture2);
            LogDebug.Inst().endTimer("GalleryCacheSpeed", "-");
            return tiledTexture2;
        }
    }

    /**
     * Always returns null; run never calls it.
     */
    public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int targetSize) {
        return null;
    }
}
