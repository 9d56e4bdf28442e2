package com.syteza.gallery.ui.localtime;

import android.graphics.Rect;

import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.Texture;
import com.syteza.gallery.ui.PhotoFallbackEffect;

/** The photo-to-slot fall-back effect of the time line, used as its renderer's slot filter. */
public class LocalTimePhotoFallbackEffect extends PhotoFallbackEffect
        implements LocalTimeAlbumSlotRenderer.LocalTimeSlotFilter {

    public LocalTimePhotoFallbackEffect(Path path, Rect source, Texture texture) {
        super(path, source, texture);
    }
}
