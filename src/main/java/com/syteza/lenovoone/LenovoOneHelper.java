/*
 * Routes single media items or the current selection either to a remote file-transfer service or
 * to platform drag-and-drop. Each public entry point fetches the service from the manager
 * singleton and acts only when the remote's connection state is 1. The drag paths also require a
 * non-positive input device id. Send paths that have an activity first show a confirmation screen
 * through RxActivityResult and submit the open task only after a successful result. open() skips
 * that screen by passing no activity. Only drag falls back to system drag-and-drop, and only when
 * a global setting enables it.
 */
package com.syteza.lenovoone;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.util.Log;
import com.syteza.lenovoone.ui.tool.Extras;
import com.syteza.lenovoone.ui.tool.LenovoOneUIUtil;
import com.syteza.sdk.lenovoone.manager.LenovoOneManager;
import com.syteza.sdk.service.file.SettingsConfig;
import com.syteza.sdk.service.file.ZuiTransferService;
import com.syteza.sdk.service.file.model.Remote;
import com.syteza.sdk.service.file.task.TransferFileTask;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import rx_activity_result2.RxActivityResult;

public class LenovoOneHelper {
    private static final String TAG = "LenovoOneHelper";
    private static final String KEY_DRAG_AND_DROP_ENABLE = "drag_and_drop_enable";

    /**
     * Returns true only when the transfer service takes the drag. The platform fallback returns
     * false even when the drag started, and any exception it throws (including a failed cast of
     * the GL root) is logged and swallowed.
     */
    public static boolean drag(AbstractGalleryActivity activity, MediaItem item, int deviceId) {
        ZuiTransferService zuiTransferService = LenovoOneManager.instance().service(ZuiTransferService.class);
        if (zuiTransferService == null) {
            Log.d("lenovooneXX","drag: zuiTransferService!=null");
            return  false;
        }
        Remote remote = zuiTransferService.getRemote();
        Log.d("lenovooneXX",  "drag):" + (remote.getConnection() == 1) + " isLenovoOneMotion(deviceId):" + isLenovoOneMotion(deviceId)   );
        // Connection state 1 is the only value treated as connected. The device-id check further
        // limits service drags to events whose device id is zero or less.
        if (remote.getConnection() == 1 && isLenovoOneMotion(deviceId)) {
            List<Uri> list = new ArrayList<>();
            list.add(activity.getDataManager().getContentUri(item.mPath));
            doDrag(zuiTransferService, list);
            return true;
        } else if (isEnableDragAndDrop(activity.getApplicationContext())) {
            try{
                startDragAndDrop(activity, item);
            }catch (Exception e){
                Log.e(TAG, e.getMessage(), e);
            }
            return false;
        } else {
            Log.d(TAG, "drag fail remote.getConnection():" + remote.getConnection() + " deviceId:" + deviceId);
            return false;
        }
    }

    /**
     * Sends one item through the confirmation flow when connected. If the service is missing or
     * not connected, nothing happens beyond a log line.
     */
    public static void send(Activity activity, DataManager dataManager, MediaItem mediaItem) {
        ZuiTransferService zuiTransferService = LenovoOneManager.instance().service(ZuiTransferService.class);
        if (zuiTransferService != null) {
            Remote remote = zuiTransferService.getRemote();
            Log.d("lenovooneXX",  "send):" + (remote.getConnection() == 1)  );
            if (remote.getConnection() == 1) {
                List<Uri> list = new ArrayList<>();
                list.add(dataManager.getContentUri(mediaItem.mPath));
                Log.d("lenovooneXX", "start to doSend");
                doSend(remote, activity, zuiTransferService, list);
            }
        } else {
            Log.d("lenovooneXX","send: zuiTransferService!=null");
        }
    }

    /**
     * Opens the item remotely with no confirmation, because the null activity makes doSend submit
     * the open task directly. Returns false if the service is absent, the remote is not connected,
     * the device id is positive, or the remote-open setting is off.
     */
    public static boolean open(DataManager dataManager, MediaItem mediaItem, int deviceId){
        ZuiTransferService zuiTransferService = LenovoOneManager.instance().service(ZuiTransferService.class);
        if (zuiTransferService != null) {
            Remote  remote = zuiTransferService.getRemote();
            SettingsConfig settingsConfig = zuiTransferService.getConfig();
            if (remote.getConnection() == 1 && isLenovoOneMotion(deviceId) && settingsConfig.isOpenMediaRemotely()) {
                List  list = new ArrayList();
                list.add(dataManager.getContentUri(mediaItem.mPath));
                doSend(remote,(Activity)null, zuiTransferService, list);
                return true;
            }
        }
        return false;
    }

    /**
     * Batch form of drag without the platform fallback. The whole current selection goes to the
     * service in a single drag task.
     */
    public static boolean dragBatch(DataManager dataManager, SelectionManager selectionManager, int motionEventDeviceId) {
        ZuiTransferService zuiTransferService = LenovoOneManager.instance().service(ZuiTransferService.class);
        if (zuiTransferService != null) {
            Remote remote = zuiTransferService.getRemote();
            Log.d("lenovooneXX",  "dragBatch):" + (remote.getConnection() == 1) + " isLenovoOneMotion(deviceId):" + isLenovoOneMotion(motionEventDeviceId)   );
            if (remote.getConnection() == 1 && isLenovoOneMotion(motionEventDeviceId)) {
                List<Uri> list = selectedUris(dataManager, selectionManager);
                doDrag(zuiTransferService, list);
                return true;
            } else {
                Log.d("lenovooneXX", "dragBatch fail remote.getConnection():" + remote.getConnection() + " deviceId:" + motionEventDeviceId);
                return false;
            }
        } else {
            Log.d("lenovooneXX","dragBatch: zuiTransferService!=null");
            return false;
        }
    }

    /**
     * Batch form of send. An empty selection still produces an empty list, which goes through the
     * confirmation flow.
     */
    public static void sendBatch(Activity activity, DataManager dataManager, SelectionManager selectionManager) {
        ZuiTransferService zuiTransferService = LenovoOneManager.instance().service(ZuiTransferService.class);
        if (zuiTransferService != null) {
            Remote remote = zuiTransferService.getRemote();
            Log.d("lenovooneXX",  "sendBatch):" + (remote.getConnection() == 1)  );
            if (remote.getConnection() == 1) {
                List<Uri> list = selectedUris(dataManager, selectionManager);
                Log.d("lenovooneXX","sendBatch start to doSend");
                doSend(remote, activity, zuiTransferService, list);
            }
        } else {
            Log.d("lenovooneXX","sendBatch: zuiTransferService!=null");
        }
    }

    private static  void doDrag( ZuiTransferService zuiTransferService,  List<Uri> uriList){
        zuiTransferService.submit(TransferFileTask.drag(uriList));
    }

    /**
     * With an activity, the URIs are passed as strings with the remote's name to a confirmation
     * screen. The open task is submitted only if that screen ends with RESULT_OK; any other result
     * submits nothing, and errors are only logged. Without an activity, the open task is submitted
     * at once.
     */
    private static void doSend(Remote remote, Activity activity,  ZuiTransferService zuiTransferService, List<Uri> list) {
        if(activity!=null){
            String[] array = (String[]) list.stream().map(uri -> uri.toString()).collect(Collectors.toList()).toArray(new String[0]);
            Extras extras = new Extras(remote.getName(), null, array);
            // Starting the screen is posted to the UI thread, so callers may invoke send from any
            // thread.
            activity.runOnUiThread(()->{
                RxActivityResult
                        .on(activity)
                        .startIntent(LenovoOneUIUtil.intent(activity, extras))
                        .map(result -> result.resultCode())
                        .map(integer -> integer == Activity.RESULT_OK)
                        .filter(aBoolean -> aBoolean == true)
                        .subscribe(aBoolean -> {
                            zuiTransferService.submit(TransferFileTask.open(list));
                        }, throwable -> {
                            Log.e(TAG, throwable.toString());
                        });
            });

        }else{
            zuiTransferService.submit(TransferFileTask.open(list));
        }
    }

    /**
     * Converts each selected path to its content URI, keeping the order returned by the selection
     * manager.
     */
    private static List<Uri> selectedUris(DataManager dataManager, SelectionManager selectionManager) {
        List<Path> selected = selectionManager.getSelected(false);
        List<Uri> list = new ArrayList<>();
        for (Path path : selected) {
            list.add(dataManager.getContentUri(path));
        }
        return list;
    }

    /**
     * 传出端调用
     */
    public static void startDragAndDrop(AbstractGalleryActivity activity, MediaItem mediaItem) {
        ClipData.Item item = new ClipData.Item(activity.getDataManager().getContentUri(mediaItem.getPath()));
        ClipData clipData = new ClipData(mediaItem.getName(), new String[]{mediaItem.getMimeType()}, item);
        ImageDragShadowBuilder myShadow = new ImageDragShadowBuilder(mediaItem, activity.getResources());
        // The GL root serves as the view that starts the drag; the cast fails if it is not a View.
        View contentView = (View) activity.getGLRoot();
        // The global flags let a drop target in another app receive the clip and read its content
        // URI.
        contentView.startDragAndDrop(clipData, myShadow, null, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
    }

    public static boolean isEnableDragAndDrop(Context context) {
        // A missing setting reads as 0, so drag-and-drop stays off unless the global value is
        // positive.
        return Settings.Global.getInt(context.getContentResolver(), KEY_DRAG_AND_DROP_ENABLE, 0) > 0;
    }
    private static boolean isLenovoOneMotion(int deviceId) {
        return deviceId <= 0;
    }
}
