/*
 * Checks whether a multi-picture image can yield a depth map. It reads two embedded images from an
 * MpoParser, using flag true and then flag false, and decodes both. It passes them, with the
 * image's local path and a calibration file path, to the shared native dual-camera engine. It then
 * asks that engine for the map's size and pixels. The engine singleton holds the result between
 * calls, so initDepthMap must run before getDepthMapSize and getDepthMap.
 */
package com.syteza.gallery.mpo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.android.gallery3d.filtershow.tools.DualCameraNativeEngine;
import com.syteza.gallery.filtershow.cache.ImageLoader;
import com.syteza.gallery.util.Log;

public final class MpoParserUtils {
    private static final String TAG = "MpoParserUtils";

    public static MpoParser getMpoParser(Context context, Uri uri) {
        return MpoParser.parse(context, uri);
    }

    /**
     * A null parser counts as not a depth image rather than failing.
     */
    public static boolean isDepthImage(MpoParser mpoParser) {
        return mpoParser == null ? false : mpoParser.isDepthImage();
    }

    /**
     * mpoParser must be non-null. The filled map is discarded, so the returned flag only reports
     * whether the engine could produce a nonempty map.
     */
    public static boolean initDepMap(Context context, MpoParser mpoParser, Uri uri) {
        byte[] data = mpoParser.readImgData(true);
        byte[] zData = mpoParser.readImgData(false);
        if (data == null || zData == null) {
            return false;
        }
        Bitmap dat = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (dat == null) {
            return false;
        }
        String path = ImageLoader.getLocalPathFromUri(context, uri);
        Bitmap zDat = BitmapFactory.decodeByteArray(zData, 0, zData.length);
        // Frees the already decoded first bitmap before bailing out.
        if (zDat == null) {
            dat.recycle();
            return false;
        }
        DualCameraNativeEngine instance = DualCameraNativeEngine.getInstance();
        String calibFilepath = DualCameraNativeEngine.getInstance().getCalibFilepath(context);
        instance.initDepthMap(dat, zDat, path, calibFilepath, 1.0F);
        dat.recycle();
        zDat.recycle();
        Point size = new Point();
        boolean bRet = false;
        if (DualCameraNativeEngine.getInstance().getDepthMapSize(size)) {
            Log.v(TAG, "get depthmapsize returned true. size: " + size.x + "x" + size.y);
            // A zero dimension would make createBitmap throw, so it returns false instead.
            if (size.x == 0 || size.y == 0) {
                Log.v(TAG, "invalid ddm size: " + size.x + "x" + size.y);
            } else {
                // ALPHA_8 stores one byte per pixel.
                Bitmap depthMap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ALPHA_8);
                bRet = DualCameraNativeEngine.getInstance().getDepthMap(depthMap);
                Log.d(TAG, "get depthmap return " + bRet);
                if (depthMap != null) {
                    depthMap.recycle();
                }
            }
        } else {
            Log.w(TAG, "get depthmapsize returned false");
        }
        return bRet;
    }
}
