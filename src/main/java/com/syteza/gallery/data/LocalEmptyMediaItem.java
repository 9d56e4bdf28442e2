package com.syteza.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import com.syteza.gallery.util.ThreadPool.Job;

/**
 * The cover of an empty album: it has no picture (media type 1, the empty slot).
 */
public class LocalEmptyMediaItem extends MediaItem {

    public LocalEmptyMediaItem(Path path) {
        super(path, nextVersionNumber());
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        return null;
    }

    @Override
    public Job<BitmapRegionDecoder> requestLargeImage() {
        return null;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
