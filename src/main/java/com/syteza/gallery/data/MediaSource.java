package com.syteza.gallery.data;

import android.net.Uri;

/**
 * Makes the media objects of one path prefix (e.g. "local") for the DataManager.
 */
public abstract class MediaSource {
    private final String mPrefix;

    protected MediaSource(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public abstract MediaObject createMediaObject(Path path);

    public Path findPathByUri(Uri uri, String type) {
        return null;
    }

    public Path getDefaultSetOf(Path item) {
        return null;
    }
}
