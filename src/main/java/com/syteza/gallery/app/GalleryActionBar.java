/*
 * Gathers header data for a gallery activity. At construction it stores the header view, a bar
 * height in pixels read from a dimension resource, and the activity's orientation. The title,
 * show, hide and configuration-change methods have empty bodies, so calling them changes nothing.
 */
package com.syteza.gallery.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.syteza.gallery.R;

public class GalleryActionBar {
    private static final String TAG = "GalleryActionBar";

    private AbstractGalleryActivity mActivity;
    private ViewGroup mActionBarView;
    private int mTitleBarHeight;
    private Context mContext;
    private LayoutInflater mInflater;
    private int orientation;

    public GalleryActionBar(AbstractGalleryActivity activity) {
        mContext = activity.getAndroidContext();
        mActivity = activity;
        mActionBarView = (ViewGroup) activity.findViewById(R.id.header);
        // This is read and converted to pixels once, so getHeight returns the same value whether
        // or not hide was called.
        mTitleBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_area_height);
        orientation = activity.getActivityOrientation();
    }

    /**
     * The activity's orientation when the bar was built.
     */
    public int getOrientation() {
        return orientation;
    }

    public int getHeight() {
        return mTitleBarHeight;
    }

    public void onConfigurationChanged() {}

    public void setTitle(String title) {}

    public void setSubtitle(String subtitle) {}

    public void setTitle(int resId) {}

    public void show() {}

    public void hide() {}
}
