/*
 * Video item that keeps every LocalVideo behaviour, including cursor loading, frame requests and
 * deletion, and only changes the media type reported by getMediaType to 19.
 */
package com.syteza.gallery.data;

import android.database.Cursor;

import com.syteza.gallery.app.GalleryApp;

public class LocalVideoScreenRecord extends LocalVideo {
    
    public LocalVideoScreenRecord(Path path, GalleryApp application, Cursor cursor) {
        super(path, application, cursor);
    }

    public LocalVideoScreenRecord(Path path, GalleryApp application, int id) {
        super(path, application, id);
    }
    
    @Override
    public int getMediaType() {
        return 19;
    }
}
