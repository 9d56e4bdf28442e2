// Stand-in for the Meishe effect SDK's effect handle (not available here).
package com.meicam.effect.sdk;

public class NvsEffect {
    NvsEffect() {
    }

    public void release() {
        // No native resources are held.
    }
}
