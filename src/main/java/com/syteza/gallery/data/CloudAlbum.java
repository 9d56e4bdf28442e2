/*
 * Presents one cloud album as a media set that lists only the cloud rows whose titles are not
 * already in the local media store under a bucket of the same name. Listing and counting both
 * query the cloud media provider by album name and skip each row that isExistInLocal finds
 * locally. The rows that remain are handed out as CloudImage objects, reused through the data
 * manager. The local-name lists and the item count are cached on the instance, and reload drops
 * them and bumps the data version only when the change notifier reports a change on a watched URI.
 */
package com.syteza.gallery.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.cloud.ThumbnailType;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CloudAlbum extends MediaSet {

    private static final String TAG = "CloudAlbum";
    /**
     * Changes to local images, local videos, cloud media or the auto-sync setting can each alter
     * which cloud rows are hidden or whether any show, so all four are watched.
     */
    private static final Uri[] mWatchUris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CloudManager.DEFAULT_CLOUD_MEDIA_URI,
            CloudUtils.ALBUM_AUTO_SYNC_CHANGED_URI};

    /**
     * Sentinel meaning the count must be recomputed; a real count is never negative, so -1 cannot
     * clash with one.
     */
    private static final int INVALID_COUNT = -1;
    private final GalleryApp mApplication;

    private final String mName;
    private final ChangeNotifier mNotifier;
    private final ContentResolver mResolver;
    /**
     * Filled lazily by getMediaItemCount and reset to INVALID_COUNT by reload when the notifier is
     * dirty.
     */
    private int mCachedCount = INVALID_COUNT;

    /**
     * Display names of local images and local videos from the bucket queried first; null until
     * first needed. Later checks reuse them whatever album name is passed in, until reload sets
     * them back to null.
     */
    private List<String> localExistImageCache = null;
    private List<String> localExistVideoCache = null;

    public CloudAlbum(Path path, GalleryApp application, String name, Path parentPath) {
        super(path, nextVersionNumber());
        Log.e(TAG, " path:" + path + "name:" + name + " parentPath:" + parentPath);
        mApplication = application;
        mResolver = mApplication.getContentResolver();
        mName = name;
        // The notifier is given the watched URIs, and reload reads its dirty flag to decide
        // whether cached data must be dropped.
        mNotifier = new ChangeNotifier(this, mWatchUris, mApplication);
    }

    /**
     * Expects the cursor to be positioned on the row for this path. Returns the CloudImage the
     * data manager already holds for the path, refreshed from the row, or builds a new one from
     * the row; holding DataManager.LOCK keeps the peek and the creation free of other LOCK holders
     * in between.
     */
    private static CloudImage loadOrUpdateItem(Path path, DataManager dataManager,
                                               GalleryApp app, Uri uri,
                                               boolean isImage,
                                               Cursor cursor) {
        synchronized (DataManager.LOCK) {
            // The cast assumes that any object already registered at this path is a CloudImage.
            CloudImage item = (CloudImage) dataManager.peekMediaObject(path);
            if (item == null) {
                item = new CloudImage(app, path, uri,
                        isImage, cursor);
            } else {
                item.updateFromCursor(cursor);
            }
            return item;
        }
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        // Both sync checks come before the query, so a disabled album lists as empty without
        // touching the provider.
        if (!mApplication.getCloudManager().isAlbumAutoSync(mName)) return list;
        if (!mApplication.getCloudManager().isAutoSyncAllowed()) return list;
        DataManager dataManager = mApplication.getDataManager();
        Cursor cursor = mResolver.query(CloudManager.DEFAULT_CLOUD_MEDIA_URI,
                CloudImage.PROJECTION, "album_name=?", new String[]{mName},
                "backup_time DESC,title DESC");
        if (cursor == null) {
            Log.w(TAG, "getMediaItem, query fail: ");
            return list;
        }
        if (cursor.getCount() <= 0) {
            Log.w(TAG, "getMediaItem, query count = 0 : ");
            cursor.close();
            return list;
        }
        int startIndex = 0;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(CloudImage.INDEX_ID);
                String title = cursor.getString(CloudImage.INDEX_TITLE);
                String albumName = cursor.getString(CloudImage.INDEX_ALBUM_NAME);
                // a mime_type value of 0 marks an image, anything else a video
                boolean isImage = cursor.getInt(CloudImage.INDEX_MIME_TYPE) == 0;
                // The first check for each media type may run a MediaStore query; later ones are
                // answered from the cached name list.
                if (isExistInLocal(title, albumName, isImage)) continue;
                if (startIndex < start) {
                    startIndex++;
                    continue;
                }
                // Checked before adding, so the loop stops at the first surviving row after the
                // page is full, and a count of 0 yields an empty list.
                if (list.size() == count) break;
                // Each item URI is the cloud media URI plus the row id, with a thumbnail_type
                // query parameter set to the ordinal of LARGER_THUMBNAIL.
                Uri itemUri = ContentUris.appendId(CloudManager.DEFAULT_CLOUD_MEDIA_URI
                        .buildUpon(), id).appendQueryParameter("thumbnail_type",
                        String.valueOf(ThumbnailType.LARGER_THUMBNAIL.ordinal())).build();
                // Images and videos sit under different path roots, so the same id maps to a
                // distinct object for each kind.
                Path path = isImage
                        ? CloudSource.PATH_IMAGE_ITEM.getChild(id) : CloudSource.PATH_VIDEO_ITEM.getChild(id);
                CloudImage item = loadOrUpdateItem(path, dataManager,
                        mApplication, itemUri,
                        isImage, cursor);
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        Log.e(TAG, "getMediaItem list.getCount():" + list.size());
        return list;
    }

    /**
     * Treats a cloud row as a duplicate when its title exactly equals a display name in the local
     * image or video table, chosen by isImage. The first call per type queries that table for the
     * given bucket name and caches every name found. A failed query returns false and leaves the
     * cache null, so the next call queries again.
     */
    private boolean isExistInLocal(String title, String albumName, boolean isImage) {
        if (isImage&& localExistImageCache!= null) {
            return localExistImageCache.contains(title);
        }
        if (!isImage && localExistVideoCache != null) {
            return localExistVideoCache.contains(title);
        }
        //如果缓存中不存在
        List<String> localExistItemCache = new ArrayList<>();
        Uri mUri;
        String[] mProjection;
        if (isImage) {
            mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mProjection = new String[] {MediaStore.Images.ImageColumns.DISPLAY_NAME};
        } else {
            mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mProjection = new String[] {MediaStore.Video.VideoColumns.DISPLAY_NAME};
        }
        String mWhereClause = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + "=?";
        String[] mWhereClauseArgs = new String[]{albumName};
        String mOrder = MediaStore.MediaColumns._ID;
        Cursor local_cursor = mApplication.getContentResolver().query(mUri, mProjection,
                mWhereClause, mWhereClauseArgs, mOrder);
        if (local_cursor == null) {
            Log.w(TAG, "query fail" + mUri);
            return false;
        }
        if (local_cursor.getCount() > 0) {
            while (local_cursor.moveToNext()) {
                localExistItemCache.add(local_cursor.getString(0));
            }
        }
        local_cursor.close();

        // A list is stored even when the bucket is empty, so later lookups of that type skip the
        // query and return false.
        if (isImage) {
            localExistImageCache = new ArrayList<>();
            localExistImageCache.addAll(localExistItemCache);
        } else {
            localExistVideoCache = new ArrayList<>();
            localExistVideoCache.addAll(localExistItemCache);
        }
        return localExistItemCache.contains(title);
    }

    @Override
    public int getMediaItemCount() {
        Log.i(TAG, "getMediaItemCount, mName: " + mName + " mCachedCount = " + mCachedCount);
        if (mCachedCount == INVALID_COUNT) {
            if (!mApplication.getCloudManager().isAlbumAutoSync(mName)) return 0;
            if (!mApplication.getCloudManager().isAutoSyncAllowed()) return 0;
            Uri baseUri = CloudManager.DEFAULT_CLOUD_MEDIA_URI;
            // The projection order id, title, album_name, mime_type is what the literal indexes 0
            // to 3 below rely on, not the INDEX_ constants of the full projection.
            String[] projection = new String[]{CloudImage.PROJECTION[CloudImage.INDEX_ID],
                    CloudImage.PROJECTION[CloudImage.INDEX_TITLE],
                    CloudImage.PROJECTION[CloudImage.INDEX_ALBUM_NAME],
                    CloudImage.PROJECTION[CloudImage.INDEX_MIME_TYPE]};

            Cursor cloudCursor = mResolver.query(baseUri, projection, "album_name=?",
                    new String[]{mName}, null);
            // A failed query also returns 0 without caching, so the next call retries.
            if (cloudCursor == null) {
                Log.w(TAG, "getMediaItemCount, query fail");
                return 0;
            }
            int count_diff = 0;
            try {
                while (cloudCursor.moveToNext()) {
                    long id = cloudCursor.getLong(0);
                    String title = cloudCursor.getString(1);
                    String album_name = cloudCursor.getString(2);
                    boolean isImage = cloudCursor.getInt(3) == 0;
                    if (isExistInLocal(title, album_name, isImage)) continue;
                    count_diff++;
                }
            } finally {
                cloudCursor.close();
            }
            mCachedCount = count_diff;
        }

        return mCachedCount;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long reload() {
        // Only a dirty notifier bumps the version and clears the count and both name lists, so the
        // next listing or count queries the providers again; otherwise the old version is returned
        // unchanged.
        if (mNotifier != null && mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
            localExistImageCache  = null;
            localExistVideoCache = null;
        }
        return mDataVersion;
    }

    /**
     * Passes a simulated change to the notifier.
     */
    public void fakeChange() {
        Log.d(TAG, "CloudAlbum fakeChange");
        if (mNotifier != null) {
            mNotifier.fakeChange();
        }
    }

    @Override
    public void delete() {
        // Must run off the render thread. Does nothing when signed out or when no positive cloud
        // album id is found for the name; otherwise the cloud manager deletes the album, and its
        // completion callback switches auto-sync off for the group path plus this name.
        GalleryUtils.assertNotInRenderThread();
        if (!mApplication.getCloudManager().isLogin()) return;
        long cloudAlbumIdByName = CloudUtils.getCloudAlbumIdByName(mApplication.getAndroidContext(), mName);
        if (cloudAlbumIdByName <= 0) return;
        mApplication.getCloudManager().deleteCloudAlbum(String.valueOf(cloudAlbumIdByName), new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "cloud album deleted :" + mName);
                mApplication.getCloudManager().setAlbumAutoSync(mName, GroupUtils.GROUP_PATH + mName, false);
            }
        });
    }

    @Override
    public boolean isGroupFolderAlbum() {
        // Checked through the content resolver on every call rather than cached.
        return GroupUtils.isGroupExist(mApplication.getContentResolver(), mName);
    }

    @Override
    public int getSystemId() {
        // Fixed at -1 for every cloud album, as is the bucket id below.
        return -1;
    }

    @Override
    public int getBucketId() {
        return -1;
    }

    @Override
    public int getSupportedOperations() {
        return SUPPORT_DELETE;
    }

    @Override
    public MediaItem getCoverMediaItem() {
        ArrayList<MediaItem> list = getMediaItem(0, 1);
        if (list.size() > 0) {
            return list.get(0);
        }
        Path path = LocalImage.ITEM_PATH.getChild("empty");
        MediaItem empty = (MediaItem) mApplication.getDataManager().peekMediaObject(path);
        if (empty == null) empty = new LocalEmptyMediaItem(path);
        return empty;
    }


    @Override
    public boolean isSelfAlbum() {
        return false;
    }

    @Override
    public boolean isVideoAlbum() {
        return false;
    }

    @Override
    public boolean isPanoAlbum() {
        return false;
    }

    @Override
    public boolean isSystemGroupAlbum() {
        return false;
    }

    @Override
    public boolean isFavoriteAlbum() {
        return false;
    }

    @Override
    public boolean isGroupAlbum() {
        // The only type check here that answers true; every other album kind check returns false.
        return true;
    }

}
