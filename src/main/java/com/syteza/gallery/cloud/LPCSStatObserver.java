/*
 * Adapts binder callbacks from ILPCSStatObserver into abstract methods that subclasses implement.
 * The stub returned by getILPCSStatObserver receives each call, looks up this observer through a
 * WeakReference and drops the call when get() returns null. Otherwise it hands the arguments to a
 * private onInner method, which posts a Runnable to a main-looper Handler. Subclass callbacks
 * therefore run on the main thread in the order they were posted, with each Bundle passed through
 * as received.
 */
package com.syteza.gallery.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.syteza.cloudservice.lpcs.ILPCSStatObserver;

import java.lang.ref.WeakReference;

public abstract class LPCSStatObserver {

    private final InnerStatObserver innerStatObserver = new InnerStatObserver(
            this);

    public ILPCSStatObserver getILPCSStatObserver() {
        return innerStatObserver;
    }

    /**
     * Default handling routes the generic observe callback to onStatChange with the same int and
     * Bundle; subclasses may override it.
     */
    public void onObserve(int arg1, Bundle data) {
        onStatChange(arg1, data);
    }

    public abstract void onStatChange(int stat, Bundle data);

    public abstract void onSyncProgress(int total, int progress, Bundle data);

    public abstract void onSyncEnd(boolean succ, String errorMsg, Bundle data);

    private final class InnerStatObserver extends ILPCSStatObserver.Stub {
        /**
         * Weak link back to the outer observer; once it is cleared every callback becomes a no-op.
         */
        private WeakReference<LPCSStatObserver> mDispatcher;

        InnerStatObserver(LPCSStatObserver engineImpl) {
            mDispatcher = new WeakReference<LPCSStatObserver>(engineImpl);
        }

        @Override
        public void onObserve(int arg1, Bundle arg2) throws RemoteException {
            LPCSStatObserver l = mDispatcher.get();
            if (l != null) {
                l.onInnerObserve(arg1, arg2);
            }
        }

        @Override
        public void onStatChange(int stat, Bundle data) throws RemoteException {
            LPCSStatObserver l = mDispatcher.get();
            if (l != null) {
                l.onInnerStatChange(stat, data);
            }
        }

        @Override
        public void onSyncProgress(int total, int progress, Bundle data)
                throws RemoteException {

            LPCSStatObserver l = mDispatcher.get();
            if (l != null) {
                l.onInnerSyncProgress(total, progress, data);
            }
        }

        @Override
        public void onSyncEnd(boolean succ, String errorMsg, Bundle data)
                throws RemoteException {
            LPCSStatObserver l = mDispatcher.get();
            if (l != null) {
                l.onInnerSyncEnd(succ, errorMsg, data);
            }
        }

    }

    /**
     * Built on the main looper, so posting from any binder thread lands the work on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private void onInnerObserve(final int arg1, final Bundle data) {
        // The arguments are captured as finals so the posted Runnable sees the values of this
        // call.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                LPCSStatObserver.this.onObserve(arg1, data);
            }
        });

    }

    private void onInnerStatChange(final int stat, final Bundle data) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                LPCSStatObserver.this.onStatChange(stat, data);
            }
        });
    }

    private void onInnerSyncProgress(final int total, final int progress,
            final Bundle data) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                LPCSStatObserver.this.onSyncProgress(total, progress, data);
            }
        });
    }

    private void onInnerSyncEnd(final boolean succ, final String errorMsg,
            final Bundle data) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                LPCSStatObserver.this.onSyncEnd(succ, errorMsg, data);
            }
        });
    }
}
