package com.syteza.gallery.jobscheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.syteza.cloudservice.lpcs.ILPCSManager;
import com.syteza.cloudservice.lpcs.ILPCSResultCallback;
import com.syteza.cloudservice.lpcs.LPCSResult;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;

/**
 * Keeps the cloud recycle bin in step while cloud auto sync is on. CloudSettingFragment starts it
 * once when auto sync is turned on and schedules it as a periodic job (id 1000). Each run asks the
 * cloud service to refresh its recycle-bin table; on success the "first to trash" flag is stored,
 * so the trash list reads that table directly.
 */
public class SyncTrashService extends JobService {
    private static final String TAG = "SyncTrashService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (!syncTrash(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        })) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        return syncTrash(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, false);
            }
        });
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The next periodic run refreshes the bin again.
        return false;
    }

    /**
     * Returns false when nothing was asked of the cloud service (not bound, not logged in or auto
     * sync off); otherwise onDone runs once the service answers.
     */
    private boolean syncTrash(final Runnable onDone) {
        CloudManager cloudManager = ((GalleryApp) getApplication()).getCloudManager();
        ILPCSManager binder = cloudManager.getiBinder();
        if (binder == null || !cloudManager.isLogin() || !cloudManager.isAutoSyncAllowed()) {
            Log.d(TAG, "cloud trash sync skipped");
            return false;
        }
        try {
            binder.fetchTrashBin(new ILPCSResultCallback.Stub() {
                @Override
                public void onResult(LPCSResult result) {
                    Log.d(TAG, "cloud trash synced: " + result);
                    if (result.isSuccess()) {
                        GalleryUtils.isFirstToTrash(getApplicationContext());
                    }
                    onDone.run();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "cloud trash sync failed: " + e);
            return false;
        }
        return true;
    }
}
