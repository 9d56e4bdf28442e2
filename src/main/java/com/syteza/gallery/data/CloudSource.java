package com.syteza.gallery.data;

import android.content.ContentUris;
import android.net.Uri;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.ThumbnailType;

/**
 * The "/cloud" paths: "/cloud/image/item/<id>" and "/cloud/video/item/<id>" the rows of the
 * cloud media provider, by _id; "/cloud/album/<name>" the cloud album of that name.
 */
public class CloudSource extends MediaSource {
    public static final Path PATH_IMAGE_ITEM = Path.fromString("/cloud/image/item");
    public static final Path PATH_VIDEO_ITEM = Path.fromString("/cloud/video/item");
    public static final Path PATH_ALBUM = Path.fromString("/cloud/album");

    private final GalleryApp mApplication;

    CloudSource(GalleryApp application) {
        super("cloud");
        mApplication = application;
    }

    /**
     * The item's Uri is its row with the larger thumbnail, as CloudAlbum gives it.
     */
    @Override
    public MediaObject createMediaObject(Path path) {
        String[] segments = path.split();
        if (segments.length == 3 && "album".equals(segments[1])) {
            return new CloudAlbum(path, mApplication, segments[2], path.getParent());
        }
        if (segments.length != 4 || !"item".equals(segments[2])) return null;
        long id = Long.parseLong(segments[3]);
        Uri uri = ContentUris.appendId(CloudManager.DEFAULT_CLOUD_MEDIA_URI.buildUpon(), id)
                .appendQueryParameter("thumbnail_type",
                        String.valueOf(ThumbnailType.LARGER_THUMBNAIL.ordinal())).build();
        return new CloudImage(mApplication, path, uri, "image".equals(segments[1]));
    }
}
