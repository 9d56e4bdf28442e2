package com.syteza.sdk.service.foundation

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException

/**
 * A vendor system service the SDK binds to. ZuiServiceAbs does the binding; each service names
 * its target in getBindIntent() and takes the binder in onConnect().
 */
interface ZuiService {

    fun onInit(context: Context)

    fun exists(): Boolean

    fun getContext(): Context

    fun isBind(): Boolean

    fun getBindIntent(): Intent

    @Throws(RemoteException::class)
    fun onConnect(service: IBinder)

    fun onDisconnect()
}
