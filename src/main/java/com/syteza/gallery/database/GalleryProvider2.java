/*
 * Routes each content URI to an integer code with a UriMatcher, and every insert, update, delete,
 * query and getType call switches on that code to a small table-specific helper. A membership
 * insert that carries a system_id goes through systemGroupTrigger. It creates the matching
 * read-only system group on first use, and for some media types it also writes video_edit and
 * shadow-video rows before the membership row itself. Queries are built with SQLiteQueryBuilder
 * and one projection map per table, with an optional "limit" taken from the URI's query string.
 * Two query codes return cursors that do not come from this provider's database. The insert
 * helpers that copy caller values share the mValues scratch object.
 */
package com.syteza.gallery.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.data.LocalVideo;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Content provider for the "com.syteza.gallery.provider" authority. Inserts, updates and deletes
 * arrive through the *InTransaction hooks and write through mDb, while query reads from the
 * helper's readable database. Every cursor built here watches AUTHORITY_URI, and notifyChange
 * below notifies that same URI.
 */
public class GalleryProvider2 extends GallerySQLiteContentProvider {
    private static final String TAG = "GalleryProvider2";

    /**
     * Maps paths under the provider authority to the codes below; "#" matches a numeric segment
     * and "*" matches any text segment. Codes not listed in a given switch fall to its default: a
     * 0 or null result, or an IllegalArgumentException from query.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final int GROUPS = 10000;
	private static final int GROUPS_ID = 10001;
	private static final int GROUPS_VISIBLE = 10002;
	private static final int GROUPS_VISIBLE_ID = 10003;
	private static final int GROUPS_PHOTO = 10006;

    private static final int GROUPMEMBERSHIPS = 20000;
    private static final int PHOTO_GROUPMEMBERSHIPS = 20001;

    private static final int WHITES = 30000;
    private static final int WHITES_ID = 30001;

    private static final int FACE_DETECT = 40000;

    private static final int VIDEO_EDIT = 60000;

    private static final int CALCULATESIZE = 90001;
    private static final int TRASH_FILES = 90002;
    private static final int TRASH_FILES_ID = 90003;

    private static final int GROUP_NAME_MEMBERS_FILTER = 10005;

    private static final int SHADOWVIDEOSHIPS = 90000;
    private static final int CS_BEST_SELECT = 50000;
    private static final int VIDEO_BEST_SELECT = 70000;

    private static final int LOCAL_ALBUM_AND_PATH = 90100;
    private static final int ALBUM_AUTO_SYNC_CHANGED = 90200;

    private static final int GROUPMEMBERSHIPS_PHOTOS = 20002;

	static {

		// Not every registered code is handled by every operation. For example,
		// GROUP_NAME_MEMBERS_FILTER has only an empty insert case and makes query throw.
		sUriMatcher.addURI("com.syteza.gallery.provider", "groups", GROUPS);
		sUriMatcher.addURI("com.syteza.gallery.provider", "groups/#", GROUPS_ID);
		sUriMatcher.addURI("com.syteza.gallery.provider", "groups/group_id/#/membersfilter/*", GROUP_NAME_MEMBERS_FILTER);
		sUriMatcher.addURI("com.syteza.gallery.provider", "groups_visible", GROUPS_VISIBLE);
		sUriMatcher.addURI("com.syteza.gallery.provider", "groups_visible/#", GROUPS_VISIBLE_ID);
		sUriMatcher.addURI("com.syteza.gallery.provider", "groups_photo/#", GROUPS_PHOTO);

        sUriMatcher.addURI("com.syteza.gallery.provider", "groupmemberships/", GROUPMEMBERSHIPS);
        sUriMatcher.addURI("com.syteza.gallery.provider", "groupmemberships/#/*", PHOTO_GROUPMEMBERSHIPS);
        sUriMatcher.addURI("com.syteza.gallery.provider", "groupmemberships/photos", GROUPMEMBERSHIPS_PHOTOS);
        sUriMatcher.addURI("com.syteza.gallery.provider", "whites", WHITES);
        sUriMatcher.addURI("com.syteza.gallery.provider", "whites/#", WHITES_ID);

        sUriMatcher.addURI("com.syteza.gallery.provider", "facedetect", FACE_DETECT);

        sUriMatcher.addURI("com.syteza.gallery.provider", "csbestselect", CS_BEST_SELECT);
        sUriMatcher.addURI("com.syteza.gallery.provider", "video_edit", VIDEO_EDIT);
        sUriMatcher.addURI("com.syteza.gallery.provider", "video_best_select", VIDEO_BEST_SELECT);

        sUriMatcher.addURI("com.syteza.gallery.provider", GalleryContract.ShadowVideoShips.TABLE_NAME, SHADOWVIDEOSHIPS);

        sUriMatcher.addURI("com.syteza.gallery.provider", "calculate/#", CALCULATESIZE);
        sUriMatcher.addURI("com.syteza.gallery.provider", "trash_files", TRASH_FILES);
        sUriMatcher.addURI("com.syteza.gallery.provider", "trash_files/#",TRASH_FILES_ID);

        sUriMatcher.addURI("com.syteza.gallery.provider", "local_album_and_path", LOCAL_ALBUM_AND_PATH);
        sUriMatcher.addURI("com.syteza.gallery.provider", "album_auto_sync_changed_uri", ALBUM_AUTO_SYNC_CHANGED);
	}

    /**
     * Projection maps for SQLiteQueryBuilder. A requested column missing from a map is rejected by
     * the builder, and a null projection selects every mapped column. Each map here is the
     * identity for its table's columns.
     */
    private static final HashMap<String, String> sGroupsProjectionMap;
    static {
    	sGroupsProjectionMap = new HashMap<String, String>();
    	sGroupsProjectionMap.put("_id", "_id");
    	sGroupsProjectionMap.put("title", "title");
    	sGroupsProjectionMap.put("title_res", "title_res");
    	sGroupsProjectionMap.put("notes", "notes");
    	sGroupsProjectionMap.put("system_id", "system_id");
    	sGroupsProjectionMap.put("group_visible", "group_visible");
    	sGroupsProjectionMap.put("group_is_read_only", "group_is_read_only");
        sGroupsProjectionMap.put("is_white","is_white");
    }

    private static final HashMap<String, String> sGroupMemberShipsProjectionMap;
    static {
        sGroupMemberShipsProjectionMap = new HashMap<String, String>();
        sGroupMemberShipsProjectionMap.put("_id", "_id");
        sGroupMemberShipsProjectionMap.put("media_id", "media_id");
        sGroupMemberShipsProjectionMap.put("path", "path");
        sGroupMemberShipsProjectionMap.put("group_id", "group_id");
        sGroupMemberShipsProjectionMap.put("type", "type");
    }

    private static final HashMap<String, String> sWhitesProjectionMap;
    static {
        sWhitesProjectionMap = new HashMap<String, String>();
        sWhitesProjectionMap.put("_id", "_id");
        sWhitesProjectionMap.put("bucket_id", "bucket_id");
        sWhitesProjectionMap.put("bucket_name", "bucket_name");
        sWhitesProjectionMap.put("display_name", "display_name");
        sWhitesProjectionMap.put("path", "path");
        sWhitesProjectionMap.put("read_only", "read_only");
        sWhitesProjectionMap.put("is_exist", "is_exist");
        sWhitesProjectionMap.put("is_white", "is_white");
        sWhitesProjectionMap.put("from_lesafe", "from_lesafe");
    }

    private static final HashMap<String, String> mFaceDetectProjectionMap;
    static {
        mFaceDetectProjectionMap = new HashMap<String, String>();
        mFaceDetectProjectionMap.put("_id", "_id");
        mFaceDetectProjectionMap.put("image_item_key", "image_item_key");
    }

    private static final HashMap<String, String> mCsBestSelectProjectionMap;
    static {
        mCsBestSelectProjectionMap = new HashMap<String, String>();
        mCsBestSelectProjectionMap.put("_id", "_id");
        mCsBestSelectProjectionMap.put("items_path", "items_path");
        mCsBestSelectProjectionMap.put("best_choice", "best_choice");
    }

    private static final HashMap<String, String> mVideoEditMap;
    static {
        mVideoEditMap = new HashMap<String, String>();
        mVideoEditMap.put("_id","_id");
        mVideoEditMap.put("_data", "_data");
        mVideoEditMap.put("media_type", "media_type");
        mVideoEditMap.put("key", "key");
        mVideoEditMap.put("mult", "mult");
        mVideoEditMap.put("startUs", "startUs");
        mVideoEditMap.put("endUs", "endUs");
        mVideoEditMap.put("param1", "param1");
        mVideoEditMap.put("param2", "param2");
        mVideoEditMap.put("param3", "param3");
    }

    private static final HashMap<String, String> mVideBestSelectMap;
    static {
        mVideBestSelectMap = new HashMap<String, String>();
        mVideBestSelectMap.put("_id","_id");
        mVideBestSelectMap.put("_data", "_data");
        mVideBestSelectMap.put("media_type", "media_type");
        mVideBestSelectMap.put("key", "key");
        mVideBestSelectMap.put("frame_info", "frame_info");
        mVideBestSelectMap.put("param1", "param1");
        mVideBestSelectMap.put("param2", "param2");
        mVideBestSelectMap.put("param3", "param3");
    }

    private static final HashMap<String, String> mShadowVideoShipsMap;
    static {
        mShadowVideoShipsMap = new HashMap<String, String>();
        mShadowVideoShipsMap.put("_id","_id");
        mShadowVideoShipsMap.put("_data", "_data");
        mShadowVideoShipsMap.put("media_type", "media_type");
        mShadowVideoShipsMap.put("size", "size");
        mShadowVideoShipsMap.put("modify_data", "modify_data");
    }

    private static final HashMap<String, String> mTrashFilesMap;
    static {
        mTrashFilesMap = new HashMap<String, String>();
        mTrashFilesMap.put("_id","_id");
        mTrashFilesMap.put("title", "title");
        mTrashFilesMap.put("old_full_path", "old_full_path");
        mTrashFilesMap.put("old_relative_path", "old_relative_path");
        mTrashFilesMap.put("is_cloud_file", "is_cloud_file");
        mTrashFilesMap.put("downloaded_cloud_origin_file", "downloaded_cloud_origin_file");
        mTrashFilesMap.put("cloud_file_unique_id", "cloud_file_unique_id");
        mTrashFilesMap.put("delete_time_stamp", "delete_time_stamp");
        mTrashFilesMap.put("is_continuous_image", "is_continuous_image");
        mTrashFilesMap.put("continuous_image_folder_name", "continuous_image_folder_name");
        mTrashFilesMap.put("media_file_width", "media_file_width");
        mTrashFilesMap.put("media_file_height", "media_file_height");
        mTrashFilesMap.put("media_file_rotation", "media_file_rotation");
    }

    /**
     * Set by initialize() and read by query(), which takes its readable database from this helper.
     */
    private GalleryDatabaseHelper mDbHelper;
    /**
     * Scratch values shared by insertGroup, insertTrashFiles, insertWhite and the ContentValues
     * form of insertGroupMemberShip. Each one clears it before copying the caller's values in, so
     * keys from an earlier insert do not carry into the next.
     */
    private ContentValues mValues = new ContentValues();

    @Override
    public boolean onCreate() {
    	super.onCreate();
    	Log.d(TAG,"onCreate!!");
        // A RuntimeException while opening the database is logged and reported as false, so the
        // provider starts without a database instead of crashing.
        try
        {
            return initialize();
        } catch (RuntimeException e)
        {
            Log.e(TAG, "Cannot start provider", e);
            return false;
        }
    }

    private boolean initialize()
    {
    	Log.d(TAG, "initialize");
    	// The cast holds because getDatabaseHelper(Context) below always builds a
    	// GalleryDatabaseHelper.
    	mDbHelper = (GalleryDatabaseHelper) getDatabaseHelper();
    	// Opens the writable database once into mDb, a field this class inherits. Every
    	// *InTransaction helper writes through it, so it must be set before any insert, update or
    	// delete arrives.
    	mDb = mDbHelper.getWritableDatabase();
    	return true;
    }

    @Override
    protected GalleryDatabaseHelper getDatabaseHelper(Context context) {
        return new GalleryDatabaseHelper(context);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
    	// Each case stores a row id in id. Matched URIs with empty cases and unmatched URIs leave
    	// it at 0, so the caller gets null instead of a URI.
    	Log.d(TAG,"insertInTransaction, uri = "+uri);
    	long id = 0;
    	final int match = sUriMatcher.match(uri);
        switch (match)
        {
            case GROUPS: {
                id = insertGroup(values);
            }
            break;
            case GROUPS_ID: {
            }
            break;
            case GROUP_NAME_MEMBERS_FILTER: {
            }
            break;
            case PHOTO_GROUPMEMBERSHIPS: {
            }
            break;
            case GROUPMEMBERSHIPS: {
                // With a system_id, only 1, 2 and 3 are accepted; any other value returns null
                // before anything is written. Without one, the checks are skipped and
                // systemGroupTrigger returns -1.
                Integer systemId = values.getAsInteger("system_id");
                 if(systemId!=null) {
                    // system group 4 (panorama) takes no memberships
                    if( (systemId == 4) ) {
                        return null;
                    } else if( systemId != 1
                            && systemId != 3
                            && systemId != 2) {
                        Log.e(TAG,"invalid systemId");
                        return null;
                    }
                }
                Log.d(TAG,"values "+values);
                id = systemGroupTrigger(uri,values);

                // A result of zero or less hands the caller's own values to the plain membership
                // insert. That happens on -1 when no system_id was given, and on 0 when the
                // membership already exists or was not added.
                if(id<=0) {
                    id = insertGroupMemberShip(uri,values);
                }
            }
            break;
            case WHITES : {
                id = insertWhite(values);
            }
            break;
            case FACE_DETECT : {
                insertFaceDetect(values);
            }
            break;
            case GROUPS_PHOTO : {
            }
            break;
            case CS_BEST_SELECT : {
                id = insertCsBestSelect(values);
            }
            break;
            case VIDEO_EDIT : {
                id = insertVideoEdit(values);
            }
            break;
            case TRASH_FILES : {
                id = insertTrashFiles(values);
            }
            break;
            case VIDEO_BEST_SELECT :{
                id = insertVideoBestSelect(values);
            }
            break;
        }

        // SQLiteDatabase.insert returns -1 on failure, so both failure and "nothing inserted" give
        // null. A positive id is appended to the request URI, e.g. groups plus 12 gives groups/12.
        if (id <= 0) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Looks up the group row whose system_id equals the given one, creating it if absent, and then
     * adds the membership for the path. Returns -1 only when no system_id is present; otherwise it
     * returns the membership id, which is 0 when the row was skipped or already existed.
     */
    private long systemGroupTrigger(Uri uri, ContentValues values) {
        Integer systemId = values.getAsInteger("system_id");
        if(systemId == null) {
            return -1;
        }
        long groupId = -1;
        // Goes through this provider's own query on the groups view, so the lookup sees the same
        // rows a client would. Only the first match's _id is used.
        Cursor cursor = query(GalleryContract.Groups.CONTENT_URI,new String[]{"_id"},
                "system_id=?",new String[]{String.valueOf(systemId)},null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                groupId = cursor.getLong(0);
            }
            cursor.close();
        }
        String title = getSystemGroupName(systemId);
        String path = values.getAsString("path");
        // The values must carry "type"; a missing one unboxes null and throws.
        int mediaType = values.getAsInteger("type");
        // For type 19 the media_id is resolved to a MediaObject only to log whether it exists; the
        // result changes nothing that follows.
        if (mediaType == 19) {
            Log.d(TAG,"insert screenRecord video ");
            if(values.containsKey("media_id")) {
                int mediaId = values.getAsInteger("media_id");
                MediaObject mediaObject = LocalVideo.ITEM_PATH.getChild(mediaId).getObject();
                if(mediaObject != null) {
                    Log.d(TAG,"video obj exist");
                }
            }
        }
        // Converts the incoming mult for the video_edit row: 4 becomes 1, any other value is
        // halved with integer division. For example, 8 gives 4, 2 gives 1 and 3 gives 1. Without a
        // mult key it stays 0.
        int mult = 0;
        if(values.containsKey("mult")) {
            mult = values.getAsInteger("mult");
            if (mult != 4) {
                mult = mult/ 2;
            } else {
                mult = 1;
            }
        }

        // A groupId of 0 or less means no row matched, so a new read-only group is inserted with
        // the name from getSystemGroupName.
        if(groupId > 0) {
            Log.d(TAG,"group exist groupId = "+groupId
                    +", systemId = "+systemId
                    +", title = "+title
                    + " media_type = "+mediaType
                    + ", not need insert system group.");
        } else {
            groupId = insertSystemGroup(title,systemId);
            Log.d(TAG,"group not exist create new groupId = "+groupId
                    +", systemId = "+systemId
                    +", title = "+title
                    + " media_type = "+mediaType
                    + ", need insert system group.");
        }
        // Type 10 also gets a video_edit row for the path, with startUs and endUs set to -1 and
        // the converted mult. This row is written whether or not the membership insert that
        // follows adds anything.
        if (mediaType == 10) {
            ContentValues videoEditValues = new ContentValues();
            videoEditValues.put("_data", path);
            videoEditValues.put("startUs", -1);
            videoEditValues.put("endUs", -1);
            videoEditValues.put("mult", mult);
            videoEditValues.put("media_type", mediaType);
            insertVideoEdit(videoEditValues);
        }

        // The returned membership id comes from the five-argument overload, which may also add a
        // shadow-video row.
        return insertGroupMemberShip(uri,path,groupId,mediaType,systemId);
    }

    /**
     * System groups are always created with group_is_read_only set to 1. A systemId outside 1 to 4
     * gets a null title.
     */
    private long insertSystemGroup(String title, int systemId) {
        ContentValues values = new ContentValues();
        values.put("title",title);
        values.put("system_id",systemId);
        values.put("group_is_read_only",1);
        return insertGroup(values);
    }

    private long insertGroup(ContentValues values) {
	    // Copies into the shared scratch values before inserting, so the caller's object is never
	    // handed to the database call itself.
	    mValues.clear();
	    mValues.putAll(values);
	    long groupId = mDb.insert("groups",
	    		"_id", mValues);
        Log.d(TAG,"insertGroup, groupId = "+groupId);
    	return groupId;
    }

    /**
     * Returns the new trash_files row id, or -1 when SQLiteDatabase.insert fails.
     */
    private long insertTrashFiles(ContentValues values) {
        mValues.clear();
        mValues.putAll(values);
        long Id = mDb.insert("trash_files","_id",mValues);
        Log.d(TAG,"insertTrash, Id = "+Id);
        return Id;
    }

    /**
     * Returns the new whites row id, or -1 when SQLiteDatabase.insert fails.
     */
    private long insertWhite(ContentValues values) {
        mValues.clear();
        mValues.putAll(values);
        long whiteId = mDb.insert("whites",
                "_id", mValues);
        Log.d(TAG,"insertWhite, whiteId = "+whiteId);
        return whiteId;
    }

    /**
     * Builds the membership from path, group and type. For video types it also adds a shadow row
     * when none with the same _data exists. The membership id is returned whether or not a shadow
     * insert is attempted.
     */
    private long insertGroupMemberShip(Uri uri, String path,long groupId,int type,int systemId) {
	    // The row is built only from path, group_id and type; no other caller keys reach it.
	    ContentValues values = new ContentValues();
	    values.put("path",path);
	    values.put("group_id",groupId);
	    values.put("type",type);
        long id = 0;
        // types 18 and 19 are not added to system group 2
	    if ((type != 18
		   && type != 19)
		  ||
		  (type == 18
			 || type == 19)
			 && systemId != 2) {
		  id = insertGroupMemberShip(uri, values);
	    }
        // The shadow check runs for every video type, even when the membership was skipped by the
        // condition above.
        if (MediaObject.isVideoType(type)) {
            Cursor cursor = null;
            int count = 0;
            try {
                // Queries through the ContentResolver, so the lookup goes through the shadow-ships
                // query route. If the lookup throws, count stays 0 and the insert below is still
                // attempted.
                cursor = getContext().getContentResolver().query(GalleryContract.ShadowVideoShips.CONTENT_URI,
                        GalleryContract.ShadowVideoShips.PROJECTIONS, "_data=? ", new String[]{path},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getCount();
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "insertGroupMemberShip: " + e);
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Only a path with no existing shadow row gets one, which keeps a single shadow row
            // per _data value.
            if (count <= 0) {
                insertShadowVideoShips(path,type);
            }
        }

        return id;
	}

    /**
     * Returns 0, without writing anything, for a null or empty path, a missing group_id, or a
     * membership that already exists. Otherwise it returns the id from SQLiteDatabase.insert.
     */
    private long insertGroupMemberShip(Uri uri, ContentValues values) {
	    String path = values.getAsString("path");
    	if(path==null || TextUtils.isEmpty(path)) {
    		Log.d(TAG,"insertGroupMemberShip, path = "+path);
    		return 0;
    	}
    	Long groupId = values.getAsLong("group_id");
    	if(groupId==null) {
    		Log.d(TAG,"insertGroupMemberShip, group_id = null!!");
    		return 0;
    	}
        // Duplicates are judged on the (path, group_id) pair only. For example, "/a.jpg" in group
        // 3 is refused a second time, but the same path may join group 5.
        StringBuilder where = new StringBuilder();
        where.append("path")
                .append("=?").append(" AND ")
                .append("group_id")
                .append("=?");
        // The uri here is the memberships URI, so this goes through query()'s GROUPMEMBERSHIPS
        // branch and reads the memberships view. The cursor is closed on both paths before
        // returning.
        Cursor cursor = query(uri, new String[]{"_id"},where.toString(),
                new String[]{path,String.valueOf(groupId)},null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                cursor.close();
                return 0;
            } else {
                cursor.close();
            }
        }
    	mValues.clear();
    	mValues.putAll(values);
    	long id = mDb.insert("groupmemberships",
    			"_id", mValues);
    	Log.d(TAG,"insertGroupMemberShip, id = "+id);
    	return id;
    }

    /**
     * Writes the caller's values directly, without the scratch copy. The new id is only logged,
     * not returned.
     */
    private void insertFaceDetect(ContentValues values) {
        long id = mDb.insert("facedetect", "_id", values);
        Log.i(TAG,"insertFaceDetect,id = "+id);
    }

    private long insertCsBestSelect(ContentValues values) {
        long id = mDb.insert("csbestselect", "_id", values);
        Log.d(TAG,"insertCsBestSelect,id = "+id);
        return id;
    }

    private long insertVideoEdit(ContentValues values) {
        long id = mDb.insert("video_edit", "_id", values);
        Log.d(TAG,"videoEdit id = "+id);
        return id;
    }

    private long insertVideoBestSelect(ContentValues values) {
        long id = mDb.insert("video_best_select", "_id", values);
        Log.d(TAG,"videoBestSelect id = "+id);
        return id;
    }

    /**
     * Records the file's byte length and last-modified time in milliseconds. A path that is not a
     * regular file on disk, such as a missing file or a directory, writes nothing and returns -1.
     */
    private long insertShadowVideoShips(String path,int mediaType) {
        long id = -1;
        File file = new File(path);
        if (file.isFile()) {
            long size = file.length();
            long modifyData = file.lastModified();
            ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("media_type", mediaType);
            values.put("size", size);
            values.put("modify_data", modifyData);
            id = mDb.insert(GalleryDatabaseHelper.Tables.SHADOW_VIDOESHIPS, "_id", values);
        }
        return id;
    }

    /**
     * Dispatches to one update helper per table and returns the number of rows changed. Unmatched
     * codes return 0.
     */
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	Log.d(TAG,"updateInTransaction, uri = "+uri);
        final int match = sUriMatcher.match(uri);
        switch (match)
        {
            case GROUPS:
            	return updateGroup(values, selection, selectionArgs);
            case GROUPMEMBERSHIPS:
                return updateGroupmemberships(values, selection, selectionArgs);
            case WHITES:
                return updateWhite(values, selection, selectionArgs);
            case WHITES_ID : {
                long whiteId = ContentUris.parseId(uri);
                // The id from the path is written into the clause as a literal, so selectionArgs
                // bind only the caller's placeholders. For example, whites/7 with "is_exist=?"
                // becomes "_id = 7 AND is_exist=?".
                StringBuilder where = new StringBuilder("_id = " + whiteId);
                if (!TextUtils.isEmpty(selection)) {
                    where.append(" AND ").append(selection);
                }
                return updateWhite(values, where.toString(), selectionArgs);
            }
            case VIDEO_EDIT : {
               return updateVideEdit(values,selection,selectionArgs);
            }
            case VIDEO_BEST_SELECT : {
                return updateVideBestSelect(values,selection,selectionArgs);
            }
            case TRASH_FILES : {
                return updateTrashFiles(values,selection,selectionArgs);
            }
            // Writes nothing and notifies observers of this exact URI. It then falls into default,
            // so the call returns 0.
            case ALBUM_AUTO_SYNC_CHANGED:
                getContext().getContentResolver().notifyChange(uri,
                        null);
            default:
            	break;
        }

        return 0;
    }

    /**
     * The helpers from here on pass the caller's selection and arguments unchanged to
     * SQLiteDatabase.update and return its changed-row count.
     */
    private int updateTrashFiles(ContentValues values, String selection, String[] selectionArgs) {
        int rows = mDb.update("trash_files", values, selection, selectionArgs);
        return rows;
    }

    private int updateGroup(ContentValues values, String selection, String[] selectionArgs) {
    	int rows = mDb.update("groups", values, selection, selectionArgs);
    	return rows;
    }

    private int updateGroupmemberships(ContentValues values, String selection, String[] selectionArgs) {
        int rows = mDb.update("groupmemberships", values, selection, selectionArgs);
        return rows;
    }

    private int updateWhite(ContentValues values, String selection, String[] selectionArgs) {
        int rows = mDb.update("whites", values, selection, selectionArgs);
        return rows;
    }

    private int updateVideEdit(ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("video_edit", values, selection, selectionArgs);
    }

    private int updateVideBestSelect(ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("video_best_select", values, selection, selectionArgs);
    }

    /**
     * Only the listed codes delete anything; every other URI returns 0. Only GROUPS_ID affects a
     * second table, by removing that group's memberships.
     */
    @Override
    protected int deleteInTransaction(Uri uri, String selection,
    		String[] selectionArgs) {
    	Log.d(TAG,"deleteInTransaction, uri = "+uri);
    	int rows = 0;
        final int match = sUriMatcher.match(uri);
        switch (match)
        {
        	// The group's system_id is read first through query(), whose GROUPS_ID branch binds
        	// the id from the path. A group whose system_id makes isReadOnlyGroup true is refused
        	// with 0 and left in place.
        	case GROUPS_ID: {
        	    long groupId = ContentUris.parseId(uri);
                String systemId = null;
                Cursor cursor = query(uri,new String[]{"system_id"},null,null,null);
                if(cursor!=null) {
                    if(cursor.moveToFirst()) {
                        systemId = cursor.getString(0);
                    }
                    cursor.close();
                }
                // A row without a system_id, or a URI whose id matches no row, leaves systemId
                // null and goes on to the delete.
                if(systemId!=null &&
                        isReadOnlyGroup(Integer.valueOf(systemId))) {
                    return 0;
                }
        		// As in the whites update, the id is a literal. For example, groups/9 with
        		// "title=?" becomes "_id = 9 AND title=?", with selectionArgs bound only to the
        		// caller's part.
        		StringBuilder where = new StringBuilder("_id = " + groupId);
        		if(!TextUtils.isEmpty(selection)) {
	        		where.append(" AND ");
	        		where.append(selection);
        		}
        		return deleteGroup(groupId,where.toString(),selectionArgs);
        	}
            case GROUPMEMBERSHIPS: {
                return deleteGroupMemberShip(selection,selectionArgs);
            }
            case WHITES: {
                return deleteWhite(selection,selectionArgs);
            }
            case VIDEO_EDIT : {
                return deleteVideoEdit(selection,selectionArgs);
            }
            case VIDEO_BEST_SELECT : {
                return deleteVideoBestSelect(selection,selectionArgs);
            }
            case SHADOWVIDEOSHIPS :
                return deleteShadowVideoShip(selection, selectionArgs);
            case TRASH_FILES :{
                return deleteTrashFile(selection,selectionArgs);
            }

            default:
            	break;
        }
        return rows;
    }

    private int deleteTrashFile(String selection, String[] selectionArgs) {
        int count = mDb.delete(
                "trash_files",
                selection,
                selectionArgs
        );
        return count;
    }

    /**
     * Memberships are removed only when at least one group row was deleted, so a refused or
     * unmatched delete leaves them untouched. The returned count covers group rows only.
     */
    private int deleteGroup(long groupId,String selection, String[] selectionArgs) {
        int rows = mDb.delete(
                "groups",
                selection,
                selectionArgs
        );
        if(rows > 0) {
            // the memberships clause has no placeholders, so no arguments are bound
            mDb.delete(
                    "groupmemberships",
                    "group_id = "+groupId,
                    null
            );
        }

        return rows;
    }

    /**
     * This and the following delete helpers pass the caller's selection unchanged and return
     * SQLiteDatabase.delete's row count. A null selection removes every row in the table.
     */
    private int deleteGroupMemberShip(String selection, String[] selectionArgs) {
        int rows = mDb.delete(
                "groupmemberships",
                selection,
                selectionArgs
        );

        return rows;
    }

    private int deleteWhite(String selection, String[] selectionArgs) {
        int rows = mDb.delete(
                "whites",
                selection,
                selectionArgs
        );
        return rows;
    }

    private int deleteVideoEdit(String selection,String[] selectionArgs) {
        return  mDb.delete("video_edit",selection,selectionArgs);
    }

    private int deleteVideoBestSelect(String selection,String[] selectionArgs) {
        return  mDb.delete("video_best_select",selection,selectionArgs);
    }

    private int deleteShadowVideoShip(String selection, String[] selectionArgs) {
        return  mDb.delete(GalleryDatabaseHelper.Tables.SHADOW_VIDOESHIPS, selection,selectionArgs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {
    	// Reads use the helper's readable database, not mDb. Cursors built through the query
    	// builder get the authority notification in the private query below.
    	Log.d(TAG,"query, uri = "+uri);

        final SQLiteDatabase db = mDbHelper.getReadableDatabase();

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Parsed before the switch, so the limit applies to every database-backed branch; the two
        // branches that return early ignore it.
        final String limit = getLimit(uri);

        final int match = sUriMatcher.match(uri);
        String [] groupId;
        switch (match) {
        	case GROUPS:
        		qb.setDistinct(false);
        		qb.setTables(mDbHelper.getGroupView());
        		qb.setProjectionMap(sGroupsProjectionMap);
        		break;
        	case GROUPS_ID :
        		qb.setDistinct(false);
        		qb.setTables(mDbHelper.getGroupView());
        		qb.setProjectionMap(sGroupsProjectionMap);
                // SQLiteQueryBuilder puts the appendWhere clause ahead of the caller's selection,
                // so the path id must be the first bound argument. For example, groups/5 with
                // "title=?" and ["A"] becomes "_id=? AND (title=?)" with ["5", "A"].
                groupId = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                selectionArgs = groupId;
        		qb.appendWhere("_id=?");
        		break;

            case GROUPS_VISIBLE:
                qb.setDistinct(false);
                qb.setTables(mDbHelper.getGroupView());
                qb.setProjectionMap(sGroupsProjectionMap);
                break;
            case GROUPS_VISIBLE_ID :
                qb.setDistinct(false);
                qb.setTables(mDbHelper.getGroupView());
                qb.setProjectionMap(sGroupsProjectionMap);
                groupId = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                selectionArgs = groupId;
                qb.appendWhere("_id=?");
                break;
            case GROUPMEMBERSHIPS :
            	qb.setDistinct(false);
                qb.setTables(mDbHelper.getGroupMemberShipsView());
                qb.setProjectionMap(sGroupMemberShipsProjectionMap);
                break;

            case GROUPMEMBERSHIPS_PHOTOS:
                // This branch differs from GROUPMEMBERSHIPS only by DISTINCT, which drops rows
                // that are identical across the projected columns.
                qb.setDistinct(true);
                qb.setTables(mDbHelper.getGroupMemberShipsView());
                qb.setProjectionMap(sGroupMemberShipsProjectionMap);
                break;

            case WHITES:
                qb.setDistinct(false);
                qb.setTables(mDbHelper.getWhitesView());
                qb.setProjectionMap(sWhitesProjectionMap);
                break;
            case FACE_DETECT :
                qb.setTables("facedetect");
                qb.setProjectionMap(mFaceDetectProjectionMap);
                break;
            case CS_BEST_SELECT:
                qb.setDistinct(true);
                qb.setTables("csbestselect");
                qb.setProjectionMap(mCsBestSelectProjectionMap);
                break;
            case VIDEO_EDIT:
                qb.setDistinct(true);
                qb.setTables("video_edit");
                qb.setProjectionMap(mVideoEditMap);
                break;
            case VIDEO_BEST_SELECT:
                qb.setDistinct(true);
                qb.setTables("video_best_select");
                qb.setProjectionMap(mVideBestSelectMap);
                break;
            case SHADOWVIDEOSHIPS :
                qb.setDistinct(true);
                qb.setTables(GalleryDatabaseHelper.Tables.SHADOW_VIDOESHIPS);
                qb.setProjectionMap(mShadowVideoShipsMap);
                break;
            case CALCULATESIZE:
                // The number in the path is used as a MediaStore images bucket_id, and only images
                // with a positive _size are returned. This cursor comes straight from the
                // ContentResolver, without the AUTHORITY_URI notification that the private query
                // sets.
                long count = ContentUris.parseId(uri);
                return getContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"_size"},
                        "bucket_id = ? and _size >0 ",
                        new String[]{String.valueOf(count)},
                        null);
            case TRASH_FILES:
                qb.setDistinct(true);
                qb.setTables("trash_files");
                qb.setProjectionMap(mTrashFilesMap);
                break;
            case TRASH_FILES_ID :
                qb.setDistinct(true);
                qb.setTables("trash_files");
                qb.setProjectionMap(mTrashFilesMap);
                groupId = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                selectionArgs = groupId;
                qb.appendWhere("_id=?");
                break;
            case LOCAL_ALBUM_AND_PATH:
                // This cursor is built by CloudUtils and is returned without this provider's
                // notification URI.
                return CloudUtils.getAlbumAndPathForSetting(getContext());
        	default:
                throw new IllegalArgumentException(
                        mDbHelper.exceptionMessage(uri));
        }

        // groupBy is always null from this entry point; having is always null inside the private
        // query.
        return query(db, qb,projection, selection, selectionArgs,
        		sortOrder,null, limit);
    }

    /**
     * Puts the value from the URI ahead of any caller arguments to match the appendWhere order.
     * For example, null gives ["5"] and ["A", "B"] gives ["5", "A", "B"].
     */
    private String[] insertSelectionArg(String[] selectionArgs,String insert) {
        String[] result;
        if (selectionArgs == null) {
            result = new String[] {insert};
        } else {
            result = new String[selectionArgs.length+1];
            result[0] = insert;
            System.arraycopy(selectionArgs,0,result,1,selectionArgs.length);
        }
        return result;
    }

	private Cursor query(SQLiteDatabase db, SQLiteQueryBuilder qb,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder, String groupBy, String limit) {
        // An SQLException is logged and yields null instead of propagating to the caller. Any
        // cursor that is built is registered on AUTHORITY_URI, so a notifyChange on that URI
        // reaches its observers.
        Cursor c = null;
        try {
	        c = qb.query(db, projection, selection, selectionArgs,
	        		groupBy, null, sortOrder, limit);
        } catch(SQLException e) {
            Log.e(TAG, "query, selection = "+ selection
            		+", cursor = "+c);
        	Log.e(TAG, "query, e = "+ e);
        }
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(),
                    GalleryContract.AUTHORITY_URI);
        }
        return c;
	}

    /**
     * Returns the validated "limit" text, or null when it is absent or not accepted, which means
     * no LIMIT.
     */
    private String getLimit(Uri uri) {
        String limitParam = getQueryParameter(uri,"limit");
        if (limitParam == null) {
            return null;
        }
        // accept a comma-separated list of non-negative integers as is, otherwise require a
        // non-negative integer
        try {
            // Every comma-separated part must parse as a non-negative int for the text to be
            // returned unchanged. For example, "10,20" passes as is, while "10,-2" fails here and
            // then fails the single-int parse below, giving null.
            String[] parts = limitParam.split(",");
            if (parts != null && parts.length > 0) {
                boolean isValid = true;
                for (String part : parts) {
                    try {
                        if (Integer.parseInt(part) < 0) {
                            isValid = false;
                            break;
                        }
                    } catch (Exception e) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    return limitParam;
                }
            }
            // A single value reaches here only after the check above has failed, so it returns
            // null. For example, "-1" logs a warning and returns null, and "abc" throws
            // NumberFormatException and returns null.
            int l = Integer.parseInt(limitParam);
            if (l < 0) {
                Log.w(TAG, "Invalid limit parameter: " + limitParam);
                return null;
            }
            return String.valueOf(l);
        } catch (NumberFormatException ex) {
            Log.w(TAG, "Invalid limit parameter: " + limitParam);
            return null;
        }
    }

    /**
     * Scans the encoded query string for the parameter name followed directly by '=', and returns
     * the decoded text up to the next '&' or the end. Returns null when there is no query string,
     * no such occurrence, or the name ends the string.
     */
    static String getQueryParameter(Uri uri,String parameter) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }

        int queryLength = query.length();
        int parameterLength = parameter.length();

        String value;
        int index = 0;
        // An occurrence not followed by '=' is skipped, and the search resumes just past it. For
        // example, in "a=1&limit=20" the name is found at index 4, and index 9 lands on '='.
        do {
            index = query.indexOf(parameter, index);
            if (index == -1) {
                return null;
            }
            index += parameterLength;
            if (queryLength == index) {
                return null;
            }
        } while (query.charAt(index) != '=');

        // Steps past '=' so the value starts on the next character; continuing the example, the
        // value is "20".
        index++;

        int ampIndex = query.indexOf('&', index);

        if (ampIndex == -1) {
            value = query.substring(index);
        } else {
            value = query.substring(index, ampIndex);
        }
        // Uri.decode turns percent-escapes in the raw value back into characters before it is
        // validated.
        return Uri.decode(value);
    }


    /**
     * Only four codes report a MIME type; every other URI, including the id and view routes,
     * returns null.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match)
        {
            case GROUPS: {
                return "vnd.android.cursor.dir/group";
            }
            case GROUPMEMBERSHIPS : {
                return "vnd.android.cursor.dir/groupmemberships";
            }
            case WHITES : {
                return "vnd.android.cursor.dir/whites";
            }
            case FACE_DETECT : {
                return "vnd.android.cursor.dir/facedetect";
            }
        }
        return null;
    }

    /**
     * The no-argument hook calls the overload below with syncToNetwork set to false.
     */
    @Override
    protected void notifyChange() {
    	notifyChange(false);
    }

	/**
	 * Notifies AUTHORITY_URI, the same URI every builder-made cursor is registered on, so their
	 * observers learn of any write.
	 */
	protected void notifyChange(boolean syncToNetwork) {
		getContext().getContentResolver().notifyChange(
				GalleryContract.AUTHORITY_URI, null, syncToNetwork);
	}

	/**
	 * Titles for new system groups, keyed by system_id; any other id yields null.
	 */
	private String getSystemGroupName(int systemId) {
	    switch (systemId) {
            case 1:
                return "Favorite";
            case 4:
                return "Pano";
            case 3:
                return "Self";
            case 2:
                return "Video";
        }
        return null;
    }

    /**
     * Called from deleteInTransaction with a group row's system_id, despite the parameter name.
     * Only the value 1 counts as read-only here.
     */
    private boolean isReadOnlyGroup(long groupId) {
	    if(groupId== 1) {
	        return true;
        }
        return false;
    }

}
