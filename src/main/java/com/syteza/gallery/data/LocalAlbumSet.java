package com.syteza.gallery.data;

import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.ThreadPool;

import java.util.ArrayList;

/**
 * The albums under a top path ("/local/all", "/local/image", "/local/video"...): the group
 * albums of the app's provider, then the MediaStore buckets holding media of the type (2 images,
 * 4 videos, 6 both). Each album is the object of "<this path>/<group or bucket id>".
 */
public class LocalAlbumSet extends MediaSet {
    protected final GalleryApp mApplication;
    private final int mType;
    protected final ChangeNotifier mNotifier;
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();

    public LocalAlbumSet(Path path, GalleryApp application, int type) {
        super(path, nextVersionNumber());
        mApplication = application;
        mType = type;
        mNotifier = new ChangeNotifier(this, new android.net.Uri[] {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                GalleryContract.Groups.CONTENT_URI}, application);
    }

    /**
     * Whether the group albums are listed too.
     */
    protected boolean includeGroups() {
        return true;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int getSubMediaSetCount() {
        return mAlbums.size();
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    @Override
    public synchronized long reload() {
        if (mNotifier.isDirty()) {
            ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
            DataManager dataManager = mApplication.getDataManager();
            if (includeGroups()) {
                addAlbums(albums, dataManager, GroupBucketHelper.loadGroupBucketEntries(
                        ThreadPool.JOB_CONTEXT_STUB, mApplication.getContentResolver()));
            }
            addAlbums(albums, dataManager, BucketHelper.loadBucketEntries(
                    ThreadPool.JOB_CONTEXT_STUB, mApplication.getContentResolver(), mType));
            for (MediaSet album : albums) {
                album.reload();
            }
            mAlbums = albums;
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    private void addAlbums(ArrayList<MediaSet> albums, DataManager dataManager,
            BucketHelper.BucketEntry[] entries) {
        if (entries == null) return;
        for (BucketHelper.BucketEntry entry : entries) {
            MediaSet album = dataManager.getMediaSet(mPath.getChild(entry.bucketId));
            if (album != null && !albums.contains(album)) {
                albums.add(album);
            }
        }
    }
}
