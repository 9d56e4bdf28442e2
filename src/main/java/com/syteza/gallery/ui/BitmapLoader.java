package com.syteza.gallery.ui;

import android.graphics.Bitmap;

/** Loads one bitmap through a job that the subclass submits. */
public abstract class BitmapLoader extends ResultLoader<Bitmap> {
}
