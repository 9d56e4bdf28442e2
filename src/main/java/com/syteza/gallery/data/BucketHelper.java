/*
 * Lists the MediaStore buckets that hold images and/or videos, merging the image and video tables
 * into one entry per bucket id and ordering the entries newest first. loadBucketEntries runs
 * addBuckets once per requested table on a shared insertion-ordered map, then sorts the map's
 * values by each bucket's latest modification time. getBucketName is a separate lookup of one
 * bucket's display name. Both read columns by position, so the indexes 0 to 3 rely on
 * PROJECTION_BUCKET's order of id, name, file path and date.
 */
package com.syteza.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool.JobContext;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * The MediaStore buckets (folders) that hold photos and/or videos.
 */
public class BucketHelper {
    private static final String TAG = "BucketHelper";

    private static final String[] PROJECTION_BUCKET = {
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_MODIFIED};
    /**
     * Rows come newest first, so the first row seen for a bucket is its newest file, and
     * addBuckets takes the folder path from that row.
     */
    private static final String BUCKET_ORDER = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

    /**
     * Equal entries share both id and name; the hash uses the id alone, which stays consistent
     * with equals.
     */
    public static class BucketEntry {
        public String bucketName;
        public int bucketId;
        public String systemId;
        // the folder's path
        public String path;
        // the newest change in the folder
        private long dateModified;

        public BucketEntry(int id, String name) {
            bucketId = id;
            // A null display name becomes "", so equals can call bucketName.equals without a null
            // check.
            bucketName = name == null ? "" : name;
        }

        @Override
        public int hashCode() {
            return bucketId;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof BucketEntry)) return false;
            BucketEntry entry = (BucketEntry) object;
            return bucketId == entry.bucketId && bucketName.equals(entry.bucketName);
        }
    }

    /**
     * The buckets holding media of the type (2 images, 4 videos, 6 both), the most recently
     * changed first. Null when cancelled; jc may be null.
     */
    public static BucketEntry[] loadBucketEntries(JobContext jc, ContentResolver resolver,
            int type) {
        LinkedHashMap<Integer, BucketEntry> buckets = new LinkedHashMap<Integer, BucketEntry>();
        // Type is a bit mask: bit 2 asks for images and bit 4 for videos, so 6 reads both tables
        // into the same map and a bucket holding both kinds stays one entry.
        if ((type & 2) != 0) {
            if (!addBuckets(jc, resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets)) {
                return null;
            }
        }
        if ((type & 4) != 0) {
            if (!addBuckets(jc, resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets)) {
                return null;
            }
        }
        BucketEntry[] entries = buckets.values().toArray(new BucketEntry[buckets.size()]);
        // Sorts by dateModified, newest first: for dates 5 and 9 the comparator returns 1 when a
        // holds the 5, so the 9 comes first; equal dates keep map order, as Arrays.sort on objects
        // is stable.
        Arrays.sort(entries, new Comparator<BucketEntry>() {
            @Override
            public int compare(BucketEntry a, BucketEntry b) {
                if (a.dateModified == b.dateModified) return 0;
                return a.dateModified < b.dateModified ? 1 : -1;
            }
        });
        return entries;
    }

    private static boolean addBuckets(JobContext jc, ContentResolver resolver, Uri uri,
            LinkedHashMap<Integer, BucketEntry> buckets) {
        Cursor cursor = resolver.query(uri, PROJECTION_BUCKET, null, null, BUCKET_ORDER);
        // A missing cursor is logged and treated as an empty table rather than as cancellation, so
        // the other table is still read.
        if (cursor == null) {
            Log.w(TAG, "cannot open media database: " + uri);
            return true;
        }
        try {
            while (cursor.moveToNext()) {
                int bucketId = cursor.getInt(0);
                long date = cursor.getLong(3);
                // The first row for an id creates the entry and later rows only raise
                // dateModified, so the entry holds the newest date across both tables even when
                // the video table has a newer file for a bucket first seen among images.
                if (!buckets.containsKey(bucketId)) {
                    BucketEntry entry = new BucketEntry(bucketId, cursor.getString(1));
                    String file = cursor.getString(2);
                    entry.path = file == null ? null : new File(file).getParent();
                    entry.dateModified = date;
                    buckets.put(bucketId, entry);
                } else if (buckets.get(bucketId).dateModified < date) {
                    buckets.get(bucketId).dateModified = date;
                }
                // Cancellation is checked after each row; returning false makes loadBucketEntries
                // return null, and the finally block still closes the cursor.
                if (jc != null && jc.isCancelled()) return false;
            }
        } finally {
            cursor.close();
        }
        return true;
    }

    /**
     * The display name of a bucket, or "" when no photo or video is in it.
     */
    public static String getBucketName(ContentResolver resolver, int bucketId) {
        Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        // Images are tried first; the first row found in either table decides the name, and a null
        // name or no row at all gives "".
        for (Uri uri : uris) {
            Cursor cursor = resolver.query(uri, PROJECTION_BUCKET,
                    MediaStore.MediaColumns.BUCKET_ID + " = ?",
                    new String[] {String.valueOf(bucketId)}, null);
            if (cursor == null) continue;
            try {
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(1);
                    return name == null ? "" : name;
                }
            } finally {
                cursor.close();
            }
        }
        return "";
    }
}
