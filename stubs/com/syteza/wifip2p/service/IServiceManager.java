// Stands in for the binder interface of the vendor device-link service (com.syteza.wifip2p
// RemoteStatusService), which hands out the binders of its sub-services by number.
package com.syteza.wifip2p.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IServiceManager extends IInterface {

    IBinder getService(int type) throws RemoteException;

    abstract class Stub extends Binder implements IServiceManager {
        private static final String DESCRIPTOR = "com.syteza.wifip2p.service.IServiceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IServiceManager) ? (IServiceManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
