package com.syteza.gallery.filtershow.filters;

/**
 * A representation driven by one integer value within [minimum, maximum].
 */
public class FilterBasicRepresentation extends FilterRepresentation {
    private final int mMinimum;
    private final int mMaximum;
    private int mValue;

    public FilterBasicRepresentation(String name, int minimum, int value, int maximum) {
        super(name, PRIORITY_COLOR);
        mMinimum = minimum;
        mMaximum = maximum;
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Values outside the range are clamped to it.
     */
    public void setValue(int value) {
        mValue = Math.max(mMinimum, Math.min(mMaximum, value));
    }

    public int getMinimum() {
        return mMinimum;
    }
}
