package com.syteza.gallery.filtershow.filters;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * A look: a fixed colour matrix. Only one look is applied at a time.
 */
public class FilterLookRepresentation extends FilterRepresentation {
    public static final String KEY = "LOOK";
    private final ColorMatrix mMatrix;

    public FilterLookRepresentation(String name, ColorMatrix matrix) {
        super(name, PRIORITY_COLOR);
        mMatrix = matrix;
    }

    @Override
    public String getFilterKey() {
        return KEY;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scale) {
        return applyColorMatrix(bitmap, mMatrix);
    }
}
