// Stand-in for the device's media store provider (authority "media"), which the JVM host lacks: one
// SQLite "files" table with the MediaStore columns the app reads, served through the images, video,
// audio and file URIs of any volume, with the recycle bin's trash flags and delete requests. The start
// registers it and indexes the files of a folder with scanFolder.
package com.syteza.host;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStoreProvider extends ContentProvider {
    private static final int TYPE_FILE = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_VIDEO = 3;
    // trashed rows are kept this long (seconds) unless the update sets date_expires itself
    private static final long TRASH_SECONDS = 30L * 24 * 60 * 60;

    private static final AtomicLong sLastId = new AtomicLong();
    private static final AtomicInteger sRequests = new AtomicInteger();

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // The database lives only in memory and starts empty on each run. The device keeps its
        // media store across restarts.
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE files ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, media_type INTEGER NOT NULL DEFAULT 0, bucket_id INTEGER,"
                + " bucket_display_name TEXT, relative_path TEXT,"
                + " volume_name TEXT NOT NULL DEFAULT 'external_primary', datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, date_expires INTEGER,"
                + " is_trashed INTEGER NOT NULL DEFAULT 0, is_pending INTEGER NOT NULL DEFAULT 0,"
                + " _size INTEGER, width INTEGER, height INTEGER, orientation INTEGER NOT NULL DEFAULT 0,"
                + " duration INTEGER, resolution TEXT, latitude REAL, longitude REAL)");
        return true;
    }

    /**
     * A parsed URI: the media type it serves (TYPE_FILE for all) and the row id, -1 for a collection.
     */
    private static final class Target {
        final int type;
        final long id;

        Target(int type, long id) {
            this.type = type;
            this.id = id;
        }
    }

    private static Target parse(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int size = segments.size();
        if (size >= 2) {
            // The first segment, the volume name, is never read. Any volume, such as "internal" or
            // "external", reaches the same rows, unlike the device, which keeps each volume apart.
            String kind = segments.get(1);
            if ("file".equals(kind) && size <= 3) {
                return new Target(TYPE_FILE, size == 3 ? Long.parseLong(segments.get(2)) : -1);
            }
            // Only images, video, audio and file URIs are understood. Other MediaStore
            // collections, such as downloads, end in the exception below.
            int type = "images".equals(kind) ? TYPE_IMAGE : "video".equals(kind) ? TYPE_VIDEO
                    : "audio".equals(kind) ? TYPE_AUDIO : -1;
            if (type != -1 && size >= 3 && size <= 4 && "media".equals(segments.get(2))) {
                return new Target(type, size == 4 ? Long.parseLong(segments.get(3)) : -1);
            }
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * The caller's selection narrowed to the URI's media type and row, and to the trash rows that
     * match: a single item matches whether trashed or not, a collection only untrashed rows, unless
     * MediaStore.QUERY_ARG_MATCH_TRASHED says otherwise. Our arguments come before the caller's.
     */
    private static String where(Target target, String selection, List<String> args,
            Bundle extras) {
        StringBuilder sb = new StringBuilder("1");
        if (target.type != TYPE_FILE) {
            sb.append(" AND media_type = ?");
            args.add(String.valueOf(target.type));
        }
        if (target.id != -1) {
            sb.append(" AND _id = ?");
            args.add(String.valueOf(target.id));
        }
        int match = extras == null ? MediaStore.MATCH_DEFAULT
                : extras.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_DEFAULT);
        if (match == MediaStore.MATCH_DEFAULT) {
            match = target.id != -1 ? MediaStore.MATCH_INCLUDE : MediaStore.MATCH_EXCLUDE;
        }
        if (match == MediaStore.MATCH_EXCLUDE) {
            sb.append(" AND is_trashed = 0");
        } else if (match == MediaStore.MATCH_ONLY) {
            sb.append(" AND is_trashed = 1");
        }
        if (selection != null && !selection.isEmpty()) {
            sb.append(" AND (").append(selection).append(')');
        }
        return sb.toString();
    }

    private static String string(Bundle extras, String key) {
        return extras == null ? null : extras.getString(key);
    }

    private static List<String> args(Bundle extras) {
        List<String> args = new ArrayList<String>();
        String[] given = extras == null ? null
                : extras.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        if (given != null) args.addAll(Arrays.asList(given));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle extras, CancellationSignal signal) {
        Target target = parse(uri);
        List<String> ours = new ArrayList<String>();
        String selection = where(target, string(extras, ContentResolver.QUERY_ARG_SQL_SELECTION),
                ours, extras);
        ours.addAll(args(extras));
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        Cursor cursor = builder.query(mDatabase, projection, selection,
                ours.toArray(new String[ours.size()]), null, null,
                string(extras, ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs,
                sortOrder), null);
    }

    @Override
    public String getType(Uri uri) {
        Target target = parse(uri);
        if (target.id == -1) {
            return target.type == TYPE_IMAGE ? MediaStore.Images.Media.CONTENT_TYPE
                    : target.type == TYPE_VIDEO ? MediaStore.Video.Media.CONTENT_TYPE
                    : target.type == TYPE_AUDIO ? MediaStore.Audio.Media.CONTENT_TYPE : null;
        }
        Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = parse(uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns._ID)) {
            // A device never gives an id twice. Neither does this store within one JVM, so an
            // item's path, which keeps the media object made for it, never names two files.
            row.put(MediaStore.MediaColumns._ID, sLastId.incrementAndGet());
        }
        if (target.type != TYPE_FILE) {
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, target.type);
        }
        long id = mDatabase.insert("files", null, row);
        if (id == -1) return null;
        notifyChange(row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE));
        return ContentUris.withAppendedId(collection(uri), id);
    }

    private static Uri collection(Uri uri) {
        List<String> segments = uri.getPathSegments();
        Uri.Builder builder = uri.buildUpon().path(null);
        int count = "file".equals(segments.get(1)) ? 2 : 3;
        for (int i = 0; i < count; i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }

    @Override
    public int update(Uri uri, ContentValues values, Bundle extras) {
        Target target = parse(uri);
        ContentValues row = new ContentValues(values);
        Integer trashed = row.getAsInteger(MediaStore.MediaColumns.IS_TRASHED);
        if (trashed != null && !row.containsKey(MediaStore.MediaColumns.DATE_EXPIRES)) {
            if (trashed != 0) {
                row.put(MediaStore.MediaColumns.DATE_EXPIRES,
                        System.currentTimeMillis() / 1000 + TRASH_SECONDS);
            } else {
                row.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            }
        }
        List<String> ours = new ArrayList<String>();
        String selection = where(target, string(extras, ContentResolver.QUERY_ARG_SQL_SELECTION),
                ours, extras);
        ours.addAll(args(extras));
        int count = mDatabase.update("files", row, selection, ours.toArray(new String[ours.size()]));
        if (count > 0) notifyChange(target.type);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return update(uri, values, ContentResolver.createSqlQueryBundle(selection, selectionArgs,
                null));
    }

    /**
     * Deletes the matching rows and, as the device does, their files.
     */
    @Override
    public int delete(Uri uri, Bundle extras) {
        Target target = parse(uri);
        List<String> ours = new ArrayList<String>();
        String selection = where(target, string(extras, ContentResolver.QUERY_ARG_SQL_SELECTION),
                ours, extras);
        ours.addAll(args(extras));
        String[] args = ours.toArray(new String[ours.size()]);
        Cursor cursor = mDatabase.query("files", new String[] {MediaStore.MediaColumns.DATA},
                selection, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) new File(cursor.getString(0)).delete();
            }
        } finally {
            cursor.close();
        }
        int count = mDatabase.delete("files", selection, args);
        if (count > 0) notifyChange(target.type);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return delete(uri, ContentResolver.createSqlQueryBundle(selection, selectionArgs, null));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (parse(uri).id == -1) throw new FileNotFoundException("Not an item: " + uri);
        Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null);
        try {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new FileNotFoundException("No item: " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }

    /**
     * MediaStore.createDeleteRequest: the device answers with a PendingIntent for its own
     * confirmation screen, which deletes the rows named in the clip data once the user agrees.
     * This host has no such screen, so the request only names the rows.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every other method falls to ContentProvider.call, which gives null. The device's
        // provider answers many more methods.
        if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
        Intent confirm = new Intent(method);
        confirm.setClipData((ClipData) extras.getParcelable("clip_data"));
        Bundle result = new Bundle();
        // one request code per request, so each keeps its own rows
        result.putParcelable("result", PendingIntent.getActivity(getContext(),
                sRequests.incrementAndGet(), confirm, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    private void notifyChange(Integer mediaType) {
        ContentResolver resolver = getContext().getContentResolver();
        int type = mediaType == null ? TYPE_FILE : mediaType;
        if (type == TYPE_IMAGE || type == TYPE_FILE) {
            resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        }
        if (type == TYPE_VIDEO || type == TYPE_FILE) {
            resolver.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        }
        if (type == TYPE_AUDIO || type == TYPE_FILE) {
            resolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        }
        resolver.notifyChange(MediaStore.Files.getContentUri("external"), null);
    }

    /**
     * Indexes every image and video under the folder, subfolders included; hidden files and
     * folders are left out, as the device's scanner does.
     */
    public static void scanFolder(ContentResolver resolver, File folder) {
        File[] files = folder.getAbsoluteFile().listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                scanFolder(resolver, file);
            } else {
                scanFile(resolver, file);
            }
        }
    }

    /**
     * Indexes one image or video file (or re-reads it when its path is already indexed) and gives
     * its content URI; null when the file is not an image or video.
     */
    public static Uri scanFile(ContentResolver resolver, File file) {
        file = file.getAbsoluteFile();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null : mimeType(name.substring(dot + 1).toLowerCase(Locale.US));
        // Audio and other files give null and are not indexed, although the device's scanner
        // indexes audio too. Only the extensions listed in mimeType count.
        if (mimeType == null || !file.isFile()) return null;
        boolean image = mimeType.startsWith("image/");
        Uri collection = image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        File parent = file.getParentFile();
        String path = file.getPath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, dot < 0 ? name : name.substring(0, dot));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.BUCKET_ID,
                parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath(parent));
        // Date taken is the file's modification time in milliseconds. EXIF capture dates are not
        // read.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (image) {
            readImage(path, values);
        } else {
            readVideo(path, values);
        }

        Bundle args = ContentResolver.createSqlQueryBundle(MediaStore.MediaColumns.DATA + " = ?",
                new String[] {path}, null);
        args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE);
        Cursor cursor = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID},
                args, null);
        long id = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) id = cursor.getLong(0);
        } finally {
            if (cursor != null) cursor.close();
        }
        if (id == -1) return resolver.insert(collection, values);
        Uri uri = ContentUris.withAppendedId(collection, id);
        resolver.update(uri, values, null, null);
        return uri;
    }

    private static String mimeType(String extension) {
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "bmp":
            case "webp":
            case "heic":
            case "heif":
                return "image/" + extension;
            case "mp4":
            case "webm":
                return "video/" + extension;
            case "3gp":
                return "video/3gpp";
            case "mkv":
                return "video/x-matroska";
            case "mov":
                return "video/quicktime";
            default:
                return null;
        }
    }

    /**
     * The folder's path under the primary storage with a trailing "/", or its own name when it
     * lies elsewhere.
     */
    private static String relativePath(File folder) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String path = folder.getPath() + "/";
        return path.startsWith(root) ? path.substring(root.length()) : folder.getName() + "/";
    }

    private static void readImage(String path, ContentValues values) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // When BitmapFactory reports no size on this host, the size is read from the PNG or JPEG
        // header. Other formats then get 0 by 0.
        int[] size = options.outWidth > 0 && options.outHeight > 0
                ? new int[] {options.outWidth, options.outHeight} : readHeaderSize(path);
        values.put(MediaStore.MediaColumns.WIDTH, size[0]);
        values.put(MediaStore.MediaColumns.HEIGHT, size[1]);
        int orientation = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException | RuntimeException e) {
            // no readable EXIF: upright
        }
        values.put(MediaStore.MediaColumns.ORIENTATION, orientation);
    }

    /**
     * Width and height from a PNG's IHDR chunk or a JPEG's start-of-frame segment; 0, 0 for other
     * or unreadable files.
     */
    private static int[] readHeaderSize(String path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(path)))) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            if (first == 0x89 && second == 'P') {
                // rest of the signature (6), IHDR length and type (8)
                in.readFully(new byte[14]);
                return new int[] {in.readInt(), in.readInt()};
            }
            if (first == 0xFF && second == 0xD8) {
                while (in.readUnsignedByte() == 0xFF) {
                    int marker = in.readUnsignedByte();
                    while (marker == 0xFF) marker = in.readUnsignedByte();
                    if (marker == 0xD9 || marker == 0xDA) break;
                    int length = in.readUnsignedShort();
                    if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8
                            && marker != 0xCC) {
                        in.readUnsignedByte(); // sample precision
                        int height = in.readUnsignedShort();
                        return new int[] {in.readUnsignedShort(), height};
                    }
                    in.readFully(new byte[length - 2]);
                }
            }
        } catch (IOException e) {
            // unreadable: no size
        }
        return new int[] {0, 0};
    }

    /**
     * Duration, size and rotation from the video's metadata; left 0 where the host cannot read
     * them.
     */
    private static void readVideo(String path, ContentValues values) {
        long duration = 0;
        int width = 0;
        int height = 0;
        int rotation = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            duration = toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = (int) toLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = (int) toLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = (int) toLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (RuntimeException e) {
            // unreadable metadata: zeros
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing held
            }
        }
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put(MediaStore.MediaColumns.ORIENTATION, rotation);
        if (width > 0 && height > 0) {
            values.put(MediaStore.MediaColumns.RESOLUTION, width + "x" + height);
        }
    }

    private static long toLong(String number) {
        try {
            return number == null ? 0 : Long.parseLong(number.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
