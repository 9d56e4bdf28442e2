/*
 * Turns one MediaStore image row into a media item. Either constructor fills the fields from a
 * cursor row through loadFromCursor, and LocalMediaItem.updateContent later calls updateFromCursor
 * to refresh them, bumping the data version only when a column changed. Thumbnails are decoded
 * from the file at filePath by LocalImageRequest, which leaves caching to ImageCacheRequest, and
 * full-size tiles come from a region decoder opened on the same file. Deleting removes the
 * MediaStore row by id, then the file path's group memberships. Panorama checks go to a
 * PanoramaMetadataSupport owned by this item, and the micro-video state is only set through its
 * setters.
 */
package com.syteza.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.app.PanoramaMetadataSupport;
import com.syteza.gallery.cache.ImageCacheRequest;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.decode.DecodeUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool.Job;
import com.syteza.gallery.util.ThreadPool.JobContext;
import com.syteza.gallery.util.UpdateHelper;

import java.io.FileInputStream;

/**
 * One MediaStore image row exposed as a media item.
 */
public class LocalImage extends LocalMediaItem {
    /**
     * Tag for the warnings logged when decoding, opening or deleting the file.
     */
    private static final String TAG = "LocalImage";

    /**
     * Base path of image items; getItemPath and LocalSource.findPathByUri append the MediaStore
     * id, so "/local/image/item/42" names the image row whose _id is 42.
     */
    public static final Path ITEM_PATH = Path.fromString("/local/image/item");

    /**
     * The column order here must match the INDEX_* constants below; change both together.
     */
    public static final String[] PROJECTION = new String[] {
            MediaStore.Images.ImageColumns._ID, // 0
            MediaStore.Images.ImageColumns.TITLE, // 1
            MediaStore.Images.ImageColumns.MIME_TYPE, // 2
            MediaStore.Images.ImageColumns.LATITUDE, // 3
            MediaStore.Images.ImageColumns.LONGITUDE, // 4
            MediaStore.Images.ImageColumns.DATE_TAKEN, // 5
            MediaStore.Images.ImageColumns.DATE_ADDED, // 6
            MediaStore.Images.ImageColumns.DATE_MODIFIED, // 7
            MediaStore.Images.ImageColumns.DATA, // 8
            MediaStore.Images.ImageColumns.ORIENTATION, // 9
            MediaStore.Images.ImageColumns.BUCKET_ID, // 10
            MediaStore.Images.ImageColumns.SIZE, // 11
            MediaStore.Images.ImageColumns.WIDTH, // 12
            MediaStore.Images.ImageColumns.HEIGHT // 13
    };

    private static final int INDEX_ID = 0;
    /**
     * Reads the TITLE column, so the caption (and therefore getName and the title detail) is the
     * MediaStore title, not the file name.
     */
    private static final int INDEX_CAPTION = 1;
    private static final int INDEX_MIME_TYPE = 2;
    private static final int INDEX_LATITUDE = 3;
    private static final int INDEX_LONGITUDE = 4;
    private static final int INDEX_DATE_TAKEN = 5;
    private static final int INDEX_DATE_ADDED = 6;
    private static final int INDEX_DATE_MODIFIED = 7;
    private static final int INDEX_DATA = 8;
    private static final int INDEX_ORIENTATION = 9;
    private static final int INDEX_BUCKET_ID = 10;
    private static final int INDEX_SIZE = 11;
    private static final int INDEX_WIDTH = 12;
    private static final int INDEX_HEIGHT = 13;

    /**
     * Supplies the content resolver for queries and deletes, and is passed on to image requests
     * and panorama checks.
     */
    private final GalleryApp mApplication;
    /**
     * Degrees from the ORIENTATION column, handed out by getRotation.
     */
    private int rotation;
    /**
     * Micro-video state is never read from the cursor, so a refresh through updateFromCursor
     * leaves it as it was set.
     */
    private boolean mIsMicroVideo;
    private MicroVideoInfo mMicroVideoInfo;
    /**
     * Tied to this item at construction; clearCachedPanoramaSupport drops what it has cached.
     */
    private final PanoramaMetadataSupport mPanoramaMetadata = new PanoramaMetadataSupport(this);

    /**
     * Reads the cursor's current row; the cursor is neither moved nor closed.
     */
    public LocalImage(Path path, GalleryApp application, Cursor cursor) {
        // A fresh number from the global counter, larger than any version issued before.
        super(path, nextVersionNumber());
        mApplication = application;
        // The cursor must sit on a row whose columns follow PROJECTION's order, or the INDEX_*
        // reads pick the wrong columns.
        loadFromCursor(cursor);
    }

    /**
     * Throws when there is no cursor or no row for the id. The cursor is always closed.
     */
    public LocalImage(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        mApplication = application;
        ContentResolver resolver = mApplication.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Queried with PROJECTION so that loadFromCursor's fixed indexes line up with the columns.
        Cursor cursor = LocalAlbum.getItemCursor(resolver, uri, PROJECTION, id);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + path);
        }
        try {
            // From the before-first position this lands on the first row; only that row is read.
            if (cursor.moveToNext()) {
                loadFromCursor(cursor);
            } else {
                throw new RuntimeException("cannot find data for: " + path);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies every projected column into the fields without comparing, so it suits only a new
     * item; refreshes go through updateFromCursor.
     */
    private void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(INDEX_ID);
        caption = cursor.getString(INDEX_CAPTION);
        mimeType = cursor.getString(INDEX_MIME_TYPE);
        latitude = cursor.getDouble(INDEX_LATITUDE);
        longitude = cursor.getDouble(INDEX_LONGITUDE);
        dateTakenInMs = cursor.getLong(INDEX_DATE_TAKEN);
        dateAddedInSec = cursor.getLong(INDEX_DATE_ADDED);
        dateModifiedInSec = cursor.getLong(INDEX_DATE_MODIFIED);
        filePath = cursor.getString(INDEX_DATA);
        rotation = cursor.getInt(INDEX_ORIENTATION);
        bucketId = cursor.getInt(INDEX_BUCKET_ID);
        fileSize = cursor.getLong(INDEX_SIZE);
        width = cursor.getInt(INDEX_WIDTH);
        height = cursor.getInt(INDEX_HEIGHT);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        // Each update call's result is assigned back to its field, and isUpdated reports whether
        // any of them changed; for example a row where only DATE_MODIFIED moved still returns
        // true, which makes updateContent issue a new data version.
        UpdateHelper uh = new UpdateHelper();
        id = uh.update(id, cursor.getInt(INDEX_ID));
        caption = uh.update(caption, cursor.getString(INDEX_CAPTION));
        mimeType = uh.update(mimeType, cursor.getString(INDEX_MIME_TYPE));
        latitude = uh.update(latitude, cursor.getDouble(INDEX_LATITUDE));
        longitude = uh.update(longitude, cursor.getDouble(INDEX_LONGITUDE));
        dateTakenInMs = uh.update(dateTakenInMs, cursor.getLong(INDEX_DATE_TAKEN));
        dateAddedInSec = uh.update(dateAddedInSec, cursor.getLong(INDEX_DATE_ADDED));
        dateModifiedInSec = uh.update(dateModifiedInSec, cursor.getLong(INDEX_DATE_MODIFIED));
        filePath = uh.update(filePath, cursor.getString(INDEX_DATA));
        rotation = uh.update(rotation, cursor.getInt(INDEX_ORIENTATION));
        bucketId = uh.update(bucketId, cursor.getInt(INDEX_BUCKET_ID));
        fileSize = uh.update(fileSize, cursor.getLong(INDEX_SIZE));
        width = uh.update(width, cursor.getInt(INDEX_WIDTH));
        height = uh.update(height, cursor.getInt(INDEX_HEIGHT));
        return uh.isUpdated();
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        // The request captures the path, modification time and file path as they are now; a later
        // refresh does not alter a request already made.
        return new LocalImageRequest(mApplication, getPath(), dateModifiedInSec, type, filePath);
    }

    /**
     * Decodes the file itself at the size of the requested type; ImageCacheRequest does the
     * caching, cropping and scaling.
     */
    private static class LocalImageRequest extends ImageCacheRequest {
        private final String mLocalFilePath;

        LocalImageRequest(GalleryApp application, Path path, long timeModified, int type,
                String localFilePath) {
            // The target size comes from MediaItem.getTargetSize, so with the default sizes type 2
            // asks for 200 pixels, and a type other than 1, 2, 3 or 5 throws while the request is
            // being built.
            super(application, path, timeModified, type, MediaItem.getTargetSize(type));
            mLocalFilePath = localFilePath;
        }

        @Override
        public Bitmap onDecodeOriginal(JobContext jc, int type) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks for full 32-bit colour with alpha.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            FileInputStream fis = null;
            try {
                // The file is opened directly and decoded through its descriptor; any exception on
                // the way is logged and turns into a null bitmap instead of propagating.
                fis = new FileInputStream(mLocalFilePath);
                return DecodeUtils.decodeThumbnail(jc, fis.getFD(), options,
                        MediaItem.getTargetSize(type), type);
            } catch (Exception e) {
                Log.w(TAG, "fail to decode " + mLocalFilePath, e);
                return null;
            } finally {
                // Runs whether decoding returned a bitmap or failed.
                Utils.closeSilently(fis);
            }
        }
    }

    @Override
    public Job<BitmapRegionDecoder> requestLargeImage() {
        // The job reads filePath when it runs, not when it is created, so a refresh in between is
        // seen.
        return new Job<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder run(JobContext jc) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(filePath);
                    return DecodeUtils.createBitmapRegionDecoder(jc, fis.getFD(), false);
                } catch (Exception e) {
                    Log.w(TAG, "fail to open " + filePath, e);
                    // A file that cannot be opened or decoded yields a null decoder after logging.
                    return null;
                } finally {
                    Utils.closeSilently(fis);
                }
            }
        };
    }

    @Override
    public void delete() {
        // The delete is a blocking content-provider call, so it must not run on the render thread.
        GalleryUtils.assertNotInRenderThread();
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Deletes by _id with a bound argument; deleteCount is the number of rows removed, 0 when
        // the row was already gone.
        int deleteCount = mApplication.getContentResolver().delete(baseUri,
                MediaStore.Images.Media._ID + "=?", new String[] {String.valueOf(id)});
        Log.w(TAG, "delete image file " + filePath);
        // Group memberships are removed only after the MediaStore row really went, keyed by file
        // path, so a delete that removed nothing keeps the item in its groups.
        if (deleteCount > 0) {
            GroupBucketHelper.deleteGroupMemberShips(mApplication.getContentResolver(), filePath);
        }
    }

    @Override
    public Uri getContentUri() {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // For id 42 this yields the images external content URI with "/42" appended.
        return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public int getSupportedOperations() {
        // Delete, share and edit are always offered; full-image viewing is added only for mime
        // types the region decoder can handle.
        int operation = SUPPORT_DELETE | SUPPORT_SHARE | SUPPORT_EDIT;
        if (BitmapUtils.isSupportedByRegionDecoder(mimeType)) {
            operation |= SUPPORT_FULL_IMAGE;
        }
        return operation;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public void getPanoramaSupport(PanoramaSupportCallback callback) {
        mPanoramaMetadata.getPanoramaSupport(mApplication, callback);
    }

    @Override
    public void clearCachedPanoramaSupport() {
        mPanoramaMetadata.clearCachedValues();
    }

    public static Path getItemPath(int id) {
        // An id of 0 gives the base path itself; any other id gives a child, e.g. 42 gives
        // "/local/image/item/42".
        return id != 0 ? ITEM_PATH.getChild(id) : ITEM_PATH;
    }

    public void setIsMicroVideo(boolean isMicroVideo) {
        mIsMicroVideo = isMicroVideo;
    }

    public void setMicroVideoInfo(MicroVideoInfo microVideoInfo) {
        mMicroVideoInfo = microVideoInfo;
    }

    public boolean isMicroVideo() {
        return mIsMicroVideo;
    }

    public MicroVideoInfo getMicroVideoInfo() {
        return mMicroVideoInfo;
    }
}
