/*
 * Keeps decoded TiledTexture objects in an in-memory cache sized to a quarter of the app's memory
 * class, keyed by a 64-bit CRC of the text path+version+type. Callers either use the Path-based
 * get/put methods, which build that key themselves, or get it once from getcacheKey and pass it to
 * the key-based has/get/clear methods. A disk BlobCache is opened too, but here it is only used to
 * drop an entry. The constructor stores itself in sInstance so the static clearCache can empty the
 * memory cache, and until an instance exists clearCache does nothing.
 */
package com.syteza.gallery.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.util.LogDebug;

import com.syteza.gallery.common.BlobCache;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.TiledTexture;
import com.syteza.gallery.util.CacheManager;
import com.syteza.gallery.util.GalleryUtils;

import java.io.IOException;

public class TiledTextureCacheService {
    private static final String TAG = "TileTexureCacheService";
    /**
     * Settings handed to CacheManager for the disk BlobCache: at most 5000 entries and 200 MiB
     * (209,715,200 bytes), tagged with version 7.
     */
    private static final int IMAGE_CACHE_VERSION = 7;
    private static final String IMAGE_CACHE_FILE = "tiledtexture";
    private static final int IMAGE_CACHE_MAX_ENTRIES = 5000;
    private static final int IMAGE_CACHE_MAX_BYTES = 200 * 1024 * 1024;
    public static final int DEF_TEXURE_STATUS_NONE = 0;
    public static final int DEF_TEXURE_STATUS_GETTING_BMP = 1;
    public static final int DEF_TEXURE_STATUS_GETTING_TEXTURE = 2;
    public static final int DEF_TEXURE_STATUS_HAS_GOT = 3;
    public static final int DEF_TEXURE_STATUS_NEED_CACHE = 4;

    private static final boolean ENABLE_BITMAP_CACHE = true;

    public static TiledTextureCacheService sInstance;

    private TiledTextureCache mBitmapCache;

    private BlobCache mCache;

    public TiledTextureCacheService(Context context) {
        mCache = CacheManager.getCache(context, IMAGE_CACHE_FILE,
                IMAGE_CACHE_MAX_ENTRIES, IMAGE_CACHE_MAX_BYTES,
                IMAGE_CACHE_VERSION);

        // getMemoryClass gives the per-app heap limit in megabytes, so a class of 256 yields
        // 1024*1024*256/4 = 67,108,864 bytes (64 MiB).
        int memoryClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Allot 1/4 of available heap for bitmap cache.
        final int cacheSize = 1024 * 1024 * memoryClass / 4;
        mBitmapCache = new TiledTextureCache(cacheSize);
        // Assigned after both caches are built, and a newer instance replaces an older one here.
        sInstance = this;
    }

    public static void clearCache() {
        if (sInstance == null) {
            return;
        }
        sInstance.clear();
    }

    public boolean isCached(Path path, long origVersion, int type) {

        return getTiledTextureFromTiledTextureCache(path, origVersion, type)!=null;
    }

    /**
     * The key is built with version 0, so only the disk entry stored under version 0 for this path
     * and type is removed. An IOException from the BlobCache is ignored.
     */
    public void clearTiledTextureData(Path path, int type){
        byte[] key = makeKey(path, 0, type);
        long cacheKey = Utils.crc64Long(key);

        synchronized (mCache) {
            try {
                mCache.clearEntry(cacheKey);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Example: a path printing as p, with version 12 and type 2, gives the text p+12+2, which
     * callers hash with crc64Long. Different triples can still share a hash.
     */
    static byte[] makeKey(Path path, long version, int type) {
        return GalleryUtils.getBytes(path.toString() + "+" + version
                + "+" + type);
    }

    /**
     * Prefix test that allows extra trailing bytes: key {1,2} matches buffer {1,2,9} but not {1}.
     */
    static boolean isSameKey(byte[] key, byte[] buffer) {
        int n = key.length;
        if (buffer.length < n) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (key[i] != buffer[i]) {
                return false;
            }
        }
        return true;
    }


    public TiledTexture getTiledTextureFromTiledTextureCache(Path path, long version, int type) {
        if (!ENABLE_BITMAP_CACHE) {
            return null;
        }

        byte[] key = makeKey(path, version, type);
        long cacheKey = Utils.crc64Long(key);
        return mBitmapCache.getTexture(cacheKey);
    }

    public void putTiledTextureToTiledTextureCache(Path path, long version, int type,TiledTexture tiledTexture){
        if (!ENABLE_BITMAP_CACHE) {
            return;
        }

        byte[] key = makeKey(path, version, type);
        long cacheKey = Utils.crc64Long(key);

        // Uses the same key derivation as the getter, so only a lookup with the identical path,
        // version and type finds this texture.
        mBitmapCache.putTiledTexture(cacheKey, tiledTexture);
    }

    public void clear() {
        mBitmapCache.clear();
    }

    /**
     * cacheKey must come from getcacheKey to match entries stored through the Path-based methods.
     */
    public boolean hasTiledTexture(long cacheKey){
        if (mBitmapCache.getTexture(cacheKey) == null){
            LogDebug.Inst().d("GalleryCache"," cacheKey ="+cacheKey + " not cached!");
            return false;
        }else {
            LogDebug.Inst().d("GalleryCache"," cacheKey ="+cacheKey + " cached!!!");
            return true;
        }
    }

    public TiledTexture getTiledTexture(long cacheKey){
        LogDebug.Inst().d("GalleryCache"," cacheKey ="+cacheKey + ", "+ mBitmapCache.getTexture(cacheKey));
        return mBitmapCache.getTexture(cacheKey);
    }

    public void clearTiledTexture(long cacheKey){
        LogDebug.Inst().d("GalleryCache"," cacheKey ="+cacheKey + ", "+ mBitmapCache.getTexture(cacheKey));
        mBitmapCache.removeTiledTexture(cacheKey);
    }

    public long getcacheKey(Path path, long version, int type){
        byte[] key = makeKey(path, version, type);

        long cacheKey = Utils.crc64Long(key);

        return cacheKey;
    }

}
