/*
 * Shows one media set as a grid in which the user picks photos, videos or sub-albums to add to a
 * target group. Each tap toggles the item both in the SelectionManager that draws the grid and in
 * the static path cache held by AlbumSetAddPage, so picks survive leaving and reopening the album.
 * The Done button asks whether to move or copy, then addPic gathers every cached pick from all
 * albums and copies them on a worker thread, which posts MSG_ADD_COMPLETE to the GL-synchronized
 * handler to close the progress dialog and jump to the folder page. Loading and syncing are
 * tracked as bits in mLoadingBits, and when both clear an empty album finishes the page with
 * KEY_EMPTY_ALBUM.
 */
package com.syteza.gallery.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syteza.gallery.R;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.CloudImage;
import com.syteza.gallery.data.LocalAlbum;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.ui.AlbumAddSlotRenderer;
import com.syteza.gallery.ui.GLRoot;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.PhotoFallbackEffect;
import com.syteza.gallery.ui.RelativePosition;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.ui.SlotView;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zui.app.ActionDialog;
import zui.app.ProgressDialogX;

/**
 * Listens to selection changes so the title shows the pick count, and to media set sync so
 * onSyncDone can clear the sync loading bit.
 */
public class AlbumAddPage extends ActivityState implements
        SelectionManager.SelectionListener, MediaSet.SyncListener {
    /**
     * Posted by the worker thread in addPic, either at once or after a delay when cloud items are
     * copied.
     */
    private static final int MSG_ADD_COMPLETE = 0x04;
    private static final String TAG = "AlbumAddPage";

    /**
     * Read in initializeData to find the media set; onUpPressed overwrites it with the parent path
     * when it opens AlbumSetPage.
     */
    public static final String KEY_MEDIA_PATH = "media-path";
    public static final String KEY_SET_CENTER = "set-center";
    /**
     * When true in the launch bundle, onCreate selects every item after restoring cached picks.
     */
    public static final String KEY_AUTO_SELECT_ALL = "auto-select-all";
    /**
     * Stored as a string and used only by onUpPressed when this page is the only state on the
     * stack.
     */
    public static final String KEY_PARENT_MEDIA_PATH = "parent-media-path";
    public static final String KEY_SHOW_CLUSTER_MENU = "cluster-menu";
    /**
     * Put into the result intent when loading ends with an empty album, so the caller learns why
     * the page closed.
     */
    public static final String KEY_EMPTY_ALBUM = "empty-album";
    /**
     * Key under which onResume looks up a PhotoFallbackEffect in the activity's transition store.
     */
    public static final String KEY_RESUME_ANIMATION = "resume_animation";

    /**
     * Converted to pixels in onCreate and used as the negative eye distance of the view-point
     * matrix built in onLayout.
     */
    private static final float USER_DISTANCE_METER = 0.3f;

    private AlbumAddSlotRenderer mAlbumView;
    private Path mMediaSetPath;
    private String mParentMediaSetString;
    private SlotView mSlotView;
    private Handler mHandler;
    private AlbumDataLoader mAlbumDataAdapter;
    protected SelectionManager mSelectionManager;

    private boolean mGetContent;

    private boolean mIsActive = false;
    private TextView titleTextView;
    private LinearLayout titleBarRightContainer;
    private LinearLayout titleBarLeftContainer;
    private TextView doneTextView;
    private ImageView backUpImageView;
    private Animation animation;
    private boolean mLaunchedFromPhotoPage;

    private static final int MSG_PICK_PHOTO = 0;
    /**
     * Handled only by dismissing the progress dialog if one is showing.
     */
    private static final int MSG_REMOVE_COMPLETE = 2;
    public static final int REQUEST_PHOTO = 2;

    /**
     * Target group for the copy or move, read from the bundle key "addGroupId" with -1 when
     * absent, and passed to both batch copy calls.
     */
    private int addGroupId;

    /**
     * Holds the cached picks only while onCreate restores them, then is set back to null.
     */
    private Set<Path> alreadySelectPath;
    /**
     * Created by addPic only when at least one id was collected, so the handler checks it for null
     * before dismissing.
     */
    private ProgressDialogX mProgressDialog;

    /**
     * In selection mode the cached picks of this album are dropped first; if items are still
     * selected they are passed to toggleAll with true and the page stays, so only a later press,
     * or one in select-all mode, goes up.
     */
    @Override
    protected void onBackPressed() {
        if (mSelectionManager.inSelectionMode()) {
            // Clear the cached add paths of this album
            AlbumSetAddPage.cleanAddPath(mMediaSet.getPath());
            
            // Select-all mode is reset with reEnterSelectionMode and then falls through to leave
            // the page.
            if (mSelectionManager.inSelectAllMode()) {
                mSelectionManager.reEnterSelectionMode();
            } else {
                List<Path> alreadySelectList = mSelectionManager.getSelected(false);
                if (alreadySelectList != null && !alreadySelectList.isEmpty()) {
                    HashSet<Path> selectedSet = new HashSet<Path>(alreadySelectList);
                    mSelectionManager.toggleAll(selectedSet, true);
                    mSlotView.invalidate();
                    return;
                }
            }
            onUpPressed();
            return;
        }

        onUpPressed();
    }

    /**
     * With more than one state stacked the normal back handling pops this page; as the only state
     * it swaps itself for AlbumSetPage on the parent path, reusing a copy of the launch bundle;
     * with neither, nothing happens.
     */
    private void onUpPressed() {
        if (mActivity.getStateManager().getStateCount() > 1) {
            super.onBackPressed();
        } else if (mParentMediaSetString != null) {
            Bundle data = new Bundle(getData());
            data.putString(KEY_MEDIA_PATH, mParentMediaSetString);
            mActivity.getStateManager().switchState(this, AlbumSetPage.class, data);
        }
    }

    /**
     * Marks the touched slot so the renderer draws it pressed.
     */
    private void onDown(int index) {
        mAlbumView.setPressedIndex(index);
    }

    private void onUp(boolean followedByLongPress) {
        if (followedByLongPress) {
            // Avoid showing press-up animations for long-press.
            mAlbumView.setPressedIndex(-1);
        } else {
            // A normal release plays the renderer's press-up animation.
            mAlbumView.setPressedUp();
        }
    }

    /**
     * Does nothing for get-content launches and for slots whose item the loader has not yet
     * supplied.
     */
    private void onSingleTapUpForAdd(int index) {
        if (mGetContent) {
            return;
        }
        MediaItem item = mAlbumDataAdapter.getMediaItem(index);
        if (item == null) {
            return;
        }

        // The static cache is toggled along with the SelectionManager because addPic reads the
        // cache, not the manager; both must flip together to stay in step.
        AlbumSetAddPage.togglePhoto(mMediaSet.getPath(), item.getPath());
        mSelectionManager.toggle(item.getPath());
        mSlotView.invalidate();
    }

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        // Views are built before data because initializeData hands the media set to the
        // SelectionManager and the loader to the renderer; the title bar comes after so the album
        // name is known.
        super.onCreate(data, restoreState);
        mUserDistance = GalleryUtils.meterToPixel(USER_DISTANCE_METER);
        initializeViews();
        initializeData(data);
        initTitleBar();
        mGetContent = data.getBoolean("get-content", false);

        if (!mGetContent) {
            // Restores picks made on an earlier visit to this album, keyed by its path; with none
            // cached the manager simply enters selection mode.
            alreadySelectPath = AlbumSetAddPage.getAddPath(mMediaSet.getPath());
            if (alreadySelectPath != null && !alreadySelectPath.isEmpty()) {
                mSelectionManager.toggleAll(alreadySelectPath, false);
            } else {
                mSelectionManager.enterSelectionMode();
            }
            // Cleared because the manager now holds the selection and the set is not needed again.
            alreadySelectPath = null;
        }
        if (data.getBoolean(KEY_AUTO_SELECT_ALL)) {
            mSelectionManager.selectAll();
        }

        mActivity.hideEditBottomBar();
        mActivity.showTab(false);

        // Runs messages through the GL root so they are handled in step with rendering; an unknown
        // message code throws AssertionError.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REMOVE_COMPLETE:
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        break;
                    case MSG_ADD_COMPLETE: {
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // Drops pending tasks before switching so the add flow does not return
                        // here afterwards.
                        mActivity.getStateManager().clearTasks();
                        mActivity.getStateManager().switchToFolderPage();
                        break;
                    }
                    default:
                        throw new AssertionError(msg.what);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set early so clearLoadingBit, run later in this method or by listeners, may finish the
        // page or refresh the title.
        mIsActive = true;

        // A fallback effect left in the transition store filters the slots and animates
        // thumbnails, using mPositionProvider to place them on screen.
        mResumeEffect = (PhotoFallbackEffect) mActivity.getTransitionStore().get(KEY_RESUME_ANIMATION);
        if (mResumeEffect != null) {
            mAlbumView.setSlotFilter(mResumeEffect);
            mResumeEffect.setPositionProvider(mPositionProvider);
            mResumeEffect.start();
        }
        setContentPane(mRootPane);
        updateTitileBar();

        // Set the reload bit here to prevent it exit this page in clearLoadingBit().
        setLoadingBit(BIT_LOADING_RELOAD);
        mLoadingFailed = false;
        mAlbumDataAdapter.resume();
        mAlbumView.resume();
        mAlbumView.setPressedIndex(-1);

        // A sync is asked for on each resume until one has succeeded; the sync bit keeps the
        // empty-album check waiting until onSyncDone clears it.
        if (!mInitialSynced) {
            setLoadingBit(BIT_LOADING_SYNC);
            mSyncTask = mMediaSet.requestSync(this);
        }
        mActivity.hideEditBottomBar();
        mActivity.showTab(false);
        mActivity.showScrollBar(true);
        mActivity.initScrollBarMarginTopAndBottom(0, 0);
    }

    /**
     * Title bar views are looked up again and rebound because the activity's title bar may be
     * rebuilt; a pending sync is cancelled and restarted, or the stale sync bit is cleared once
     * synced.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initTitleBar();
        updateTitileBar();
        if (!mInitialSynced) {
            if (mSyncTask != null) {
                mSyncTask.cancel();
            }
            setLoadingBit(BIT_LOADING_SYNC);
            mSyncTask = mMediaSet.requestSync(this);
        } else {
            clearLoadingBit(BIT_LOADING_SYNC);
        }
        // Reapplies the slot spec for the new configuration before resuming the renderer.
        Config.AlbumPage config = Config.AlbumPage.get(mActivity);
        mSlotView.setSlotSpec(config.slotViewSpec);
        mAlbumView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the sync bit is dropped below, so clearLoadingBit cannot finish the page
        // or touch the title while paused.
        mIsActive = false;

        mAlbumView.setSlotFilter(null);
        mAlbumDataAdapter.pause();
        mAlbumView.pause();

        // A running sync is cancelled and forgotten so onResume can start a fresh one.
        if (mSyncTask != null) {
            mSyncTask.cancel();
            mSyncTask = null;
            clearLoadingBit(BIT_LOADING_SYNC);
        }
        mActivity.showTab(false);
    }

    @Override
    public void freeResources() {
        mAlbumView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAlbumDataAdapter != null) {
            // Detaches the loading listener so late loader callbacks do not reach this destroyed
            // page.
            mAlbumDataAdapter.setLoadingListener(null);
        }
        mAlbumView.destory();
    }

    private void initializeViews() {
        // The manager is shared with the renderer, which reads it to draw checked slots.
        mSelectionManager = new SelectionManager(mActivity, false);
        mSelectionManager.setSelectionListener(this);

        Config.AlbumPage config = Config.AlbumPage.get(mActivity);
        mSlotView = new SlotView(mActivity, config.slotViewSpec);
        mAlbumView = new AlbumAddSlotRenderer(mActivity, mSlotView,
                mSelectionManager, config.placeholderColor, config.labelSpec);
        mSlotView.setSlotRenderer(mAlbumView);
        mRootPane.addComponent(mSlotView);

        mSlotView.setListener(new SlotView.SimpleListener() {
            @Override
            public void onDown(int index) {
                AlbumAddPage.this.onDown(index);
            }

            @Override
            public void onUp(boolean followedByLongPress) {
                AlbumAddPage.this.onUp(followedByLongPress);
            }

            @Override
            public void onSingleTapUp(int slotIndex, int selectMaxCount) {
                AlbumAddPage.this.onSingleTapUpForAdd(slotIndex);
            }

            // Long-press toggles an item only when the manager is not in selection mode; inside it
            // the gesture does nothing here.
            @Override
            public void onLongTap(int slotIndex, Rect rect, int selectMaxCount) {
                if (!mSelectionManager.inSelectionMode()) {
                    AlbumAddPage.this.onSingleTapUpForAdd(slotIndex);
                }
            }
        });
    }

    private void initializeData(Bundle data) {
        // Assumes KEY_MEDIA_PATH is present; a missing media set is reported through Utils.fail.
        mMediaSetPath = Path.fromString(data.getString(KEY_MEDIA_PATH));
        mParentMediaSetString = data.getString(KEY_PARENT_MEDIA_PATH);
        addGroupId = data.getInt("addGroupId", -1);
        mMediaSet = mActivity.getDataManager().getMediaSet(mMediaSetPath);
        if (mMediaSet == null) {
            Utils.fail("MediaSet is null. Path = %s", mMediaSetPath);
        }
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mAlbumDataAdapter = new AlbumDataLoader(mActivity, mMediaSet);
        mAlbumDataAdapter.setLoadingListener(new MyLoadingListener());
        mAlbumView.setModel(mAlbumDataAdapter);
        // Tells the slot view whether the set is a panorama album, taken from the media set
        // itself.
        mSlotView.setIsPanoAlbum(mMediaSet.isPanoAlbum());
    }

    /**
     * Only entering selection mode gives haptic feedback; all three modes redraw the root pane.
     */
    @Override
    public void onSelectionModeChange(int mode) {
        switch (mode) {
            case SelectionManager.ENTER_SELECTION_MODE:
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                mRootPane.invalidate();
                break;
            case SelectionManager.LEAVE_SELECTION_MODE:
                mRootPane.invalidate();
                break;
            case SelectionManager.SELECT_ALL_MODE:
                mRootPane.invalidate();
                break;
        }
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        updateSelectCountTitle();
    }

    /**
     * In select-all mode the manager's selected counts are read as exclusions: with 20 images and
     * 3 reported, imageCount becomes 17. The string picks image-and-video when videos join images
     * or sub-albums, video-only when just videos, else photo, always with the raw count.
     */
    private void updateSelectCountTitle() {
        int count = mSelectionManager.getSelectedCount();
        int imageCount = mSelectionManager.getSelectImageItemCount();
        int videoCount = mSelectionManager.getSelectVideoItemCount();
        int subAlbumCount = mSelectionManager.getSelectContinuesFolderCount();
        if (mSelectionManager.inSelectAllMode()) {
            if (mSelectionManager.isSelectAll()) {
                imageCount = mSelectionManager.getImageItemCount();
                videoCount = mSelectionManager.getVideoCount();
            } else {
                imageCount = mSelectionManager.getImageItemCount() - imageCount;
                videoCount = mSelectionManager.getVideoCount() - videoCount;
            }
        }
        String title;
        if (videoCount > 0) {
            if ((imageCount > 0) || (subAlbumCount > 0)) {
                title = mActivity.getResources().getString(R.string.selected_image_video, count);
            } else {
                title = mActivity.getResources().getString(R.string.selected_video, count);
            }
        } else {
            title = mActivity.getResources().getString(R.string.selected_photo, count);
        }
        updateTItle(title);
    }

    /**
     * May be called off the UI thread, so the result is applied on the UI thread while the render
     * thread is locked, and the finally block always unlocks it.
     */
    @Override
    public void onSyncDone(final MediaSet mediaSet, final int resultCode) {
        Log.d(TAG, "onSyncDone: " + Utils.maskDebugInfo(mediaSet.getName()) + " result="
                + resultCode);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GLRoot root = mActivity.getGLRoot();
                root.lockRenderThread();
                // Stored before the bit is cleared so showSyncErrorIfNecessary sees this result.
                mSyncResult = resultCode;
                try {
                    if (resultCode == MediaSet.SYNC_RESULT_SUCCESS) {
                        mInitialSynced = true;
                    }
                    clearLoadingBit(BIT_LOADING_SYNC);
                    showSyncErrorIfNecessary(mLoadingFailed);
                } finally {
                    root.unlockRenderThread();
                }
            }
        });

    }

    private MediaSet mMediaSet;

    public static final int SHOW_DIALOG_MAX_SIZE = 1;

    /**
     * Distinct bits so both tasks can be pending at once: with both set mLoadingBits is 3.
     */
    private static final int BIT_LOADING_RELOAD = 1;
    private static final int BIT_LOADING_SYNC = 2;

    private PhotoFallbackEffect mResumeEffect;

    /**
     * Becomes true only on a successful sync; until then each resume or configuration change asks
     * for another sync.
     */
    private boolean mInitialSynced = false;
    private int mSyncResult;
    private Future<Integer> mSyncTask = null;

    private int mLoadingBits = 0;
    private boolean mLoadingFailed;

    private RelativePosition mOpenCenter = new RelativePosition();
    private float mUserDistance; // in pixel

    /**
     * Shows the error toast only when no load or sync is pending, the last sync failed, the page
     * is active, and the load failed or left the album empty.
     */
    private void showSyncErrorIfNecessary(boolean loadingFailed) {
        if (mLoadingBits == 0 && mSyncResult == MediaSet.SYNC_RESULT_ERROR && mIsActive
                && (loadingFailed || mAlbumDataAdapter.size() == 0)) {
            Toast.makeText(mActivity, R.string.sync_album_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setLoadingBit(int loadTaskBit) {
        mLoadingBits |= loadTaskBit;
    }

    /**
     * Acts only when the last bit clears: from 3, clearing 2 leaves 1 and nothing happens;
     * clearing 1 then reaches 0 and runs the empty check and title refresh.
     */
    private void clearLoadingBit(int loadTaskBit) {
        mLoadingBits &= ~loadTaskBit;
        if (mLoadingBits == 0 && mIsActive) {
            // An empty album cannot offer anything to add, so the page ends with RESULT_OK and
            // KEY_EMPTY_ALBUM set.
            if (mAlbumDataAdapter.size() == 0) {
                Intent result = new Intent();
                result.putExtra(KEY_EMPTY_ALBUM, true);
                setStateResult(Activity.RESULT_OK, result);
                mActivity.getStateManager().finishState(this);
            }
            mSelectionManager.resetTotalCount();
            updateActionBarTitle();
        }
    }

    /**
     * Works like updateSelectCountTitle but ignores sub-album counts, runs only in selection mode,
     * and shows the album name when nothing is selected.
     */
    private void updateActionBarTitle() {
        if (mSelectionManager.inSelectionMode()) {
            int count = mSelectionManager.getSelectedCount();
            int imageCount = mSelectionManager.getSelectImageItemCount();
            int videoCount = mSelectionManager.getSelectVideoItemCount();
            if (mSelectionManager.inSelectAllMode()) {
                if (mSelectionManager.isSelectAll()) {
                    imageCount = mSelectionManager.getImageItemCount();
                    videoCount = mSelectionManager.getVideoCount();
                } else {
                    imageCount = mSelectionManager.getImageItemCount() - imageCount;
                    videoCount = mSelectionManager.getVideoCount() - videoCount;
                }
            }
            Log.i("devtrace", "AlbumAddPage, count=" + count + ",imageCount=" + imageCount
                    + ",videoCount=" + videoCount);
            String title;
            if (videoCount > 0) {
                if (imageCount > 0) {
                    title = mActivity.getResources().getString(R.string.selected_image_video,
                            count);
                } else {
                    title = mActivity.getResources().getString(R.string.selected_video, count);
                }
            } else {
                title = mActivity.getResources().getString(R.string.selected_photo, count);
            }

            if (null != titleTextView) {
                if (count <= 0) {
                    titleTextView.setText(mMediaSet.getName());
                } else {
                    titleTextView.setText(title);
                }
            }
        }
    }

    /**
     * Reads every album's entry in AlbumSetAddPage.needAddPathMap, so picks made in other albums
     * are added too. Sub-album picks add the cover file path as an image, cloud images add their
     * id, local images add their file path once, and videos add the file path joined to the media
     * type by a hyphen, once each; other media types are skipped.
     */
    private void addPic(final boolean isMove) {
        final ArrayList<String> image_ids = new ArrayList<String>();
        final ArrayList<String> video_ids = new ArrayList<String>();
        final List<String> cloud_image_ids = new ArrayList<String>();
        for (Map.Entry<Path,Set<Path>> entry: AlbumSetAddPage.needAddPathMap.entrySet()) {
            for (Path path: entry.getValue()) {
                MediaObject object = mActivity.getDataManager().getMediaObject(path);
                if (object.isMediaSet()) {
                    image_ids.add(((LocalAlbum) object).getCoverMediaItem().getFilePath());
                    continue;
                }
                MediaItem item = (MediaItem) object;
                int mediaType = item.getMediaType();
                String fileName = item.getFilePath();
                if ((item instanceof CloudImage)) {
                    cloud_image_ids.add(String.valueOf(((CloudImage) item).getId()));
                } else {
                    if (mediaType == MediaItem.MEDIA_TYPE_IMAGE) {
                        if (!image_ids.contains(fileName)) {
                            image_ids.add(fileName);
                        }
                    } else if (MediaObject.isVideoType(mediaType)) {
                        String tempName = fileName + "-" + mediaType;
                        if (!video_ids.contains(tempName)) {
                            video_ids.add(tempName);
                        }
                    }
                }
            }
        }

        // The dialog is shown only when there is work; the worker thread still runs and posts
        // completion even when every list is empty.
        if ((image_ids.size() + video_ids.size() + cloud_image_ids.size()) >= 1) {
            mProgressDialog = new ProgressDialogX(mActivity);
            mProgressDialog.setMessage(mActivity.getString(R.string.album_is_adding_to_group));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        // Local copies run first and cloud copies after on the same worker thread, and isMove
        // decides whether the originals are moved or copied.
        new Thread() {
            @Override
            public void run() {
                GroupUtils.batchCopy2Group((GalleryApp) mActivity.getApplication(),
                        mActivity.getContentResolver(), image_ids,
                        video_ids, addGroupId, isMove);
                CloudUtils.batchCopy2Album((GalleryApp) mActivity.getApplication(), cloud_image_ids,
                        addGroupId, isMove, mHandler);
                if (cloud_image_ids.size() >= 1) {/*Delay the switch to the album view
                when cloud items are being copied*/
                    mHandler.sendEmptyMessageDelayed(MSG_ADD_COMPLETE, 3000);
                } else {
                    // With no cloud items the page switches as soon as the local copy returns.
                    mHandler.sendEmptyMessage(MSG_ADD_COMPLETE);
                }
            }
        }.start();
    }

    /**
     * Guarded because title updates can arrive while titleTextView is still null.
     */
    private void updateTItle(String string) {
        if (null != titleTextView) {
            titleTextView.setText(string);
        }
    }

    private class MyLoadingListener implements LoadingListener {
        @Override
        public void onLoadingStarted() {
            // Raised at each reload so the empty-album check waits for the new data.
            setLoadingBit(BIT_LOADING_RELOAD);
            mLoadingFailed = false;
        }

        @Override
        public void onLoadingFinished(boolean loadingFailed) {
            // Dropping the reload bit may finish an empty page; the failure flag is passed
            // straight on for the error toast.
            clearLoadingBit(BIT_LOADING_RELOAD);
            mLoadingFailed = loadingFailed;
            showSyncErrorIfNecessary(loadingFailed);
        }
    }

    /**
     * Gives the fallback effect each slot's screen rectangle: a slot at top 500 in a view whose
     * bounds start at 200 and scrolled by 300 is moved by 200 - 300 = -100, giving 400.
     */
    private PhotoFallbackEffect.PositionProvider mPositionProvider = new PhotoFallbackEffect.PositionProvider() {
        @Override
        public Rect getPosition(int index) {
            Rect rect = mSlotView.getSlotRect(index);
            // Offset the slot rect by the view bounds and scroll position
            Rect bounds = mSlotView.bounds();
            int offsetX = bounds.left - mSlotView.getScrollX();
            int offsetY = bounds.top - mSlotView.getScrollY();
            rect.offset(offsetX, offsetY);
            return rect;
        }

        @Override
        public int getItemIndex(Path itemPath) {
            // Only visible slots are searched, so an item scrolled out of view returns -1.
            int start = mSlotView.getVisibleStart();
            int end = mSlotView.getVisibleEnd();
            for (int i = start; i < end; ++i) {
                MediaItem item = mAlbumDataAdapter.get(i);
                if (item != null && item.getPath() == itemPath)
                    return i;
            }
            return -1;
        }
    };

    /**
     * Looks up the activity's shared title bar views, hides the sub text and sets the album name;
     * called again on every configuration change.
     */
    private void initTitleBar() {
        View titleBarContaner = mActivity.getTitleBar();
        View titleBarSubTab = (View) titleBarContaner.findViewById(R.id.title_bar_center_sub_text);
        titleBarSubTab.setVisibility(View.GONE);

        titleBarLeftContainer = (LinearLayout) titleBarContaner
                .findViewById(R.id.title_bar_left_container);
        titleTextView = (TextView) titleBarContaner
                .findViewById(R.id.title_bar_center_main_text);
        // Sets the main title to the size held in the titleMainTextSizeSetAddPage dimension, in
        // pixels.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mActivity.getResources().getDimensionPixelSize(R.dimen.titleMainTextSizeSetAddPage));
        if (null != mMediaSet) {
            updateTItle(mMediaSet.getName());
        }

        titleBarRightContainer = (LinearLayout) titleBarContaner
                .findViewById(R.id.title_bar_right_container);
        doneTextView = (TextView) titleBarRightContainer.findViewById(R.id.right_text);
        backUpImageView = (ImageView) titleBarLeftContainer.findViewById(R.id.left_icon);
        backUpImageView.setBackgroundResource(R.drawable.backup_selector_black);

        // Loaded here and played on the title text each time updateTitileBar runs.
        animation = AnimationUtils.loadAnimation(mActivity, R.anim.actionbar_fade_in);
    }

    private void updateTitileBar() {
        titleBarLeftContainer.setVisibility(View.VISIBLE);
        backUpImageView.setVisibility(View.VISIBLE);
        doneTextView.setText(R.string.done);
        // The back arrow closes the page without adding anything.
        titleBarLeftContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.getStateManager().finishState(AlbumAddPage.this);
            }
        });
        titleBarRightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected Done just closes the page; otherwise a dialog offers the
                // options from select_move_ways.
                if (mSelectionManager.getSelectedCount() == 0) {
                    mActivity.getStateManager().finishState(AlbumAddPage.this);
                } else {
                    new ActionDialog.Builder(mActivity,
                            GalleryUtils.getCurrentActionDialogTheme(mActivity))
                            .setTitle(R.string.cloud_select_move_way).
                                    setOptionItems(mActivity.getResources().
                                                    getStringArray(R.array.select_move_ways),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int which) {
                                                    // The first option means move; any other index
                                                    // copies.
                                                    boolean isMove = (which == 0) ? true : false;
                                                    addPic(isMove);
                                                    // The clicked state in AlbumSetAddPage is reset
                                                    // right after addPic starts the worker thread,
                                                    // without waiting for the copy to finish.
                                                    AlbumSetAddPage.clearClicked();
                                                    dialog.dismiss();
                                                }
                                            }).
                            setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            }
        });
        titleTextView.startAnimation(animation);
        updateTitleBarVisibility();
    }

    /**
     * Sets the activity's head root background to the tab background color.
     */
    protected void updateTitleBarVisibility() {
        final View tabBackGroud = mActivity.getHeadRoot();
        mActivity.getConfiguration();
        int mOrientation = mActivity.getActivityOrientation();
        if (2 == mOrientation) {
            tabBackGroud.setBackgroundResource(R.color.tab_background_color);
        } else {
            tabBackGroud.setBackgroundResource(R.color.tab_background_color);
        }
    }

    private final GLView mRootPane = new GLView() {
        private final float mMatrix[] = new float[16];

        @Override
        protected void onLayout(
                boolean changed, int left, int top, int right, int bottom) {
            // The grid starts below the action bar, the status bar and an extra title bar
            // dimension: with 56, 24 and 8 pixels it begins at y = 88.
            final int margin_bottom = (int)mActivity.getResources().getDimension
                                        (R.dimen.increase_title_bar_height);
            final int margin_top = mActivity.getGalleryActionBar().getHeight()
                    + mActivity.getStatusBarHeight() + margin_bottom;
            int slotViewTop = 0 + margin_top;
            int slotViewBottom = bottom - top;
            int slotViewRight = right - left;

            // Clears any highlighted item on each layout.
            mAlbumView.setHighlightItemPath(null);

            // Set the mSlotView as a reference point to the open animation
            mOpenCenter.setReferencePosition(0, slotViewTop);
            mSlotView.layout(0, slotViewTop, slotViewRight, slotViewBottom);
            // Centers the view-point matrix on the pane and sets the eye back by mUserDistance
            // pixels.
            GalleryUtils.setViewPointMatrix(mMatrix,
                    (right - left) / 2, (bottom - top) / 2, -mUserDistance);
        }

        @Override
        protected void render(GLCanvas canvas) {
            // Saving the matrix first means the view-point transform is dropped by the restore
            // below once this pane and its children are drawn.
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            canvas.multiplyMatrix(mMatrix, 0);
            super.render(canvas);
            if (mResumeEffect != null) {
                boolean more = mResumeEffect.draw(canvas);
                if (!more) {
                    // When the effect ends the slot filter is removed so slots draw normally
                    // again.
                    mResumeEffect = null;
                    mAlbumView.setSlotFilter(null);
                }
                // We want to render one more time even when no more effect
                // required. So that the animated thumbnail could be draw
                // with declarations in super.render().
                invalidate();
            }
            canvas.restore();
        }
    };

    /**
     * Scroll and scrollbar calls are forwarded to the slot view and skipped if it has not been
     * built yet.
     */
    @Override
    protected void stopScroll() {
        if (mSlotView != null) {
            mSlotView.stopScrolling();
        }
    }

    @Override
    protected void onCustomScrollBarPostionChange(int offset, int duration) {
        if (mSlotView != null) {
            mSlotView.onCustomScrollBarPostionChange(offset, duration);
        }
    }

    @Override
    protected void onScrollBarMaxLengthAvailable(int hight) {
        if (mSlotView != null) {
            mSlotView.onScrollBarMaxLengthAvailable(hight);
        }
    }

    /**
     * Uses the default background color whatever the launch data holds.
     */
    @Override
    protected int getBackgroundColorId(Bundle data) {
        return R.color.default_background;
    }

    /**
     * Bottom bar clicks are ignored on this page.
     */
    @Override
    protected void onBottombarClicked(int id) {
    }

    /**
     * Returns true without adding menu items.
     */
    @Override
    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }
}
