package com.syteza.gallery.filtershow.controller;

import android.graphics.Bitmap;

/**
 * Receives a bitmap computed for it, such as a filter's icon.
 */
public interface BitmapCaller {
    public void available(Bitmap bitmap);
}
