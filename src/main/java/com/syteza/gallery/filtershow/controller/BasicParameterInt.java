package com.syteza.gallery.filtershow.controller;

/**
 * Plain integer parameter within [min, max]; setValue clamps to the range.
 */
public class BasicParameterInt implements ParameterInteger {
    public static String sParameterType = "ParameterInteger";
    protected final String mParameterName;
    protected final int mMinimum;
    protected final int mMaximum;
    protected int mValue;

    /**
     * id names the parameter; value is its starting value.
     */
    public BasicParameterInt(int id, int value, int min, int max) {
        mParameterName = String.valueOf(id);
        mMinimum = min;
        mMaximum = max;
        mValue = value;
    }

    @Override
    public int getValue() {
        return mValue;
    }

    @Override
    public void setValue(int value) {
        mValue = Math.max(mMinimum, Math.min(mMaximum, value));
    }

    @Override
    public int getMaximum() {
        return mMaximum;
    }

    /**
     * Nothing to bind: the value is read by whoever holds the parameter.
     */
    @Override
    public void setController(Control control) {
    }

    @Override
    public void setFilterView(FilterView filterView) {
    }

    @Override
    public String getValueString() {
        return String.valueOf(mValue);
    }

    @Override
    public void copyFrom(Parameter src) {
        if (src instanceof BasicParameterInt) {
            mValue = ((BasicParameterInt) src).mValue;
        }
    }

    @Override
    public String getParameterName() {
        return mParameterName;
    }

    @Override
    public String getParameterType() {
        return sParameterType;
    }
}
