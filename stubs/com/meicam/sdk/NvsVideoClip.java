// Stand-in for the Meishe video SDK's video clip (not available here): it keeps its source file,
// its duration and the list of effects appended to it; nothing is rendered.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsVideoClip {
    final String mFilePath;
    final long mDuration;
    private final List<NvsVideoFx> mFxList = new ArrayList<>();

    NvsVideoClip(String filePath, long durationUs) {
        mFilePath = filePath;
        mDuration = durationUs;
    }

    public boolean removeAllFx() {
        mFxList.clear();
        return true;
    }

    public NvsVideoFx appendPackagedFx(String fxPackageId) {
        NvsVideoFx fx = new NvsVideoFx(fxPackageId);
        mFxList.add(fx);
        return fx;
    }
}
