/*
 * Declares the SDK manager contract, whose companion keeps the application context and the service
 * list that the container binds. init stores these first and then resolves the singleton manager.
 */
package com.syteza.sdk.lenovoone.manager

import android.content.Context

import com.syteza.sdk.lenovoone.di.sdkKodein
import com.syteza.sdk.service.file.ZuiTransferService
import com.syteza.sdk.service.foundation.ZuiService
import com.syteza.sdk.service.patpat.ZuiPatpatService

import java.lang.ref.WeakReference

import org.kodein.di.generic.instance

interface LenovoOneManager {
    companion object {
        private lateinit var weakCtx: WeakReference<Context>
        /**
         * Throws if init has not run or the referenced context has been collected.
         */
        fun getContext() = weakCtx.get()!!

        private lateinit var services: List<ZuiService>
        fun getServiceList() = services

        @JvmStatic
        fun init(context: Context) {
            weakCtx = WeakReference(context.applicationContext)
            services = listOf(ZuiPatpatService(), ZuiTransferService())
            // Resolving here builds the container and makes the feature check while the context
            // and services are set.
            instance()
        }

        @JvmStatic
        fun instance(): LenovoOneManager {
            val lenovoOneManager: LenovoOneManager by sdkKodein.instance()
            return lenovoOneManager
        }
    }

    fun <T : ZuiService?> service(clazz: Class<T>): T?
}
