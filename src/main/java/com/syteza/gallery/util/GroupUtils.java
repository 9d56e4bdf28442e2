/*
 * Manages custom album groups, which exist both as folders under GROUP_PATH and as rows in the
 * gallery's groups and group-membership tables, plus a set of flags and sizes kept in the default
 * SharedPreferences for editing screens. batchCopy2Group looks up a group's title by id, checks
 * free space, copies or moves each file into the folder named by that title, removes the
 * MediaStore rows of moved files, and then hands every destination path to the media scanner.
 * update migrates files listed in the membership table into real group folders, repoints
 * virtual-group memberships to the new copies, removes migrated memberships, deletes groups whose
 * title repeats another title or is a system album name, and reports through UpdateListener. Every
 * preference setter commits synchronously, and each getter returns its own default until the key
 * is written.
 */
package com.syteza.gallery.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.data.AlbumBean;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.database.GalleryContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers only. The only shared state is the non-final GROUP_PATH field and the keys below,
 * which name entries in the default SharedPreferences.
 */
public class GroupUtils {
    private static final String TAG = "GroupUtils";

    /**
     * Key for the flag read by isGroupUpdated and written by setGroupUpdated. It reads false until
     * it is first written.
     */
    private static final String PREF_KEY_GROUP_UPDATED = "group_updated";
    private static final String HAS_CLOUD_TRASH_RECOVERY = "has_cloud_trash_recovery";

    /**
     * Preference keys for the editing-screen state below. The string values, not the constant
     * names, are what is stored on disk, so changing a literal makes the matching getter fall back
     * to its default for values saved earlier.
     */
    private static final String CAPTION_VIEW_WIDTH = "caption_view_width";
    private static final String CAPTION_VIEW_HEIGHT = "caption_view_height";
    private static final String CAPTION_BITMAP_HEIGHT = "caption_bitmap_height";
    private static final String CAPTION_BITMAP_WIDTH = "caption_bitmap_width";
    private static final String IS_FROM_CONFIGCHANGE = "is_from_configechange";
    private static final String IS_IN_SAVING_TASK = "is_in_saving_task";
    private static final String ORIGIN_BITMAP_WIDTH_FOR_FILTERSHOW = "origin_bitmap_width_for_filtershow";
    private static final String ORIGIN_BITMAP_HEIGHT_FOR_FILTERSHOW = "origin_bitmap_height_for_filtershow";
    private static final String FILTERSHOW_ENTER_CAPTION = "filtershow_enter_caption";
    private static final String FILTERSHOW_PREVIOUS_TYPE = "filtershow_previous_type";
    private static final String MAINPANEL_PREVIOUS_CLICK_TYPE = "mainpanel_previous_click_type";
    private static final String DRAW_RECT_MOVING_STATE = "draw_rect_moving_state";
    private static final String CONFIGURATION_JUST_HAPPEND = "configuration_just_happend";
    private static final String VIDEO_EDITRES_WIDTH = "videoEditRes_imageWidth";
    private static final String VIDEO_EDITRES_HEIGHT = "videoEditRes_imageHeight";
    private static final String IN_DRAG_STATE = "in_drag_state";
    private static final String TOTAL_CAPTION_SIZE = "total_caption_size";
    private static final String IF_CAPTION_IS_COPYED = "if_caption_is_copyed";
    private static final String FILTERSHOW_CAPTION_TIMES = "filtershow_caption_times";
    private static final String CAPTION_DELETE_CLICKED = "caption_delete_clicked";
    private static final String ACTUAL_WIDTH_IN_CAPTION = "actual_width_in_caption";
    private static final String ACTUAL_HEIGHT_IN_CAPTION = "actual_height_in_caption";
    private static final String CLEAR_EFFECT_FOR_SHAR = "clear_effect_for_shar";
    private static final String IS_EFFECT_CLEARED = "is_effect_cleared";
    private static final String FILTER_IMAGE_SCALED = "filter_image_scaled";
    private static final String SCALEFACTOR_FOR_LONG_SCREENSHOT = "scaleFactor_for_longscreenshot";
    private static final String IS_SAVE_FROM_SHAR = "is_save_from_shar";
    private static final String IS_IN_CAPTION_STATE = "is_in_caption_state";

    /**
     * Folder that holds every group folder. isFolderInGroup also uses this name to recognise group
     * paths.
     */
    public static final String GROUP_FOLDER_NAME = "ZuiGalleryGroup";
    /**
     * Computed once when the class loads, as the external storage root followed by DCIM/Camera/,
     * this folder name and a trailing separator. Because it already ends in a separator, a group
     * title is appended with no separator of its own. It is public and not final, so any
     * assignment changes every path built afterwards.
     */
    public static String GROUP_PATH = Environment.getExternalStorageDirectory()
            .toString() + File.separator + "DCIM/Camera" + File.separator + GROUP_FOLDER_NAME + File.separator;
    public static final String SYSTEM_ALBUM_NAME_CAMERA = "Camera";
    public static final String SYSTEM_ALBUM_NAME_SCREENSHOTS = "Screenshots";
    public static final String SYSTEM_ALBUM_NAME_BLUETOOEH = "bluetooth";
    public static final String SYSTEM_ALBUM_NAME_SCREENRECORDER = "screenrecorder";
    public static final String SYSTEM_ALBUM_NAME_HIGHLIGHT = "Highlight";

    /**
     * The five system album name constants, in the order Camera, Screenshots, screenrecorder,
     * bluetooth, Highlight, which differs from their declaration order.
     */
    public static final String[] SYSTEM_ALBUM_NAMES = {
            SYSTEM_ALBUM_NAME_CAMERA,
            SYSTEM_ALBUM_NAME_SCREENSHOTS,
            SYSTEM_ALBUM_NAME_SCREENRECORDER,
            SYSTEM_ALBUM_NAME_BLUETOOEH,
            SYSTEM_ALBUM_NAME_HIGHLIGHT
    };

    /**
     * Returns true when the group folder was created or already exists as a directory. It returns
     * false when creation fails, when the path exists as a plain file, or when an exception is
     * thrown. mkdirs also creates GROUP_PATH itself, so this works on first use.
     */
    public static boolean makeGroupDir(String groupName) {
        String filepath = GROUP_PATH + groupName;
        Log.e(TAG, "filetest makeGroupDir filePath:" + filepath);
        boolean result = false;
        try {
            File file = new File(filepath);
            // mkdirs returns false for a folder that already exists, so the isDirectory fallback
            // is needed to count an existing folder as success.
            if (file.mkdirs()) {
                result = true;
            } else if (file.isDirectory()) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "filetest result e:" + e);
        }
        return result;
    }

    /**
     * Places the given files into the folder of group group_id. Despite their names, image_ids and
     * video_ids hold file paths, because each entry is passed directly to getFileLength and used
     * as a copy source. If the group id has no row or an empty title, nothing happens. The folder
     * is not created here, so any needed directory creation must come from makeGroupDir or from
     * FileUtils.
     */
    public static void batchCopy2Group(GalleryApp app, ContentResolver cr, ArrayList<String> image_ids,
                                       ArrayList<String> video_ids, int group_id, boolean move) {
        String groupName = getGroupNameById(cr, group_id);
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        long timestart = System.currentTimeMillis();
        try {
            String groupPath = GROUP_PATH + groupName;
            Log.e(TAG, "filetest image_ids size:" + image_ids.size()
                    + "  video_ids:" + video_ids.size() + " isMove:" + move);

            // Three parallel arrays share one index, with images first and videos after them. For
            // example, 2 images and 1 video give length 3, where slots 0 and 1 are images and slot
            // 2 is the video.
            String[] orignalFiles = new String[image_ids.size() + video_ids.size()];
            String[] desFiles = new String[image_ids.size() + video_ids.size()];
            boolean[] isImages = new boolean[image_ids.size() + video_ids.size()];
            // totalLength feeds the space check for copying, and maxLength feeds the space check
            // for moving.
            long totalLength = 0;
            long maxLength = 0;
            int index = 0;
            for (String imagePath : image_ids) {
                // Only the last path segment is kept. Two sources with the same file name in
                // different folders therefore get the same destination path.
                String desFile = groupPath + "/" + getName(imagePath);
                long itemLength = FileUtils.getFileLength(imagePath);
                totalLength += itemLength;
                if (itemLength > maxLength) {
                    maxLength = itemLength;
                }

                orignalFiles[index] = imagePath;
                desFiles[index] = desFile;
                isImages[index] = true;
                ++index;
            }

            for (String videoPath : video_ids) {
                Log.e(TAG, "filetest filePath filePath:" + videoPath);
                // For videos, everything from the last hyphen onward is cut off before the path is
                // used. For example, "/x/clip.mp4-42" becomes "/x/clip.mp4". The cut happens at
                // the last hyphen anywhere in the string, and the path is left whole only when it
                // has no hyphen.
                int index_split = videoPath.lastIndexOf("-");
                String targetFile = videoPath;
                if (index_split >= 0) {
                    targetFile = videoPath.substring(0, index_split);
                }
                Log.e(TAG, "filetest filePath after:" + targetFile);
                String desFile = groupPath + "/" + getName(targetFile);
                long itemLength = FileUtils.getFileLength(targetFile);
                totalLength += itemLength;
                if (itemLength > maxLength) {
                    maxLength = itemLength;
                }

                orignalFiles[index] = targetFile;
                desFiles[index] = desFile;
                isImages[index] = false;
                ++index;
            }

            Log.e(TAG, "filetest total file length :" + totalLength + "  size:" + FileSizeUtils.formatFileSize(totalLength, true));
            // A copy needs room for all files plus a 50 MiB margin (52,428,800 bytes). For
            // example, files totalling 100 MiB need more than 150 MiB free. When there is too
            // little room, the method returns before touching any file.
            if (!move && totalLength + 50 * 1024 * 1024 > FileSizeUtils.getAvailableExternalMemorySize()) {
                Log.e(TAG, "no enough available memory size, total file length:" + totalLength
                        + ", available length:" + FileSizeUtils.getAvailableExternalMemorySize());
                return;
            }

            // A move is checked only against the largest single file plus the same margin. For
            // example, files of 10, 40 and 20 MiB need more than 90 MiB free.
            if (move && maxLength + 50 * 1024 * 1024 > FileSizeUtils.getAvailableExternalMemorySize()) {
                Log.e(TAG, "no enough available memory size, max file length:" + maxLength
                        + ", available length:" + FileSizeUtils.getAvailableExternalMemorySize());
                return;
            }

            // The index is reused from zero. A source that already equals its destination, because
            // it is already in this group folder, is skipped.
            for (index = 0; index < orignalFiles.length; ++index) {
                if (orignalFiles[index] != null && orignalFiles[index].equals(desFiles[index])) {
                    continue;
                }

                if (move) {
                    // After a successful move, the old path's MediaStore rows are deleted or a
                    // delete request is raised, and GroupBucketHelper.isExistInFavoriteGroup is
                    // called with the old path; its return value is ignored. If the move fails, a
                    // copy is tried instead, which leaves the source in place.
                    boolean result = FileUtils.moveFile(orignalFiles[index], desFiles[index], true);
                    if (result) {
                        updateFileFromMediaStore(app.getAndroidContext(), orignalFiles[index], isImages[index]);
                        GroupBucketHelper.isExistInFavoriteGroup(cr, orignalFiles[index]);
                    } else {
                        FileUtils.copyFile(orignalFiles[index], desFiles[index], true);
                    }

                } else {
                    FileUtils.copyFile(orignalFiles[index], desFiles[index], true);
                }
            }

            // Every destination is scanned, including skipped entries and failed copies. scanFile
            // is given no callback, so this returns before indexing finishes.
            MediaScannerConnection.scanFile(app.getAndroidContext(), desFiles, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        long timeend = System.currentTimeMillis();
        Log.e(TAG, "filetest batchCopy2Group time spent  :" + (timeend - timestart));
    }

    /**
     * Called only after a successful move in batchCopy2Group, so that MediaStore stops listing the
     * old path. isMediaImage selects either the images table or the video table.
     */
    private static void updateFileFromMediaStore(Context context, String path, boolean isMediaImage) {
        // On build version 30 and later without storage manager access, the MediaStore rows cannot
        // be deleted directly. The user is asked to confirm through a delete request, started in
        // a new task since context is the application. Otherwise the rows matching the path are
        // deleted at once.
        if (GalleryUtils.isAtLeastBuildVersion(30) && !GalleryUtils.isExStorageManager()) {
            List<Uri> deleteUriList = new ArrayList<Uri>();
            // Collects the content URIs whose data column equals the path exactly. These form the
            // set the user is asked to approve for deletion.
            List<Uri> contentUriList = getDeleteDataUri(context.getContentResolver(), isMediaImage, path);
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(context.getContentResolver(), contentUriList);
            try {
                // startIntentSender returns at once. Deletion happens only if the user confirms,
                // after this method has returned, and no result is seen here.
                context.startIntentSender(pendingIntent.getIntentSender(), null,
                        Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_NEW_TASK, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e("SendIntentException = ", e.getMessage());
            }
        } else {
            // "in (?)" with a single argument matches like an equality test on the data column, so
            // only rows for this exact path are deleted.
            String whereClause = MediaStore.Images.ImageColumns.DATA + " in (?)";
            if (!isMediaImage) {
                whereClause = MediaStore.Video.VideoColumns.DATA + " in (?)";
            }
            context.getContentResolver().delete(isMediaImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, whereClause, new String[]{
                    path});
        }
    }

    /**
     * Returns one content URI per row whose data column equals path, in cursor order. The list is
     * empty when nothing matches or the cursor is null. Query exceptions reach the caller, while
     * the finally block still closes the cursor.
     */
    private static List<Uri> getDeleteDataUri(ContentResolver resolver, boolean isMediaImage,
                                             String path) {
        String whereClause = MediaStore.Images.ImageColumns.DATA + " =? ";
        if (!isMediaImage) {
            whereClause = MediaStore.Video.VideoColumns.DATA + " =? ";
        }
        Cursor cursor = null;
        List<Uri> uriList = new ArrayList<Uri>();
        try {
            cursor = resolver.query(isMediaImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns._ID},
                    whereClause, new String[]{path}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The row id is read as an int and widened to long for withAppendedId.
                    int id = cursor.getInt(0);
                    Uri deleteUri = ContentUris.withAppendedId(isMediaImage ?
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    uriList.add(deleteUri);
                }
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uriList;
    }

    /**
     * Returns a group id only when folder contains "DCIM/Camera/", GROUP_FOLDER_NAME and a
     * separator, and a group row titled groupName exists; otherwise it returns -1. The folder's
     * final segment is not compared with groupName. For example, ".../DCIM/Camera/<group
     * folder>/Trips" with groupName "Trips" and a row with id 7 returns 7. A query failure also
     * gives -1.
     */
    public static long isFolderInGroup(ContentResolver cr, String groupName, String folder) {
        long groupId = -1;
        if (folder != null && folder.contains("DCIM/Camera" + File.separator + GROUP_FOLDER_NAME + File.separator)) {
            Cursor cursor = null;
            try {
                cursor = cr.query(GalleryContract.Groups.CONTENT_URI, new String[]{"_id"}, "title = ?",
                        new String[]{groupName}, null);
                // If several rows share the title, the first row returned wins.
                if (cursor != null && cursor.moveToFirst()) {
                    groupId = cursor.getLong(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return groupId;
    }

    /**
     * True when at least one groups row has this exact title. Null cursors and query failures both
     * give false.
     */
    public static boolean isGroupExist(ContentResolver cr, String groupName) {
        Cursor cursor = null;
        try {
            cursor = cr.query(GalleryContract.Groups.CONTENT_URI, new String[]{"_id"}, "title = ?",
                    new String[]{groupName}, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True when albumName matches, ignoring case, one of the localized names below or any single
     * path segment in the reserved list. For example, "camera", "dcim" and "pictures" all match.
     * albumName must not be null, because equalsIgnoreCase is called on it.
     */
    public static boolean isSystemSameNameAlbum(Activity context, String albumName) {
        String[] SAME_ALBUM_NAME = { context.getString(R.string.tab_photos), context.getString(R.string.folder_video), context.getString(R.string.folder_screenshot),
                context.getString(R.string.folder_screens_recorder), context.getString(R.string.folder_download), context.getString(R.string.folder_more),
                context.getString(R.string.trash_title), context.getString(R.string.folder_more), context.getString(R.string.folder_favorite) };
        // folder paths whose every segment is reserved for system albums
        String[] SAME_ALBUM_INTEGER = { "Pictures/Screenshots", "Pictures/taobao", "DCIM/Camera/weixinvideo", "bluetooth",
                "Movies/Customization", "DCIM/Camera/Panorama", "Pictures/screenrecorder","DCIM/Camera",
                "Movies/Highlight","EditedOnlinePhotos","Download","Imported","timeset"
        };
        for ( int i = 0; i < SAME_ALBUM_NAME.length ; i++ ) {
            if( albumName.equalsIgnoreCase( SAME_ALBUM_NAME[i] ) ) {
                return true;
            }
        }
        for( int j = 0 ; j < SAME_ALBUM_INTEGER.length ; j++){
            // Splitting on "/" lets "DCIM/Camera/Panorama" contribute DCIM, Camera and Panorama as
            // three separate reserved names.
            String[] album_name = SAME_ALBUM_INTEGER[j].split("/");
            for ( int k = 0; k < album_name.length ; k++ ) {
                if( albumName.equalsIgnoreCase( album_name[k] ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * exists is also true for a plain file with this name, unlike isGroupFolderDirectory.
     */
    public static boolean isGroupFolderExist(String groupName) {
        String filepath = GROUP_PATH + groupName;
        File file = new File(filepath);
        return file.exists();
    }

    /**
     * Checks only the GROUP_PATH root folder and logs the result on every call.
     */
    public static boolean isGroupFolderExist() {
        File file = new File(GROUP_PATH);
        android.util.Log.e(TAG, "isGroupFolderExist: exists: " + file.exists());
        return file.exists();
    }

    public static boolean isGroupFolderDirectory(String groupName) {
        String filepath = GROUP_PATH + groupName;
        File file = new File(filepath);
        return file.isDirectory();
    }

    /**
     * Treats a group folder as empty when it is missing or unlistable, has no entries, or has only
     * entries whose names start with ".trashed". For example, [".trashed-a.jpg"] gives true, while
     * [".trashed-a.jpg", "b.jpg"] gives false.
     */
    public static boolean isGroupFolderEmpty(String groupName) {
        String filepath = GROUP_PATH + groupName;
        File file = new File(filepath);
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name != null && name.startsWith(".trashed")) {
                    return true;
                }

                return false;
            }
        };

        // list returns null for a missing path or a non-directory, and both count as empty.
        String[] names = file.list();
        if (names == null) return true;
        // Compares the full listing with the ".trashed" listing. Equal counts mean every entry
        // passed the filter.
        if (names.length > 0 && names.length == file.list(filenameFilter).length)
            return true;
        if (names.length == 0) return true;
        return false;
    }

    /**
     * Unlike isGroupFolderEmpty, no entry is ignored. A folder holding only ".trashed" entries is
     * therefore not empty here.
     */
    public static boolean isGroupFolderNoTrashEmpty(String groupName) {
        String filepath = GROUP_PATH + groupName;
        File file = new File(filepath);
        String[] names = file.list();
        return names == null || names.length == 0;
    }

    /**
     * Returns the text after the last "/". When there is no "/", lastIndexOf gives -1, so the
     * whole string is returned. "/a/b/c.jpg" gives "c.jpg", and a trailing slash gives "". A null
     * path throws.
     */
    public static String getName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Returns the title of the row with this id. It returns null when no row matches or the query
     * fails, and batchCopy2Group relies on that null to stop.
     */
    public static String getGroupNameById(ContentResolver cr, int groupId) {
        String groupName = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(GalleryContract.Groups.CONTENT_URI, new String[]{"title"},
                    "_id = ?", new String[]{String.valueOf(groupId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                groupName = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groupName;
    }

    /**
     * Returns -1 when no row matches or the query fails, the same sentinel isFolderInGroup uses.
     * With duplicate titles, the first row returned wins.
     */
    public static int getGroupIdByName(ContentResolver cr, String groupName) {
        int groupId = -1;
        Cursor cursor = null;
        try {
            cursor = cr.query(GalleryContract.Groups.CONTENT_URI, new String[]{"_id"}, "title = ?",
                    new String[]{groupName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                groupId = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groupId;
    }

    /**
     * A missing group id gives a null name, which string concatenation turns into the literal
     * "null". The folder targeted is then GROUP_PATH followed by "null".
     */
    public static void deleteGroupFolderById(ContentResolver cr, int id) {
        deleteGroupFolderByName(cr, getGroupNameById(cr, id));
    }

    /**
     * Removes only the folder on disk, through FileUtils. The groups row and its memberships are
     * left unchanged.
     */
    public static void deleteGroupFolderByName(ContentResolver cr, String groupName) {
        FileUtils.deleteFolder(GROUP_PATH + groupName);

        Log.e(TAG, "filetest group folder deleted:" + groupName);
    }

    /**
     * Like deleteGroupFolderByName, but delegates to FileUtils.deleteFolderDirectory. No table is
     * changed.
     */
    public static void deleteGroupFolderDirectoryiByName(ContentResolver cr, String groupName) {
        FileUtils.deleteFolderDirectory(GROUP_PATH + groupName);

        Log.e(TAG, "filetest group folder deleted:" + groupName);
    }

    /**
     * Deletes the single groups row addressed by appending the id to the groups URI. No membership
     * rows or folders are touched here.
     */
    public static void deleteGroupById(ContentResolver cr, long id) {
        int row = cr.delete(ContentUris.withAppendedId(GalleryContract.Groups.CONTENT_URI, id), null, null);

        Log.e(TAG, "filetest deleteGroupByName count:" + row);
    }

    /**
     * Copies source to target through file channels. Failure to open either file is thrown to the
     * caller.
     */
    public static void fileCopy(File source, File target) throws IOException {
        FileChannel in = new FileInputStream(source).getChannel();
        FileChannel out;
        try {
            // If the target cannot be opened, the already open source channel is closed before
            // rethrowing, so it is not left open.
            out = new FileOutputStream(target).getChannel();
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            // Errors during the transfer are printed and swallowed. Errors opening either file are
            // thrown to the caller before the transfer starts.
            in.transferTo(0, in.size(), out);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }

    }

    /**
     * Returns the titles of rows whose album type, read from column 2 of GROUP_PROJECTION, is null
     * or empty. Column 1 is read as the title. Rows come in provider order, and duplicate titles
     * are kept.
     */
    public static List<String> getCustomGroups(Context context) {
        List<String> groups = new ArrayList<String>();
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(GalleryContract.Groups.CONTENT_URI, GroupBucketHelper.GROUP_PROJECTION, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    String albumType = cursor.getString(2);
                    Log.d(TAG, "getCustomGroups, entry name = " + name);
                    if (!TextUtils.isEmpty(albumType)) {
                        continue;
                    }

                    groups.add(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groups;
    }

    /**
     * Unlike getCustomGroups, this keeps rows of every album type and skips only id -1. Column 0
     * is read as the id and column 1 as the title.
     */
    public static List<AlbumBean> getCustomGroupsById(Context context) {
        List<AlbumBean> groups = new ArrayList<AlbumBean>();
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(GalleryContract.Groups.CONTENT_URI, GroupBucketHelper.GROUP_PROJECTION, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    int id = cursor.getInt(0);
                    Log.d(TAG, "getCustomGroupsById, title = " + name + "   id: " + id);
                    if (id != -1) {
                        groups.add(new AlbumBean(id, name));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groups;
    }

    /**
     * Reads false until setGroupUpdated has written the flag.
     */
    public static boolean isGroupUpdated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_KEY_GROUP_UPDATED, false);
    }

    /**
     * commit writes to disk synchronously and blocks the caller. Every setter in this class does
     * the same.
     */
    public static void setGroupUpdated(Context context, boolean updated) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_GROUP_UPDATED, updated).commit();
    }

    /**
     * Reads false until setCloudTrashRecovery has written the flag.
     */
    public static boolean hasCloudTrashRecovery(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(HAS_CLOUD_TRASH_RECOVERY, false);
    }

    public static void setCloudTrashRecovery(Context context, boolean hasRecovery) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(HAS_CLOUD_TRASH_RECOVERY, hasRecovery).commit();
    }

    /**
     * Caption view and bitmap sizes read 0 until they are set.
     */
    public static float getCaptionViewWidth(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat(CAPTION_VIEW_WIDTH, 0);
    }

    public static void setCaptionViewWidth(Context context, float captionViewWidth) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat(CAPTION_VIEW_WIDTH, captionViewWidth).commit();
    }

    public static float getCaptionViewHeight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat(CAPTION_VIEW_HEIGHT, 0);
    }

    public static void setCaptionViewHeight(Context context, float captionViewHeight) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat(CAPTION_VIEW_HEIGHT, captionViewHeight).commit();
    }

    public static float getCaptionBitmapHeight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat(CAPTION_BITMAP_HEIGHT, 0);
    }

    /**
     * Despite its parameter name, this writes the caption bitmap height key, which
     * getCaptionBitmapHeight reads.
     */
    public static void setCaptionBitmapHeight(Context context, float captionViewHeight) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat(CAPTION_BITMAP_HEIGHT, captionViewHeight).commit();
    }

    public static float getCaptionBitmapWidth(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat(CAPTION_BITMAP_WIDTH, 0);
    }

    /**
     * Despite its parameter name, this writes the caption bitmap width key.
     */
    public static void setCaptionBitmapWidth(Context context, float captionViewWidth) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat(CAPTION_BITMAP_WIDTH, captionViewWidth).commit();
    }

    /**
     * Reads false until it is set.
     */
    public static boolean getIsFromConfigChange(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IS_FROM_CONFIGCHANGE, false);
    }

    public static void setIsFromConfigChange(Context context, boolean type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IS_FROM_CONFIGCHANGE, type).commit();
    }

    /**
     * Reads false until setSavingTaskState has written it.
     */
    public static boolean IsInSavingTask(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IS_IN_SAVING_TASK, false);
    }

    public static void setSavingTaskState(Context context, boolean state) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IS_IN_SAVING_TASK, state).commit();
    }

    /**
     * Origin bitmap sizes read 0 until they are set.
     */
    public static int getOriginBitmapWidth(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(ORIGIN_BITMAP_WIDTH_FOR_FILTERSHOW, 0);
    }

    public static void setOriginBitmapWidth(Context context, int width) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(ORIGIN_BITMAP_WIDTH_FOR_FILTERSHOW, width).commit();
    }

    public static int getOriginBitmapHeight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(ORIGIN_BITMAP_HEIGHT_FOR_FILTERSHOW, 0);
    }

    public static void setOriginBitmapHeight(Context context, int height) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(ORIGIN_BITMAP_HEIGHT_FOR_FILTERSHOW, height).commit();
    }

    // for editing text into image with caption
    public static boolean IsInFiltershowCaption(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(FILTERSHOW_ENTER_CAPTION, false);
    }

    /**
     * Leaving caption mode first commits the caption count of -1, then logs, then commits the flag
     * in a second write. A reader between the two writes can see the reset count while the flag is
     * still true. Entering caption mode leaves the count unchanged.
     */
    public static void enterFiltershowCaption(Context context, boolean enter) {
        // if enter is false, set the times is -1;
        if (!enter) {
            GroupUtils.setFiltershowCaptionTimes(context,-1);
        }
        Log.d("CaptionTimes","enterFiltershowCaption caption times is "
                +GroupUtils.getFiltershowCaptionTimes(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(FILTERSHOW_ENTER_CAPTION, enter).commit();
    }

    /**
     * The -1 default equals the value written on leaving caption mode, so "never set" and "reset"
     * read the same.
     */
    public static int getFiltershowCaptionTimes(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(FILTERSHOW_CAPTION_TIMES, -1);
    }

    public static void setFiltershowCaptionTimes(Context context , int times){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(FILTERSHOW_CAPTION_TIMES, times).commit();
    }

    /**
     * Reads -1 until it is set. The same holds for the main panel click type below.
     */
    public static int getFiltershowPreviousType(Context context){
        return  PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(FILTERSHOW_PREVIOUS_TYPE, -1);
    }

    public static void setFiltershowPreviousType(Context context , int name){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(FILTERSHOW_PREVIOUS_TYPE, name).commit();
    }

    public static int getMainPanelPreviousClickType(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(MAINPANEL_PREVIOUS_CLICK_TYPE, -1);
    }

    public static void setMainPanelPreviousClickType(Context context , int name){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(MAINPANEL_PREVIOUS_CLICK_TYPE, name).commit();
    }

    /**
     * Reads false until it is set.
     */
    public static boolean getDrawRectMovingState(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(DRAW_RECT_MOVING_STATE, false);
    }

    public static void setDrawRectMovingState(Context context , boolean isInMotion){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(DRAW_RECT_MOVING_STATE, isInMotion).commit();
    }

    /**
     * Reads false until it is set.
     */
    public static boolean isConfigrationJustHappend(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(CONFIGURATION_JUST_HAPPEND, false);
    }

    public static void setConfigurationJustHappend(Context context , boolean happened){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(CONFIGURATION_JUST_HAPPEND, happened).commit();
    }

    /**
     * Reads false until enterDragState has written it.
     */
    public static boolean isInDragState(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IN_DRAG_STATE, false);
    }

    public static void enterDragState(Context context , boolean inDrag){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IN_DRAG_STATE, inDrag).commit();
    }

    /**
     * Video edit sizes read -1 until they are set.
     */
    public static int getVideoEditResImageWidth(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(VIDEO_EDITRES_WIDTH, -1);
    }

    public static void setVideoEditResImageWidth(Context context , int width){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(VIDEO_EDITRES_WIDTH, width).commit();
    }

    public static int getVideoEditResImageHeight(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(VIDEO_EDITRES_HEIGHT, -1);
    }

    public static void setVideoEditResImageHeight(Context context , int height){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(VIDEO_EDITRES_HEIGHT, height).commit();
    }

    /**
     * Reads -1 until it is written. For example, an add on an unset value stores 0, while an add
     * after clearTotalCaptionSize stores 1.
     */
    public static int getTotalCaptionSize(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(TOTAL_CAPTION_SIZE, -1);
    }

    /**
     * Read, add one, then write, as two separate preference calls. copy only changes the log text.
     */
    public static void addTotalCaptionSize(Context context , boolean copy){
        int size = getTotalCaptionSize(context);
        size++;
        Log.e("CaptionSize",((copy)?"Copy":"Add")+".size is "+size);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(TOTAL_CAPTION_SIZE, size).commit();
    }

    /**
     * There is no lower bound. Reducing from 0 stores -1, which also equals the getter's unset
     * default.
     */
    public static void reduceTotalCaptionSize(Context context){
        int size = getTotalCaptionSize(context);
        size--;
        Log.e("CaptionSize","reduce.size is "+size);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(TOTAL_CAPTION_SIZE, size).commit();
    }

    /**
     * Writes 0, not the -1 default. A cleared count is therefore one higher than a never-written
     * count after the same number of adds.
     */
    public static void clearTotalCaptionSize(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(TOTAL_CAPTION_SIZE, 0).commit();
    }

    /**
     * Reads false until copyCaption has written it.
     */
    public static boolean ifCaptionIsCopyed(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IF_CAPTION_IS_COPYED, false);
    }

    public static void copyCaption(Context context , boolean isCopy){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IF_CAPTION_IS_COPYED, isCopy).commit();
    }

    public static boolean ifFilterImageScaled(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(FILTER_IMAGE_SCALED, false);
    }

    public static void setFilterImageScaled(Context context , boolean isScaled){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(FILTER_IMAGE_SCALED, isScaled).commit();
    }

    public static boolean isCaptionDeleteClicked(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(CAPTION_DELETE_CLICKED, false);
    }

    public static void setCaptionDeleteClicked(Context context , boolean isClicked){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(CAPTION_DELETE_CLICKED, isClicked).commit();
    }

    /**
     * Actual caption sizes read -1 until they are set.
     */
    public static int getActualWidthInCaption(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(ACTUAL_WIDTH_IN_CAPTION, -1);
    }

    public static void setActualWidthInCaption(Context context , int size){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(ACTUAL_WIDTH_IN_CAPTION, size).commit();
    }

    public static int getActualHeightInCaption(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(ACTUAL_HEIGHT_IN_CAPTION, -1);
    }

    public static void setActualHeightInCaption(Context context , int size){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(ACTUAL_HEIGHT_IN_CAPTION, size).commit();
    }

    public static boolean isClearedEffectForShar(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(CLEAR_EFFECT_FOR_SHAR, false);
    }

    public static void setClearedEffectForShar(Context context , boolean clearEffectForShar){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(CLEAR_EFFECT_FOR_SHAR, clearEffectForShar).commit();
    }

    /**
     * Defaults to 1.0f, a scale that leaves sizes unchanged.
     */
    public static float getScaleFactorForLongScreentShot(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat(SCALEFACTOR_FOR_LONG_SCREENSHOT, 1.0f);
    }

    public static void setScaleFactorForLongScreentShot(Context context , float scaleFactorForLongScreenShot){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat(SCALEFACTOR_FOR_LONG_SCREENSHOT, scaleFactorForLongScreenShot).commit();
    }

    public static boolean isEffectsCleared(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IS_EFFECT_CLEARED,false);
    }

    public static void setEffectsCleared(Context context , boolean effectCleared){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IS_EFFECT_CLEARED, effectCleared).commit();
    }

    public static boolean isSaveFromShar(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IS_SAVE_FROM_SHAR,false);
    }

    public static void setSaveFromShar(Context context , boolean saveFromShar){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IS_SAVE_FROM_SHAR, saveFromShar).commit();
    }

    public static boolean isInCaptionState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_IN_CAPTION_STATE, false);
    }

    public static void enterCaptionState(Context context, boolean isIn) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_IN_CAPTION_STATE, isIn).commit();
    }

    /**
     * First pass over the groups table. Untyped rows with a system album title go only to the
     * duplicate list. Other untyped rows are recorded by id and title and go into the custom list,
     * and a repeated title also lands in the duplicate list. Rows of type "1" or "2" are virtual
     * groups, and other types are ignored. Later passes copy memberships into folders and then
     * delete the duplicates. For example, two untyped rows 1 and 2 both titled "Trips" both
     * migrate into the "Trips" folder, and then group 2 is deleted.
     */
    public static void update(Context context, boolean ignoreMemoryLimit, UpdateListener listener) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<Integer, String> customGroupIdsNames = new HashMap<Integer, String>();
        List<Integer> allCustomGroupIds = new ArrayList<Integer>();
        List<Integer> duplicateCustomGroupIds = new ArrayList<Integer>();
        List<Integer> virtualGroupIds = new ArrayList<Integer>();
        try {
            cursor = cr.query(GalleryContract.Groups.CONTENT_URI, GroupBucketHelper.GROUP_PROJECTION, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String title = cursor.getString(1);
                    String albumType = cursor.getString(2);
                    Log.d(TAG, "loadGroupBucketEntriesFromGroupTable, entry name = " + title + ", entry id = " + id);
                    if (TextUtils.isEmpty(albumType)) {
                        if (CloudUtils.isSystemAlbum(title)) {
                            duplicateCustomGroupIds.add(id);
                            continue;
                        }

                        // The map is keyed by id, so a repeated title keeps both entries. Both
                        // groups' files are then migrated into the same folder.
                        if (customGroupIdsNames.containsValue(title)) {
                            duplicateCustomGroupIds.add(id);
                        }

                        customGroupIdsNames.put(id, title);
                        allCustomGroupIds.add(id);
                        continue;
                    }

                    if (albumType.equals(String.valueOf(1)) || albumType.equals(String.valueOf(2))) {
                        virtualGroupIds.add(id);
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // With nothing to migrate or delete, onFinish is called without onStart. listener may be
        // null throughout.
        if (allCustomGroupIds.size() <= 0 && duplicateCustomGroupIds.size() <= 0) {
            Log.e(TAG, "no custom groups, no need to upgrade");
            if (listener != null) {
                listener.onFinish();
            }

            return;
        }

        if (listener != null) {
            Log.d(TAG, "update start");
            listener.onStart();
        }

        long timestart = System.currentTimeMillis();
        Log.d(TAG, "update allCustomGroupIds.size():" + allCustomGroupIds.size());
        Log.d(TAG, "update virtualGroupIds.size():" + virtualGroupIds.size());
        List<MembershipEntry> customFiles = new ArrayList<MembershipEntry>();
        StringBuilder sb = new StringBuilder();
        // Builds "group_id in (ids)" from the custom group ids, using
        // GroupBucketHelper.appendIntegers.
        sb.append("group_id");
        sb.append(" in (");
        GroupBucketHelper.appendIntegers(sb, allCustomGroupIds);
        sb.append(")");
        String customGroupFileClause = sb.toString();
        cursor = null;
        long maxLength = 0;
        try {
            String[] memberShipProjection = {
                    "_id",
                    "path",
                    "group_id",
                    "type"
            };
            // Loads the memberships of custom groups only, and measures each file's length now for
            // the space checks.
            cursor = cr.query(GalleryContract.GroupMemberShips.CONTENT_URI, memberShipProjection, customGroupFileClause, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int membershipId = cursor.getInt(0);
                    String filePath = cursor.getString(1);
                    long fileLength = FileUtils.getFileLength(filePath);
                    if (fileLength > maxLength) {
                        maxLength = fileLength;
                    }

                    MembershipEntry entry = new MembershipEntry(membershipId, filePath, cursor.getInt(2), cursor.getInt(3), fileLength);
                    customFiles.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "update customFiles.size():" + customFiles.size());
        // ignoreMemoryLimit skips only this overall check against the largest file plus 50 MiB;
        // the per-file check below still applies. On failure, onMemoryError follows the onStart
        // already sent, and onFinish is not called.
        if (!ignoreMemoryLimit && maxLength + 50 * 1024 * 1024 > FileSizeUtils.getAvailableExternalMemorySize()) {
            Log.e(TAG, "no enough available memory size, maxFileLength:" + maxLength
                    + ", available length:" + FileSizeUtils.getAvailableExternalMemorySize());
            if (listener != null) {
                listener.onMemoryError();
            }

            return;
        }

        // Distinct paths used by virtual groups, so copied files can be repointed there instead of
        // being lost from those groups.
        List<String> virtualFilePaths = getMembershipsPathForGroups(cr, virtualGroupIds);
        Log.d(TAG, "update virtualFilePaths.size():" + virtualFilePaths.size());
        List<String> desFileList = new ArrayList<String>();
        for (MembershipEntry entry : customFiles) {
            // Free space is read again for each file, since earlier copies use it up. Skipped
            // entries keep their membership rows, so a later call to update picks them up again.
            if (entry.fileLength + 50 * 1024 * 1024 > FileSizeUtils.getAvailableExternalMemorySize()) {
                Log.e(TAG, "skip large file:" + entry.path);
                continue;
            }

            // The file is copied, not moved, into the folder named by its group's title, so the
            // original remains at entry.path.
            String desPath = GROUP_PATH + customGroupIdsNames.get(entry.groupId) + "/" + GroupUtils.getName(entry.path);
            boolean result = FileUtils.copyFile(entry.path, desPath, true);
            if (result) {
                android.util.Log.e(TAG,"update: entry.path: "+ entry.path + "  desPath: " + desPath);
                desFileList.add(desPath);
                // if it is a virtual group file, just change the path.
                if (virtualFilePaths.contains(entry.path)
                        && updatePathInGroups(cr, entry.path, desPath, virtualGroupIds)) {
                    // Removing the path after one repoint means that when the same file belongs to
                    // two custom groups, the second copy does not repoint the virtual memberships
                    // again.
                    virtualFilePaths.remove(entry.path);
                }

                // A membership is removed only after its copy succeeds. Failed copies keep their
                // rows.
                removeMembership(cr, entry.id);
            } else {
                Log.e(TAG, "update move file failed from:" + entry.path + "; to:" + desPath);
            }
        }

        Log.d(TAG, "update desFileList.size():" + desFileList.size());
        if (desFileList.size() > 0) {
            // A single scan call covers every new file, and only when at least one copy succeeded.
            MediaScannerConnection.scanFile(context, desFileList.toArray(new String[desFileList.size()]), null, null);
        }

        Log.d(TAG, "update duplicateCustomGroupIds.size():" + duplicateCustomGroupIds.size());
        // Groups are deleted after migration, so files of groups with repeated titles have already
        // been copied. Groups with a system album title were never in the custom list, so their
        // memberships are not migrated before the row is deleted.
        if (duplicateCustomGroupIds.size() > 0) {
            for (int id : duplicateCustomGroupIds) {
                deleteGroupById(cr, id);
            }
        }

        Log.d(TAG, "update finish, took:" + (System.currentTimeMillis() - timestart));

        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Deletes the single membership row with this _id. The int is written straight into the
     * selection.
     */
    private static void removeMembership(ContentResolver cr, int membershipId) {
        cr.delete(GalleryContract.GroupMemberShips.CONTENT_URI, "_id" + "=" + membershipId, null);
    }

    /**
     * Sets path to newPath in every membership row of the given groups whose path equals oldPath.
     * Returns true when at least one row changed. An empty id list returns false without querying.
     */
    private static boolean updatePathInGroups(ContentResolver cr, String oldPath, String newPath, List<Integer> groupIds) {
        if (groupIds.size() <= 0) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("group_id");
        sb.append(" in (");
        GroupBucketHelper.appendIntegers(sb, groupIds);
        sb.append(")")
                .append(" AND ")
                .append("path")
                .append("=")
                .append("?");
        int count = 0;
        ContentValues cv = new ContentValues();
        cv.put("path", newPath);
        count = cr.update(GalleryContract.GroupMemberShips.CONTENT_URI, cv, sb.toString(), new String[]{
                oldPath
        });

        return count > 0;
    }

    /**
     * Returns the distinct paths of memberships in the given groups, in first-seen order. An empty
     * id list, a null cursor or a query failure returns an empty list.
     */
    private static List<String> getMembershipsPathForGroups(ContentResolver cr, List<Integer> groupIds) {
        List<String> files = new ArrayList<String>();
        if (groupIds.size() > 0) {
            Cursor cursor = null;
            StringBuilder sb = new StringBuilder();
            sb.append("group_id");
            sb.append(" in (");
            GroupBucketHelper.appendIntegers(sb, groupIds);
            sb.append(")");
            String fileSelection = sb.toString();
            try {
                String[] filePath = {
                        "path"
                };
                cursor = cr.query(GalleryContract.GroupMemberShips.CONTENT_URI, filePath, fileSelection, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String filePath_ = cursor.getString(0);
                        if (!files.contains(filePath_)) {
                            files.add(filePath_);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return files;
    }

    /**
     * update calls onStart, then either onFinish or onMemoryError. When there is nothing to do,
     * only onFinish is called. update never calls onProgress.
     */
    public interface UpdateListener {
        void onMemoryError();

        void onStart();

        void onFinish();

        void onProgress(int progress, int total);
    }

    /**
     * Snapshot of one membership row plus the file length measured when update read it. update
     * uses it to check free space, build the destination and delete the row by id.
     */
    public static class MembershipEntry {

        int id;
        String path;
        int groupId;
        int type;
        /**
         * Compared against free space before copying, in the same units as
         * FileSizeUtils.getAvailableExternalMemorySize.
         */
        long fileLength;

        public MembershipEntry(int id, String path, int groupId, int type, long fileLength) {
            this.id = id;
            this.path = path;
            this.groupId = groupId;
            this.type = type;
            this.fileLength = fileLength;
        }

    }

}
