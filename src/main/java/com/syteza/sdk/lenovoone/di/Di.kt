/*
 * Builds the SDK's Kodein container from values held in LenovoOneManager's companion, so
 * LenovoOneManager.init must set them before sdkKodein is first touched, or the lateinit reads
 * throw.
 */
package com.syteza.sdk.lenovoone.di

import android.content.Context

import com.syteza.sdk.lenovoone.manager.LenovoOneManager
import com.syteza.sdk.lenovoone.manager.impl.LenovoOneManagerImpl
import com.syteza.sdk.lenovoone.manager.impl.LenovoOneManagerMock
import com.syteza.sdk.lenovoone.util.LenovoOneUtil
import com.syteza.sdk.service.foundation.ZuiService

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

val sdkKodein = Kodein {
    bind<Context>() with instance(LenovoOneManager.getContext())
    bind<List<ZuiService>>() with instance(LenovoOneManager.getServiceList())
    // The feature check runs once, on first retrieval, and the chosen manager is kept for later
    // lookups.
    bind<LenovoOneManager>() with singleton {
        // Fall back to a mock when the device lacks the feature
        if (LenovoOneUtil.isFeatureExist(instance())) {
            LenovoOneManagerImpl(instance(), instance())
        } else {
            LenovoOneManagerMock()
        }
    }
}
