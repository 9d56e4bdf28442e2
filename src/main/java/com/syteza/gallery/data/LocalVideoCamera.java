/*
 * Video item that keeps every LocalVideo behaviour, including loading, image requests and
 * deletion, and only changes the media type reported by getMediaType to 6.
 */
package com.syteza.gallery.data;

import android.database.Cursor;

import com.syteza.gallery.app.GalleryApp;

public class LocalVideoCamera extends LocalVideo {

    public LocalVideoCamera(Path path, GalleryApp application, Cursor cursor) {
        super(path, application, cursor);
    }

    public LocalVideoCamera(Path path, GalleryApp application, int id) {
        super(path, application, id);
    }
    
    @Override
    public int getMediaType() {
        return 6;
    }

}
