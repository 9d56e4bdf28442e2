package com.syteza.gallery.ui;

/**
 * A point set relative to a view: the page sets the slot view's origin as the reference, and
 * animations read the point in that view's coordinates.
 */
public class RelativePosition {
    private float mX;
    private float mY;

    public void setReferencePosition(int x, int y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
