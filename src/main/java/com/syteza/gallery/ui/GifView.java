package com.syteza.gallery.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.syteza.gallery.util.Log;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Plays the GIF a camera made. setUri decodes it with the gif library's native decoder, shows the
 * view and starts the animation. Where that decoder is missing (a JVM, no native library) the
 * load fails like an unreadable file does: setUri returns false and nothing is shown.
 */
public class GifView extends GifImageView {
    private static final String TAG = "GifView";

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean setUri(Uri uri) {
        GifDrawable drawable;
        try {
            drawable = new GifDrawable(getContext().getContentResolver(), uri);
        } catch (IOException | LinkageError e) {
            Log.e(TAG, "cannot play " + uri, e);
            return false;
        }
        setImageDrawable(drawable);
        setVisibility(VISIBLE);
        drawable.start();
        return true;
    }
}
