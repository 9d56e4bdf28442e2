/*
 * Turns one slider value into an Android ColorMatrix and draws the image through it. The value
 * from -100 to 100 becomes v = value/100, and the kind given at construction picks the matrix
 * built from v. The serialization name, ADJUST plus the kind, also serves as the filter key, so in
 * MasterImage a new adjustment replaces only the earlier one of the same kind.
 */
package com.syteza.gallery.filtershow.filters;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * An adjustment of the "Adjust" panel, from -100 to 100 with 0 leaving the image unchanged.
 */
public class FilterAdjustRepresentation extends FilterBasicRepresentation {
    public static final int BRIGHTNESS = 0;
    public static final int CONTRAST = 1;
    public static final int SATURATION = 2;
    public static final int WARMTH = 3;

    private final int mKind;

    public FilterAdjustRepresentation(String name, int kind) {
        super(name, -100, 0, 100);
        mKind = kind;
        setSerializationName("ADJUST" + kind);
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scale) {
        // Zero returns the input itself, so an untouched slider costs no copy.
        if (getValue() == 0) {
            return bitmap;
        }
        return applyColorMatrix(bitmap, getColorMatrix());
    }

    ColorMatrix getColorMatrix() {
        float v = getValue() / 100f;
        ColorMatrix m = new ColorMatrix();
        switch (mKind) {
            case BRIGHTNESS: {
                // The offset equals the slider value, so at 100 every channel gains 100 on the 0
                // to 255 scale.
                float offset = v * 100f;
                m.set(new float[] {
                        1, 0, 0, 0, offset,
                        0, 1, 0, 0, offset,
                        0, 0, 1, 0, offset,
                        0, 0, 0, 1, 0});
                break;
            }
            case CONTRAST: {
                float c = 1f + v;
                // The offset keeps mid grey fixed: at value 50, c is 1.5 and offset is -64, so 128
                // maps to 128 while 200 maps to 236.
                float offset = 128f * (1f - c);
                m.set(new float[] {
                        c, 0, 0, 0, offset,
                        0, c, 0, 0, offset,
                        0, 0, c, 0, offset,
                        0, 0, 0, 1, 0});
                break;
            }
            case SATURATION:
                m.setSaturation(1f + v);
                break;
            case WARMTH: {
                // At 100, red gains 40 and blue loses 40; negative values shift the other way.
                float shift = v * 40f;
                m.set(new float[] {
                        1, 0, 0, 0, shift,
                        0, 1, 0, 0, 0,
                        0, 0, 1, 0, -shift,
                        0, 0, 0, 1, 0});
                break;
            }
            default:
                break;
        }
        return m;
    }
}
