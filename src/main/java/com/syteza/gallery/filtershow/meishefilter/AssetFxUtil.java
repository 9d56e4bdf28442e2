package com.syteza.gallery.filtershow.meishefilter;

import android.content.Context;

import com.syteza.gallery.R;

import java.util.ArrayList;

public class AssetFxUtil {
    /** The filter list of the video editor. */
    public static final int VIDEO_FILTER = 1004;

    /**
     * The "no filter" entry first, then one entry per filter package found by the last
     * NvAssetManager.searchReservedAssets for filters.
     */
    public static ArrayList<FilterItem> getFilterData(Context context, int filterType) {
        ArrayList<FilterItem> filters = new ArrayList<>();
        filters.add(new FilterItem(context.getString(R.string.video_filter_none), null));
        NvAssetManager assetManager = NvAssetManager.sharedInstance();
        if (filterType != VIDEO_FILTER || assetManager == null) {
            return filters;
        }
        for (NvAsset asset : assetManager.getReservedAssets(NvAsset.ASSET_FILTER)) {
            filters.add(new FilterItem(asset.name, asset.uuid));
        }
        return filters;
    }
}
