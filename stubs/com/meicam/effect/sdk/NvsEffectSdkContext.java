// Stand-in for the Meishe effect SDK context (native engine, not available here).
// The licence path given to init() is passed through unchecked by this stand-in.
package com.meicam.effect.sdk;

import android.content.Context;

import com.meicam.sdk.NvsAssetPackageManager;
import com.meicam.sdk.NvsRational;

public class NvsEffectSdkContext {
    private static NvsEffectSdkContext sInstance;

    private final NvsAssetPackageManager mAssetPackageManager = new NvsAssetPackageManager();

    public static synchronized NvsEffectSdkContext init(Context context, String licensePath, int flags) {
        if (sInstance == null) {
            sInstance = new NvsEffectSdkContext();
        }
        return sInstance;
    }

    public static synchronized NvsEffectSdkContext getInstance() {
        return sInstance;
    }

    public NvsEffectRenderCore createEffectRenderCore() {
        return new NvsEffectRenderCore();
    }

    public NvsEffect createVideoEffect(String fxPackageId, NvsRational aspectRatio) {
        return new NvsEffect();
    }

    public NvsAssetPackageManager getAssetPackageManager() {
        return mAssetPackageManager;
    }
}
