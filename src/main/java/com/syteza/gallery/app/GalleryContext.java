/*
 * Minimal set of app-wide services and Android handles that gallery code needs: data manager,
 * cloud manager, thread pool, main looper, context and resources.
 */
package com.syteza.gallery.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.util.ThreadPool;

public interface GalleryContext {
    DataManager getDataManager();

    CloudManager getCloudManager();

    ThreadPool getThreadPool();

    Looper getMainLooper();

    Context getAndroidContext();

    Resources getResources();

}
