package com.syteza.gallery.ui;

/**
 * Settings of the screen nails (the screen-sized previews of photos): the colour shown while a
 * nail loads and the longest side a nail may have.
 */
public class TiledScreenNail {
    private static int sPlaceholderColor = 0xFF222222;
    private static int sMaxSide = 640;

    public static void setPlaceholderColor(int color) {
        sPlaceholderColor = color;
    }

    public static void setMaxSide(int size) {
        sMaxSide = size;
    }
}
