/*
 * Builds the trash list on a background thread. When asked for all types, it queries the media
 * store's image and video tables for trashed rows and turns each row into a TrashItem. Rows whose
 * expiry still leaves a positive day count go into the returned list with their file path. The
 * rest are gathered separately and appended to a static list that callers read through
 * getTrashItems. Both cursors are closed in a finally block whether or not reading fails.
 */
package com.syteza.gallery.trash;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.database.GalleryContract.TrashFiles;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrashBackGroundTask extends AsyncTaskLoader<List<TrashItem>> {
    private static final String TAG = "TrashBackGroundTask";
    /**
     * When false, no query runs, both cursors stay null, and loadInBackground returns an empty
     * list.
     */
    private boolean loadAllTypes = false;
    private Long currentTime;

    /**
     * Shared by the image and video queries; the row mapping below looks each of these columns up
     * by name.
     */
    public static final String[] PROJECTION = new String[] {
        MediaStore.Files.FileColumns._ID,
        MediaColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.DATA,
        MediaColumns.DURATION,
        MediaStore.Images.ImageColumns.DATE_EXPIRES
    };

    /**
     * Static, so it is shared by every instance for the life of the process; each load appends its
     * expired rows, and this class never clears it.
     */
    private static List<TrashItem> mTrashItems = new ArrayList<>();

    public TrashBackGroundTask(@NonNull Context context, boolean loadAllTypes) {
        super(context);
        this.loadAllTypes = loadAllTypes;
        // Seconds since the epoch, taken once when the loader is built.
        currentTime = System.currentTimeMillis() / 1000L;
    }

    @Override
    public List<TrashItem> loadInBackground() {
        List<TrashItem> trashItemList = new ArrayList<>();

        List<TrashItem> emptyList = new ArrayList<>();

        Cursor imageCursor = null;
        Cursor videoCursor = null;
        try {
            if (loadAllTypes) {
                //图片
                Uri image_table_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;//图片数据库

                // Each table gets its own Bundle carrying the media store's trashed-match query
                // argument, with the mode value passed as is.
                Bundle queryArgs = new Bundle();
                // match trashed items
                queryArgs.putInt("android:query-arg-match-trashed", 3);
                imageCursor = getContext().getContentResolver().query(image_table_uri, PROJECTION, queryArgs, null);


                //视频
                Uri video_table_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;//视频数据库

                queryArgs = new Bundle();
                // match trashed items
                queryArgs.putInt("android:query-arg-match-trashed", 3);
                videoCursor = getContext().getContentResolver().query(video_table_uri, PROJECTION, queryArgs, null);
            }


            if (imageCursor != null) {
                Log.i(TAG, "mImageCursor.getCount():" + imageCursor.getCount());
            } else {
                Log.i(TAG, "mImageCursor.==null");
            }

            if (videoCursor != null) {
                Log.i(TAG, "mVideoCursor.getCount():" + videoCursor.getCount());
            } else {
                Log.i(TAG, "mVideoCursor.==null");
            }


            // Each row is routed by the day count LocalTimeDateUtil derives from DATE_EXPIRES. For
            // example, 5 days gives "5", which is positive, so the item is listed with its path; 0
            // or a negative count sends it to emptyList without a path.
            if (imageCursor != null && imageCursor.getCount() > 0) {
                if (imageCursor.moveToFirst()) {
                    do {
                        String dateExpires = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_EXPIRES));
                        String time = String.valueOf(LocalTimeDateUtil.getInstance(getContext()).getLeftDay(dateExpires));
                        if (!TextUtils.isEmpty(time) && Integer.parseInt(time) > 0) {
                            TrashItem trashItem = new TrashItem();
                            // _ID is read as a string and parsed. A value that does not parse
                            // throws, which ends the whole load through the catch below, keeping
                            // the items already collected.
                            trashItem.setId(Integer.parseInt(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))));
                            trashItem.setName(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME)));
                            trashItem.setOld_full_path(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)));
                            trashItem.setTimestamp(time);
                            trashItem.setImage(true);
                            trashItemList.add(trashItem);
                        } else {
                            TrashItem trashItem = new TrashItem();
                            trashItem.setId(Integer.parseInt(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))));
                            trashItem.setName(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME)));
                            trashItem.setTimestamp(time);
                            trashItem.setImage(true);
                            emptyList.add(trashItem);
                        }
                    } while (imageCursor.moveToNext());
                }

            }

            if (videoCursor != null && videoCursor.getCount() > 0) {
                if (videoCursor.moveToFirst()) {
                    do {
                        // The image DATE_EXPIRES constant is used for video rows too; ImageColumns
                        // inherits it from MediaColumns, so it names the same column.
                        String dateExpires = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_EXPIRES));
                        String time = String.valueOf(LocalTimeDateUtil.getInstance(getContext()).getLeftDay(dateExpires));
                        if (!TextUtils.isEmpty(time) && Integer.parseInt(time) > 0) {
                            TrashItem trashItem = new TrashItem();
                            trashItem.setId(Integer.parseInt(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))));
                            trashItem.setName(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME)));
                            trashItem.setOld_full_path(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)));
                            trashItem.setTimestamp(time);
                            // Only video items get a duration, taken as the raw column string;
                            // image items keep a null duration.
                            trashItem.setDuration(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaColumns.DURATION)));
                            trashItem.setImage(false);
                            trashItemList.add(trashItem);
                        } else {
                            TrashItem trashItem = new TrashItem();
                            trashItem.setId(Integer.parseInt(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))));
                            trashItem.setName(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME)));
                            trashItem.setTimestamp(time);
                            trashItem.setImage(false);
                            emptyList.add(trashItem);
                        }
                    } while (videoCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            android.util.Log.i(TAG, "Exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
        // 过期的条目不显示
        if (trashItemList.containsAll(emptyList)) {
            trashItemList.removeAll(emptyList);
        }

        // Expired rows go to the shared static list, not the result, so the returned list holds
        // only items with days left.
        if (emptyList.size() > 0) {
            mTrashItems.addAll(emptyList);
        }
        android.util.Log.i(TAG, "loadInBackground:  ListSize  " + trashItemList.size());
        return trashItemList;
    }

    /**
     * For each item not flagged as a continuous image, checks for a file named after the item
     * directly under the trash directory. When the file is missing, the item's row is deleted from
     * the trash table at once and the item is dropped from the list, which is changed in place and
     * returned. An exception stops the loop silently: rows already deleted stay deleted, but no
     * item is removed from the list.
     */
    private List<TrashItem> filterFilePathSetFirst(List<TrashItem> filePathSet) {
        Log.i(TAG, "size  " + filePathSet.size());
        // Removals are collected first because removing from filePathSet inside the for-each loop
        // would throw ConcurrentModificationException.
        List<TrashItem> removeList = new ArrayList<>();
        try {
            for (TrashItem trashItem : filePathSet) {
                if (!trashItem.isContinousImage()) {
                    File file = new File(TrashFiles.TRASH_DIRECTORY_PATH + trashItem.getName());
                    if (!file.exists()) {
                        android.util.Log.i(TAG, "!exists  = " + file);
                        removeList.add(trashItem);
                        getContext().getContentResolver().delete(TrashFiles.CONTENT_URI,
                                "_id=?",
                                new String[] {String.valueOf(trashItem.getId())});
                    }
                }

            }


            if (removeList.size() > 0) {
                filePathSet.removeAll(removeList);
            }

        } catch (Exception e) {}

        return filePathSet;
    }

    /**
     * Returns the static list itself, so callers see and can change the shared contents.
     */
    public static List<TrashItem> getTrashItems() {
        return mTrashItems;
    }

}
