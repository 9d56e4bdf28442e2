/*
 * Keeps TiledTexture objects in memory under long keys and evicts the least recently used ones
 * once their estimated pixel bytes exceed the constructor's capacity. Every get, put, remove and
 * clear runs under one read-write lock: lookups take the read lock and changes take the write
 * lock.
 */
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
	/**
	 * Guards every access to mBitmapLruCache; gets share the read lock, so only puts, removes and
	 * clears exclude each other and the readers.
	 */
	private ReadWriteLock mLock = new ReentrantReadWriteLock();

	public TiledTextureCache(int cacheSize) {
		// Every entry costs the bytes of its tiles' pixels (4 a pixel), so capacity is in bytes.
		// For example, a cacheSize of 64 MB holds 16 textures of 1024x1024.
		mBitmapLruCache = new LruCache<Long, TiledTexture>(cacheSize) {
			@Override
			protected int sizeOf(Long key, TiledTexture value) {
				return value.getWidth() * value.getHeight() * 4;
			}

			// Evicted or replaced textures are dropped without any release step in this method.
			@Override
			protected void entryRemoved(boolean evicted, Long key,
					TiledTexture oldValue, TiledTexture newValue) {
			}
		};
	}

	/**
	 * Returns null when the key is absent or has been evicted.
	 */
	public TiledTexture getTexture(long key) {
		try {
			this.mLock.readLock().lock();
			return mBitmapLruCache.get(key);
		} finally {
			this.mLock.readLock().unlock();
		}

	}

	public void putTiledTexture(long key, TiledTexture texture) {
		// Null textures are ignored because LruCache.put rejects null values with an exception.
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
