// Stands in for the content provider of the vendor cloud service (authority
// com.syteza.cloudservice.CloudAlbum or com.lenovo.leos.cloud.sync.CloudAlbum, whichever it is
// registered under): read-only views of the CloudAlbumStore.
//   /album            cloud albums: _id, cloud_id, album_name, count (+ auto_sync, local_path)
//   /media            photos and videos: _id, cloud_id, title, mime_type (0 image, 1 video),
//                     album_id, album_name, album_cloud_id, _size, width, height, original_time,
//                     backup_time; the selection goes verbatim into the SQL (callers put a
//                     "group by" in it)
//   /recycle/media    the recycle bin: _id, cloud_id, name, deleted, _size, mime_type, album_name,
//                     deleted_time, remain_days
//   openFile /media/<id>, /recycle/media/<id> with ?thumbnail_type=<0..3>: the original (0) or
//                     the thumbnail of that type, fetched on first use.
// Changes go through the service's binder, not through this provider.
package com.syteza.cloudservice.album;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.syteza.cloudservice.sync.dao.CloudAlbumContract;
import com.syteza.cloudservice.sync.dao.CloudAlbumContract.Tables;

import java.io.FileNotFoundException;

public class CloudAlbumProvider extends ContentProvider {
    private static final int ALBUMS = 1;
    private static final int MEDIA = 2;
    private static final int MEDIA_ID = 3;
    private static final int RECYCLE = 4;
    private static final int RECYCLE_ID = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("*", "album", ALBUMS);
        MATCHER.addURI("*", "media", MEDIA);
        MATCHER.addURI("*", "media/#", MEDIA_ID);
        MATCHER.addURI("*", "recycle/media", RECYCLE);
        MATCHER.addURI("*", "recycle/media/#", RECYCLE_ID);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        CloudAlbumStore.get(context).setAuthority(info.authority);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private CloudAlbumStore store() {
        return CloudAlbumStore.get(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case ALBUMS:
                table = Tables.ALBUMS;
                break;
            case MEDIA:
                table = Tables.VIEW_MEDIA;
                break;
            case RECYCLE:
                table = Tables.VIEW_RECYCLE;
                break;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
        Cursor cursor = store().getDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != MEDIA_ID && match != RECYCLE_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        String type = uri.getQueryParameter(CloudAlbumContract.THUMBNAIL_TYPE);
        int thumbnailType;
        try {
            thumbnailType = type == null ? 0 : Integer.parseInt(type);
        } catch (NumberFormatException e) {
            throw new FileNotFoundException("bad thumbnail_type in " + uri);
        }
        return ParcelFileDescriptor.open(store().getThumbnail(ContentUris.parseId(uri), thumbnailType),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
