/*
 * Maps "/local" paths to media objects and back. createMediaObject reads the path segments: the
 * second picks the kind (image 2, video 4, anything else 6), the segment count picks an album set,
 * a special folder set, an item or an album, and a numeric last segment is first looked up as a
 * group in the app's provider before falling back to a MediaStore bucket album. findPathByUri
 * turns MediaStore content URIs into item or bucket paths, and getDefaultSetOf maps a local item
 * to its bucket under "/local/all".
 */
package com.syteza.gallery.data;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.data.localtime.LocalTimeMergeAlbum;
import com.syteza.gallery.database.GalleryContract;

import java.util.List;

/**
 * The "/local" paths:
 * "/local/all", "/local/image", "/local/video" the album sets (both kinds, images, videos);
 * "/local/all/moredirs" the "more" folders; "/local/all/albumsetadd" the albums to add to;
 * "/local/<all|image|video>/.../<id>" the group album of that id, else the bucket of that id;
 * "/local/image/item/<id>", "/local/video/item/<id>" the MediaStore items;
 * "/local/timeall/<bucket id>" the time line; "/local/secure/<bucket id>" the secure-camera album.
 */
class LocalSource extends MediaSource {
    /**
     * Read by position below: index 1 is the title and index 2 the system id handed to
     * LocalGroupAlbum.
     */
    private static final String[] GROUP_PROJECTION = {"_id", "title", "system_id"};

    private final GalleryApp mApplication;

    LocalSource(GalleryApp application) {
        super("local");
        mApplication = application;
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        String[] segments = path.split();
        // A path with only the source segment, such as "/local", names nothing.
        if (segments.length < 2) return null;
        String kind = segments[1];
        // "image" gives 2 and "video" gives 4; "all", "timeall", "secure" and any other word give
        // 6.
        int type = "image".equals(kind) ? 2 : "video".equals(kind) ? 4 : 6;
        if (segments.length == 2) {
            // So "/local/all", "/local/image" and "/local/video" become album sets, while a top
            // path like "/local/timeall" returns null.
            if (type != 6 || "all".equals(kind)) {
                return new LocalAlbumSet(path, mApplication, type);
            }
            return null;
        }
        String last = segments[segments.length - 1];
        if (segments.length == 3 && "all".equals(kind)) {
            if ("moredirs".equals(last)) return new LocalAlbumSetMore(path, mApplication);
            if ("albumsetadd".equals(last)) return new LocalAlbumSet(path, mApplication, 6);
        }
        // From here the last segment must be numeric; "moredirs" under "/local/image", for
        // instance, makes parseInt throw.
        int id = Integer.parseInt(last);
        // Items need exactly four segments with "item" third; "/local/all/item/5" has kind 6 and
        // returns null.
        if (segments.length == 4 && "item".equals(segments[2])) {
            if (type == 2) return new LocalImage(path, mApplication, id);
            if (type == 4) return new LocalVideo(path, mApplication, id);
            return null;
        }
        // Checked before the kind rule below, because "timeall" and "secure" also map to 6.
        if ("timeall".equals(kind)) return new LocalTimeMergeAlbum(path, mApplication, id);
        if ("secure".equals(kind)) return new SecureAlbum(path, mApplication);
        if (type == 6 && !"all".equals(kind)) return null;
        // Group and bucket ids share one number space here: an id that exists as a group row
        // becomes that group album, even when a bucket has the same id.
        Cursor cursor = mApplication.getContentResolver().query(
                GalleryContract.Groups.CONTENT_URI, GROUP_PROJECTION, "_id = ?",
                new String[] {String.valueOf(id)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new LocalGroupAlbum(path, mApplication, id, type, cursor.getString(1),
                            cursor.getString(2));
                }
            } finally {
                cursor.close();
            }
        }
        // Reached when the query gave no cursor or no matching row.
        return new LocalAlbum(path, mApplication, id, type);
    }

    /**
     * content://media/.../images/media/<id> and .../video/media/<id> give the item;
     * a "bucketId" query parameter gives that bucket's album.
     */
    @Override
    public Path findPathByUri(Uri uri, String type) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) return null;
        // A bucketId query parameter wins over the path and always names the bucket under
        // "/local/all".
        String bucketId = uri.getQueryParameter("bucketId");
        if (bucketId != null) {
            return Path.fromString("/local/all").getChild(Integer.parseInt(bucketId));
        }
        List<String> segments = uri.getPathSegments();
        try {
            long id = ContentUris.parseId(uri);
            if (id < 0 || segments.size() < 2) return null;
            String table = segments.get(1);
            // The generic "file" table carries no kind of its own, so the passed mime type decides
            // between image and video.
            if ("images".equals(table) || ("file".equals(table) && type != null
                    && type.startsWith("image/"))) {
                return LocalImage.ITEM_PATH.getChild(id);
            }
            if ("video".equals(table) || ("file".equals(table) && type != null
                    && type.startsWith("video/"))) {
                return LocalVideo.ITEM_PATH.getChild(id);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * The bucket album of a local item.
     */
    @Override
    public Path getDefaultSetOf(Path item) {
        MediaObject object = mApplication.getDataManager().getMediaObject(item);
        if (object instanceof LocalMediaItem) {
            // E.g. an item in bucket 7 maps to "/local/all/7".
            return Path.fromString("/local/all").getChild(((LocalMediaItem) object).getBucketId());
        }
        return null;
    }
}
