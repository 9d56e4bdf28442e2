package com.syteza.gallery.database;

import android.database.Cursor;
import android.database.CursorJoiner;

import java.util.Iterator;

/**
 * Walks two cursors sorted the same way on the given key columns and reports, row by row,
 * whether the key is only on the left, only on the right, or on both. The work is done by
 * android.database.CursorJoiner; this class only gives its results the app's own enum.
 */
public final class GalleryCursorJoiner implements Iterator<GalleryCursorJoiner.Result>,
        Iterable<GalleryCursorJoiner.Result> {

    public enum Result {
        RIGHT,
        LEFT,
        BOTH
    }

    private final CursorJoiner mJoiner;

    public GalleryCursorJoiner(Cursor cursorLeft, String[] columnNamesLeft,
            Cursor cursorRight, String[] columnNamesRight) {
        mJoiner = new CursorJoiner(cursorLeft, columnNamesLeft, cursorRight, columnNamesRight);
    }

    @Override
    public Iterator<Result> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return mJoiner.hasNext();
    }

    @Override
    public Result next() {
        switch (mJoiner.next()) {
            case LEFT:
                return Result.LEFT;
            case RIGHT:
                return Result.RIGHT;
            default:
                return Result.BOTH;
        }
    }
}
