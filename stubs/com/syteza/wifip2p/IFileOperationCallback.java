// Stands in for the callback binder interface of the vendor device-link file service
// (com.syteza.wifip2p): connection state of the PC and file send status.
package com.syteza.wifip2p;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFileOperationCallback extends IInterface {

    void onConnectionStateChange(int status) throws RemoteException;

    void onSendFileStatus(int status, Bundle par) throws RemoteException;

    abstract class Stub extends Binder implements IFileOperationCallback {
        private static final String DESCRIPTOR = "com.syteza.wifip2p.IFileOperationCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
