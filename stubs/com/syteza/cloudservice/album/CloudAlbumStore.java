// Stands in for the storage of the vendor cloud service (com.syteza.cloudservice): the "cloud" is a
// local folder (the app's private dir "cloudservice") holding cloud.db (albums, media records, the
// recycle bin as media with deleted=1, the sync switches and the quota) and the stored originals and
// thumbnails. One local account; it is signed out until setSignedIn(true) (the service does that
// at creation when the system property cloud.signedin is true, or on login).
package com.syteza.cloudservice.album;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import com.syteza.cloudservice.sync.dao.CloudAlbumContract.AlbumColumns;
import com.syteza.cloudservice.sync.dao.CloudAlbumContract.ImageColumns;
import com.syteza.cloudservice.sync.dao.CloudAlbumContract.RecycleColumns;
import com.syteza.cloudservice.sync.dao.CloudAlbumContract.Tables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CloudAlbumStore {
    // the album columns of the store's own: the album's sync switch and its local folder
    static final String AUTO_SYNC = "auto_sync";
    static final String LOCAL_PATH = "local_path";
    static final String KEY_AUTO_SYNC = "auto_sync";
    static final String KEY_WLAN_ONLY = "wlan_only";
    private static final String KEY_TOTAL_SPACE = "total_space";
    private static final long DEFAULT_TOTAL_SPACE = 5L << 30;
    // days a photo stays in the recycle bin
    static final int RECYCLE_KEEP_DAYS = 30;
    // longest side of each thumbnail type (ThumbnailType ordinals: 0 the original, 1 larger,
    // 2 middle, 3 smaller)
    private static final int[] THUMBNAIL_SIZES = {0, 512, 256, 128};
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "mkv", "webm", "mov", "avi", "ts"};
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "dng"};

    private static final Map<File, CloudAlbumStore> sStores = new HashMap<File, CloudAlbumStore>();

    private final Context mContext;
    private final File mDir;
    private final SQLiteDatabase mDb;
    private volatile boolean mSignedIn;
    // set by the provider when it is registered; changes are announced under it
    private volatile String mAuthority;

    /**
     * One store per folder: each app data dir (each test) keeps its own, so work still running
     * for an earlier one doesn't close the current one.
     */
    public static synchronized CloudAlbumStore get(Context context) {
        Context app = context.getApplicationContext();
        File dir = app.getDir("cloudservice", Context.MODE_PRIVATE);
        CloudAlbumStore store = sStores.get(dir);
        if (store == null) {
            store = new CloudAlbumStore(app, dir);
            sStores.put(dir, store);
        }
        return store;
    }

    private CloudAlbumStore(Context context, File dir) {
        mContext = context;
        mDir = dir;
        new File(dir, "originals").mkdirs();
        new File(dir, "thumbnails").mkdirs();
        mDb = SQLiteDatabase.openOrCreateDatabase(new File(dir, "cloud.db"), null);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ALBUMS + " ("
                + AlbumColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AlbumColumns.CLOUD_ID + " INTEGER, "
                + AlbumColumns.ALBUM_NAME + " TEXT UNIQUE, "
                + AlbumColumns.COUNT + " INTEGER DEFAULT 0, "
                + AUTO_SYNC + " INTEGER DEFAULT 0, "
                + LOCAL_PATH + " TEXT)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.FILES + " ("
                + ImageColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ImageColumns.CLOUD_ID + " INTEGER, "
                + ImageColumns.TITLE + " TEXT, "
                + ImageColumns.MIME_TYPE + " INTEGER, "
                + ImageColumns.ALBUM_ID + " INTEGER, "
                + ImageColumns.ALBUM_NAME + " TEXT, "
                + ImageColumns.ALBUM_CLOUD_ID + " INTEGER, "
                + ImageColumns.SIZE + " INTEGER, "
                + ImageColumns.WIDTH + " INTEGER, "
                + ImageColumns.HEIGHT + " INTEGER, "
                + ImageColumns.ORIGINAL_TIME + " INTEGER, "
                + ImageColumns.BACKUP_TIME + " INTEGER, "
                + ImageColumns.DELETED + " INTEGER DEFAULT 0, "
                + RecycleColumns.DELETE_TIME + " INTEGER)");
        mDb.execSQL("CREATE VIEW IF NOT EXISTS " + Tables.VIEW_MEDIA + " AS SELECT * FROM "
                + Tables.FILES + " WHERE " + ImageColumns.DELETED + "=0");
        // remain_days counts down from RECYCLE_KEEP_DAYS by whole days since deletion
        mDb.execSQL("CREATE VIEW IF NOT EXISTS " + Tables.VIEW_RECYCLE + " AS SELECT "
                + ImageColumns.ID + ", " + ImageColumns.CLOUD_ID + ", "
                + ImageColumns.TITLE + " AS " + RecycleColumns.TITLE + ", "
                + "0 AS " + RecycleColumns.DELETED + ", " + ImageColumns.SIZE + ", "
                + ImageColumns.MIME_TYPE + ", " + ImageColumns.ALBUM_NAME + ", "
                + RecycleColumns.DELETE_TIME + ", " + RECYCLE_KEEP_DAYS
                + " - (strftime('%s','now') * 1000 - " + RecycleColumns.DELETE_TIME
                + ") / 86400000 AS " + RecycleColumns.REMAIN_DAYS
                + " FROM " + Tables.FILES + " WHERE " + ImageColumns.DELETED + "=1");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS state (key TEXT PRIMARY KEY, value TEXT)");
    }

    SQLiteDatabase getDatabase() {
        return mDb;
    }

    void setAuthority(String authority) {
        mAuthority = authority;
    }

    String getAuthority() {
        return mAuthority;
    }

    /**
     * Tells the observers of content://<authority>/<path> (album, media, recycle/media).
     */
    void notifyChange(String path) {
        if (mAuthority != null) {
            mContext.getContentResolver().notifyChange(
                    Uri.parse("content://" + mAuthority + "/" + path), null);
        }
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public void setSignedIn(boolean signedIn) {
        mSignedIn = signedIn;
    }

    private String getState(String key) {
        Cursor c = mDb.rawQuery("SELECT value FROM state WHERE key=?", new String[] {key});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void putState(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        mDb.insertWithOnConflict("state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    boolean getFlag(String key, boolean defaultValue) {
        String value = getState(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    void setFlag(String key, boolean value) {
        putState(key, String.valueOf(value));
    }

    public long getTotalSpace() {
        String value = getState(KEY_TOTAL_SPACE);
        return value == null ? DEFAULT_TOTAL_SPACE : Long.parseLong(value);
    }

    public void setTotalSpace(long bytes) {
        putState(KEY_TOTAL_SPACE, String.valueOf(bytes));
    }

    /**
     * Bytes taken by the photos outside the recycle bin.
     */
    public long getUsedSpace() {
        return longQuery("SELECT total(" + ImageColumns.SIZE + ") FROM " + Tables.FILES
                + " WHERE " + ImageColumns.DELETED + "=0", null);
    }

    long getFreeSpace() {
        return Math.max(0, getTotalSpace() - getUsedSpace());
    }

    private long longQuery(String sql, String[] args) {
        Cursor c = mDb.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    // ---- albums

    long findAlbum(String name) {
        Cursor c = mDb.query(Tables.ALBUMS, new String[] {AlbumColumns.ID},
                AlbumColumns.ALBUM_NAME + "=?", new String[] {name}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    String albumName(long albumId) {
        Cursor c = mDb.query(Tables.ALBUMS, new String[] {AlbumColumns.ALBUM_NAME},
                AlbumColumns.ID + "=?", new String[] {String.valueOf(albumId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    int getAlbumCount() {
        return (int) longQuery("SELECT count(*) FROM " + Tables.ALBUMS, null);
    }

    /**
     * The album of that name, made if missing. Its cloud id is its row id.
     */
    public synchronized long addAlbum(String name) {
        long id = findAlbum(name);
        if (id >= 0) return id;
        ContentValues values = new ContentValues();
        values.put(AlbumColumns.ALBUM_NAME, name);
        id = mDb.insert(Tables.ALBUMS, null, values);
        values.clear();
        values.put(AlbumColumns.CLOUD_ID, id);
        mDb.update(Tables.ALBUMS, values, AlbumColumns.ID + "=?", new String[] {String.valueOf(id)});
        return id;
    }

    /**
     * Its photos go to the recycle bin.
     */
    synchronized boolean removeAlbum(long albumId) {
        String[] args = {String.valueOf(albumId)};
        ContentValues values = new ContentValues();
        values.put(ImageColumns.DELETED, 1);
        values.put(RecycleColumns.DELETE_TIME, System.currentTimeMillis());
        mDb.update(Tables.FILES, values, ImageColumns.ALBUM_ID + "=? AND "
                + ImageColumns.DELETED + "=0", args);
        return mDb.delete(Tables.ALBUMS, AlbumColumns.ID + "=?", args) > 0;
    }

    boolean isAlbumAutoSync(String name) {
        return longQuery("SELECT count(*) FROM " + Tables.ALBUMS + " WHERE "
                + AlbumColumns.ALBUM_NAME + "=? AND " + AUTO_SYNC + "=1", new String[] {name}) > 0;
    }

    /**
     * Turning sync on for a name with no cloud album makes the album, to be filled by uploads of
     * the local folder.
     */
    synchronized void setAlbumAutoSync(String name, String localPath, boolean on) {
        if (on) addAlbum(name);
        ContentValues values = new ContentValues();
        values.put(AUTO_SYNC, on ? 1 : 0);
        values.put(LOCAL_PATH, localPath);
        mDb.update(Tables.ALBUMS, values, AlbumColumns.ALBUM_NAME + "=?", new String[] {name});
    }

    /**
     * Recounts each album's photos outside the recycle bin.
     */
    private void refreshCounts() {
        mDb.execSQL("UPDATE " + Tables.ALBUMS + " SET " + AlbumColumns.COUNT + "=(SELECT count(*) FROM "
                + Tables.FILES + " WHERE " + Tables.FILES + "." + ImageColumns.ALBUM_ID + "="
                + Tables.ALBUMS + "." + AlbumColumns.ID + " AND " + ImageColumns.DELETED + "=0)");
    }

    // ---- media

    File originalFile(long id) {
        return new File(mDir, "originals/" + id);
    }

    private File thumbnailFile(long id, int type) {
        return new File(mDir, "thumbnails/" + id + "_" + type + ".jpg");
    }

    static boolean isMediaFile(String name) {
        String ext = extension(name);
        for (String e : IMAGE_EXTENSIONS) {
            if (e.equals(ext)) return true;
        }
        return isVideo(name);
    }

    private static boolean isVideo(String name) {
        String ext = extension(name);
        for (String e : VIDEO_EXTENSIONS) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Uploads a file into the named album (made if missing): its bytes are kept as the original,
     * its record holds its name, kind (mime_type 0 image, 1 video), size and, for images, width and
     * height. Returns the new photo's id.
     */
    public synchronized long addMedia(String albumName, File file) throws IOException {
        long albumId = addAlbum(albumName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(ImageColumns.TITLE, file.getName());
        values.put(ImageColumns.MIME_TYPE, isVideo(file.getName()) ? 1 : 0);
        values.put(ImageColumns.ALBUM_ID, albumId);
        values.put(ImageColumns.ALBUM_NAME, albumName);
        values.put(ImageColumns.ALBUM_CLOUD_ID, albumId);
        values.put(ImageColumns.SIZE, file.length());
        values.put(ImageColumns.WIDTH, Math.max(0, options.outWidth));
        values.put(ImageColumns.HEIGHT, Math.max(0, options.outHeight));
        values.put(ImageColumns.ORIGINAL_TIME, file.lastModified());
        values.put(ImageColumns.BACKUP_TIME, now);
        long id = mDb.insert(Tables.FILES, null, values);
        Files.copy(file.toPath(), originalFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        setCloudId(id);
        refreshCounts();
        return id;
    }

    private void setCloudId(long id) {
        ContentValues values = new ContentValues();
        values.put(ImageColumns.CLOUD_ID, id);
        mDb.update(Tables.FILES, values, ImageColumns.ID + "=?", new String[] {String.valueOf(id)});
    }

    /**
     * The files of the auto-synced albums' local folders not yet in their cloud album, as
     * (album name, file) pairs.
     */
    List<Pair<String, File>> findPendingUploads() {
        List<Pair<String, File>> pending = new ArrayList<Pair<String, File>>();
        Cursor c = mDb.query(Tables.ALBUMS, new String[] {AlbumColumns.ID, AlbumColumns.ALBUM_NAME,
                LOCAL_PATH}, AUTO_SYNC + "=1 AND " + LOCAL_PATH + " IS NOT NULL", null, null, null, null);
        try {
            while (c.moveToNext()) {
                File[] files = new File(c.getString(2)).listFiles();
                if (files == null) continue;
                for (File file : files) {
                    if (!file.isFile() || file.getName().startsWith(".") || !isMediaFile(file.getName())) {
                        continue;
                    }
                    if (longQuery("SELECT count(*) FROM " + Tables.FILES + " WHERE "
                            + ImageColumns.ALBUM_ID + "=? AND " + ImageColumns.TITLE + "=? AND "
                            + ImageColumns.DELETED + "=0",
                            new String[] {c.getString(0), file.getName()}) == 0) {
                        pending.add(new Pair<String, File>(c.getString(1), file));
                    }
                }
            }
        } finally {
            c.close();
        }
        return pending;
    }

    /**
     * The record of a photo (in the bin or not): title, album_name, _size, original_time,
     * width, height, mime_type; null if there is none.
     */
    ContentValues getMedia(long id) {
        Cursor c = mDb.query(Tables.FILES, new String[] {ImageColumns.TITLE, ImageColumns.ALBUM_ID,
                ImageColumns.SIZE, ImageColumns.ORIGINAL_TIME, ImageColumns.WIDTH,
                ImageColumns.HEIGHT, ImageColumns.MIME_TYPE}, ImageColumns.ID + "=?",
                new String[] {String.valueOf(id)}, null, null, null);
        try {
            if (!c.moveToFirst()) return null;
            ContentValues values = new ContentValues();
            values.put(ImageColumns.TITLE, c.getString(0));
            values.put(LOCAL_PATH, localPathOf(c.getLong(1)));
            values.put(ImageColumns.SIZE, c.getLong(2));
            values.put(ImageColumns.ORIGINAL_TIME, c.getLong(3));
            values.put(ImageColumns.WIDTH, c.getInt(4));
            values.put(ImageColumns.HEIGHT, c.getInt(5));
            values.put(ImageColumns.MIME_TYPE, c.getInt(6));
            return values;
        } finally {
            c.close();
        }
    }

    private String localPathOf(long albumId) {
        Cursor c = mDb.query(Tables.ALBUMS, new String[] {LOCAL_PATH}, AlbumColumns.ID + "=?",
                new String[] {String.valueOf(albumId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Total size of those photos, taken from the live ones (deleted 0) or the bin (deleted 1).
     */
    long sizeOf(List<Long> ids, int deleted) {
        long size = 0;
        for (long id : ids) {
            size += longQuery("SELECT total(" + ImageColumns.SIZE + ") FROM " + Tables.FILES
                    + " WHERE " + ImageColumns.ID + "=? AND " + ImageColumns.DELETED + "=?",
                    new String[] {String.valueOf(id), String.valueOf(deleted)});
        }
        return size;
    }

    /**
     * Copies live photos into the album: a new record and original each.
     */
    synchronized void copyMedia(List<Long> ids, long albumId) throws IOException {
        String name = albumName(albumId);
        for (long id : ids) {
            Cursor c = mDb.query(Tables.FILES, new String[] {ImageColumns.TITLE,
                    ImageColumns.MIME_TYPE, ImageColumns.SIZE, ImageColumns.WIDTH,
                    ImageColumns.HEIGHT, ImageColumns.ORIGINAL_TIME, ImageColumns.BACKUP_TIME},
                    ImageColumns.ID + "=? AND " + ImageColumns.DELETED + "=0",
                    new String[] {String.valueOf(id)}, null, null, null);
            ContentValues values = new ContentValues();
            try {
                if (!c.moveToFirst()) continue;
                values.put(ImageColumns.TITLE, c.getString(0));
                values.put(ImageColumns.MIME_TYPE, c.getInt(1));
                values.put(ImageColumns.SIZE, c.getLong(2));
                values.put(ImageColumns.WIDTH, c.getInt(3));
                values.put(ImageColumns.HEIGHT, c.getInt(4));
                values.put(ImageColumns.ORIGINAL_TIME, c.getLong(5));
                values.put(ImageColumns.BACKUP_TIME, c.getLong(6));
            } finally {
                c.close();
            }
            values.put(ImageColumns.ALBUM_ID, albumId);
            values.put(ImageColumns.ALBUM_NAME, name);
            values.put(ImageColumns.ALBUM_CLOUD_ID, albumId);
            long newId = mDb.insert(Tables.FILES, null, values);
            setCloudId(newId);
            Files.copy(originalFile(id).toPath(), originalFile(newId).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        refreshCounts();
    }

    synchronized void moveMedia(List<Long> ids, long albumId) {
        ContentValues values = new ContentValues();
        values.put(ImageColumns.ALBUM_ID, albumId);
        values.put(ImageColumns.ALBUM_CLOUD_ID, albumId);
        values.put(ImageColumns.ALBUM_NAME, albumName(albumId));
        for (long id : ids) {
            mDb.update(Tables.FILES, values, ImageColumns.ID + "=? AND " + ImageColumns.DELETED
                    + "=0", new String[] {String.valueOf(id)});
        }
        refreshCounts();
    }

    /**
     * Moves live photos to the recycle bin (deleted 1) or brings them back (deleted 0).
     */
    synchronized void setDeleted(List<Long> ids, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put(ImageColumns.DELETED, deleted ? 1 : 0);
        values.put(RecycleColumns.DELETE_TIME, deleted ? System.currentTimeMillis() : 0);
        for (long id : ids) {
            mDb.update(Tables.FILES, values, ImageColumns.ID + "=? AND " + ImageColumns.DELETED
                    + "=?", new String[] {String.valueOf(id), deleted ? "0" : "1"});
        }
        // a restored photo goes back to the album of its name, made again if it was removed
        if (!deleted) {
            for (long id : ids) {
                Cursor c = mDb.query(Tables.FILES, new String[] {ImageColumns.ALBUM_NAME},
                        ImageColumns.ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
                try {
                    if (c.moveToFirst()) moveMedia(Collections.singletonList(id), addAlbum(c.getString(0)));
                } finally {
                    c.close();
                }
            }
        }
        refreshCounts();
    }

    /**
     * Deletes photos of the recycle bin for good, with their originals and thumbnails.
     */
    synchronized void purge(List<Long> ids) {
        for (long id : ids) {
            if (mDb.delete(Tables.FILES, ImageColumns.ID + "=? AND " + ImageColumns.DELETED + "=1",
                    new String[] {String.valueOf(id)}) == 0) {
                continue;
            }
            originalFile(id).delete();
            for (int type = 1; type < THUMBNAIL_SIZES.length; type++) {
                thumbnailFile(id, type).delete();
            }
        }
    }

    /**
     * Purges the photos kept RECYCLE_KEEP_DAYS or longer in the bin.
     */
    void purgeExpired() {
        List<Long> expired = new ArrayList<Long>();
        Cursor c = mDb.query(Tables.VIEW_RECYCLE, new String[] {RecycleColumns.ID},
                RecycleColumns.REMAIN_DAYS + "<=0", null, null, null, null);
        try {
            while (c.moveToNext()) expired.add(c.getLong(0));
        } finally {
            c.close();
        }
        purge(expired);
    }

    /**
     * Count and total size of the recycle bin.
     */
    long[] getRecycleSummary() {
        Cursor c = mDb.rawQuery("SELECT count(*), total(" + ImageColumns.SIZE + ") FROM "
                + Tables.FILES + " WHERE " + ImageColumns.DELETED + "=1", null);
        try {
            c.moveToFirst();
            return new long[] {c.getLong(0), c.getLong(1)};
        } finally {
            c.close();
        }
    }

    int getMediaCount() {
        return (int) longQuery("SELECT count(*) FROM " + Tables.VIEW_MEDIA, null);
    }

    /**
     * How many photos of the auto-synced albums have no thumbnail of that type yet.
     */
    int countMissingThumbnails(int type) {
        if (type <= 0 || type >= THUMBNAIL_SIZES.length) return 0;
        int missing = 0;
        Cursor c = mDb.rawQuery("SELECT " + ImageColumns.ID + " FROM " + Tables.VIEW_MEDIA
                + " WHERE " + ImageColumns.ALBUM_ID + " IN (SELECT " + AlbumColumns.ID + " FROM "
                + Tables.ALBUMS + " WHERE " + AUTO_SYNC + "=1)", null);
        try {
            while (c.moveToNext()) {
                if (!thumbnailFile(c.getLong(0), type).exists()) missing++;
            }
        } finally {
            c.close();
        }
        return missing;
    }

    /**
     * The original (type 0) or the thumbnail of that type, which is fetched (made from the
     * original) on first use. A file that doesn't decode keeps its original bytes as thumbnail.
     */
    synchronized File getThumbnail(long id, int type) throws FileNotFoundException {
        File original = originalFile(id);
        if (!original.exists()) throw new FileNotFoundException("no cloud photo " + id);
        if (type <= 0 || type >= THUMBNAIL_SIZES.length) return original;
        File thumbnail = thumbnailFile(id, type);
        if (thumbnail.exists()) return thumbnail;
        try {
            boolean isVideo = longQuery("SELECT " + ImageColumns.MIME_TYPE + " FROM " + Tables.FILES
                    + " WHERE " + ImageColumns.ID + "=?", new String[] {String.valueOf(id)}) != 0;
            Bitmap bitmap = decodeScaled(original, isVideo, THUMBNAIL_SIZES[type]);
            if (bitmap == null) {
                Files.copy(original.toPath(), thumbnail.toPath());
            } else {
                OutputStream out = new FileOutputStream(thumbnail);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            thumbnail.delete();
            throw new FileNotFoundException("cannot make thumbnail of " + id + ": " + e);
        }
        return thumbnail;
    }

    private static Bitmap decodeScaled(File file, boolean isVideo, int size) {
        if (isVideo) {
            return ThumbnailUtils.createVideoThumbnail(file.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int longest = Math.max(options.outWidth, options.outHeight);
        if (longest <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Integer.highestOneBit(longest / size));
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
