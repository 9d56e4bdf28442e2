/*
 * Relays pat gesture events from a remote service to local listeners. After binding, onConnect
 * wraps the binder and checkRemoteCallback keeps one shared stub registered remotely while any
 * listener exists, and adding or removing a listener reruns that check. Each remote callback is
 * passed on to every listener in the set.
 */
package com.syteza.sdk.service.patpat

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.syteza.cores.patpat.IPatPatPayCallback
import com.syteza.cores.patpat.IPatPatPayGesture
import com.syteza.sdk.service.foundation.ZuiServiceAbs
import java.util.concurrent.CopyOnWriteArraySet

class ZuiPatpatService : ZuiServiceAbs() {

    fun interface PatpatListener {
        fun onPatpat()
    }

    private var patpatService: IPatPatPayGesture? = null

    private var isRemoteCbRegister = false

    /**
     * Copy-on-write, so the binder thread can iterate while listeners are added or removed, and
     * adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<PatpatListener>()

    private val mPatPatPayCallback: IPatPatPayCallback = object : IPatPatPayCallback.Stub() {
        override fun patpatCallback() {
            for (listener in listeners) {
                listener.onPatpat()
            }
        }
    }

    override fun getBindIntent(): Intent {
        return Intent().setComponent(
            ComponentName(
                "com.syteza.cores",
                "com.syteza.cores.wus.service.PayGestureService"
            )
        )
    }

    override fun onConnect(service: IBinder) {
        patpatService = IPatPatPayGesture.Stub.asInterface(service)
        // Listeners added before the connection came up get the remote registration here.
        checkRemoteCallback()
    }

    override fun onDisconnect() {
        patpatService = null
        // A dropped connection means the registration is gone, and the next onConnect registers
        // again if listeners remain.
        isRemoteCbRegister = false
    }

    fun addListener(zuiGestureListener: PatpatListener) {
        Log.i("LenovoOneSDK-patpat", "gesture addListener")
        listeners.add(zuiGestureListener)
        checkRemoteCallback()
    }

    fun removeListener(zuiGestureListener: PatpatListener) {
        Log.i("LenovoOneSDK-patpat", "remove addListener")
        listeners.remove(zuiGestureListener)
        checkRemoteCallback()
    }

    // Registers the remote callback while listeners exist and unregisters it once none remain
    private fun checkRemoteCallback() {
        // Before the connection nothing remote is called, and registration waits for onConnect.
        if (patpatService == null) {
            isRemoteCbRegister = false
            return
        }
        if (listeners.isEmpty()) {
            try {
                patpatService?.unregisterPatPatSensorCallBack(mPatPatPayCallback)
                isRemoteCbRegister = false
            } catch (e: RemoteException) {
                Log.e("LenovoOneSDK-patpat", e.toString())
            }
        } else {
            try {
                // Runs on every add while listeners exist, so the same stub may be registered
                // repeatedly.
                patpatService?.registerPatPatSensorCallBack(mPatPatPayCallback)
                isRemoteCbRegister = true
            } catch (e: RemoteException) {
                Log.e("LenovoOneSDK-patpat", e.toString())
            }
        }
    }
}
