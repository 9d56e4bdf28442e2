package com.syteza.gallery.filtershow.editors;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.syteza.gallery.R;
import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.filtershow.filters.FilterCropRepresentation;
import com.syteza.gallery.filtershow.imageshow.MasterImage;

/**
 * The crop tool: fixed aspect ratios, free crop, and the rotate and mirror steps of the crop
 * panel. The crop type tells the panel what happened last: 1 a ratio, -1 a rotation, -2 a mirror.
 */
public class EditorCrop extends Editor {
    private int mCropType;
    private boolean mFixedRatio;

    public EditorCrop(FilterShowActivity activity) {
        super(activity);
    }

    public int getCropType() {
        return mCropType;
    }

    public void setCropType(int cropType) {
        mCropType = cropType;
    }

    /**
     * Whether the chosen crop keeps its ratio when the image is then turned: a free crop is
     * dropped by a rotation.
     */
    public void resaveParamter(boolean fixedRatio) {
        mFixedRatio = fixedRatio;
    }

    private FilterCropRepresentation getCrop() {
        return (FilterCropRepresentation) mLocalRepresentation;
    }

    /**
     * Crops to the largest centred rectangle of the ratio of the given R.id.crop_menu_* item;
     * crop_menu_none keeps the whole image.
     */
    public void changeCropAspect(int menuId) {
        FilterCropRepresentation crop = getCrop();
        if (crop == null) {
            return;
        }
        Bitmap original = MasterImage.getImage().getOriginalBitmap();
        if (original == null) {
            return;
        }
        Bitmap turned = crop.applyGeometry(original);
        float imageRatio = (float) turned.getWidth() / turned.getHeight();
        float ratio;
        if (menuId == R.id.crop_menu_1to1) {
            ratio = 1f;
        } else if (menuId == R.id.crop_menu_3to4) {
            ratio = 3f / 4f;
        } else if (menuId == R.id.crop_menu_4to3) {
            ratio = 4f / 3f;
        } else if (menuId == R.id.crop_menu_9to16) {
            ratio = 9f / 16f;
        } else if (menuId == R.id.crop_menu_16to9) {
            ratio = 16f / 9f;
        } else {
            // crop_menu_original and crop_menu_none: the image's own shape.
            ratio = imageRatio;
        }
        float w = 1f;
        float h = 1f;
        if (ratio > imageRatio) {
            h = imageRatio / ratio;
        } else {
            w = ratio / imageRatio;
        }
        crop.setCrop(new RectF((1 - w) / 2, (1 - h) / 2, (1 + w) / 2, (1 + h) / 2));
        commitLocalRepresentation();
    }

    /**
     * Applies the crop panel's rotate or mirror step.
     */
    public void exeCR() {
        FilterCropRepresentation crop = getCrop();
        if (crop != null && mCropType == -1 && !mFixedRatio) {
            crop.setCrop(new RectF(0, 0, 1, 1));
        }
        commitLocalRepresentation();
    }
}
