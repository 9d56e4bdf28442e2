package com.syteza.gallery.filtershow.caption.data;

import com.meicam.effect.sdk.NvsVideoEffectCaption;
import com.syteza.gallery.filtershow.meishefilter.NvAsset;

/**
 * A caption template's asset with the caption effect that lays out one caption made from it.
 */
public class AssetItem {
    private final NvAsset mAsset;
    private final NvsVideoEffectCaption mCaptionEffect = new NvsVideoEffectCaption();

    public AssetItem(NvAsset asset) {
        mAsset = asset;
    }

    public NvAsset getAsset() {
        return mAsset;
    }

    public NvsVideoEffectCaption getCaptionEffect() {
        return mCaptionEffect;
    }
}
