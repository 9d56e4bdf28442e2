package com.syteza.gallery.decode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cache.ImageCacheRequest;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.util.ThreadPool.JobContext;

import java.util.List;

/**
 * The frame strip of a video: FRAME_COUNT frames taken evenly over its length, side by side in
 * one bitmap (the video editors stretch it over their trim bar). When the caller already has
 * frames (in time order) they are used instead of decoding the file. The strip is cached under
 * (path, dateModified, type) and type 4 keeps it unscaled.
 */
public class LocalVideoExtractFrameRequest extends ImageCacheRequest {
    private static final int FRAME_COUNT = 10;
    private static final int TILE_SIZE = 96;

    private final String mLocalFilePath;
    private final int mDurationSec;
    private final List<Bitmap> mFrames;
    private final boolean mAlwaysFullScaled;
    private final boolean mIsLargeVideo;

    /**
     * @param alwaysFullScaled true: each frame is cropped to fill its tile; false: each frame
     *                         fits inside its tile, keeping its aspect ratio
     * @param isLargeVideo     true for videos over 3000 pixels on a side: frames are decoded
     *                         at tile size rather than full size
     */
    public LocalVideoExtractFrameRequest(GalleryApp application, Path path, long timeModified,
            int type, String localFilePath, int durationSec, List<Bitmap> frames,
            boolean alwaysFullScaled, boolean isLargeVideo) {
        super(application, path, timeModified, type, TILE_SIZE);
        mLocalFilePath = localFilePath;
        mDurationSec = durationSec;
        mFrames = frames;
        mAlwaysFullScaled = alwaysFullScaled;
        mIsLargeVideo = isLargeVideo;
    }

    @Override
    public Bitmap onDecodeOriginal(JobContext jc, int type) {
        Bitmap strip = Bitmap.createBitmap(TILE_SIZE * FRAME_COUNT, TILE_SIZE,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        boolean hasFrame = false;
        boolean useGivenFrames = mFrames != null && !mFrames.isEmpty();
        long durationUs = mDurationSec * 1000000L;
        for (int i = 0; i < FRAME_COUNT; i++) {
            if (jc.isCancelled()) {
                strip.recycle();
                return null;
            }
            Bitmap frame;
            if (useGivenFrames) {
                frame = mFrames.get(i * mFrames.size() / FRAME_COUNT);
                if (frame == null || frame.isRecycled()) {
                    continue;
                }
            } else {
                // the middle of each of FRAME_COUNT equal parts; a representative frame when the
                // length is unknown
                long timeUs = durationUs > 0 ? (2 * i + 1) * durationUs / (2 * FRAME_COUNT) : -1;
                frame = DecodeUtils.decodeVideoFrame(mLocalFilePath, timeUs,
                        mIsLargeVideo ? TILE_SIZE * 2 : 0);
                if (frame == null) {
                    continue;
                }
            }
            Rect tile = new Rect(i * TILE_SIZE, 0, (i + 1) * TILE_SIZE, TILE_SIZE);
            canvas.drawBitmap(frame, sourceRect(frame), destRect(frame, tile), paint);
            hasFrame = true;
            if (!useGivenFrames) {
                frame.recycle();
            }
        }
        if (!hasFrame || jc.isCancelled()) {
            strip.recycle();
            return null;
        }
        return strip;
    }

    /** The whole frame, or its centred part of the tile's (square) shape when filling. */
    private Rect sourceRect(Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        if (!mAlwaysFullScaled) {
            return new Rect(0, 0, w, h);
        }
        int side = Math.min(w, h);
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** The whole tile, or the centred part of it with the frame's aspect ratio when fitting. */
    private Rect destRect(Bitmap frame, Rect tile) {
        if (mAlwaysFullScaled) {
            return tile;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int size = tile.width();
        int dw = w >= h ? size : size * w / h;
        int dh = w >= h ? size * h / w : size;
        int left = tile.left + (size - dw) / 2;
        int top = tile.top + (size - dh) / 2;
        return new Rect(left, top, left + dw, top + dh);
    }
}
