/*
 * Registers each supplied service under its runtime class after calling its onInit with the
 * context, then returns it on lookup, calling onInit again for any service whose isBind reports
 * false.
 */
package com.syteza.sdk.lenovoone.manager.impl

import android.content.Context
import android.util.Log

import com.syteza.sdk.lenovoone.manager.LenovoOneManager
import com.syteza.sdk.service.foundation.ZuiService

class LenovoOneManagerImpl(private val ctx: Context, services: List<ZuiService>) : LenovoOneManager {

    private val TAG = "LenovoOneSDK-Manager"
    private val serviceMap = mutableMapOf<Class<out ZuiService>, ZuiService>()

    init {
        Log.i(TAG, "LenovoOneManagerImpl initialized")
        // The key is the concrete runtime class, so a later service of the same class replaces an
        // earlier one in the map, although onInit was called on both.
        services.forEach { bindService ->
            val clazz = bindService.javaClass
            bindService.onInit(ctx)
            serviceMap[clazz] = bindService
        }
    }

    override fun <T : ZuiService?> service(clazz: Class<T>): T? {
        val service = serviceMap[clazz]
        if (service == null) {
            Log.w(TAG, "service ${clazz.name} not installed")
        } else {
            if (!service.isBind()) {
                Log.i(TAG, "init ${clazz.name} again")
                service.onInit(ctx)
            }
        }
        // An uninstalled class, or a lookup by a supertype, finds no entry, and casting null
        // returns null.
        return clazz.cast(service)
    }
}
