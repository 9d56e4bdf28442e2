/*
 * Shows every trashed shot of one continuous-shot folder in a pager, with a shared bottom bar that
 * restores or permanently deletes the whole group. The folder name comes from the fragment
 * arguments, and when it is empty no loader, adapter or bar listener is set up. A loader fetches
 * the items, which feed the pager adapter and an action-bar count title. Restore copies each file
 * back to its original path on a worker thread and waits for the media scanner to finish every
 * path. It then runs the same deletion as the delete button, which removes the trash files and
 * rows and finishes the activity.
 */
package com.syteza.gallery.trash;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.syteza.gallery.R;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.DisplayPropertyUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import zui.app.MessageDialog;
import zui.app.ProgressDialogX;
import zui.widget.BottomBarItem;
import zui.widget.BottomTabBar;
import zui.widget.BottomToolBar;

public class LenovoTrashContinousListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<TrashItem>> {

    private static final String TAG = "LenovoTrashContinousListFragment";
    ViewPager previewPager;
    ContinuousThumbnailSlidingView continuousThumbnailSlidingView;
    TrashContinousPreviewPagerAdapter trashPagerAdapter;
    private String continuousFolderName;
    private Loader<List<TrashItem>> mLoader;

    private static final String INDIA_LANGUAGE = "ta";
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. The
     * worker-thread restore uses it to get back to the UI.
     */
    Handler handler = new Handler();
    private ProgressDialogX mProgressDialogX;

    private BottomToolBar bottomToolBar;
    private BottomBarItem recoveryButton;
    private BottomBarItem deleteButton;
    private ActionBar mBar;
    private TextView mTitleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lenovo_trash_continuous_preview, container,false);
        initView(rootView);
        // Loading is not started here but forced from two queued posts, so it runs after this
        // method returns. mLoader is null when the folder name was empty, so nothing loads in that
        // case.
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (handler != null && mLoader != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLoader.forceLoad();
                        }
                    });
                }
            }
        });
        return rootView;
    }

    private void initView(View view) {

        previewPager = (ViewPager) view.findViewById(R.id.continous_preview_viewpager);

        bottomToolBar = (BottomToolBar) view.findViewById(R.id.bottom_tool_bar);
        recoveryButton = (BottomBarItem) bottomToolBar.findViewById(R.id.recover);
        deleteButton = bottomToolBar.findItemById(R.id.delete);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a folder name the pager gets no adapter and the bottom bar no listener, so the
        // screen stays empty.
        if (TextUtils.isEmpty(continuousFolderName)) {
            return;
        }
        trashPagerAdapter = new TrashContinousPreviewPagerAdapter(this);
        previewPager.setAdapter(trashPagerAdapter);
        // Keeps two pages on each side of the current one alive while swiping.
        previewPager.setOffscreenPageLimit(2);
        deleteOperating();
    }

    private void deleteOperating() {

        bottomToolBar.setOnSelectoinChangeListener(new BottomTabBar.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(BottomTabBar bottomTabBar, int id) {
                switch (id) {
                    case R.id.recover:
                        dialogRestore();
                        break;
                    case R.id.delete:
                        trueDeletion();
                        break;
                }
            }
        });
    }

    private void dialogRestore() {
        // Created and shown only when no dialog exists yet, and the user cannot cancel it.
        if (mProgressDialogX == null) {
            mProgressDialogX = new ProgressDialogX(getContext());
            mProgressDialogX.setMessage(R.string.trash_restoring_file);
            mProgressDialogX.setCancelable(false);
            mProgressDialogX.show();
        }
        //关闭弹框统一在恢复完成后扫描结束后再做操作;
        new Thread(new Runnable() {
            @Override
            public void run() {
                trueRestore();
            }
        }).start();
    }

    /**
     * Runs on a worker thread. Each item's trash copy, at trash directory + folder + name, is
     * copied to its recorded original path, and that path is collected for scanning. The trash
     * files themselves are removed later by conformedDeletePhotos.
     */
    private void trueRestore() {
        List<String> pathList = new ArrayList<>();
        List<TrashItem> trashItemList = trashPagerAdapter.getData();
        if (trashItemList.size() > 0) {
            for (TrashItem item : trashItemList) {
                String trashFilePath = item.getName();
                String oldPath = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + item.getContinousFolderName() + "/" + trashFilePath;
                // recover to origin folder
                String recoverPath = item.getOld_full_path();
                if (!TextUtils.isEmpty(item.getContinousFolderName())) {
                    // Makes sure the trash folder exists and holds a .nomedia marker, so the media
                    // scanner keeps skipping the trashed copies. A failure to create the marker is
                    // ignored.
                    File folder = new File(GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + item.getContinousFolderName());
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    //在续拍文件夹下建立.nomedia文件
                    File nomediaFile = new File(folder.getAbsolutePath() + "/.nomedia");
                    if (!nomediaFile.exists()) {
                        try {
                            nomediaFile.createNewFile();
                        } catch (Exception e) {
                        }
                    }
                }
                GalleryUtils.copyFile(oldPath, recoverPath);
                // String.valueOf turns a null original path into the text "null" instead of
                // failing here.
                pathList.add(String.valueOf(item.getOld_full_path()));
            }
        }

        if (pathList.size() > 0) {
            scanFile(pathList.toArray(new String[pathList.size()]));
        } else {
            // With nothing to scan no completion callback will come, so the dialog is dismissed
            // here on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialogX != null) {
                        mProgressDialogX.dismiss();
                    }
                }
            });
        }
    }

    public void scanFile(String[] files) {
        // Counts callbacks atomically, so the final step runs once the count reaches the number of
        // files. With 3 files, callbacks 1 and 2 return early and callback 3 goes on.
        final AtomicInteger scannedCount = new AtomicInteger();
        MediaScannerConnection.scanFile(getActivity(), files, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "恢复文件扫描完成 path:" + path + " uri:" + uri);
                        // The callback fires once per path. Dismiss, delete and toast run once,
                        // after the last path has been scanned.
                        if (scannedCount.incrementAndGet() < files.length) {
                            return;
                        }
                        // Clears anything still queued on the handler before scheduling the final
                        // step 200 ms later on its thread.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialogX != null) {
                                    mProgressDialogX.dismiss();
                                }
                                // Removes the trash files and their rows for all items and
                                // finishes the activity.
                                conformedDeletePhotos();
                                Toast.makeText(getActivity(), getContext().getString(R.string.recovery_trash_success), Toast.LENGTH_LONG).show();
                            }
                        }, 200);
                    }
                });
    }

    private void trueDeletion() {
        // Asks for confirmation first. Only the positive button runs the deletion, and the
        // negative button just closes the dialog.
        MessageDialog messageDialog = new MessageDialog.Builder(getActivity(), GalleryUtils.getCurrentMessageDialogTheme(getActivity())).setMessage("删除后本地和云端永久删除，无法找回")
                .setMessageDialogType(0)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        conformedDeletePhotos();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        messageDialog.show();
    }

    /**
     * Deletes each item's trash file, then all their rows in one provider call using an id list.
     * Ids 3, 7 and 9 build "(3,7,9,", the trailing comma is dropped and the selection becomes "_id
     * in (3,7,9)". With an empty list nothing is deleted and the activity stays open.
     */
    private void conformedDeletePhotos() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        List<TrashItem> trashItemList = trashPagerAdapter.getData();
        if (trashItemList.size() > 0) {
            for (TrashItem item : trashItemList) {
                File file = new File(GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + item.getContinousFolderName() + "/" + item.getName());
                // The shared flag is overwritten for each file, so it ends up holding the result
                // for the last file only.
                LenovoTrashDetailFragment.isDelete = file.delete();
                sb.append(item.getId());
                sb.append(',');
            }
            try {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(')');
                getActivity().getContentResolver().delete(GalleryContract.TrashFiles.CONTENT_URI, "_id in " + sb, null);
            } catch (Exception e) {
                Log.d(TAG, "exception occure during deleteing ");
                e.printStackTrace();
            }
            // The activity is finished even when the provider delete throws, since the exception
            // is only logged.
            getActivity().finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "detailfragment oncreate");
        super.onCreate(savedInstanceState);
        // An empty or missing folder name stops setup here: no loader, no action-bar changes and
        // no options menu.
        continuousFolderName = getArguments().getString("trash_continuous_name", "");
        if (TextUtils.isEmpty(continuousFolderName)) {
            return;
        }

        // Loader id 0. The loader is kept in a field so onCreateView can force it to load.
        mLoader = getLoaderManager().initLoader(0, null, this);

        mBar = getActivity().getActionBar();
        mBar.setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        resetNavigationBarMargin();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetNavigationBarMargin();
    }

    /**
     * Lifts the bottom bar above the navigation bar only in portrait, with the navigation bar
     * showing and outside multi-window mode. Every other case clears both margin and padding so
     * the bar sits at the bottom edge.
     */
    private void resetNavigationBarMargin() {
        FrameLayout mainLayout = (FrameLayout) getView().findViewById(R.id.preview_main_layout);
        BottomToolBar mNavigationbar = (BottomToolBar) mainLayout.findViewById(R.id.bottom_tool_bar);

        if (mNavigationbar != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mNavigationbar.getLayoutParams();
            if (DisplayPropertyUtils.isNavigationShowing(getActivity()) && !getActivity().isInMultiWindowMode()) {
                if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    params.setMargins(0, 0, 0, DisplayPropertyUtils.getNavigationBarHeight(getActivity()));
                } else {
                    params.setMargins(0, 0, 0, 0);
                    mNavigationbar.setPadding(0, 0, 0, 0);
                }
            } else {
                params.setMargins(0, 0, 0, 0);
                mNavigationbar.setPadding(0, 0, 0, 0);
            }
            mNavigationbar.setLayoutParams(params);
        }

        mainLayout.requestLayout();
    }

    @Override
    public Loader<List<TrashItem>> onCreateLoader(int i, Bundle bundle) {
        return new TrashContinuousBackGroundTask(getActivity(), continuousFolderName);
    }

    @Override
    public void onLoadFinished(Loader<List<TrashItem>> loader, List<TrashItem> data) {
        // Runs after the loader delivers. An empty result leaves the title and pager unchanged.
        Log.d(TAG, "data:" + data.size());
        if (data.size() > 0) {
            loadActionBar(data.size());
            // Relies on the adapter created in onActivityCreated.
            trashPagerAdapter.setData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TrashItem>> loader) {

    }

    private void loadActionBar(int counts) {
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.trash_action_bar_title, null);

        ImageView leftImage = (ImageView) v.findViewById(R.id.image_click);

        leftImage.setOnClickListener(v1 -> getActivity().finish());

        mTitleText = (TextView) v.findViewById(R.id.title);
        // The title starts at the first shot, for example 1 of 8, and is later updated by
        // setCurrentPosition.
        mTitleText.setText(getString(R.string.current_photo_count, 1, counts));
        mBar.setCustomView(v, layout);
        mBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mBar.setDisplayShowCustomEnabled(true);

    }

    public void setCurrentTrashItem(TrashItem trashItem) {
    }

    public void setCurrentImagePath(String imagePath) {
    }

    /**
     * Returns the position of the first item with the same id, or 0 when none matches, so a
     * missing item looks like the first one.
     */
    private int findOutIndex(List<TrashItem> list, TrashItem localItem) {
        int index = 0;
        int id = localItem.getId();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void setCurrentPosition(int position) {

        // Converts the zero-based pager position to a one-based count, so position 0 of 8 shows 1
        // of 8. mTitleText exists only once loadActionBar has run.
        mTitleText.setText(getString(R.string.current_photo_count, position + 1, trashPagerAdapter.getData().size()));
    }
}
