package com.syteza.gallery.glrenderer;

import android.graphics.Bitmap;

/**
 * A texture of a bitmap that its owner keeps; the texture never recycles the bitmap.
 */
public class BitmapTexture extends UploadedTexture {
    private final Bitmap mContentBitmap;

    public BitmapTexture(Bitmap bitmap) {
        mContentBitmap = bitmap;
        setSize(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected Bitmap onGetBitmap() {
        return mContentBitmap;
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        // The bitmap belongs to the caller.
    }
}
