package com.syteza.gallery.filtershow.editors;

import com.meicam.effect.sdk.NvsEffectRenderCore;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.syteza.gallery.filtershow.FilterShowActivity;

/**
 * Edits the caption shown by ImageCaption.
 */
public class EditorCaption extends Editor {
    private NvsEffectRenderCore mRenderCore;

    public EditorCaption(FilterShowActivity activity) {
        super(activity);
    }

    /**
     * The effect SDK's render core; null while the SDK is not initialised.
     */
    public NvsEffectRenderCore getNvsEffectRenderCore() {
        if (mRenderCore == null && NvsEffectSdkContext.getInstance() != null) {
            mRenderCore = NvsEffectSdkContext.getInstance().createEffectRenderCore();
        }
        return mRenderCore;
    }
}
