// Stands in for the callback binder interface of the vendor "pat" (back-tap) gesture service
// (com.syteza.cores PayGestureService): called once per pat.
package com.syteza.cores.patpat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPatPatPayCallback extends IInterface {

    void patpatCallback() throws RemoteException;

    abstract class Stub extends Binder implements IPatPatPayCallback {
        private static final String DESCRIPTOR = "com.syteza.cores.patpat.IPatPatPayCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
