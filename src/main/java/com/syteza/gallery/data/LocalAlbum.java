/*
 * Serves one bucket's media as a MediaSet, paging items out of the MediaStore image and video
 * tables and merging the two by date taken. Items are reused through DataManager's path objects
 * under DataManager.LOCK and refreshed from the current row, or created, with videos typed through
 * a lookup in the gallery's shadow table. When the album covers both kinds, a cloud album found by
 * the bucket's name is appended after the local items, its count is added to the local count, and
 * its changes are passed on as this album's changes. reload turns the notifier's dirty flag and
 * the cloud album's version into a new data version and drops the cached count.
 */
package com.syteza.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.MediaSetUtils;

import java.util.ArrayList;

/**
 * The photos and/or videos of one MediaStore bucket (folder), newest first. Type 2 images only,
 * 4 videos only, anything else both; a set of both kinds then holds the items of the cloud album
 * of its name that are not in the folder (CloudAlbum leaves those out), so that the albums tab
 * lists the two as one album.
 */
public class LocalAlbum extends MediaSet implements ContentListener {
    private static final String TAG = "LocalAlbum";
    private static final String[] COUNT_PROJECTION = {"_id"};
    /**
     * Newest first by date taken, and the larger id first on equal dates; compareRows repeats this
     * order when merging the two tables.
     */
    private static final String ORDER_CLAUSE = MediaStore.MediaColumns.DATE_TAKEN + " DESC, "
            + MediaStore.MediaColumns._ID + " DESC";
    private static final int INVALID_COUNT = -1;

    private final GalleryApp mApplication;
    private final int mBucketId;
    private final int mType;
    private final String mName;
    private final ChangeNotifier mNotifier;
    // null unless both kinds
    private final MediaSet mCloudAlbum;
    /**
     * Cloud version seen at the last reload; a different value from the cloud album's reload marks
     * this album changed.
     */
    private long mCloudVersion;
    /**
     * Count of local rows only, recomputed after reload clears it; the cloud part is asked for
     * again on each count.
     */
    private int mCachedCount = INVALID_COUNT;

    public LocalAlbum(Path path, GalleryApp application, int bucketId, int type) {
        super(path, nextVersionNumber());
        mApplication = application;
        mBucketId = bucketId;
        mType = type;
        // The name comes from the bucket's first image or video row, and is "" when the bucket has
        // neither.
        mName = BucketHelper.getBucketName(application.getContentResolver(), bucketId);
        mNotifier = new ChangeNotifier(this, watchUris(type), application);
        // Only albums of both kinds look up a cloud album, by this album's name under
        // CloudSource.PATH_ALBUM; listening to it lets its changes reach this album.
        mCloudAlbum = type == 2 || type == 4 ? null : application.getDataManager().getMediaSet(
                CloudSource.PATH_ALBUM.getChild(mName));
        if (mCloudAlbum != null) mCloudAlbum.addContentListener(this);
    }

    static Uri[] watchUris(int type) {
        // The notifier watches only the tables this album reads.
        if (type == 2) return new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
        if (type == 4) return new Uri[] {MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        return new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
    }

    /**
     * The row of one media id, with the given columns; null when the query fails.
     */
    public static Cursor getItemCursor(ContentResolver resolver, Uri uri, String[] projection,
            int id) {
        return resolver.query(uri, projection, "_id=?", new String[] {String.valueOf(id)}, null);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Local rows fill the page first; mType 4 leaves out images and 2 leaves out videos.
        ArrayList<MediaItem> items = queryMediaItems(mApplication, mType != 4, mType != 2,
                MediaStore.MediaColumns.BUCKET_ID + " = ?",
                new String[] {String.valueOf(mBucketId)}, start, count);
        if (mCloudAlbum != null && items.size() < count) {
            // A short page continues into the cloud items, local being the local row count: with
            // 30 local and 10 cloud items, start 25 and count 10 gives 5 local items and then 5
            // cloud items from max(0, 25 - 30) = 0; start 35 gives no local items and cloud items
            // from 5.
            int local = getMediaItemCount() - mCloudAlbum.getMediaItemCount();
            items.addAll(mCloudAlbum.getMediaItem(Math.max(0, start - local),
                    count - items.size()));
        }
        return items;
    }

    @Override
    public int getMediaItemCount() {
        if (mCachedCount == INVALID_COUNT) {
            String where = MediaStore.MediaColumns.BUCKET_ID + " = ?";
            String[] args = {String.valueOf(mBucketId)};
            mCachedCount = countRows(mApplication.getContentResolver(), mType != 4, mType != 2,
                    where, args);
        }
        return mCachedCount + (mCloudAlbum == null ? 0 : mCloudAlbum.getMediaItemCount());
    }

    /**
     * Number of image and/or video rows that match; a failed query counts 0.
     */
    static int countRows(ContentResolver resolver, boolean images, boolean videos, String where,
            String[] args) {
        int count = 0;
        // A null entry marks a table not asked for and is skipped.
        Uri[] uris = {images ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : null,
                videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null};
        for (Uri uri : uris) {
            if (uri == null) continue;
            Cursor cursor = resolver.query(uri, COUNT_PROJECTION, where, args, null);
            if (cursor == null) {
                Log.w(TAG, "query fail: " + uri);
                continue;
            }
            try {
                // The cursor's row count is the match count; a failed query adds nothing.
                count += cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Items start..start+count-1 of the matching image and video rows, merged newest first
     * (date taken, then id). Only the rows of the page are made into items.
     */
    public static ArrayList<MediaItem> queryMediaItems(GalleryApp app, boolean images, boolean videos,
            String where, String[] args, int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        ContentResolver resolver = app.getContentResolver();
        Cursor imageCursor = images ? resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                LocalImage.PROJECTION, where, args, ORDER_CLAUSE) : null;
        Cursor videoCursor = videos ? resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                LocalVideo.PROJECTION, where, args, ORDER_CLAUSE) : null;
        try {
            // Each flag says whether its cursor sits on a row; a missing cursor counts as
            // exhausted.
            boolean hasImage = imageCursor != null && imageCursor.moveToFirst();
            boolean hasVideo = videoCursor != null && videoCursor.moveToFirst();
            DataManager dataManager = app.getDataManager();
            int index = 0;
            // Walks rows in merged order from the first, counting every row but building items
            // only from index start, and stops after start + count rows: with start 2 and count 2,
            // rows 0 and 1 are skipped and rows 2 and 3 are added.
            while ((hasImage || hasVideo) && index < start + count) {
                // both projections have _id at 0 and date taken at 5
                boolean takeImage = hasImage && (!hasVideo
                        || compareRows(imageCursor, videoCursor) >= 0);
                // The image row is taken when no video row is left or when it is not older than
                // the video row; an exact tie in both date and id goes to the image.
                Cursor cursor = takeImage ? imageCursor : videoCursor;
                if (index >= start) {
                    Path path = (takeImage ? LocalImage.ITEM_PATH : LocalVideo.ITEM_PATH)
                            .getChild(cursor.getInt(0));
                    list.add(loadOrUpdateItem(path, cursor, dataManager, app, takeImage));
                }
                index++;
                // Only the cursor whose row was used advances, so the other keeps its row for the
                // next comparison.
                if (takeImage) {
                    hasImage = imageCursor.moveToNext();
                } else {
                    hasVideo = videoCursor.moveToNext();
                }
            }
        } finally {
            if (imageCursor != null) imageCursor.close();
            if (videoCursor != null) videoCursor.close();
        }
        return list;
    }

    private static int compareRows(Cursor a, Cursor b) {
        // Positive when a's row is newer or, on equal dates, has the larger id, matching
        // ORDER_CLAUSE.
        int result = Long.compare(a.getLong(5), b.getLong(5));
        return result != 0 ? result : Integer.compare(a.getInt(0), b.getInt(0));
    }

    private static MediaItem loadOrUpdateItem(Path path, Cursor cursor, DataManager dataManager,
            GalleryApp app, boolean isImage) {
        // Under DataManager.LOCK, so checking for an existing object and creating one cannot
        // interleave with DataManager.getMediaObject for the same path.
        synchronized (DataManager.LOCK) {
            LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);
            if (item == null) {
                if (isImage) {
                    item = new LocalImage(path, app, cursor);
                } else {
                    item = newVideo(path, app, cursor);
                }
            } else {
                // An existing object is refreshed from the current row rather than replaced, so
                // holders of it see the new data.
                item.updateContent(cursor);
            }
            return item;
        }
    }

    /**
     * A video the camera recorded in one of its modes has a row in the gallery's shadow table,
     * whose media type picks the item's class, as in LocalGroupAlbum; others are plain videos.
     */
    private static LocalMediaItem newVideo(Path path, GalleryApp app, Cursor cursor) {
        // The video's file path, column 8 of its row, is the key into the shadow table; column 2
        // of the shadow row gives the type.
        Cursor shadow = app.getContentResolver().query(GalleryContract.ShadowVideoShips.CONTENT_URI,
                GalleryContract.ShadowVideoShips.PROJECTIONS, "_data=? ",
                new String[] {cursor.getString(8)}, null);
        // -1 stands for no shadow row.
        int type = -1;
        try {
            if (shadow != null && shadow.moveToFirst()) type = shadow.getInt(2);
        } finally {
            if (shadow != null) shadow.close();
        }
        switch (type) {
            case -1:
                return new LocalVideo(path, app, cursor);
            case 8:
                return new LocalVideoHighSpeed(path, app, cursor);
            case 10:
                return new LocalVideoLowSpeed(path, app, cursor);
            case 11:
                return new LocalVideoShotVideo(path, app, cursor);
            case 13:
                return new LocalVideoHDR(path, app, cursor);
            case 18:
                return new LocalWeixinVideo(path, app, cursor);
            case 19:
                return new LocalVideoScreenRecord(path, app, cursor);
            default:
                // A shadow row whose type is not listed above still makes a camera video.
                return new LocalVideoCamera(path, app, cursor);
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long reload() {
        // The cloud album reloads first so its version is current for the comparison.
        long cloudVersion = mCloudAlbum == null ? 0 : mCloudAlbum.reload();
        // The non-short-circuit | makes isDirty run, and so clear the flag, even when the cloud
        // version alone has changed.
        if (mNotifier.isDirty() | cloudVersion != mCloudVersion) {
            mCloudVersion = cloudVersion;
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }

    /**
     * The cloud album changed: so did this album (its listeners are told once, as a change of the
     * media store reaches both).
     */
    @Override
    public void onContentDirty() {
        // Goes through the notifier so that a change already pending is not announced twice.
        mNotifier.fakeChange();
    }

    @Override
    public int getBucketId() {
        return mBucketId;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    /**
     * The folder of a user group: a folder right under GroupUtils.GROUP_PATH.
     */
    @Override
    public boolean isGroupFolderAlbum() {
        // The empty-name check keeps a bucket with no name from being compared with the id of
        // GROUP_PATH itself.
        return !mName.isEmpty()
                && mBucketId == GalleryUtils.getBucketId(GroupUtils.GROUP_PATH + mName);
    }

    @Override
    public boolean isCameraRoll() {
        return mBucketId == MediaSetUtils.CAMERA_BUCKET_ID;
    }

    @Override
    public int getImageItemCount() {
        // Counts the bucket's images afresh on each call, leaving out the cached count and the
        // cloud items.
        return countRows(mApplication.getContentResolver(), true, false,
                MediaStore.MediaColumns.BUCKET_ID + " = ?",
                new String[] {String.valueOf(mBucketId)});
    }

    @Override
    public int getVideoItemCount() {
        return countRows(mApplication.getContentResolver(), false, true,
                MediaStore.MediaColumns.BUCKET_ID + " = ?",
                new String[] {String.valueOf(mBucketId)});
    }

    @Override
    public int getSupportedOperations() {
        return SUPPORT_DELETE;
    }

    @Override
    public void delete() {
        // Fetches every item, cloud ones included, and deletes each in turn.
        for (MediaItem item : getMediaItem(0, getMediaItemCount())) {
            item.delete();
        }
    }
}
