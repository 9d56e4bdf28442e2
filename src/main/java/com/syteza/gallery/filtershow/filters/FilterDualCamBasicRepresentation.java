package com.syteza.gallery.filtershow.filters;

import android.graphics.Point;

/**
 * The refocus of a depth photo: the blur level and the focus point, in original image pixels.
 * It stays nil until a focus point is set.
 */
public class FilterDualCamBasicRepresentation extends FilterBasicRepresentation {
    private Point mPoint;
    private Point mCenter;

    public FilterDualCamBasicRepresentation(String name, int minimum, int value, int maximum) {
        super(name, minimum, value, maximum);
    }

    public boolean isNil() {
        return mPoint == null;
    }

    public Point getPoint() {
        return mPoint;
    }

    /**
     * A null point focuses on the centre.
     */
    public void setPoint(Point point, Point center) {
        mCenter = center;
        mPoint = point != null ? point : center;
    }

    /**
     * The focus point, or the centre while none is set (null before either is known).
     */
    public Point getRealPoint() {
        return mPoint != null ? mPoint : mCenter;
    }
}
