package com.syteza.gallery.data;

/**
 * One category of the album-set grid (the trash strip, the custom albums, the other folders...)
 * and the number of slots it holds.
 */
public class AlbumSetCategoryEntry {

    public enum AlbumEntryType {
        SMART, CUSTOM, OTHER
    }

    private final AlbumEntryType mType;
    private final int mCount;

    public AlbumSetCategoryEntry(AlbumEntryType type, int count) {
        mType = type;
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    public AlbumEntryType getAlbumEntryType() {
        return mType;
    }
}
