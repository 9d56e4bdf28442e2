/*
 * Reports whether the platform enables its file-transfer feature and locates the folder named by
 * LENOVO_ONE_DIR_NAME at the root of external storage.
 */
package com.syteza.sdk.lenovoone.util

import android.content.Context
import android.content.res.Resources
import android.os.Environment
import android.util.Log

import java.io.File

object LenovoOneUtil {
    private const val LENOVO_ONE_DIR_NAME = "Lenovo One"
    @JvmStatic
    fun isFeatureExist(context: Context) =
        try {
            val id = Resources.getSystem().getIdentifier("config_zuifiletransfer_enabled", "bool", "android")
            // The system bool is read through getString and parsed. A missing resource has an
            // identifier of 0, which makes the lookup throw, so it is reported as false.
            val isExist = context.resources.getString(id).toBoolean()
            Log.v("LenovoOneSDK-Manager", "isFeatureExist() isExist=$isExist")
            isExist
        } catch (e: Throwable) {
            Log.e("LenovoOneSDK-Manager", "isFeatureExist() error: $e")
            false
        }
    @JvmStatic
    fun isLenovoOneDirExist() = lenovoOneDir().exists()
    @JvmStatic
    fun lenovoOneDir() = File(Environment.getExternalStorageDirectory(), LENOVO_ONE_DIR_NAME)
}
