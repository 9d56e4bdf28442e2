/*
 * Holds the MediaStore fields shared by local photos and videos as public state that subclasses
 * fill from cursor rows, and answers the MediaItem getters from them. updateContent ties a
 * subclass's updateFromCursor to the data version, so observers see a new version only when a
 * column actually changed. getDetails adds title, modification time, dimensions, location and size
 * to the parent's details, and a set of flags records the camera-specific picture kinds once they
 * have been worked out.
 */
package com.syteza.gallery.data;

import android.database.Cursor;

import com.syteza.gallery.util.GalleryUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * A photo or video of the device's media store; subclasses read it from a MediaStore row.
 */
public abstract class LocalMediaItem extends MediaItem {

    public int id;
    public String caption;
    public String mimeType;
    public long fileSize;
    /**
     * Zero stays the default when a row has no location; getDetails lists a location only when
     * GalleryUtils.isValidLocation accepts the pair.
     */
    public double latitude = 0;
    public double longitude = 0;
    /**
     * Units differ: the taken time is in milliseconds and feeds getDateInMs, while added and
     * modified times are in seconds.
     */
    public long dateTakenInMs;
    public long dateAddedInSec;
    public long dateModifiedInSec;
    public String filePath;
    public int bucketId;
    public int width;
    public int height;

    // kinds of picture told by the maker's camera, found once per item (GalleryUtils)
    private boolean mMotoralMediaTypeInit;
    private boolean mIsDepthImage;
    private boolean mIs360ModImage;
    private boolean mIs360ModVideo;
    private boolean mIsPortraitImage;
    private boolean mIsLayerImage;

    public LocalMediaItem(Path path, long version) {
        super(path, version);
    }

    /**
     * Reads the row into the fields; returns true when any of them changed.
     */
    protected abstract boolean updateFromCursor(Cursor cursor);

    /**
     * Refreshes the item from a newer row; the data version changes only when the row did.
     */
    public void updateContent(Cursor cursor) {
        if (updateFromCursor(cursor)) {
            // Leaving the version unchanged on an identical row lets anything comparing versions
            // skip redundant work.
            mDataVersion = nextVersionNumber();
        }
    }

    public int getId() {
        return id;
    }

    public int getBucketId() {
        return bucketId;
    }

    @Override
    public long getDateInMs() {
        return dateTakenInMs;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_TITLE, caption);
        details.addDetail(MediaDetails.INDEX_DATETIME,
                DateFormat.getDateTimeInstance().format(new Date(dateModifiedInSec * 1000)));
        details.addDetail(MediaDetails.INDEX_WIDTH, width);
        details.addDetail(MediaDetails.INDEX_HEIGHT, height);
        if (GalleryUtils.isValidLocation(latitude, longitude)) {
            // Key 4 is the location row; the array holds latitude first, then longitude.
            details.addDetail(4, new double[] {latitude, longitude});
        }
        // A size of 0, as for a row without SIZE, adds no size row.
        if (fileSize > 0) {
            details.addDetail(MediaDetails.INDEX_SIZE, fileSize);
        }
        return details;
    }

    public boolean isMotoralMediaTypeInit() {
        return mMotoralMediaTypeInit;
    }

    /**
     * One-way: nothing here sets the flag back to false.
     */
    public void setMotoralMeidaTypeInit() {
        mMotoralMediaTypeInit = true;
    }

    public void setDepthImage(boolean depthImage) {
        mIsDepthImage = depthImage;
    }

    public void setIs360ModImage(boolean is360ModImage) {
        mIs360ModImage = is360ModImage;
    }

    public void setIs360ModVideo(boolean is360ModVideo) {
        mIs360ModVideo = is360ModVideo;
    }

    public void setIsPortraitImage(boolean isPortraitImage) {
        mIsPortraitImage = isPortraitImage;
    }

    public void setIsLayerImage(boolean isLayerImage) {
        mIsLayerImage = isLayerImage;
    }

    public boolean isDepthImage() {
        return mIsDepthImage;
    }

    public boolean is360ModImage() {
        return mIs360ModImage;
    }

    public boolean isPortraitImage() {
        return mIsPortraitImage;
    }

    public boolean isLayerImage() {
        return mIsLayerImage;
    }
}
