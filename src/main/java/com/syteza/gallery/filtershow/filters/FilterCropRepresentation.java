package com.syteza.gallery.filtershow.filters;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Rotation, mirroring and crop. The crop rectangle is a fraction (0..1) of the rotated and
 * mirrored image, so it applies at any resolution.
 */
public class FilterCropRepresentation extends FilterRepresentation {
    public static final String KEY = "CROP";
    private final Matrix mGeometry = new Matrix();
    private final RectF mCrop = new RectF(0, 0, 1, 1);

    public FilterCropRepresentation(String name) {
        super(name, PRIORITY_GEOMETRY);
    }

    @Override
    public String getFilterKey() {
        return KEY;
    }

    /**
     * Turns the image by 90 degrees; the crop turns with it.
     */
    public void rotate(boolean clockwise) {
        mGeometry.postRotate(clockwise ? 90 : -90);
        if (clockwise) {
            mCrop.set(1 - mCrop.bottom, mCrop.left, 1 - mCrop.top, mCrop.right);
        } else {
            mCrop.set(mCrop.top, 1 - mCrop.right, mCrop.bottom, 1 - mCrop.left);
        }
    }

    /**
     * Mirrors left to right (horizontal) or top to bottom; the crop is mirrored with it.
     */
    public void mirror(boolean horizontal) {
        if (horizontal) {
            mGeometry.postScale(-1, 1);
            mCrop.set(1 - mCrop.right, mCrop.top, 1 - mCrop.left, mCrop.bottom);
        } else {
            mGeometry.postScale(1, -1);
            mCrop.set(mCrop.left, 1 - mCrop.bottom, mCrop.right, 1 - mCrop.top);
        }
    }

    public void setCrop(RectF crop) {
        mCrop.set(crop);
        mCrop.intersect(0, 0, 1, 1);
    }

    /**
     * Whether the crop leaves out part of the turned image.
     */
    public boolean isCropped() {
        return !mCrop.equals(new RectF(0, 0, 1, 1));
    }

    /**
     * The image turned and mirrored but not cropped.
     */
    public Bitmap applyGeometry(Bitmap bitmap) {
        if (mGeometry.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                mGeometry, true);
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scale) {
        Bitmap turned = applyGeometry(bitmap);
        int w = turned.getWidth();
        int h = turned.getHeight();
        int left = Math.round(mCrop.left * w);
        int top = Math.round(mCrop.top * h);
        int width = Math.max(1, Math.round(mCrop.right * w) - left);
        int height = Math.max(1, Math.round(mCrop.bottom * h) - top);
        if (left == 0 && top == 0 && width == w && height == h) {
            return turned;
        }
        return Bitmap.createBitmap(turned, left, top, Math.min(width, w - left),
                Math.min(height, h - top));
    }
}
