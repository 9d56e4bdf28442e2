package com.syteza.gallery.data;

import android.provider.MediaStore;
import android.text.TextUtils;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.ThreadPool;

import java.util.ArrayList;

/**
 * The albums under a top path ("/local/all", "/local/image", "/local/video"...): the group
 * albums of the app's provider (a user group with media in its folder as that folder), then the
 * MediaStore buckets holding media of the type (2 images, 4 videos, 6 both). Each album is the object of "<this path>/<group or bucket id>".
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
            BucketHelper.BucketEntry[] buckets = BucketHelper.loadBucketEntries(
                    ThreadPool.JOB_CONTEXT_STUB, mApplication.getContentResolver(), mType);
            if (includeGroups()) {
                addAlbums(albums, dataManager, withGroupFolders(
                        GroupBucketHelper.loadGroupBucketEntries(ThreadPool.JOB_CONTEXT_STUB,
                                mApplication.getContentResolver()), buckets));
            }
            addAlbums(albums, dataManager, buckets);
            for (MediaSet album : albums) {
                album.reload();
            }
            if (mType == 6 && includeGroups()) addCloudAlbums(albums, dataManager);
            // The recycle bin strip (system group 9) comes last: AlbumSetSlotView sends taps on
            // the rows under it to the strip.
            for (int i = albums.size() - 1; i >= 0; i--) {
                if (albums.get(i).getSystemId() == 9) albums.add(albums.remove(i));
            }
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
     * that album, which holds the cloud album's other items too (LocalAlbum).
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

    /**
     * A user group (no system id) whose folder under GroupUtils.GROUP_PATH holds media is listed
     * as that folder's bucket, in the group's place; the others stay group albums.
     */
    private static BucketHelper.BucketEntry[] withGroupFolders(BucketHelper.BucketEntry[] groups,
            BucketHelper.BucketEntry[] buckets) {
        if (groups == null || buckets == null) return groups;
        for (int i = 0; i < groups.length; i++) {
            if (!TextUtils.isEmpty(groups[i].systemId)) continue;
            int folderId = GalleryUtils.getBucketId(GroupUtils.GROUP_PATH + groups[i].bucketName);
            for (BucketHelper.BucketEntry bucket : buckets) {
                if (bucket.bucketId == folderId) groups[i] = bucket;
            }
        }
        return groups;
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
