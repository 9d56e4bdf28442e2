package com.syteza.gallery.data;

import java.util.TreeMap;

/**
 * The detail rows of a media object (title, date, size, location...), keyed by INDEX_* or by the
 * literal keys the items use (4 location, 8 duration, 101 camera model).
 */
public class MediaDetails {
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DATETIME = 3;
    public static final int INDEX_WIDTH = 5;
    public static final int INDEX_HEIGHT = 6;
    public static final int INDEX_SIZE = 10;

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        mDetails.put(index, value);
    }
}
