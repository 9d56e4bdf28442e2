// Stand-in for the Meishe effect SDK's render core (a GL renderer, not available here).
// It renders nothing: renderEffect returns null, so callers keep the unfiltered frame.
package com.meicam.effect.sdk;

import com.meicam.sdk.NvsVideoFrameInfo;

import java.nio.ByteBuffer;

public class NvsEffectRenderCore {
    NvsEffectRenderCore() {
    }

    public boolean initialize(int flags) {
        return true;
    }

    public ByteBuffer renderEffect(NvsEffect effect, byte[] inputImage, NvsVideoFrameInfo inputInfo,
            int displayRotation, int outputPixelFormat, boolean flipVertically, long timestampMs, int flags) {
        return null;
    }

    public void clearEffectResources(NvsEffect effect) {
    }

    public void clearCacheResources() {
    }

    public void cleanUp() {
    }
}
