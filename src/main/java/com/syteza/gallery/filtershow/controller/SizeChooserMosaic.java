package com.syteza.gallery.filtershow.controller;

/**
 * Brush size slider of the mosaic brush; its size is kept apart from the colour brush's.
 */
public class SizeChooserMosaic extends SizeChooserDraw {
    public static int mIndex = 30;

    @Override
    protected int getSize() {
        return mIndex;
    }

    @Override
    protected void setSize(int size) {
        mIndex = size;
    }
}
