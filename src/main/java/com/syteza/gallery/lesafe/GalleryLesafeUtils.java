package com.syteza.gallery.lesafe;

import android.content.ContentResolver;

import com.syteza.gallery.data.BucketHelper.BucketEntry;

/**
 * Buckets shared with the LeSafe privacy app. LeSafe is a separate app of the device and is not
 * installed here, so it hides no bucket.
 */
public class GalleryLesafeUtils {

    /**
     * A bucket as written to the whites table (GroupBucketHelper.insertWhite/batchInsertWhite).
     */
    public static class LesafeEntry {
        public int bucketId;
        public String name;
        public String path;
        public boolean isExist;
        public boolean isWhite;
    }

    /**
     * Returns the entries without the buckets on LeSafe's black list. With no LeSafe app there is
     * no black list, so every entry is kept.
     */
    public static BucketEntry[] filterFromLesafeBlackList(ContentResolver resolver, BucketEntry[] entries) {
        return entries;
    }
}
