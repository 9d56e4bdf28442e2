// Stands in for the vendor cloud service (com.syteza.cloudservice.album.CloudAlbumService, in the
// package com.syteza.cloudservice or com.lenovo.leos.cloud.sync) that the app binds for its
// ILPCSManager. It works on the local CloudAlbumStore: sign-in of its one local account (signed
// out unless the system property cloud.signedin is true when the service is created, or login()
// or a test signs it in), the sync switches, cloud albums and photos, uploads of the auto-synced
// albums' local folders (trySync), the recycle bin and the quota. Every request runs on the
// caller's thread and its result reaches the callback before the call returns, passed through a
// Parcel as a binder would (so LPCSResult.getResult() sees the payload). Sync states go to the
// observers as LPCSStat ordinals.
package com.syteza.cloudservice.album;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.syteza.cloudservice.lpcs.ILPCSManager;
import com.syteza.cloudservice.lpcs.ILPCSResultCallback;
import com.syteza.cloudservice.lpcs.ILPCSStatObserver;
import com.syteza.cloudservice.lpcs.LPCSCloudAlbums;
import com.syteza.cloudservice.lpcs.LPCSMediaStore;
import com.syteza.cloudservice.lpcs.LPCSPhotoDetail;
import com.syteza.cloudservice.lpcs.LPCSResult;
import com.syteza.cloudservice.lpcs.LPCSTrashBin;
import com.syteza.cloudservice.sync.dao.CloudAlbumContract.ImageColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudAlbumService extends Service {
    private static final String TAG = "CloudAlbumService";
    public static final String PROP_SIGNED_IN = "cloud.signedin";

    // the app's LPCSStat ordinals
    private static final int STAT_INIT = 0;
    private static final int STAT_LOGINED = 1;
    private static final int STAT_AUTO_SYNC_CLOSE = 2;
    private static final int STAT_SYNCING = 3;
    private static final int STAT_NO_SPACE = 4;
    // error codes: no space (the message then holds the bytes required), not signed in or
    // auto sync off, bad argument
    private static final String ERR_NO_SPACE = "11";
    private static final String ERR_NOT_ALLOWED = "-1";
    private static final String ERR_BAD_ARGUMENT = "-2";
    // the task type of uploads in the progress and end bundles
    private static final int TASK_TYPE_UPLOAD = 0;

    private CloudAlbumStore mStore;
    private final List<ILPCSStatObserver> mObservers = new CopyOnWriteArrayList<ILPCSStatObserver>();
    // the last upload found too little space
    private volatile boolean mNoSpace;

    @Override
    public void onCreate() {
        super.onCreate();
        mStore = CloudAlbumStore.get(this);
        if (Boolean.getBoolean(PROP_SIGNED_IN)) {
            mStore.setSignedIn(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static LPCSResult result(LPCSResult result, boolean success, String errCode, String errMsg) {
        result.setSuccess(success);
        if (errCode != null) result.setErrCode(errCode);
        if (errMsg != null) result.setErrMsg(errMsg);
        return result;
    }

    private static LPCSResult ok() {
        return result(new LPCSResult(), true, null, null);
    }

    private static LPCSResult error(String errCode, String errMsg) {
        return result(new LPCSResult(), false, errCode, errMsg);
    }

    /**
     * Hands the result over through a Parcel, so the callback gets a plain LPCSResult carrying
     * the subclass's payload in extra.
     */
    private static void deliver(ILPCSResultCallback callback, LPCSResult result) throws RemoteException {
        if (callback == null) return;
        Parcel parcel = Parcel.obtain();
        LPCSResult received;
        try {
            result.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            received = LPCSResult.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
        callback.onResult(received);
    }

    /**
     * A decimal id, or -1.
     */
    private static long parseId(String id) {
        try {
            return id == null ? -1 : Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<Long> toIds(List<String> ids) {
        List<Long> result = new ArrayList<Long>();
        if (ids == null) return result;
        for (String id : ids) {
            long value = parseId(id);
            if (value >= 0) result.add(value);
        }
        return result;
    }

    private boolean isAutoSyncOn() {
        return mStore.isSignedIn() && mStore.getFlag(CloudAlbumStore.KEY_AUTO_SYNC, false);
    }

    private int currentState() {
        if (!mStore.isSignedIn()) return STAT_INIT;
        if (!isAutoSyncOn()) return STAT_AUTO_SYNC_CLOSE;
        if (mNoSpace || mStore.getFreeSpace() <= 0) return STAT_NO_SPACE;
        return STAT_LOGINED;
    }

    private void notifyState(int state) {
        for (ILPCSStatObserver observer : mObservers) {
            try {
                observer.onStatChange(state, new Bundle());
            } catch (RemoteException e) {
                mObservers.remove(observer);
            }
        }
    }

    private void notifyUploadProgress(int total, int done, long id) {
        Bundle data = new Bundle();
        data.putInt("key_task_task_type", TASK_TYPE_UPLOAD);
        data.putString("key_uuid", String.valueOf(id));
        data.putString("key_task_result", id > 0 ? "success" : "failed");
        data.putInt("key_total_task", total);
        for (ILPCSStatObserver observer : mObservers) {
            try {
                observer.onSyncProgress(total, 100 * done / total, data);
            } catch (RemoteException e) {
                mObservers.remove(observer);
            }
        }
    }

    private void notifyUploadEnd(int succeeded, int failed, String errorMsg) {
        Bundle data = new Bundle();
        data.putInt("key_task_task_type", TASK_TYPE_UPLOAD);
        data.putInt("key_success_task", succeeded);
        data.putInt("key_failed_task", failed);
        data.putInt("key_total_task", succeeded + failed);
        for (ILPCSStatObserver observer : mObservers) {
            try {
                observer.onSyncEnd(failed == 0, errorMsg, data);
            } catch (RemoteException e) {
                mObservers.remove(observer);
            }
        }
    }

    private void notifyMediaChanged() {
        mStore.notifyChange("media");
        mStore.notifyChange("album");
        mStore.notifyChange("recycle/media");
    }

    private final ILPCSManager.Stub mBinder = new ILPCSManager.Stub() {
        @Override
        public boolean hasLogin() {
            return mStore.isSignedIn();
        }

        /**
         * Signs the local account in at once: there is no sign-in page.
         */
        @Override
        public void login(ILPCSResultCallback callback) throws RemoteException {
            mStore.setSignedIn(true);
            notifyState(currentState());
            deliver(callback, ok());
        }

        @Override
        public boolean getToggleAutoSync() {
            return isAutoSyncOn();
        }

        @Override
        public void setToggleAutoSync(boolean on) {
            mStore.setFlag(CloudAlbumStore.KEY_AUTO_SYNC, on);
            notifyState(currentState());
        }

        @Override
        public boolean getToggleWlanOnly() {
            return mStore.getFlag(CloudAlbumStore.KEY_WLAN_ONLY, true);
        }

        @Override
        public void setToggleWlanOnly(boolean on) {
            mStore.setFlag(CloudAlbumStore.KEY_WLAN_ONLY, on);
        }

        @Override
        public boolean getToggleAlbumAutoSync(String albumName) {
            return mStore.isSignedIn() && mStore.isAlbumAutoSync(albumName);
        }

        @Override
        public void setToggleAlbumAutoSync(String albumName, String localPath, boolean on) {
            mStore.setAlbumAutoSync(albumName, localPath, on);
            mStore.notifyChange("album");
        }

        @Override
        public int getNeedDownLoadThumbnailFileCount(int thumbnailType) {
            return isAutoSyncOn() ? mStore.countMissingThumbnails(thumbnailType) : 0;
        }

        /**
         * The stand-in has no storage shop.
         */
        @Override
        public void showPurchasingPage() {
            Log.i(TAG, "showPurchasingPage: no purchase page in the stand-in");
        }

        /**
         * Moves the photos to the recycle bin.
         */
        @Override
        public void removePhoto(List<String> cloudIds, ILPCSResultCallback callback) throws RemoteException {
            if (!mStore.isSignedIn()) {
                deliver(callback, error(ERR_NOT_ALLOWED, "not signed in"));
                return;
            }
            mStore.setDeleted(toIds(cloudIds), true);
            notifyMediaChanged();
            deliver(callback, ok());
        }

        @Override
        public void fetchCloudAlbums(ILPCSResultCallback callback) throws RemoteException {
            if (!mStore.isSignedIn()) {
                deliver(callback, error(ERR_NOT_ALLOWED, "not signed in"));
                return;
            }
            LPCSCloudAlbums albums = new LPCSCloudAlbums();
            albums.setCount(mStore.getAlbumCount());
            mStore.notifyChange("album");
            deliver(callback, result(albums, true, null, null));
        }

        @Override
        public void fetchMediaStore(ILPCSResultCallback callback) throws RemoteException {
            if (!mStore.isSignedIn()) {
                deliver(callback, error(ERR_NOT_ALLOWED, "not signed in"));
                return;
            }
            LPCSMediaStore media = new LPCSMediaStore();
            media.setCount(mStore.getMediaCount());
            mStore.notifyChange("media");
            deliver(callback, result(media, true, null, null));
        }

        @Override
        public void addCloudAlbum(String albumName, String extra, ILPCSResultCallback callback)
                throws RemoteException {
            if (!mStore.isSignedIn() || albumName == null || albumName.trim().isEmpty()) {
                deliver(callback, error(ERR_NOT_ALLOWED, "cannot create album " + albumName));
                return;
            }
            mStore.addAlbum(albumName);
            mStore.notifyChange("album");
            deliver(callback, ok());
        }

        /**
         * The album's photos go to the recycle bin.
         */
        @Override
        public void removeCloudAlbum(String albumId, ILPCSResultCallback callback) throws RemoteException {
            if (!mStore.isSignedIn() || !mStore.removeAlbum(parseId(albumId))) {
                deliver(callback, error(ERR_BAD_ARGUMENT, "no album " + albumId));
                return;
            }
            notifyMediaChanged();
            deliver(callback, ok());
        }

        /**
         * Copies the original into its album's local folder, or Download when the album has none.
         */
        @Override
        public void downloadPhoto(long cloudId) {
            ContentValues media = mStore.getMedia(cloudId);
            if (media == null) {
                throw new IllegalArgumentException("no cloud photo " + cloudId);
            }
            String localPath = media.getAsString(CloudAlbumStore.LOCAL_PATH);
            File dir = localPath != null ? new File(localPath)
                    : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            if (dir.getUsableSpace() < media.getAsLong(ImageColumns.SIZE)) {
                throw new UnsupportedOperationException("space unavailable");
            }
            File target = new File(dir, media.getAsString(ImageColumns.TITLE));
            if (target.exists()) return;
            try {
                Files.copy(mStore.originalFile(cloudId).toPath(), target.toPath());
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot download " + cloudId + ": " + e);
            }
        }

        @Override
        public void copy(List<String> cloudIds, String albumCloudId, ILPCSResultCallback callback)
                throws RemoteException {
            long album = parseId(albumCloudId);
            if (!mStore.isSignedIn() || mStore.albumName(album) == null) {
                deliver(callback, error(ERR_BAD_ARGUMENT, "no album " + albumCloudId));
                return;
            }
            List<Long> ids = toIds(cloudIds);
            long required = mStore.sizeOf(ids, 0);
            if (required > mStore.getFreeSpace()) {
                deliver(callback, error(ERR_NO_SPACE, String.valueOf(required)));
                return;
            }
            try {
                mStore.copyMedia(ids, album);
            } catch (IOException e) {
                deliver(callback, error(ERR_BAD_ARGUMENT, e.toString()));
                return;
            }
            notifyMediaChanged();
            deliver(callback, ok());
        }

        @Override
        public void cut(List<String> cloudIds, String albumCloudId, ILPCSResultCallback callback)
                throws RemoteException {
            long album = parseId(albumCloudId);
            if (!mStore.isSignedIn() || mStore.albumName(album) == null) {
                deliver(callback, error(ERR_BAD_ARGUMENT, "no album " + albumCloudId));
                return;
            }
            mStore.moveMedia(toIds(cloudIds), album);
            notifyMediaChanged();
            deliver(callback, ok());
        }

        /**
         * Uploads the new files of the auto-synced albums' local folders, telling the observers
         * the progress and the end. Too little space uploads nothing: error "11" with the bytes
         * required, and the no-space state.
         */
        @Override
        public void trySync(ILPCSResultCallback callback) throws RemoteException {
            if (!isAutoSyncOn()) {
                deliver(callback, error(ERR_NOT_ALLOWED, "auto sync off"));
                return;
            }
            List<Pair<String, File>> pending = mStore.findPendingUploads();
            long required = 0;
            for (Pair<String, File> upload : pending) {
                required += upload.second.length();
            }
            mNoSpace = required > mStore.getFreeSpace();
            if (mNoSpace) {
                notifyState(STAT_NO_SPACE);
                deliver(callback, error(ERR_NO_SPACE, String.valueOf(required)));
                return;
            }
            if (!pending.isEmpty()) {
                notifyState(STAT_SYNCING);
                int done = 0;
                int failed = 0;
                for (Pair<String, File> upload : pending) {
                    long id = -1;
                    try {
                        id = mStore.addMedia(upload.first, upload.second);
                    } catch (IOException e) {
                        Log.w(TAG, "upload failed: " + upload.second, e);
                        failed++;
                    }
                    notifyUploadProgress(pending.size(), ++done, id);
                }
                notifyMediaChanged();
                notifyUploadEnd(pending.size() - failed, failed, failed == 0 ? "" : "upload failed");
            }
            notifyState(currentState());
            deliver(callback, ok());
        }

        /**
         * The observer is told the current state at once.
         */
        @Override
        public void observeSyncStat(ILPCSStatObserver observer) throws RemoteException {
            if (observer == null) return;
            if (!mObservers.contains(observer)) mObservers.add(observer);
            observer.onStatChange(currentState(), new Bundle());
        }

        @Override
        public void forgetSyncStat(ILPCSStatObserver observer) {
            mObservers.remove(observer);
        }

        /**
         * Purges the expired photos of the bin, then sums it up.
         */
        @Override
        public void fetchTrashBin(ILPCSResultCallback callback) throws RemoteException {
            if (!mStore.isSignedIn()) {
                deliver(callback, error(ERR_NOT_ALLOWED, "not signed in"));
                return;
            }
            mStore.purgeExpired();
            long[] summary = mStore.getRecycleSummary();
            LPCSTrashBin bin = new LPCSTrashBin();
            bin.setCount(summary[0]);
            bin.setSize(summary[1]);
            bin.setOutdate(CloudAlbumStore.RECYCLE_KEEP_DAYS);
            if (mStore.getAuthority() != null) {
                bin.setContentProviderAddress("content://" + mStore.getAuthority() + "/recycle/media");
            }
            mStore.notifyChange("recycle/media");
            deliver(callback, result(bin, true, null, null));
        }

        /**
         * Restores photos of the bin; they must fit in the free space.
         */
        @Override
        public void pickTrash(List<String> recycleIds, ILPCSResultCallback callback) throws RemoteException {
            if (!mStore.isSignedIn()) {
                deliver(callback, error(ERR_NOT_ALLOWED, "not signed in"));
                return;
            }
            List<Long> ids = toIds(recycleIds);
            long required = mStore.sizeOf(ids, 1);
            if (required > mStore.getFreeSpace()) {
                deliver(callback, error(ERR_NO_SPACE, String.valueOf(required)));
                return;
            }
            mStore.setDeleted(ids, false);
            notifyMediaChanged();
            deliver(callback, ok());
        }

        @Override
        public void dumpTrash(List<String> recycleIds, ILPCSResultCallback callback) throws RemoteException {
            if (!mStore.isSignedIn()) {
                deliver(callback, error(ERR_NOT_ALLOWED, "not signed in"));
                return;
            }
            mStore.purge(toIds(recycleIds));
            mStore.notifyChange("recycle/media");
            deliver(callback, ok());
        }

        /**
         * Time, size, dimensions and type from the record; maker and model from the original's
         * Exif.
         */
        @Override
        public void fetchPhotoDetails(String cloudId, String extra, ILPCSResultCallback callback)
                throws RemoteException {
            long id = parseId(cloudId);
            ContentValues media = mStore.getMedia(id);
            if (!mStore.isSignedIn() || media == null) {
                deliver(callback, error(ERR_BAD_ARGUMENT, "no cloud photo " + cloudId));
                return;
            }
            LPCSPhotoDetail detail = new LPCSPhotoDetail();
            detail.setPhotoTime(media.getAsLong(ImageColumns.ORIGINAL_TIME));
            detail.setSize(media.getAsLong(ImageColumns.SIZE));
            detail.setWidth(media.getAsInteger(ImageColumns.WIDTH));
            detail.setHeight(media.getAsInteger(ImageColumns.HEIGHT));
            detail.setDetectedFileTypeName(
                    CloudAlbumStore.extension(media.getAsString(ImageColumns.TITLE)).toUpperCase(Locale.ROOT));
            if (media.getAsInteger(ImageColumns.MIME_TYPE) == 0) {
                try {
                    ExifInterface exif = new ExifInterface(mStore.originalFile(id).getPath());
                    detail.setMake(exif.getAttribute(ExifInterface.TAG_MAKE));
                    detail.setModel(exif.getAttribute(ExifInterface.TAG_MODEL));
                } catch (IOException e) {
                    Log.w(TAG, "no exif for " + cloudId, e);
                }
            }
            deliver(callback, result(detail, true, null, null));
        }
    };
}
