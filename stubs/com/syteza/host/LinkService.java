// Stand-in for the device's link service (com.syteza.wifip2p RemoteStatusService), which the JVM
// host lacks: its binder hands out the file service (number 1), which tells the callbacks
// registered with it whether a PC is connected, gives the PC's name, and records each file it is
// sent. The start and tests map it for bindService and connect a PC with connectPc.
package com.syteza.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.syteza.wifip2p.IFileOperationCallback;
import com.syteza.wifip2p.service.IFileOperation;
import com.syteza.wifip2p.service.IServiceManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class LinkService extends Service {
    public static final ComponentName COMPONENT = new ComponentName("com.syteza.wifip2p",
            "com.syteza.wifip2p.RemoteStatusService");
    private static final int SERVICE_FILE = 1;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 1;

    /**
     * One file sent to the PC, with the options (notification style, transfer way, action) it was
     * sent with.
     */
    public static final class Task {
        public final Uri uri;
        public final Bundle options;

        Task(Uri uri, Bundle options) {
            this.uri = uri;
            this.options = options;
        }
    }

    private final List<Task> mTasks = new CopyOnWriteArrayList<Task>();
    private final Set<IFileOperationCallback> mCallbacks =
            new CopyOnWriteArraySet<IFileOperationCallback>();
    // the connected PC's name, null while none is connected
    private volatile String mPcName;

    private final IFileOperation.Stub mFileOperation = new IFileOperation.Stub() {
        @Override
        public void registerCallback(IFileOperationCallback callback) throws RemoteException {
            mCallbacks.add(callback);
            callback.onConnectionStateChange(mPcName == null ? STATE_DISCONNECTED : STATE_CONNECTED);
        }

        @Override
        public void sendFile(List<Uri> uris, Bundle options) {
            for (Uri uri : uris) {
                mTasks.add(new Task(uri, new Bundle(options)));
            }
        }

        @Override
        public Bundle getValue(String key) {
            String name = mPcName;
            if (!"remote".equals(key) || name == null) return null;
            Bundle remote = new Bundle();
            remote.putString("name", name);
            return remote;
        }
    };

    private final IServiceManager.Stub mServiceManager = new IServiceManager.Stub() {
        @Override
        public IBinder getService(int type) {
            return type == SERVICE_FILE ? mFileOperation : null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceManager;
    }

    /**
     * A PC with this name connects (null: the PC disconnects); the registered callbacks are told.
     */
    public void connectPc(String name) {
        mPcName = name;
        for (IFileOperationCallback callback : mCallbacks) {
            try {
                callback.onConnectionStateChange(name == null ? STATE_DISCONNECTED : STATE_CONNECTED);
            } catch (RemoteException e) {
                mCallbacks.remove(callback);
            }
        }
    }

    /**
     * The files sent so far, oldest first.
     */
    public List<Task> getTasks() {
        return mTasks;
    }
}
