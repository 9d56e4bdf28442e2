/*
 * Links the gallery's local albums with cloud albums read through CloudManager's content URIs.
 * Cloud album rows are filtered by login state, network permission and each album's auto-sync
 * switch. Those results feed initAutoSyncCloudAlbumPath, which binds each auto-sync album to a
 * local folder through the service binder, and runSyncAllPic, which fetches thumbnails for their
 * media. Name-to-path cursors for settings merge cloud names, local buckets, custom groups and
 * fixed system paths. Other helpers check connectivity, look up, delete, copy or move cloud rows,
 * and open space-error screens; the only shared mutable state is mIsDownloading, which keeps sync
 * runs from overlapping.
 */
package com.syteza.gallery.cloud;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syteza.cloudservice.lpcs.ILPCSManager;
import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.app.GalleryAppImpl;
import com.syteza.gallery.data.BucketHelper;
import com.syteza.gallery.data.BucketHelper.BucketEntry;
import com.syteza.gallery.data.CloudImage;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.data.localtime.LocalTimeMergeAlbum;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.lesafe.GalleryLesafeUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloudUtils {
	private static final String TAG = "CloudUtils";
    /**
     * Built once from GalleryContract.AUTHORITY_URI plus a fixed path segment, so every caller
     * shares the same Uri instance.
     */
    public static final Uri ALBUM_AUTO_SYNC_CHANGED_URI = Uri.withAppendedPath(
            GalleryContract.AUTHORITY_URI, "album_auto_sync_changed_uri");
    /**
     * Process-wide flag set while runSyncAllPic is fetching thumbnails. compareAndSet at its start
     * lets only one run proceed, every return path after the flag is taken clears it again, and
     * isRunningSyncAll reports it.
     */
    private static AtomicBoolean mIsDownloading = new AtomicBoolean(false);
    /**
     * Key in the default SharedPreferences for the init-tip flag read by getShowInitTip and
     * written by setShowInitTip.
     */
    private static final String PREF_KEY_SHOW_INIT_TIP = "pref_key_show_init_tip";

	/**
	 * Returns the names of cloud albums whose auto-sync switch is on, in the provider's row order.
	 * It does not check login or network state. Rows are kept only when
	 * CloudManager.isAlbumAutoSync says yes, and a null cursor yields an empty list.
	 */
	public static List<String> getAutoSyncCloudAlbums(GalleryApp app) {
        ContentResolver resolver = app.getContentResolver();
        List<String> cloudAlbumStrings = new ArrayList<String>();
        Cursor cursor = resolver.query(CloudManager.DEFAULT_CLOUD_ALBUM_URI,
                new String[] { "album_name", "count" }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String albumName = cursor.getString(0);
                // 关闭自动同步的云相册移除
                boolean isOpen = app.getCloudManager().isAlbumAutoSync(albumName);
                if (!isOpen) {
                    continue;
                }
                com.syteza.gallery.util.Log.e(TAG, "auto sync on cloudAlbum " + albumName);
                cloudAlbumStrings.add(albumName);
            }
            cursor.close();
        }
        return cloudAlbumStrings;
	}

    /**
     * Same query and auto-sync filter as getAutoSyncCloudAlbums, but collects the cloud_id column
     * (index 2) instead of the name. runSyncAllPic uses these ids to build its album_cloud_id
     * selection.
     */
    public static List<Integer> getAutoSyncCloudAlbumCloudIds(GalleryApp app) {
        ContentResolver resolver = app.getContentResolver();
        List<Integer> cloudAlbumIds = new ArrayList<Integer>();
        Cursor cursor = resolver.query(CloudManager.DEFAULT_CLOUD_ALBUM_URI,
                new String[] { "album_name", "count", "cloud_id" }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String albumName = cursor.getString(0);
                int cloudId = cursor.getInt(2);
                // 关闭自动同步的云相册移除
                boolean isOpen = app.getCloudManager().isAlbumAutoSync(albumName);
                if (!isOpen) {
                    continue;
                }
                com.syteza.gallery.util.Log.e(TAG, "auto sync on cloudAlbum " + albumName);
                cloudAlbumIds.add(cloudId);
            }
            cursor.close();
        }
        return cloudAlbumIds;
    }

	/**
	 * Returns every cloud album name. When nameNoneEmptyCloudAlbums is not null, it also appends
	 * the names whose count is above zero or that are system albums. A logged-out user gets an
	 * empty list, and the second list is left untouched. Example: rows (Camera,0), (Trip,0),
	 * (Work,3) return all three and add Camera and Work.
	 */
	public static List<String> getAllCloudAlbums(GalleryApp app, List<String> nameNoneEmptyCloudAlbums) {
        ContentResolver resolver = app.getContentResolver();
        List<String> cloudAlbumStrings = new ArrayList<String>();
        if (!app.getCloudManager().isLogin()) {
            return cloudAlbumStrings;
        }
        Cursor cursor = resolver.query(CloudManager.DEFAULT_CLOUD_ALBUM_URI,
                new String[]{ "album_name", "count" }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String albumName = cursor.getString(0);
                cloudAlbumStrings.add(albumName);
                if (cursor.getInt(1) <= 0 && !isSystemAlbum(albumName)) {
                    continue;
                }
                if (nameNoneEmptyCloudAlbums != null) {
                    nameNoneEmptyCloudAlbums.add(albumName);
                }
            }
            cursor.close();
        }
        return cloudAlbumStrings;
	}

    /**
     * Lists cloud albums that would be downloaded. It requires login and
     * CloudManager.isAutoSyncAllowed, then keeps only rows with a positive count whose auto-sync
     * switch is on. Any failed gate returns an empty list rather than null.
     */
    public static List<String> getAllNoneEmptyAutoSyncOnCloudAlbums(GalleryApp app) {
        List<String> willDownCloudAlbums = new ArrayList<String>();
        if (!app.getCloudManager().isLogin()) {
            return willDownCloudAlbums;
        }

        // 网络不允许时不加载的云相册
        if (!app.getCloudManager().isAutoSyncAllowed()) {
            return willDownCloudAlbums;
        }

        Cursor cursor = app.getContentResolver().query(
                CloudManager.DEFAULT_CLOUD_ALBUM_URI,
                new String[] { "album_name", "count" },
                null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String albumName = cursor.getString(0);
                if (cursor.getInt(1) <= 0) {
                    continue;
                }
                if (app.getCloudManager().isAlbumAutoSync(albumName)) {
                    willDownCloudAlbums.add(albumName);
                }
            }
            cursor.close();
        }
        return willDownCloudAlbums;
    }

    /**
     * Registers a local folder path with the sync service for each auto-sync cloud album, in this
     * order of preference: the fixed system path, the custom group folder GROUP_PATH plus the
     * name, a local bucket with the same name, and otherwise a newly inserted group whose folder
     * is made first. Does nothing unless CloudManager.isAutoSyncOn.
     */
    public static void initAutoSyncCloudAlbumPath(GalleryApp app) {
        // 初始化云相册同步的路径
        CloudManager cloudManager = app.getCloudManager();
        if (!cloudManager.isAutoSyncOn()) {
            return;
        }

        ILPCSManager iBinder = cloudManager.getiBinder();
        ContentResolver resolver = app.getContentResolver();

        List<String> onCloudAlbums = CloudUtils.getAutoSyncCloudAlbums(app);
        List<String> localCustomAlbums = GroupUtils.getCustomGroups(app.getAndroidContext());
        com.syteza.gallery.util.Log.e(TAG, "localCustomAlbums.size:" + localCustomAlbums.size());
        BucketEntry[] localBucketEntries = null;
        // Local buckets are filtered through GalleryLesafeUtils.filterFromLesafeBlackList before
        // matching. When none load, localBucketEntries stays null and findEntryWithName returns
        // null, which sends every unmatched album to the create-group branch.
        BucketEntry[] bucketEntries = BucketHelper.loadBucketEntries(null, resolver, 6);
        if (bucketEntries != null && bucketEntries.length > 0) {
            BucketEntry[] filter = GalleryLesafeUtils.filterFromLesafeBlackList(resolver, bucketEntries);
            localBucketEntries = filter;

            for (BucketEntry entry : localBucketEntries) {
                com.syteza.gallery.util.Log.e(TAG, "entry.path:" + entry.bucketName);
            }
        }

        for (String onCloudAlbum : onCloudAlbums) {
            // RemoteException is caught per album, so a binder failure for one album does not stop
            // the others from being set up.
            try {
                if (CloudUtils.isSystemAlbum(onCloudAlbum)) {
                    iBinder.setToggleAlbumAutoSync(onCloudAlbum, CloudUtils.getSystemAlbumPath(onCloudAlbum), true);
                    com.syteza.gallery.util.Log.e(TAG, "init test, setup system album:" + onCloudAlbum + "  path:" + CloudUtils.getSystemAlbumPath(onCloudAlbum));
                } else if (localCustomAlbums.contains(onCloudAlbum)) {
                    // 库里有相册, 本地自定义相册
                    iBinder.setToggleAlbumAutoSync(onCloudAlbum, GroupUtils.GROUP_PATH + onCloudAlbum, true);
                    com.syteza.gallery.util.Log.e(TAG, "init test, setup local custom album:" + onCloudAlbum);

                } else {
                    BucketEntry bucketEntry = findEntryWithName(onCloudAlbum, localBucketEntries);
                    // 库里有相册, 手机里有文件夹
                    if (bucketEntry != null) {
                        iBinder.setToggleAlbumAutoSync(onCloudAlbum, bucketEntry.path, true);
                        com.syteza.gallery.util.Log.e(TAG, "init test, setup local other album:" + bucketEntry.path);
                        // 手机里不存在对应的文件夹，创建自定义相册
                    } else {
                        // Auto-sync is turned on only when the group row insert returns non-null;
                        // otherwise the album is skipped and no folder is made.
                        if(GroupBucketHelper.insertGroupBucketToGroupTable(resolver, onCloudAlbum) != null) {
                            GroupUtils.makeGroupDir(onCloudAlbum);
                            // 创建并开启自动同步
                            iBinder.setToggleAlbumAutoSync(onCloudAlbum, GroupUtils.GROUP_PATH + onCloudAlbum, true);
                            com.syteza.gallery.util.Log.e(TAG, "init test, create and setup local custom album:" + onCloudAlbum);
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Checks only the active network's type, so only an active Wi-Fi network counts. Returns false
	 * when the connectivity service is missing or no network is active.
	 */
	public static boolean isWifiConnectivity(Context context) {
        boolean wifiConnectivity = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                return false;
            }

            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiConnectivity = true;
            }
        }
        return wifiConnectivity;
    }

    /**
     * Mirror of isWifiConnectivity for TYPE_MOBILE. Other active types, such as Ethernet, give
     * false from both methods.
     */
    public static boolean isMobileConnectivity(Context context) {
        boolean netConnectivity = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                return false;
            }

            if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netConnectivity = true;
            }
        }
        return netConnectivity;
    }
    
    /**
     * Treats any non-null active network record as connected; the record's connection state is not
     * inspected.
     */
    public static boolean isNetConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
          NetworkInfo info = connectivity.getActiveNetworkInfo();
          if (info != null) {
            return true;
          }
        }
        return false;
    }

    private static BucketEntry findBucket(BucketEntry[] entries, int bucketId) {
        if (entries == null) return null;
        for (int i = 0, n = entries.length; i < n; i++) {
            if (entries[i].bucketId == bucketId) return entries[i];
        }
        return null;
    }

    /**
     * Case-sensitive exact match against GroupUtils.SYSTEM_ALBUM_NAMES. A null name never matches,
     * because equals(null) is false.
     */
    public static boolean isSystemAlbum(String albumName) {
        for (String systemAlbum : GroupUtils.SYSTEM_ALBUM_NAMES) {
            if (systemAlbum.equals(albumName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps five fixed album names to folders under the external storage root; for example, Camera
     * becomes the root plus /DCIM/Camera. Matching is case-sensitive. Any other name, including a
     * system name not listed here, yields an empty string, which getLocalAlbumAndPath and
     * getAlbumAndPathForSetting put into their maps as is.
     */
    public static String getSystemAlbumPath(String systemAlbumName) {
        if ("Camera".equals(systemAlbumName)) {
            return Environment.getExternalStorageDirectory().toString()
                    + "/DCIM/Camera";
        } else if ("Screenshots"
                .equals(systemAlbumName)) {
            return Environment.getExternalStorageDirectory().toString()
                    + "/Pictures/Screenshots";
        } else if ("screenrecorder"
                .equals(systemAlbumName)) {
            return Environment.getExternalStorageDirectory().toString()
                    + "/Pictures/screenrecorder";
        } else if ("bluetooth"
                .equals(systemAlbumName)) {
            return Environment.getExternalStorageDirectory().toString()
                    + "/bluetooth";
        } else if ("Highlight"
                .equals(systemAlbumName)) {
            return Environment.getExternalStorageDirectory().toString()
                    + "/Movies/Highlight";
        }
        return "";
    }

    /**
     * Swaps the four system names that have string resources for their localized labels. bluetooth
     * and every other name come back unchanged.
     */
    public static String getLocalizedSystemAlbumName(Resources resources, String albumName) {
        if ("Camera".equals(albumName)) {
            return resources.getString(R.string.tab_photos);
        } else if ("Screenshots".equals(albumName)) {
            return resources.getString(R.string.folder_screenshot);
        } else if ("screenrecorder".equals(albumName)) {
            return resources.getString(R.string.folder_screens_recorder);
        } else if ("bluetooth".equals(albumName)) {
            return albumName;
        } else if ("Highlight".equals(albumName)) {
            return resources.getString(R.string.foler_highlight);
        }
        return albumName;
    }


    /**
     * Linear search that returns the first entry whose bucketName equals name exactly. It returns
     * null for a null or empty array or when nothing matches. With duplicate folder names, only
     * the first is found.
     */
    public static BucketEntry findEntryWithName(String name, BucketEntry[] entries) {
        if (entries == null || entries.length <= 0) {
            return null;
        }
        for (BucketEntry entry : entries) {
             if (entry.bucketName.equals(name)) {
                 return entry;
             }
        }
        return null;
    }

    /**
     *true 正在同步  false 没有在同步
     */
    public static boolean isRunningSyncAll() {
        return mIsDownloading.get();
    }

    /**
     * Fetches a thumbnail for every media row in the auto-sync cloud albums by opening each item's
     * content Uri, and reports start, progress and finish to CloudManager. The thumbnail size is
     * chosen once before the loop, so a network change during the run does not switch sizes.
     */
    public static void runSyncAllPic(GalleryApp application, int syncType, Activity activity) {
        // Only the caller that flips the flag from false to true continues; a concurrent call
        // returns at once without sending any notifications.
        if (!mIsDownloading.compareAndSet(false, true)) {
            com.syteza.gallery.util.Log.e(TAG, "syncall is syncing, return");
            return;
        }
        com.syteza.gallery.util.Log.e(TAG, "syncall start");
        long startTime = System.currentTimeMillis();
        ContentResolver resolver = application.getContentResolver();

        List<Integer> autoSyncCloudAlbumCloudIds = getAutoSyncCloudAlbumCloudIds(application);
        if (autoSyncCloudAlbumCloudIds.size() <= 0) {
            mIsDownloading.set(false);
            com.syteza.gallery.util.Log.e(TAG, "syncall no auto sync albums return");
            return;
        }
        // sql查询语句
        StringBuilder sb = new StringBuilder();
        sb.append("album_cloud_id").append(" in (");
        // Ids are written into the selection text by GroupBucketHelper.appendIntegers rather than
        // bound as arguments. The list is known to be non-empty here, so the IN list is never
        // empty.
        GroupBucketHelper.appendIntegers(sb, autoSyncCloudAlbumCloudIds);
        sb.append(")");
        String selection = sb.toString();

        // sql 列表项
        String[] projection = new String[] { "_id",
                "title",
                "album_name",
                "mime_type" };

        // 查询
        Cursor cursor = resolver.query(CloudManager.DEFAULT_CLOUD_MEDIA_URI, projection,
                selection, null, null);

        if (cursor == null) {
            com.syteza.gallery.util.Log.w(TAG, "runSyncAllPic, query fail");
            mIsDownloading.set(false);
            return;
        }

        // Start is notified only after the query has succeeded, so the early returns above never
        // leave a started run without its finish call.
        application.getCloudManager().notifyDownloadThumbnailStart();

        boolean isWifi = isWifiConnectivity(application.getAndroidContext());

        // count is the divisor for progress. It is positive whenever the loop reaches the progress
        // line, since a row was just read.
        int count = cursor.getCount();
        com.syteza.gallery.util.Log.e(TAG, "syncall sync total:" + count);
        // stays true only when the loop is left before the cursor is exhausted
        boolean interrupted = true;
        int i = 0;
        while (true) {
            if (!cursor.moveToNext()) {
                interrupted = false;
                break;
            }
            long cloudId = cursor.getLong(0);
            String name = cursor.getString(1);
            // The row's _id becomes the Uri's last segment, and the size goes in thumbnail_type as
            // an enum ordinal: LARGER_THUMBNAIL on Wi-Fi, SMALLER_THUMBNAIL otherwise. Reordering
            // ThumbnailType therefore changes what the provider receives.
            Uri uri = ContentUris.appendId(CloudManager.DEFAULT_CLOUD_MEDIA_URI.buildUpon(), cloudId)
                    .appendQueryParameter("thumbnail_type",
                            isWifi ? String.valueOf(ThumbnailType.LARGER_THUMBNAIL.ordinal())
                                    : String.valueOf(ThumbnailType.SMALLER_THUMBNAIL.ordinal()))
                    .build();

            // The returned descriptor is closed at once. Only whether the open throws decides if
            // this item counts.
            boolean opened = true;
            try {
                resolver.openFileDescriptor(uri, "r", null).close();
            } catch (Exception e) {
                e.printStackTrace();
                opened = false;
            }

            // The stop conditions are checked after each open, so one more item is fetched after
            // they become true. A null activity stops the run after the first item.
            if (activity == null || activity.isFinishing()
                    || !application.getCloudManager().isLogin() || !application.getCloudManager().isAutoSyncAllowed()) {
                com.syteza.gallery.util.Log.e(TAG, "syncall syncing break");
                break;
            }
            // A failed item skips the progress update, so i counts only successful opens.
            if (!opened) {
                continue;
            }
            com.syteza.gallery.util.Log.e(TAG, "syncall syncing:" + name);
            // Progress is sent before i is incremented, as an integer percent of all rows. With
            // count 4 and every open succeeding, the values are 0, 25, 50 and 75, and 100 is never
            // sent from here. Failed opens also lower the highest percentage reached.
            application.getCloudManager().notifyDownloadThumbnailProgress(100 * i / count, syncType);
            i++;
        }

        cursor.close();

        // The finish call follows the cursor close and gets the interrupted flag. The running flag
        // is cleared last, so isRunningSyncAll stays true until listeners have been told.
        application.getCloudManager().notifyDownloadThumbnailFinish(interrupted);
        com.syteza.gallery.util.Log.e(TAG, "syncall finish took:" + (System.currentTimeMillis() - startTime) + "  count:" + i);
        mIsDownloading.set(false);
    }

    /**
     * 获取所有本地相册的路径, 包含系统相册
     */
    public static Cursor getLocalAlbumAndPath(Context context) {
        // Builds a (name, path) cursor of local albums from media buckets filtered through
        // GalleryLesafeUtils.filterFromLesafeBlackList. System names map to their fixed paths,
        // custom group names map to GROUP_PATH plus the name, and other names keep the bucket's
        // own path. Rows come from a HashMap, so their order is unspecified. With no buckets the
        // cursor is empty but not null.
        com.syteza.gallery.util.Log.e(TAG, "getLocalAlbumAndPath");
        List<String> customAlbumNames = GroupUtils.getCustomGroups(context);
        ContentResolver resolver = context.getContentResolver();

        HashMap<String, String> nameAndPathMap = new HashMap<String, String>();
        BucketHelper.BucketEntry[] entries = null;

        BucketEntry[] bucketEntries = BucketHelper.loadBucketEntries(null, resolver, 6);
        if (bucketEntries != null && bucketEntries.length > 0) {
            BucketEntry[] filter = GalleryLesafeUtils.filterFromLesafeBlackList(resolver, bucketEntries);
            entries = filter;

            if (entries != null && entries.length > 0) {
                for (BucketHelper.BucketEntry entry : entries) {
                    com.syteza.gallery.util.Log.e(TAG, "entry.path:" + entry.path);
                    if (CloudUtils.isSystemAlbum(entry.bucketName)) {
                        String systemAlbumPath = CloudUtils.getSystemAlbumPath(entry.bucketName);
                        nameAndPathMap.put(entry.bucketName, systemAlbumPath);
                    } else {
                        boolean isCustomAlbum = false;
                        String path = entry.path;
                        if (customAlbumNames.contains(entry.bucketName)) {
                            path = GroupUtils.GROUP_PATH + entry.bucketName;
                            isCustomAlbum = true;
                        }

                        // For a name already in the map, only a custom-group entry overwrites it;
                        // other duplicates keep the first path. Example: buckets /a/Work then
                        // /b/Work, neither a custom group, keep /a/Work.
                        if (nameAndPathMap.containsKey(entry.bucketName)) {
                            if (isCustomAlbum) {
                                nameAndPathMap.put(entry.bucketName, path);
                            }
                        } else {
                            nameAndPathMap.put(entry.bucketName, path);
                        }
                    }
                }
            }
        }

        String[] columnNames = {"name", "path"};//列名
        MatrixCursor cursor = new MatrixCursor(columnNames);
        for (Map.Entry<String, String> entry : nameAndPathMap.entrySet()) {
            cursor.addRow(new Object[]{entry.getKey(), entry.getValue()});
        }
        com.syteza.gallery.util.Log.e(TAG, "getLocalAlbumAndPath cursor count:" + cursor.getCount());
        return cursor;
    }

    /**
     * Builds the (name, path) cursor for the settings screen in three passes over one map: cloud
     * albums first, then local buckets whose names are not cloud albums, then any missing system
     * album names except Highlight. Cloud names are inserted first and skipped in the bucket pass,
     * so a cloud album's path is never overwritten by a local entry.
     */
    public static Cursor getAlbumAndPathForSetting(Context context) {
        com.syteza.gallery.util.Log.e(TAG, "getAlbumAndPathForSetting");
        List<String> customAlbumNames = GroupUtils.getCustomGroups(context);
        ContentResolver resolver = context.getContentResolver();

        HashMap<String, String> nameAndPathMap = new HashMap<String, String>();

        BucketHelper.BucketEntry[] entries1 = BucketHelper.loadBucketEntries(null, resolver, 6);
        BucketEntry[] bucketEntries = null;

        if (entries1 != null && entries1.length > 0) {
            BucketEntry[] filter = GalleryLesafeUtils.filterFromLesafeBlackList(resolver, entries1);
            bucketEntries = filter;
        }

        List<String> cloudalbumNames = new ArrayList<String>();
        Cursor cloudAlbumCursor = resolver.query(CloudManager.DEFAULT_CLOUD_ALBUM_URI,
                new String[]{ "album_name", "count" }, null, null, null);
        if (cloudAlbumCursor != null) {
            while (cloudAlbumCursor.moveToNext()) {
                String name = cloudAlbumCursor.getString(0);
                // Cloud albums with count 0 are dropped unless they are system albums, the same
                // rule as getAllCloudAlbums uses for its second list.
                if (cloudAlbumCursor.getInt(1) <= 0 && !isSystemAlbum(name)) {
                   continue;
                }
                cloudalbumNames.add(name);
            }
            cloudAlbumCursor.close();
        }

        for (String cloudAlbumName : cloudalbumNames) {
            com.syteza.gallery.util.Log.e(TAG, "cloudalbum:" + cloudAlbumName);
            String path = "";
            // Path resolution for a cloud album: the system path, else the custom group folder,
            // else a local bucket of the same name, else GROUP_PATH plus the name. Example: cloud
            // album Trip, with no group and a bucket /x/Trip, gives /x/Trip; without the bucket it
            // gives GROUP_PATH plus Trip.
            if (CloudUtils.isSystemAlbum(cloudAlbumName)) {
                path = CloudUtils.getSystemAlbumPath(cloudAlbumName);
            } else {
                if (customAlbumNames.contains(cloudAlbumName)) {
                    path = GroupUtils.GROUP_PATH + cloudAlbumName;
                }

                if (TextUtils.isEmpty(path)) {
                    BucketEntry bucketEntry = findEntryWithName(cloudAlbumName, bucketEntries);
                    if (bucketEntry != null) {
                        path = bucketEntry.path;
                    }
                }
                if (TextUtils.isEmpty(path)) {
                    path = GroupUtils.GROUP_PATH + cloudAlbumName;
                }
            }
            nameAndPathMap.put(cloudAlbumName, path);
        }

        if (bucketEntries != null && bucketEntries.length > 0) {
            for (BucketHelper.BucketEntry entry : bucketEntries) {
                com.syteza.gallery.util.Log.e(TAG, "entry.path:" + entry.path);
                if (cloudalbumNames.contains(entry.bucketName)) {
                    continue;
                }
                // Buckets with an empty or null name are skipped in this pass only;
                // getLocalAlbumAndPath keeps them.
                if (TextUtils.isEmpty(entry.bucketName)) {
                    com.syteza.gallery.util.Log.e(TAG, "bucket name empty, skip");
                    continue;
                }
                if (CloudUtils.isSystemAlbum(entry.bucketName)) {
                    String systemAlbumPath = CloudUtils.getSystemAlbumPath(entry.bucketName);
                    nameAndPathMap.put(entry.bucketName, systemAlbumPath);
                } else {
                    boolean isCustomAlbum = false;
                    String path = entry.path;
                    if (customAlbumNames.contains(entry.bucketName)) {
                        path = GroupUtils.GROUP_PATH + entry.bucketName;
                        isCustomAlbum = true;
                    }

                    if (nameAndPathMap.containsKey(entry.bucketName)) {
                        if (isCustomAlbum) {
                            nameAndPathMap.put(entry.bucketName, path);
                        }
                    } else {
                        nameAndPathMap.put(entry.bucketName, path);
                    }
                }
            }
        }

        // Adds every system album name other than Highlight that no earlier pass supplied, so the
        // settings list offers those folders even when neither the cloud nor the device has them.
        for (String name : GroupUtils.SYSTEM_ALBUM_NAMES) {
            if(!name.equals("Highlight") && !nameAndPathMap.containsKey(name)) {
                nameAndPathMap.put(name, CloudUtils.getSystemAlbumPath(name));
            }
        }

        String[] columnNames = {"name", "path"};//列名
        MatrixCursor cursor = new MatrixCursor(columnNames);
        for (Map.Entry<String, String> entry : nameAndPathMap.entrySet()) {
            cursor.addRow(new Object[]{entry.getKey(), entry.getValue()});
        }
        com.syteza.gallery.util.Log.e(TAG, "getAlbumAndPathForSetting cursor count:" + cursor.getCount());
        return cursor;
    }

    /**
     * Returns per-day counts of cloud media in the auto-sync albums Camera, Screenshots,
     * screenrecorder and Highlight, leaving out titles already listed in timeEntry or
     * remoteTimeEntry. Each grouped row gives a day, its count and the earliest backup_time, which
     * LocalTimeDateUtil.getStartTimeOfDay turns into the day key of a new TimeCount. The result is
     * empty when the user is logged out, auto sync is not allowed, or none of the four albums has
     * auto sync on. Both input lists must be non-null.
     */
    public static ArrayList<LocalTimeMergeAlbum.TimeCount> getTimeEntryCount(GalleryApp app, ArrayList<LocalTimeMergeAlbum.TimeCount> timeEntry, ArrayList<LocalTimeMergeAlbum.TimeCount> remoteTimeEntry) {
        ArrayList<LocalTimeMergeAlbum.TimeCount> timeCountList = new ArrayList<LocalTimeMergeAlbum.TimeCount>();
        
        if (!app.getCloudManager().isLogin()) {
            return timeCountList;
        }

        // 网络不允许时不加载的云相册
        if (!app.getCloudManager().isAutoSyncAllowed()) {
            return timeCountList;
        }

        List<String> albumNames = new ArrayList<String>();
        if (app.getCloudManager().isAlbumAutoSync("Camera")) {
            albumNames.add("Camera");
        }
        if (app.getCloudManager().isAlbumAutoSync("Screenshots")) {
            albumNames.add("Screenshots");
        }
        if (app.getCloudManager().isAlbumAutoSync("screenrecorder")) {
            albumNames.add("screenrecorder");
        }
        if (app.getCloudManager().isAlbumAutoSync("Highlight")) {
            albumNames.add("Highlight");
        }

        if (albumNames.isEmpty()) {
            return timeCountList;
        }

        ContentResolver resolver = app.getContentResolver();
        boolean needFilter = true;

        if (timeEntry.isEmpty() && remoteTimeEntry.isEmpty()) {
            needFilter = false;
        }

        StringBuilder filterBuilder = new StringBuilder();
        filterBuilder.append("(");

        // Each displayname holds comma-separated file names. Each one is SQL-escaped and followed
        // by a comma, so a.jpg,b.jpg becomes 'a.jpg','b.jpg', and the trim below closes the list
        // as ('a.jpg','b.jpg').
        for (LocalTimeMergeAlbum.TimeCount timeCount : timeEntry) {
            String[] timeFileNames = timeCount.displayname.split(",");
            for (String fileName : timeFileNames) {
                DatabaseUtils.appendEscapedSQLString(filterBuilder, fileName);
                filterBuilder.append(",");
            }
        }
        for (LocalTimeMergeAlbum.TimeCount timeCount : remoteTimeEntry) {
            String[] timeFileNames = timeCount.displayname.split(",");
            for (String fileName : timeFileNames) {
                DatabaseUtils.appendEscapedSQLString(filterBuilder, fileName);
                filterBuilder.append(",");
            }
        }
        // When both lists are empty, this trim acts on the lone opening parenthesis, but the
        // result is not used because needFilter is false.
        filterBuilder.setLength(filterBuilder.length() - 1);
        filterBuilder.append(")");
        com.syteza.gallery.util.Log.e(TAG, "displaynames sb:" + filterBuilder.toString());

        // backup_time is in milliseconds, so it is divided by 1000 for SQLite's unixepoch modifier
        // and shifted to local time. The first column is the calendar day, used both to group and
        // to sort.
        String[] projection = {
                "date(" + "backup_time" + "/1000,'unixepoch', 'localtime')",
                "count(*)",
                "min(" + "backup_time" + ")"
        };

        // ContentResolver.query has no group-by argument, so the GROUP BY clause is appended to
        // the selection text. All four album placeholders are always bound.
        String selection = "(1) and (album_name=? OR album_name=? OR album_name=? OR album_name=?)"
                + (needFilter ? " AND title NOT IN " + filterBuilder.toString() : "") + " group by (" + projection[0] + ")";
        String camera = "Camera";
        String screenshot = "Screenshots";
        // Slots for albums whose auto sync is off repeat the first enabled name, so the OR still
        // matches only enabled albums. Example: with only Screenshots and Highlight on, albumNames
        // is [Screenshots, Highlight] and the arguments are Screenshots, Screenshots, Screenshots,
        // Highlight.
        String[] selectionArgs = new String[] { !albumNames.contains(camera) ? albumNames.get(0) : camera,
                !albumNames.contains(screenshot) ? albumNames.get(0) : screenshot,
                !albumNames.contains("screenrecorder") ? albumNames.get(0) : "screenrecorder",
                !albumNames.contains("Highlight") ? albumNames.get(0) : "Highlight"};
        // Days come newest first, because SQLite's date text is YYYY-MM-DD and sorts
        // chronologically as text.
        String sortOrder = projection[0] + " desc";
        Cursor cursor = resolver.query(CloudManager.DEFAULT_CLOUD_MEDIA_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int count = cursor.getInt(1);
                long backUpTime = cursor.getLong(2);
                long smallTimeOfDay = LocalTimeDateUtil.getStartTimeOfDay(backUpTime);
                timeCountList.add(new LocalTimeMergeAlbum.TimeCount(smallTimeOfDay, count));
            }
            cursor.close();
        }


        com.syteza.gallery.util.Log.e(TAG, "timeCountList size:" + timeCountList.size());
        return timeCountList;
    }

    /**
     * Returns the _id of the first cloud album row whose album_name equals name, or -1 when none
     * matches or the query throws. The first lookup in batchCopy2Album treats only positive ids as
     * an existing album.
     */
    public static long getCloudAlbumIdByName(Context context, String name) {
        long cloudAlbumId = -1;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CloudManager.DEFAULT_CLOUD_ALBUM_URI,
                    new String[] { "_id" },
                    "album_name=?",
                    new String[] { name }, null);

            if (cursor != null && cursor.moveToFirst()) {
                cloudAlbumId = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cloudAlbumId;
    }

    /**
     * 云空间是否存在对应的相册
     * @return true为无该相册， false为该相册不为空
     */
    public static boolean isCloudAlbumEmpty(GalleryApp application, String albumName) {
        // A logged-out user always gets true. Otherwise the result is false only when the query
        // returns at least one media row with this album_name; a null cursor or a thrown exception
        // falls through to true.
        if (!application.getCloudManager().isLogin()) {
            return true;
        }

        // 查询
        Cursor cursor = null;
        try {
            cursor = application.getContentResolver().query(CloudManager.DEFAULT_CLOUD_MEDIA_URI,
                    new String[] { "_id" },
                    "album_name=?",
                    new String[]{ albumName }, null);
            if (cursor != null && cursor.getCount() > 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Looks up the first cloud media row with this album_name and title. If that row's first
     * projected column holds a positive id, it asks CloudManager to delete it. The return value
     * says whether a delete was requested, not whether it succeeded; a missing row or a failed
     * query returns false.
     */
    public static boolean deleteCloudFileIfExist(GalleryApp application, String albumName, String fileName) {
        com.syteza.gallery.util.Log.e(TAG, "cloudtest deleteCloudFileIfExist albumName:" + albumName + "  imageName:" + fileName);
        // 查询
        Cursor cursor = null;
        long cloudId = -1;
        try {
            cursor = application.getContentResolver().query(CloudManager.DEFAULT_CLOUD_MEDIA_URI,
                    CloudImage.PROJECTION,
                    "album_name=? AND title=?",
                    new String[]{ albumName, fileName }, null);

            if (cursor != null && cursor.moveToFirst()) {
                cloudId = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        com.syteza.gallery.util.Log.e(TAG, "cloudtest deleteCloudFileIfExist id:" + cloudId);
        if (cloudId > 0) {
            List<String> cloudIds = new ArrayList<String>();
            cloudIds.add(String.valueOf(cloudId));
            application.getCloudManager().deleteCloudImage(cloudIds, null);
            return true;
        }
        return false;
    }
    
    /**
     * Copies cloud images into the cloud album named like the local group desAlbumId, or moves
     * them when isMove is true. If that cloud album exists, the request is sent at once.
     * Otherwise, for a logged-in user, the album is created first and the callback starts a new
     * thread that does the copy or move. A null or empty list, an unknown group, or a logged-out
     * user with no such album does nothing.
     */
    public static void batchCopy2Album(final GalleryApp application,final List<String> cloudImages,int desAlbumId,final boolean isMove,final Handler mainHandler) {
        if (cloudImages == null || cloudImages.size() <= 0) {
            return;
        }

        // The cloud album is matched by the group's name, so the local group and the cloud album
        // must have exactly the same name.
        final String groupName = GroupUtils.getGroupNameById(application.getContentResolver(), desAlbumId);
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        final long cloudAlbumId = getCloudAlbumIdByName(application.getAndroidContext(), groupName);
        com.syteza.gallery.util.Log.e(TAG, "batchCopy2Album target cloudAlbumId:" + cloudAlbumId + "  cloudImages.size():" + cloudImages.size());
        if (cloudAlbumId > 0) {
            if (isMove) {
                application.getCloudManager().cutCloudImages(cloudImages, String.valueOf(cloudAlbumId));
            } else {
                application.getCloudManager().copyCloudImages(cloudImages, String.valueOf(cloudAlbumId));
            }
        } else {
            if (application.getCloudManager().isLogin()) {
                application.getCloudManager().createCloudAlbum(groupName, new Runnable() {

                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {

                                // The id is read again here because the album did not exist when
                                // cloudAlbumId was looked up above.
                                long cloudId = getCloudAlbumIdByName(application.getAndroidContext(), groupName);

                                if (isMove) {
                                    application.getCloudManager().cutCloudImages(cloudImages, String.valueOf(cloudId));
                                } else {
                                    application.getCloudManager().copyCloudImages(cloudImages, String.valueOf(cloudId));
                                }
                            }
                        }.start();
                    }
                });
            }
        }
    }

    /**
     * Opens the restore space-error page through the lesync scheme. If that start throws, it falls
     * back to the lecloudsrv scheme, and a second failure is only logged. FLAG_ACTIVITY_NEW_TASK
     * lets a non-Activity context start it.
     */
    public static void startSpaceErrorActivity(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("lesync://ptn/restore_space_error.do"));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent2 = new Intent();
            intent2.setData(Uri.parse("lecloudsrv://ptn/restore_space_error.do"));
            intent2.setAction(Intent.ACTION_VIEW);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent2);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Backup variant of startSpaceErrorActivity. requiredSpace is concatenated into the query, so
     * it must already be safe to place in a URI. The lecloudsrv fallback opens restore_space_error
     * with no parameter.
     */
    public static void startBackupSpaceErrorActivity(Context context, String requiredSpace) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("lesync://ptn/backup_space_error.do?" + "requiredSpace=" + requiredSpace));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent2 = new Intent();
            intent2.setData(Uri.parse("lecloudsrv://ptn/restore_space_error.do"));
            intent2.setAction(Intent.ACTION_VIEW);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent2);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Variant for recycle_space_error with the same pattern. The lesync page gets requiredSpace,
     * and the fallback is the same parameterless restore_space_error page.
     */
    public static void startRecycleSpaceErrorActivity(Context context, String requiredSpace) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("lesync://ptn/recycle_space_error.do?" + "requiredSpace=" + requiredSpace));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent2 = new Intent();
            intent2.setData(Uri.parse("lecloudsrv://ptn/restore_space_error.do"));
            intent2.setAction(Intent.ACTION_VIEW);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent2);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * True when the package named here is installed, as reported by GalleryUtils.isPackageExist.
     */
    public static boolean isCloudServiceExist(Context context) {
        return GalleryUtils.isPackageExist(context, "com.lenovo.leos.cloud.sync");
    }

    /**
     * Checks for the older service package. The overload below does the same check using
     * GalleryAppImpl.getContext(), for callers that have no Context.
     */
    public static boolean isOldCloudServiceExist(Context context) {
        return GalleryUtils.isPackageExist(context, "com.syteza.cloudservice");
    }

    public static boolean isOldCloudServiceExist() {
        return GalleryUtils.isPackageExist(GalleryAppImpl.getContext(), "com.syteza.cloudservice");
    }

    /**
     * Defaults to true, so the init tip shows until setShowInitTip stores false in the default
     * SharedPreferences.
     */
    public static boolean getShowInitTip(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_SHOW_INIT_TIP, true);
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value that getShowInitTip reads is
     * updated at once.
     */
    public static void setShowInitTip(Context context, boolean showTip) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(PREF_KEY_SHOW_INIT_TIP, showTip).apply();
    }
}
