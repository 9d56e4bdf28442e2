/*
 * Runs the trash screen. A loader supplies trashed local MediaStore items, cloud trash rows are
 * merged into the same grid adapter, and an action mode lets the user pick items to restore or
 * delete for good. Each restore or delete runs on a worker thread that splits the selection into a
 * local half and a cloud half. The local half uses direct ContentResolver calls; the cloud half
 * goes out as one request to the cloud service binder. countLatch sizes countDownLatch to the
 * number of non-empty halves, and each half counts it down once when it finishes. The worker then
 * posts the toast and refresh through the main-thread handler, while static flags on
 * LenovoTrashDetailFragment tell onResume when the detail page already acted on an item.
 */
package com.syteza.gallery.trash;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syteza.cloudservice.lpcs.ILPCSResultCallback;
import com.syteza.cloudservice.lpcs.LPCSResult;
import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.AvatarUtils;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.DisplayPropertyUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import zui.app.MessageDialog;
import zui.app.ProgressDialogX;

/**
 * Serves as the loader callbacks for the List<TrashItem> loader that onCreate starts with id 0.
 * Also serves as the click listener for the select-all, back and action-mode views, and onClick
 * tells them apart by view id.
 */
public class LenovoTrashListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<TrashItem>>, View.OnClickListener {
    private static final String TAG = "LenovoTrashListFragment";

    /**
     * Bottom bar holding the restore and delete buttons. startActionMode makes it visible and
     * destActionMode hides it again.
     */
    private LinearLayout mLayout;
    private LinearLayout mButtonLayout;
    RecyclerView recyclerView;
    private LinearLayout mEmptyLayout;
    Button recoveryButton;
    Button deleteButton;

    private RelativeLayout mActionBar;
    private ImageView mImageBack;
    private TextView mCheckedAll;
    private ImageButton mActionMode;
    private TextView mTitle;


    /**
     * Created in onCreateView, so it exists before onActivityCreated lays out the grid. Its
     * statusInActionMode flag drives the grid's bottom margin and the back-key behaviour.
     */
    LenovoTrashRecyclerListAdapter trashRecyclerListAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Returned by initLoader in onCreate. onResume, refresh and the restore and delete paths
     * reload the list through forceLoad.
     */
    Loader<List<TrashItem>> mLoader;
    /**
     * Bound to the Looper of the thread that constructs the fragment. Worker threads and binder
     * callbacks post toasts, refreshes and delayed adapter updates through it, and onDestroy
     * clears its queue.
     */
    Handler handler = new Handler();
    /**
     * Default column count, replaced in screenOrientation by the portrait or landscape integer
     * resource before the layout manager is built.
     */
    private int spanCount = 4;
    /**
     * True while every item is selected. It decides whether the select-all view selects or
     * deselects, and dropoutMode also treats it as being in action mode.
     */
    private boolean actionModeSelectAll = false;
    /**
     * Shared between the worker thread, the binder callbacks and the restore code. Its count is
     * the number of halves, local and cloud, still pending, and countLatch or
     * detailsPageDeleteOrRestore create it.
     */
    private CountDownLatch countDownLatch;
    /**
     * Local items still to be processed in the current operation. The local half counts the latch
     * down only when this reaches zero, so the latch drops once for all local items together.
     */
    private int localFileCount = 0;
    /**
     * Set when a local MediaStore restore update fails during the current operation.
     */
    private boolean localRestoreFailed = false;
    /**
     * At most one dialog exists at a time: createProgressDialog does nothing while this is
     * non-null, and closeProgressDialog dismisses it and sets it back to null.
     */
    private ProgressDialogX mProgressDialogX;

    /**
     * Screen width in pixels recorded at resume. updateItemView compares against it to detect a
     * real width change.
     */
    private int mViewWidth;

    /**
     * Used both as a marker and as user-visible text. It holds the DELETE or RESTORE marker for a
     * detail-page action, or the result message that toast shows. countLatch resets it to empty.
     */
    private String errMsg = "";
    /**
     * Marker values compared with equals in refresh and in the cloud restore callback. They are
     * never shown as text on the success path of a detail-page restore.
     */
    private String delete = "DELETE";
    private String restore = "RESTORE";

    private boolean isLandScreen = false;
    /**
     * Set by onMultiWindowModeChanged just before updateItemView, which reads it to refresh the
     * adapter at once and then clears it.
     */
    private boolean multiChanged = false;
    /**
     * Stays true after the first reload triggered from onResume, until onDestroy resets it.
     */
    private boolean isOnResume = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lenovo_trash_list, container, false);
        mLayout = view.findViewById(R.id.trash_list_layout);
        mButtonLayout = mLayout.findViewById(R.id.button_layout);
        recyclerView = view.findViewById(R.id.content);

        recoveryButton = view.findViewById(R.id.recover);
        deleteButton = view.findViewById(R.id.delete);

        mEmptyLayout = view.findViewById(R.id.empty_layout);

        mActionBar = view.findViewById(R.id.trash_bar);
        mImageBack = mActionBar.findViewById(R.id.image_click);
        mActionMode = mActionBar.findViewById(R.id.action_mode);
        mCheckedAll = mActionBar.findViewById(R.id.check_all);
        mTitle = mActionBar.findViewById(R.id.title);


        trashRecyclerListAdapter = new LenovoTrashRecyclerListAdapter(this);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters. screenOrientation sets spanCount, which recyclerViewRelated needs for
        // the GridLayoutManager, and screenOrientation's navigationBarHeight call reads the
        // adapter made in onCreateView.
        super.onActivityCreated(savedInstanceState);

        initListener();
        screenOrientation();
        recyclerViewRelated();
        initBottomBar();

    }

    /**
     * The three action-bar views share this fragment's onClick, which switches on the view id.
     */
    private void initListener() {
        mCheckedAll.setOnClickListener(this);
        mImageBack.setOnClickListener(this);
        mActionMode.setOnClickListener(this);
    }

    /**
     * Shows a non-cancelable dialog with the delete or restore message. If a dialog already
     * exists, nothing is shown and the old message stays.
     */
    private void createProgressDialog(boolean isDelete) {
        if (isDelete) {
            if (mProgressDialogX == null) {
                mProgressDialogX = new ProgressDialogX(getContext());
                mProgressDialogX.setMessage(R.string.trash_delete_ing_file);
                mProgressDialogX.setCancelable(false);
                mProgressDialogX.show();
            }
            return;
        }

        if (mProgressDialogX == null) {
            mProgressDialogX = new ProgressDialogX(getContext());
            mProgressDialogX.setMessage(R.string.trash_restoring_file);
            mProgressDialogX.setCancelable(false);
            mProgressDialogX.show();
        }
    }

    /**
     * Null-safe. Setting the field back to null lets the next createProgressDialog build a fresh
     * dialog.
     */
    private void closeProgressDialog() {
        if (mProgressDialogX != null) {
            mProgressDialogX.dismiss();
            mProgressDialogX = null;
        }
    }

    /**
     * Restore starts at once, while delete first asks for confirmation through trueDeletion.
     */
    private void initBottomBar() {
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRestore();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trueDeletion();
            }
        });

    }

    /**
     * The dialog is shown on the calling UI thread, then the work moves to a new thread because
     * conformedDeleteRestorePhotos blocks on the latch until both halves finish.
     */
    private void dialogRestore() {
        createProgressDialog(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                conformedDeleteRestorePhotos(true);
            }
        }).start();
    }

    /**
     * Confirmation dialog. The positive button starts the background delete; the negative button
     * re-enables the delete button and dismisses the dialog without touching the selection.
     */
    private void trueDeletion() {
        MessageDialog.Builder builder = new MessageDialog.Builder(getActivity(),
                GalleryUtils.getCurrentMessageDialogTheme(getActivity()));
        builder.setMessage(getString(R.string.trash_prompt_box_title))
                .setMessageDialogType(0)
                .setPositiveButton(getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                delete();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteButton.setEnabled(true);
                dialog.dismiss();
            }
        }).create().show();

    }

    /**
     * No-argument overload that starts the permanent delete, as opposed to delete(StringBuilder,
     * int, Uri), which removes MediaStore rows by an id list.
     */
    private void delete() {
        createProgressDialog(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                conformedDeleteRestorePhotos(false);
            }
        }).start();
    }

    /**
     * Sets the title height first, then picks the column count and landscape flag from the current
     * orientation, and finally recomputes the grid's layout params for the current action-mode
     * state.
     */
    private void screenOrientation() {
        setTitleHeight();
        Resources resources = getResources();
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = resources.getInteger(R.integer.local_time_album_cols_land);
            isLandScreen = true;
        } else {
            spanCount = resources.getInteger(R.integer.local_time_album_cols_port);
            isLandScreen = false;
        }
        navigationBarHeight();
    }

    public boolean isLandScreen() {
        return isLandScreen;
    }

    /**
     * The top margin is the status bar height, or 0 when DeviceTypeUtils reports working mode. The
     * height is the increased title height plus the action bar area height, both read from
     * dimension resources.
     */
    private void setTitleHeight() {
        boolean isWorkingModeOn = DeviceTypeUtils.isWorkingMode(getContext());
        int statusBarHeight = isWorkingModeOn ? 0 : DisplayPropertyUtils.getStatusBarHeight(getContext());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mActionBar.getLayoutParams();
        lp.topMargin = statusBarHeight;
        int titleHeight = (int) getResources().getDimension(R.dimen.increase_title_bar_height);
        lp.height = titleHeight + getResources().getDimensionPixelOffset(R.dimen.action_bar_area_height);
        mActionBar.setLayoutParams(lp);
    }

    /**
     * Builds fresh params each call, so any earlier params on the grid are replaced. In action
     * mode the bottom margin equals the button height, so the bottom bar does not cover the last
     * row; otherwise it is 0.
     */
    private void navigationBarHeight() {
        RelativeLayout.LayoutParams layoutParams;
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.trash_list_title);
        if (trashRecyclerListAdapter.statusInActionMode) {
            layoutParams.bottomMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.trash_button_height);
        } else {
            layoutParams.bottomMargin = 0;
        }
        recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * Must run after screenOrientation so the grid starts with the orientation's column count.
     */
    private void recyclerViewRelated() {
        mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(trashRecyclerListAdapter);
    }

    /**
     * Handles an item the detail page already deleted or restored, and is called from onResume on
     * the main thread. Only the matching cloud twin is sent to the cloud service here; the waiting
     * and refresh happen on a separate thread so the UI is not blocked.
     */
    private void detailsPageDeleteOrRestore(boolean restore) {

        // A new latch of 1 is made when none exists yet or the previous one has reached zero. A
        // pending latch keeps whatever count it has.
        if (countDownLatch == null || countDownLatch.getCount() == 0) {
            countDownLatch = new CountDownLatch(1);
        }
        List<String> list = new ArrayList();
        list.clear();
        // Collects ids of hidden cloud duplicates whose name equals the detail page's cloudName.
        // For example, a detail-page restore of "a.jpg" sends the id of the cloud "a.jpg" entry.
        if (trashRecyclerListAdapter.getDeduplicationList().size() > 0) {
            for (TrashItem trashItem : trashRecyclerListAdapter.getDeduplicationList()) {
                if (trashItem.isCloudyItem()) {
                    if (trashItem.getName().equals(LenovoTrashDetailFragment.cloudName)) {
                        list.add(String.valueOf(trashItem.getId()));
                    }
                }
            }
        }

        if (list.size() > 0) {
            if (restore == true) {
                // Sets the cloud-recovery flag in GroupUtils before the request, as
                // restoreLocalOrCloud does for its cloud items.
                GroupUtils.setCloudTrashRecovery(getActivity(), true);
                startRecoveryCloudTrashItem(list);
            } else {
                startDeleteCloudTrashItem(list);
            }
        } else {
            // With no cloud twin there is nothing to wait for, so the latch is released at once
            // and the refresh below follows right away.
            countDown();
        }

        // Captures the current latch, so the waiter stays on this one even if countLatch later
        // replaces the field for another operation.
        CountDownLatch latch = countDownLatch;
        new Thread(() -> {
            try {
                if (latch != null) {
                    latch.await();
                }
                refresh();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs on a worker thread and blocks until both halves finish. The selection comes from the
     * adapter's action-mode list, and restore or delete is chosen by the flag.
     */
    private void conformedDeleteRestorePhotos(boolean restore) {
        List<String> paths = new ArrayList<>();
        List<TrashItem> list = trashRecyclerListAdapter.getActionModeSelectPaths();

        Log.i("zlq", "要删除或者恢复的数据大小 == " + list.size());

        if (trashRecyclerListAdapter.getDeduplicationList().size() > 0) {
            // The hidden cloud twin (same name) of each listed local item joins the list and is
            // processed with it, as detailsPageDeleteOrRestore does for the detail page's item.
            List<TrashItem> twins = new ArrayList<>();
            for (TrashItem twin : trashRecyclerListAdapter.getDeduplicationList()) {
                // Example: if local "a.jpg" is selected and the deduplication list holds a cloud
                // "a.jpg", the cloud entry is appended. countLatch then sees both halves and
                // creates a latch of 2.
                for (TrashItem item : list) {
                    if (!item.isCloudyItem() && item.getName().equals(twin.getName())
                            && !list.contains(twin) && !twins.contains(twin)) {
                        twins.add(twin);
                    }
                }
            }
            list.addAll(twins);
        }
        Log.i("zlq", "包含重复项大小  == " + list.size() + " 重复项大小  ==  " + trashRecyclerListAdapter.getDeduplicationList().size());
        // Must run before either half starts, because it resets the shared counters and sizes the
        // latch that both halves count down. An empty list leaves the previous latch in place.
        countLatch(list);
        if (restore) {
            restoreLocalOrCloud(list, paths);
        } else {
            deleteLocalOrCloud(list, paths);
            // After a delete, each subfolder of the group path is checked and its group folder
            // record is removed when it no longer belongs to a group and is empty.
            File file = new File(GroupUtils.GROUP_PATH);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteGroupFolderDirectory(files[i].getName(), files[i].getPath());
                    }
                }
            }
        }

        // The worker waits here until both halves count down, then shows the restore toast and
        // posts the refresh that closes the dialog and reloads.
        try {
            Log.i("zlq", "await... ");
            if (countDownLatch != null) {
                countDownLatch.await();
            }
            toast(restore);
            refresh();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Resets localFileCount, errMsg and localRestoreFailed, then splits the list by isCloudyItem.
     * Example: 3 local and 1 cloud item give localFileCount 3 and a latch of 2, while 0 local and
     * 2 cloud give a latch of 1.
     */
    private void countLatch(List<TrashItem> list) {
        localFileCount = 0;
        errMsg = "";
        localRestoreFailed = false;
        List<TrashItem> cloudyTrashItems = new ArrayList<>();
        List<TrashItem> localTrashItems = new ArrayList<>();
        cloudyTrashItems.clear();
        localTrashItems.clear();
        for (TrashItem trashItem : list) {
            if (trashItem.isCloudyItem()) {
                cloudyTrashItems.add(trashItem);
            } else {
                localTrashItems.add(trashItem);
            }
        }
        Log.i("zlq", "countLatch 本地 ：  " + localTrashItems.size() + "  云 " + cloudyTrashItems.size());
        if (localTrashItems.size() > 0) {
            localFileCount = localTrashItems.size();
        }
        if (localTrashItems.size() > 0 && cloudyTrashItems.size() > 0) {
            Log.i("zlq", "countDownLatch...2 ");
            countDownLatch = new CountDownLatch(2);
        } else if (localTrashItems.size() > 0 || cloudyTrashItems.size() > 0) {
            countDownLatch = new CountDownLatch(1);
            Log.i("zlq", "countDownLatch...1 ");
        }
    }

    /**
     * Local items are restored one at a time on this thread, while all cloud ids go out in a
     * single pickTrash request after the loop. The paths list is cleared first so only this call's
     * ids are sent.
     */
    private void restoreLocalOrCloud(List<TrashItem> list, List<String> paths) {
        if (list.size() > 0) {
            avatarData(list);
            paths.clear();
            for (int i = 0; i < list.size(); i++) {
                TrashItem trashItem = list.get(i);
                if (!trashItem.isCloudyItem()) {
                    restoreItem(trashItem);
                } else {
                    //设置云端文件恢复的标志位
                    GroupUtils.setCloudTrashRecovery(getActivity(), true);
                    paths.add(String.valueOf(trashItem.getId()));
                }
            }
            if (paths.size() > 0) {
                startRecoveryCloudTrashItem(paths);
            }
        }
    }

    /**
     * The two flags are overwritten for each local item, so only the last local item decides. For
     * example, [image, video] records only a video recovery, and a list of only cloud items
     * records nothing.
     */
    private void avatarData(List<TrashItem> list) {

        boolean isImage = false;
        boolean isVideo = false;


        for (TrashItem trashItem : list) {
            if (!trashItem.isCloudyItem()) {
                isImage = trashItem.isImage();
                isVideo = !trashItem.isImage();
            }
        }
        if (isImage) {
            AvatarUtils.trackEvent(AvatarUtils.Catagory.TRASHITEM, AvatarUtils.Action.PICTURE_RECOVERY, "", 0);
        }

        if (isVideo) {
            AvatarUtils.trackEvent(AvatarUtils.Catagory.TRASHITEM, AvatarUtils.Action.VIDEO_RECOVERY, "", 0);
        }

    }

    /**
     * Local rows are deleted one by one through their MediaStore URI, chosen by image or video
     * type, while cloud ids are collected and sent in one dumpTrash request at the end.
     */
    private void deleteLocalOrCloud(List<TrashItem> list, List<String> paths) {
        if (list.size() > 0) {
            paths.clear();
            for (int i = 0; i < list.size(); i++) {
                Uri baseUri;
                TrashItem trashItem = list.get(i);

                if (trashItem.isCloudyItem()) {
                    paths.add(String.valueOf(trashItem.getId()));
                } else {
                    if (trashItem.isImage()) {
                        baseUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, trashItem.getId());
                    } else {
                        baseUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, trashItem.getId());
                    }
                    // Only on Android R and above is a delete issued. It passes the trashed-match
                    // and allow-movement query arguments by their raw key strings. Below R the
                    // item still counts toward localFileCount, so the latch is still released.
                    if (GalleryUtils.isAtLeastBuildVersion(Build.VERSION_CODES.R)) {
                        Bundle deleteBundle = new Bundle();
                        deleteBundle.putInt("android:query-arg-match-trashed", 3);
                        deleteBundle.putBoolean("android:query-arg-allow-movement", false);
                        try {
                            getActivity().getContentResolver().delete(baseUri, deleteBundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("zlq", "delete exception as " + e.getMessage());
                            // A failed delete only posts a refresh. The item still counts as done
                            // below, so the local half still finishes.
                            refresh();
                        }
                        // Runs for every local item on R and above, but only camera videos produce
                        // a path to match in the shadow-video table.
                        batchDeleteShadowVideoShips(trashItem);
                    }
                    // Counts the local half down once, after its last item. For example, with 2
                    // local items, the latch drops only after the second.
                    if (localFileCount > 0) {
                        localFileCount--;
                    }
                    if (localFileCount == 0) {
                        if (countDownLatch != null) {
                            countDownLatch.countDown();
                        }
                        Log.i("zlq", "deleteLocalOrCloud localFileCount countDown..  " + localFileCount);
                    }

                }
            }
            // Sent after the loop. Its callback, or any failure path, counts the cloud half down.
            if (paths.size() > 0) {
                startDeleteCloudTrashItem(paths);
            }
        }
    }

    /**
     * Removes a group folder record only when the folder has no rows in the group table (the count
     * from isFolderInGroup is 0), the group folder exists, and GroupUtils reports it empty.
     */
    private void deleteGroupFolderDirectory(String folderName, String path) {         // 删除 组路径文件夹
        boolean isFolderInGroup = GroupUtils.isFolderInGroup(getActivity().getContentResolver(), folderName, path) > 0;
        boolean isGroupFolderExist = GroupUtils.isGroupFolderExist(folderName);
        Log.e(TAG, "deleteGroupFolderDirectory: " + folderName + "--path--" + path + "--isGroupFolderExist--" + isGroupFolderExist + "--isFolderInGroup--" + isFolderInGroup);
        if (!isFolderInGroup && isGroupFolderExist) {
            boolean isGroupFolderEmpty = GroupUtils.isGroupFolderEmpty(folderName);
            Log.e(TAG, "deleteGroupFolderDirectory: " + isGroupFolderEmpty);
            if (isGroupFolderEmpty) {
                GroupUtils.deleteGroupFolderDirectoryiByName(getActivity().getContentResolver(), folderName);
            }
        }
    }


    /**
     * Rebuilds the pre-trash path of a camera video. For example,
     * ".../DCIM/Camera/.trashed-123-VID_a.mp4" becomes ".../DCIM/Camera/VID_a.mp4". Other paths
     * leave restoredPath empty. The builder ends up as "('path')" for the helper's IN list.
     */
    private void batchDeleteShadowVideoShips(TrashItem trashItem) {
        // Any exception, including one from a missing ".trashed-" marker or a null path, is logged
        // and ends the method without a batch delete. The cursor is closed in finally.
        Cursor dbCursor = null;
        try {
            String oldFullPath = trashItem.getOld_full_path();
            String restoredPath = "";
            String[] whereArgs = new String[1];
            StringBuilder cal = new StringBuilder();
            cal.append("(");
            if (oldFullPath.indexOf("/DCIM/Camera") != -1) {
                if (oldFullPath.indexOf("-VID_") != -1) {
                    restoredPath = oldFullPath.substring(0, oldFullPath.indexOf(".trashed-")) + oldFullPath.substring(oldFullPath.indexOf("VID"));
                }
            }
            whereArgs[0] = restoredPath;
            cal.append( "'"+restoredPath+"',");
            // The batch delete runs only when the shadow-video table already has a row with
            // exactly the restored path.
            dbCursor = getActivity().getContentResolver().query(GalleryContract.ShadowVideoShips.CONTENT_URI,
                    GalleryContract.ShadowVideoShips.PROJECTIONS,
                    "_data=? ", whereArgs, null);
            if (dbCursor != null && dbCursor.moveToFirst()) {
                dbCursor.getString(0);
                cal.deleteCharAt(cal.length() - 1);     //去掉最后一个逗号
                cal.append(")");
                GroupBucketHelper.batchDeleteShadowVideoShips(getActivity().getContentResolver(), cal.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteLocalOrCloud: " + e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }
    }


    /**
     * Expects the builder to hold an id list with a trailing comma, such as "(5,7,". The comma
     * becomes ")", so the selection reads "_id in (5,7)". It only runs on Android R and above, and
     * failures are only logged.
     */
    private void delete(StringBuilder builder, int trashCount, Uri baseUri) {
        List<TrashItem> trashItemList = new ArrayList<>();
        trashItemList.clear();
        if (GalleryUtils.isAtLeastBuildVersion(Build.VERSION_CODES.R)) {
            try {
                builder.deleteCharAt(builder.length() - 1);
                builder.append(")");
                Log.i("zlq", "list  " + trashItemList.size() + " base Uri  " + baseUri.toString());
                getActivity().getContentResolver().delete(baseUri, MediaStore.MediaColumns._ID + " in " + builder.toString(), null);
            } catch (Exception e) {
                Log.i("zlq", "exception occure during deleteing " + baseUri);
                e.printStackTrace();
            }
        }
    }

    /**
     * Only restores show a toast. It is posted to the handler because this is called from the
     * worker thread, and it shows whatever errMsg holds when the Runnable runs.
     */
    private void toast(boolean restore1) {

        if (restore1 == false) {
            return;
        }
        if (restore1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Re-creates the group bucket entry first, then clears the item's IS_TRASHED column on its
     * image or video URI. Videos are also re-added to their video group. A failed update sets
     * localRestoreFailed and posts a refresh, but the item still counts as processed.
     */
    private void restoreItem(TrashItem trashItem) {
        insertGroupBucketToGroupTable(trashItem);
        if (trashItem.isImage()) {
            ContentResolver resolver;
            Uri baseUri;
            baseUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, trashItem.getId());
            resolver = getContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.IS_TRASHED, 0);
            Log.i("zlq", "restore type onlyDeleteGroupData 2222 id = " + trashItem.getId() +
                    " baseUri =" + baseUri);
            int count = 0;
            try {
                count = resolver.update(baseUri, values, null, null);
                Log.i("zlq", "total restore image count1 " + count);
            } catch (Exception e) {
                localRestoreFailed = true;
                e.printStackTrace();
                Log.i("zlq", "ex  as " + e.getMessage());
                refresh();
            }
        } else {
            Uri baseUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, trashItem.getId());
            ContentResolver resolver = getContext().getContentResolver();
            ContentValues values1 = new ContentValues();
            Log.i("zlq", "restore type video 22222 id =" + trashItem.getId() +
                    " baseUri = " + baseUri);

            values1.put(MediaStore.Video.VideoColumns.IS_TRASHED, 0);
            int count = 0;
            try {
                count = resolver.update(baseUri, values1, null, null);
                Log.i("zlq", "total restore video count1 " + count);
            } catch (Exception e) {
                localRestoreFailed = true;
                e.printStackTrace();
                Log.i("zlq", "ex  as " + e.getMessage());
                refresh();
            }
            addToVideoGroup(trashItem, resolver);
        }
        if (localFileCount > 0) {
            localFileCount--;
        }
        Log.i("zlq", "restoreItem  countDown..  " + localFileCount);
        if (localFileCount == 0) {
            if (countDownLatch != null) {
                // Runs before countDown so it sees the count including this half. A count of 1
                // means local was the last part left, so the result text is set. A count of 2
                // means the cloud half is still pending, so the text is cleared and the cloud
                // callback sets it.
                toastContent();
                countDownLatch.countDown();
            }
            Log.i("zlq", "restoreItem localFileCount countDown..  " + localFileCount);

        }

    }

    /**
     * Acts only on a trashed path inside the camera group folder. For example,
     * ".../Trip/.trashed-1-a.jpg" gives deletePath ".../Trip" and bucketName "Trip". The bucket is
     * re-inserted when its group folder exists but has no group rows.
     */
    private void insertGroupBucketToGroupTable(TrashItem trashItem) {
        try {
            String oldFullPath = trashItem.getOld_full_path();
            if (oldFullPath == null
                    || !oldFullPath.contains("DCIM/Camera" + File.separator + "ZuiGalleryGroup" + File.separator)) {
                return;
            }
            if (!oldFullPath.contains(".trashed")) {
                return;
            }
            if (oldFullPath.contains(".trashed")) {
                String deletePath = oldFullPath.substring(0, oldFullPath.indexOf("/.trashed"));
                String bucketName = deletePath.substring(deletePath.lastIndexOf("/") + 1);
                boolean isFolderInGroup = GroupUtils.isFolderInGroup(getActivity().getContentResolver(), bucketName, deletePath) > 0;
                boolean isGroupFolderExist = GroupUtils.isGroupFolderExist(bucketName);
                if (isGroupFolderExist && !isFolderInGroup) {
                    GroupBucketHelper.insertGroupBucketToGroupTable(getActivity().getContentResolver(), bucketName);
                }
            }
        } catch (Exception e) {
            // Failures, such as a path without "/.trashed", are logged and the restore continues.
            Log.i(TAG, "insertGroupBucketToGroupTable: " + e);
        }

    }

    /**
     * Called only while the latch is non-null. Any count other than 1 or 2 leaves errMsg as it
     * was.
     */
    private void toastContent() {
        if (countDownLatch.getCount() == 1) {
            errMsg = getContext().getString(localRestoreFailed ? R.string.recovery_trash_error : R.string.recovery_trash_success);
        } else if (countDownLatch.getCount() == 2) {
            errMsg = "";
        }
    }

    /**
     * Rebuilds the pre-trash camera video path in the same way as batchDeleteShadowVideoShips and
     * looks it up in the shadow-video table. Column 2 of the first row is read as the category id,
     * and only ids 6, 8, 10, 11 and 13 are re-added to a video group.
     */
    private void addToVideoGroup(TrashItem trashItem, ContentResolver resolver) {
        Cursor dbCursor = null;
        try {
            String oldFullPath = trashItem.getOld_full_path();
            String restoredPath = "";
            if (oldFullPath.indexOf("/DCIM/Camera") != -1) {
                if (oldFullPath.indexOf("-VID_") != -1) {
                    restoredPath = oldFullPath.substring(0, oldFullPath.indexOf(".trashed-")) + oldFullPath.substring(oldFullPath.indexOf("VID"), oldFullPath.length());
                }
            }
            String[] whereArgs = new String[]{restoredPath};
            dbCursor = getActivity().getContentResolver().query(GalleryContract.ShadowVideoShips.CONTENT_URI,
                    GalleryContract.ShadowVideoShips.PROJECTIONS,
                    "_data=? ", whereArgs, null);
            if (dbCursor != null && dbCursor.moveToFirst()) {
                int category_id = dbCursor.getInt(2);
                if (category_id == 6 ||
                        category_id == 8 ||
                        category_id == 10 ||
                        category_id == 11 ||
                        category_id == 13) {
                    GroupBucketHelper.addToVideoGroup(resolver, restoredPath, category_id);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreItem: " + e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "trashlist onCreate");
        super.onCreate(savedInstanceState);
        mLoader = getLoaderManager().initLoader(0, null, this);

        clearCache();
    }

    /**
     * Intentionally empty; the adapter keeps its last data.
     */
    @Override
    public void onLoaderReset(Loader<List<TrashItem>> loader) {

    }

    /**
     * True shows the action-mode look, with select-all visible, the action-mode button gone and a
     * cancel icon on back; false restores the normal title bar.
     */
    private void setVisibility(boolean status) {
        if (status) {
            mActionMode.setVisibility(View.GONE);
            mCheckedAll.setVisibility(View.VISIBLE);
            mImageBack.setBackgroundResource(R.drawable.action_mode_cancel_selector);
        } else {
            mCheckedAll.setVisibility(View.GONE);
            mActionMode.setVisibility(View.VISIBLE);
            mImageBack.setBackgroundResource(R.drawable.backup_selector_black);
        }
    }

    /**
     * The bottom bar appears and animates at once. The adapter enters action mode, and the grid
     * margin is recomputed, only when the title animation ends, so navigationBarHeight then sees
     * statusInActionMode as true.
     */
    public void startActionMode() {
        Animation animation = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.trash_title);
        mActionBar.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCheckedAll.setText(R.string.select_all);
                setVisibility(true);
                trashRecyclerListAdapter.startActionMode();
                actionModeSelectAll = false;
                navigationBarHeight();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLayout.setVisibility(View.VISIBLE);
        Animation animation2 = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.trash_bottom_in);
        mLayout.startAnimation(animation2);
    }

    /**
     * Updates the "n selected" title and button state. Example: count 3 of allCount 3 marks all
     * selected and shows deselect-all. A count of 0 or below disables both buttons, and only 0
     * resets the select-all label.
     */
    public void informSelectedPhotoCount(int count, int allCount) {
        mTitle.setText(getString(R.string.selected_image_video, count));
        if (count > 0) {
            if (deleteButton != null) {
                deleteButton.setEnabled(true);
            }
            if (recoveryButton != null) {
                recoveryButton.setEnabled(true);
            }

            if (count == allCount) {
                actionModeSelectAll = true;
                if (mCheckedAll.getVisibility() == View.VISIBLE) {
                    mCheckedAll.setText(R.string.deselect_all);
                }
            } else {
                actionModeSelectAll = false;
                if (mCheckedAll.getVisibility() == View.VISIBLE) {
                    mCheckedAll.setText(R.string.select_all);
                }
            }
        } else {
            if (deleteButton != null) {
                deleteButton.setEnabled(false);
                deleteButton.setEnabled(false);
            }
            if (recoveryButton != null) {
                recoveryButton.setEnabled(false);
                recoveryButton.setEnabled(false);
            }
            if (count == 0) {
                actionModeSelectAll = false;
                if (mCheckedAll.getVisibility() == View.VISIBLE) {
                    mCheckedAll.setText(R.string.select_all);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (LenovoTrashDetailFragment.isDelete || LenovoTrashDetailFragment.isRestore) {
            isDeleteOrRestore();
            LenovoTrashDetailFragment.isOnCreateTrashDetail = false;
        } else if (!LenovoTrashDetailFragment.isDelete && !LenovoTrashDetailFragment.isRestore
                && LenovoTrashDetailFragment.isOnCreateTrashDetail) {
            LenovoTrashDetailFragment.isOnCreateTrashDetail = false;
        } else if (mLoader != null && !LenovoTrashDetailFragment.isOnCreateTrashDetail
                && !LenovoTrashDetailFragment.isDelete
                && !LenovoTrashDetailFragment.isRestore) {

            if (isOnResume()) {
                return;
            }
            mLoader.forceLoad();
            setOnResume(true);
        }
        onBackDestroyActionModeOrCurrent();
        mViewWidth = getWidth();
        Log.d(TAG, "trashlist onResume");
    }

    /**
     * Full display width in pixels, not the fragment's own view width.
     */
    private int getWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }


    public void setOnResume(boolean onResume) {
        isOnResume = onResume;
    }

    public boolean isOnResume() {
        return isOnResume;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        setMultiChanged(true);
        updateItemView();
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateItemView();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Recomputes the column count and re-attaches the layout manager and adapter. A width change,
     * such as a rotation from 1080 to 2340 pixels, refreshes the adapter after 500 ms, while a
     * multi-window change refreshes at once and clears the flag.
     */
    private void updateItemView() {

        screenOrientation();
        mLayoutManager.setSpanCount(spanCount);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(trashRecyclerListAdapter);

        int nw = getWidth();
        if (nw != mViewWidth && !isMultiChanged()) {
            mViewWidth = nw;

            handler.postDelayed(() -> trashRecyclerListAdapter.notFyChanged(), 500);
        } else if (isMultiChanged()) {
            setMultiChanged(false);
            trashRecyclerListAdapter.notFyChanged();
        }
    }

    public boolean isMultiChanged() {
        return multiChanged;
    }

    public void setMultiChanged(boolean multiChanged) {
        this.multiChanged = multiChanged;
    }

    /**
     * back to current-state or exit actionmode
     */
    private void onBackDestroyActionModeOrCurrent() {
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                dropoutMode();
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * The marker is stored in errMsg before the call so refresh reloads the list afterwards. Each
     * flag is cleared after it is handled so the next resume does not repeat it.
     */
    private void isDeleteOrRestore() {
        if (LenovoTrashDetailFragment.isDelete || LenovoTrashDetailFragment.isRestore) {
            if (LenovoTrashDetailFragment.isDelete) {
                errMsg = delete;
                detailsPageDeleteOrRestore(false);
                LenovoTrashDetailFragment.isDelete = false;
            }
            if (LenovoTrashDetailFragment.isRestore) {
                errMsg = restore;
                detailsPageDeleteOrRestore(true);
                LenovoTrashDetailFragment.isRestore = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLoader != null) {
            mLoader.stopLoading();
        }
        Log.d(TAG, "trashlist onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setOnResume(false);
        Log.d(TAG, "trashlist onDestroy");
        clearCache();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Goes through the activity's decor view with FLAG_IGNORE_VIEW_SETTING, so the view's own
     * haptic setting does not suppress it. There is no feedback when the fragment is detached.
     */
    private void performHapticFeedback(int feedbackConstant) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getWindow().getDecorView().performHapticFeedback(feedbackConstant,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    /**
     * Glide's disk cache must be cleared off the main thread, so that runs on a new thread, while
     * the memory cache is cleared on the calling thread. It also resets the detail page's creation
     * flag.
     */
    private void clearCache() {
        new Thread(() -> Glide.get(getActivity()).clearDiskCache()).start();
        Glide.get(getActivity()).clearMemory();
        LenovoTrashDetailFragment.isOnCreateTrashDetail = false;
    }

    @Override
    public Loader<List<TrashItem>> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "list fragment onCreateLoader");
        return new TrashBackGroundTask(getActivity(), true);
    }

    @Override
    public void onLoadFinished(Loader<List<TrashItem>> loader, List<TrashItem> data) {
        List<TrashItem> itemList = data;
        Log.d(TAG, "list fragment onLoadFinished data.size()" + data.size() +
                " login:" + ((GalleryApp) getActivity().getApplication()).getCloudManager().isLogin() +
                " isAutoSyncAllowed:" + ((GalleryApp) getActivity().getApplication()).getCloudManager().isAutoSyncAllowed());


        if (data.size() <= 0) {
            trashRecyclerListAdapter.setData(itemList);
            recyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mActionMode.setEnabled(false);
        }

        if (data.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            trashRecyclerListAdapter.setData(itemList);
            mActionMode.setEnabled(true);
        }

        processingData();

        startLoadCloudData();
    }

    /**
     * Works on TrashBackGroundTask's static item list rather than the delivered data, on a new
     * thread, because the inner processingData blocks until its own worker finishes. The result is
     * only logged.
     */
    private void processingData() {
        if (handler != null) {
            new Thread(() -> {
                List<TrashItem> itemList = TrashBackGroundTask.getTrashItems();
                if (itemList.size() > 0) {
                    itemList = processingData(itemList);
                }
                Log.d("zlq", "需要删除的数据 processingData itemList == " + itemList.size());
            }).start();
        }
    }

    /**
     * Items whose timestamp string parses to 0 or below are purged for good. For example, "0" and
     * "-5" are purged, "12" is kept, and an empty string is skipped. The local latch named
     * countDownLatch shadows the field: this method waits on it, while
     * conformedDeleteRestorePhotos uses the field.
     */
    private List<TrashItem> processingData(List<TrashItem> itemList) {
        if (itemList.size() <= 0) {
            return itemList;
        }
        List<TrashItem> temp = itemList;
        CountDownLatch countDownLatch = new CountDownLatch(1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                GalleryApp mApp = (GalleryApp) getActivity().getApplication();
                Cursor mCursor = null;
                try {
                    // With sync active, each purged local item also brings along every cloud trash
                    // row with the same name, so both copies are deleted together.
                    if (mApp.getCloudManager().isLogin() && mApp.getCloudManager().isAutoSyncOn() &&
                            mApp.getCloudManager().isAutoSyncAllowed()) {
                        mCursor = mApp.getContentResolver().query(CloudManager.CLOUD_TRASH_URI, null, null,
                                null, null);

                        List<CloudTrashItem> items = CloudTrashItem.getFromCursor(mCursor);

                        if (mCursor != null && mCursor.getCount() > 0 && items.size() > 0) {
                            List<TrashItem> prepareDelete = new ArrayList<>();

                            for (TrashItem item : temp) {
                                String cloudId = item.getTimestamp();
                                if (!TextUtils.isEmpty(cloudId)) {
                                    // A non-numeric timestamp throws NumberFormatException here,
                                    // which the catch below logs, and the finally block still
                                    // releases the waiting thread.
                                    if (Integer.parseInt(cloudId) <= 0) {
                                        prepareDelete.add(item);
                                        for (CloudTrashItem cloudTrashItem : items) {
                                            if (item.getName().equals(cloudTrashItem.getName())) {
                                                prepareDelete.add(cloudTrashItem);
                                            }
                                        }
                                    }
                                }
                            }

                            if (prepareDelete.size() > 0) {
                                // Removes the purged local items; their cloud twins are not in
                                // temp.
                                temp.removeAll(prepareDelete);
                                if (trashRecyclerListAdapter != null) {
                                    // The purge reuses the normal delete path by adding the items
                                    // to the adapter's selection. conformedDeleteRestorePhotos
                                    // runs synchronously on this thread and waits for its own
                                    // latch.
                                    trashRecyclerListAdapter.getActionModeSelectPaths().addAll(prepareDelete);
                                    conformedDeleteRestorePhotos(false);
                                    countDownLatch.countDown();
                                }
                            } else {
                                countDownLatch.countDown();
                            }
                        } else {
                            countDownLatch.countDown();
                        }
                    } else {
                        List<TrashItem> prepareDelete = new ArrayList<>();

                        for (TrashItem item : temp) {
                            String cloudId = item.getTimestamp();
                            if (!TextUtils.isEmpty(cloudId)) {
                                if (Integer.parseInt(cloudId) <= 0) {
                                    prepareDelete.add(item);
                                }
                            }
                        }

                        if (prepareDelete.size() > 0) {
                            if (temp.containsAll(prepareDelete)) {
                                temp.removeAll(prepareDelete);
                            }
                            if (trashRecyclerListAdapter != null) {
                                trashRecyclerListAdapter.getActionModeSelectPaths().addAll(prepareDelete);
                                conformedDeleteRestorePhotos(false);
                                countDownLatch.countDown();
                            }
                        } else {
                            countDownLatch.countDown();
                        }

                    }

                } catch (Exception e) {
                    Log.i("zlq", "Exception is " + e.getMessage());
                } finally {
                    if (mCursor != null) {
                        mCursor.close();
                    }
                    // Releases the waiting main thread on every path, a failed one included.
                    countDownLatch.countDown();
                }
            }
        }).start();

        try {
            // Blocks the calling worker thread until the inner thread counts down, in success,
            // failure or exception.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * On a first visit to the trash, it reads the local cloud-trash provider directly when signed
     * in with sync on and allowed. Otherwise it asks the cloud service to fetch the trash bin
     * first and reads the provider in the callback.
     */
    private void startLoadCloudData() {

        if (GalleryUtils.getIsFirstToTrash(getContext())) {

            GalleryApp mApp = (GalleryApp) getActivity().getApplication();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mApp.getCloudManager().isLogin() && mApp.getCloudManager().isAutoSyncOn() &&
                            mApp.getCloudManager().isAutoSyncAllowed()) {
                        Cursor mCursor = null;
                        try {
                            mCursor = mApp.getContentResolver().query(CloudManager.CLOUD_TRASH_URI, null, null,
                                    null, null);
                            // Rows are converted on this thread, and only the adapter and view
                            // updates run on the UI thread. An empty cursor clears the cloud items
                            // shown before.
                            if (trashRecyclerListAdapter != null && mCursor != null && mCursor.getCount() > 0) {
                                List<CloudTrashItem> list = CloudTrashItem.getFromCursor(mCursor);
                                Log.i("zlq", "startLoadCloudData cloud size  " + list.size());

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerView.setVisibility(View.VISIBLE);
                                        mEmptyLayout.setVisibility(View.GONE);
                                        mActionMode.setEnabled(true);
                                        trashRecyclerListAdapter.setCloudItems(list);
                                    }
                                });
                            } else if (mCursor.getCount() == 0 && trashRecyclerListAdapter != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        trashRecyclerListAdapter.clearCloudItem();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            Log.i("zlq", "startLoadCloudData ex  " + e.getMessage());
                            e.printStackTrace();
                        } finally {
                            if (mCursor != null) {
                                mCursor.close();
                            }
                        }
                    }
                }
            }).start();
        } else {
            if (!GalleryUtils.getIsFirstToTrash(getContext())) {
                startLoadCloudTrashItem();
            }

        }
    }

    /**
     * Needs only login and sync permission, unlike startLoadCloudData's first-visit path, which
     * also needs auto sync on. The callback arrives on a binder thread.
     */
    private void startLoadCloudTrashItem() {
        try {
            if (((GalleryApp) getActivity().getApplication()).getCloudManager().isLogin() &&
                    ((GalleryApp) getActivity().getApplication()).getCloudManager().isAutoSyncAllowed()) {
                Log.d("cloudtrashddd", " call fetschTrashbin");
                ((GalleryApp) getActivity().getApplication()).getCloudManager().getiBinder().fetchTrashBin(
                        new ILPCSResultCallback.Stub() {
                            @Override
                            public void onResult(LPCSResult lpcsResult) throws RemoteException {
                                try {
                                    Log.d("cloudtrashddd", " " + lpcsResult.getResult().toString());
                                    try {
                                        // CursorLoader's constructor sets up a Handler-backed
                                        // content observer, which needs a Looper on this thread.
                                        // Looper.prepare throws when the thread already has one,
                                        // so that exception is ignored.
                                        Looper.prepare();
                                    } catch (RuntimeException e) {

                                    }
                                    // loadInBackground runs the query synchronously here, newest
                                    // deleted_time first.
                                    Cursor mCursor = new CursorLoader(getContext(), CloudManager.CLOUD_TRASH_URI,
                                            null,
                                            null, null, "deleted_time DESC").loadInBackground();

                                    Log.d("cloudtrashddd", " cursor" + mCursor.getCount());

                                    if (trashRecyclerListAdapter != null && mCursor != null && mCursor.getCount() > 0) {
                                        List<CloudTrashItem> list = CloudTrashItem.getFromCursor(mCursor);

                                        for (CloudTrashItem cloudTrashItem : list) {
                                            Log.d("traceItem", "item id is " +
                                                    cloudTrashItem.getId());
                                        }
                                        Log.d("traceSize", "list.size is " + list.size());

                                        Log.d("cloudtrashddd", " size" + list.size());

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                recyclerView.setVisibility(View.VISIBLE);
                                                mEmptyLayout.setVisibility(View.GONE);
                                                mActionMode.setEnabled(true);
                                                trashRecyclerListAdapter.setCloudItems(list);
                                            }
                                        });
                                    } else if (mCursor.getCount() == 0 && trashRecyclerListAdapter != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                trashRecyclerListAdapter.clearCloudItem();
                                            }
                                        });
                                    }
                                    if (mCursor != null) {
                                        mCursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("cloudtrashddd", " something wrong happed during startLoadCloudTrashItem");
                                    e.printStackTrace();
                                }
                            }
                        });

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * The cloud half of a restore. Offline, signed out, sync not allowed, an exception or a
     * service result: each of these shown paths counts the latch down. Failures set errMsg to the
     * no-space or generic error text; code "11" also opens the space error screen.
     */
    private void startRecoveryCloudTrashItem(List<String> avatarData) {
        if (!CloudUtils.isNetConnected(getActivity())) {
            errMsg = getActivity().getString(R.string.wb_network_connect_failed);
            countDown();
            return;
        }

        try {
            if (((GalleryApp) getActivity().getApplication()).getCloudManager().isLogin() &&
                    ((GalleryApp) getActivity().getApplication()).getCloudManager().isAutoSyncAllowed()) {
                ((GalleryApp) getActivity().getApplication()).getCloudManager().getiBinder().pickTrash(avatarData, new ILPCSResultCallback.Stub() {
                    @Override
                    public void onResult(LPCSResult lpcsResult) throws RemoteException {
                        Log.i("zlq", "result as  " + lpcsResult.toString());
                        if (!lpcsResult.isSuccess()) {
                            String errCode = lpcsResult.getErrCode();
                            if ("11".equals(errCode)) {
                                String errorMsg = lpcsResult.getErrMsg();
                                Log.e(TAG, "pickTrash errorCode: ResultCode.RESULT_ERROR_NO_SPACE, errMsg:" + errorMsg);
                                CloudUtils.startRecycleSpaceErrorActivity(getActivity().getApplication(), errorMsg);
                            }

                            if ("USERSPACE_NO_ENOUGH".equals(errCode)) {
                                errMsg = getContext().getString(R.string.insufficient_user_space);
                            } else {
                                errMsg = getContext().getString(R.string.recovery_trash_error);
                            }
                            countDown();
                        }
                        if (lpcsResult.isSuccess()) {
                            // On success, the result text replaces errMsg unless the detail page's
                            // RESTORE marker is there, which keeps refresh's reload.
                            // localRestoreFailed still turns a mixed result into the error text.
                            if (!errMsg.equals(restore)) {
                                errMsg = getContext().getString(localRestoreFailed ? R.string.recovery_trash_error : R.string.recovery_trash_success);
                            }
                            countDown();
                        }
                    }
                });
            } else {
                // Signed out or sync off: no callback will come, so this half is done.
                countDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
            countDown();
        }

    }

    /**
     * Null-safe; counting down a latch already at zero has no effect.
     */
    private void countDown() {
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    /**
     * The cloud half of a delete. When offline, a network toast is posted to the main thread and
     * the half is released without a request; otherwise the callback counts down whatever the
     * result.
     */
    private void startDeleteCloudTrashItem(List<String> avatarData) {
        if (!CloudUtils.isNetConnected(getActivity())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(getActivity(), getActivity().getString(R.string.wb_network_connect_failed));
                }
            });
            countDown();
            return;
        }


        try {
            if (((GalleryApp) getActivity().getApplication()).getCloudManager().isLogin() &&
                    ((GalleryApp) getActivity().getApplication()).getCloudManager().isAutoSyncAllowed()) {
                ((GalleryApp) getActivity().getApplication()).getCloudManager().getiBinder().dumpTrash(avatarData, new ILPCSResultCallback.Stub() {
                    @Override
                    public void onResult(LPCSResult lpcsResult) throws RemoteException {
                        Log.i("zlq", "result as  " + lpcsResult.toString());
                        countDown();

                    }
                });
            } else {
                // Signed out or sync off: no callback will come, so this half is done.
                countDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
            countDown();
        }
    }

    /**
     * Deletes the current selection on a background thread without the confirmation dialog or
     * progress dialog.
     */
    public void deleteLocalFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                conformedDeleteRestorePhotos(false);
            }
        }).start();
    }

    /**
     * Posted to the main thread. A DELETE or RESTORE marker reloads first. The two branches after
     * it test opposite conditions, so exactly one runs: the progress dialog closes, action mode
     * ends and the list reloads, giving two reloads when a marker is set.
     */
    private void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (errMsg.equals(delete) || errMsg.equals(restore)) {
                    if (mLoader != null) {
                        mLoader.forceLoad();
                    }
                }

                if (!errMsg.equals(getString(R.string.recovery_trash_success))) {
                    closeProgressDialog();
                    destActionMode();
                    if (mLoader != null) {
                        mLoader.forceLoad();
                    }
                }

                if (errMsg.equals(getString(R.string.recovery_trash_success))) {
                    closeProgressDialog();
                    destActionMode();
                    if (mLoader != null) {
                        mLoader.forceLoad();
                        Log.i("zlq", "refresh...loader..." );
                    }
                }

                Log.i("zlq", "errMsg  as  " + errMsg);

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Entering action mode also plays a long-press haptic.
            case R.id.action_mode:
                startActionMode();
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                break;
            case R.id.check_all:
                selectAllOrNotAll();
                break;
            case R.id.image_click:
                dropoutMode();
                break;
        }
    }

    /**
     * Flips between selecting and deselecting every item. The label shows the next action, so
     * after select-all it reads deselect-all.
     */
    private void selectAllOrNotAll() {
        if (!actionModeSelectAll) {
            mCheckedAll.setText(R.string.deselect_all);
            trashRecyclerListAdapter.selectAllItems();
            actionModeSelectAll = true;
        } else {
            actionModeSelectAll = false;
            mCheckedAll.setText(R.string.select_all);
            trashRecyclerListAdapter.deselectAllItems();
        }
    }

    /**
     * Back and the back icon first leave action mode; only outside action mode do they close the
     * activity.
     */
    private void dropoutMode() {
        if (trashRecyclerListAdapter.statusInActionMode || actionModeSelectAll) {
            destActionMode();
        } else {
            getActivity().finish();
        }
    }

    /**
     * The bottom bar is hidden at once while its out-animation plays. navigationBarHeight runs
     * after the adapter leaves action mode, so the grid's bottom margin returns to 0.
     */
    private void destActionMode() {
        Animation animation2 = AnimationUtils.loadAnimation(getContext().getApplicationContext().getApplicationContext(), R.anim.trash_bottom_out);
        mLayout.startAnimation(animation2);
        mLayout.setVisibility(View.GONE);
        actionModeSelectAll = false;
        setVisibility(false);
        trashRecyclerListAdapter.destoryActionMode();
        mTitle.setText(R.string.trash_title);
        navigationBarHeight();
    }


}
