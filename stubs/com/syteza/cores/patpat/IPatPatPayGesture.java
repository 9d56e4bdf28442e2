// Stands in for the binder interface of the vendor "pat" (back-tap) gesture service
// (com.syteza.cores PayGestureService): callbacks registered here are told of each pat.
package com.syteza.cores.patpat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPatPatPayGesture extends IInterface {

    void registerPatPatSensorCallBack(IPatPatPayCallback callback) throws RemoteException;

    void unregisterPatPatSensorCallBack(IPatPatPayCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IPatPatPayGesture {
        private static final String DESCRIPTOR = "com.syteza.cores.patpat.IPatPatPayGesture";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPatPatPayGesture asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IPatPatPayGesture) ? (IPatPatPayGesture) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
