package com.syteza.gallery.util;

import android.content.Context;

import com.syteza.gallery.common.BlobCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Opens each on-disk BlobCache once, in the app's cache directory, and shares it.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final HashMap<String, BlobCache> sCacheMap = new HashMap<String, BlobCache>();

    private CacheManager() {
    }

    /**
     * Returns the cache stored under the given file name, or null if it cannot be opened.
     */
    public static BlobCache getCache(Context context, String filename, int maxEntries,
            int maxBytes, int version) {
        synchronized (sCacheMap) {
            BlobCache cache = sCacheMap.get(filename);
            if (cache == null) {
                File cacheDir = context.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = context.getCacheDir();
                }
                String path = cacheDir.getAbsolutePath() + "/" + filename;
                try {
                    cache = new BlobCache(path, maxEntries, maxBytes, version);
                    sCacheMap.put(filename, cache);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot instantiate cache!", e);
                }
            }
            return cache;
        }
    }
}
