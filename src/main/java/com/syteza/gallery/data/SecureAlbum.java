/*
 * Keeps an ordered list of item paths for one secure session, newest at the front, and resolves
 * them to media items through the DataManager only when read. The changed flag becomes a new data
 * version at the next reload.
 */
package com.syteza.gallery.data;

import com.syteza.gallery.app.GalleryApp;

import java.util.ArrayList;

/**
 * The photos and videos taken in one secure-camera session (the camera hands over their ids),
 * newest first. Items whose row cannot be read are left out.
 */
public class SecureAlbum extends MediaSet {
    private final GalleryApp mApplication;
    private final ArrayList<Path> mItems = new ArrayList<Path>();
    private boolean mChanged;

    public SecureAlbum(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
    }

    public synchronized void clearItems() {
        mItems.clear();
        mChanged = true;
    }

    public synchronized void addMediaItem(boolean isVideo, int id) {
        Path path = (isVideo ? LocalVideo.ITEM_PATH : LocalImage.ITEM_PATH).getChild(id);
        // Paths are interned and compare by identity, so this drops an earlier entry with the same
        // kind and id, moving a re-added item to the front rather than listing it twice.
        mItems.remove(path);
        mItems.add(0, path);
        mChanged = true;
        notifyContentChanged();
    }

    @Override
    public synchronized ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        DataManager dataManager = mApplication.getDataManager();
        // Stops at the list end or after count paths; paths with no media item are skipped, not
        // replaced, so start 3 and count 10 over 5 paths yield at most 2 items.
        for (int i = start; i < mItems.size() && i - start < count; i++) {
            MediaObject item = dataManager.getMediaObject(mItems.get(i));
            if (item instanceof MediaItem) {
                list.add((MediaItem) item);
            }
        }
        return list;
    }

    @Override
    public synchronized int getMediaItemCount() {
        return mItems.size();
    }

    @Override
    public String getName() {
        return "secure";
    }

    @Override
    public synchronized long reload() {
        if (mChanged) {
            mChanged = false;
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public boolean isCameraRoll() {
        return true;
    }
}
