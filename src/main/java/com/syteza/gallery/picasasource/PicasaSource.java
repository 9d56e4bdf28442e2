package com.syteza.gallery.picasasource;

import android.content.Context;

/**
 * The online-album source. No online album service is reached from this app, so there is
 * nothing to set up at start.
 */
public class PicasaSource {
    public static void initialize(Context context) {
    }
}
