/*
 * Holds one trash entry, filled by the trash loaders from media store or trash table rows, and
 * carried between components as a Parcelable. Parceling writes and reads the fields in one fixed
 * order. compareTo orders items by their numeric timestamp string, largest first.
 */
package com.syteza.gallery.trash;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TrashItem implements Parcelable, Comparable<TrashItem> {
    private int id;
    private String name;
    private String old_full_path;
    private String relative_path;

    private String uniqueImageId;

    /**
     * A number held as a string: the days left in TrashBackGroundTask, or the delete_time_stamp
     * column in the continuous loader. compareTo parses it as an int.
     */
    private String timestamp;

    private boolean isCloudyItem;

    private boolean hasDownloadOriginImage;

    /**
     * Not written to the parcel, and neither are width, height or rotation, so all four are 0 on a
     * copy rebuilt from a Parcel.
     */
    private int position;

    private  int width;

    private int height;

    private int rotation;

    private String continousFolderName;

    private boolean isContinousImage;
    /**
     * Raw duration column from the media store, set only for video items.
     */
    private String duration;

    private boolean isImage;

    public boolean isImage() {
        return isImage;
    }

    public void setImage(boolean image) {
        isImage = image;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public String getContinousFolderName() {
        return continousFolderName;
    }

    public void setContinousFolderName(String continousFolderName) {
        this.continousFolderName = continousFolderName;
    }

    public boolean isContinousImage() {
        return isContinousImage;
    }

    public void setContinousImage(boolean continousImage) {
        isContinousImage = continousImage;
    }

    public TrashItem() {

    }
    /**
     * Must read in exactly the order writeToParcel writes; changing one method without the other
     * shifts every later field.
     */
    protected TrashItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        old_full_path = in.readString();
        relative_path = in.readString();
        uniqueImageId = in.readString();
        timestamp = in.readString();
        continousFolderName = in.readString();
        // Booleans travel as one byte each, and any nonzero byte reads back as true.
        isCloudyItem = in.readByte() != 0;
        hasDownloadOriginImage = in.readByte() != 0;
        isContinousImage = in.readByte() != 0;
        duration = in.readString();
        isImage = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOld_full_path() {
        return old_full_path;
    }

    public void setOld_full_path(String old_full_path) {
        this.old_full_path = old_full_path;
    }

    public String getRelative_path() {
        return relative_path;
    }

    public void setRelative_path(String relative_path) {
        this.relative_path = relative_path;
    }

    public String getUniqueImageId() {
        return uniqueImageId;
    }

    public void setUniqueImageId(String uniqueImageId) {
        this.uniqueImageId = uniqueImageId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isCloudyItem() {
        return isCloudyItem;
    }

    public void setCloudyItem(boolean cloudyItem) {
        isCloudyItem = cloudyItem;
    }

    public boolean isHasDownloadOriginImage() {
        return hasDownloadOriginImage;
    }

    public void setHasDownloadOriginImage(boolean hasDownloadOriginImage) {
        this.hasDownloadOriginImage = hasDownloadOriginImage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(old_full_path);
        dest.writeString(relative_path);
        dest.writeString(uniqueImageId);
        dest.writeString(timestamp);
        dest.writeString(continousFolderName);
        dest.writeByte((byte) (isCloudyItem ? 1 : 0));
        dest.writeByte((byte) (hasDownloadOriginImage ? 1 : 0));
        dest.writeByte((byte) (isContinousImage ? 1 : 0));
        dest.writeString(duration);
        dest.writeByte((byte) (isImage ? 1 : 0));
    }

    /**
     * Used by the Parcel machinery to rebuild items, for example when a TrashItem or an array of
     * them is passed in an Intent or Bundle.
     */
    public static final Creator<TrashItem> CREATOR = new Creator<TrashItem>() {
        @Override
        public TrashItem createFromParcel(Parcel in) {
            return new TrashItem(in);
        }

        @Override
        public TrashItem[] newArray(int size) {
            return new TrashItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the item holds no file descriptors.
        return 0;
    }

    /**
     * 根据时间从大到小排序
     */
    @Override
    public int compareTo(TrashItem object) {
        // Missing data compares as equal: a null argument or an empty timestamp on either side
        // gives 0 without parsing.
        if (object == null
            || TextUtils.isEmpty(getTimestamp())
            || TextUtils.isEmpty(object.getTimestamp())) {
            return 0;
        }

        // Larger values sort first; for example, "12" against "5" gives -1, so 12 comes before 5.
        // A timestamp that is not a decimal int throws NumberFormatException.
        if (Integer.valueOf(getTimestamp()) > Integer.valueOf(object.getTimestamp())) {
            return -1;
        } else if (getTimestamp().equals(object.getTimestamp())) {
            return 0;
        } else if (Integer.valueOf(getTimestamp()) < Integer.valueOf(object.getTimestamp())) {
            return 1;
        }

        return 0;
    }


}
