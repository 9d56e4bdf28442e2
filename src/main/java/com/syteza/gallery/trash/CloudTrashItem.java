/*
 * Holds a trash entry kept in cloud storage, adding account, checksum, type, size and
 * remaining-days fields to the base trash item, and builds such items from a database cursor row
 * by row.
 */
package com.syteza.gallery.trash;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CloudTrashItem extends TrashItem{
    int cloudId;
    String account;
    int reminderDays;
    String checkSum;
    int mimeType;
    int size;

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int cloudId) {
        this.cloudId = cloudId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getReminderDays() {
        return reminderDays;
    }

    public void setReminderDays(int reminderDays) {
        this.reminderDays = reminderDays;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public int getMimeType() {
        return mimeType;
    }

    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Reads from the cursor's current position onward, so a cursor already at its end yields an
     * empty list. The cursor is not closed here, and it must have deleted, remain_days, _id and
     * name columns.
     */
    public static List<CloudTrashItem> getFromCursor(Cursor cursor){
        List<CloudTrashItem> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            if (deleted == 1) {
                continue;
            }
            int remainDays = cursor.getInt(cursor.getColumnIndex("remain_days"));
            // Expired rows are dropped: remain_days 0 or -1 skips the row, while 1 keeps it.
            if (remainDays <= 0) {
                continue;
            }
            CloudTrashItem cloudTrashItem = new CloudTrashItem();
            cloudTrashItem.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            cloudTrashItem.setName(cursor.getString(cursor.getColumnIndex("name")));
            cloudTrashItem.setReminderDays(remainDays);
            // The timestamp field carries the remaining-day count as text, so 5 becomes "5".
            cloudTrashItem.setTimestamp(String.valueOf(remainDays));
            cloudTrashItem.setCloudyItem(true);
            list.add(cloudTrashItem);
        }
        return list;
    }
}
