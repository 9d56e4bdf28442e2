/*
 * Loads, on a background thread, every row of the gallery's trash table that belongs to one
 * continuous-shot folder, mapping each row's columns into a TrashItem. The list then passes
 * through filterFilePathSetFirst, which deletes the rows of continuous images whose file is gone
 * from that folder and drops those items. The result holds only items that still have a file or
 * are not flagged continuous.
 */
package com.syteza.gallery.trash;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.syteza.gallery.database.GalleryContract.TrashFiles;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrashContinuousBackGroundTask extends AsyncTaskLoader<List<TrashItem>> {
    private static final String TAG = "TrashContinuousBackGroundTask";
    private String contunousFolderName;
    public TrashContinuousBackGroundTask(@NonNull Context context, String contunousFolderName) {
        super(context);
        this.contunousFolderName = contunousFolderName;

    }

    @Override
    public List<TrashItem> loadInBackground() {
        List<TrashItem> trashItemList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null projection returns all columns; the mapping below looks each column up by
            // name.
            cursor = getContext().getContentResolver().query(TrashFiles.CONTENT_URI, null,
                    "continuous_image_folder_name=? ",
                    new String[] {contunousFolderName},
                    null);
            if (cursor != null) {
                Log.d(TAG, "mCurosr.getCount():" + cursor.getCount() + " contunousFolderName:" + contunousFolderName);
            } else {
                Log.d(TAG, "mCurosr.==null contunousFolderName:" + contunousFolderName);
            }

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // If a column read throws, the loop stops, and the items already built
                        // still go through the filter and are returned.
                        TrashItem trashItem = new TrashItem();
                        trashItem.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        trashItem.setName(cursor.getString(cursor.getColumnIndex("title")));
                        trashItem.setOld_full_path(cursor.getString(cursor.getColumnIndex("old_full_path")));
                        trashItem.setRelative_path(cursor.getString(cursor.getColumnIndex("old_relative_path")));
                        trashItem.setTimestamp(cursor.getString(cursor.getColumnIndex("delete_time_stamp")));
                        trashItem.setUniqueImageId(cursor.getString(cursor.getColumnIndex("cloud_file_unique_id")));
                        trashItem.setContinousFolderName(cursor.getString(cursor.getColumnIndex("continuous_image_folder_name")));

                        // Integer flags become booleans by comparing with 1: 1 gives true, and 0
                        // or any other value gives false. The same local is reused for all three
                        // flags.
                        int originDownloadInteger = cursor.getInt(cursor.getColumnIndex("downloaded_cloud_origin_file"));
                        trashItem.setHasDownloadOriginImage(originDownloadInteger == 1 ? true : false);

                        originDownloadInteger = cursor.getInt(cursor.getColumnIndex("is_cloud_file"));
                        trashItem.setCloudyItem(originDownloadInteger == 1 ? true : false);

                        originDownloadInteger = cursor.getInt(cursor.getColumnIndex("is_continuous_image"));
                        trashItem.setContinousImage(originDownloadInteger == 1 ? true : false);
                        trashItem.setWidth(cursor.getInt(cursor.getColumnIndex("media_file_width")));
                        trashItem.setHeight(cursor.getInt(cursor.getColumnIndex("media_file_height")));
                        trashItem.setRotation(cursor.getInt(cursor.getColumnIndex("media_file_rotation")));
                        trashItemList.add(trashItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Filtering runs after the cursor is closed, so the file checks and row deletes happen
        // outside the cursor's lifetime.
        return filterFilePathSetFirst(trashItemList);
    }

    /**
     * Only items flagged continuous are checked, against the trash directory, this loader's folder
     * name, "/", and the item name. A missing file deletes the item's row by _id immediately and
     * queues the item, so the list is not changed during the for-each loop. Exceptions are
     * swallowed; if one occurs inside the loop, the list comes back unchanged even though some
     * rows may already be deleted.
     */
    private List<TrashItem> filterFilePathSetFirst(List<TrashItem> filePathSet) {

        try {
            List<TrashItem> removeList = new ArrayList<>();
            for (TrashItem trashItem : filePathSet) {
                if (trashItem.isContinousImage()) {
                    File file = new File(TrashFiles.TRASH_DIRECTORY_PATH + contunousFolderName + "/" + trashItem.getName());
                    if (!file.exists()) {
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
}
