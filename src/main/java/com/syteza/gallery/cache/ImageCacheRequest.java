/*
 * Loads one media item's thumbnail bitmap as a thread-pool job. It first tries the in-memory
 * bitmap cache, then the stored image-data cache. On a miss it calls the subclass's
 * onDecodeOriginal, resizes or crops the result according to mType, compresses it and writes the
 * bytes back under the same path, time and type key. queryFromCache decodes stored bytes through a
 * pooled buffer and copies hits into the memory cache. The face-detect variant of run keeps
 * content-provider rows, keyed by a CRC64 of the cache key, that mark micro thumbnails already
 * cropped that way; cached type-2 bitmaps without such a row are rebuilt.
 */
package com.syteza.gallery.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.BytesBufferPool;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.decode.DecodeUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool;

/**
 * Each stage checks jc.isCancelled() after its expensive step and returns null once the job is
 * cancelled, so callers must treat null both as a failure and as a cancellation.
 */
public abstract class ImageCacheRequest implements ThreadPool.Job<Bitmap> {
    protected static final String TAG = "ImageCacheRequest";
    protected GalleryApp mApplication;
    /**
     * This class only reads this flag. When it is true, both run variants skip every cache lookup
     * and decode the original.
     */
    protected boolean mForceReload = false;
    private Path mPath;
    private int mTargetSize;
    /**
     * The timestamp is part of the cache key, so once an item's modification time changes, the
     * entries stored under the old time are never found again.
     */
    private long mTimeModified;
    /**
     * Chooses the cache slot and the resize rule used in run; debugTag labels 1 as THUMB and 2 as
     * MICROTHUMB.
     */
    private int mType;

    /**
     * A null return is logged as a failed decode, and run then returns null without caching
     * anything.
     */
    public abstract Bitmap onDecodeOriginal(ThreadPool.JobContext jobContext, int type);

    public ImageCacheRequest(GalleryApp application, Path path, long timeModified, int type, int targetSize) {
        this.mApplication = application;
        this.mPath = path;
        this.mType = type;
        this.mTargetSize = targetSize;
        this.mTimeModified = timeModified;
    }

    /**
     * Builds a log label from the path, the time and the type name, for example
     * "path,1234,MICROTHUMB"; any type other than 1 or 2 prints as "?".
     */
    private String debugTag() {
        String tag = this.mPath + "," + this.mTimeModified + ",";
        int i = this.mType;
        return tag + (i == 1 ? "THUMB" : i == 2 ? "MICROTHUMB" : "?");
    }

    public long getTimeModified() {
        return this.mTimeModified;
    }

    @Override // com.syteza.gallery.util.ThreadPool.Job
    public Bitmap run(ThreadPool.JobContext jc) {
        Bitmap bitmapResize;
        Bitmap bitmap;
        ImageCacheService cacheService = this.mApplication.getImageCacheService();
        if (!this.mForceReload) {
            bitmap = queryFromCache(cacheService, jc, this.mType);
            if (jc.isCancelled()) {
                return null;
            }
            if (bitmap != null) {
                return bitmap;
            }
        }
        // A type-3 request can be served by cropping the cached type-2 bitmap, with no decode of
        // the original. If nothing is cached or the crop returns null, control falls through to
        // onDecodeOriginal.
        if (this.mType == 3) {
            // Fall back to the cached micro thumbnail and crop it to the target size
            Bitmap bitmap2 = queryFromCache(cacheService, jc, 2);
            if (jc.isCancelled()) {
                return null;
            } else if (bitmap2 != null) {
                // The source bitmap came from queryFromCache, which may also have placed it in the
                // memory cache. The last argument here is false, while the decode path below
                // passes true.
                bitmap = BitmapUtils.resizeAndCropCenter(bitmap2, this.mTargetSize, false);
                if (jc.isCancelled()) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return null;
                }
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        // Reached on a forced reload, a cache miss, or a type-3 fallback that produced nothing.
        Bitmap bitmap4 = onDecodeOriginal(jc, this.mType);
        if (jc.isCancelled()) {
            if (bitmap4 != null) {
                bitmap4.recycle();
                return null;
            }
            return null;
        } else if (bitmap4 == null) {
            Log.w(TAG, "decode orig failed " + debugTag());
            return null;
        } else {
            int i = this.mType;
            if (i == 2 || i == 3) {
                Bitmap bitmapResize2 = BitmapUtils.resizeAndCropCenter(bitmap4, this.mTargetSize, true);
                // Any result that is not ARGB_8888 is copied to ARGB_8888 and the intermediate
                // bitmap is recycled. This keeps the returned bitmap in the same config that
                // queryFromCache asks for when it decodes cached bytes.
                if (bitmapResize2 != null && !bitmapResize2.isRecycled() && (bitmapResize2.getConfig() == null || bitmapResize2.getConfig() != Bitmap.Config.ARGB_8888)) {
                    Bitmap bitmapCopy = bitmapResize2.copy(Bitmap.Config.ARGB_8888, false);
                    bitmapResize2.recycle();
                    bitmapResize = bitmapCopy;
                } else {
                    bitmapResize = bitmapResize2;
                }
            } else {
                if (i == 1) {
                    // Type 1 is only scaled down by side length to mTargetSize and is never
                    // cropped.
                    bitmapResize = BitmapUtils.resizeDownBySideLength(bitmap4, this.mTargetSize, true);
                    Log.d(TAG, "after resieDown bitmap colo space " + bitmapResize.getColorSpace().getName());
                } else if (i != 4 && i == 5) {
                    bitmapResize = BitmapUtils.resizeAndCropCenter(bitmap4, this.mTargetSize, MediaItem.PANO_THUMBNAIL_HEIGHT, true);
                } else {
                    // Every other type, including 4, is cached at the size onDecodeOriginal
                    // returned.
                    bitmapResize = bitmap4;
                }
            }
            if (jc.isCancelled()) {
                if (bitmapResize != null) {
                    bitmapResize.recycle();
                    return null;
                }
                return null;
            }
            // These compressed bytes are what later calls to queryFromCache decode on a
            // memory-cache miss.
            byte[] array = BitmapUtils.compressToBytes(bitmapResize);
            if (jc.isCancelled()) {
                if (bitmapResize != null) {
                    bitmapResize.recycle();
                    return null;
                }
                return null;
            }
            cacheService.putImageData(this.mPath, this.mTimeModified, this.mType, array);
            return bitmapResize;
        }
    }

    /**
     * Differs from run(jc): there is no type-3 fallback, every type other than 2 and 3 is scaled
     * by side length, and types 2 and 3 are cropped around a detected face when one is found. The
     * isFaceDetect argument is not read.
     */
    public Bitmap run(ThreadPool.JobContext jc, boolean isFaceDetect) {
        Bitmap bitmap;
        ImageCacheService cacheService = this.mApplication.getImageCacheService();
        if (!this.mForceReload) {
            bitmap = queryFromCache(cacheService, jc, this.mType);
            if (jc.isCancelled()) {
                return null;
            }
            // Micro thumbnails are regenerated until face detection has been done for them
            if (bitmap != null && (this.mType != 2 || isFaceDetecDone(this.mType))) {
                return bitmap;
            }
        }
        Bitmap bitmap2 = onDecodeOriginal(jc, this.mType);
        if (jc.isCancelled()) {
            return null;
        } else if (bitmap2 == null) {
            Log.w(TAG, "decode orig failed " + debugTag());
            return null;
        } else {
            int i = this.mType;
            if (i == 2 || i == 3) {
                // The bitmap is converted to ARGB_8888 before the face search and the crop.
                Bitmap.Config config = bitmap2.getConfig();
                if (config == null || config != Bitmap.Config.ARGB_8888) {
                    Bitmap bitmapCopy = bitmap2.copy(Bitmap.Config.ARGB_8888, false);
                    bitmap2.recycle();
                    bitmap2 = bitmapCopy;
                }
                Rect rect = null;
                // The face rectangle is looked up only while the current time is before this fixed
                // millisecond constant. After that, rect stays null and the plain centre crop is
                // used.
                if (System.currentTimeMillis() < 1441036799000L) {
                    rect = BitmapUtils.getFaceRect(bitmap2);
                }
                if (rect != null) {
                    Log.i(TAG, "face rect " + rect.toString());
                    bitmap2 = BitmapUtils.resizeAndFaceCropCenter(bitmap2, this.mTargetSize, rect, true);
                } else {
                    Log.i(TAG, "not fount face");
                    bitmap2 = BitmapUtils.resizeAndCropCenter(bitmap2, this.mTargetSize, true);
                }
            } else {
                bitmap2 = BitmapUtils.resizeDownBySideLength(bitmap2, this.mTargetSize, true);
            }
            if (jc.isCancelled()) {
                return null;
            }
            byte[] array = BitmapUtils.compressToBytes(bitmap2);
            if (jc.isCancelled()) {
                return null;
            }
            cacheService.putImageData(this.mPath, this.mTimeModified, this.mType, array);
            // The type-2 row is inserted even when no face was found, so the next call returns the
            // cached plain crop and does not search again.
            if (this.mType == 2) {
                updateFaceDetect(this.mType);
            }
            return bitmap2;
        }
    }

    /**
     * Looks up rows whose image_item_key equals the decimal string of the CRC64 of makeKey(path,
     * time, type). Any matching row means the work is done. A null cursor counts as not done.
     */
    private boolean isFaceDetecDone(int type) {
        long crc64Long = Utils.crc64Long(ImageCacheService.makeKey(this.mPath, this.mTimeModified, type));
        ContentResolver cr = this.mApplication.getContentResolver();
        Cursor cursor = cr.query(GalleryContract.FaceDetect.CONTENT_URI, GalleryContract.FaceDetect.PROJECTIONS, "image_item_key=?", new String[]{String.valueOf(crc64Long)}, null);
        boolean z;
        try {
            z = cursor != null && cursor.getCount() != 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Logs the inverse of the result, that is, whether the thumbnail still needs face
        // detection.
        Log.i(TAG, "thumbnail need face detect " + (z ^ true));
        return z;
    }

    private void updateFaceDetect(int type) {
        // Uses the same key derivation as isFaceDetecDone, so a row inserted here is what that
        // query later finds.
        long crc64Long = Utils.crc64Long(ImageCacheService.makeKey(this.mPath, this.mTimeModified, type));
        ContentValues cv = new ContentValues();
        cv.put("image_item_key", String.valueOf(crc64Long));
        this.mApplication.getContentResolver().insert(GalleryContract.FaceDetect.CONTENT_URI, cv);
    }

    /**
     * Returns the bitmap from the memory cache when it has one. Otherwise it reads the stored
     * bytes into a pooled buffer, decodes them, and puts a successful decode into the memory cache
     * so later lookups skip decoding.
     */
    private Bitmap queryFromCache(ImageCacheService cacheService, ThreadPool.JobContext jc, int type) {
        Bitmap bitmap = cacheService.getImageFromBitmapCache(this.mPath, this.mTimeModified, type);
        if (bitmap != null) {
            return bitmap;
        }
        // The buffer is borrowed from the shared pool. The finally block returns it on every exit,
        // including the early returns for cancellation or missing data.
        BytesBufferPool.BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
        try {
            boolean hasData = cacheService.getImageData(this.mPath, this.mTimeModified, type, buffer);
            if (jc.isCancelled()) {
                return null;
            }
            if (!hasData) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (type != 2 && type != 3) {
                bitmap = DecodeUtils.decodeUsingPool(jc, buffer.data, buffer.offset, buffer.length, options);
            } else {
                bitmap = DecodeUtils.decodeUsingPool(jc, buffer.data, buffer.offset, buffer.length, options);
            }
            // A null result after cancellation is not logged as a decode failure.
            if (bitmap == null && !jc.isCancelled()) {
                Log.w(TAG, "decode cached failed " + debugTag());
            }
            if (bitmap != null) {
                cacheService.putImageToBitmapCache(this.mPath, this.mTimeModified, type, bitmap);
            }
        } finally {
            MediaItem.getBytesBufferPool().recycle(buffer);
        }
        return bitmap;
    }
}
