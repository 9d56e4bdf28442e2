/*
 * Wraps a remote ILPCSManager binder for cloud photo sync: login, toggles, album and photo
 * operations, and sync-state listeners. Every public call first checks isBinded and, when unbound,
 * returns a default (false, -1, or true for the WLAN-only toggle) or does nothing.
 * RemoteExceptions are printed and swallowed. Listeners sit in a WeakHashMap used as a set of weak
 * keys. The first registration subscribes observeSync to the service, and removing the last one
 * unsubscribes it. observeSync turns service callbacks into SYNC_STATE_* codes for the listeners,
 * and the notifyDownloadThumbnail* methods push app-side thumbnail progress through the same
 * channel. setIBinder must run before the first registerSyncListener, or the subscription is
 * skipped.
 */
package com.syteza.gallery.cloud;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.syteza.cloudservice.lpcs.ILPCSManager;
import com.syteza.cloudservice.lpcs.ILPCSResultCallback;
import com.syteza.cloudservice.lpcs.ILPCSStatObserver;
import com.syteza.cloudservice.lpcs.LPCSResult;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.app.GalleryAppImpl;
import com.syteza.gallery.util.DeviceTypeUtils;

import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

public class CloudManager {

    public static final int SYNC_STATE_INIT = 0; /* 初始化 */
    public static final int SYNC_STATE_LOGINED_BUT_AUTO_SYNC_OFF = 1;
    public static final int SYNC_STATE_LOGINED_BUT_NO_SPACE = 2;
    public static final int SYNC_STATE_LOGINED_BUT_NO_NETWORK = 3;
    public static final int SYNC_STATE_LOGINED = 4; /**登录了，且有空间，有网络*/
    /**
     * Codes 5 to 7 come only from the notifyDownloadThumbnail* methods. The observer sends 9 from
     * onSyncProgress and 10 from onSyncEnd, plus 0 to 4 through getLocalizedState.
     */
    public static final int SYNC_STATE_START_DOWNLOAD_THUMBNAIL = 5;
    public static final int SYNC_STATE_DOWNLOADING_THUMBNAIL = 6;
    public static final int SYNC_STATE_DOWNLOAD_THUMBNAIL_FINISH = 7;
    public static final int SYNC_STATE_START_SYNC = 8;
    public static final int SYNC_STATE_UPLOADING_LOCAL_FILE = 9;
    public static final int SYNC_STATE_UPLOAD_LOCAL_FILE_FINISH = 10;  /*上传完成*/
    public static final int SYNC_STATE_DOWNLOADING_ORIGIN_FILE = 11;
    public static final int SYNC_STATE_DOWNLOAD_ORIGIN_FILE_FINISH = 12;

    private static final String TAG = "CloudManager";

    /**
     * Each URI is picked once, when the class is initialised, according to
     * CloudUtils.isOldCloudServiceExist(). A later change in that result does not update these
     * fields.
     */
    public static Uri DEFAULT_CLOUD_MEDIA_URI = Uri.parse(CloudUtils.isOldCloudServiceExist() ? "content://com.syteza.cloudservice.CloudAlbum/media" : "content://com.lenovo.leos.cloud.sync.CloudAlbum/media");
    public static Uri DEFAULT_CLOUD_ALBUM_URI = Uri.parse(CloudUtils.isOldCloudServiceExist() ? "content://com.syteza.cloudservice.CloudAlbum/album" : "content://com.lenovo.leos.cloud.sync.CloudAlbum/album");
    public static Uri CLOUD_TRASH_URI = Uri.parse(CloudUtils.isOldCloudServiceExist() ? "content://com.syteza.cloudservice.CloudAlbum/recycle/media" : "content://com.lenovo.leos.cloud.sync.CloudAlbum/recycle/media");
    /**
     * Keys into the Bundle passed to SyncStatListener.onSyncStatChanged.
     */
    public static String BUNDLE_KEY_PROGRESS = "progress";
    public static String BUNDLE_KEY_TOTAL = "total";
    public static String BUNDLE_KEY_IS_SUSPENDED = "is_suspended";

    private ILPCSManager iBinder = null;
    /**
     * Values are always null, so the map serves as a weak set. Listeners must not register or
     * unregister from inside onSyncStatChanged, because every dispatch loop walks the key-set
     * iterator, which is fail-fast.
     */
    private WeakHashMap<SyncStatListener, Object> mListeners = new WeakHashMap<SyncStatListener, Object>();
    private GalleryApp mApplication;

    public CloudManager(GalleryApp application) {
        mApplication = application;
    }

    /**
     * Sends state 5 with a null bundle.
     */
    public void notifyDownloadThumbnailStart() {
        Iterator<SyncStatListener> it = mListeners.keySet().iterator();
        while (it.hasNext()) {
            SyncStatListener listener = it.next();
            listener.onSyncStatChanged("sync stat changed:" + "  " + " Download Thumbnail Start", SYNC_STATE_START_DOWNLOAD_THUMBNAIL, null);
        }
    }

    /**
     * Example: progress 3 and total 10 reach each listener as state 6 with progress=3 and total=10
     * in the bundle.
     */
    public void notifyDownloadThumbnailProgress(int progress, int total) {
        Bundle data = new Bundle();
        data.putInt(BUNDLE_KEY_PROGRESS, progress);
        data.putInt(BUNDLE_KEY_TOTAL, total);
        Iterator<SyncStatListener> it = mListeners.keySet().iterator();
        while (it.hasNext()) {
            SyncStatListener listener = it.next();
            listener.onSyncStatChanged("sync stat changed:" + "  " + " Download Thumbnail Progress:" + progress, SYNC_STATE_DOWNLOADING_THUMBNAIL, data);
        }

    }

    /**
     * Sends state 7; the bundle carries isSuspended under BUNDLE_KEY_IS_SUSPENDED.
     */
    public void notifyDownloadThumbnailFinish(boolean isSuspended) {
        Bundle data = new Bundle();
        data.putBoolean(BUNDLE_KEY_IS_SUSPENDED, isSuspended);
        Iterator<SyncStatListener> it = mListeners.keySet().iterator();
        while (it.hasNext()) {
            SyncStatListener listener = it.next();
            listener.onSyncStatChanged("sync stat changed:" + "  " + " Download Thumbnail Finish isSuspended:" + isSuspended, SYNC_STATE_DOWNLOAD_THUMBNAIL_FINISH, data);
        }

    }

    /**
     * asInterface wraps the service binder, and a null binder leaves iBinder null, so isBinded
     * turns false.
     */
    public void setIBinder(IBinder binder) {
        iBinder = ILPCSManager.Stub.asInterface(binder);
    }

    public ILPCSManager getiBinder() {
        return iBinder;
    }

    public boolean isBinded() {
        return iBinder != null;
    }

    /**
     * Subscribes to the service only when the map goes from empty to non-empty. Registering the
     * same listener twice leaves a single entry.
     */
    public void registerSyncListener(SyncStatListener listener) {
        if (mListeners.size() == 0) {
            registerStatChange();
        }
        mListeners.put(listener, null);
    }

    /**
     * Unsubscribes once the map is empty, even if the listener was never registered.
     */
    public void unregisterSyncListener(SyncStatListener listener) {
        mListeners.remove(listener);
        if (mListeners.size() == 0) {
            unRegisterStatChange();
        }
    }

    /**
     * False when unbound or when the remote call fails.
     */
    public boolean isLogin() {
        if (isBinded()) {
            try {
                return iBinder.hasLogin();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * successRunnable runs only on a successful result, on whichever thread delivers the binder
     * callback, which need not be the main thread.
     */
    public void login(final Runnable successRunnable) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.login(new ILPCSResultCallback.Stub() {

                @Override
                public void onResult(LPCSResult result) throws RemoteException {
                    if (result.isSuccess()) {
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same value as isAutoSyncOn.
     */
    public boolean isAutoSyncAllowed() {
        if (!isAutoSyncOn()) {
            return false;
        }
        return true;
    }

    /**
     * Checks in order: auto sync must be on. With WLAN-only on, Wi-Fi is required. With it off,
     * Wi-Fi or mobile data is enough. Example: auto sync on, WLAN-only on, only mobile data
     * connected gives false.
     */
    public boolean isDownloadAutoSyncAllowed() {
        if (!isAutoSyncOn()) {
            return false;
        }
        if (isWlanOnlyOn() && !CloudUtils.isWifiConnectivity(mApplication.getAndroidContext())) {
            Log.e(TAG, "isAutoSyncAllowed: -------1------");
            return false;
        }
        if (!isWlanOnlyOn() && !CloudUtils.isWifiConnectivity(mApplication.getAndroidContext()) && !CloudUtils.isMobileConnectivity(mApplication.getAndroidContext())) {
            Log.e(TAG, "isAutoSyncAllowed: -------2------");
            return false;
        }
        return true;
    }

    /**
     * Catches every Exception, not only RemoteException, and then reports false.
     */
    public boolean isAutoSyncOn() {
        if (isBinded()) {
            try {
                return iBinder.getToggleAutoSync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void setAutoSync(boolean isOn) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.setToggleAutoSync(isOn);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true when unbound, on a Wi-Fi-only device, or when the remote call fails. In
     * those cases isDownloadAutoSyncAllowed requires Wi-Fi.
     */
    public boolean isWlanOnlyOn() {
        if (!isBinded()) {
            return true;
        }
        if (DeviceTypeUtils.isWifiDevicie()) {
            return true;
        }
        try {
            return iBinder.getToggleWlanOnly();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void setWlanOnly(boolean isWlanOnly) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.setToggleWlanOnly(isWlanOnly);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every failure path returns false, and an UnsupportedOperationException is dropped without
     * printing.
     */
    public boolean isAlbumAutoSync(String id) {
        if (isBinded()) {
            try {
                return iBinder.getToggleAlbumAutoSync(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return false;
    }

    public void setAlbumAutoSync(String id, String albumName, boolean enableAutoSync) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.setToggleAlbumAutoSync(id, albumName, enableAutoSync);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Wi-Fi selects the larger thumbnail type and anything else the smaller one, sent as the enum
     * ordinal. Connectivity is read before the binding check. Returns -1 when unbound or when the
     * remote call fails.
     */
    public int getNeedDownloadThumbnailCount() {
        boolean useLarge = CloudUtils.isWifiConnectivity(GalleryAppImpl.getContext());
        if (!isBinded()) {
            return -1;
        }
        try {
            final ThumbnailType type = useLarge ? ThumbnailType.LARGER_THUMBNAIL : ThumbnailType.SMALLER_THUMBNAIL;
            return iBinder.getNeedDownLoadThumbnailFileCount(type.ordinal());
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void showPurchasingPage() {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.showPurchasingPage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when logged in with auto sync on; otherwise nothing is sent and runnable never
     * runs. Once sent, runnable runs whether removal succeeded or not.
     */
    public void deleteCloudImage(List<String> images, final Runnable runnable) {
        if (!isBinded()) {
            return;
        }
        if (isLogin() && isAutoSyncOn()) {
            try {
                iBinder.removePhoto(images, new ILPCSResultCallback.Stub() {
                    @Override
                    public void onResult(LPCSResult result)
                            throws RemoteException {
                        com.syteza.gallery.util.Log.e(TAG, "removePhoto result:" + result.isSuccess());
                        com.syteza.gallery.util.Log.e("dev", "removePhoto result:" + result.isSuccess());
                        if (runnable != null) {
                            runnable.run();
                        }

                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * runnable runs after any result, success or failure.
     */
    public void fetchCloudAlbums(final Runnable runnable) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.fetchCloudAlbums(new ILPCSResultCallback.Stub() {
                @Override
                public void onResult(LPCSResult result) throws RemoteException {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * As with fetchCloudAlbums, runnable runs on any result.
     */
    public void fetchCloudMedias(final Runnable runnable) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.fetchMediaStore(new ILPCSResultCallback.Stub() {
                @Override
                public void onResult(LPCSResult result) throws RemoteException {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * successRunnable runs only when the service reports success.
     */
    public void createCloudAlbum(String albumName, final Runnable successRunnable) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.addCloudAlbum(albumName, "", new ILPCSResultCallback.Stub() {
                @Override
                public void onResult(LPCSResult result) throws RemoteException {
                    if (result.isSuccess()) {
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }

                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * albumId must be decimal integer text once login and auto sync hold, since parseInt is
     * reached only then and throws otherwise. Example: "-1" is skipped and "42" is sent for
     * removal.
     */
    public void deleteCloudAlbum(final String albumId, final Runnable successRunnable) {
        if (!isBinded()) {
            return;
        }
        if (TextUtils.isEmpty(albumId)) {
            return;
        }
        if (isLogin() && isAutoSyncOn() && Integer.parseInt(albumId) >= 0) {
            try {
                iBinder.removeCloudAlbum(albumId, new ILPCSResultCallback.Stub() {
                    @Override
                    public void onResult(LPCSResult result) throws RemoteException {
                        if (result.isSuccess()) {
                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A synchronous call with no result callback. An UnsupportedOperationException whose message
     * is exactly "space unavailable" runs onNoSpace, and an IllegalArgumentException runs onError.
     * A RemoteException runs neither.
     */
    public void downloadOriginal(long id, final Runnable onError, final Runnable onNoSpace) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.downloadPhoto(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            if ("space unavailable".equals(e.getMessage())) {
                if (onNoSpace != null) {
                    onNoSpace.run();
                }
            } else {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (onError != null) {
                onError.run();
            }
        }
    }

    /**
     * On failure with the no-space code, the service's error message is shown through the
     * backup-space error activity. Other failures are only logged.
     */
    public void copyCloudImages(final List<String> images, final String albumPathName) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.copy(images, albumPathName, new ILPCSResultCallback.Stub() {
                @Override
                public void onResult(LPCSResult result) throws RemoteException {
                    com.syteza.gallery.util.Log.d(TAG, "copyCloudImages result:" + result);
                    if (!result.isSuccess()) {
                        final String errorCode = result.getErrCode();
                        // "11" is the service's no-space error code
                        if ("11".equals(errorCode)) {
                            String errMsg = result.getErrMsg();
                            com.syteza.gallery.util.Log.e(TAG, "copyCloudImages errorCode: ResultCode.RESULT_ERROR_NO_SPACE, errMsg:" + errMsg);
                            CloudUtils.startBackupSpaceErrorActivity(mApplication.getAndroidContext(), errMsg);
                        }
                    }

                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is only logged, so callers get no success or failure signal.
     */
    public void cutCloudImages(final List<String> images, final String albumPathName) {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.cut(images, albumPathName, new ILPCSResultCallback.Stub() {
                @Override
                public void onResult(LPCSResult result) throws RemoteException {
                    com.syteza.gallery.util.Log.d(TAG, "cutCloudImages result:" + result);
                }

            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles results the same way as copyCloudImages: only the no-space failure opens the error
     * activity.
     */
    public void tryForceSync() {
        if (!isBinded()) {
            return;
        }
        try {
            iBinder.trySync(new ILPCSResultCallback.Stub() {
                @Override
                public void onResult(LPCSResult result) throws RemoteException {
                    com.syteza.gallery.util.Log.d(TAG, "tryForceSync result:" + result);
                    if (!result.isSuccess()) {
                        final String errorCode = result.getErrCode();
                        // "11" is the service's no-space error code
                        if ("11".equals(errorCode)) {
                            String errMsg = result.getErrMsg();
                            com.syteza.gallery.util.Log.e(TAG, "tryForceSync errorCode: ResultCode.RESULT_ERROR_NO_SPACE, errMsg:" + errMsg);
                            CloudUtils.startBackupSpaceErrorActivity(mApplication.getAndroidContext(), errMsg);
                        }
                    }

                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * When unbound, nothing is subscribed and no retry happens until the listener count falls to
     * zero and rises again.
     */
    private void registerStatChange() {
        if (iBinder != null) {
            try {
                iBinder.observeSyncStat(observeSync);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void unRegisterStatChange() {
        if (iBinder != null) {
            try {
                iBinder.forgetSyncStat(observeSync);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The object returned by getILPCSStatObserver is the one passed to both observeSyncStat and
     * forgetSyncStat, so the unsubscription matches the subscription.
     */
    private ILPCSStatObserver observeSync = new LPCSStatObserver() {
        // Only task type 0 is forwarded, as state 9, with a fresh bundle. Example: currentProgress
        // 4 and key_total_task 20 reach listeners as progress=4 and total=20. prevProgress is
        // ignored.
        public void onSyncProgress(int prevProgress, int currentProgress, Bundle data) {
            final int taskType = data.getInt("key_task_task_type");
            final String uuid = data.getString("key_uuid");
            final String result = data.getString("key_task_result");
            final int totalCount = data.getInt("key_total_task");
            if (taskType == 0) {
                Bundle data1 = new Bundle();
                data1.putInt(BUNDLE_KEY_PROGRESS, currentProgress);
                data1.putInt(BUNDLE_KEY_TOTAL, totalCount);
                Iterator<SyncStatListener> it = mListeners.keySet().iterator();
                while (it.hasNext()) {
                    SyncStatListener listener = it.next();
                    listener.onSyncStatChanged("sync progress totalcount:" + totalCount + "  " + "progress:" + currentProgress + (taskType == 0 ? "上传" : "下载") + " uuid:" + uuid + " result:" + result, SYNC_STATE_UPLOADING_LOCAL_FILE, data1);
                }
            }
        }

        ;

        // Only task type 0 is forwarded, as state 10, and listeners receive the service's own
        // bundle unchanged.
        public void onSyncEnd(boolean success, String message, Bundle data) {
            final int taskType = data.getInt("key_task_task_type");
            final int successCount = data.getInt("key_success_task");
            final int failedCount = data.getInt("key_failed_task");
            final int totalCount = data.getInt("key_total_task");
            if (taskType == 0) {
                Iterator<SyncStatListener> it = mListeners.keySet().iterator();
                while (it.hasNext()) {
                    SyncStatListener listener = it.next();
                    listener.onSyncStatChanged("sync sync end success:  " + success + "   msg:" + message + (taskType == 0 ? "上传" : "下载") + "success:" + successCount + " failed:" + failedCount
                            + "  total:" + totalCount, SYNC_STATE_UPLOAD_LOCAL_FILE_FINISH, data);

                }
            }
        }

        ;

        // STATE_SYNCING maps to 8 and is dropped here. Any state getLocalizedState does not map
        // goes out as 0, always with a null bundle.
        public void onStatChange(int state, Bundle data) {
            int localState = getLocalizedState(state);
            if (localState == SYNC_STATE_START_SYNC) {
                return;
            }
            Iterator<SyncStatListener> it = mListeners.keySet().iterator();
            while (it.hasNext()) {
                SyncStatListener listener = it.next();
                listener.onSyncStatChanged("sync stat changed:" + "  " + LPCSStat.value(state), localState, null);
            }
        }

        ;

    }.getILPCSStatObserver();

    /**
     * Compares the raw int with LPCSStat ordinals, so it depends on that enum's declaration order
     * matching the service's numbering. Example: a state equal to STATE_NO_SPACE.ordinal() yields
     * 2.
     */
    private static int getLocalizedState(int state) {
        if (state == LPCSStat.STATE_NET_BROKEN.ordinal()) {
            return SYNC_STATE_LOGINED_BUT_NO_NETWORK;
        } else if (state == LPCSStat.STATE_LOGINED.ordinal()) {
            return SYNC_STATE_LOGINED;
        } else if (state == LPCSStat.STATE_AUTO_SYNC_CLOSE.ordinal()) {
            return SYNC_STATE_LOGINED_BUT_AUTO_SYNC_OFF;
        } else if (state == LPCSStat.STATE_SYNCING.ordinal()) {
            return SYNC_STATE_START_SYNC;
        } else if (state == LPCSStat.STATE_NO_SPACE.ordinal()) {
            return SYNC_STATE_LOGINED_BUT_NO_SPACE;
        }
        return SYNC_STATE_INIT;
    }


    /**
     * state is one of the SYNC_STATE_* codes. The bundle is null for 5 and for states from
     * onStatChange, holds progress and total for 9, and is the service's raw bundle for 10.
     */
    public interface SyncStatListener {
        /**
         * @param msg
         * @param state  6 downloading 7 finished
         * @param bundle if state==6, bundle contains two int parameters  : progress and total : can get these by BUNDLE_KEY_PROGRESS and BUNDLE_KEY_TOTAL ,
         *               if state==7, bundle contains a boolean parameter , which is true if cancelled : get by key  BUNDLE_KEY_IS_SUSPENDED
         */
        public void onSyncStatChanged(String msg, int state, Bundle bundle);
    }
}
