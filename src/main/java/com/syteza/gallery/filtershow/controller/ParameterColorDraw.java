/*
 * Holds the draw tool's brush colour as one ARGB int, starting at white, and copies it only from
 * another instance of the same type. getColorPalette hands out a clone, so callers cannot alter
 * the shared palette.
 */
package com.syteza.gallery.filtershow.controller;

import android.graphics.Color;

/**
 * The brush colour (ARGB) of the draw tool, with the palette offered by its chooser.
 */
public class ParameterColorDraw implements Parameter {
    public static String sParameterType = "ParameterColorDraw";
    private static final int[] PALETTE = {
            Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA
    };
    private int mValue = Color.WHITE;

    public int[] getColorPalette() {
        return PALETTE.clone();
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int color) {
        mValue = color;
    }

    @Override
    public void setController(Control control) {
    }

    @Override
    public void setFilterView(FilterView filterView) {
    }

    @Override
    public String getValueString() {
        // Example: opaque red 0xFFFF0000 gives "#FFFF0000"; eight hex digits keep the alpha byte.
        return String.format("#%08X", mValue);
    }

    @Override
    public void copyFrom(Parameter src) {
        if (src instanceof ParameterColorDraw) {
            mValue = ((ParameterColorDraw) src).mValue;
        }
    }

    @Override
    public String getParameterName() {
        return "Color";
    }

    @Override
    public String getParameterType() {
        return sParameterType;
    }
}
