package com.syteza.gallery.data;

/**
 * One row of the groups table: its id and title.
 */
public class AlbumBean {
    private final int mId;
    private final String mAlbumName;

    public AlbumBean(int id, String name) {
        mId = id;
        mAlbumName = name;
    }

    public int getId() {
        return mId;
    }

    public String getAlubmName() {
        return mAlbumName;
    }

    @Override
    public String toString() {
        return "AlbumBean{" + mId + ", " + mAlbumName + "}";
    }
}
