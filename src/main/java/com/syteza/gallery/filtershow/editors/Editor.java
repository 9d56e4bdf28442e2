package com.syteza.gallery.filtershow.editors;

import android.graphics.Bitmap;

import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.filtershow.controller.BitmapCaller;
import com.syteza.gallery.filtershow.controller.FilterView;
import com.syteza.gallery.filtershow.filters.FilterRepresentation;
import com.syteza.gallery.filtershow.imageshow.MasterImage;

/**
 * Edits one representation (the local representation) and commits it to the image.
 */
public class Editor implements FilterView {
    protected final FilterShowActivity mActivity;
    protected FilterRepresentation mLocalRepresentation;

    public Editor(FilterShowActivity activity) {
        mActivity = activity;
    }

    public void setLocalRepresentation(FilterRepresentation representation) {
        mLocalRepresentation = representation;
    }

    /**
     * Applies the local representation to the image (a null one only redraws it).
     */
    @Override
    public void commitLocalRepresentation() {
        MasterImage master = MasterImage.getImage();
        if (mLocalRepresentation != null) {
            master.setCurrentFilterRepresentation(mLocalRepresentation);
        } else {
            master.notifyObservers();
        }
        mActivity.isModifyPicture();
    }

    /**
     * The image's preview, size pixels wide, with the local representation applied.
     */
    @Override
    public void computeIcon(int size, BitmapCaller caller) {
        Bitmap preview = MasterImage.getImage().getHighresImage();
        if (preview == null || mLocalRepresentation == null) {
            return;
        }
        float scale = (float) size / preview.getWidth();
        Bitmap icon = Bitmap.createScaledBitmap(preview, size,
                Math.max(1, Math.round(preview.getHeight() * scale)), true);
        caller.available(mLocalRepresentation.apply(icon, scale));
    }
}
