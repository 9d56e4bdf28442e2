package com.syteza.gallery.data;

import com.syteza.gallery.app.GalleryApp;

/**
 * The "more" folders ("/local/all/moredirs"): every MediaStore bucket, without the group albums.
 * maxOtherAlbumCount is the number found by the last reload.
 */
public class LocalAlbumSetMore extends LocalAlbumSet {
    public static int maxOtherAlbumCount;

    public LocalAlbumSetMore(Path path, GalleryApp application) {
        super(path, application, 6);
    }

    @Override
    protected boolean includeGroups() {
        return false;
    }

    @Override
    public synchronized long reload() {
        long version = super.reload();
        maxOtherAlbumCount = getSubMediaSetCount();
        return version;
    }

    /**
     * Marks the set changed, so the next reload reads the buckets again.
     */
    public void fakeChange() {
        mNotifier.fakeChange();
    }
}
