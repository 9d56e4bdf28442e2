package com.syteza.gallery.filtershow.meishefilter;

import com.meicam.effect.sdk.NvsEffect;

/**
 * One entry of the video filter list. A null package id is the entry that applies no filter.
 */
public class FilterItem {
    private final String mFilterName;
    private final String mPackageId;
    private NvsEffect mNvsEffect;

    public FilterItem(String filterName, String packageId) {
        mFilterName = filterName;
        mPackageId = packageId;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public String getPackageId() {
        return mPackageId;
    }

    public NvsEffect getNvsEffect() {
        return mNvsEffect;
    }

    public void setNvsEffect(NvsEffect nvsEffect) {
        mNvsEffect = nvsEffect;
    }
}
