/*
 * Keeps decoded bitmaps in memory under long keys and drops the least recently used ones once
 * their total size in bytes goes past the capacity given to the constructor.
 */
package com.syteza.gallery.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Implement the memory Cache
 * 
 */
public class BitmapCache {
	private static final int SOFT_CACHE_SIZE = 30;
	private LruCache<Long, Bitmap> mBitmapLruCache;

	public BitmapCache(int cacheSize) {
		mBitmapLruCache = new LruCache<Long, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Long key, Bitmap value) {
				// Each entry is charged its pixel byte count, so cacheSize is a budget in bytes,
				// not a number of bitmaps.
				return value.getByteCount();
			}
		};
	}

	public Bitmap getBitmap(long key) {
		return mBitmapLruCache.get(key);
	}

	public void putBitmap(long key, Bitmap bitmap) {
		mBitmapLruCache.put(key, bitmap);
	}

	public void clear() {
		mBitmapLruCache.evictAll();
	}
}
