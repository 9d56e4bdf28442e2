package com.syteza.gallery.decode;

import android.graphics.Bitmap;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cache.ImageCacheRequest;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.util.ThreadPool.JobContext;

/**
 * Thumbnail of a local video: a representative frame of the file, cached like an image
 * thumbnail under (path, dateModified, type).
 */
public class LocalVideoRequest extends ImageCacheRequest {
    private final String mLocalFilePath;

    public LocalVideoRequest(GalleryApp application, Path path, long timeModified,
            int type, String localFilePath) {
        super(application, path, timeModified, type, MediaItem.getTargetSize(type));
        mLocalFilePath = localFilePath;
    }

    @Override
    public Bitmap onDecodeOriginal(JobContext jc, int type) {
        Bitmap bitmap = DecodeUtils.decodeVideoFrame(mLocalFilePath, -1, 0);
        if (bitmap == null || jc.isCancelled()) {
            return null;
        }
        return bitmap;
    }
}
