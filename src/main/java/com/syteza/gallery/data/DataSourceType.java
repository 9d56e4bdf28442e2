package com.syteza.gallery.data;

import com.syteza.gallery.util.MediaSetUtils;

/**
 * Where an album comes from, for its label: nothing, a local folder or the camera folder.
 */
public class DataSourceType {
    public static final int TYPE_NOT_CATEGORIZED = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_CAMERA = 2;

    public static int identifySourceType(MediaSet set) {
        if (set == null) {
            return TYPE_NOT_CATEGORIZED;
        }
        if (set.getBucketId() == MediaSetUtils.CAMERA_BUCKET_ID) {
            return TYPE_CAMERA;
        }
        return TYPE_LOCAL;
    }
}
