/*
 * Reads and writes the gallery's own provider tables through a ContentResolver: album groups and
 * their white flag, membership rows keyed by file path, the white list of buckets, shadow-video
 * rows and best-choice records. The loaders turn group or white rows into BucketHelper.BucketEntry
 * arrays and return null when the JobContext is cancelled. Many selections are built as SQL text:
 * strings go through sqliteEscape and appendStrings, and integers through appendIntegers. Single
 * values mostly go through ? arguments. Two maintenance passes prune membership rows whose paths
 * MediaStore no longer lists, and batchDeleteMediaImageOrVideo marks MediaStore images and videos
 * as trashed. The class keeps no state of its own beyond constants, so all state lives in the
 * providers it talks to.
 */
package com.syteza.gallery.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.database.GalleryCursorJoiner;
import com.syteza.gallery.lesafe.GalleryLesafeUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers over the gallery provider's group, membership, white, shadow-video and
 * best-select tables, and over MediaStore trashing. Batch writes go to the
 * "com.syteza.gallery.provider" authority. Most write failures are logged and not rethrown, so
 * callers cannot tell a failed write from one that succeeded.
 */
public class GroupBucketHelper {
    private static final String TAG = "GroupBucketHelper";

    /**
     * Column positions in GROUP_PROJECTION. They must stay in step with the array order, because
     * the loaders read columns by position and not by name.
     */
    public static final int GROUP_ID_COLUMN_INDEX = 0;
    public static final int GROUP_TITLE_COLUMN_INDEX = 1;
    public static final int GROUP_SYSTEMID_COLUMN_INDEX = 2;

    public static final String[] GROUP_PROJECTION = {
            "_id",
            "title",
            "system_id",
    };

    /**
     * Reads every row of the groups table, whatever its is_white value, into entries that carry
     * id, title and system_id. A null cursor gives an empty array, while cancellation through jc
     * gives null, so callers must handle both. Duplicates are dropped with List.contains, so
     * deduplication follows BucketEntry.equals and scans the list once for each row.
     */
    public static BucketHelper.BucketEntry[] loadGroupBucketEntries(ThreadPool.JobContext jc, ContentResolver resolver) {
        Cursor cursor = resolver.query(GalleryContract.Groups.CONTENT_URI, GROUP_PROJECTION,
                null, null, null);
        if (cursor == null) {
            Log.w(TAG, "cannot open local database: " + GalleryContract.Groups.CONTENT_URI);
            return new BucketHelper.BucketEntry[0];
        }
        ArrayList<BucketHelper.BucketEntry> buckets = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                BucketHelper.BucketEntry entry = new BucketHelper.BucketEntry(
                        cursor.getInt(GROUP_ID_COLUMN_INDEX), cursor.getString(GROUP_TITLE_COLUMN_INDEX));
                entry.systemId = cursor.getString(GROUP_SYSTEMID_COLUMN_INDEX);
                Log.d(TAG, "loadGroupBucketEntriesFromGroupTable, entry name = " + entry.bucketName + ", entry id = " +
                        entry.bucketId);
                if (!buckets.contains(entry)) {
                    buckets.add(entry);
                }
                // Cancellation is checked after the current row has been added. Returning null
                // here still closes the cursor through the finally block.
                if (jc.isCancelled()) {
                    return null;
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return buckets.toArray(new BucketHelper.BucketEntry[buckets.size()]);
    }

    /**
     * Only groups whose is_white column equals 1. The loader with 0 gives the complementary set,
     * and groups holding any other value appear in neither.
     */
    public static BucketHelper.BucketEntry[] loadGroupWhiteBucketEntries(ThreadPool.JobContext jc, ContentResolver resolver) {
        return loadGroupBucketEntriesFromGroupTable(jc, resolver, 1);
    }

    public static BucketHelper.BucketEntry[] loadGroupNotWhiteBucketEntries(ThreadPool.JobContext jc, ContentResolver resolver) {
        return loadGroupBucketEntriesFromGroupTable(jc, resolver, 0);
    }

    /**
     * Handles rows the same way as loadGroupBucketEntries, but the flag is concatenated into the
     * selection, so isWhite 1 yields the text is_white=1.
     */
    private static BucketHelper.BucketEntry[] loadGroupBucketEntriesFromGroupTable(ThreadPool.JobContext jc, ContentResolver resolver, int isWhite) {
        Cursor cursor = resolver.query(GalleryContract.Groups.CONTENT_URI, GROUP_PROJECTION,
                "is_white" + "=" + isWhite,
                null, null);
        if (cursor == null) {
            Log.w(TAG, "cannot open local database: " + GalleryContract.Groups.CONTENT_URI);
            return new BucketHelper.BucketEntry[0];
        }
        ArrayList<BucketHelper.BucketEntry> buckets = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                BucketHelper.BucketEntry entry = new BucketHelper.BucketEntry(
                        cursor.getInt(GROUP_ID_COLUMN_INDEX), cursor.getString(GROUP_TITLE_COLUMN_INDEX));
                entry.systemId = cursor.getString(GROUP_SYSTEMID_COLUMN_INDEX);
                Log.d(TAG, "loadGroupBucketEntriesFromGroupTable, entry name = " + entry.bucketName + ", entry id = " +
                        entry.bucketId);
                if (!buckets.contains(entry)) {
                    buckets.add(entry);
                }
                if (jc.isCancelled()) {
                    return null;
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return buckets.toArray(new BucketHelper.BucketEntry[buckets.size()]);
    }

    /**
     * Writes each value followed by a comma, then drops the last character. For [3, 7] the builder
     * gains 3,7. The drop happens unconditionally, so the collection must hold at least one
     * element.
     */
    public static void appendIntegers(StringBuilder sb, Collection<Integer> copy) {
        for (Integer s : copy) {
            sb.append(s).append(',');
        }
        sb.setLength(sb.length() - 1);
    }

    /**
     * Quotes each value as an SQL string literal after doubling its quotes, so ["a", "b'c"]
     * becomes 'a','b''c'. The last character is then cut to remove the trailing comma, which
     * assumes a non-empty list. The output is spliced into IN (...) selections rather than bound
     * as arguments.
     */
    public static void appendStrings(StringBuilder sb, List<String> pathArr) {
        for (String id : pathArr) {
            id = sqliteEscape(id);
            sb.append("'").append(id).append("'").append(',');
        }
        sb.setLength(sb.length() - 1);
    }

    /**
     * Doubles each single quote, which is how an SQL literal escapes it: it's becomes it''s. Null
     * and empty strings come back unchanged. A null passed on by appendStrings is therefore
     * appended as the text null between quotes.
     */
    public static String sqliteEscape(String keyword) {
        if (keyword != null
                && !keyword.isEmpty()) {
            keyword = keyword.replace("'", "''");
        }
        return keyword;
    }

    /**
     * Inserts a group with only a title and returns the Uri the provider gives back; all other
     * columns are left to the provider.
     */
    public static Uri insertGroupBucketToGroupTable(ContentResolver resolver, String name) {
        ContentValues cv = new ContentValues();
        cv.put("title", name);
        Uri uri = resolver.insert(GalleryContract.Groups.CONTENT_URI, cv);
        Log.d(TAG, "insertToGroup, uri = " + uri);
        return uri;
    }

    /**
     * Does the same insert but also sets notes to the text "1". deleteSystemGroupTableContent
     * removes a group row only when notes holds that value.
     */
    public static Uri insertGroupBucketToGroupTableCloud(ContentResolver resolver, String name) {
        ContentValues cv = new ContentValues();
        cv.put("title", name);
        cv.put("notes", String.valueOf(1));
        Uri uri = resolver.insert(GalleryContract.Groups.CONTENT_URI, cv);
        Log.d(TAG, "insertToGroup, uri = " + uri);
        return uri;
    }

    /**
     * Sets is_white to 1 or 0 on every group whose _id is in bucketIds, using a single update
     * operation. Ids are quoted as string literals, as in _id in ('5','9'). RemoteException and
     * OperationApplicationException are logged and swallowed, so the caller cannot tell whether
     * the flag changed.
     */
    public static void batchUpdateGroupWhiteState(ContentResolver resolver, ArrayList<String> bucketIds, boolean isWhite) {
        if (bucketIds != null
                && bucketIds.size() > 0) {
            String inSelect = "_id"
                    + " in (";
            StringBuilder sb = new StringBuilder(inSelect);
            appendStrings(sb, bucketIds);
            sb.append(")");

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GalleryContract.Groups.CONTENT_URI);
            builder.withSelection(sb.toString(), null);
            builder.withValue("is_white", isWhite ? 1 : 0);
            operations.add(builder.build());

            try {
                Log.e(TAG, "batchUpdateWhite, applyBatch start");
                resolver.applyBatch("com.syteza.gallery.provider", operations);
                Log.e(TAG, "batchUpdateWhite, applyBatch end");
            } catch (RemoteException e) {
                Log.e(TAG, "batchUpdateWhite, applyBatch RemoteException");
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "batchUpdateWhite, applyBatch OperationApplicationException");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "batchUpdateWhite, bucketIds = null!!");
        }
    }

    /**
     * Adds one membership row that binds path to group_id with the given type. No duplicate check
     * happens here, unlike batchInsertGroupMemberShips.
     */
    public static Uri insertGroupMemberShip(ContentResolver resolver, String path, long bucket_id, int type) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("group_id", bucket_id);
        cv.put("type", type);
        Uri uri = resolver.insert(GalleryContract.GroupMemberShips.CONTENT_URI, cv);
        Log.d(TAG, "insertGroupMemberShip, uri = " + uri);
        return uri;
    }

    /**
     * Deletes the rows for one path in one group and returns the provider's count. A group_id of
     * zero or less returns -1 without calling the provider, so callers can tell a rejected id
     * apart from a delete that matched 0 rows.
     */
    public static int deleteGroupMemberShips(ContentResolver resolver, String path, int group_id) {
        if (group_id <= 0) {
            Log.w(TAG, "deleteGroupMemberShips, group_id = " + group_id + ", return!!");
            return -1;
        }
        String sb = "path" +
                " =? " +
                " and " +
                "group_id" +
                " =? ";
        int count = resolver.delete(GalleryContract.GroupMemberShips.CONTENT_URI, sb,
                new String[]{path, String.valueOf(group_id)});
        Log.d(TAG, "deleteGroupMemberShips, count = " + count + ", group_id = " + group_id);
        return count;
    }

    /**
     * First calls GroupUtils.deleteGroupFolderByName, then looks up the group row by title. Only
     * the first row matching the title is examined, so later rows with the same title stay. Any
     * exception from the query or the delete is logged at info level and not rethrown.
     */
    public static void deleteSystemGroupTableContent(ContentResolver resolver, String name) {
        GroupUtils.deleteGroupFolderByName(resolver, name);
        Cursor cursor = null;
        try {
            cursor = resolver.query(GalleryContract.Groups.CONTENT_URI, new String[]{"_id",
                    "notes"}, "title" + " = ?", new String[]{name}, null);
            if (cursor != null && cursor.moveToFirst()) {
                String synNotes = cursor.getString(1);
                // Only groups that came from the cloud are removed from the table
                if (synNotes.equals(String.valueOf(1))) {
                    int groupId = cursor.getInt(0);
                    // Deleting through the id-suffixed Uri targets exactly that row, with no extra
                    // selection.
                    int globalTagDeleteCount = resolver.delete(ContentUris.withAppendedId(GalleryContract.Groups.CONTENT_URI, groupId), null, null);
                    Log.i(TAG, "delete as "+ globalTagDeleteCount);
                }
            }
        } catch (Exception e) {
            Log.i(TAG,"Exception as " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The group is looked up by system_id 1 whatever type is passed; type only reaches the log
     * line. Returns -1 when that group row is missing, otherwise the count from
     * deleteGroupMemberShips.
     */
    public static int deleteSystemGroupMemberShips(ContentResolver resolver, String path, int type) {
        int group_id = getSystemGroupId(resolver, 1);
        if (group_id <= 0) {
            return -1;
        }
        int count = deleteGroupMemberShips(resolver, path, group_id);
        Log.d(TAG, "deleteSystemGroupMemberShips, count = " + count + ", system_id = " + type +
                ", group_id = " + group_id);
        return count;
    }

    /**
     * Removes the path from every group at once. The returned count covers all the groups it
     * belonged to.
     */
    public static int deleteGroupMemberShips(ContentResolver resolver, String path) {
        String sb = "path" +
                " =? ";
        int count = resolver.delete(GalleryContract.GroupMemberShips.CONTENT_URI, sb,
                new String[]{path});
        Log.d(TAG, "deleteGroupMemberShips, count = " + count);
        return count;
    }

    /**
     * Deletes shadow-video rows whose _data value is one of the given strings, quoted by
     * appendStrings. A null or empty list returns -1, meaning nothing was attempted.
     */
    public static int batchDeleteShadowVideoShips(ContentResolver resolver, List<String> delBucketIds) {
        if (delBucketIds == null || delBucketIds.size() <= 0) {
            return -1;
        }
        String inSelect = "_data"
                + " in (";
        StringBuilder sb = new StringBuilder(inSelect);
        appendStrings(sb, delBucketIds);
        sb.append(")");
        int count = resolver.delete(GalleryContract.ShadowVideoShips.CONTENT_URI, sb.toString(),
                null);
        Log.d(TAG, "deleteShadowVideoShips, count = " + count);
        return count;
    }

    /**
     * idNum is inserted as-is after in, so it must already be a parenthesized SQL list such as
     * ('a','b'). No escaping is done here.
     */
    public static int batchDeleteShadowVideoShips(ContentResolver resovler, String idNum) {
        String selection = "_data" + " in " + idNum;
        int count = resovler.delete(GalleryContract.ShadowVideoShips.CONTENT_URI, selection, null);
        Log.d(TAG, "deleteShadowVideoShips, count = " + count);
        return count;
    }

    /**
     * idNum is spliced after path in, and bucketIdArray fills any ? placeholders it contains, for
     * example idNum (?,?) with two paths. When type is above zero, rows are further limited to
     * group_id equal to type, concatenated directly. With type zero or less, the paths are deleted
     * from every group.
     */
    public static int deleteGroupMemberShipBatch(ContentResolver resolver, String idNum, String[] bucketIdArray, int type) {
        String selection = "path" + " in " + idNum;
        if (type > 0) {
            selection = selection + " and " + "group_id" + "=" + type;
        }
        int count = resolver.delete(GalleryContract.GroupMemberShips.CONTENT_URI,
                selection,
                bucketIdArray);
        Log.d(TAG, "batch deleteGroupMemberShips, count = " + count);
        return count;
    }

    /**
     * Adds paths and othPaths to the group whose id is type, skipping paths that group already
     * holds. Existing members are read first; if that query fails, the failure is only logged and
     * the list stays empty, so every path is then inserted. Rows from paths get type 2, and rows
     * from othPaths get a type parsed from their suffix.
     */
    public static void batchInsertGroupMemberShips(ContentResolver resolver, ArrayList<String> paths,
                                                   ArrayList<String> othPaths, int type) {
        List<ArrayList<ContentProviderOperation>> operationsList = new ArrayList<ArrayList<ContentProviderOperation>>();
        List<String> listPath = new ArrayList<String>();
        Cursor c = null;
        try {
            c = resolver.query(
                    GalleryContract.GroupMemberShips.CONTENT_URI,
                    new String[]{"path"},
                    "group_id" + " = ?",
                    new String[]{type + ""}, null);
            if (c != null) {
                while (c.moveToNext()) {
                    // listPath is a List, so each contains check below scans it in full.
                    listPath.add(c.getString(0));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "batchINsertGropuMemberShip query exception ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Operations are split into batches of at most 450 entries
        int j = 0;
        // j counts operations in the current list and is shared with the othPaths loop, so both
        // sources fill the same batches. A new empty list is opened as soon as one reaches 450.
        // With exactly 900 inserts this gives lists of 450, 450 and an empty one, and the empty
        // one is still passed to applyBatch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operationsList.add(operations);
        for (String path : paths) {
            if (!listPath.contains(path)) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GalleryContract.GroupMemberShips.CONTENT_URI);
                builder.withValue("path", path);
                builder.withValue("group_id", type);
                builder.withValue("type", 2);
                operations.add(builder.build());
                j++;
                if (j >= 450) {
                    j = 0;
                    operations = new ArrayList<>();
                    operationsList.add(operations);
                }
            }
        }

        // Entries look like "<path>-<mediaType>"
        for (String path : othPaths) {
            String mediaTypeStr;
            int mediaType;
            // Example: /DCIM/clip.mp4-8 splits at the last hyphen into the path /DCIM/clip.mp4 and
            // the suffix 8. The number is kept only when MediaObject.isVideoType accepts it. A
            // non-numeric suffix, a rejected number or no hyphen at all gives type 4.
            int separatorPosition = path.lastIndexOf("-");
            if (separatorPosition >= 0) {
                mediaTypeStr = path.substring(separatorPosition + 1, path.length());
                try {
                    path = path.substring(0, separatorPosition);
                    mediaType = Integer.parseInt(mediaTypeStr);
                    if (!MediaObject.isVideoType(mediaType)) {
                        mediaType = 4;
                    }
                } catch (Exception e) {
                    mediaType = 4;
                }
            } else {
                mediaType = 4;
            }
            // This check runs after the suffix is stripped, so it compares the bare path as it is
            // stored in the table.
            if (listPath.contains(path)) {
                continue;
            }
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GalleryContract.GroupMemberShips.CONTENT_URI);
            builder.withValue("path", path);
            builder.withValue("group_id", type);
            builder.withValue("type", mediaType);
            operations.add(builder.build());
            j++;
            if (j >= 450) {
                j = 0;
                operations = new ArrayList<>();
                operationsList.add(operations);
            }
        }

        // Batches are applied one after another. An exception stops the loop, so earlier batches
        // stay applied and later ones are never sent, and the exception is only logged.
        try {
            Log.d(TAG, "batchInsertGroupMemberShips, applyBatch start");
            for (ArrayList<ContentProviderOperation> op : operationsList) {
                resolver.applyBatch("com.syteza.gallery.provider", op);
            }
            Log.d(TAG, "batchInsertGroupMemberShips, applyBatch end");
        } catch (RemoteException e) {
            Log.e(TAG, "batchInsertGroupMemberShips, applyBatch RemoteException");
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "batchInsertGroupMemberShips, applyBatch OperationApplicationException");
            e.printStackTrace();
        }
    }

    /**
     * Deletes the listed paths in one operation. With a non-empty groupId, only rows of that group
     * are removed, with groupId bound as a ? argument. A null or empty groupId removes the paths
     * from every group, and a null or empty paths list does nothing.
     */
    public static void batchDeleteGroupMemberShips(ContentResolver resolver, ArrayList<String> paths, String groupId) {
        if (paths != null
                && paths.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            String inSelect = "path"
                    + " in (";
            StringBuilder sb = new StringBuilder(inSelect);
            appendStrings(sb, paths);
            sb.append(")");

            String[] selArgs = null;
            if (!TextUtils.isEmpty(groupId)) {
                sb.append(" and ").append("group_id").append("=?");
                selArgs = new String[]{groupId};
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(GalleryContract.GroupMemberShips.CONTENT_URI);
            builder.withSelection(sb.toString(), selArgs);
            operations.add(builder.build());

            try {
                Log.d(TAG, "batchDeleteGroupMemberShips, applyBatch start");
                resolver.applyBatch("com.syteza.gallery.provider", operations);
                Log.d(TAG, "batchDeleteGroupMemberShips, applyBatch end");
            } catch (RemoteException e) {
                Log.e(TAG, "batchDeleteGroupMemberShips, applyBatch RemoteException");
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "batchDeleteGroupMemberShips, applyBatch OperationApplicationException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the MediaStore rows behind the given gallery paths as trashed instead of removing
     * them. Each Path is resolved through the activity's DataManager, and LocalImage and
     * LocalVideo ids are collected separately while other objects are only logged. Images are
     * handled before videos, each with a bulk update followed by per-id updates.
     */
    public static void batchDeleteMediaImageOrVideo(AbstractGalleryActivity act, ArrayList<Path> paths) {
        if (paths != null
                && !paths.isEmpty()) {
            List<String> imageIds = new ArrayList<>();
            List<String> videoIds = new ArrayList<>();
            // Each builder starts with ( and gains id, for every item, so ids 12 and 15 give
            // (12,15, until the trailing comma is replaced further down.
            StringBuilder imgSb = new StringBuilder("(");
            StringBuilder videoSb = new StringBuilder("(");

            boolean hasImage = false;
            boolean hasVideo = false;

            for (Path path : paths) {
                MediaObject object = act.getDataManager().getMediaObject(path);
                if (object instanceof LocalImage) {
                    LocalImage localImage = (LocalImage) object;
                    imgSb.append(localImage.id);
                    imgSb.append(",");
                    imageIds.add(String.valueOf(localImage.id));
                    hasImage = true;
                } else if (object instanceof LocalVideo) {
                    LocalVideo localVideo = (LocalVideo) object;
                    videoSb.append(localVideo.id);
                    videoSb.append(",");
                    videoIds.add(String.valueOf(localVideo.id));
                    hasVideo = true;
                } else {
                    Log.i(TAG, "batchDeleteMediaImageOrVideo path =" + path.toString() + " " + object.toString());
                }
            }
            int count1 = 0;
            if (hasImage) {
                if (TextUtils.isEmpty(imgSb.toString())) {
                    return;
                }
                if (imageIds.isEmpty()) {
                    return;
                }
                // Swaps the trailing comma for a closing parenthesis: (12,15, becomes (12,15),
                // giving the selection _id in (12,15).
                imgSb.deleteCharAt(imgSb.length() - 1);
                imgSb.append(")");
                Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = act.getContentResolver();
                ContentValues trashValues = new ContentValues();
                // IS_TRASHED is set to 1, so MediaStore keeps the items flagged as trashed rather
                // than deleting them.
                trashValues.put(MediaStore.Files.FileColumns.IS_TRASHED, 1);
                String sql = MediaStore.Images.ImageColumns._ID + " in " + imgSb.toString();
                Bundle bundle = new Bundle();
                // The selection travels in a Bundle under QUERY_ARG_SQL_SELECTION because the
                // Bundle overload of update is used. QUERY_ARG_ALLOW_MOVEMENT false stops
                // MediaStore from moving files on disk as a side effect of the update.
                bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sql);
                bundle.putBoolean(MediaStore.QUERY_ARG_ALLOW_MOVEMENT, false);
                // The Bundle form of ContentResolver.update exists from API level 30, hence the
                // check. On older devices count1 stays 0, and only the per-id pass below runs.
                if (Build.VERSION.SDK_INT >= 30) {
                    count1 = resolver.update(imageUri, trashValues, bundle);
                }
                Log.i(TAG, "batchDeleteMediaImageOrVideo delete image count1 " + count1);
                // Trashes the same ids again, one Uri at a time; this pass runs on every API
                // level.
                isImageOrVideo(resolver, true, false, imageIds);
            }
            if (hasVideo) {
                if (TextUtils.isEmpty(videoSb.toString())) {
                    return;
                }
                if (videoIds.isEmpty()) {
                    return;
                }
                videoSb.deleteCharAt(videoSb.length() - 1);
                videoSb.append(")");
                Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = act.getContentResolver();
                // ImageColumns._ID is the column name _id, which the video table shares, so this
                // selection also works against the video Uri.
                String sql = MediaStore.Images.ImageColumns._ID + " in " + videoSb.toString();
                ContentValues trashValues = new ContentValues();
                trashValues.put(MediaStore.Files.FileColumns.IS_TRASHED, 1);
                Bundle bundle = new Bundle();
                bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sql);
                bundle.putBoolean(MediaStore.QUERY_ARG_ALLOW_MOVEMENT, false);
                // Reset so the video log line reports only the video update count.
                count1 = 0;
                if (Build.VERSION.SDK_INT >= 30) {
                    count1 = resolver.update(videoUri, trashValues, bundle);
                }
                Log.i(TAG, "batchDeleteMediaImageOrVideo delete video count1 " + count1);
                isImageOrVideo(resolver, false, true, videoIds);
            }
        }
    }

    /**
     * Updates each id's own content Uri, built from the image or video base plus the id, setting
     * IS_TRASHED to 1 with no selection. The ids come from String.valueOf of numeric media ids, so
     * Long.valueOf parses them back.
     */
    private static void isImageOrVideo(ContentResolver resolver, boolean isImage, boolean isVideo, List<String> listMediaId) {
        Uri uri = null;
        Uri baseUri;
        for (String id : listMediaId) {
            if (isImage) {
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                uri = ContentUris.withAppendedId(baseUri, Long.valueOf(id));
            } else if (isVideo) {
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                uri = ContentUris.withAppendedId(baseUri, Long.valueOf(id));
            }

            ContentValues trashValues = new ContentValues();
            trashValues.put(MediaStore.Files.FileColumns.IS_TRASHED, 1);
            int count1 = resolver.update(uri, trashValues, null, null);
            Log.i(TAG, "isImageOrVideo  baseUri ==" + uri + " count1 == " + count1);
        }
    }

    /**
     * A delete operation with no selection, so every row of the membership table is removed,
     * across all groups.
     */
    public static void batchDeleteGroupMemberShips(ContentResolver resolver) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(GalleryContract.GroupMemberShips.CONTENT_URI);
        operations.add(builder.build());

        try {
            Log.d(TAG, "batchDeleteGroupMemberShipsAll, applyBatch start");
            resolver.applyBatch("com.syteza.gallery.provider", operations);
            Log.d(TAG, "batchDeleteGroupMemberShipsAll, applyBatch end");
        } catch (RemoteException e) {
            Log.e(TAG, "batchDeleteGroupMemberShipsAll, applyBatch RemoteException");
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "batchDeleteGroupMemberShipsAll, applyBatch OperationApplicationException");
            e.printStackTrace();
        }
    }

    /**
     * Inserts a membership row that carries system_id 1 instead of a group_id;
     * getSystemGroupId(resolver, 1) is what the favorite checks in this class look up. Unlike the
     * other adders, an exception from insert is logged and null is returned.
     */
    public static Uri addToFavoriteGroup(ContentResolver resolver, String path, int type) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("system_id", 1);
        cv.put("type", type);
        Uri uri = null;
        try {
            uri = resolver.insert(GalleryContract.GroupMemberShips.CONTENT_URI, cv);
            Log.d(TAG, "addToFavoriteGroup, uri = " + uri);
        } catch (Exception e) {
            Log.e(TAG, "addToFavoriteGroup: " + e);
        }

        return uri;
    }

    /**
     * Works like addToFavoriteGroup but with system_id 2 and no exception handling, so provider
     * failures reach the caller.
     */
    public static Uri addToVideoGroup(ContentResolver resolver, String path, int type) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("system_id", 2);
        cv.put("type", type);
        Uri uri = resolver.insert(GalleryContract.GroupMemberShips.CONTENT_URI, cv);
        Log.d(TAG, "addToVideoGroup, uri = " + uri);
        return uri;
    }

    /**
     * Works like addToVideoGroup with system_id 3; insert failures propagate to the caller.
     */
    public static Uri addToSelfGroup(ContentResolver resolver, String path, int type) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("system_id", 3);
        cv.put("type", type);
        Uri uri = resolver.insert(GalleryContract.GroupMemberShips.CONTENT_URI, cv);
        Log.d(TAG, "addToSelfGroup, uri = " + uri);
        return uri;
    }

    /**
     * Works like addToVideoGroup with system_id 4; insert failures propagate to the caller.
     */
    public static Uri addToPanoGroup(ContentResolver resolver, String path, int type) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("system_id", 4);
        cv.put("type", type);
        Uri uri = resolver.insert(GalleryContract.GroupMemberShips.CONTENT_URI, cv);
        Log.d(TAG, "addToPanoGroup, uri = " + uri);
        return uri;
    }

    /**
     * Delegates with type 1; inside deleteSystemGroupMemberShips the group is found by system_id
     * 1.
     */
    public static void deleteFromFavoriteGroup(ContentResolver resolver, String path) {
        deleteSystemGroupMemberShips(resolver, path, 1);
    }

    /**
     * Returns the _id of the first group row whose system_id matches type. Returns -1 when there
     * is none or the query gives no cursor, and callers treat any value of zero or less as
     * missing.
     */
    public static int getSystemGroupId(ContentResolver resolver, int type) {
        int group_id = -1;
        Cursor cursor = resolver.query(GalleryContract.Groups.CONTENT_URI, new String[]{"_id"
        }, "system_id" + "=?", new String[]{String.valueOf(type)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                group_id = cursor.getInt(0);
            }
            cursor.close();
        }
        return group_id;
    }

    /**
     * Returns true as soon as one membership row exists for group_id, and false when there are
     * none or the cursor is null. A true result therefore means the group has members.
     */
    public static boolean isSystemGroupEmpty(ContentResolver resolver, int group_id) {
        boolean isEmpty = false;
        Cursor cursor = resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                new String[]{"_id"},
                "group_id" + "=?",
                new String[]{String.valueOf(group_id)}, null);
        if (cursor != null) {
            isEmpty = cursor.moveToFirst();
            cursor.close();
        }
        return isEmpty;
    }

    /**
     * Returns true when the group has at least one member of the requested kind: type 2 when
     * isPhoto is set, otherwise any of the seven type values listed. The seven ? placeholders line
     * up with args after the group_id argument, so adding a type means extending both.
     */
    public static boolean isGroupAlbumEmpty(ContentResolver resolver, int group_id, boolean isPhoto) {
        boolean isEmpty = false;
        StringBuilder selection = new StringBuilder("group_id" + "=?");
        String[] args;
        if (isPhoto) {
            selection.append(" and ").append("type" + "=?");
            args = new String[]{String.valueOf(group_id),
                    String.valueOf(2)};
        } else {
            selection.append(" and ").append("type").append(" in (?,?,?,?,?,?,?)");
            args = new String[]{String.valueOf(group_id),
                    String.valueOf(4),
                    String.valueOf(10),
                    String.valueOf(8),
                    String.valueOf(6),
                    String.valueOf(11),
                    String.valueOf(18),
                    String.valueOf(13),
            };
        }
        Cursor cursor = resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                new String[]{"_id"},
                selection.toString(),
                args, null);
        if (cursor != null) {
            isEmpty = cursor.moveToFirst();
            cursor.close();
        }
        return isEmpty;
    }


    /**
     * idnum is spliced after path in, so it must be a full parenthesized list such as
     * ('/a.jpg','/b.jpg'). The result is true when any of those paths has a row in any group.
     */
    public static boolean isExistInGroup(ContentResolver resolver, String idnum) {
        boolean isEmpty = false;
        Cursor cursor = resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                new String[]{"_id"},
                "path" + " in " + idnum,
                null, null);
        if (cursor != null) {
            isEmpty = cursor.moveToFirst();
            cursor.close();
        }
        return isEmpty;
    }

    /**
     * True when this exact path is a member of group_id; both values are bound as arguments.
     */
    public static boolean isExistInGroup(ContentResolver resolver, String path, int group_id) {
        boolean exist = false;
        Cursor cursor = resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                new String[]{"_id"},
                "path" + "=?" + " AND " + "group_id" + "=?",
                new String[]{path, String.valueOf(group_id)}, null);
        if (cursor != null) {
            exist = cursor.moveToFirst();
            cursor.close();
        }
        return exist;
    }

    /**
     * Resolves the favorite group through system_id 1 first and answers false when that group is
     * missing. Query failures are caught and also give false.
     */
    public static boolean isExistInFavoriteGroup(ContentResolver resolver, String path) {
        boolean exist = false;
        int systemGroupId = getSystemGroupId(resolver, 1);
        if (systemGroupId <= 0) {
            return exist;
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                    new String[]{"_id"},
                    "path" + "=?" + " AND " + "group_id" + "=?",
                    new String[]{path, String.valueOf(systemGroupId)}, null);
            if (cursor != null) {
                exist = cursor.moveToFirst();
            }
        } catch (Exception e) {
            Log.e(TAG, "query isExistInFavoriteGroup exception ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }


    /**
     * Looks only at the membership table, so a group row that exists without members reports
     * false.
     */
    public static boolean isGroupExist(ContentResolver resolver, int group_id) {
        boolean exist = false;
        Cursor cursor = resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                new String[]{"_id"},
                "group_id" + "=?",
                new String[]{String.valueOf(group_id)}, null);
        if (cursor != null) {
            exist = cursor.moveToFirst();
            cursor.close();
        }
        return exist;
    }

    /**
     * exist records whether any whites row was found, and the method returns its negation. A null
     * cursor therefore also counts as empty.
     */
    public static boolean isWhiteListEmpty(ContentResolver resolver) {
        boolean exist = false;
        Cursor cursor = resolver.query(GalleryContract.Whites.CONTENT_URI,
                new String[]{"_id"}, null,
                null, null);
        if (cursor != null) {
            exist = cursor.moveToFirst();
            cursor.close();
        }
        return !exist;
    }

    /**
     * Positions of bucket_id and display_name in WHITE_PROJECTION; batchInsertWhite also relies on
     * bucket_id being the first column.
     */
    public static final int WHITE_BUCKET_ID_COLUMN_INDEX = 0;
    public static final int WHITE_DISPLAYNAME_COLUMN_INDEX = 1;

    public static final String[] WHITE_PROJECTION = {
            "bucket_id",
            "display_name",
    };

    /**
     * Builds entries from whites rows whose is_exist and is_white are both 1, using bucket_id as
     * the id and display_name as the name. Like the group loaders, it returns an empty array for a
     * null cursor and null on cancellation.
     */
    public static BucketHelper.BucketEntry[] loadWhiteBucketEntriesFromWhitesTable(ThreadPool.JobContext jc,
                                                                                   ContentResolver resolver) {
        Cursor cursor = resolver.query(GalleryContract.Whites.CONTENT_URI, WHITE_PROJECTION,
                "is_exist" + "=" + 1 + " and " +
                        "is_white" + "=" + 1, null, null);
        if (cursor == null) {
            Log.w(TAG, "cannot open local database: " + GalleryContract.Groups.CONTENT_URI);
            return new BucketHelper.BucketEntry[0];
        }
        ArrayList<BucketHelper.BucketEntry> buckets = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                BucketHelper.BucketEntry entry = new BucketHelper.BucketEntry(
                        cursor.getInt(WHITE_BUCKET_ID_COLUMN_INDEX), cursor.getString(WHITE_DISPLAYNAME_COLUMN_INDEX));
                Log.d(TAG, "loadWhiteBucketEntriesFromWhitesTable, entry name = " + entry.bucketName + ", entry id = " +
                        entry.bucketId);
                if (!buckets.contains(entry)) {
                    buckets.add(entry);
                }
                if (jc.isCancelled()) {
                    return null;
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return buckets.toArray(new BucketHelper.BucketEntry[buckets.size()]);
    }

    /**
     * Writes one whites row from the entry, mapping both booleans to 1 or 0. The bucket equal to
     * MediaSetUtils.CAMERA_BUCKET_ID is also marked read_only 1, and other buckets leave read_only
     * unset.
     */
    public static Uri insertWhite(ContentResolver resolver, GalleryLesafeUtils.LesafeEntry entry) {
        ContentValues cv = new ContentValues();
        cv.put("bucket_id", entry.bucketId);
        cv.put("display_name", entry.name);
        cv.put("path", entry.path);
        cv.put("is_exist", entry.isExist ? 1 : 0);
        cv.put("is_white", entry.isWhite ? 1 : 0);
        if (entry.bucketId == MediaSetUtils.CAMERA_BUCKET_ID) {
            cv.put("read_only", 1);
        }
        Uri uri = resolver.insert(GalleryContract.Whites.CONTENT_URI, cv);
        Log.d(TAG, "insertWhite, uri = " + uri);
        return uri;
    }

    /**
     * Applies cv to every whites row with the given bucket_id and returns how many rows changed.
     */
    public static int updateWhite(ContentResolver resolver, ContentValues cv, int bucketId) {
        int count = resolver.update(GalleryContract.Whites.CONTENT_URI,
                cv,
                "bucket_id" + "=?",
                new String[]{String.valueOf(bucketId)});
        Log.d(TAG, "updateWhite, count = " + count);
        return count;
    }

    /**
     * Removes every whites row with that bucket_id, whatever its from_lesafe or is_exist value.
     */
    public static int deleteWhite(ContentResolver resolver, int bucketId) {
        int count = resolver.delete(GalleryContract.Whites.CONTENT_URI,
                "bucket_id" + "=?",
                new String[]{String.valueOf(bucketId)});
        Log.d(TAG, "deleteGroupMemberShips, count = " + count);
        return count;
    }

    /**
     * Writes only when a row for the bucket has is_exist 0. In that case is_exist becomes 1 on all
     * rows of the bucket through updateWhite, and that count is returned. A missing bucket, a
     * bucket already at 1 or a null cursor returns 0, and the cursor is closed before the update
     * runs.
     */
    public static int isExistInWhiteAndUpdate(ContentResolver resolver, int bucketId) {
        Log.d(TAG, "isExistInWhiteAndUpdate, bucketId = " + bucketId);
        Cursor cursor = resolver.query(GalleryContract.Whites.CONTENT_URI, new String[]{"_id"},
                "bucket_id" + "=?" + " AND " + "is_exist" + "=0",
                new String[]{String.valueOf(bucketId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("is_exist", 1);
                cursor.close();
                return updateWhite(resolver, cv, bucketId);
            }
            cursor.close();
        }
        return 0;
    }

    /**
     * Finds which of the buckets have is_exist 0 and sets them to 1 through batchUpdateWhite,
     * which does nothing when none match. The return value is the constant 0, whatever changed.
     * bucketIds must be non-empty for appendIntegers.
     */
    public static int isExistInWhiteAndUpdate(ContentResolver resolver, ArrayList<Integer> bucketIds) {
        String inSelect = "bucket_id"
                + " in (";
        StringBuilder sb = new StringBuilder(inSelect);
        appendIntegers(sb, bucketIds);
        sb.append(")").append(" AND ")
                .append("is_exist" + "=0");
        Cursor cursor = resolver.query(GalleryContract.Whites.CONTENT_URI, new String[]{"bucket_id"},
                sb.toString(), null, null);
        ArrayList<Integer> updateIds = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                updateIds.add(cursor.getInt(0));
            }
            cursor.close();
        }
        batchUpdateWhite(resolver, updateIds, true);
        return 0;
    }

    /**
     * True only for a row with this bucket id and is_exist 1; rows at is_exist 0 count as absent.
     */
    public static boolean isExistInWhite(ContentResolver resolver, int bucketId) {
        boolean exist = false;
        Cursor cursor = resolver.query(GalleryContract.Whites.CONTENT_URI,
                new String[]{"_id"},
                "bucket_id" + "=?" + " AND " + "is_exist" + "=1",
                new String[]{String.valueOf(bucketId)}, null);
        if (cursor != null) {
            exist = cursor.moveToFirst();
            cursor.close();
        }
        return exist;
    }


    /**
     * Sets each entry's bucket to is_exist 1 and is_white 1 in the whites table. Rows already
     * there with from_lesafe 1 are updated in place; the same set is then queried and dropped from
     * the map, and only the buckets left over get new rows. Entries sharing a bucketId collapse to
     * the last one put in the map.
     */
    public static void batchInsertWhite(ContentResolver resolver, ArrayList<GalleryLesafeUtils.LesafeEntry> entries) {
        if (entries != null
                && entries.size() > 0) {
            Map<String, GalleryLesafeUtils.LesafeEntry> map = new HashMap<>();
            List<String> bucketIds = new ArrayList<String>(entries.size());
            for (GalleryLesafeUtils.LesafeEntry entry : entries) {
                String bucketId = entry.bucketId + "";
                bucketIds.add(bucketId);
                map.put(bucketId, entry);
            }
            StringBuilder sb = new StringBuilder();
            String in1 = "from_lesafe" + "=" + "1" +
                    " and ";
            sb.append(in1);
            String in2 = "bucket_id"
                    + " in (";
            sb.append(in2);
            appendStrings(sb, bucketIds);
            sb.append(")");
            {
                ContentValues cv = new ContentValues();
                cv.put("is_exist", 1);
                cv.put("is_white", 1);
                try {
                    Log.d(TAG, "batchInsertWhite, applyBatch start");
                    // Failures of this update are logged and swallowed, and the lookup and inserts
                    // below still run.
                    resolver.update(GalleryContract.Whites.CONTENT_URI, cv, sb.toString(), null);
                    Log.d(TAG, "batchInsertWhite, applyBatch end");
                } catch (Exception e) {
                    Log.e(TAG, "batchInsertWhite, applyBatch OperationApplicationException");
                    e.printStackTrace();
                }
            }
            {
                // Entries already present in the whites table need no insert
                sb = new StringBuilder();
                in1 = "from_lesafe" + "=" + "1" +
                        " and ";
                sb.append(in1);
                in2 = "bucket_id"
                        + " in (";
                sb.append(in2);
                appendStrings(sb, bucketIds);
                sb.append(")");
                Cursor c = resolver.query(GalleryContract.Whites.CONTENT_URI,
                        WHITE_PROJECTION,
                        sb.toString(), null, null);
                if (c != null) {
                    bucketIds.clear();
                    while (c.moveToNext()) {
                        // bucket_id is read as text, which matches the map keys built with
                        // entry.bucketId + "", so 20 in the table finds the key "20".
                        map.remove(c.getString(0));
                    }
                    c.close();
                }
            }
            // New rows set is_exist and is_white to 1 and include path only when it is non-null;
            // the camera bucket again gets read_only 1.
            if (map.size() > 0) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                Iterator<Map.Entry<String, GalleryLesafeUtils.LesafeEntry>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    GalleryLesafeUtils.LesafeEntry entry = iterator.next().getValue();
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GalleryContract.Whites.CONTENT_URI);
                    builder.withValue("bucket_id", entry.bucketId);
                    builder.withValue("display_name", entry.name);
                    if (entry.path != null) {
                        builder.withValue("path", entry.path);
                    }
                    builder.withValue("is_exist", 1);
                    builder.withValue("is_white", 1);
                    if (entry.bucketId == MediaSetUtils.CAMERA_BUCKET_ID) {
                        builder.withValue("read_only", 1);
                    }
                    operations.add(builder.build());
                }

                // Any exception from applyBatch is printed and swallowed, so the caller is not
                // told whether the inserts happened.
                try {
                    Log.d(TAG, "batchInsertWhite, applyBatch start");
                    resolver.applyBatch("com.syteza.gallery.provider", operations);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.w(TAG, "batchInsertWhite, entrys = null!!");
        }
    }

    /**
     * Sets is_exist to 1 or 0 on all whites rows for the listed buckets in one update operation.
     * Integers are written unquoted, as in bucket_id in (10,20).
     */
    public static void batchUpdateWhite(ContentResolver resolver, ArrayList<Integer> bucketIds, boolean isExist) {
        if (bucketIds != null
                && bucketIds.size() > 0) {
            String inSelect = "bucket_id"
                    + " in (";
            StringBuilder sb = new StringBuilder(inSelect);
            appendIntegers(sb, bucketIds);
            sb.append(")");

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GalleryContract.Whites.CONTENT_URI);
            builder.withSelection(sb.toString(), null);
            builder.withValue("is_exist", isExist ? 1 : 0);
            operations.add(builder.build());

            try {
                Log.d(TAG, "batchUpdateWhite, applyBatch start");
                resolver.applyBatch("com.syteza.gallery.provider", operations);
                Log.d(TAG, "batchUpdateWhite, applyBatch end");
            } catch (RemoteException e) {
                Log.e(TAG, "batchUpdateWhite, applyBatch RemoteException");
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "batchUpdateWhite, applyBatch OperationApplicationException");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "batchUpdateWhite, bucketIds = null!!");
        }
    }

    /**
     * Takes the buckets off the white list in two steps. Rows with from_lesafe 1 stay but are set
     * to is_exist 1 and is_white 0, and rows with from_lesafe 0 for the same buckets are deleted
     * outright. Each step catches and logs its own exception, so a failure in the first does not
     * stop the second.
     */
    public static void batchDeleteWhite(ContentResolver resolver, ArrayList<String> bucketIds) {
        if (bucketIds != null
                && bucketIds.size() > 0) {
            ArrayList<String> updateIds = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            String in1 = "from_lesafe" + "=" + "1" +
                    " and ";
            sb.append(in1);
            String in2 = "bucket_id"
                    + " in (";
            sb.append(in2);
            appendStrings(sb, bucketIds);
            sb.append(")");
            Log.d(TAG, "batchDeleteWhite, sb = " + sb.toString());
            {
                ContentValues cv = new ContentValues();
                cv.put("is_exist", 1);
                cv.put("is_white", 0);
                try {
                    Log.d(TAG, "batchDeleteWhite, applyBatch start");
                    resolver.update(GalleryContract.Whites.CONTENT_URI, cv, sb.toString(), null);
                    Log.d(TAG, "batchDeleteWhite, applyBatch end");
                } catch (Exception e) {
                    Log.e(TAG, "batchDeleteWhite, applyBatch OperationApplicationException");
                    e.printStackTrace();
                }
            }
            {
                sb = new StringBuilder();
                in1 = "from_lesafe" + "=" + "0" +
                        " and ";
                sb.append(in1);
                in2 = "bucket_id"
                        + " in (";
                sb.append(in2);
                appendStrings(sb, bucketIds);
                sb.append(")");
                try {
                    Log.d(TAG, "batchDeleteWhite, applyBatch start");
                    resolver.delete(GalleryContract.Whites.CONTENT_URI,
                            sb.toString(), null);
                    Log.d(TAG, "batchDeleteWhite, applyBatch end");
                } catch (Exception e) {
                    Log.e(TAG, "batchDeleteWhite, applyBatch OperationApplicationException");
                    e.printStackTrace();
                }
            }

        } else {
            Log.w(TAG, "batchDeleteWhite, entrys = null!!");
        }
    }

    /**
     * Handles the removal of one bucket. If a from_lesafe 1 row exists, it is kept with is_exist
     * and is_white both 0; otherwise the from_lesafe 0 rows are deleted. bucketId is concatenated
     * into both selections, and with no catch here, provider exceptions reach the caller after the
     * cursor is closed.
     */
    public static void updateWhiteWhenDelete(ContentResolver resolver, int bucketId) {
        Cursor c = null;
        try {
            c = resolver.query(GalleryContract.Whites.CONTENT_URI,
                    WHITE_PROJECTION,
                    "from_lesafe" + "=" + "1" +
                            " and " +
                            "bucket_id" + "=" + bucketId,
                    null, null);
            if (c != null && c.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("is_exist", 0);
                cv.put("is_white", 0);
                resolver.update(GalleryContract.Whites.CONTENT_URI, cv,
                        "from_lesafe" + "=" + "1" +
                                " and " +
                                "bucket_id" + "=" + bucketId, null);
            } else {
                resolver.delete(GalleryContract.Whites.CONTENT_URI,
                        "from_lesafe" + "=" + "0" +
                                " and " +
                                "bucket_id" + "=" + bucketId, null);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stores index in best_choice, keyed by name in items_path; the returned Uri is only logged.
     */
    public static void insertCsBestSelect(ContentResolver resolver, int index, String name){
        ContentValues cv = new ContentValues();
        cv.put("best_choice", index);
        cv.put("items_path", name);
        Uri uri = resolver.insert(GalleryContract.CsBestSelect.CONTENT_URI, cv);
        Log.d(TAG, "insertCsBestSelect, uri = " + uri);
    }

    /**
     * Reads best_choice from the first row whose items_path equals path and returns it as text, so
     * a stored index of 3 comes back as "3". Returns null when no row matches or the cursor is
     * null; the value is the stored index, not a path.
     */
    public static String queryCsBestSelectByBucketId(ContentResolver resolver, String path) {
        String bestSelectPath = null;
        Cursor cursor = resolver.query(GalleryContract.CsBestSelect.CONTENT_URI,
                new String[]{"best_choice"},
                "items_path" + "=?",
                new String[]{path}, null);
        if (cursor != null
                && cursor.moveToFirst()) {
            bestSelectPath = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d(TAG, "queryCsBestSelectByBucketId, path = " + bestSelectPath);
        return bestSelectPath;
    }

    /**
     * Removes membership rows whose paths MediaStore's external Files table no longer lists.
     * Distinct non-null paths are gathered into a set and a quoted IN list, and MediaStore is
     * queried with that list. Every path it returns is removed from the set, and whatever remains
     * is deleted from the membership table in one call. Example: members /a.jpg and /b.jpg with
     * only /a.jpg in MediaStore lead to /b.jpg being deleted.
     */
    public static void syncGropMemberShipWithMediaStore(ContentResolver resolver, ThreadPool.JobContext jc) {
        Cursor groupMemberShipCursor = null;
        Cursor mediaStoreCursor = null;
        try {
            String[] projection = new String[]{"path"};
            groupMemberShipCursor = resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                    projection,
                    null,
                    null, null);
            // The membership query reads rows of every group, so a path held by several groups is
            // collected once through the set.
            if (groupMemberShipCursor != null
                    && !jc.isCancelled()) {
                Set<String> set = new HashSet<String>();
                StringBuilder sb = new StringBuilder("(");
                String path;
                while (groupMemberShipCursor.moveToNext()) {
                    if (jc.isCancelled()) {
                        return;
                    }
                    path = groupMemberShipCursor.getString(0);
                    if (path != null
                            && !set.contains(path)) {
                        set.add(path);
                        sb.append("'").append(sqliteEscape(path)).append("',");
                    }
                }
                // Drops the trailing comma. When no path was collected, this removes the opening
                // parenthesis instead, but the empty-set check below returns before the string is
                // used.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")");
                Log.d(TAG, "need sync count " + set.size());
                if (set.isEmpty()) {
                    return;
                }
                projection = new String[]{MediaStore.Files.FileColumns.DATA};
                // All distinct paths go into a single IN list, so the statement grows with the
                // number of member paths.
                mediaStoreCursor = resolver.query(MediaStore.Files.getContentUri("external"),
                        projection,
                        MediaStore.Files.FileColumns.DATA + " in " + sb.toString(),
                        null, null);
                if (mediaStoreCursor != null && !jc.isCancelled()) {
                    // Paths still known to the media store are kept
                    while (mediaStoreCursor.moveToNext()) {
                        if (jc.isCancelled()) {
                            return;
                        }
                        path = mediaStoreCursor.getString(0);
                        if (path != null) {
                            set.remove(path);
                        }
                    }
                    // Cancellation at any of these checks returns before the delete, leaving the
                    // membership table unchanged; the finally block still closes both cursors.
                    if (jc.isCancelled()) {
                        return;
                    }
                    Log.d(TAG, "need delete groupmembership count " + set.size());
                    if (set.isEmpty()) {
                        return;
                    }
                    // The builder is reused to hold only the paths still in the set, quoted and
                    // escaped the same way as before.
                    sb.delete(0, sb.length());
                    sb.append("(");
                    for (String del : set) {
                        sb.append("'").append(sqliteEscape(del)).append("',");
                    }
                    if (!jc.isCancelled()) {
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append(")");
                        int count1 = resolver.delete(GalleryContract.GroupMemberShips.CONTENT_URI,
                                "path" + " in " + sb.toString(),
                                null);
                        Log.d(TAG, "sync with meidia store delete file size " + count1);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "syncGropMemberShipWithMediaStore exception ", e);
        } finally {
            if (mediaStoreCursor != null) {
                mediaStoreCursor.close();
            }
            if (groupMemberShipCursor != null) {
                groupMemberShipCursor.close();
            }
        }
    }

    /**
     * Removes membership rows, taken from the photos sub-Uri, whose paths appear in neither
     * MediaStore images nor videos. Both sides are sorted with collate binary so the joiner can
     * walk them in step; LEFT is taken as a member path missing from the media cursor and BOTH as
     * one found there. Deletion happens once, after both passes, with no group filter, so each
     * listed path leaves every group.
     */
    public static void groupMemberShipCorsorJoinerWithMedia(ContentResolver resolver, ThreadPool.JobContext jc) {
        Log.d(TAG, "testCorsorJoiner!!");
        String[] projection = new String[]{"path"};
        Uri uri = Uri.withAppendedPath(GalleryContract.GroupMemberShips.CONTENT_URI, "photos");
        Cursor groupImageCursor = resolver.query(uri,
                projection,
                null,
                null, "path" + " collate binary");
        if (groupImageCursor != null) {
            if (jc.isCancelled()) {
                groupImageCursor.close();
                return;
            }
            // An empty membership result ends the method early with nothing deleted.
            if (!groupImageCursor.moveToFirst()) {
                groupImageCursor.close();
                Log.w(TAG, "groupImageCursor can't move to first, do nothing!!");
                return;
            }
        } else {
            Log.w(TAG, "groupImageCursor = null, do nothing!!");
            return;
        }

        projection = new String[]{MediaStore.Files.FileColumns.DATA};
        ArrayList<String> deleteList = new ArrayList<String>();
        ArrayList<String> existList = new ArrayList<String>();
        Cursor mediaImageStoreCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Files.FileColumns.DATA + " collate binary");
        // Every cancellation check closes whichever cursors are open and returns before any
        // delete.
        if (jc.isCancelled()) {
            if (groupImageCursor != null) {
                groupImageCursor.close();
            }
            if (mediaImageStoreCursor != null) {
                mediaImageStoreCursor.close();
            }
            return;
        }
        String path = null;
        if (mediaImageStoreCursor != null) {
            // When MediaStore returns no images, the image pass is skipped and marks nothing for
            // deletion, so the video pass alone decides.
            if (mediaImageStoreCursor.getCount() > 0) {
                GalleryCursorJoiner joinerImage = new GalleryCursorJoiner(groupImageCursor,
                        new String[]{"path"},
                        mediaImageStoreCursor,
                        new String[]{MediaStore.Files.FileColumns.DATA});
                for (GalleryCursorJoiner.Result result : joinerImage) {
                    if (jc.isCancelled()) {
                        if (groupImageCursor != null) {
                            groupImageCursor.close();
                        }
                        if (mediaImageStoreCursor != null) {
                            mediaImageStoreCursor.close();
                        }
                        return;
                    }

                    switch (result) {
                        case LEFT:
                            path = groupImageCursor.getString(0);
                            Log.d(TAG, "image left groupmembershipCursor path = " + path);
                            // Marked for deletion for now; the video pass can still take it back.
                            deleteList.add(path);
                            break;
                        case BOTH:
                            path = groupImageCursor.getString(0);
                            Log.d(TAG, "image both groupmembershipCursor path = " + path);
                            existList.add(path);
                            break;
                        default:
                            break;
                    }
                }
            }
            mediaImageStoreCursor.close();
        }

        Cursor mediaVideoStoreCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Files.FileColumns.DATA + " collate binary");
        if (jc.isCancelled()) {
            if (groupImageCursor != null) {
                groupImageCursor.close();
            }
            if (mediaVideoStoreCursor != null) {
                mediaVideoStoreCursor.close();
            }
            return;
        }
        if (mediaVideoStoreCursor != null) {
            if (mediaVideoStoreCursor.getCount() > 0) {
                // The same membership cursor is joined a second time, now against the video
                // cursor.
                GalleryCursorJoiner joinerVideo = new GalleryCursorJoiner(groupImageCursor,
                        new String[]{"path"},
                        mediaVideoStoreCursor,
                        new String[]{MediaStore.Files.FileColumns.DATA});
                for (GalleryCursorJoiner.Result result : joinerVideo) {
                    if (jc.isCancelled()) {
                        if (groupImageCursor != null) {
                            groupImageCursor.close();
                        }
                        if (mediaVideoStoreCursor != null) {
                            mediaVideoStoreCursor.close();
                        }
                        return;
                    }
                    switch (result) {
                        case LEFT:
                            path = groupImageCursor.getString(0);
                            if (!existList.contains(path)
                                    && !deleteList.contains(path))
                                // 上面的image cursor已经判断过来一次了，此处要避免重复添加
                            {
                                Log.d(TAG, "video left groupmembershipCursor path = " + path);
                                deleteList.add(path);
                            }
                            break;
                        case BOTH:
                            path = groupImageCursor.getString(0);
                            Log.d(TAG, "video both groupmembershipCursor path = " + path);
                            existList.add(path);
                            // A path missing from images but present among videos is taken off the
                            // delete list, so only paths absent from both stay there. Example:
                            // /v.mp4 is LEFT in the image pass and BOTH here, so it is kept.
                            if (deleteList.contains(path)) {
                                deleteList.remove(path);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            mediaVideoStoreCursor.close();
        }

        // Passing null as groupId deletes the paths from all groups, and an empty deleteList makes
        // this call do nothing.
        batchDeleteGroupMemberShips(resolver, deleteList, null);

        if (groupImageCursor != null) {
            groupImageCursor.close();
        }
    }

    /**
     * Returns the open cursor over all member paths, possibly null; the caller owns it and must
     * close it.
     */
    public static Cursor getAllGroupMemberShipFile(ContentResolver resolver) {
        String[] projection = new String[]{"path"};
        return resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                projection,
                null,
                null,
                null);
    }

    /**
     * Counts all membership rows across groups with getCount. A null cursor or an exception gives
     * 0, the same as an empty table.
     */
    public static int getAllGroupMemberShipFileCount(ContentResolver resolver) {
        Cursor groupImageCursor = null;
        int count = 0;
        try {
            String[] projection = new String[]{"_id"};
            groupImageCursor = resolver.query(GalleryContract.GroupMemberShips.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);
            if (groupImageCursor != null) {
                count = groupImageCursor.getCount();
            }
        } catch (Exception e) {
            Log.e(TAG, "getAllGroupMemberShipFileCount exception ", e);
        } finally {
            if (groupImageCursor != null) {
                groupImageCursor.close();
            }
        }
        return count;
    }
}
