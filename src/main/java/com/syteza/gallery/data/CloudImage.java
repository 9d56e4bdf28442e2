/*
 * Represents one row from the cloud media provider as a gallery media item, keeping the row's
 * columns and turning its URI into thumbnails and region decoders. Fields are filled from a cursor
 * whose columns follow PROJECTION, and updateFromCursor reports whether they changed so callers
 * can bump the data version. Bitmap and region-decoder jobs first call prepareInputFile, which
 * uses mState under this object's monitor so that one thread opens or downloads the source into
 * mFileDescriptor while the others wait. Both jobs then decode from that shared descriptor.
 * Details come from the stored row, or from the cloud service once fetchDetailFromCloud has
 * succeeded.
 */
package com.syteza.gallery.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.syteza.cloudservice.lpcs.ILPCSResultCallback;
import com.syteza.cloudservice.lpcs.LPCSPhotoDetail;
import com.syteza.cloudservice.lpcs.LPCSResult;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.app.PanoramaMetadataSupport;
import com.syteza.gallery.cache.ImageCacheRequest;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.ThumbnailType;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.decode.DecodeUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool.CancelListener;
import com.syteza.gallery.util.ThreadPool.Job;
import com.syteza.gallery.util.ThreadPool.JobContext;
import com.syteza.gallery.util.UpdateHelper;

import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudImage extends MediaItem {

    private static final String TAG = "CloudImage";

    /**
     * States of the shared input file: INIT means nothing is open, DOWNLOADING means a thread is
     * opening it, DOWNLOADED means mFileDescriptor is usable, and ERROR makes every later request
     * give up.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_DOWNLOADED = 2;
    private static final int STATE_ERROR = -1;

    /**
     * Column positions in PROJECTION; they must stay in step with the array's order, because both
     * this class and the album read cursor rows through them.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_MIME_TYPE = 2;
    public static final int INDEX_ALBUM_ID = 3;
    public static final int INDEX_ALBUM_NAME = 4;
    public static final int INDEX_ALBUM_CLOUD_ID = 5;
    public static final int INDEX_SIZE = 6;
    public static final int INDEX_ORIGINAL_TIME = 7;
    public static final int INDEX_WIDTH = 8;
    public static final int INDEX_HEIGHT = 9;
    public static final int INDEX_BACKUP_TIME = 10;

    public static final String[] PROJECTION = {
            "_id",
            "title",
            "mime_type",
            "album_id",
            "album_name",
            "album_cloud_id",
            "_size",
            "original_time",
            "width",
            "height",
            "backup_time",};
    public final Path mPath;
    private final Uri mUri;
    private final String mContentType = "";
    private GalleryApp mApplication;
    /**
     * These back getWidth and getHeight; they stay 0 until a region decoder job reads the real
     * size, and are separate from the width and height columns of the row.
     */
    private int mWidth;
    private int mHeight;
    private int mRotation;
    /**
     * Shared by all decode jobs; it is set, closed and cleared only while
     * openFileOrDownloadTempFile holds this object's monitor, and kept open only in the DOWNLOADED
     * state.
     */
    private ParcelFileDescriptor mFileDescriptor;
    private MediaDetails mediaDetails;

    /**
     * Raw copies of the cloud row, set by loadFromCursor and refreshed by updateFromCursor.
     */
    int id;
    String title;
    int mimeType;
    int albumId;
    String albumName;
    long albumCloudId;
    long size;
    long originalTime;
    int width;
    int height;
    long backupTime;

    private boolean isDNGImage;
    private static String DNG_TYPE = "image/x-adobe-dng";

    private int mState = STATE_INIT;
    /**
     * True when the current descriptor came from the small-thumbnail URI, so a later request of
     * another type has to open the file again.
     */
    private boolean mSmallThumbnailOpened;

    private PanoramaMetadataSupport mPanoramaMetadata = new PanoramaMetadataSupport(this);
    private DownloadCache.Entry mCacheEntry;
    private final boolean mIsImage;
    private String mFilePath;

    /**
     * Looks up the row whose _id equals the path suffix and loads it. A null cursor or no matching
     * row throws, so callers get either a filled item or an exception; if several rows match, the
     * last one wins through moveToLast.
     */
    public CloudImage(GalleryApp application, Path path, Uri uri, boolean isImage) {
        super(path, nextVersionNumber());
        mUri = uri;
        mPath = path;
        mApplication = Utils.checkNotNull(application);
        mIsImage = isImage;
        Cursor cursor = mApplication.getContentResolver().query(
                CloudManager.DEFAULT_CLOUD_MEDIA_URI, PROJECTION,
                "_id=?", new String[]{path.getSuffix()}, null);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + path);
        }
        try {
            if (cursor.moveToLast()) {
                loadFromCursor(cursor);
            } else {
                throw new RuntimeException("cannot find data for: " + path);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the item from a cursor the caller has already positioned; the cursor is neither moved
     * nor closed here.
     */
    public CloudImage(GalleryApp application, Path path, Uri uri,
                      boolean isImage, Cursor cursor) {
        super(path, nextVersionNumber());
        mUri = uri;
        mPath = path;
        mApplication = Utils.checkNotNull(application);
        mIsImage = isImage;
        loadFromCursor(cursor);
    }

    /**
     * The data version changes only when updateFromCursor reports a difference, so an unchanged
     * row keeps the old version.
     */
    public void updateContent(Cursor cursor) {
        if (updateFromCursor(cursor)) {
            mDataVersion = nextVersionNumber();
        }
    }

    private void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(CloudImage.INDEX_ID);
        title = cursor.getString(CloudImage.INDEX_TITLE);
        mimeType = cursor.getInt(CloudImage.INDEX_MIME_TYPE);
        albumId = cursor.getInt(CloudImage.INDEX_ALBUM_ID);
        albumName = cursor.getString(CloudImage.INDEX_ALBUM_NAME);
        albumCloudId = cursor.getLong(CloudImage.INDEX_ALBUM_CLOUD_ID);
        size = cursor.getLong(CloudImage.INDEX_SIZE);
        originalTime = cursor.getLong(CloudImage.INDEX_ORIGINAL_TIME);
        width = cursor.getInt(CloudImage.INDEX_WIDTH);
        height = cursor.getInt(CloudImage.INDEX_HEIGHT);
        backupTime = cursor.getLong(CloudImage.INDEX_BACKUP_TIME);
    }

    /**
     * Compares and assigns each field through one UpdateHelper and returns its isUpdated result.
     * backupTime is assigned outside the helper, so it plays no part in the returned flag.
     */
    protected boolean updateFromCursor(Cursor cursor) {
        UpdateHelper uh = new UpdateHelper();
        id = uh.update(id, cursor.getInt(CloudImage.INDEX_ID));
        title = uh.update(title, cursor.getString(CloudImage.INDEX_TITLE));
        mimeType = uh.update(mimeType, cursor.getInt(CloudImage.INDEX_MIME_TYPE));
        albumId = uh.update(albumId, cursor.getInt(CloudImage.INDEX_ALBUM_ID));
        albumName = uh.update(albumName, cursor.getString(CloudImage.INDEX_ALBUM_NAME));
        albumCloudId = uh.update(albumCloudId, cursor.getLong(CloudImage.INDEX_ALBUM_CLOUD_ID));
        size = uh.update(size, cursor.getLong(CloudImage.INDEX_SIZE));
        originalTime = uh.update(originalTime, cursor.getLong(CloudImage.INDEX_ORIGINAL_TIME));
        width = uh.update(width, cursor.getInt(CloudImage.INDEX_WIDTH));
        height = uh.update(height, cursor.getInt(CloudImage.INDEX_HEIGHT));
        backupTime = cursor.getLong(CloudImage.INDEX_BACKUP_TIME);
        return uh.isUpdated();
    }


    @Override
    public Job<Bitmap> requestImage(int type) {
        // The current time is passed as the modification time, and the target size is derived from
        // the requested type.
        return new BitmapJob(mApplication, mPath, System.currentTimeMillis(),
                type, getTargetSize(type));
    }

    @Override
    public Job<BitmapRegionDecoder> requestLargeImage() {
        return new RegionDecoderJob();
    }

    /**
     * Reports its outcome as a state value instead of throwing. Type 3 swaps in a URI built from
     * the row id with the smaller-thumbnail parameter; other types use mUri. Content, resource and
     * file URIs are opened read-only through the content resolver, and any other scheme is fetched
     * through the download cache and the cached file opened. Cancellation after opening yields
     * INIT so a later request can retry, and a failed open yields ERROR.
     */
    private int openOrDownloadInner(JobContext jc, int type) {
        Uri uri = mUri;
        if (type == 3) {
            uri = ContentUris.appendId(CloudManager.DEFAULT_CLOUD_MEDIA_URI
                    .buildUpon(), id)
                    .appendQueryParameter("thumbnail_type",
                            String.valueOf(ThumbnailType.SMALLER_THUMBNAIL.ordinal())).build();
        }
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)
                || ContentResolver.SCHEME_FILE.equals(scheme)) {
            try {
                mFileDescriptor = mApplication.getContentResolver()
                        .openFileDescriptor(uri, "r");
                return jc.isCancelled() ? STATE_INIT : STATE_DOWNLOADED;
            } catch (FileNotFoundException e) {
                Log.w(TAG, "fail to open: " + uri, e);
                return STATE_ERROR;
            }
        } else {
            try {
                URL url = new URI(mUri.toString()).toURL();
                mCacheEntry = mApplication.getDownloadCache()
                        .download(jc, url);
                // A cancelled download returns INIT before any file is opened.
                if (jc.isCancelled()) return STATE_INIT;
                if (mCacheEntry == null) {
                    Log.w(TAG, "download failed " + url);
                    return STATE_ERROR;
                }
                mFileDescriptor = ParcelFileDescriptor.open(
                        mCacheEntry.cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return STATE_DOWNLOADED;
            } catch (Throwable t) {
                Log.w(TAG, "download error", t);
                return STATE_ERROR;
            }
        }
    }

    private void openFileOrDownloadTempFile(JobContext jc, int type) {
        // The slow open happens before the lock is taken; only publishing the result is
        // synchronized.
        int state = openOrDownloadInner(jc, type);
        synchronized (this) {
            mState = state;
            // Recorded whether or not the open succeeded; it decides whether a later request of
            // another type must reopen.
            mSmallThumbnailOpened = (type == 3);
            // Outside DOWNLOADED the descriptor is closed and cleared, so decoders never see a
            // file from a cancelled or failed open.
            if (mState != STATE_DOWNLOADED) {
                if (mFileDescriptor != null) {
                    Utils.closeSilently(mFileDescriptor);
                    mFileDescriptor = null;
                }
            }
            // Wakes every thread waiting in prepareInputFile so each one rechecks the new state.
            notifyAll();
        }
    }

    /**
     * Only one thread runs the open at a time, and others wait while the state is DOWNLOADING.
     * Once DOWNLOADED, later calls reuse the same descriptor, except that a small thumbnail is
     * opened again from mUri for any other type.
     */
    private boolean prepareInputFile(JobContext jc, int type) {
        // Cancellation wakes all waiters, so a cancelled job leaves its wait and returns false on
        // the next pass of the loop.
        jc.setCancelListener(new CancelListener() {
            public void onCancel() {
                synchronized (CloudImage.this) {
                    CloudImage.this.notifyAll();
                }
            }
        });
        // Two jobs arriving while INIT: the first sets DOWNLOADING and opens the file outside the
        // lock, and the second finds DOWNLOADING and waits. After notifyAll the second sees
        // DOWNLOADED and returns true with the same descriptor, or sees ERROR and returns false.
        while (true) {
            synchronized (this) {
                if (jc.isCancelled()) return false;
                if (mState == STATE_INIT) {
                    mState = STATE_DOWNLOADING;
                } else if (mState == STATE_DOWNLOADED) {
                    // A type 3 request accepts any open file; other types accept it only if it was
                    // not opened from the small-thumbnail URI, and otherwise claim DOWNLOADING and
                    // reopen.
                    if (type == 3 || !mSmallThumbnailOpened) return true;
                    mState = STATE_DOWNLOADING;
                } else if (mState == STATE_ERROR) {
                    return false;
                } else {
                    try {
                        // An interrupt is swallowed; the loop simply checks cancellation and state
                        // again.
                        wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            }
            // Reached only after this thread has set DOWNLOADING; the loop then reads the state
            // this call stored.
            openFileOrDownloadTempFile(jc, type);
        }
    }

    @Override
    public int getSupportedOperations() {
        // Starts from a fixed flag set, then adds share for file URIs and edit with full image
        // when the region decoder accepts an empty type string.
        int operation = 131104;
        if (isSharable()) {
            operation |= SUPPORT_SHARE;
        }
        if (BitmapUtils.isSupportedByRegionDecoder("")) {
            operation |= SUPPORT_EDIT | SUPPORT_FULL_IMAGE;
        }
        return operation;
    }

    @Override
    public void delete() {
        GalleryUtils.assertNotInRenderThread();
        List<String> idsStrArray = new ArrayList<String>();
        idsStrArray.add(String.valueOf(id));
        // Deletes this single row by its id, with no completion callback.
        mApplication.getCloudManager().deleteCloudImage(idsStrArray, null);
    }

    @Override
    public void getPanoramaSupport(PanoramaSupportCallback callback) {
        mPanoramaMetadata.getPanoramaSupport(mApplication, callback);
    }

    @Override
    public void clearCachedPanoramaSupport() {
        mPanoramaMetadata.clearCachedValues();
    }

    private boolean isSharable() {
        // Only file-scheme URIs count as shareable.
        return ContentResolver.SCHEME_FILE.equals(mUri.getScheme());
    }

    @Override
    public Uri getContentUri() {
        return mUri;
    }

    /**
     * Unless details were fetched from the cloud, the date shown is the backup time, not
     * original_time.
     */
    @Override
    public MediaDetails getDetails() {
        // Once cloud details exist they are returned as they are, replacing the row-based set
        // entirely.
        if (mediaDetails != null) return mediaDetails;
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_TITLE, title);
        DateFormat formater = DateFormat.getDateTimeInstance();
        // backupTime is read as milliseconds since the epoch, as Date requires.
        String str = formater.format(new Date(backupTime));
        details.addDetail(MediaDetails.INDEX_DATETIME, str);
        details.addDetail(MediaDetails.INDEX_WIDTH, width);
        details.addDetail(MediaDetails.INDEX_HEIGHT, height);
        details.addDetail(MediaDetails.INDEX_SIZE, size);
        return details;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Closes any descriptor still held when the object is collected.
            if (mFileDescriptor != null) {
                Utils.closeSilently(mFileDescriptor);
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public long getDateInMs() {
        // The backup time serves as the item's date, matching the album's backup_time ordering.
        return backupTime;
    }

    public int getId() {
        return id;
    }

    public boolean isCloudVideo() {
        return !mIsImage;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getRotation() {
        return mRotation;
    }

    public boolean isDNGImage() {
        return isDNGImage;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getMimeType() {
        return "";
    }

    @Override
    public String getFilePath() {
        if (isDNGImage) {
            return mFilePath;
        }
        return super.getFilePath();
    }

    public void fetchDetailFromCloud(GalleryApp mApplication,
                                     final onDetailLoadListener loadListener) {
        // Uses the application passed in, not the field. When signed out it returns without
        // calling the listener.
        if (!mApplication.getCloudManager().isLogin()) {
            return;
        }
        try {
            // Asks the cloud service for this item's details by path suffix. The callback stores a
            // new details set for getDetails only on success, but calls the listener in every
            // case; remote or argument errors are only printed, and the listener is not called.
            mApplication.getCloudManager().getiBinder()
                    .fetchPhotoDetails(mPath.getSuffix(), "", new ILPCSResultCallback.Stub() {

                        @Override
                        public void onResult(LPCSResult result)
                                throws RemoteException {
                            DateFormat formater = DateFormat.getDateTimeInstance();
                            if (result.isSuccess()) {
                                LPCSPhotoDetail photo = LPCSPhotoDetail.fromResult(result);
                                MediaDetails details = new MediaDetails();
                                details.addDetail(MediaDetails.INDEX_TITLE, title);
                                String time_original = formater.format(new Date(photo.getPhotoTime()));
                                details.addDetail(MediaDetails.INDEX_DATETIME, time_original);
                                details.addDetail(MediaDetails.INDEX_SIZE, photo.getSize());
                                details.addDetail(101, photo.getModel());
                                mediaDetails = details;
                            }
                            loadListener.onDetailLoaded();
                        }

                    });
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getMediaType() {
        return 2;
    }

    public interface onDetailLoadListener {
        public void onDetailLoaded();
    }

    /**
     * Thumbnail request that decodes from the shared descriptor once prepareInputFile succeeds.
     */
    private class BitmapJob extends ImageCacheRequest implements Job<Bitmap> {

        private int mType;

        public BitmapJob(GalleryApp context, Path path, long timeModified,
                         int type, int targetSize) {
            super(context, path, timeModified, type, targetSize);
            mType = type;
        }

        @Override
        public Bitmap run(JobContext jc) {
            if (!prepareInputFile(jc, mType)) return null;
            // The target size is recomputed from the stored type, not taken from the constructor
            // argument.
            int targetSize = getTargetSize(mType);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = DecodeUtils.decodeThumbnail(jc,
                    mFileDescriptor.getFileDescriptor(), options, targetSize, mType);
            // A cancelled job or a failed decode both yield null.
            if (jc.isCancelled() || bitmap == null) {
                return null;
            }
            // Types 2 and 3 take the crop-to-center path and every other type the shrink-by-side
            // path, both with the same target size.
            if (mType == 2
                    || mType == 3) {
                bitmap = BitmapUtils.resizeAndCropCenter(bitmap, targetSize, true);
            } else {
                bitmap = BitmapUtils.resizeDownBySideLength(bitmap, targetSize, true);
            }
            return bitmap;
        }

        @Override
        public Bitmap onDecodeOriginal(JobContext jc, int type) {
            // No original decode is supplied for cloud items.
            return null;
        }

    }

    private class RegionDecoderJob implements Job<BitmapRegionDecoder> {
        /**
         * Passes type -1, which is not 3, so a descriptor opened for a small thumbnail is reopened
         * from mUri first. A decoder's size becomes the item's width and height; a null decoder
         * leaves them unchanged unless the DNG branch reads the bounds from mFilePath.
         */
        public BitmapRegionDecoder run(JobContext jc) {
            if (!prepareInputFile(jc, -1)) return null;
            BitmapRegionDecoder decoder = DecodeUtils.createBitmapRegionDecoder(jc,
                    mFileDescriptor.getFileDescriptor(), false);
            if (isDNGImage && decoder == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mFilePath, options);
                mWidth = options.outWidth;
                mHeight = options.outHeight;
            } else if (decoder != null) {
                mWidth = decoder.getWidth();
                mHeight = decoder.getHeight();
            }
            return decoder;
        }
    }


}
