package com.syteza.gallery.app;

import android.content.Context;

/**
 * Keeps the sharpest frame of each 250 ms group. Sharpness is the sum of the luma differences
 * between neighbouring pixels (right and below), sampled every SAMPLE_STEP pixels of the Y plane:
 * a blurred frame has softer edges and so a lower sum.
 */
public class PhotoSmartSelect extends AbstractPhotoSmartSelect {
    private static final int SAMPLE_STEP = 4;

    private long mBestScore;

    public PhotoSmartSelect(String filePath, FrameSequenceListener listener, int encoding, Context context) {
        super(filePath, listener, encoding, context);
    }

    @Override
    public void doStart() {
        mGroup = 0;
        mIndex = 0;
        mBestData = null;
        mBestFrameTime = NONE;
        mBestScore = -1;
    }

    @Override
    public void doStop() {
        mBestData = null;
    }

    @Override
    public void processFrame(int width, int height, byte[] datas, long pts, boolean onOnegroupStart, boolean onvideoStart) {
        if (onOnegroupStart) {
            mBestScore = -1;
        }
        if (datas == null || width <= 0 || height <= 0 || datas.length < width * height) {
            return;
        }
        mIndex++;
        long score = sharpness(width, height, datas);
        if (score > mBestScore) {
            mBestScore = score;
            mBestData = datas;
            mBestFrameTime = pts;
        }
    }

    private static long sharpness(int width, int height, byte[] luma) {
        long sum = 0;
        for (int y = 0; y < height - 1; y += SAMPLE_STEP) {
            int row = y * width;
            for (int x = 0; x < width - 1; x += SAMPLE_STEP) {
                int p = luma[row + x] & 0xff;
                sum += Math.abs(p - (luma[row + x + 1] & 0xff));
                sum += Math.abs(p - (luma[row + width + x] & 0xff));
            }
        }
        return sum;
    }
}
