package com.syteza.gallery.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.media.MediaMetadataRetriever;

import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool.CancelListener;
import com.syteza.gallery.util.ThreadPool.JobContext;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Bitmap decoding that stops when the job is cancelled: while a decode runs, cancelling the job
 * asks BitmapFactory to give up, and the decode then returns null.
 */
public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    private static class DecodeCanceller implements CancelListener {
        private final BitmapFactory.Options mOptions;

        DecodeCanceller(BitmapFactory.Options options) {
            mOptions = options;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCancel() {
            mOptions.requestCancelDecode();
        }
    }

    /**
     * Decodes the image of fd for a thumbnail of targetSize. Types 2 and 3 (micro thumbnails,
     * cropped square later) keep the shorter side at least targetSize; other types keep the
     * longer side at least targetSize. The result may still be larger than targetSize; callers
     * scale or crop it.
     */
    public static Bitmap decodeThumbnail(JobContext jc, FileDescriptor fd,
            BitmapFactory.Options options, int targetSize, int type) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        jc.setCancelListener(new DecodeCanceller(options));

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        if (jc.isCancelled()) {
            return null;
        }
        int w = options.outWidth;
        int h = options.outHeight;
        if (w <= 0 || h <= 0) {
            return null;
        }
        int side = (type == 2 || type == 3) ? Math.min(w, h) : Math.max(w, h);
        options.inSampleSize = computeSampleSize(side, targetSize);
        options.inJustDecodeBounds = false;

        Bitmap result = BitmapFactory.decodeFileDescriptor(fd, null, options);
        jc.setCancelListener(null);
        if (jc.isCancelled()) {
            if (result != null) {
                result.recycle();
            }
            return null;
        }
        return result;
    }

    /**
     * Decodes data[offset, offset + length) with the given options. Returns null when the job is
     * cancelled.
     */
    public static Bitmap decodeUsingPool(JobContext jc, byte[] data, int offset, int length,
            BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        jc.setCancelListener(new DecodeCanceller(options));
        Bitmap result = BitmapFactory.decodeByteArray(data, offset, length, options);
        jc.setCancelListener(null);
        if (jc.isCancelled()) {
            if (result != null) {
                result.recycle();
            }
            return null;
        }
        return result;
    }

    /**
     * Returns a region decoder for fd, or null when the image format has none or cannot be
     * read.
     */
    @SuppressWarnings("deprecation")
    public static BitmapRegionDecoder createBitmapRegionDecoder(JobContext jc, FileDescriptor fd,
            boolean shareable) {
        try {
            return BitmapRegionDecoder.newInstance(fd, shareable);
        } catch (Throwable t) {
            Log.w(TAG, t);
            return null;
        }
    }

    /**
     * A frame of the video at filePath: the one at timeUs, or a representative frame when timeUs
     * is negative. A positive maxSide asks the decoder for a frame whose longer side is at most
     * maxSide, so that very large videos are not decoded at full size. Returns null on failure.
     */
    static Bitmap decodeVideoFrame(String filePath, long timeUs, int maxSide) {
        if (filePath == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            int option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
            if (maxSide > 0) {
                return retriever.getScaledFrameAtTime(timeUs, option, maxSide, maxSide);
            }
            return retriever.getFrameAtTime(timeUs, option);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read a frame of " + filePath, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }

    /** The largest power of two that keeps side / sample >= target (1 when side <= target). */
    private static int computeSampleSize(int side, int target) {
        int sample = 1;
        if (target <= 0) {
            return sample;
        }
        while (side / (sample * 2) >= target) {
            sample *= 2;
        }
        return sample;
    }
}
