package com.syteza.gallery.glrenderer;

import android.graphics.Bitmap;

/**
 * A texture whose content comes from a bitmap. The bitmap is sent to the GPU the first time the
 * texture is bound, or earlier by a TextureUploader; while it waits in an uploader's queue the
 * texture counts as uploading.
 */
public abstract class UploadedTexture extends BasicTexture {
    private boolean mOpaque = true;
    private volatile boolean mIsUploading;
    private Bitmap mBitmap;

    protected abstract Bitmap onGetBitmap();

    protected abstract void onFreeBitmap(Bitmap bitmap);

    private Bitmap getBitmap() {
        if (mBitmap == null) {
            mBitmap = onGetBitmap();
            if (mBitmap != null && mWidth == -1) {
                setSize(mBitmap.getWidth(), mBitmap.getHeight());
            }
        }
        return mBitmap;
    }

    private void freeBitmap() {
        if (mBitmap != null) {
            onFreeBitmap(mBitmap);
            mBitmap = null;
        }
    }

    @Override
    public int getWidth() {
        if (mWidth == -1) getBitmap();
        return mWidth;
    }

    @Override
    public int getHeight() {
        if (mWidth == -1) getBitmap();
        return mHeight;
    }

    public void setOpaque(boolean opaque) {
        mOpaque = opaque;
    }

    @Override
    public boolean isOpaque() {
        return mOpaque;
    }

    public boolean isUploading() {
        return mIsUploading;
    }

    void setUploading(boolean uploading) {
        mIsUploading = uploading;
    }

    public boolean isContentValid() {
        return isLoaded();
    }

    /** Sends the bitmap to the GPU if it is not there yet. */
    public void updateContent(GLCanvas canvas) {
        if (isLoaded()) return;
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            mState = STATE_ERROR;
            return;
        }
        canvas.uploadTexture(this, bitmap);
        mCanvasRef = canvas;
        mState = STATE_LOADED;
        freeBitmap();
    }

    @Override
    protected boolean onBind(GLCanvas canvas) {
        updateContent(canvas);
        return isContentValid();
    }

    @Override
    public void recycle() {
        super.recycle();
        freeBitmap();
    }
}
