// Stand-in for the device's "pat" (back-tap) gesture service (com.syteza.cores PayGestureService),
// which the JVM host lacks: keeps the callbacks registered with it and calls each of them on pat().
// The start and tests map it for bindService.
package com.syteza.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.syteza.cores.patpat.IPatPatPayCallback;
import com.syteza.cores.patpat.IPatPatPayGesture;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PatGestureService extends Service {
    public static final ComponentName COMPONENT = new ComponentName("com.syteza.cores",
            "com.syteza.cores.wus.service.PayGestureService");

    private final Set<IPatPatPayCallback> mCallbacks = new CopyOnWriteArraySet<IPatPatPayCallback>();

    private final IPatPatPayGesture.Stub mBinder = new IPatPatPayGesture.Stub() {
        @Override
        public void registerPatPatSensorCallBack(IPatPatPayCallback callback) {
            mCallbacks.add(callback);
        }

        @Override
        public void unregisterPatPatSensorCallBack(IPatPatPayCallback callback) {
            mCallbacks.remove(callback);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The user pats the back of the device: every registered callback is called, on the caller's
     * thread (the device calls it on a binder thread).
     */
    public void pat() {
        for (IPatPatPayCallback callback : mCallbacks) {
            try {
                callback.patpatCallback();
            } catch (RemoteException e) {
                mCallbacks.remove(callback);
            }
        }
    }
}
