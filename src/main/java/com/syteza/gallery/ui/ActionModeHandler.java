/*
 * Links three parties in the selection mode: the SelectionManager, which holds the selection and
 * is asked to leave the mode; the activity, whose title bar and edit bottom bar are swapped; and a
 * ProgressListener set by the page. startActionMode and finishActionMode swap the bars, and
 * updateSupportedOperation rebuilds the count title and button states from the manager's selected
 * count. Bottom-bar and long-press clicks both go through runAction, where delete shows a
 * confirmation, runs on the thread pool and posts its result back to the main thread. pause and
 * destroy close a dialog that is still open.
 */
package com.syteza.gallery.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syteza.gallery.R;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.data.CloudImage;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.LocalImage;
import com.syteza.gallery.data.LocalVideo;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool;

import java.util.ArrayList;

/**
 * The selection mode's bars: the edit title bar (cancel, "n selected", select all) and the
 * activity's edit bottom bar, whose delete and share buttons end up here through the page.
 * Delete asks first, then moves the items to the trash on the thread pool and reports to the
 * page's progress listener.
 */
public class ActionModeHandler {
    private static final String TAG = "ActionModeHandler";

    /**
     * Passed to onProgressComplete; RESULT_FAILED means deleteToTrash threw a RuntimeException.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    /** Hears the steps of a delete; onProgressComplete runs on the main thread. */
    public interface ProgressListener {
        public void onConfirmDialogDismissed(boolean confirmed);

        public void onProgressStart();

        /** Returns whether the selection mode may be left now. */
        public boolean onProgressComplete(int result);
    }

    private final AbstractGalleryActivity mActivity;
    private final SelectionManager mSelectionManager;
    /**
     * The delete job posts onDeleteDone through this handler, so listener callbacks after the work
     * run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ViewGroup mActionModeView;
    private TextView mTitleView;
    private String mTitle;
    private boolean mLimitTitleWidth;
    /**
     * Set only by startActionMode and finishActionMode.
     */
    private boolean mShowing;
    private ProgressListener mDeleteProgressListener;
    /**
     * Kept so pause can dismiss it; each confirmDelete replaces it.
     */
    private AlertDialog mConfirmDialog;

    public ActionModeHandler(AbstractGalleryActivity activity, SelectionManager selectionManager,
            ViewGroup actionModeView) {
        mActivity = activity;
        mSelectionManager = selectionManager;
        setActionModeView(actionModeView);
    }

    /** Binds the edit title bar, putting the action-mode row in it if it lacks one. */
    public void setActionModeView(ViewGroup view) {
        mActionModeView = view;
        // Cleared before the null check, so binding a null view leaves no stale title view and
        // setTitle then only stores the text.
        mTitleView = null;
        if (view == null) return;
        if (view.findViewById(R.id.action_mode_title) == null) {
            // Inflating with attachToRoot true adds the row into the view; the check keeps a
            // rebind from adding a second row.
            LayoutInflater.from(mActivity).inflate(R.layout.action_mode_bar, view, true);
        }
        mTitleView = (TextView) view.findViewById(R.id.action_mode_title);
        view.findViewById(R.id.action_mode_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectionManager.leaveSelectionMode();
            }
        });
        view.findViewById(R.id.action_mode_select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select-all button toggles: when everything is already selected it leaves the
                // selection mode instead.
                if (mSelectionManager.isSelectAll()) {
                    mSelectionManager.leaveSelectionMode();
                } else {
                    mSelectionManager.selectAll();
                }
            }
        });
        // Applies the current width limit to the newly bound title view.
        updateTitleWidth();
    }

    /** Shows the selection header in place of the title bar, and the bottom bar. */
    public void startActionMode() {
        mShowing = true;
        if (mActionModeView != null) mActionModeView.setVisibility(View.VISIBLE);
        mActivity.getTitleBar().setVisibility(View.GONE);
        mActivity.showEditBottomBar();
        updateSupportedOperation();
    }

    /** Gives the title bar back. */
    public void finishActionMode() {
        mShowing = false;
        if (mActionModeView != null) mActionModeView.setVisibility(View.GONE);
        mActivity.getTitleBar().setVisibility(View.VISIBLE);
        mActivity.hideEditBottomBar();
    }

    public boolean isActionModeIsShowing() {
        return mShowing;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mTitleView != null) mTitleView.setText(title);
    }

    /** In a narrow window the title may take at most half of the bar. */
    public void setActionModelTitleMaxLenght(boolean limit) {
        mLimitTitleWidth = limit;
        updateTitleWidth();
    }

    private void updateTitleWidth() {
        if (mTitleView == null) return;
        int width = mActivity.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px wide display limits the title to 540 px; without the limit there is
        // no cap.
        mTitleView.setMaxWidth(mLimitTitleWidth ? width / 2 : Integer.MAX_VALUE);
    }

    public void updateSupportedOperation(Path path, boolean selected) {
        // The path and the flag are ignored; every change recounts the whole selection.
        updateSupportedOperation();
    }

    /** Refreshes the count title and enables the bottom buttons while something is selected. */
    public void updateSupportedOperation() {
        int count = mSelectionManager.getSelectedCount();
        // Math.max keeps the shown count from going below zero.
        setTitle(mActivity.getResources().getString(R.string.selected_photo, Math.max(count, 0)));
        boolean enabled = count > 0;
        setEnabled(R.id.btn_delete, enabled);
        setEnabled(R.id.btn_share, enabled);
        setEnabled(R.id.btn_add_to, enabled);
    }

    private void setEnabled(int id, boolean enabled) {
        // Looked up on the whole activity because the bottom bar belongs to it; a button not in
        // the layout is skipped.
        View button = mActivity.findViewById(id);
        if (button != null) button.setEnabled(enabled);
    }

    public void setDeleteProgressListener(ProgressListener listener) {
        mDeleteProgressListener = listener;
    }

    public void OnBottomBarButtonClicked(int id) {
        runAction(id, mSelectionManager.getSelected(false));
    }

    /** The long-press menu's entries act on the one pressed item. */
    public void onFloatDialogItemClick(int id, Path path) {
        ArrayList<Path> paths = new ArrayList<Path>();
        paths.add(path);
        runAction(id, paths);
    }

    private void runAction(int id, ArrayList<Path> paths) {
        // An empty selection shows no dialog; ids other than delete and share do nothing.
        if (paths.isEmpty()) return;
        if (id == R.id.btn_delete) {
            confirmDelete(paths);
        } else if (id == R.id.btn_share) {
            share(paths);
        }
    }

    private void confirmDelete(final ArrayList<Path> paths) {
        // Captured now, so a later setDeleteProgressListener or destroy does not change which
        // listener hears this delete.
        final ProgressListener listener = mDeleteProgressListener;
        mConfirmDialog = new AlertDialog.Builder(mActivity)
                .setMessage(mActivity.getResources().getString(R.string.delete_selection_confirm,
                        paths.size()))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Call order for a confirmed delete: onConfirmDialogDismissed(true), then
                        // onProgressStart, then onProgressComplete once the work is done.
                        if (listener != null) listener.onConfirmDialogDismissed(true);
                        startDelete(paths, listener);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel deletes nothing and only reports false.
                        if (listener != null) listener.onConfirmDialogDismissed(false);
                    }
                })
                .create();
        mConfirmDialog.show();
    }

    private void startDelete(final ArrayList<Path> paths, final ProgressListener listener) {
        if (listener != null) listener.onProgressStart();
        mActivity.getThreadPool().submit(new ThreadPool.Job<Integer>() {
            @Override
            public Integer run(ThreadPool.JobContext jc) {
                // Only RuntimeException is caught; items deleted before the throw stay deleted,
                // and the result is RESULT_FAILED.
                int result = RESULT_OK;
                try {
                    deleteToTrash(paths);
                } catch (RuntimeException e) {
                    Log.w(TAG, "delete failed", e);
                    result = RESULT_FAILED;
                }
                final int done = result;
                // The job's returned result is not read here; the listener hears the result only
                // through this post.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDeleteDone(done, listener);
                    }
                });
                return result;
            }
        });
    }

    /**
     * Local images and videos go to the media store's trash; anything else that can deletes
     * itself: a cloud item (whose operations lack SUPPORT_DELETE) into the cloud's bin.
     */
    private void deleteToTrash(ArrayList<Path> paths) {
        DataManager manager = mActivity.getDataManager();
        ArrayList<Path> local = new ArrayList<Path>();
        for (Path path : paths) {
            MediaObject object = manager.getMediaObject(path);
            // Local items are gathered for one batch call after the loop; others delete one by one
            // inside it. Example: two LocalImage and one CloudImage delete the cloud item in the
            // loop, then pass the two local paths together.
            if (object instanceof LocalImage || object instanceof LocalVideo) {
                local.add(path);
            } else if (object instanceof CloudImage || object != null
                    && (object.getSupportedOperations() & MediaObject.SUPPORT_DELETE) != 0) {
                object.delete();
            }
        }
        GroupBucketHelper.batchDeleteMediaImageOrVideo(mActivity, local);
    }

    private void onDeleteDone(int result, ProgressListener listener) {
        // A page's listener leaves the selection mode itself, when its animation allows.
        if (listener != null) {
            listener.onProgressComplete(result);
        } else if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        }
    }

    private void share(ArrayList<Path> paths) {
        DataManager manager = mActivity.getDataManager();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        boolean allImages = true;
        for (Path path : paths) {
            MediaObject object = manager.getMediaObject(path);
            // Items that are missing, cannot be shared or have no content URI are left out; if
            // none remain, no chooser opens.
            if (object == null || (object.getSupportedOperations() & MediaObject.SUPPORT_SHARE) == 0) {
                continue;
            }
            Uri uri = object.getContentUri();
            if (uri == null) continue;
            uris.add(uri);
            if (object.getMediaType() != MediaObject.MEDIA_TYPE_IMAGE) allImages = false;
        }
        if (uris.isEmpty()) return;
        Intent intent;
        // One URI goes as a single stream with ACTION_SEND, several as a list with
        // ACTION_SEND_MULTIPLE.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(allImages ? "image/*" : "*/*");
        // Lets the receiving app open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(Intent.createChooser(intent,
                mActivity.getResources().getString(R.string.share)));
    }

    public void resume() {
        // Shows the bars again when the manager is still in the selection mode on return to the
        // page.
        if (mSelectionManager.inSelectionMode()) {
            startActionMode();
        }
    }

    public void pause() {
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            // Dismissing does not call the button listeners, so the progress listener hears
            // nothing for this dialog.
            mConfirmDialog.dismiss();
        }
    }

    public void destroy() {
        pause();
        // A delete already running keeps its captured listener and still reports to it.
        mConfirmDialog = null;
        mDeleteProgressListener = null;
    }
}
