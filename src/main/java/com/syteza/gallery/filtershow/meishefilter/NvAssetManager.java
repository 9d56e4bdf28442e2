/*
 * Keeps one process-wide registry of the effect packages found under an assets folder, grouped by
 * asset type. init creates the instance once, and sharedInstance returns null until init has run.
 * searchReservedAssets fills the list for a type and getReservedAssets hands out copies of it.
 * Both hold the instance lock, so a reader on another thread never sees a list that is only half
 * built.
 */
package com.syteza.gallery.filtershow.meishefilter;

import android.content.Context;

import com.syteza.gallery.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the effect packages found in the app's assets, by asset type.
 */
public class NvAssetManager {
    private static final String TAG = "NvAssetManager";
    private static final String FILTER_PACKAGE_SUFFIX = ".videofx";

    /**
     * Set by the first init call; later init calls return this instance and ignore their context.
     */
    private static NvAssetManager sInstance;

    private final Context mContext;
    private final Map<Integer, List<NvAsset>> mReservedAssets = new HashMap<>();

    private NvAssetManager(Context context) {
        // The application context is kept rather than the one passed in, so the long-lived
        // singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized NvAssetManager init(Context context) {
        if (sInstance == null) {
            sInstance = new NvAssetManager(context);
        }
        return sInstance;
    }

    public static synchronized NvAssetManager sharedInstance() {
        return sInstance;
    }

    /**
     * Lists the packages of the given type in the assets folder bundleDir, replacing what an
     * earlier search found for that type. Only filter packages (*.videofx) are known.
     */
    public synchronized void searchReservedAssets(int assetType, String bundleDir) {
        List<NvAsset> assets = new ArrayList<>();
        if (assetType == NvAsset.ASSET_FILTER) {
            try {
                String[] fileNames = mContext.getAssets().list(bundleDir);
                if (fileNames != null) {
                    for (String fileName : fileNames) {
                        if (!fileName.endsWith(FILTER_PACKAGE_SUFFIX)) {
                            continue;
                        }
                        NvAsset asset = new NvAsset();
                        // The uuid is the name up to the first dot: "abc.videofx" gives "abc" and
                        // "a.b.videofx" gives "a". The suffix check above ensures a dot is
                        // present, so indexOf never returns -1 here.
                        asset.uuid = fileName.substring(0, fileName.indexOf('.'));
                        asset.name = asset.uuid;
                        assets.add(asset);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "search reserved assets in " + bundleDir + " failed", e);
            }
        }
        // The list is stored even when it is empty or the listing threw, so a failed search clears
        // what an earlier search found for that type. Any type other than filters always stores an
        // empty list.
        mReservedAssets.put(assetType, assets);
    }

    public synchronized List<NvAsset> getReservedAssets(int assetType) {
        List<NvAsset> assets = mReservedAssets.get(assetType);
        // Returns a copy, so callers may change it freely. A type that was never searched gives an
        // empty list, never null.
        return assets == null ? new ArrayList<NvAsset>() : new ArrayList<>(assets);
    }
}
