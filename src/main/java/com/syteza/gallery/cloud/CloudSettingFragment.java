/*
 * Shows the cloud sync settings screen: a master auto-sync switch, a WLAN-only switch and one
 * switch per album, built in code on top of an XML preference screen. setAutoSyncSwitch creates or
 * refreshes the top switches and then starts or restarts a loader. onLoadFinished uses the
 * LoadResult to rebuild the album switches and the caches that onPreferenceChange uses to map a
 * tapped switch back to its album. The master switch, a content observer on the cloud album URI
 * and mHandler all trigger later reloads through the FORCE_LOAD message, delayed so that bursts of
 * changes cause one reload. A comma-separated shared-preference value, "deleteFolderName", tracks
 * local group folders created for cloud-only albums, so they can be removed again when sync is
 * turned off.
 */
package com.syteza.gallery.cloud;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.jobscheduler.SyncTrashService;
import com.syteza.gallery.util.AvatarUtils;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zui.app.ActionDialog;
import zui.preference.PreferenceCategory;
import zui.preference.SwitchPreference;

/**
 * Acts as loader callback, album switch listener and sync listener at once, so the same instance
 * is registered with the LoaderManager and with CloudManager.
 */
public class CloudSettingFragment extends PreferenceFragment
        implements LoaderManager.LoaderCallbacks<CloudSettingFragment.LoadResult>,
        Preference.OnPreferenceChangeListener, CloudManager.SyncStatListener {

    private static final String TAG = "CloudSettingFragment";
    /**
     * The only message code mHandler handles; it forces loader 0 to reload.
     */
    private static final int FORCE_LOAD = 0;

    GalleryApp mApplication;
    PreferenceScreen mPreferenceScreen;
    SwitchPreference mAutoSyncSwitch;
    SwitchPreference mWlanSwitch;
    PreferenceCategory mCategory;
    PreferenceCategory mAlbumCategory;
    /**
     * Keyed by the album's raw name and filled only in onLoadFinished. It is emptied before each
     * load result is applied.
     */
    HashMap<String, AlbumEntry> mAlbumsCache = new HashMap<String, AlbumEntry>();
    /**
     * Maps a switch's localized title back to the raw album name, because onPreferenceChange only
     * gets the Preference and reads its title.
     */
    HashMap<String, String> mAlbumNameMap = new HashMap<String, String>();
    /**
     * Names of albums that already exist in the cloud, so enabling a local-only album can skip
     * creating it again.
     */
    List<String> allCloudAlbums = new ArrayList<>();
    // Guards the album caches while load results are applied
    public static final Object LOCK = new Object();

    /**
     * Arguments are an empty Bundle; nothing in this class reads them.
     */
    public static CloudSettingFragment newInstance() {
        CloudSettingFragment fragment = new CloudSettingFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSyncStatChanged(String accountName, int state, Bundle info) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.cloud_gallery_setting);

        mApplication = (GalleryApp) getActivity().getApplication();

        // Ordering as added makes the switches and categories added later appear in the order they
        // are inserted, after the XML items.
        addPreferencesFromResource(R.xml.cloud_setting_preference);
        mPreferenceScreen = (PreferenceScreen) getPreferenceScreen();
        mPreferenceScreen.setOrderingAsAdded(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreate because it uses the LoaderManager and adds preferences
        // that need the activity.
        setAutoSyncSwitch();
    }

    @Override
    public Loader<CloudSettingFragment.LoadResult> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; loader id 0 is the only one this fragment starts.
        return new CloudSettingLoader(getActivity(), mApplication);
    }

    @Override
    public void onLoadFinished(Loader<LoadResult> loader, LoadResult data) {
        Log.d(TAG, "onLoadFinished ");
        synchronized (LOCK) {
            // The caches are cleared before the null check, so a null result leaves them empty and
            // every album switch change is then rejected by onPreferenceChange.
            mAlbumsCache.clear();
            allCloudAlbums.clear();
            mAlbumNameMap.clear();

            if(data == null){
                return;
            }

            allCloudAlbums.addAll(data.allCloudAlbums);

            List<AlbumEntry> syncingAlbums = data.syncOnAlbums;
            List<AlbumEntry> syncedAlbums = data.syncOffAlbums;

            // Creates the album category if needed; old album switches are then removed so a
            // reload does not add the same albums twice.
            getAlbumCategory();
            if (mAlbumCategory != null)
                mAlbumCategory.removeAll();

            Log.d(TAG, "onLoadFinished mAlbumNameMap.size() =" + mAlbumNameMap.size());

            // Only syncOnAlbums get switches. Each one is checked from the stored per-album
            // setting, and enabled only while the user is logged in and auto sync is on. If two
            // albums share a localized title, the name map keeps the later one.
            for (AlbumEntry entry : syncingAlbums) {
                boolean value = mApplication.getCloudManager().isAlbumAutoSync(entry.name);
                String localizedTitle = CloudUtils.getLocalizedSystemAlbumName(getResources(), entry.name);

                setupSwitch(mAlbumCategory, localizedTitle, "", value,
                        mApplication.getCloudManager().isLogin() && mApplication.getCloudManager().isAutoSyncOn(), this);
                mAlbumsCache.put(entry.name, entry);
                mAlbumNameMap.put(localizedTitle, entry.name);
                Log.d(TAG, "localizedTitle =" + localizedTitle + " name = " + entry.name);
            }
            // Album switches are greyed out whenever the master switch is off, whatever each
            // switch's own enabled flag is.
            mAlbumCategory.setEnabled(mAutoSyncSwitch.isChecked());
            // With auto sync off, each name queued in "deleteFolderName" has its group-table row
            // removed, then the key is cleared. An empty list returns here.
            if(!mAutoSyncSwitch.isChecked()) {
                String spValue = GalleryUtils.getSpValue(mApplication.getAndroidContext(),
                        "deleteFolderName", "");
                if (TextUtils.isEmpty(spValue)) {
                    return;
                }
                android.util.Log.e(TAG, " ============== !mAutoSyncSwitch.isChecked() == " + spValue);
                // Entries are written as "name," so a value like "a,b," splits into ["a","b"];
                // String.split drops the trailing empty string.
                String[] deleteLocalGroupDir = spValue.split(",");
                for (String deleteGroupDir : deleteLocalGroupDir) {
                    GroupBucketHelper.deleteSystemGroupTableContent(mApplication.getContentResolver(),
                            deleteGroupDir);
                }
                // The key is removed only after every listed folder's row has been deleted, so
                // this cleanup runs once per queued list.
                GalleryUtils.removeSpKey(mApplication.getAndroidContext(), "deleteFolderName");
            }

            Log.d(TAG, "onLoadFinished End");
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
        Log.e(TAG, "onLoaderReset loader:" + loader);
    }

    /**
     * Returning false rejects the change, so the switch keeps its old state; this happens for
     * unknown titles and for a failed local insert.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String name = mAlbumNameMap.get(preference.getTitle().toString());
        AlbumEntry entry = mAlbumsCache.get(name);
        if (entry == null)
            return false;
        Log.e(TAG, "onPreferenceChange  name :" + name + " entry.isLocalOrCloud: " + entry.isLocalOrCloud);
        // The action depends on where the album exists: local-only albums need a cloud album,
        // cloud-only albums need a local folder, and albums in both places just get the flag.
        boolean checked = (Boolean) newValue;
        if (checked) {
            if (entry.isLocalOrCloud == AlbumEntry.IS_LOCAL_ONLY) {
                // If an album with the same name already exists in the cloud, only the sync flag
                // is set and no create request is sent.
                if(allCloudAlbums.contains(name)){
                    Log.e(TAG, "onPreferenceChange cloud album already exist, just set");
                    mApplication.getCloudManager().setAlbumAutoSync(name, entry.localPath, true);
                }else {
                    // The switch is accepted at once, but the sync flag is set only in this
                    // callback, after creation succeeds.
                    mApplication.getCloudManager().createCloudAlbum(name, new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "onPreferenceChange create cloud album success, name: " + name);

                            // The album now exists both locally and in the cloud
                            entry.isLocalOrCloud = AlbumEntry.IS_CLOUD_AND_LOCAL;
                            mApplication.getCloudManager().setAlbumAutoSync(name, entry.localPath, true);
                        }
                    });
                }
            }else if (entry.isLocalOrCloud == AlbumEntry.IS_CLOUD_ONLY){
                // A cloud-only album gets a local group row first. Only if that insert returns
                // non-null are the folder made, sync turned on and the name queued in
                // "deleteFolderName". A null result changes nothing, and the switch stays off.
                if(GroupBucketHelper.insertGroupBucketToGroupTableCloud(
                        mApplication.getContentResolver(), name) != null){
                    GroupUtils.makeGroupDir(name);
                    mApplication.getCloudManager().setAlbumAutoSync(name, entry.localPath, true);
                    // Appends "name," to the queue; for example "" becomes "a," and then "a,b,".
                    // onLoadFinished and the off branch below rely on this format.
                    String deleteFolderName = GalleryUtils.getSpValue(mApplication.getAndroidContext(),
                            "deleteFolderName", "");
                    GalleryUtils.putSpValue(mApplication.getAndroidContext(),
                            "deleteFolderName", deleteFolderName + name + ",");
                    Log.e(TAG, "onPreferenceChange, create and setup local custom album:" + name);
                    Log.e(TAG, "============== , 拉取云端文件夹集合 :  deleteFolderName == " +
                            deleteFolderName + " 单个文件夹名称 : " + name);
                } else {
                    return false;
                }
            }else{
                // Albums in both places, and any other state value, only need the sync flag turned
                // on.
                mApplication.getCloudManager().setAlbumAutoSync(name, entry.localPath, true);
                Log.e(TAG, "============== , 既不是云端也不是本地文件夹 : entry.isLocalOrCloud "
                        + entry.isLocalOrCloud + "  名称 : " + name);
            }
        } else {
            // When sync is turned off for a queued album that is a group folder, its name is taken
            // out of the queue. For example, removing "a" from "a,b," leaves "b,", and removing
            // "b" from "b," leaves "", so the key is deleted.
            String deleteFolderName = GalleryUtils.getSpValue(mApplication.getAndroidContext(),
                    "deleteFolderName", "");
            boolean directory = GroupUtils.isGroupFolderDirectory(name);
            if(!TextUtils.isEmpty(deleteFolderName) && directory){
                Log.e(TAG, "============== , 关闭单个云文件夹  名称 : "+ name + "  所有待关闭的云文件夹名称  deleteFolderName == " +
                        deleteFolderName);
                String[] allNotNeedDeleteFolderName = deleteFolderName.split(",");
                String finalFolderName = "";
                for (String folderName : allNotNeedDeleteFolderName){
                    if(!name.equals(folderName)){
                        finalFolderName += folderName + ",";
                    }
                }
                GalleryUtils.putSpValue(mApplication.getAndroidContext(), "deleteFolderName", finalFolderName);
                if(TextUtils.isEmpty(finalFolderName)){
                    GalleryUtils.removeSpKey(mApplication.getAndroidContext(), "deleteFolderName");
                }
            }

            // Runs for every album turned off, queued or not: the local group row is removed and
            // sync is disabled.
            GroupBucketHelper.deleteSystemGroupTableContent(mApplication.getContentResolver(), name);
            mApplication.getCloudManager().setAlbumAutoSync(name, entry.localPath, false);

        }
        return true;
    }

    @Override
    public void onDestroy() {
        // An update with empty ContentValues on the auto-sync-changed URI tells whatever handles
        // that URI that album settings may have changed.
        getActivity().getContentResolver().update(CloudUtils.ALBUM_AUTO_SYNC_CHANGED_URI,
                new ContentValues(), null, null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are registered here and removed in onPause, so the screen reacts only while it
        // is in the foreground. The observer also watches descendant URIs.
        mApplication.getCloudManager().registerSyncListener(this);
        getActivity().getContentResolver().registerContentObserver(CloudManager.DEFAULT_CLOUD_ALBUM_URI, true, mContentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        mApplication.getCloudManager().unregisterSyncListener(this);
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * Can run more than once: from onActivityCreated and again after a login started by the master
     * switch. The first call creates the top preferences, and later calls only refresh them and
     * restart the loader.
     */
    private void setAutoSyncSwitch() {
        boolean autoSync = mApplication.getCloudManager().isAutoSyncOn();
        Log.e(TAG, "setAutoSyncSwitch autoSync:" + autoSync);

        // On later calls only the checked state is refreshed from CloudManager, so no second
        // master switch is added.
        if (mAutoSyncSwitch == null)
            mAutoSyncSwitch = setupSwitch(mPreferenceScreen, getString(R.string.cloud_auto_sync_setting_title),
                    getString(R.string.cloud_auto_sync_setting_summary), autoSync, true, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // When logged out, the switch is rejected for now. After login succeeds, auto
                    // sync is turned on, cloud albums are fetched, and setAutoSyncSwitch runs
                    // again on the UI thread to show the new state.
                    if (!mApplication.getCloudManager().isLogin()) {
                        mApplication.getCloudManager().login(new Runnable() {
                            @Override
                            public void run() {
                                mApplication.getCloudManager().setAutoSync(true);
                                mApplication.getCloudManager().fetchCloudAlbums(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fetch callback can arrive after the fragment has
                                        // been detached; without the activity it cannot post to
                                        // the UI thread, so it stops.
                                        if (getActivity() == null)
                                            return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e(TAG, "setAutoSyncSwitch login success");

                                                setAutoSyncSwitch();

                                                LocalBroadcastManager.getInstance(mApplication.getAndroidContext())
                                                        .sendBroadcast(new Intent("com.syteza.gallery.action.LOGIN_FROM_SETTING_ACTION"));
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        return false;
                    }
                    // Logged in: the new value is stored first, so the setupWlanSwitch call below
                    // sees auto sync as on.
                    mApplication.getCloudManager().setAutoSync((Boolean) newValue);
                    if ((Boolean) newValue) {
                        if (mApplication.getCloudManager().isLogin()) {
                            LocalBroadcastManager.getInstance(mApplication.getAndroidContext())
                                    .sendBroadcast(new Intent("com.syteza.gallery.action.LOGIN_FROM_SETTING_ACTION"));
                        }
                        AvatarUtils.trackEvent(AvatarUtils.Catagory.CLOUDSYNC, AvatarUtils.Action.AUTO_OPEN, "", 0);
                        // Refreshes the WLAN switch, which becomes enabled now that auto sync is
                        // on.
                        setupWlanSwitch();

                        //开启云自动同步打开云回收站自动同步
                        startSyncTrash();
                    } else {
                        AvatarUtils.trackEvent(AvatarUtils.Catagory.CLOUDSYNC, AvatarUtils.Action.AUTO_CLOSE, "", 0);

                        // The WLAN switch is null on devices where setupWlanSwitch returns early.
                        if (mWlanSwitch != null) {
                            mWlanSwitch.setEnabled(false);
                            mWlanSwitch.setChecked(false);
                        }
                    }
                    // Removing any pending message before posting means several quick toggles
                    // within 500 ms lead to a single reload.
                    mHandler.removeMessages(FORCE_LOAD);
                    mHandler.sendEmptyMessageDelayed(FORCE_LOAD, 500);

                    return true;
                }
            });
        else
            mAutoSyncSwitch.setChecked(autoSync);

        setupWlanSwitch();

        // Created only once; on screens not in portrait it gets 52 dp padding on each side, like
        // the other preferences here.
        if (mCategory == null) {
            mCategory = new PreferenceCategory(getActivity());
            mCategory.setOrderingAsAdded(true);
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
                mCategory.setPreferencePadding(GalleryUtils.dp2px(getActivity(), 52),
                        GalleryUtils.dp2px(getActivity(), 52));
            }
            mPreferenceScreen.addPreference(mCategory);
        }

        getAlbumCategory();

        // The first call starts loader 0. Later calls restart it so the album list is rebuilt, and
        // both paths force a load right away.
        if(getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
            getLoaderManager().getLoader(0).forceLoad();
        }else {
            getLoaderManager().restartLoader(0, null, this).forceLoad();
        }

        // Clears a stored flag whenever the user is not both logged in and set to auto sync.
        if(!(mApplication.getCloudManager().isLogin() && autoSync)){
            GalleryUtils.removeFirstKey(mApplication.getAndroidContext());
        }
    }

    /**
     * Creates the album category lazily. It does nothing when logged out or when the category
     * already exists, so calling it again is harmless.
     */
    public void getAlbumCategory() {
        if(mApplication.getCloudManager().isLogin() && mAlbumCategory == null) {
            mAlbumCategory = new PreferenceCategory(getActivity());
            mAlbumCategory.setTitle(R.string.cloud_select_autosync_album);
            mAlbumCategory.setOrderingAsAdded(true);
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                mAlbumCategory.setPreferencePadding(GalleryUtils.dp2px(getActivity(), 52),
                        GalleryUtils.dp2px(getActivity(), 52));
            }
            mPreferenceScreen.addPreference(mAlbumCategory);
        }
    }

    /**
     * Starts SyncTrashService at once and also schedules job 1000 to repeat. Scheduling with the
     * same job id replaces the previous job instead of adding another. The job is not persisted,
     * so it does not survive a reboot.
     */
    private void startSyncTrash() {
        JobScheduler jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo periodicJob = new JobInfo.Builder(1000, new ComponentName(getActivity().getPackageName(),
                SyncTrashService.class.getName()))
                .setPeriodic(30 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
                .build();

        Intent msgIntent = new Intent(getActivity(), SyncTrashService.class);
        getActivity().startService(msgIntent);
        jobScheduler.schedule(periodicJob);
    }

    /**
     * Skipped entirely on devices for which isWifiDevicie is true, leaving mWlanSwitch null. The
     * switch shows wlanOnly only while auto sync is on, and is enabled only then.
     */
    private void setupWlanSwitch() {
        boolean autoSync = mApplication.getCloudManager().isAutoSyncOn();
        boolean wlanOnly = mApplication.getCloudManager().isWlanOnlyOn();
        Log.e(TAG, "setupWlanSwitch autoSync:" + autoSync + "wlanOnly:" + wlanOnly);
        if(DeviceTypeUtils.isWifiDevicie()){
            return;
        }

        if (mWlanSwitch == null)
            mWlanSwitch = setupSwitch(mPreferenceScreen, getString(R.string.cloud_wlan_setting_title),
                    getString(R.string.cloud_wlan_setting_summary), autoSync ? wlanOnly : false, autoSync, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning WLAN-only off needs confirmation. Returning false keeps the switch
                    // on until OK, where setChecked changes it without calling this listener
                    // again.
                    if (!(Boolean) newValue) {
                        new ActionDialog.Builder(getActivity(),
                                GalleryUtils.getCurrentActionDialogTheme(getActivity()))
                                .setMessageTitle(R.string.cloud_wlan_setting_check)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mWlanSwitch.setChecked(false);
                                        // The setting is written only while the master switch is
                                        // on; otherwise only the switch display changes.
                                        if(mAutoSyncSwitch.isChecked()) {
                                            mApplication.getCloudManager().setWlanOnly(false);
                                            AvatarUtils.trackEvent(AvatarUtils.Catagory.CLOUDSYNC, AvatarUtils.Action.WIFI_AUTO_CLOSE, "", 0);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        return false;
                    }
                    // Turning the switch on is always accepted, but it is stored only if auto sync
                    // is on.
                    if(mAutoSyncSwitch.isChecked()) {
                        mApplication.getCloudManager().setWlanOnly((Boolean) newValue);
                        AvatarUtils.trackEvent(AvatarUtils.Catagory.CLOUDSYNC, AvatarUtils.Action.WIFI_AUTO_OPEN, "", 0);
                    }
                    return true;
                }
            });
        else {
            mWlanSwitch.setChecked(autoSync ? wlanOnly : false);
            mWlanSwitch.setEnabled(autoSync);
        }
    }

    /**
     * Every switch is a CloudSwitchPreference added to the given parent, so it appears in
     * insertion order. The starting state is passed as the default value, and landscape gets 52 dp
     * padding on each side.
     */
    private SwitchPreference setupSwitch(PreferenceGroup parent, String title, String summary, boolean checked, boolean enabled,
                                         Preference.OnPreferenceChangeListener listener) {
        SwitchPreference preference = new CloudSwitchPreference(getContext());
        preference.setTitle(title);
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
            preference.setPreferencePadding(GalleryUtils.dp2px(getActivity(), 52),
                    GalleryUtils.dp2px(getActivity(), 52));
        }
        preference.setSummary(summary);
        preference.setDefaultValue(checked);
        preference.setEnabled(enabled);
        preference.setOnPreferenceChangeListener(listener);
        parent.addPreference(preference);
        return preference;
    }

    /**
     * Produced by CloudSettingLoader. onLoadFinished copies allCloudAlbums and builds switches
     * from syncOnAlbums only.
     */
    static class LoadResult {
        List<AlbumEntry> syncOnAlbums;
        List<AlbumEntry> syncOffAlbums;
        List<String> allCloudAlbums;

        LoadResult(List<AlbumEntry> syncOnAlbums, List<AlbumEntry> syncOffAlbums, List<String> allCloudAlbums) {
            this.syncOnAlbums = syncOnAlbums;
            this.syncOffAlbums = syncOffAlbums;
            this.allCloudAlbums = allCloudAlbums;
        }
    }

    /**
     * One album as the loader sees it. isLocalOrCloud is not final because it changes to
     * IS_CLOUD_AND_LOCAL after a cloud album is created.
     */
    static class AlbumEntry {
        String name;
        String localPath;
        int isLocalOrCloud; // 0 表示本地和云端都有
                            // 1 表示只有云端有
                            // 2 表示只有本地有
        final static int IS_CLOUD_AND_LOCAL = 0;
        final static int IS_CLOUD_ONLY = 1;
        final static int IS_LOCAL_ONLY = 2;

        AlbumEntry(String name, String localPath, int isLocalOrCloud) {
            this.name = name;
            this.localPath = localPath;
            this.isLocalOrCloud = isLocalOrCloud;
        }
    }

    /**
     * Delivers the delayed FORCE_LOAD messages. The isAdded check prevents using the LoaderManager
     * after the fragment has left its activity.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FORCE_LOAD) {
                Log.d(TAG, "FORCE_LOAD");
                if (isAdded())
                    getLoaderManager().getLoader(0).forceLoad();
            }
        }
    };

    /**
     * Runs through mHandler. Each change pushes the reload back by 100 ms, so a burst of URI
     * changes produces one reload.
     */
    ContentObserver mContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.removeMessages(FORCE_LOAD);
            mHandler.sendEmptyMessageDelayed(FORCE_LOAD, 100);
        }
    };

}
