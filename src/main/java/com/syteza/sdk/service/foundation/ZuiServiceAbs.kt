/*
 * Base for services that bind to one component. onInit stores the context and binds, and the
 * connection callback tracks the bound flag and hands the binder to the subclass's onConnect or
 * calls onDisconnect. getBindIntent names the target. onInit must run before exists or getContext,
 * since ctx is lateinit and throws until set.
 */
package com.syteza.sdk.service.foundation

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.syteza.tools.util.x.targetExist

abstract class ZuiServiceAbs : ZuiService {

    private lateinit var ctx: Context

    private var isServiceConnect = false

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i("LenovoOneSDK-Found", "service($name) connected")
            try {
                // Set before onConnect, so a RemoteException thrown there is only logged and
                // isBind still reports true.
                isServiceConnect = true
                onConnect(service)
            } catch (e: RemoteException) {
                Log.e("LenovoOneSDK-Found", "on connect error: $e")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i("LenovoOneSDK-Found", "service($name) disconnected")
            isServiceConnect = false
            onDisconnect()
        }
    }

    override fun onInit(context: Context) {
        Log.i("LenovoOneSDK-Found", "init service ${javaClass.simpleName}")
        this.ctx = context
        bind()
    }

    override fun exists(): Boolean {
        val intent = getBindIntent()
        return intent.targetExist(ctx)
    }

    override fun getContext(): Context = ctx

    private fun bind() {
        val intent = getBindIntent()
        // When the target component is absent no bind is attempted, so isBind stays false and
        // onConnect never runs.
        if (!intent.targetExist(ctx)) {
            Log.i("LenovoOneSDK-Found", "component not exists: ${intent.component}")
            return
        }
        try {
            // BIND_AUTO_CREATE starts the service if needed, and any exception here is logged
            // rather than thrown.
            ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            Log.i("LenovoOneSDK-Found", "start binding ${intent.component}")
        } catch (e: Exception) {
            Log.e("LenovoOneSDK-Found", "bind service(${intent.component}) error: $e")
        }
    }

    private fun unbind() {
        ctx.unbindService(serviceConnection)
        isServiceConnect = false
    }

    override fun isBind(): Boolean = isServiceConnect

}
