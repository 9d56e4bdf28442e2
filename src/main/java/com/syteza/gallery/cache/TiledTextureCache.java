package com.syteza.gallery.cache;

import android.util.LruCache;

import com.syteza.gallery.glrenderer.TiledTexture;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implement the memory Cache
 * 
 */
public class TiledTextureCache {
	private static final int SOFT_CACHE_SIZE = 30;
	private LruCache<Long, TiledTexture> mBitmapLruCache;
	private ReadWriteLock mLock = new ReentrantReadWriteLock();

	public TiledTextureCache(int cacheSize) {
		// Every entry costs 1024, so capacity counts entries of 1024 units. For example, a
		// cacheSize of 30720 holds 30 textures.
		mBitmapLruCache = new LruCache<Long, TiledTexture>(cacheSize) {
			@Override
			protected int sizeOf(Long key, TiledTexture value) {
				return 1024;
			}

			// Nothing is released on eviction, so textures dropped here stay alive for any other
			// holders.
			@Override
			protected void entryRemoved(boolean evicted, Long key,
					TiledTexture oldValue, TiledTexture newValue) {
			}
		};
	}

	public TiledTexture getTexture(long key) {
		try {
			this.mLock.readLock().lock();
			return mBitmapLruCache.get(key);
		} finally {
			this.mLock.readLock().unlock();
		}

	}

	public void putTiledTexture(long key, TiledTexture texture) {
		// Null is ignored because LruCache.put rejects null values.
		if (texture == null)
			return;
		try {
			this.mLock.writeLock().lock();
			mBitmapLruCache.put(key, texture);
		} finally {
			this.mLock.writeLock().unlock();
		}
	}

	public void removeTiledTexture(long key) {
		try {
			this.mLock.writeLock().lock();
			mBitmapLruCache.remove(key);
		} finally {
			this.mLock.writeLock().unlock();
		}
	}

	public void clear() {

		try {
			this.mLock.writeLock().lock();
			mBitmapLruCache.evictAll();
		} finally {
			this.mLock.writeLock().unlock();
		}
	}
}
