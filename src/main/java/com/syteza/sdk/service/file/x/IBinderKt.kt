/*
 * Turns a service-manager binder into a file-operation client by asking the manager for service
 * SERVICE_FILE and wrapping the returned binder, letting remote failures propagate as
 * RemoteException.
 */
@file:JvmName("IBinderKt")

package com.syteza.sdk.service.file.x

import android.os.IBinder
import android.os.RemoteException
import com.syteza.wifip2p.service.IFileOperation
import com.syteza.wifip2p.service.IServiceManager

private const val SERVICE_FILE = 1

@Throws(RemoteException::class)
fun IBinder.transferService(): IFileOperation {
    return IServiceManager.Stub.asInterface(this).getService(SERVICE_FILE).run {
        IFileOperation.Stub.asInterface(this)
    }
}
