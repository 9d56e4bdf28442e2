package com.syteza.gallery.exif;

/**
 * One EXIF tag and its value, as built by ExifInterface.buildTag and stored by
 * ExifInterface.setTag.
 */
public class ExifTag {
    private final int mTagId;
    private final Object mValue;

    ExifTag(int tagId, Object value) {
        mTagId = tagId;
        mValue = value;
    }

    public int getTagId() {
        return mTagId;
    }

    /** The value in the text form android.media.ExifInterface takes. */
    String getValueAsString() {
        return mValue == null ? null : String.valueOf(mValue);
    }
}
