/*
 * Application object that runs startup work and lazily builds the shared gallery services returned
 * by the GalleryApp getters. onCreate stores the instance in a static field, initialises helper
 * libraries and two media SDK contexts, and caches the StorageManager that the SD-card lookup
 * reads later. It then reconciles custom album groups: it deletes groups with repeated names, and
 * deletes groups whose folder is gone when further conditions hold. Each service getter creates
 * its object on the first call and returns the same one afterwards. The data manager, thread pool
 * and download cache lock on the instance, while the image cache and tiled texture cache share
 * mLock, so closing and recreating the image cache cannot interleave with a getter.
 */
package com.syteza.gallery.app;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.sdk.NvsStreamingContext;
import com.syteza.gallery.cache.ImageCacheService;
import com.syteza.gallery.cache.TiledTextureCacheService;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.common.GalleryUncaughtExceptionHandler;
import com.syteza.gallery.data.AlbumBean;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.DownloadCache;
import com.syteza.gallery.filtershow.meishefilter.FileUtils;
import com.syteza.gallery.picasasource.PicasaSource;
import com.syteza.gallery.util.ApplicationProxy;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool;
import com.syteza.sdk.lenovoone.manager.LenovoOneManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import rx_activity_result2.RxActivityResult;

public class GalleryAppImpl extends Application implements GalleryApp{
    private static final String TAG = "GalleryApp";

    private DataManager mDataManager;
    private ImageCacheService mImageCacheService;
    private TiledTextureCacheService mTiledTextureCacheService;
    private ThreadPool mThreadPool;
    private DownloadCache mDownloadCache;
    private CloudManager mCloudManager;
    private static final String DOWNLOAD_FOLDER = "download";
    /**
     * Upper bound passed to DownloadCache: 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    private static final long DOWNLOAD_CAPACITY = 64 * 1024 * 1024; // 64M
    /**
     * Guards only the image cache and tiled texture cache fields, separately from the instance
     * monitor used by the other synchronized getters.
     */
    private Object mLock = new Object();
    protected int mTaskIdForHighLight;
    protected boolean mNeedHighLightScreen;
    private Handler mMainHandler;
    public final static String SETTINGS_KEY_LATEST_TASK_ID = "latest_task_id";
    /**
     * Assigned at the start of onCreate, so getContext returns null until then.
     */
    public static GalleryAppImpl mApp;

    private boolean mResetBrightnessOnGoing;
    private int mCurrentBrightness = -1;
    private int mActualBrightness = -1;

    private StorageManager mStorageManager;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of startup, so getContext already returns this instance while
        // the later init calls run.
        mApp = this;
        RxActivityResult.register(this);
        LenovoOneManager.init(this);
        initializeAsyncTask();
        GalleryUtils.initialize(this);
        PicasaSource.initialize(this);
        mMainHandler = new Handler(getMainLooper());
        // queryExtSDCardPath reads this field, so the SD-card lookups depend on it being set here.
        mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        ApplicationProxy.init(this);
        NvsStreamingContext.init(getAndroidContext(), "assets:/meishe20.lic", 4);
        NvsEffectSdkContext.init(getAndroidContext(), "assets:/meishe20.lic", 0);
        FileUtils.initStickerDir();
        // The list may be null, in which case the whole group cleanup below is skipped.
        List<AlbumBean> albumBeanList = GroupUtils.getCustomGroupsById(this);
        Log.e(TAG, "onCreate: getCustomGroupsById: " + (albumBeanList == null ? "null" : albumBeanList.size()));
        ArrayList<AlbumBean> albumDuplicate = new ArrayList<>();
        ArrayList<String> albumNames = new ArrayList<>();
        ArrayList<AlbumBean> albumNoDuplicate = new ArrayList<>();
        String albumName = "";
        if (albumBeanList != null) {
            // Keeps the first bean for each name and marks later ones as duplicates; for example,
            // names A, B, A give albumNoDuplicate [A, B] and albumDuplicate [the second A].
            for (AlbumBean bean : albumBeanList){
                albumName = bean.getAlubmName();
                if (!albumNames.contains(albumName)){
                    albumNames.add(albumName);
                    albumNoDuplicate.add(bean);
                }else {
                    albumDuplicate.add(bean);
                }
            }
            android.util.Log.e(TAG, "onCreate:   重复    " + albumName + "    albumDuplicate:  " + albumDuplicate + "  size: " + albumDuplicate.size());
            android.util.Log.e(TAG, "onCreate:   不重复  " + albumName + "   albumNoDuplicate:  " + albumNoDuplicate + "  size: " + albumNoDuplicate.size());

            // Duplicates are deleted from the content resolver by id, so the earliest-listed group
            // with each name is the one that survives.
            for (AlbumBean albumBean : albumDuplicate){
                GroupUtils.deleteGroupById(getContentResolver(), albumBean.getId());
            }
            for (AlbumBean albumBean : albumNoDuplicate){
                boolean groupFolderExist = GroupUtils.isGroupFolderExist(albumBean.getAlubmName());
                boolean groupFolderDirectory = GroupUtils.isGroupFolderDirectory(albumBean.getAlubmName());
                Log.e(TAG, "onCreate: getAlubmName: "+ albumBean.getAlubmName()
                        + " groupFolderExist:  " + groupFolderExist + "   groupFolderDirectory: " + groupFolderDirectory);
                // A group whose name exists as a directory is left untouched.
                if (groupFolderExist && groupFolderDirectory){
                    continue;
                }else {
                    //不是文件夹或者已经被删除了
                    if (!(albumBean.getAlubmName().equals("Video")) && !(albumBean.getAlubmName().equals("Favorite"))){
                        Log.e(TAG, "onCreate: getAlubmName: -=-=-=-" + albumBean.getAlubmName());
                        // Video and Favorite are kept even without a folder; any other group is
                        // deleted only when the no-argument isGroupFolderExist check also returns
                        // true.
                        if (GroupUtils.isGroupFolderExist()){
                            GroupUtils.deleteGroupById(getContentResolver(), albumBean.getId());
                        }
                    }

                }
            }
        }
    }

    private void initGalleryUncaughtExceptionHandler() {
        GalleryUncaughtExceptionHandler mExceptionHandler = GalleryUncaughtExceptionHandler.getInstance();
        mExceptionHandler.init(getApplicationContext());
    }

    /**
     * Forces AsyncTask to be loaded and statically initialised now, on the thread running
     * onCreate, rather than on whichever thread first uses it; a ClassNotFoundException is
     * ignored.
     */
    private void initializeAsyncTask() {
        try {
            Class.forName(AsyncTask.class.getName());
        } catch (ClassNotFoundException e) {
            // ignored;
        }
    }

    public static Context getContext(){
        return mApp;
    }
    @Override
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
            mDataManager.initializeSourceMap();
        }
        return mDataManager;
    }
    @Override
    public CloudManager getCloudManager() {
        if (mCloudManager == null) {
            mCloudManager = new CloudManager(this);
        }

        return mCloudManager;
    }

    @Override
    public ImageCacheService getImageCacheService() {
        synchronized (mLock) {
            if (mImageCacheService == null) {
                mImageCacheService = new ImageCacheService(getAndroidContext());
            }
            return mImageCacheService;
        }
    }
    @Override
    public void closeImageCacheService() {
        synchronized (mLock) {
            if (mImageCacheService != null) {
                mImageCacheService.clear();
                mImageCacheService = null;
            }
        }
    }

    /**
     * 初始化内存缓存
     */
    @Override
    public TiledTextureCacheService getTiledTextureCacheService() {
        synchronized (mLock) {
            if (mTiledTextureCacheService == null) {
                mTiledTextureCacheService = new TiledTextureCacheService(getAndroidContext());
            }
            return mTiledTextureCacheService;
        }
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    @Override
    public synchronized DownloadCache getDownloadCache() {
        if (mDownloadCache == null) {
            File cacheDir = new File(getExternalCacheDir(), DOWNLOAD_FOLDER);
            if (!cacheDir.isDirectory()) {
                cacheDir.mkdirs();
            }
            if (!cacheDir.isDirectory()) {
                throw new RuntimeException("fail to create: " + cacheDir.getAbsolutePath());
            }
            mDownloadCache = new DownloadCache(this, cacheDir, DOWNLOAD_CAPACITY);
        }
        return mDownloadCache;
    }

    public boolean isNeedDismissKeyguard() {
        return mNeedDismissKeyguard;
    }

    private boolean mNeedDismissKeyguard;

    @Override
    public String getExtSDCardPath() {
        return queryExtSDCardPath();
    }

    @Override
    public boolean isExternalCameraBucketID(int bucketId) {
        boolean isExternalCamera = false;
        String extSDCardPath = getExtSDCardPath();
        if (extSDCardPath != null) {
            int extSDBucketId = GalleryUtils.getBucketId(extSDCardPath + File.separator + "DCIM/Camera");
            if (extSDBucketId == bucketId) {
                isExternalCamera = true;
            }
        }
        return isExternalCamera;
    }

    /**
     * Stops at the first removable volume in the mounted state. Its path becomes the result unless
     * it is null or equals the primary external storage path, in which case null is returned even
     * if later volumes exist. Any exception, including one caused by a null mStorageManager before
     * onCreate, is caught and yields null.
     */
    private String queryExtSDCardPath() {
        long startTime = System.currentTimeMillis();
        String sdCardPath = null;
        try {
            List<StorageVolume> storageVolumes = mStorageManager.getStorageVolumes();
            if (storageVolumes != null && storageVolumes.size() > 0) {
                for (StorageVolume volume : storageVolumes) {
                    if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equalsIgnoreCase(volume.getState())) {
                        String path = null;
                        // Up to API 29 the path comes from the volume's getPath method through
                        // reflection; from API 30 the public getDirectory is used instead.
                        if (Build.VERSION.SDK_INT <= 29) {
                            String methodName = "getPath";
                            Class<?> volumeClass = volume.getClass();
                            Method getPath = volumeClass.getMethod(methodName);
                            path = (String) getPath.invoke(volume);
                        } else {
                            path = volume.getDirectory().toString();
                        }

                        String internalPath = Environment.getExternalStorageDirectory().getPath();
                        Log.e(TAG, "queryExtSDCardPath path = " + path + " internalPath = " + internalPath);
                        // Skip a removable volume that reports the internal storage path
                        if (path == null || path.equals(internalPath)) {
                            Log.e(TAG, "externalSDCard path equal internalPath");
                        } else {
                            sdCardPath = path;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "query ext sdcard spend time " + (System.currentTimeMillis() - startTime));
        return sdCardPath;
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }
}
