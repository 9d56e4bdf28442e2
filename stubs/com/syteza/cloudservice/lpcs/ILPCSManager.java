// Stands in for the main binder interface of the vendor cloud service (com.syteza.cloudservice,
// bound as com.syteza.cloudservice.album.CloudAlbumService): account, sync switches, cloud albums
// and photos, the cloud recycle bin and the sync-state observer. Only in-process binders are
// supported (asInterface gives the local object, or null).
package com.syteza.cloudservice.lpcs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ILPCSManager extends IInterface {

    boolean hasLogin() throws RemoteException;

    void login(ILPCSResultCallback callback) throws RemoteException;

    boolean getToggleAutoSync() throws RemoteException;

    void setToggleAutoSync(boolean on) throws RemoteException;

    boolean getToggleWlanOnly() throws RemoteException;

    void setToggleWlanOnly(boolean on) throws RemoteException;

    boolean getToggleAlbumAutoSync(String albumName) throws RemoteException;

    void setToggleAlbumAutoSync(String albumName, String localPath, boolean on) throws RemoteException;

    /** thumbnailType is an ordinal of the app's ThumbnailType. */
    int getNeedDownLoadThumbnailFileCount(int thumbnailType) throws RemoteException;

    void showPurchasingPage() throws RemoteException;

    void removePhoto(List<String> cloudIds, ILPCSResultCallback callback) throws RemoteException;

    void fetchCloudAlbums(ILPCSResultCallback callback) throws RemoteException;

    void fetchMediaStore(ILPCSResultCallback callback) throws RemoteException;

    void addCloudAlbum(String albumName, String extra, ILPCSResultCallback callback) throws RemoteException;

    void removeCloudAlbum(String albumId, ILPCSResultCallback callback) throws RemoteException;

    /**
     * Throws UnsupportedOperationException("space unavailable") when the original doesn't fit,
     * IllegalArgumentException for an unknown id.
     */
    void downloadPhoto(long cloudId) throws RemoteException;

    void copy(List<String> cloudIds, String albumCloudId, ILPCSResultCallback callback) throws RemoteException;

    void cut(List<String> cloudIds, String albumCloudId, ILPCSResultCallback callback) throws RemoteException;

    void trySync(ILPCSResultCallback callback) throws RemoteException;

    void observeSyncStat(ILPCSStatObserver observer) throws RemoteException;

    void forgetSyncStat(ILPCSStatObserver observer) throws RemoteException;

    void fetchTrashBin(ILPCSResultCallback callback) throws RemoteException;

    void pickTrash(List<String> recycleIds, ILPCSResultCallback callback) throws RemoteException;

    void dumpTrash(List<String> recycleIds, ILPCSResultCallback callback) throws RemoteException;

    void fetchPhotoDetails(String cloudId, String extra, ILPCSResultCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ILPCSManager {
        private static final String DESCRIPTOR = "com.syteza.cloudservice.lpcs.ILPCSManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILPCSManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ILPCSManager) ? (ILPCSManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
