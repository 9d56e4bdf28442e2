package com.syteza.gallery.filtershow.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * One edit applied to the image. MasterImage applies its representations in priority order:
 * geometry, colour, border, drawing, then captions.
 */
public class FilterRepresentation {
    public static final int PRIORITY_GEOMETRY = 0;
    public static final int PRIORITY_COLOR = 1;
    public static final int PRIORITY_BORDER = 2;
    public static final int PRIORITY_DRAW = 3;
    public static final int PRIORITY_CAPTION = 4;

    private final String mName;
    private String mSerializationName;
    private int mTypeCode;
    private final int mPriority;

    public FilterRepresentation(String name, int priority) {
        mName = name;
        mSerializationName = name;
        mPriority = priority;
    }

    public String getName() {
        return mName;
    }

    public String getSerializationName() {
        return mSerializationName;
    }

    public void setSerializationName(String serializationName) {
        mSerializationName = serializationName;
    }

    public int getTypeCode() {
        return mTypeCode;
    }

    public void setTypeCode(int typeCode) {
        mTypeCode = typeCode;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Representations with the same key replace each other in the image; null lets several be
     * applied together.
     */
    public String getFilterKey() {
        return mSerializationName;
    }

    /**
     * Returns the bitmap with this edit applied. scale is the size of the bitmap relative to the
     * preview, so sizes measured on the preview keep their proportion. May return the input.
     */
    public Bitmap apply(Bitmap bitmap, float scale) {
        return bitmap;
    }

    protected static Bitmap applyColorMatrix(Bitmap bitmap, ColorMatrix matrix) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
