package com.syteza.gallery.util;

/**
 * Turns an NV12 frame into NV21 in place.
 */
public class YUVConertUtils {

    /**
     * NV12 and NV21 share the Y plane; the interleaved chroma plane that follows it holds U,V
     * pairs in NV12 and V,U pairs in NV21, so each pair is swapped.
     */
    public void decodeYUV420SP(byte[] yuv, int width, int height) {
        int frameSize = width * height;
        int end = Math.min(yuv.length - 1, frameSize + frameSize / 2 - 1);
        for (int i = frameSize; i < end; i += 2) {
            byte u = yuv[i];
            yuv[i] = yuv[i + 1];
            yuv[i + 1] = u;
        }
    }
}
