package com.syteza.gallery.data;

import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.ThreadPool;

import java.util.ArrayList;

/**
 * The albums under a top path ("/local/all", "/local/image", "/local/video"...): the group
 * albums of the app's provider, then the MediaStore buckets holding media of the type (2 images,
 * 4 videos, 6 both). Each album is the object of "<this path>/<group or bucket id>".
 * Signed in, a set of both kinds with the group albums also lists the cloud albums.
 * A top set ("/local/<kind>") also holds every item of its type, newest first, so a page that
 * shows items (the pick grid for another app) lists them all.
 */
public class LocalAlbumSet extends MediaSet {
    protected final GalleryApp mApplication;
    private final int mType;
    private final boolean mHoldsItems;
    protected final ChangeNotifier mNotifier;
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();
    private int mCachedCount = -1;

    public LocalAlbumSet(Path path, GalleryApp application, int type) {
        super(path, nextVersionNumber());
        mApplication = application;
        mType = type;
        mHoldsItems = path.split().length == 2;
        mNotifier = new ChangeNotifier(this, new android.net.Uri[] {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                GalleryContract.Groups.CONTENT_URI, CloudManager.DEFAULT_CLOUD_ALBUM_URI,
                CloudManager.DEFAULT_CLOUD_MEDIA_URI, CloudUtils.ALBUM_AUTO_SYNC_CHANGED_URI},
                application);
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
    public int getMediaItemCount() {
        if (!mHoldsItems) return 0;
        if (mCachedCount == -1) {
            mCachedCount = LocalAlbum.countRows(mApplication.getContentResolver(), mType != 4,
                    mType != 2, null, null);
        }
        return mCachedCount;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        if (!mHoldsItems) return new ArrayList<MediaItem>();
        return LocalAlbum.queryMediaItems(mApplication, mType != 4, mType != 2, null, null,
                start, count);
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
            if (mType == 6 && includeGroups()) addCloudAlbums(albums, dataManager);
            mAlbums = albums;
            mCachedCount = -1;
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    /**
     * The auto-synced cloud albums with photos (CloudUtils' list: empty when signed out or when
     * sync isn't allowed): each takes the place of the empty local album of its name (the group
     * made for it), or comes last when there is none; a name whose local album has photos stays
     * that album.
     */
    private void addCloudAlbums(ArrayList<MediaSet> albums, DataManager dataManager) {
        for (String name : CloudUtils.getAllNoneEmptyAutoSyncOnCloudAlbums(mApplication)) {
            MediaSet cloud = dataManager.getMediaSet(CloudSource.PATH_ALBUM.getChild(name));
            cloud.reload();
            int local = albums.size() - 1;
            while (local >= 0 && !name.equals(albums.get(local).getName())) local--;
            if (local < 0) {
                albums.add(cloud);
            } else if (albums.get(local).getMediaItemCount() == 0) {
                albums.set(local, cloud);
            }
        }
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
