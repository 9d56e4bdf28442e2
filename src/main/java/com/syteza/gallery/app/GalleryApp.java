/*
 * Extends GalleryContext with the application-wide services pages reach: storage access, the
 * image, tile and download caches, and queries about external storage and camera buckets.
 */
package com.syteza.gallery.app;

import android.content.ContentResolver;

import com.syteza.gallery.cache.ImageCacheService;
import com.syteza.gallery.cache.TiledTextureCacheService;
import com.syteza.gallery.data.DownloadCache;

/**
 * The gallery's application services, as handed out by the Application (GalleryAppImpl).
 */
public interface GalleryApp extends GalleryContext {

    ContentResolver getContentResolver();

    ImageCacheService getImageCacheService();

    void closeImageCacheService();

    TiledTextureCacheService getTiledTextureCacheService();

    DownloadCache getDownloadCache();

    String getExtSDCardPath();

    boolean isExternalCameraBucketID(int bucketId);
}
