/*
 * Callbacks marking a load's start and end, with its failure flag.
 */
package com.syteza.gallery.app;

public interface LoadingListener {
    void onLoadingStarted();
    void onLoadingFinished(boolean loadingFailed);
}
