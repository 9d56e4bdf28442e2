// Stands in for the result callback binder interface of the vendor cloud service
// (com.syteza.cloudservice): the service hands each request's result back through onResult.
package com.syteza.cloudservice.lpcs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILPCSResultCallback extends IInterface {

    void onResult(LPCSResult result) throws RemoteException;

    abstract class Stub extends Binder implements ILPCSResultCallback {
        private static final String DESCRIPTOR = "com.syteza.cloudservice.lpcs.ILPCSResultCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
