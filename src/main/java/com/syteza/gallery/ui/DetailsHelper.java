package com.syteza.gallery.ui;

import com.syteza.gallery.data.MediaDetails;

/**
 * The details panel of the selected item. Pages hand it a DetailsSource and lay it out over the
 * grid while it shows.
 */
public class DetailsHelper {

    public interface DetailsSource {
        public int size();

        public int setIndex();

        public MediaDetails getDetails();
    }

    private final android.graphics.Rect mBounds = new android.graphics.Rect();

    /** Places the panel in the given area of the page. */
    public void layout(int left, int top, int right, int bottom) {
        mBounds.set(left, top, right, bottom);
    }

    /** Called when a page pauses; the panel keeps no resources across pauses. */
    public static void pause() {
    }
}
