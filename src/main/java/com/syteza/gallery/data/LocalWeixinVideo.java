/*
 * Video item that keeps all of LocalVideo's loading, request and delete logic and only overrides
 * getMediaType to report 18.
 */
package com.syteza.gallery.data;

import android.database.Cursor;

import com.syteza.gallery.app.GalleryApp;

public class LocalWeixinVideo extends LocalVideo {

    public LocalWeixinVideo(Path path, GalleryApp application, Cursor cursor) {
        super(path, application, cursor);
    }

    public LocalWeixinVideo(Path path, GalleryApp application, int id) {
        super(path, application, id);
    }
    
    @Override
    public int getMediaType() {
        return 18;
    }
}
