/*
 * Base of every photo or video: subclasses supply the thumbnail and full-image jobs and the
 * dimensions, while the other getters default to no name, type, size or rotation. Thumbnail sizes
 * are static state shared by all items, changed through setThumbnailSizes and read by
 * getTargetSize when a request is built, and one byte-buffer pool is shared through
 * getBytesBufferPool.
 */
package com.syteza.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import com.syteza.gallery.util.ThreadPool.Job;

/**
 * One photo or video. Thumbnails come from requestImage(type): 1 THUMB (screen nail),
 * 2 MICROTHUMB (square), 3 smaller square for the month view, 5 panorama strip.
 */
public abstract class MediaItem extends MediaObject {
    /**
     * Type 5 requests use twice this, 512, as their target size.
     */
    public static final int PANO_THUMBNAIL_HEIGHT = 256;

    private static final int BYTESBUFFE_POOL_SIZE = 4;
    private static final int BYTESBUFFER_SIZE = 200 * 1024;

    /**
     * Defaults used until setThumbnailSizes is called; every request built afterwards sees the new
     * values.
     */
    private static int sThumbnailTargetSize = 640;
    private static int sMicrothumbnailTargetSize = 200;
    private static final BytesBufferPool sMicroThumbBufferPool =
            new BytesBufferPool(BYTESBUFFE_POOL_SIZE, BYTESBUFFER_SIZE);

    public boolean isContinuousCover;
    public int continuousCount;

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    public abstract Job<Bitmap> requestImage(int type);

    public abstract Job<BitmapRegionDecoder> requestLargeImage();

    public String getName() {
        return null;
    }

    public String getMimeType() {
        return null;
    }

    public long getSize() {
        return 0;
    }

    public int getRotation() {
        return 0;
    }

    public String getFilePath() {
        return "";
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public static int getTargetSize(int type) {
        // With the default sizes: 1 gives 640, 2 gives 200, 3 gives 100 and 5 gives 512; any other
        // type, such as 4, throws.
        switch (type) {
            case 1:
                return sThumbnailTargetSize;
            case 2:
                return sMicrothumbnailTargetSize;
            case 3:
                return sMicrothumbnailTargetSize / 2;
            case 5:
                return PANO_THUMBNAIL_HEIGHT * 2;
            default:
                throw new RuntimeException("should only request thumb/microthumb from cache");
        }
    }

    public static BytesBufferPool getBytesBufferPool() {
        return sMicroThumbBufferPool;
    }

    public static void setThumbnailSizes(int size, int microSize) {
        sThumbnailTargetSize = size;
        if (sMicrothumbnailTargetSize != microSize) {
            sMicrothumbnailTargetSize = microSize;
        }
    }
}
