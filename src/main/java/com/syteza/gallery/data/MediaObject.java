package com.syteza.gallery.data;

import android.net.Uri;

/**
 * Anything a media path names: an item (photo, video) or a set of them. Each object registers
 * itself on its Path and carries a data version that changes when its content does.
 */
public abstract class MediaObject {
    public static final long INVALID_DATA_VERSION = -1;

    // media type codes: 1 empty slot, 2 image, 4 and up the video kinds
    public static final int MEDIA_TYPE_IMAGE = 2;

    // bits of getSupportedOperations()
    public static final int SUPPORT_DELETE = 1 << 0;
    public static final int SUPPORT_SHARE = 1 << 2;
    public static final int SUPPORT_FULL_IMAGE = 1 << 6;
    public static final int SUPPORT_EDIT = 1 << 9;

    private static long sVersionSerial = 0;

    public interface PanoramaSupportCallback {
        void panoramaInfoAvailable(MediaObject mediaObject, boolean isPanorama,
                boolean isPanorama360);
    }

    public final Path mPath;
    protected long mDataVersion;

    public MediaObject(Path path, long version) {
        path.setObject(this);
        mPath = path;
        mDataVersion = version;
    }

    public static synchronized long nextVersionNumber() {
        return ++sVersionSerial;
    }

    /**
     * The video kinds: 4 normal, 6 camera, 8 fast, 10 slow motion, 11 shot, 13 HDR, 18 WeChat,
     * 19 screen recording.
     */
    public static boolean isVideoType(int mediaType) {
        switch (mediaType) {
            case 4:
            case 6:
            case 8:
            case 10:
            case 11:
            case 13:
            case 18:
            case 19:
                return true;
            default:
                return false;
        }
    }

    public Path getPath() {
        return mPath;
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    public long getDateInMs() {
        return 0;
    }

    public boolean isMediaSet() {
        return false;
    }

    public int getSupportedOperations() {
        return 0;
    }

    public int getMediaType() {
        return 1;
    }

    public void delete() {
        throw new UnsupportedOperationException();
    }

    public void rotate(int degrees) {
        throw new UnsupportedOperationException();
    }

    public Uri getContentUri() {
        throw new UnsupportedOperationException("unsupported: " + mPath);
    }

    public Uri getPlayUri() {
        throw new UnsupportedOperationException();
    }

    public MediaDetails getDetails() {
        return new MediaDetails();
    }

    public void getPanoramaSupport(PanoramaSupportCallback callback) {
        callback.panoramaInfoAvailable(this, false, false);
    }

    public void clearCachedPanoramaSupport() {
    }
}
