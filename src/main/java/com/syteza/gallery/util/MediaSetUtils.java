package com.syteza.gallery.util;

import android.os.Environment;

/**
 * Bucket ids of the well-known folders on the primary storage (MediaStore bucket ids, as
 * GalleryUtils.getBucketId computes them). TIME_BUCKET_ID names no real folder: it marks the
 * whole time line.
 */
public class MediaSetUtils {
    public static final int CAMERA_BUCKET_ID = getBucketId(BucketNames.CAMERA);
    public static final int DOWNLOAD_BUCKET_ID = getBucketId(BucketNames.DOWNLOAD);
    public static final int SNAPSHOT_BUCKET_ID = getBucketId(BucketNames.SCREENSHOTS);
    public static final int SCREENRECORDER_VIDEO_ID = getBucketId(BucketNames.SCREENRECORDER);
    public static final int TIME_BUCKET_ID = getBucketId(BucketNames.TIMESET);

    private static int getBucketId(String folder) {
        return GalleryUtils.getBucketId(
                Environment.getExternalStorageDirectory().toString() + "/" + folder);
    }
}
