package com.syteza.gallery.filtershow.meishefilter;

/**
 * An effect package shipped in the app's assets. Its uuid is the package file name up to the
 * first dot, which is also the package id the SDK reports when it is installed.
 */
public class NvAsset {
    public static final int ASSET_FILTER = 2;

    public String uuid;
    public String name;
}
