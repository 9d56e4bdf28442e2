/*
 * Gathers the table, view and column name strings for the cloud album sync storage, so queries use
 * constants instead of literals. Column groups are interfaces that extend one another, so each row
 * type inherits shared columns such as _id, account and cloud_id. An interface that inherits
 * BaseColumns along several paths still sees a single set of those constants.
 */
package com.syteza.cloudservice.sync.dao;

public class CloudAlbumContract {
    /**
     * Declared outside the nested interfaces, so it is referred to as
     * CloudAlbumContract.THUMBNAIL_TYPE.
     */
    public static final String THUMBNAIL_TYPE = "thumbnail_type";
    /**
     * The VIEW_ prefix exists only in the constant names; the strings are what SQL sees, so
     * VIEW_IMAGES is images.
     */
    public interface Tables {
        public static final String ACCOUNTS = "accounts";
        public static final String FILES = "files";
        public static final String ALBUMS = "albums";
        public static final String THUMBNAILS = "thumbnails";
        public static final String RECYCLE ="recycle";
        public static final String RECYCLE_THUMBNAILS ="recycle_thumbnails";
        public static final String VIEW_IMAGES = "images";
        public static final String VIEW_VIDEOS = "videos";
        public static final String VIEW_ALBUMS = "view_videos";
        public static final String VIEW_RECYCLE ="view_recycle";
        public static final String VIEW_MEDIA ="media";
        public static final String FILE_PATH = "file_path";
        public static final String RECYCLE_FILE_PATH = "recycle_file_path";
    }

    public interface BaseColumns {
        public static final String ID = "_id";
        public static final String ACCOUNT = "account";
        public static final String CLOUD_ID = "cloud_id";
    }

    /**
     * Generic sync slots that image rows receive through ImageColumns.
     */
    public interface SyncColumns {
        public static final String SYNC1 ="sync1";
        public static final String SYNC2 ="sync2";
        public static final String SYNC3 ="sync3";
        public static final String SYNC4 ="sync4";
    }

    public interface AccountColumns extends BaseColumns{
        public static final String ACCOUNT_TYPE = "account_type";
        public static final String ACCOUNT_NAME = "account_name";
        public static final String CLEAN_UP ="clean_up";
    }

    public interface AlbumColumns extends BaseColumns{
        public static final String ALBUM_NAME ="album_name";
        public static final String COUNT ="count";
        public static final String DELETED ="deleted";
    }

    /**
     * PATH is the _data column and FILE_ID is the image_id column; FilePathColumns reuses both
     * strings and adds json_key.
     */
    public interface ThumbnailColumns extends BaseColumns{
        public static final String PATH ="_data";
        public static final String FILE_ID = "image_id";
        public static final String WIDTH ="width";
        public static final String HEIGHT ="height";
    }

    /**
     * Adds nothing, so recycle thumbnail rows use the same column names as ThumbnailColumns.
     */
    public interface RecycleThumbnailColumns extends ThumbnailColumns{}

    public interface FilePathColumns extends BaseColumns{
        public static final String PATH ="_data";
        public static final String FILE_ID = "image_id";
        public static final String JSON_KEY = "json_key";
    }

    /**
     * Also inherits the account columns, so an image row can carry account_type, account_name and
     * clean_up alongside the sync slots.
     */
    public interface ImageColumns extends BaseColumns,SyncColumns,AccountColumns{
        public static final String TITLE ="title";
        public static final String CHECKSUM ="origin";
        public static final String _CHECKSUM ="compressd";
        public static final String SIZE ="_size";
        public static final String SUPPORT_RANGE ="supportRange";
        public static final String DOWN_URL ="downurl";
        /**
         * An alias, not a separate column: THUMBNAIL and DOWN_URL both name downurl.
         */
        public static final String THUMBNAIL = DOWN_URL;
        public static final String URI ="url";
        public static final String SOURCE ="source";
        public static final String CACHE_KEY ="cache_key";
        public static final String THUMB200="thumb200";
        public static final String ALBUM_ID ="album_id";
        /**
         * Holds the same string, album_name, as AlbumColumns.ALBUM_NAME.
         */
        public static final String ALBUM_NAME ="album_name";
        public static final String ALBUM_CLOUD_ID ="album_cloud_id";
        public static final String ISCOVER ="isCover";
        public static final String COVERORDER="cover_order";
        public static final String DELETED="deleted";
        public static final String WIDTH="width";
        public static final String HEIGHT="height";
        public static final String MIME_TYPE ="mime_type";
        public static final String ORIGINAL_TIME ="original_time";
        public static final String UPDATE_TIME ="update_time";
        public static final String BACKUP_TIME ="backup_time";
    }

    /**
     * Empty, so video rows use exactly the image column names.
     */
    public interface VideoColumns extends ImageColumns{
        
    }

    public interface RecycleColumns extends BaseColumns{
        /**
         * Recycle rows keep their title in a column called name, unlike title in ImageColumns,
         * while CHECKSUM, SIZE and MIME_TYPE use the same strings as the image columns.
         */
        public static final String TITLE ="name";
        public static final String DELETED ="deleted";
        public static final String CHECKSUM ="origin";
        public static final String SIZE ="_size";
        public static final String MIME_TYPE ="mime_type";
        public static final String DELETE_TIME ="deleted_time";
        public static final String REMAIN_DAYS ="remain_days";
    }

}
