package com.syteza.gallery.ui.localtime;

import android.graphics.Bitmap;

import com.syteza.gallery.ui.ResultLoader;

/** Loads one group of bitmaps (a label and its parts) through a job that the subclass submits. */
public abstract class LocalTimeBitmapLoader extends ResultLoader<Bitmap[]> {
}
