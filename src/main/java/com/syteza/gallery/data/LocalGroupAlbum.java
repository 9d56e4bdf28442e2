/*
 * Presents one gallery group as a MediaSet. It pages membership rows by group id, optionally
 * keeping only images or only video types, and looks up each row's file path in the MediaStore
 * image and video tables to build MediaItem objects in membership order. Item counts are cached
 * per kind until reload() sees the change notifier dirty. The system id parsed at construction
 * chooses the display name, the album-kind predicates and how delete() behaves. delete() can
 * remove media rows, then always removes the group row and its folder directory, and turns off
 * auto sync for user-created albums.
 */
package com.syteza.gallery.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalGroupAlbum extends MediaSet {
	private static final String TAG = "LocalGroupAlbum";
	private static final String[] COUNT_PROJECTION = { "_id" };
	private static final String[] TITLE_PROJECTION = { "title" };
	/**
	 * Each cached count holds INVALID_COUNT until its query succeeds, and reload() resets it when
	 * the notifier is dirty.
	 */
	private int mCachedCount = INVALID_COUNT;
	private int mCachedImageCount = INVALID_COUNT;
	private int mCachedVideoCount = INVALID_COUNT;
	private int mCachedFolderCount = INVALID_COUNT;
	/**
	 * -1 can never be a cursor row count, so it safely marks a count as not yet queried.
	 */
	private static final int INVALID_COUNT = -1;

	private HashMap<Integer, MediaItem> mMediaItemCache = new HashMap<Integer, MediaItem>();
	private final GalleryApp mApplication;
	private final ContentResolver mResolver;
	private final int mGroupId;
	private final String mName;
	// -1 marks a user-created album; other values identify system albums
	private int mSystemId;
	private final int mType;

	private final ChangeNotifier mNotifier;
	private String mWhereClause;
	/**
	 * The same URI is watched by mNotifier, so membership changes are what mark this album dirty.
	 */
	private final Uri mGroupMemerShipsBaseUri = GalleryContract.GroupMemberShips.CONTENT_URI;
	private final Uri mGroupsUri = GalleryContract.Groups.CONTENT_URI;
	private int trashFileCount = 0;

	public int getTrashFileCount() {
		return trashFileCount;
	}

	public void setTrashFileCount(int trashFileCount) {
		this.trashFileCount = trashFileCount;
	}

	/**
	 * The name is looked up from the group id, and the null system id leaves mSystemId at -1, so
	 * albums made this way are treated as user-created.
	 */
	public LocalGroupAlbum(Path path, GalleryApp application, int groupId, int type) {
		this(path, application, groupId, type, BucketHelper.getBucketName(application.getContentResolver(), groupId),
				null);
	}

	/**
	 * A non-empty systemId must be numeric, because Integer.valueOf throws on anything else; a
	 * null or empty one keeps -1.
	 */
	public LocalGroupAlbum(Path path, GalleryApp application, int groupId, int type, String name, String systemId) {
		super(path, nextVersionNumber());
		mApplication = application;
		mResolver = application.getContentResolver();
		mGroupId = groupId;
		mName = name;
		mType = type;
		mSystemId = -1;
		if (!TextUtils.isEmpty(systemId)) {
			mSystemId = Integer.valueOf(systemId);
		}
		// This must run after mType is assigned, because the clause shape depends on it.
		createWhereClause();

		mNotifier = new ChangeNotifier(this, mGroupMemerShipsBaseUri, application);
	}

	/**
	 * The number of ? placeholders built here must equal the length of createSelectionArg() for
	 * the same mType: type 2 uses 2 values, type 4 uses 9 (the group id plus eight types), and any
	 * other type uses only the group id, with no type filter.
	 */
	private void createWhereClause() {
		mWhereClause = "group_id = ?";
		switch (mType) {
		case 2: // images only
			mWhereClause += (" AND type = ?");
			break;
		case 4: // videos only
			mWhereClause += (" AND type in (?,?,?,?,?,?,?,?)");
			break;
		default:
			break;
		}

	}

	private String[] createSelectionArg() {
		switch (mType) {
		case 2:
			return new String[] { String.valueOf(mGroupId), String.valueOf(mType) };
		// For group 7 this gives {"7","4","6","8","10","11","18","19","13"}, matching the nine
		// placeholders in the where clause.
		case 4:
			// all video media types
			return new String[] { String.valueOf(mGroupId), String.valueOf(4),
					String.valueOf(6),
					String.valueOf(8),
					String.valueOf(10),
					String.valueOf(11),
					String.valueOf(18),
					String.valueOf(19), String.valueOf(13) };
		default:
			return new String[] { String.valueOf(mGroupId) };
		}
	}

	/**
	 * The column order must stay in step with the three index constants below.
	 */
	private static final String[] GRROUPMEMBERSHIPS_PROJECTION = {
			"_id",
			"path",
			"type" };
	private static final int MEDIA_ID_COLUMN_INDEX = 0;
	private static final int PATH_COLUMN_INDEX = 1;
	private static final int MEDIA_TYPE_COLUMN_INDEX = 2;

	/**
	 * Pages are requested through a "limit" query parameter written as "start,count"; for start 20
	 * and count 10 that is "20,10", with rows ordered by _id descending. Ordering comes from the
	 * LinkedHashMap keyed by path: each membership path is first put with null, and a later put of
	 * the same key replaces the value without moving it. Paths with no matching MediaStore row
	 * keep their null value, and those nulls are returned in the list. A path that occurs twice
	 * collapses to one entry at its first position.
	 */
	@Override
	public ArrayList<MediaItem> getMediaItem(int start, int count) {
		final ArrayList<MediaItem> list = new ArrayList<MediaItem>();

		Log.w(TAG, "getMediaItem, query start: " + start + "  count =" + count);
		Map<String, MediaItem> map = new LinkedHashMap<String, MediaItem>();
		String limact = start + "," + count;
		Uri uri = mGroupMemerShipsBaseUri.buildUpon().appendQueryParameter("limit", limact).build();

		Cursor cursor = mResolver.query(uri, GRROUPMEMBERSHIPS_PROJECTION, mWhereClause, createSelectionArg(),
				"_id DESC");
		if (cursor == null) {
			Log.w(TAG, "getMediaItem, query fail: " + mGroupMemerShipsBaseUri);
			return list;
		}
		// An empty result closes the cursor before returning, because the finally block below is
		// never reached on this path.
		if (cursor.getCount() <= 0) {
			Log.w(TAG, "getMediaItem, query count = 0 : " + mGroupMemerShipsBaseUri);
			cursor.close();
			return list;
		}
		ArrayList<String> images = new ArrayList<String>();
		ArrayList<String> videos = new ArrayList<String>();

		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(PATH_COLUMN_INDEX);
				int type = cursor.getInt(MEDIA_TYPE_COLUMN_INDEX);
				// placeholder keeps the membership order until the item is loaded
				map.put(path, null);

				// Type 2 is collected for the image lookup and video types for the video lookup; a
				// row of any other type stays in the map only as a null placeholder.
				if (type == 2) {
					images.add(path);
				} else if (MediaObject.isVideoType(type)) {
					videos.add(path);
					Log.w(TAG, "getMediaItem,query path =" + path);
				}

			}
			Log.w(TAG, "getMediaItem,gallery   query total =" + cursor.getCount());

		} finally {
			cursor.close();
		}

		// Builds a filter of the form "_data in (...)" from the collected paths, so each
		// MediaStore table is queried once for the whole page.
		StringBuilder bbimages = null;
		if (images.size() > 0) {
			bbimages = new StringBuilder();
			bbimages.append(MediaStore.Images.Media.DATA);
			bbimages.append(" in (");
			GroupBucketHelper.appendStrings(bbimages, images);
			bbimages.append(")");
		}

		StringBuilder bbvideos = null;
		if (videos.size() > 0) {
			bbvideos = new StringBuilder();
			bbvideos.append(MediaStore.Video.Media.DATA);
			bbvideos.append(" in (");
			GroupBucketHelper.appendStrings(bbvideos, videos);
			bbvideos.append(")");
		}

		DataManager dataManager = mApplication.getDataManager();

		if (images.size() > 0) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// Called before each blocking provider query so that it never runs on the render
			// thread.
			GalleryUtils.assertNotInRenderThread();
			cursor = mResolver.query(uri, LocalImage.PROJECTION, bbimages != null ? bbimages.toString() : null, null,
					null);

			if (cursor == null) {
				Log.w(TAG, "getMediaItem, query image fail: " + uri);
			} else {
				try {
					while (cursor.moveToNext()) {
						int id = cursor.getInt(0);
						MediaItem item = loadOrUpdateItem(LocalImage.ITEM_PATH.getChild(id), cursor, dataManager,
								mApplication, true);
						// The key is the item's own file path; if it differs from the membership
						// path string, LinkedHashMap appends a new entry at the end and the
						// placeholder stays null.
						map.put(item.getFilePath(), item);

					}
				} finally {
					cursor.close();
				}
			}
		}

		if (videos.size() > 0) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			GalleryUtils.assertNotInRenderThread();
			cursor = mResolver.query(uri, LocalVideo.PROJECTION, bbvideos != null ? bbvideos.toString() : null, null,
					null);

			if (cursor == null) {
				Log.w(TAG, "getMediaItem, query video fail: " + uri);
			} else {
				try {
					while (cursor.moveToNext()) {
						int id = cursor.getInt(0);
						// This value is only used in the log line below; the item is built from
						// the cursor row itself.
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						Path p = LocalVideo.ITEM_PATH.getChild(id);
						Log.w(TAG, "getMediaItem, path: " + path + " id = " + id);
						MediaItem item = loadOrUpdateItem(p, cursor, dataManager, mApplication, false);
						map.put(item.getFilePath(), item);
					}

					Log.w(TAG, "getMediaItem,system provider query total =" + cursor.getCount());

				} finally {
					cursor.close();
				}
			}
		}
		list.addAll(map.values());
		return list;

	}

	/**
	 * Returns the cached item updated from the cursor, or creates a new one
	 * from the cursor if none is cached.
	 */
	private static MediaItem loadOrUpdateItem(Path path, Cursor cursor, DataManager dataManager, GalleryApp app,
			boolean isImage) {
		synchronized (DataManager.LOCK) {
			LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);
			if (item == null) {
				if (isImage) {
					Log.d("kugoubug", "2");
					item = new LocalImage(path, app, cursor);
				} else {

					// Column 8 of the video cursor is used as the _data value for the shadow
					// lookup.
					String filePath = cursor.getString(8);
					Path shadowpath = path;
					ContentResolver resolver = app.getContentResolver();
					Cursor cursor2 = resolver.query(GalleryContract.ShadowVideoShips.CONTENT_URI,
							GalleryContract.ShadowVideoShips.PROJECTIONS, "_data=? ",
							new String[] { filePath }, null);
					if (cursor2 == null || cursor2.moveToFirst() == false) {
						// no shadow record: treat as a normal video
						item = null;

					} else {
						// Shadow types 8, 10, 11, 18, 19 and 13 each pick their own class, and the
						// same values appear in the video type filters. Any other shadow type,
						// type 6 included, becomes a LocalVideoCamera.
						int type = cursor2.getInt(2);
						switch (type) {
						case 8:
							item = new LocalVideoHighSpeed(shadowpath, app, cursor);
							break;
						case 10:
							item = new LocalVideoLowSpeed(shadowpath, app, cursor);
							break;
						case 11:
							item = new LocalVideoShotVideo(shadowpath, app, cursor);
							break;
						case 18:
							item = new LocalWeixinVideo(shadowpath, app, cursor);
							break;

						case 19:
							item = new LocalVideoScreenRecord(shadowpath, app, cursor);
							break;
						case 13:
							item = new LocalVideoHDR(shadowpath, app, cursor);
							break;
						default:
							item = new LocalVideoCamera(shadowpath, app, cursor);
							break;
						}

					}

					if (cursor2 != null) {
						cursor2.close();
					}
					// Reached when there is no shadow row or the shadow query returned null.
					if(item == null){
						item = new LocalVideo(path, app, cursor);
					}
				}
			} else {
				// A cached object is reused and only refreshed from the current row, so callers
				// keep the same instance for a path.
				item.updateContent(cursor);
			}
			return item;
		}

	}

	/**
	 * A null cursor returns 0 without storing it, so the next call queries again instead of
	 * caching a failure.
	 */
	@Override
	public int getMediaItemCount() {
		if (mCachedCount == INVALID_COUNT) {
			Cursor cursor = mResolver.query(mGroupMemerShipsBaseUri, COUNT_PROJECTION, mWhereClause,
					createSelectionArg(), null);
			if (cursor == null) {
				Log.w(TAG, "getMediaItemCount, query fail");
				return 0;
			}
			try {
				mCachedCount = cursor.getCount();
			} finally {
				cursor.close();
			}
		}
		return mCachedCount;
	}

	@Override
	public String getName() {
		return getLocalizedName(mApplication.getResources(), mSystemId, mName);
	}

	/**
	 * The version only advances when the notifier reports a change, so callers that compare
	 * versions can skip reloading when it is unchanged.
	 */
	@Override
	public long reload() {
		if (mNotifier.isDirty()) {
			mDataVersion = nextVersionNumber();
			mCachedCount = INVALID_COUNT;
			mCachedImageCount = INVALID_COUNT;
			mCachedVideoCount = INVALID_COUNT;
			mCachedFolderCount = INVALID_COUNT;
			if (mMediaItemCache != null)
				mMediaItemCache.clear();
		}
		return mDataVersion;
	}

	/**
	 * For pano (4) and self (3) albums, the MediaStore image rows whose _data matches a member
	 * path are deleted first. The paths are escaped and comma-joined; the trailing comma is then
	 * removed and ")" added, and the delete runs only if at least one row was seen. An exception
	 * in that phase is logged, and the group itself is still deleted afterwards.
	 */
	@Override
	public void delete() {
		GalleryUtils.assertNotInRenderThread();
		if (isPanoAlbum() || isSelfAlbum()) {
			Cursor cursor = null;
			try {
				cursor = mResolver.query(mGroupMemerShipsBaseUri, GRROUPMEMBERSHIPS_PROJECTION, mWhereClause,
						createSelectionArg(), null);
				StringBuilder selectionBuilder = new StringBuilder();
				selectionBuilder.append(MediaStore.Images.Media.DATA + " in (");
				if (cursor != null) {
					boolean haveTargetItem = false;
					while (cursor.moveToNext()) {
						DatabaseUtils.appendEscapedSQLString(selectionBuilder, cursor.getString(PATH_COLUMN_INDEX));
						selectionBuilder.append(",");
						haveTargetItem = true;
					}
					if (haveTargetItem) {
						selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
						selectionBuilder.append(")");
						Uri delUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						int count = mResolver.delete(delUri, selectionBuilder.toString(), null);
						Log.i(TAG, "delete " + count + " item ");
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "delete " + mName + " Album exception ", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// The group row, the folder directory and the auto-sync setting are handled for every
		// album kind, not only the two above.
		mResolver.delete(ContentUris.withAppendedId(mGroupsUri, mGroupId), null, null);
		GroupUtils.deleteGroupFolderDirectoryiByName(mResolver, mName);
		// mSystemId is -1 only when no system id was given, which marks a user-created album.
		if (mSystemId == -1) {
			Log.e(TAG, "custom album deleted :" + mName + "  set auto sync off");
			mApplication.getCloudManager().setAlbumAutoSync(mName, GroupUtils.GROUP_PATH + mName,
					false);
		}
	}

	@Override
	public boolean isVideoAlbum() {
		return mSystemId == 2;
	}

	@Override
	public boolean isPanoAlbum() {
		return mSystemId == 4;
	}

	@Override
	public boolean isFavoriteAlbum() {
		return mSystemId == 1;
	}

	@Override
	public boolean isSelfAlbum() {
		return mSystemId == 3;
	}

	/**
	 * Ids 1, 2, 3, 4 and 8 count here; 5, 6, 7 and 9 get localized names in getLocalizedName but
	 * are not reported as system group albums.
	 */
	@Override
	public boolean isSystemGroupAlbum() {
		return mSystemId == 2 || mSystemId == 4 || mSystemId == 1 || mSystemId == 3 || mSystemId == 8;
	}

	@Override
	public int getSystemId() {
		return mSystemId;
	}

	/**
	 * Returns the display name for a system album, or the stored title for a
	 * user-created one.
	 */
	public String getLocalizedName(Resources res, int systemId, String defaultName) {
		if (systemId == 3) {
			return res.getString(R.string.folder_selfgraph);
		} else if (systemId == 4) {
			return res.getString(R.string.folder_pano);
		} else if (systemId == 2) {
			return res.getString(R.string.folder_video);
		}
		else if (systemId == 1) {
			return res.getString(R.string.folder_favorite);
		} else if (systemId == 5) {
			return res.getString(R.string.folder_cloudsync);
		} else if (systemId == 6) {
			return mApplication.getResources().getString(R.string.folder_more);
		} else if (systemId == 7) {
			return res.getString(R.string.tab_photos);
		} else if (systemId == 8) { 
			return res.getString(R.string.folder_video);
		}else if (systemId == 9) {
			return res.getString(R.string.trash_title);
		}else {
			return getFolderNameInTable();
		}
	}

	/**
	 * When the query matches several rows, the loop keeps the last title. It returns null when no
	 * row matches or the query fails.
	 */
	public String getFolderNameInTable() {
		Cursor cursor = mResolver.query(mGroupsUri, TITLE_PROJECTION, "_id = ?",
				new String[] { String.valueOf(mGroupId) }, null);
		if (cursor == null) {
			return null;
		}
		String result = null;
		while (cursor.moveToNext()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * After a rename, getName for a user album reads the new title through getFolderNameInTable,
	 * while mName keeps the constructor value used by delete().
	 */
	public void renameFolderName(String new_title) {
		ContentValues values = new ContentValues();
		values.put("title", new_title);
		mResolver.update(mGroupsUri, values, "_id = ?", new String[] { String.valueOf(mGroupId) });
	}

	@Override
	public MediaItem getCoverMediaItem() {
		ArrayList<MediaItem> items = getMediaItem(0, 1);
		if (items.size() > 0) {
			return items.get(0);
		} else {
			// When the album is empty, a single "empty" placeholder path is shared, and the object
			// already held by the DataManager is reused if present.
			Path pathEmpty = LocalImage.ITEM_PATH.getChild("empty");
			DataManager dataManager = mApplication.getDataManager();
			MediaItem itemEmpty = null;
			itemEmpty = (MediaItem) dataManager.peekMediaObject(pathEmpty);
			if (itemEmpty == null) {
				itemEmpty = new LocalEmptyMediaItem(pathEmpty);
			}
			return itemEmpty;
		}
	}

	@Override
	public int getBucketId() {
		return mGroupId;
	}

	@Override
	public int getImageItemCount() {
		// This always filters on type 2, whatever mType is, so it counts all images in the group
		// even for a video-only album.
		if (mCachedImageCount == INVALID_COUNT) {
			String whereClause = "group_id = ?" + " AND "
					+ "type" + " = ?";
			String[] selectionArgs = new String[] { String.valueOf(mGroupId), String.valueOf(2) };
			Cursor cursor = mResolver.query(mGroupMemerShipsBaseUri, COUNT_PROJECTION, whereClause, selectionArgs, null);
			if (cursor == null) {
				Log.w(TAG, "getMediaItemCount, query fail");
				return 0;
			}
			try {
				mCachedImageCount = cursor.getCount();
			} finally {
				cursor.close();
			}
		}
		return mCachedImageCount;
	}

	@Override
	public int getVideoItemCount() {
		if (mCachedVideoCount == INVALID_COUNT) {
			// Counts the types 4, 6, 8, 10, 11, 18, 19 and 13; the eight placeholders must match the
			// eight type values after the group id.
			String whereClause = "group_id = ?" + " AND "
					+ "type" + " in (?,?,?,?,?,?,?,?)";

			String[] selectionArgs = new String[] { String.valueOf(mGroupId), String.valueOf(4),
					String.valueOf(6),
					String.valueOf(8),
					String.valueOf(10),
					String.valueOf(11),

					String.valueOf(18),
					String.valueOf(19),
					String.valueOf(13) };
			Cursor cursor = mResolver.query(mGroupMemerShipsBaseUri, COUNT_PROJECTION, whereClause, selectionArgs, null);
			if (cursor == null) {
				return 0;
			}
			try {
				mCachedVideoCount = cursor.getCount();
			} finally {
				cursor.close();
			}
		}
		Log.w(TAG, "getVideoItemCount, mCachedVideoCount =" + mCachedVideoCount);
		return mCachedVideoCount;
	}

	@Override
	public int getSupportedOperations() {
		return 1;
	}

	@Override
	public boolean isGroupAlbum() {
		return true;
	}
}
