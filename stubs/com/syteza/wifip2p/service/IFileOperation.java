// Stands in for the binder interface of the vendor device-link file service (sub-service 1 of
// com.syteza.wifip2p RemoteStatusService): sends files to the connected PC and reports its state.
package com.syteza.wifip2p.service;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.syteza.wifip2p.IFileOperationCallback;

import java.util.List;

public interface IFileOperation extends IInterface {

    void registerCallback(IFileOperationCallback callback) throws RemoteException;

    void sendFile(List<Uri> uris, Bundle options) throws RemoteException;

    Bundle getValue(String key) throws RemoteException;

    abstract class Stub extends Binder implements IFileOperation {
        private static final String DESCRIPTOR = "com.syteza.wifip2p.service.IFileOperation";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFileOperation asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IFileOperation) ? (IFileOperation) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
