// Stand-in for the dual-camera native depth engine (a native library, not available here):
// it computes no depth map, so getDepthMapSize reports none.
package com.android.gallery3d.filtershow.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;

public class DualCameraNativeEngine {
    private static final String CALIBRATION_FILE = "calibration.bin";
    private static final DualCameraNativeEngine INSTANCE = new DualCameraNativeEngine();

    private DualCameraNativeEngine() {
    }

    public static DualCameraNativeEngine getInstance() {
        return INSTANCE;
    }

    public String getCalibFilepath(Context context) {
        return new File(context.getFilesDir(), CALIBRATION_FILE).getAbsolutePath();
    }

    public void initDepthMap(Bitmap primary, Bitmap secondary, String path, String calibFilepath, float scale) {
        // No engine: the bitmaps are not kept (the caller recycles them at once).
    }

    public boolean getDepthMapSize(Point size) {
        return false;
    }

    public boolean getDepthMap(Bitmap depthMap) {
        return false;
    }
}
