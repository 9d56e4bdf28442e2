/*
 * Binds to a status service in another package and, once connected, gets the file-operation
 * interface and registers a callback on it. The callback keeps a connected flag from status codes
 * 0 and 1 and passes it to every registered listener. Transfer tasks are forwarded to that
 * interface, and remote-device data is requested only while bound and connected. The settings
 * reader is created in onInit, so getConfig must not be called before onInit.
 */
package com.syteza.sdk.service.file

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import com.syteza.sdk.service.file.model.Remote
import com.syteza.sdk.service.file.task.TransferFileTask
import com.syteza.sdk.service.file.task.TransferTask
import com.syteza.sdk.service.file.x.transferService
import com.syteza.sdk.service.foundation.ZuiServiceAbs
import com.syteza.wifip2p.IFileOperationCallback
import com.syteza.wifip2p.service.IFileOperation

import java.util.concurrent.CopyOnWriteArraySet

class ZuiTransferService : ZuiServiceAbs() {
    private var transferService: IFileOperation? = null;
    @Volatile
    private var isLenovoOneConnect = false //是否连接Lenovo One
    /**
     * A copy-on-write set lets the callback iterate while listeners are added or removed on other
     * threads.
     */
    private val connectionListenerSet: CopyOnWriteArraySet<ConnectionListener> = CopyOnWriteArraySet();
    private lateinit var settingsConfig: SettingsConfig;
    interface ConnectionListener {
        /**
         * 连接状态变化
         * @param isConnect true: 连接 ｜ false: 断开
         */
        fun onConnectionChange(isConnect: Boolean);
    }

    private val mLenovoOneOperationCb = object : IFileOperationCallback.Stub() {
        override fun onConnectionStateChange(status: Int) {
            Log.i("LenovoOneSDK-File", "onConnectionStateChange $status")
            // Any other status leaves the flag unchanged, but listeners are still notified with
            // the current value.
            when (status) {
                0 -> isLenovoOneConnect = false
                1 -> isLenovoOneConnect = true
            }
            connectionListenerSet.forEach { l ->
                l.onConnectionChange(isLenovoOneConnect)
            }
        }

        override fun onSendFileStatus(status: Int, par: Bundle) {

        }

    };

    override fun onInit(ctx: Context) {
        super.onInit(ctx);
        this.settingsConfig = SettingsConfig(ctx.contentResolver)
    }

    override fun getBindIntent(): Intent {
        return Intent().setComponent(
            ComponentName(
                "com.syteza.wifip2p", "com.syteza.wifip2p.RemoteStatusService"
            )
        )
    }

    override fun onConnect(service: IBinder) {
        transferService = service.transferService()

        // The safe call means a null interface registers no callback, so the connection flag keeps
        // its last value.
        transferService?.registerCallback(mLenovoOneOperationCb)
    }

    override fun onDisconnect() {
        // The connection flag is not reset here.
        transferService = null
    }

    fun submit(request: TransferTask) {
        when (request) {
            is TransferFileTask -> submit(request)

            else -> {
                Log.e("LenovoOneSDK-File", "unknown request ${request::class.java.simpleName}")
            }
        }
    }

    /**
     * While no interface is held, the task is dropped without any error.
     */
    private fun submit(request: TransferFileTask) = transferService?.sendFile(request.uris, request.toBundle())

    /**
     * 获取关联终端信息
     * @return 关联终端数据
     */
    fun getRemote(): Remote {
        return if (isBind() && isLenovoOneConnect) {
            val remote = transferService?.getValue("remote") ?: null
            // The flag is read again and may have changed on the callback thread since the check
            // above.
            Remote.fromBundle(if (isLenovoOneConnect) Remote.CONNECTION_CONNECT else Remote.CONNECTION_DISCONNECT, remote)
        } else {
            Log.w("LenovoOneSDK-File", "service bind: ${isBind()}, lenovo one connection: $isLenovoOneConnect")
            Remote.default()
        }
    }

    /**
     * 获取配置
     */
    fun getConfig(): SettingsConfig {
        return this.settingsConfig;
    }


    /**
     * 添加连接状态变化监听
     * @param connectionListener
     */
    fun addConnectionListener(connectionListener: ConnectionListener) {
        if (!connectionListenerSet.contains(connectionListener)) {
            connectionListenerSet.add(connectionListener);
            // A newly added listener is told the current state at once, and a listener already in
            // the set is neither added nor notified again.
            connectionListener.onConnectionChange(isLenovoOneConnect)
            Log.i("LenovoOneSDK-File", "addConnectionListener listener added and invoked");
        } else {
            Log.i("LenovoOneSDK-File", "addConnectionListener listener already added do nothing");

        }
    }


    /**
     * 移除连接状态监听
     * @param connectionListener
     */
    fun removeConnectionListener(connectionListener: ConnectionListener) {
        if (connectionListenerSet.contains(connectionListener)) {
            connectionListenerSet.remove(connectionListener);
            Log.i("LenovoOneSDK-File", "addConnectionListener listener removed");
        } else {
            Log.i("LenovoOneSDK-File", "addConnectionListener not add yet");
        }
    }

}
