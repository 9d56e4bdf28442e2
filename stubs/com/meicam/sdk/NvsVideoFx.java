// Stand-in for the Meishe video SDK's video effect on a clip (not available here).
package com.meicam.sdk;

public class NvsVideoFx {
    private final String mPackageId;

    NvsVideoFx(String packageId) {
        mPackageId = packageId;
    }

    public String getVideoFxPackageId() {
        return mPackageId;
    }
}
