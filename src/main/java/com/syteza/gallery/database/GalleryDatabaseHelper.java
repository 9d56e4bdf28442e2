/*
 * Creates the app's SQLite database with its nine tables on first open and names them through
 * Tables; these names match the path segments of the CONTENT_URIs in GalleryContract. The get*View
 * methods return the bare table names, so queries on groups, memberships and whites go straight to
 * the tables.
 */
package com.syteza.gallery.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Creates the tables that GalleryProvider2 serves. The column sets follow the provider's
 * projection maps.
 */
public class GalleryDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "gallery.db";
    /**
     * SQLiteOpenHelper calls onCreate only for a new database file and onUpgrade when a stored
     * file has a lower version than this, so schema changes for an existing database go through
     * onUpgrade, not onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * SHADOW_VIDOESHIPS also serves as GalleryContract.ShadowVideoShips.TABLE_NAME and thus as its
     * URI segment; most other names are repeated as literals in GalleryContract's CONTENT_URIs, so
     * a rename must change both places.
     */
    public interface Tables {
        String GROUPS = "groups";
        String GROUPMEMBERSHIPS = "groupmemberships";
        String WHITES = "whites";
        String FACE_DETECT = "facedetect";
        String CS_BEST_SELECT = "csbestselect";
        String VIDEO_EDIT = "video_edit";
        String VIDEO_BEST_SELECT = "video_best_select";
        String SHADOW_VIDOESHIPS = "shadowvideoships";
        String TRASH_FILES = "trash_files";
    }

    public GalleryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table has an autoincrement _id; flags are INTEGER 0 or 1 with NOT NULL defaults,
        // so a group inserted without them is visible (group_visible 1), not read-only and not
        // white.
        db.execSQL("CREATE TABLE " + Tables.GROUPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "title_res INTEGER,"
                + "notes TEXT,"
                + "system_id INTEGER,"
                + "group_visible INTEGER NOT NULL DEFAULT 1,"
                + "group_is_read_only INTEGER NOT NULL DEFAULT 0,"
                + "is_white INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + Tables.GROUPMEMBERSHIPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "media_id INTEGER,"
                + "path TEXT,"
                + "group_id INTEGER,"
                + "type INTEGER)");
        db.execSQL("CREATE TABLE " + Tables.WHITES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "bucket_id INTEGER,"
                + "bucket_name TEXT,"
                + "display_name TEXT,"
                + "path TEXT,"
                + "read_only INTEGER NOT NULL DEFAULT 0,"
                + "is_exist INTEGER NOT NULL DEFAULT 1,"
                + "is_white INTEGER NOT NULL DEFAULT 0,"
                + "from_lesafe INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + Tables.FACE_DETECT + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "image_item_key TEXT)");
        db.execSQL("CREATE TABLE " + Tables.CS_BEST_SELECT + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "items_path TEXT,"
                + "best_choice INTEGER)");
        db.execSQL("CREATE TABLE " + Tables.VIDEO_EDIT + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_data TEXT,"
                + "media_type INTEGER,"
                + "key INTEGER,"
                + "mult INTEGER,"
                + "startUs INTEGER,"
                + "endUs INTEGER,"
                + "param1 TEXT,"
                + "param2 TEXT,"
                + "param3 TEXT)");
        db.execSQL("CREATE TABLE " + Tables.VIDEO_BEST_SELECT + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_data TEXT,"
                + "media_type INTEGER,"
                + "key INTEGER,"
                + "frame_info TEXT,"
                + "param1 TEXT,"
                + "param2 TEXT,"
                + "param3 TEXT)");
        // Column order matches GalleryContract.ShadowVideoShips.PROJECTIONS, whose index 2 is
        // media_type, the kind that callers read.
        db.execSQL("CREATE TABLE " + Tables.SHADOW_VIDOESHIPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_data TEXT,"
                + "media_type INTEGER,"
                + "size INTEGER,"
                + "modify_data INTEGER)");
        // Trash rows keep the old full and relative paths and, for continuous shots, the folder
        // name inside the trash directory; delete_time_stamp is stored as TEXT, not INTEGER.
        db.execSQL("CREATE TABLE " + Tables.TRASH_FILES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "old_full_path TEXT,"
                + "old_relative_path TEXT,"
                + "is_cloud_file INTEGER NOT NULL DEFAULT 0,"
                + "downloaded_cloud_origin_file INTEGER NOT NULL DEFAULT 0,"
                + "cloud_file_unique_id TEXT,"
                + "delete_time_stamp TEXT,"
                + "is_continuous_image INTEGER NOT NULL DEFAULT 0,"
                + "continuous_image_folder_name TEXT,"
                + "media_file_width INTEGER,"
                + "media_file_height INTEGER,"
                + "media_file_rotation INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists so far.
    }

    /**
     * Returns the table itself, so callers query it as if it were a view.
     */
    public String getGroupView() {
        return Tables.GROUPS;
    }

    public String getGroupMemberShipsView() {
        return Tables.GROUPMEMBERSHIPS;
    }

    public String getWhitesView() {
        return Tables.WHITES;
    }

    public String exceptionMessage(Uri uri) {
        return "Unknown URI " + uri;
    }
}
