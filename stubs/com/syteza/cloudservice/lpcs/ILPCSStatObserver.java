// Stands in for the sync-state observer binder interface of the vendor cloud service
// (com.syteza.cloudservice): state changes (the state is an ordinal of the app's LPCSStat), upload
// progress and the end of a sync run.
package com.syteza.cloudservice.lpcs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILPCSStatObserver extends IInterface {

    void onObserve(int arg1, Bundle data) throws RemoteException;

    void onStatChange(int state, Bundle data) throws RemoteException;

    void onSyncProgress(int total, int progress, Bundle data) throws RemoteException;

    void onSyncEnd(boolean success, String errorMsg, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements ILPCSStatObserver {
        private static final String DESCRIPTOR = "com.syteza.cloudservice.lpcs.ILPCSStatObserver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
