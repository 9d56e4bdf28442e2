package com.syteza.gallery.database;

import android.net.Uri;
import android.os.Environment;

/**
 * The names under which GalleryProvider2 serves the app's own tables. Every CONTENT_URI below
 * lives under AUTHORITY_URI, so one notification on AUTHORITY_URI reaches all of them.
 */
public final class GalleryContract {
    public static final String AUTHORITY = "com.syteza.gallery.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private GalleryContract() {
    }

    /** Group albums: the system groups (system_id 1 to 4) and the user's own groups. */
    public static final class Groups {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "groups");
    }

    /** One row per (path, group_id): a file shown in a group album. */
    public static final class GroupMemberShips {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "groupmemberships");
    }

    /** Buckets shown or hidden by the user. */
    public static final class Whites {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "whites");
    }

    /** Keys of the micro thumbnails whose face detection is done. */
    public static final class FaceDetect {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "facedetect");
        public static final String[] PROJECTIONS = {"_id", "image_item_key"};
    }

    /** The chosen item of a continuous shot. */
    public static final class CsBestSelect {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "csbestselect");
    }

    /** Best frames picked from a video. */
    public static final class VideoBestSelect {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "video_best_select");
    }

    /**
     * The special kind (slow motion, HDR, screen record...) of a video file. Callers read the
     * kind from column 2 of PROJECTIONS.
     */
    public static final class ShadowVideoShips {
        public static final String TABLE_NAME = GalleryDatabaseHelper.Tables.SHADOW_VIDOESHIPS;
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        public static final String[] PROJECTIONS = {"_id", "_data", "media_type", "size", "modify_data"};
    }

    /** Files moved to the trash, local or cloud. */
    public static final class TrashFiles {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "trash_files");
        /** Where the app keeps its own trash copies; continuous shots get a folder inside it. */
        public static final String TRASH_DIRECTORY_PATH =
                Environment.getExternalStorageDirectory() + "/.gallery_trash/";
    }
}
