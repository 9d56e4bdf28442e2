package com.syteza.gallery.data;

/**
 * Told when a media set's content may have changed.
 */
public interface ContentListener {
    void onContentDirty();
}
