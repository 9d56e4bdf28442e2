package com.syteza.gallery.filtershow.caption.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Pixel helpers for the caption effect.
 */
public class Utils {
    /**
     * The bitmap's pixels as RGBA bytes, row by row.
     */
    public static byte[] bitmap2RGBA(Bitmap bitmap) {
        Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer buffer = ByteBuffer.allocate(rgba.getByteCount());
        rgba.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
}
