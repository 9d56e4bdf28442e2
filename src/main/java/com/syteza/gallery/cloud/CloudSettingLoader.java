/*
 * Builds, on a loader background thread, the album rows for the cloud sync settings screen by
 * merging cloud album names with local custom groups and media-store bucket entries. It returns
 * null when the cloud manager reports no login. Otherwise it fetches all cloud albums (filling a
 * second list with the non-empty or system ones), the custom group names and the filtered buckets.
 * It then makes two passes: first over the non-empty or system cloud albums, then over local
 * buckets whose names are not in that list. Results are keyed by album name, so a later put for
 * the same name replaces the earlier entry, and the map values are joined into the LoadResult.
 */
package com.syteza.gallery.cloud;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudSettingFragment.AlbumEntry;
import com.syteza.gallery.data.BucketHelper;
import com.syteza.gallery.data.BucketHelper.BucketEntry;
import com.syteza.gallery.lesafe.GalleryLesafeUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudSettingLoader extends
        AsyncTaskLoader<CloudSettingFragment.LoadResult> {
    /**
     * Source of the content resolver, the cloud manager and the Android context used throughout
     * loadInBackground.
     */
    private GalleryApp galleryApp;
    private static final String TAG = "CloudSettingLoader";

    public CloudSettingLoader(Context context, GalleryApp app) {
        super(context);
        galleryApp = app;
    }

    @Override
    public CloudSettingFragment.LoadResult loadInBackground() {
        if (!galleryApp.getCloudManager().isLogin()) {
            return null;
        }
        ContentResolver contentResolver = galleryApp.getContentResolver();
        List<String> noneEmptyOrSystemCloudAlbums = new ArrayList<String>();
        // Returns every cloud album name and, as a side effect, fills
        // noneEmptyOrSystemCloudAlbums; the returned list later decides whether a local bucket
        // gets type 0 and an auto-sync lookup.
        List<String> allCloudAlbums = CloudUtils.getAllCloudAlbums(galleryApp,
                noneEmptyOrSystemCloudAlbums);
        Log.e(TAG, "allCloudAlbums.size:" + allCloudAlbums.size()
                + "  noneEmptyOrSystemCloudAlbums.size:"
                + noneEmptyOrSystemCloudAlbums.size());

        List<String> localCustomAlbums = GroupUtils.getCustomGroups(galleryApp
                .getAndroidContext());
        Log.e(TAG, "localCustomAlbums.size:" + localCustomAlbums.size());

        BucketEntry[] allBucketEntries = BucketHelper.loadBucketEntries(null,
                contentResolver, 6);
        // localAlbums stays null when the query yields null or an empty array; the bucket loop
        // below checks for that, while findEntryWithName is handed the null as is.
        BucketEntry[] localAlbums = null;
        if (allBucketEntries != null && allBucketEntries.length > 0) {
            localAlbums = GalleryLesafeUtils.filterFromLesafeBlackList(
                    contentResolver, allBucketEntries);
        }

        Map<String, AlbumEntry> cloudSystemAlbumEntries = new HashMap<String, AlbumEntry>();
        Map<String, AlbumEntry> localAlbumEntries = new HashMap<String, AlbumEntry>();
        Map<String, AlbumEntry> syncOffAlbumEntries = new HashMap<String, AlbumEntry>();
        Map<String, AlbumEntry> syncOnAlbumEntries = new HashMap<String, AlbumEntry>();

        for (Iterator<String> iterator = noneEmptyOrSystemCloudAlbums
                .iterator(); iterator.hasNext();) {
            String cloudAlbum = iterator.next();
            Log.e(TAG, "cloudalbum:" + cloudAlbum + "   autosync:"
                    + galleryApp.getCloudManager().isAlbumAutoSync(cloudAlbum));
            // System albums skip the local path lookup and take their path from
            // CloudUtils.getSystemAlbumPath, always with type 0.
            if (CloudUtils.isSystemAlbum(cloudAlbum)) {
                String systemAlbumPath = CloudUtils
                        .getSystemAlbumPath(cloudAlbum);
                cloudSystemAlbumEntries.put(cloudAlbum, new AlbumEntry(
                        cloudAlbum, systemAlbumPath, 0));
            } else {
                // Path lookup order: a custom group of the same name wins over a bucket, so a name
                // that is both resolves to GROUP_PATH + name.
                String path = "";
                if (localCustomAlbums.contains(cloudAlbum)) {
                    path = GroupUtils.GROUP_PATH + cloudAlbum;
                }
                if (TextUtils.isEmpty(path)) {
                    BucketEntry localAlbumEntry = CloudUtils
                            .findEntryWithName(cloudAlbum, localAlbums);
                    if (localAlbumEntry != null) {
                        path = localAlbumEntry.path;
                    }
                }
                // Type stays 0 when a custom group or bucket was found; e.g. a cloud album "Trips"
                // with neither gets path GROUP_PATH + "Trips" and type 1.
                int cloudAlbumType = 0;
                // No local album for this cloud album: use a group path
                if (TextUtils.isEmpty(path)) {
                    path = GroupUtils.GROUP_PATH + cloudAlbum;
                    cloudAlbumType = 1;
                } 
                localAlbumEntries.put(cloudAlbum, new AlbumEntry(
                        cloudAlbum, path, cloudAlbumType));
            }
        }

        if (localAlbums != null && localAlbums.length > 0) {
            for (int i = 0, count = localAlbums.length; i < count; i++) {
                BucketEntry bucketEntry = localAlbums[i];
                // Buckets whose names the first pass already handled are skipped, so those names
                // keep their cloud-derived entry.
                if (!noneEmptyOrSystemCloudAlbums.contains(bucketEntry.bucketName)) {
                    // Nameless buckets are dropped, since every map here is keyed by bucket name.
                    if (TextUtils.isEmpty(bucketEntry.bucketName)) {
                        Log.e(TAG, "bucket name empty, skip");
                        continue;
                    }
                    // Type 2 marks a bucket with no cloud album of that name; it becomes 0 when
                    // allCloudAlbums lists the name, which is also the only case where auto sync
                    // is queried, so a name absent from the cloud is always treated as sync off.
                    int albumType = 2;
                    boolean isCustomAlbum = false;
                    String path = bucketEntry.path;
                    // A custom group of the same name overrides the bucket's own path, as in the
                    // first pass.
                    if (localCustomAlbums.contains(bucketEntry.bucketName)) {
                        path = GroupUtils.GROUP_PATH + bucketEntry.bucketName;
                        isCustomAlbum = true;
                    }

                    boolean autoSync = false;
                    if (allCloudAlbums.contains(bucketEntry.bucketName)) {
                        autoSync = galleryApp.getCloudManager().isAlbumAutoSync(
                                bucketEntry.bucketName);
                        albumType = 0;
                    } 
                    Log.e(TAG, "entry.bucketName: " + bucketEntry.bucketName
                            + "   auto sync:" + autoSync + "    entry.path:"
                            + bucketEntry.path);
                    // An existing entry is only replaced by a custom album
                    if (autoSync) {
                        // Names from the first pass never reach this point because of the check
                        // above, so a hit here means an earlier bucket in this loop had the same
                        // name.
                        if (localAlbumEntries
                                .containsKey(bucketEntry.bucketName)) {
                            if (isCustomAlbum) {
                                localAlbumEntries.put(bucketEntry.bucketName,
                                        new AlbumEntry(
                                                bucketEntry.bucketName, path,
                                                albumType));
                            }
                        } else {
                            localAlbumEntries.put(bucketEntry.bucketName,
                                    new AlbumEntry(bucketEntry.bucketName,
                                            path, albumType));
                        }
                    } else {
                        if (syncOffAlbumEntries
                                .containsKey(bucketEntry.bucketName)) {
                            if (isCustomAlbum) {
                                syncOffAlbumEntries
                                        .put(bucketEntry.bucketName,
                                                new AlbumEntry(
                                                        bucketEntry.bucketName,
                                                        path, albumType));
                            }
                        } else {
                            syncOffAlbumEntries.put(bucketEntry.bucketName,
                                    new AlbumEntry(bucketEntry.bucketName, path,
                                            albumType));
                        }
                    }
                }
            }
        }

        // syncOnList gathers the system, cloud-matched and auto-sync entries and then the sync-off
        // map's entries too, in HashMap iteration order; nothing here adds to syncOffLsit.
        List<AlbumEntry> syncOnList = new ArrayList<AlbumEntry>();
        List<AlbumEntry> syncOffLsit = new ArrayList<AlbumEntry>();
        syncOnList.addAll(cloudSystemAlbumEntries.values());
        syncOnList.addAll(localAlbumEntries.values());
        syncOnList.addAll(syncOffAlbumEntries.values());
        Log.e(TAG, "sync on size:" + syncOnList.size() + "  sync off size:"
                + syncOffLsit.size());
        // allCloudAlbums is handed on unchanged beside the two lists.
        return new CloudSettingFragment.LoadResult(syncOnList, syncOffLsit, allCloudAlbums);
    }
}
