package com.syteza.sdk.lenovoone.manager.impl

import android.util.Log

import com.syteza.sdk.lenovoone.manager.LenovoOneManager
import com.syteza.sdk.service.foundation.ZuiService

/**
 * Used when the device lacks the feature: no service is installed, so every lookup gives null.
 */
class LenovoOneManagerMock : LenovoOneManager {

    override fun <T : ZuiService?> service(clazz: Class<T>): T? {
        Log.w("LenovoOneSDK-Manager", "feature not supported, service ${clazz.name} not installed")
        return null
    }
}
