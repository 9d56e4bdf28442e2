/*
 * Shows trashed media items in a swipeable pager and lets the user restore the current one or
 * delete it permanently. Local items go through MediaStore's trash flag on Android R and later,
 * and cloud items go through the cloud manager's binder with an asynchronous result callback.
 * setData must fill the shared static list before onCreate, because the title and pager read its
 * size; the arguments supply the starting item and position. Bottom-bar choices show a progress
 * dialog and run the work on a new thread. The paths end in finish(), which posts back to the
 * handler to toast, close the dialog and close the activity. Static flags report the outcome to
 * other code.
 */
package com.syteza.gallery.trash;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.syteza.cloudservice.lpcs.ILPCSResultCallback;
import com.syteza.cloudservice.lpcs.LPCSResult;
import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.DisplayPropertyUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zui.app.MessageDialog;
import zui.app.ProgressDialogX;
import zui.widget.BottomBarItem;
import zui.widget.BottomTabBar;
import zui.widget.BottomToolBar;

public class LenovoTrashDetailFragment extends Fragment {
    private static final String TAG = "LenovoTrashDetailFragment";
    ProgressBar mPrgressBar;
    private TextView mTitleText;
    private PhotoView mPhotoView;
    private VideoView videoView;
    private PhotoViewAttacher mAttacher;
    private ActionBar mBar;
    BottomToolBar bottomToolBar;
    BottomBarItem deleteButton;
    BottomBarItem recoveryButton;
    TrashDetailViewPager previewPager;
    TrashPreviewPagerAdapter trashPagerAdapter;
    private boolean mInMultiWindowMode;
    private boolean mIsLand;
    private boolean mIsPad;
    private boolean mIsWorkMode;
    private int mIsNavbarHeight;
    private boolean mIsNavigationShowing;
    /**
     * Cleared to "" when a local delete or restore starts, then set to the item's name once the
     * MediaStore call returns without throwing; it is static so other code can read it after this
     * screen closes.
     */
    public static String cloudName = "";

    /**
     * Created when the fragment is constructed, so it is bound to that thread's looper; finish()
     * posts here to get off the worker and binder threads.
     */
    Handler handler = new Handler();
    private String imagePath;
    /**
     * Static outcome flag, set true after a local restore or a successful cloud pickTrash.
     */
    public static boolean isRestore;

    private TrashItem trashItem;

    /**
     * Static outcome flag, set by a local MediaStore delete, a successful cloud dumpTrash, or the
     * result of File.delete in conformedDeletePhotos.
     */
    public static boolean isDelete;
    /**
     * Set true in onCreate and not reset in this class.
     */
    public static boolean isOnCreateTrashDetail;

    private ProgressDialogX mProgressDialogX;
    /**
     * finish() shows a toast only when this equals the recovery-success or network-failure string,
     * so any other value closes the screen silently.
     */
    private String errMsg = "";
    private static final String INDIA_LANGUAGE = "ta";
    private int position;
    /**
     * Shared by every instance. setData appends to it, and onDestroy clears and nulls it, so it
     * must be filled again before the next fragment is created.
     */
    private static ArrayList<TrashItem> mTrash_list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lenovo_trash_preview, container, false);
        previewPager = view.findViewById(R.id.preview_viewpager);
        bottomToolBar = view.findViewById(R.id.bottom_tool_bar);
        recoveryButton = bottomToolBar.findViewById(R.id.recover);
        deleteButton = bottomToolBar.findItemById(R.id.delete);
        mPrgressBar = view.findViewById(R.id.progressbar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // imagePath is set in onCreate to the trash directory plus the item name, so the listener
        // is normally wired; it stays unwired if that concatenation is empty.
        if (!TextUtils.isEmpty(imagePath)) {
            initBottomBarListener();
        }
    }
    private void initBottomBarListener() {
        // Routes recover to trueRestore and delete to trueDeletion; any other id is ignored.
        bottomToolBar.setOnSelectoinChangeListener(new BottomTabBar.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(BottomTabBar tabBar, int menuItemId) {
                Log.d(TAG, "onSelectionChanged");
                if (menuItemId == R.id.recover) {
                    trueRestore();
                } else if (menuItemId == R.id.delete) {
                    trueDeletion();
                }
            }
        });
    }

    /**
     * Permanent delete asks for confirmation first, while restore does not. Cancel re-enables the
     * delete button and only dismisses the dialog.
     */
    private void trueDeletion() {
        new MessageDialog.Builder(getActivity(), GalleryUtils.getCurrentMessageDialogTheme(getActivity()))
                .setMessage(getString(R.string.trash_prompt_box_title))
                .setMessageDialogType(0)
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteButton.setEnabled(true);
                        dialog.dismiss();
                    }
                }).create().show();
    }
    /**
     * The dialog is shown on the calling thread before the worker starts, because the
     * ContentResolver and binder calls run off the main thread.
     */
    private void deleteFile() {
        createProgressDialog(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                conformedDeleteRestorePhotos(false);
            }
        }).start();
    }

    /**
     * Builds a dialog only when none exists, so repeated taps while work is running never stack
     * dialogs; the flag picks the deleting or restoring message. The dialog cannot be cancelled,
     * so only closeProgressDialog removes it.
     */
    private void createProgressDialog(boolean isDeleteFile) {
        if (isDeleteFile) {
            if (mProgressDialogX == null) {
                mProgressDialogX = new ProgressDialogX(getContext());
                mProgressDialogX.setMessage(R.string.trash_delete_ing_file);
                mProgressDialogX.setCancelable(false);
                mProgressDialogX.show();
            }
        }else {
            if (mProgressDialogX == null) {
                mProgressDialogX = new ProgressDialogX(getContext());
                mProgressDialogX.setMessage(R.string.trash_restoring_file);
                mProgressDialogX.setCancelable(false);
                mProgressDialogX.show();
            }
        }
    }

    /**
     * Nulling the field lets the next createProgressDialog build a fresh dialog.
     */
    private void closeProgressDialog() {
        if(mProgressDialogX!=null){
            mProgressDialogX.dismiss();
            mProgressDialogX = null;
        }
    }

    /**
     * Starts the restore on a worker thread, after showing the non-cancellable restoring dialog.
     */
    private void trueRestore() {
        createProgressDialog(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                conformedDeleteRestorePhotos(true);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. The id list is created fresh on each call and gets an entry only
     * when the current item is a cloud item.
     */
    private void conformedDeleteRestorePhotos(boolean isRestore) {
        List<String> cloudyIdList = new ArrayList<>();
        if (isRestore) {
            restoreLocalOrCloud(cloudyIdList);
        } else {
            deleteLocalOrCloud(cloudyIdList);
        }
    }

    /**
     * A cloud item only has its id queued for dumpTrash. A local item is deleted through its
     * MediaStore image or video URI, for example the Images external URI with id 42 appended. The
     * cloud call runs only when the list is non-empty, so a local delete never reaches it.
     */
    private void deleteLocalOrCloud(List<String> cloudyIdList) {
        if (trashItem != null) {
            cloudyIdList.clear();
            if(trashItem.isCloudyItem()) {
                cloudyIdList.add(String.valueOf(trashItem.getId()));
            } else {
                cloudName = "";
                Uri baseUri = null;
                if (trashItem.isImage()) {
                    baseUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, trashItem.getId());
                }else{
                    baseUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, trashItem.getId());
                }
                // Below Android R there is no local delete here; the screen just closes.
                if (GalleryUtils.isAtLeastBuildVersion(Build.VERSION_CODES.R)) {
                    // only match trashed items and delete them permanently
                    Bundle originalBundle = new Bundle();
                    // MATCH_ONLY limits the delete to rows that MediaStore currently marks as
                    // trashed.
                    originalBundle.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
                    originalBundle.putBoolean("android:query-arg-allow-movement", false);
                    try {
                        getActivity().getContentResolver().delete(baseUri, originalBundle);
                        // The flags are set only when delete returns without throwing.
                        isDelete = true;
                        cloudName = trashItem.getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("zlq","delete exception as " + e.getMessage());
                        finish();
                    }
                    // Runs whether or not the delete threw, and its finally block calls finish().
                    deleteShadowVideoShips();
                } else {
                    finish();
                }
            }
        }
        if (cloudyIdList.size() > 0) {
            startDeleteCloudTrashItem(cloudyIdList);
        }
    }

    /**
     * Derives the camera path the video had before it was trashed and removes its shadow-video
     * entry. For example, ".../DCIM/Camera/.trashed-123-VID_0001.mp4" gives
     * ".../DCIM/Camera/VID_0001.mp4". Paths outside DCIM/Camera or without "-VID_" leave
     * shadowPath empty. A throw from substring or the query is caught and only logged.
     */
    private void deleteShadowVideoShips(){
        Cursor cursor = null;
        try {
            String odlPath = trashItem.getOld_full_path();
            String StartWith = "'";
            String endWith = "',";
            String shadowPath = "";
            StringBuilder whereArgsString = new StringBuilder("(");
            if (odlPath.indexOf("/DCIM/Camera") != -1 && odlPath.indexOf("-VID_") != -1 ) {
                shadowPath = odlPath.substring(0, odlPath.indexOf(".trashed-")) + odlPath.substring(odlPath.indexOf("VID"));
            }
            // Builds "('path'," so that the trailing comma can be swapped for ")" below, giving a
            // one-entry list such as "('.../VID_0001.mp4')" for batchDeleteShadowVideoShips.
            whereArgsString.append(StartWith).append(shadowPath).append(endWith);
            cursor = getActivity().getContentResolver().query(GalleryContract.ShadowVideoShips.CONTENT_URI, GalleryContract.ShadowVideoShips.PROJECTIONS, "_data=? ", new String[]{shadowPath}, null);
            // The batch delete runs only when a shadow row with this exact _data exists.
            if (cursor != null && cursor.moveToFirst()) {
                whereArgsString.deleteCharAt(whereArgsString.length() - 1);
                whereArgsString.append(")");
                GroupBucketHelper.batchDeleteShadowVideoShips(getActivity().getContentResolver(), whereArgsString.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteLocalOrCloud: " + e);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            // Always closes the screen, even after a caught exception.
            finish();
        }
    }

    /**
     * Local items are restored synchronously on this worker thread. Cloud items only queue their
     * id here, and the recovery flag is raised before pickTrash is called.
     */
    private void restoreLocalOrCloud(List<String> cloudyIdList) {
        if (trashItem != null) {
            if(!trashItem.isCloudyItem()) {
                restoreItem();
            }else{
                //add to cloudyIdList when restore a cloudy trash item
                cloudyIdList.add(String.valueOf(trashItem.getId()));
            }
            if (cloudyIdList.size() > 0) {
                GroupUtils.setCloudTrashRecovery(getActivity(), true);
                startRecoveryCloudTrashItem(cloudyIdList);
            }
        }
    }

    /**
     * Called from the runnable that finish() posts, so it runs on the handler's thread.
     */
    private void toast() {
            ToastUtil.showToast(getContext(), errMsg);
    }

    /**
     * Re-registers the item's group folder first, then clears IS_TRASHED on its image or video
     * row. If the update throws, the method finishes and returns early, so the success message and
     * isRestore stay unset and no toast appears. A video also gets its shadow entry re-added to
     * the video group.
     */
    private void restoreItem() {
        insertGroupBucketToGroupTable(trashItem);
        cloudName = "";
        if (trashItem.isImage()) {
            Uri baseUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, trashItem.getId());
            ContentResolver contentResolver = getContext().getContentResolver();
            ContentValues imageValues = new ContentValues();
            imageValues.put(MediaStore.Images.Media.IS_TRASHED, 0);
            Log.i("zlq", "restore type onlyDeleteGroupData 2222 id = " + trashItem.getId() + " baseUri =" + baseUri);
            try {
                int update = contentResolver.update(baseUri, imageValues, null, null);
                cloudName = trashItem.getName();
                Log.i("zlq", "total restore image count1 " + update);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("zlq","ex as " + e.getMessage());
                finish();
                return;
            }

        } else {
            Uri baseUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, trashItem.getId());
            ContentResolver contentResolver = getContext().getContentResolver();
            ContentValues imageValues = new ContentValues();
            Log.i("zlq", "restore type video 22222 id =" + trashItem.getId() + " baseUri = " + baseUri);
            imageValues.put(MediaStore.Video.Media.IS_TRASHED, 0);
            try {
               int update =  contentResolver.update(baseUri, imageValues, null, null);
                cloudName = trashItem.getName();
                Log.i("zlq", "restore total video count1 " + update);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("zlq","ex as " + e.getMessage());
                finish();
                return;
            }
            addToVideoGroup();
        }
        errMsg = getActivity().getString(R.string.recovery_trash_success);
        isRestore = true;
        finish();
    }

    /**
     * Acts only on old paths under the camera group folder that still contain ".trashed". For
     * example, ".../DCIM/Camera/<group dir>/Trip/.trashed-123-IMG_1.jpg" gives bucketPath
     * ".../<group dir>/Trip" and groupName "Trip". A path without "/.trashed" makes substring
     * throw; that exception, like any other here, is only logged.
     */
    private void insertGroupBucketToGroupTable(TrashItem trashItem){
        try {
            String old_full_path = trashItem.getOld_full_path();
            String groupBucketPath = "DCIM/Camera" + File.separator + "ZuiGalleryGroup" + File.separator;
            if (old_full_path == null || (!old_full_path.contains(groupBucketPath))) {
                return;
            }
            if (!old_full_path.contains(".trashed")) {
                return;
            }
            if (old_full_path.contains(".trashed")){
                //get folder bucket
                String bucketPath = old_full_path.substring(0, old_full_path.indexOf("/.trashed"));
                String groupName = bucketPath.substring(bucketPath.lastIndexOf("/") + 1);
                long mDeviceFolderID = GroupUtils.isFolderInGroup(getActivity().getContentResolver(), groupName, bucketPath);
                // isFolderInGroup returns an id, and only a value above zero counts as already
                // present.
                boolean isBucketExistInGroupTable = mDeviceFolderID > 0;
                //if the group folder exists but is not yet in the group table,
                //insert the folder to group table
                if (GroupUtils.isGroupFolderExist(groupName) && !isBucketExistInGroupTable) {
                    GroupBucketHelper.insertGroupBucketToGroupTable(getActivity().getContentResolver(), groupName);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "insertGroupBucketToGroupTable: " + e);
        }
    }

    /**
     * Uses the same old-path to camera-path derivation as deleteShadowVideoShips. Column 2 of the
     * shadow projection is read as an int state, and only the five listed states cause the path to
     * be re-added to the video group with 6. Missing rows and other states change nothing.
     */
    private void addToVideoGroup() {
        Cursor cursor = null;
        try {
            String odlPath = trashItem.getOld_full_path();
            String shadowPath = "";
            if (odlPath.indexOf("/DCIM/Camera") != -1 && odlPath.indexOf("-VID_") != -1) {
                shadowPath = odlPath.substring(0, odlPath.indexOf(".trashed-")) + odlPath.substring(odlPath.indexOf("VID"), odlPath.length());
            }
            cursor = getActivity().getContentResolver().query(GalleryContract.ShadowVideoShips.CONTENT_URI, GalleryContract.ShadowVideoShips.PROJECTIONS, "_data=? ", new String[]{shadowPath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int shadowPathState = cursor.getInt(2);
                if (shadowPathState == 6 || shadowPathState == 8 || shadowPathState == 10 || shadowPathState == 11 || shadowPathState == 13) {
                    GroupBucketHelper.addToVideoGroup(getContext().getContentResolver(), shadowPath, 6);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreItem: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Without a network it sets the network-failure message and closes, so that toast appears.
     * Otherwise it calls pickTrash when the user is logged in and auto-sync is allowed. The
     * callback arrives later on a binder thread, and the screen stays open with the dialog until
     * it does.
     */
    private void startRecoveryCloudTrashItem(List<String> mCloudyList) {
        boolean isConnected = CloudUtils.isNetConnected(getActivity());
        if (!isConnected) {
            errMsg =  getActivity().getString(R.string.wb_network_connect_failed);
            finish();
            return;
        }
        try {
            if (((GalleryApp) getActivity().getApplication()).getCloudManager().isLogin() &&
                    ((GalleryApp) getActivity().getApplication()).getCloudManager().isAutoSyncAllowed()) {
                Log.i("zlq", " call startRecoveryCloudTrashItem" + mCloudyList.size());
                ((GalleryApp) getActivity().getApplication()).getCloudManager().getiBinder().pickTrash(mCloudyList, new ILPCSResultCallback.Stub() {
                    @Override
                    public void onResult(LPCSResult result) throws RemoteException {
                        Log.d("zlq", "resule is " + result + " && code is " + result.getErrCode() + " && errMsg is " + result.getErrMsg());
                        // Success sets the success message and flag before finishing, so the
                        // recovery toast shows.
                        if (result.isSuccess()) {
                            errMsg = getActivity().getString(R.string.recovery_trash_success);
                            isRestore = true;
                            finish();
                        }
                        //result error
                        if (!result.isSuccess()) {
                            if ("11".equals(result.getErrCode())) {
                                String msg = result.getErrMsg();
                                Log.e(TAG, "pickTrash errorCode: ResultCode.RESULT_ERROR_NO_SPACE, errMsg:" + msg);
                                CloudUtils.startRecycleSpaceErrorActivity(getActivity().getApplication(), msg);
                            }
                            finish();
                        }
                    }
                });
            } else {
                // Signed out or sync off: no callback will come, so the screen closes now.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }


    /**
     * May be called from worker or binder threads, so the UI work is posted to the handler with a
     * 200 ms delay. The toast shows only for the two matching messages; then the dialog closes and
     * the activity finishes. Each call posts its own runnable.
     */
    private void finish() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (errMsg.equals(getString(R.string.recovery_trash_success)) || errMsg.equals(getActivity().getString(R.string.wb_network_connect_failed))) {
                        toast();
                    }
                    closeProgressDialog();
                    getActivity().finish();
                }
            }, 200);
    }

    @Override

    public void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed finish runnables so that they do not run after the fragment is
        // destroyed.
        if(handler != null ){
            handler.removeCallbacksAndMessages(null);
        }
        // Empties the shared static list, which other instances also see.
        clearList();
    }

    /**
     * After the media scanner reports the path as scanned, it posts to the handler to delete the
     * trash copy and show the recovery-success toast.
     */
    public void scanFile(String path) {
        MediaScannerConnection.scanFile(getActivity(), new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        Log.d(TAG, "\u6062\u590d\u6587\u4ef6\u626b\u63cf\u5b8c\u6210 path:" + scannedPath + " uri:" + uri);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                conformedDeletePhotos();
                                Toast.makeText(getActivity(), getContext().getString(R.string.recovery_trash_success),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    /**
     * A cloud item needs a network: without one it toasts and returns without closing the
     * activity. Otherwise it queues the id for dumpTrash. A local item loses its TrashFiles row by
     * id and the file at imagePath, and isDelete takes File.delete's result. The activity is then
     * closed directly, not through finish().
     */
    private void conformedDeletePhotos() {
        if (trashItem.isCloudyItem()) {
            if (!CloudUtils.isNetConnected(getActivity())) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.wb_network_connect_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            List<String> cloudyIdList = new ArrayList<>();
            cloudyIdList.add(String.valueOf(trashItem.getId()));
            startDeleteCloudTrashItem(cloudyIdList);
        } else {
            try {
                getActivity().getContentResolver().delete(GalleryContract.TrashFiles.CONTENT_URI, "_id=?",
                        new String[]{String.valueOf(trashItem.getId())});
                isDelete = new File(imagePath).delete();
            } catch (Exception e) {
                Log.d(TAG, "exception occure during deleteing " + imagePath);
                e.printStackTrace();
            }
        }
        getActivity().finish();
    }

    /**
     * Mirrors startRecoveryCloudTrashItem but calls dumpTrash. A success only sets isDelete, so
     * errMsg stays unchanged and a successful cloud delete closes without a toast.
     */
    private void startDeleteCloudTrashItem(List<String> mCloudyList) {
        boolean isConnected = CloudUtils.isNetConnected(getActivity());
        if (!isConnected) {
            errMsg = getActivity().getString(R.string.wb_network_connect_failed);
            finish();
            return;
        }
        try {
            if (((GalleryApp) getActivity().getApplication()).getCloudManager().isLogin() &&
                    ((GalleryApp) getActivity().getApplication()).getCloudManager().isAutoSyncAllowed()) {
                Log.d("cloudtrash_delete", " call startDeleteCloudTrashItem");
                ((GalleryApp) getActivity().getApplication()).getCloudManager().getiBinder().dumpTrash(mCloudyList, new ILPCSResultCallback.Stub() {
                    @Override
                    public void onResult(LPCSResult result) throws RemoteException {
                        Log.i("zlq", "resule is " + result + " && code is " + result.getErrCode() + " && errMsg is " + result.getErrMsg());
                        if (result.isSuccess()) {
                            isDelete = true;
                            finish();
                        }
                        // Failure closes the screen with no message.
                        if (!result.isSuccess()) {
                            finish();
                        }
                    }
                });
            } else {
                // Signed out or sync off: no callback will come, so the screen closes now.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Requires arguments holding the parcelable item, and requires setData to have run first,
     * because the size log and loadActionBar read mTrash_list. For example, item name "a.jpg"
     * gives imagePath TRASH_DIRECTORY_PATH + "a.jpg".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "detailfragment oncreate");
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        trashItem = data.getParcelable("com.syteza.gallery.trash_item");
        imagePath = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + trashItem.getName();
        position = data.getInt("position");
        Log.i("zlq","trash  List " + mTrash_list.size());
        mBar = getActivity().getActionBar();
        mBar.setDisplayHomeAsUpEnabled(true);
        loadActionBar();
        setHasOptionsMenu(true);
        isOnCreateTrashDetail = true;
    }


    /**
     * After this, mTrash_list is null until setData creates a new list.
     */
    private void clearList() {
        if (mTrash_list != null) {
            mTrash_list.clear();
            mTrash_list = null;
        }
    }

    /**
     * Replaces the action bar with a custom view whose image closes the activity. The title is the
     * current_photo_count format filled with position and list size, for example position 3 and 10
     * items.
     */
    private void loadActionBar() {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.trash_action_bar_title, null);
        ImageView imageViewClick = (ImageView) mView.findViewById(R.id.image_click);
        // The back image closes the activity directly, without going through finish().
        imageViewClick.setOnClickListener(view -> getActivity().finish());
        mTitleText = (TextView) mView.findViewById(R.id.title);
        mTitleText.setText(getString(R.string.current_photo_count,
                position, mTrash_list.size()));
        mBar.setCustomView(mView, layoutParams);
        mBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Reloads the pager on every resume, so each return to this screen builds a new adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        resetNavigation();
        loadPhoto();
    }

    /**
     * Sets the bottom padding to the system window inset so that the toolbar sits above the
     * navigation bar, and keeps the other three paddings.
     */
    private void resetNavigation() {
        RelativeLayout mLayout = getView().findViewById(R.id.preview_main_layout);
        RelativeLayout childLayout = mLayout.findViewById(R.id.layout);
        childLayout.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    private void getDevicesStatus() {
        Context context = getContext();
        mIsLand = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        mIsPad = DeviceTypeUtils.isPad(context);
        mIsWorkMode = DeviceTypeUtils.isWorkingMode(context);
        mIsNavbarHeight = DisplayPropertyUtils.getWorkNavbarHeight(context);
        mInMultiWindowMode = getActivity().isInMultiWindowMode();
        mIsNavigationShowing = DisplayPropertyUtils.isNavigationShowing(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Appends rather than replaces: a list of 5 followed by another setData of 5 gives 10 until
     * onDestroy clears it.
     */
    public static void setData(ArrayList<TrashItem> trashItems) {
        if (mTrash_list == null) {
            mTrash_list = new ArrayList<>();
        }
        mTrash_list.addAll(trashItems);
    }

    /**
     * Does nothing when the list is empty. The pager is hidden until dismissProgressDialog shows
     * it, and it opens at the page whose id matches trashItem. The offscreen limit of 2 keeps two
     * pages on each side loaded.
     */
    private void loadPhoto() {
        if (mTrash_list.size() > 0) {
            trashPagerAdapter = new TrashPreviewPagerAdapter(this);
            previewPager.setAdapter(trashPagerAdapter);
            previewPager.setOffscreenPageLimit(2);
            trashPagerAdapter.setData(mTrash_list);
            int index = findOutIndex(trashPagerAdapter.getData(), trashItem);
            previewPager.setVisibility(View.INVISIBLE);
            previewPager.setCurrentItem(index, true);
        }
    }

    /**
     * Passes false to setNationBarVisible when the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        nationBarControl(false);
    }

    private boolean nationBarControl(boolean showNationBar) {
        return DisplayPropertyUtils.setNationBarVisible(getActivity(), showNationBar);
    }

    private void resetNavigationBarMargin() {
        RelativeLayout mParentLayout = getView().findViewById(R.id.preview_main_layout);
        RelativeLayout childLayout = mParentLayout.findViewById(R.id.layout);
        View view = childLayout.findViewById(R.id.view);
        BottomToolBar bottomToolBar = childLayout.findViewById(R.id.bottom_tool_bar);
        if (childLayout != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) childLayout.getLayoutParams();
            if (mIsNavigationShowing && !mInMultiWindowMode) {
                if (mIsLand) {
                    if (mIsPad) {
                        params.setMargins(0,0,0,0);
                        childLayout.setPadding(0,0,0,mIsNavbarHeight);
                    } else {
                        params.setMargins(0,0,0,0);
                        childLayout.setPadding(0,0,0,0);
                    }
                   if (mIsWorkMode) {
                       childLayout.setPadding(0,0,0,mIsNavbarHeight);
                   }
                    if (nationBarControl(true)) {
                       childLayout.setPadding(0,0,0,0);
                    }
                } else {
                        params.setMargins(0,0, 0, mIsNavbarHeight);
                        childLayout.setPadding(0,0,0,0);
                }
            } else if (!(mInMultiWindowMode && mIsNavigationShowing)) {
                params.setMargins(0 ,0 ,0 ,0);
                childLayout.setPadding(0 ,0,0 ,0);
            }
            layoutParams.height = bottomToolBar.getMeasuredHeight();
            view.setLayoutParams(layoutParams);
            childLayout.setLayoutParams(params);
        }
        mParentLayout.requestLayout();
    }


    /**
     * Reveals the pager hidden in loadPhoto and hides the progress bar; the ProgressDialogX is
     * left untouched.
     */
    public void dismissProgressDialog() {
            previewPager.setVisibility(View.VISIBLE);
            mPrgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs a linear search by id and falls back to 0 when nothing matches. For ids [4, 7, 9],
     * current id 7 gives 1 and id 5 gives 0.
     */
    private int findOutIndex(List<TrashItem> trashItems, TrashItem currentItem) {
        int currentId = currentItem.getId();
        int index = 0;
        for (int i = 0; i < trashItems.size(); i++) {
            TrashItem item = trashItems.get(i);
            if (item.getId() == currentId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Together with setCurrentTrashItem, this decides which item the bottom-bar actions and
     * conformedDeletePhotos act on.
     */
    public void setCurrentImagePath(String imagePath){
        this.imagePath = imagePath;
    }

    public void setCurrentTrashItem(TrashItem pageItem){
        this.trashItem = pageItem;
    }

    /**
     * Needs mTitleText from loadActionBar, so it only works after onCreate; the total shown is the
     * current size of the shared list.
     */
    public void setCurrentImagePosition(int position){
        mTitleText.setText(getString(R.string.current_photo_count, position, mTrash_list.size()));
    }
}
