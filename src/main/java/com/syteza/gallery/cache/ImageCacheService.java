package com.syteza.gallery.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.syteza.gallery.common.BlobCache;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.BytesBufferPool.BytesBuffer;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.util.CacheManager;

import java.io.IOException;

/**
 * Thumbnail cache: compressed bytes on disk in a BlobCache, decoded bitmaps in memory in a
 * BitmapCache. Both are keyed by the CRC64 of makeKey(path, version, type); each disk entry
 * starts with the full key, so a CRC collision reads as a miss.
 */
public class ImageCacheService {
    private static final String IMAGE_CACHE_FILE = "imgcache";
    private static final int IMAGE_CACHE_MAX_ENTRIES = 5000;
    private static final int IMAGE_CACHE_MAX_BYTES = 200 * 1024 * 1024;
    private static final int IMAGE_CACHE_VERSION = 7;

    private final BlobCache mCache;
    private final BitmapCache mBitmapCache;

    public ImageCacheService(Context context) {
        mCache = CacheManager.getCache(context, IMAGE_CACHE_FILE,
                IMAGE_CACHE_MAX_ENTRIES, IMAGE_CACHE_MAX_BYTES,
                IMAGE_CACHE_VERSION);

        int memoryClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Allot 1/8 of the available heap to decoded thumbnails.
        mBitmapCache = new BitmapCache(1024 * 1024 * memoryClass / 8);
    }

    /**
     * Returns the bitmap kept in memory, or null. A bitmap a caller has recycled since counts as
     * a miss.
     */
    public Bitmap getImageFromBitmapCache(Path path, long version, int type) {
        long cacheKey = Utils.crc64Long(makeKey(path, version, type));
        Bitmap bitmap = mBitmapCache.getBitmap(cacheKey);
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return bitmap;
    }

    public void putImageToBitmapCache(Path path, long version, int type, Bitmap bitmap) {
        long cacheKey = Utils.crc64Long(makeKey(path, version, type));
        mBitmapCache.putBitmap(cacheKey, bitmap);
    }

    /**
     * Fills buffer with the stored bytes: buffer.data[offset, offset + length) is the compressed
     * image. Returns false on a miss or a read error.
     */
    public boolean getImageData(Path path, long version, int type, BytesBuffer buffer) {
        if (mCache == null) {
            return false;
        }
        byte[] key = makeKey(path, version, type);
        long cacheKey = Utils.crc64Long(key);
        try {
            BlobCache.LookupRequest request = new BlobCache.LookupRequest();
            request.key = cacheKey;
            request.buffer = buffer.data;
            synchronized (mCache) {
                if (!mCache.lookup(request)) {
                    return false;
                }
            }
            if (TiledTextureCacheService.isSameKey(key, request.buffer)) {
                buffer.data = request.buffer;
                buffer.offset = key.length;
                buffer.length = request.length - buffer.offset;
                return true;
            }
        } catch (IOException ex) {
            // a read error counts as a miss
        }
        return false;
    }

    public void putImageData(Path path, long version, int type, byte[] value) {
        if (mCache == null) {
            return;
        }
        byte[] key = makeKey(path, version, type);
        long cacheKey = Utils.crc64Long(key);
        byte[] entry = new byte[key.length + value.length];
        System.arraycopy(key, 0, entry, 0, key.length);
        System.arraycopy(value, 0, entry, key.length, value.length);
        synchronized (mCache) {
            try {
                mCache.insert(cacheKey, entry);
            } catch (IOException ex) {
                // the entry is simply not cached
            }
        }
    }

    /** Empties the memory cache; the disk entries stay. */
    public void clear() {
        mBitmapCache.clear();
    }

    /** "path+version+type" as bytes, the form TiledTextureCacheService keys its entries by. */
    public static byte[] makeKey(Path path, long version, int type) {
        return TiledTextureCacheService.makeKey(path, version, type);
    }
}
