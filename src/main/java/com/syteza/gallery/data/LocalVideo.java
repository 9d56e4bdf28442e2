/*
 * Represents one video row from the external MediaStore video table as a gallery media item. It is
 * built either from a cursor already positioned on a row or by querying a single row by id, and
 * both paths fill its fields through loadFromCursor using the PROJECTION column order.
 * updateFromCursor later refreshes most of those fields from a newer row and reports whether
 * anything changed. Thumbnails and frame extraction are handed to request jobs that receive the
 * file path and modification time, while delete removes the MediaStore row and then the group
 * records tied to the file path.
 */
package com.syteza.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.decode.LocalVideoExtractFrameRequest;
import com.syteza.gallery.decode.LocalVideoRequest;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool;
import com.syteza.gallery.util.UpdateHelper;

import java.util.ArrayList;
import java.util.List;

public class LocalVideo extends LocalMediaItem {
	private static final String TAG = "LocalVideo";

	public static final Path ITEM_PATH = Path.fromString("/local/video/item");

	/**
	 * Column order here must match the INDEX_ constants below; inserting or reordering a column
	 * shifts every read in loadFromCursor and updateFromCursor.
	 */
	static final String[] PROJECTION = new String[] {
			MediaStore.Video.Media._ID, // 0
			MediaStore.Video.Media.TITLE, // 1
			MediaStore.Video.Media.MIME_TYPE, // 2
			MediaStore.Video.Media.LATITUDE, // 3
			MediaStore.Video.Media.LONGITUDE, // 4
			MediaStore.Video.Media.DATE_TAKEN, // 5
			MediaStore.Video.Media.DATE_ADDED, // 6
			MediaStore.Video.Media.DATE_MODIFIED, // 7
			MediaStore.Video.Media.DATA, // 8
			MediaStore.Video.Media.DURATION, // 9
			MediaStore.Video.Media.BUCKET_ID, // 10
			MediaStore.Video.Media.SIZE, // 11
			MediaStore.Video.Media.RESOLUTION, //12
			MediaStore.Video.Media.WIDTH,//13
			MediaStore.Video.Media.HEIGHT//14
	};

	private static final int INDEX_ID = 0;
	private static final int INDEX_CAPTION = 1;
	private static final int INDEX_MIME_TYPE = 2;
	private static final int INDEX_LATITUDE = 3;
	private static final int INDEX_LONGITUDE = 4;
	private static final int INDEX_DATE_TAKEN = 5;
	private static final int INDEX_DATE_ADDED = 6;
	private static final int INDEX_DATE_MODIFIED = 7;
	private static final int INDEX_DATA = 8;
	private static final int INDEX_DURATION = 9;
	private static final int INDEX_BUCKET_ID = 10;
	private static final int INDEX_SIZE = 11;
	private static final int INDEX_RESOLUTION = 12;
	private static final int INDEX_WIDHT = 13;
	private static final int INDEX_HEIGHT = 14;

	private final  GalleryApp mApplication;
	/**
	 * Held only for callers through setMult and getMult; nothing else in this class reads it.
	 */
	private int mult;
	/**
	 * Duration in whole seconds, truncated from the millisecond column.
	 */
	public int durationInSec;

	public LocalVideo(Path path, GalleryApp application, Cursor cursor) {
		super(path, nextVersionNumber());
		mApplication = application;
		loadFromCursor(cursor);
	}

	/**
	 * Queries the row with this id; it throws when no cursor comes back or the cursor has no row,
	 * and once a cursor is opened it is closed either way.
	 */
	public LocalVideo(Path path, GalleryApp application, int id) {
		super(path, nextVersionNumber());
		mApplication = application;
		ContentResolver resolver = mApplication.getContentResolver();
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = LocalAlbum.getItemCursor(resolver, uri, PROJECTION, id);
		if (cursor == null) {
			throw new RuntimeException("cannot get cursor for: " + path);
		}
		try {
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
	 * Reads every projected column; a duration of 65,400 ms is stored as 65 s.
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
		durationInSec = cursor.getInt(INDEX_DURATION) / 1000;
		bucketId = cursor.getInt(INDEX_BUCKET_ID);
		fileSize = cursor.getLong(INDEX_SIZE);
		final String resolution = cursor.getString(INDEX_RESOLUTION);
		parseResolution(resolution);
		// fall back to the width/height columns when the resolution is missing
		if(width == 0 || height == 0){
			width = cursor.getInt(INDEX_WIDHT);
			height = cursor.getInt(INDEX_HEIGHT);
		}
	}
	
	
	/**
	 * Splits a string such as "1920x1080" at the first 'x' into width 1920 and height 1080. Both
	 * fields are assigned only after both parts parse, so "1920xabc" logs the error and leaves
	 * them as they were, as do null and strings without 'x'; the caller's zero check then decides
	 * on the column fallback.
	 */
	private void parseResolution(final String resolution) {
		if(resolution == null){
			return;
		}
		final int index = resolution.indexOf('x');
		if(index == -1){
			return;
		}
		try {
			final int resWidth = Integer.parseInt(resolution.substring(0,index));
			final int resHeight = Integer.parseInt(resolution.substring(index + 1));
			width = resWidth;
			height = resHeight;
		} catch (Throwable t) {
		    Log.w(TAG, t);
		}
	}

	/**
	 * Refreshes the listed columns from the new row and returns uh.isUpdated(); width, height and
	 * resolution are not re-read here, so they keep their values from construction.
	 */
	@Override
	protected boolean updateFromCursor(Cursor cursor) {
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
		durationInSec = uh.update(durationInSec, cursor.getInt(INDEX_DURATION) / 1000);
		bucketId = uh.update(bucketId, cursor.getInt(INDEX_BUCKET_ID));
		fileSize = uh.update(fileSize, cursor.getLong(INDEX_SIZE));
		return uh.isUpdated();
	}

	@Override
	public ThreadPool.Job<Bitmap> requestImage(int type) {
		return new LocalVideoRequest(mApplication, getPath(), dateModifiedInSec, type, filePath);
	}

	/**
	 * Videos have no region decoder; every call throws.
	 */
	@Override
	public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {
		throw new UnsupportedOperationException("Cannot regquest a large image to a local video!");
	}

	/**
	 * The last argument is true when either dimension exceeds 3000 pixels: 3840x2160 gives true,
	 * while 1920x1080 gives false.
	 */
	public ThreadPool.Job<Bitmap> requestViewFrame(int mediaType, List<Bitmap> list,
	                                               boolean wantBitmapAlwaysFullScaled) {
		return new LocalVideoExtractFrameRequest(mApplication, getPath(),
		        dateModifiedInSec, mediaType, filePath, durationInSec, list,
		        wantBitmapAlwaysFullScaled, width > 3000 || height > 3000);
	}

	/**
	 * Rotation is accepted and ignored for videos.
	 */
	@Override
	public void rotate(int degrees) {
	}

	@Override
	public void delete() {
		// Asserts this is off the render thread before the synchronous ContentResolver delete.
		GalleryUtils.assertNotInRenderThread();
		final Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		int deleteCount = mApplication.getContentResolver().delete(baseUri,
        		MediaStore.Video.Media._ID + "=?", new String[] {
						String.valueOf(id)});
		Log.w(TAG, "delete video file " + filePath);
		// Group memberships and shadow video records keyed by the file path are cleared only when
		// the MediaStore row was actually removed; the log line above runs either way.
		if (deleteCount > 0) {
			GroupBucketHelper.deleteGroupMemberShips(mApplication.getContentResolver(),
			    		filePath);
			List<String> paths = new ArrayList<String>(1);
			paths.add(filePath);
			GroupBucketHelper.batchDeleteShadowVideoShips(mApplication.getContentResolver(),
			      		paths);
		}
	}

	@Override
	public Uri getContentUri() {
		Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
	}

	@Override
	public Uri getPlayUri() {
		return getContentUri();
	}

	@Override
	public int getMediaType() {
		return 4;
	}

	@Override
	public int getSupportedOperations() {
		return 68741;
	}

	/**
	 * Adds the formatted duration under key 8 only when it is positive. Location is read only when
	 * the path ends in lowercase "mp4", so ".MP4" is skipped, and it is added under key 4 only
	 * when isValidLocation accepts it.
	 */
	@Override
	public MediaDetails getDetails() {
		MediaDetails details = super.getDetails();
		if (durationInSec > 0) {
			details.addDetail(8,
			     GalleryUtils.formatDuration(mApplication.getAndroidContext(), durationInSec));
		}
		if (filePath != null && filePath.endsWith("mp4")) { // only for mp4 video
			float[] latlng = new float[2];
			GalleryUtils.getLocationFromMp4(getContentUri(), latlng);
			if (GalleryUtils.isValidLocation(latlng[0], latlng[1])) { // Valid
				details.addDetail(4, new double[] {
				    latlng[0], latlng[1]
				});
			}
		}
		return details;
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
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Id 0 gives ITEM_PATH itself; any other id is appended directly, so 7 gives
	 * "/local/video/item7" with no separator.
	 */
	public static Path getItemPath(int id) {
		if (id != 0) {
			return Path.fromString("/local/video/item" + id);
		}
		return ITEM_PATH;
	}

	 public void setMult(int id) {
        mult = id;
    }
    
    public int getMult() {
        return mult;
    }
}
