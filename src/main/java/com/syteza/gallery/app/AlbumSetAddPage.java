/*
 * A page state shows a grid of album sets and works in one of two modes, chosen by the
 * "get-group-album" flag in its launch bundle. In one mode the user picks a group album as the
 * copy or move target for the items passed in the bundle. In the other the user browses albums to
 * tick items, which are then added into group mAddGroupId. Slot taps are posted to a message
 * handler as MSG_PICK_ALBUM, and pickAlbum then opens a copy/move dialog, a nested page or an
 * empty-album toast. Copies run on a worker thread that posts MSG_ADD_COMPLETE to finish the page.
 * Two loading bits, reload and sync, gate the empty-set check in clearLoadingBit.
 */
package com.syteza.gallery.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LogDebug;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syteza.gallery.R;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.CloudAlbum;
import com.syteza.gallery.data.CloudImage;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.LocalAlbum;
import com.syteza.gallery.data.MediaDetails;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.ui.ActionModeHandler;
import com.syteza.gallery.ui.AlbumSetAddSlotRenderer;
import com.syteza.gallery.ui.AlbumSetSlotView;
import com.syteza.gallery.ui.DetailsHelper;
import com.syteza.gallery.ui.GLRoot;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zui.app.ActionDialog;
import zui.app.MessageDialog;
import zui.app.ProgressDialogX;

/**
 * Registers as the selection listener of mSelectionManager, the eye-position listener of
 * mEyePosition and the sync listener handed to requestSync in onResumeReal.
 */
public class AlbumSetAddPage extends ActivityState implements
        SelectionManager.SelectionListener,
        EyePosition.EyePositionListener, MediaSet.SyncListener {
    private static final String TAG = "AlbumSetAddPage";

    /**
     * Keys of the launch bundle. insertGroupAlbum reads the image, video and cloud lists using the
     * same literal strings as the last three keys.
     */
    public static final String KEY_MEDIA_PATH = "media-path";
    public static final String KEY_SET_TITLE = "set-title";
    public static final String KEY_SET_SUBTITLE = "set-subtitle";
    public static final String KEY_SELECTED_CLUSTER_TYPE = "selected-cluster";
    public static final String KEY_MEDIA_IMAGE_PATHS = "media-image-paths";
    public static final String KEY_MEDIA_VIDEO_PATHS = "media-video-paths";
    public static final String KEY_MEDIA_CLOUD_IDS = "cloud-item-ids";

    /**
     * Keys of flags read in onCreate. The two call flags choose the toast branch over the tab
     * switch in MSG_ADD_COMPLETE.
     */
    public static String ADD_TO_GROUP_SUBTITLE = "add-to-group-subtitle";
    public static String IS_ALBUMPAGE_CALL = "is_albumpage_call";
    public static String IS_LOCAL_TIME_ALBUM_PAGE_CALL = "is_local_time_album_page_call";

    private static final int REQUEST_DO_ANIMATION = 1;

    /**
     * Bits of mLoadingBits. They are distinct powers of two, so clearLoadingBit can drop one while
     * the other stays set.
     */
    private static final int BIT_LOADING_RELOAD = 1;
    private static final int BIT_LOADING_SYNC = 2;

    public static final int SHOW_DIALOG_MAX_SIZE = 1;

    /**
     * Codes handled by the handler built in onCreate. Any other code reaching it throws
     * AssertionError.
     */
    private static final int MSG_PICK_ALBUM = 1;
    private static final int MSG_ADD_COMPLETE = 2;
    private static final int MSG_GROUP_SYNC = 3;
    private static final int MSG_SHOW_PROGRESS = 4;

    /**
     * Cache size passed to the AlbumSetDataLoader in initializeData.
     */
    private static final int DATA_CACHE_SIZE = 256;

    private AlbumSetSlotView mSlotView;
    private Animation animation;

    private AlbumSetDataLoader mAlbumSetDataAdapter;
    private AlbumSetAddSlotRenderer mAlbumSetView;

    private int mSelectedAction;

    /**
     * True when the page was opened to pick a target group album, read from "get-group-album"; it
     * switches pickAlbum, onLongTap and updateTitleBar to their add-to-group branches.
     */
    protected boolean mAdd2GroupAlbum;
    /**
     * Maps a cluster path to the set of item or album paths ticked under it. Because it is a
     * static field, every instance shares it until clearClicked or removeAddPath empties it.
     */
    public static Map<Path, Set<Path>> needAddPathMap = new HashMap<Path, Set<Path>>();

    private EyePosition mEyePosition;
    private Handler mHandler;

    private MediaSet mMediaSet;
    protected SelectionManager mSelectionManager;
    /**
     * Eye offsets from onEyePositionChanged. render adds mX and mY to the view center and passes
     * mZ to the viewpoint matrix.
     */
    private float mX;
    private float mY;
    private float mZ;

    protected GalleryActionBar mActionBar;
    /**
     * Target group id from "addGroupId", or -1 when absent. It is passed on to AlbumAddPage and
     * used by addPic as the copy target.
     */
    private int mAddGroupId;
    private LinearLayout titleBarLeftContainer;
    private TextView titleView;
    private LinearLayout titleBarRightContainer;
    private TextView rightTextView;
    private View settingView;
    private String addGroupStr;
    private ImageView addFolderImageView;
    private ImageView rightSelectImageView;
    private ImageView leftIcon;
    private TextView subTitleView;
    private Config.AlbumSetPage mConfig;

    private String mTitle;
    private MessageDialog mCreateFolderDialog;
    /**
     * Created lazily by MSG_SHOW_PROGRESS and reused for later adds.
     */
    private ProgressDialogX mProgressDialog = null;
    /**
     * Static flag. While it is true, onResume skips onResumeReal and waits for MSG_GROUP_SYNC,
     * whose handler clears it.
     */
    private static boolean mNeedGroupAlbumSync = false;

    private ActionModeHandler mActionModeHandler;
    
    @Override
    public void onEyePositionChanged(float x, float y, float z) {
        // The three coordinates are written as a group inside the rendering lock, so render reads
        // a matching x, y, z triple. invalidate then asks for a redraw with the new view point.
        mRootPane.lockRendering();
        mX = x;
        mY = y;
        mZ = z;
        mRootPane.unlockRendering();
        mRootPane.invalidate();
    }
    
    @Override
    public void onBackPressed() {
        // The shared tick map is cleared on back, except from the "more" subclass, so ticks
        // survive a return from that page to its parent.
        if (!(this instanceof AlbumSetAddMorePage)) {
            AlbumSetAddPage.clearClicked();
        }
        if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Gives the slot's center in root-pane coordinates: the slot view's offset plus the slot
     * rect's midpoint, minus the scroll. For example, offset (0,150), rect 100..300 by 0..200 and
     * scroll (0,50) give the center (200, 200).
     */
    private void getSlotCenter(int slotIndex, int[] center) {
        Rect offset = new Rect();
        mRootPane.getBoundsOf(mSlotView, offset);
        Rect r = mSlotView.getSlotRect(slotIndex);
        int scrollX = mSlotView.getScrollX();
        int scrollY = mSlotView.getScrollY();
        center[0] = offset.left + (r.left + r.right) / 2 - scrollX;
        center[1] = offset.top + (r.top + r.bottom) / 2 - scrollY;
    }

    /**
     * Set true by onResumeReal and false by onPause. Tap handlers and the empty check in
     * clearLoadingBit act only while it is true.
     */
    private boolean mIsActive = false;
    /**
     * Pending sync from requestSync. onPause cancels it and clears the sync bit.
     */
    private Future<Integer> mSyncTask = null;
    /**
     * OR of BIT_LOADING_RELOAD and BIT_LOADING_SYNC still pending. Zero means both loads are done.
     */
    private int mLoadingBits = 0;
    /**
     * Set only when a sync returns SYNC_RESULT_SUCCESS, so a failed or cancelled sync is requested
     * again on the next onResumeReal.
     */
    private boolean mInitialSynced = false;
    /**
     * True when clearLoadingBit showed the empty toast for this page, so that a later non-empty
     * load hides it again.
     */
    private boolean mShowedEmptyToastForSelf = false;
    
    /**
     * True while the progress dialog should stay up. The dismiss listener re-shows the dialog
     * while this is true, so MSG_ADD_COMPLETE clears it before dismissing.
     */
    private boolean mShouldShowProgress = false;

    public void onSingleTapUp(int slotIndex) {
        if (!mIsActive)
            return;
        // In selection mode a tap toggles the album's path instead of opening it.
        if (mSelectionManager.inSelectionMode()) {
            MediaSet targetSet = mAlbumSetDataAdapter.getMediaSet(slotIndex);
            if (targetSet == null)
                return; // Content is dirty, we shall reload soon
            mSelectionManager.toggle(targetSet.getPath());
            mSlotView.invalidate();
        } else {
            // Render transition in pressed state
            mAlbumSetView.setPressedIndex(slotIndex);
            mAlbumSetView.setPressedUp();
            // The slot index travels in arg1. The 80 ms delay lets the pressed-up state render
            // before pickAlbum runs, which is why pickAlbum checks mIsActive again.
            Message message = mHandler.obtainMessage(MSG_PICK_ALBUM, slotIndex, 0);
            mHandler.sendMessageDelayed(message, 80);
        }
    }
    
    private boolean isAlbumpageCall = false;
    private boolean isLocalTimeAlbumpageCall = false;

    /**
     * Reuses the last toast while the weak reference still holds it, so repeated taps re-show one
     * toast instead of stacking new ones. Otherwise it makes and caches a new toast.
     */
    private void showEmptyAlbumToast(int toastLength) {
        if (mEmptyAlbumToast != null) {
            Toast toast = mEmptyAlbumToast.get();
            if (toast != null) {
                toast.show();
                return;
            }
        }

        Toast toast = Toast.makeText(mActivity, R.string.empty_album,
                toastLength);
        mEmptyAlbumToast = new WeakReference<Toast>(toast);
        toast.show();
    }

    /**
     * Cancels the cached toast if it is still reachable; a null or cleared reference does nothing.
     */
    private void hideEmptyAlbumToast() {
        if (mEmptyAlbumToast != null) {
            Toast toast = mEmptyAlbumToast.get();
            if (toast != null) {
                toast.cancel();
            }
        }
    }
    
    /**
     * Copies or moves (isMove) the image, video and cloud items listed in this page's launch
     * bundle into group groupId. A missing list counts as size 0 here.
     */
    private void insertGroupAlbum(final int groupId, final boolean isMove) {
        Bundle data = getData();
        final ArrayList image_ids = data.getStringArrayList("media-image-paths");
        int imageIdsSize = image_ids != null ? image_ids.size() : 0;
        final ArrayList video_ids = data.getStringArrayList("media-video-paths");
        int videoIdsSize = video_ids != null ? video_ids.size() : 0;
        final ArrayList cloud_ids = data.getStringArrayList("cloud-item-ids");
        final int cloudIdsSize = cloud_ids != null ? cloud_ids.size() : 0;

        // The progress dialog appears only if at least one item of any kind is to be added.
        if ((imageIdsSize + videoIdsSize + cloudIdsSize) >= 1) {
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        }
        // Both batch copies run on a new thread, keeping the UI thread free. Completion comes back
        // through mHandler as MSG_ADD_COMPLETE carrying groupId in arg1.
        new Thread() {
            @Override
            public void run() {
                GroupUtils.batchCopy2Group(
                        (GalleryApp) mActivity.getApplication(),
                        mActivity.getContentResolver(), image_ids, video_ids,
                        groupId, isMove);
                CloudUtils.batchCopy2Album(
                        (GalleryApp) mActivity.getApplication(), cloud_ids,
                        groupId, isMove, mHandler);
                Log.e(TAG, "insertGroupAlbum groupId:"+groupId);
                Message message = mHandler.obtainMessage();
                message.what = MSG_ADD_COMPLETE;
                message.arg1 = groupId;
                
                // The completion waits 3000 ms when any cloud id was passed, and 500 ms otherwise.
                if (cloudIdsSize >= 1) {
                    mHandler.sendMessageDelayed(message, 3000);
                } else {
                    mHandler.sendMessageDelayed(message, 500);
                }
            }
        }.start();
    }

    private void pickAlbum(int slotIndex) {
        // Runs from a delayed message, so the page may have paused since the tap.
        if (!mIsActive)
            return;

        MediaSet targetSet = mAlbumSetDataAdapter.getMediaSet(slotIndex);
        if (targetSet == null)
            return; // Content is dirty, we shall reload soon
        Log.i(TAG, "pickAlbum, targetSet = " + targetSet.getPath().toString());
        if (mAdd2GroupAlbum) {
            // Only group albums that are neither system albums nor under "/local/camera" accept
            // items. Their path suffix must parse as an int, or parseInt throws
            // NumberFormatException.
            // A cloud album's suffix is its name: it goes by name below, as a group folder.
            if (targetSet.isGroupAlbum()
                    && !(targetSet instanceof CloudAlbum)
                    && !targetSet.isSystemGroupAlbum()
                    && !targetSet.getPath().toString()
                            .startsWith("/local/camera")) {
                final int groupId = Integer.parseInt(targetSet.getPath()
                        .getSuffix());
                // Dialog option 0 maps to isMove true; any other option copies.
                new ActionDialog.Builder(mActivity, GalleryUtils.getCurrentActionDialogTheme(mActivity))
                        .setTitle(R.string.cloud_select_move_way)
                        .setOptionItems(
                                mActivity.getResources().getStringArray(R.array.select_move_ways),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        insertGroupAlbum(groupId, which == 0);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null).show();
            } else if (targetSet.isGroupFolderAlbum()
                    && !targetSet.getPath().toString().startsWith("/local/camera")) {
                // A group folder album is matched to its group id by name. Ids of zero or below
                // are taken as not found, and nothing happens then.
                final int groupId = GroupUtils.getGroupIdByName(
                        mActivity.getContentResolver(), targetSet.getName());
                Log.e(TAG, "group album group id:"+groupId);
                if (groupId > 0) {
                    new ActionDialog.Builder(mActivity, GalleryUtils.getCurrentActionDialogTheme(mActivity))
                            .setTitle(R.string.cloud_select_move_way)
                            .setOptionItems(
                                    mActivity.getResources().getStringArray(R.array.select_move_ways),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            insertGroupAlbum(groupId, which == 0);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null).show();
                }
            } else {
                Log.i(TAG, "is not group album, please choose another!");
                Toast toast = Toast.makeText(mActivity, R.string.not_support_add_to_group,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // Browsing mode: an album with no items shows the short empty toast instead of
            // opening.
            if (targetSet.getTotalMediaItemCount() == 0) {
                // Album is empty, do nothing but show a toast.
                Log.i(TAG, "pickAlbum, targetSet count = 0, return!");
                showEmptyAlbumToast(Toast.LENGTH_SHORT);
                return;
            }
            hideEmptyAlbumToast();

            String mediaPath = targetSet.getPath().toString();
            Log.i(TAG, "pickAlbum, mediaPath = " + mediaPath);
            // Copies the launch bundle so the child's extra keys do not change this page's own
            // data.
            Bundle data = new Bundle(getData());
            int[] center = new int[2];
            // The child state receives the tapped slot's screen center under "set-center".
            getSlotCenter(slotIndex, center);
            data.putIntArray("set-center", center);
            // An album with sub-sets opens another AlbumSetAddPage one level down. A leaf album
            // opens AlbumAddPage with the same REQUEST_DO_ANIMATION code.
            if (targetSet.getSubMediaSetCount() > 0) {
                data.putString(KEY_MEDIA_PATH, mediaPath);
                mActivity.getStateManager().startStateForResult(
                        AlbumSetAddPage.class, REQUEST_DO_ANIMATION, data);
            } else {
                data.putString(KEY_MEDIA_PATH, mediaPath);
                boolean inAlbum = mActivity.getStateManager().hasStateClass(
                        AlbumAddPage.class);
                Log.i(TAG, "pickAlbum, inAlbum = " + inAlbum);
                // The cluster menu is enabled only when no AlbumAddPage is already on the state
                // stack.
                data.putBoolean("cluster-menu", !inAlbum);
                data.putInt("addGroupId", mAddGroupId);
                mActivity.getStateManager().startStateForResult(
                        AlbumAddPage.class, REQUEST_DO_ANIMATION, data);
            }
        }
    }

    private void onDown(int index) {
        // Marks the touched slot as pressed. onUp later either clears it with -1 or animates the
        // release.
        mAlbumSetView.setPressedIndex(index);
    }

    private void onUp(boolean followedByLongPress) {
        if (followedByLongPress) {
            // Avoid showing press-up animations for long-press.
            mAlbumSetView.setPressedIndex(-1);
        } else {
            mAlbumSetView.setPressedUp();
        }
    }

    // 长按处理事件
    public void onLongTap(int slotIndex, Rect rect) {
        // Long press is ignored in add-to-group mode. Otherwise auto-leave is turned off before
        // toggling, so selection mode is not left automatically by later toggles.
        if (mAdd2GroupAlbum)
            return;
        int mIndex = slotIndex;
        final MediaSet targetSet = mAlbumSetDataAdapter.getMediaSet(mIndex);
        if (targetSet == null)
            return; // Content is dirty, we shall reload soon
        mSelectionManager.setAutoLeaveSelectionMode(false);
        mSelectionManager.toggle(targetSet.getPath());
        mSlotView.invalidate();
    }

    /**
     * Root GL view that holds the slot view, lays it out under the title bar and renders it
     * through a viewpoint matrix offset by the eye position.
     */
    private final GLView mRootPane = new GLView() {
        private final float mMatrix[] = new float[16];

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            // 页面恢复正位效果
            mEyePosition.resetPosition();
            // slotViewTop starts as the page top margin, which stays as it is for a phone in
            // landscape.
            int actionBarHeight = mActionBar.getHeight();
            int increaseHeight = (int) mActivity.getResources().getDimension(R.dimen.increase_title_bar_height);
            int slotViewTop = (int) mActivity.getResources().getDimension(R.dimen.albumSetAddPageGLTopMargin);
            boolean isLandScreen = mActivity.isLandScreen();
            
            int portraitSubtraction1 = mActivity.getStatusBarHeight() + actionBarHeight + increaseHeight
                    + slotViewTop;
            
            // Pad in landscape uses status bar, action bar and extra title height. Portrait adds
            // the top margin too: with values 24, 56, 20 and 10 these give 100 and 110 px.
            if (mActivity.isPad() || !isLandScreen) {
                if (mActivity.isPad() && isLandScreen) {
                    slotViewTop = mActivity.getStatusBarHeight() + actionBarHeight + increaseHeight;
                } else {
                    slotViewTop = portraitSubtraction1;
                }
            }

            // The bottom keeps mConfig.paddingBottom clear below the slot view.
            int slotViewBottom = bottom - top - mConfig.paddingBottom;
            // Clears any highlight left by MyDetailsSource.getDetails on each layout.
            mAlbumSetView.setHighlightItemPath(null);
            mSlotView.layout(0, slotViewTop, right - left, slotViewBottom);
        }

        @Override
        protected void render(GLCanvas canvas) {
            // The matrix is saved before the view point is multiplied in and restored after the
            // children render, so the transform applies only to this pane's subtree.
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            GalleryUtils.setViewPointMatrix(mMatrix,
                    (getWidth() / 2) + mX,
                    (getHeight() / 2) + mY, mZ);
            canvas.multiplyMatrix(mMatrix, 0);
            super.render(canvas);
            canvas.restore();
        }
    };

    /**
     * Weak reference, so a cached toast can still be collected. showEmptyAlbumToast and
     * hideEmptyAlbumToast both cope with it being cleared.
     */
    WeakReference<Toast> mEmptyAlbumToast = null;
    /**
     * If the progress dialog is dismissed while mShouldShowProgress is still true,
     * MSG_SHOW_PROGRESS is posted again to bring it back until the add completes.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            Log.d(TAG, "dialog dismissed, mShouldShowProgress:" + mShouldShowProgress);
            if (mShouldShowProgress) {
                mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            }
        }
    };

    /**
     * Details source for the selected album. setIndex must run before getDetails, because
     * getDetails reads the mIndex it stores.
     */
    private class MyDetailsSource implements DetailsHelper.DetailsSource {
        private int mIndex;

        @Override
        public int size() {
            return mAlbumSetDataAdapter.size();
        }

        @Override
        public int setIndex() {
            // Uses the first selected path only; it expects at least one selection, since get(0)
            // on an empty list throws.
            Path id = (Path) mSelectionManager.getSelected(false).get(0);
            mIndex = mAlbumSetDataAdapter.findSet(id);
            return mIndex;
        }

        @Override
        public MediaDetails getDetails() {
            // A null set at mIndex yields null details and sets no highlight.
            MediaObject item = mAlbumSetDataAdapter.getMediaSet(mIndex);
            if (item != null) {
                mAlbumSetView.setHighlightItemPath(item.getPath());
                return item.getDetails();
            } else {
                return null;
            }
        }
    }

    @Override
    public void onCreate(Bundle data, Bundle restoreState) {
        // initializeViews must come before initializeData, which uses the selection manager and
        // slot renderer it creates.
        super.onCreate(data, restoreState);

        initializeViews();
        initializeData(data);
        Context context = mActivity.getAndroidContext();

        // The mode flag and title strings are stored here but applied to the title bar in onResume
        // through updateTitleBar.
        mAdd2GroupAlbum = data.getBoolean("get-group-album", false);
        Log.i(TAG, "add2GroupAlbum = " + mAdd2GroupAlbum);
        mSlotView.setShowAddItem(mAdd2GroupAlbum);
        mTitle = data.getString(KEY_SET_TITLE);

        mEyePosition = new EyePosition(context, this);
        mActionBar = mActivity.getGalleryActionBar();
        addGroupStr = data.getString(ADD_TO_GROUP_SUBTITLE, null);
        isAlbumpageCall = data.getBoolean(IS_ALBUMPAGE_CALL, false);
        isLocalTimeAlbumpageCall = data.getBoolean(IS_LOCAL_TIME_ALBUM_PAGE_CALL, false);
        initTitleBar();

        // The handler is bound to the GL root, and all page messages go through it: pick, add
        // completion, group sync and progress.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_PICK_ALBUM:
                        pickAlbum(message.arg1);
                        break;
                    case MSG_ADD_COMPLETE:
                        // The flag is cleared before dismissing, so the dismiss listener does not
                        // post MSG_SHOW_PROGRESS again.
                        mShouldShowProgress = false;
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // The "more" subclass also removes the state beneath it before finishing
                        // itself.
                        if (AlbumSetAddPage.this instanceof AlbumSetAddMorePage) {
                            mActivity.getStateManager().removePreState();
                        }
                        mActivity.getStateManager().finishState(
                                AlbumSetAddPage.this);
                        // When opened from an album page or the local time album page, only a
                        // success toast is shown. Otherwise the app switches to tab 1.
                        if (isAlbumpageCall || isLocalTimeAlbumpageCall){
                            Toast toast = Toast.makeText(mActivity, R.string.copy_success, Toast.LENGTH_SHORT);
                            toast.show();                            
                        } else {
                            mActivity.switchTab(1);
                            
                            // The group id comes from arg1. For group 7 the path is
                            // "/local/all/7", or "/local/all/more/7" from the "more" subclass.
                            int groupId = message.arg1;
                            String path;
                            if (AlbumSetAddPage.this instanceof AlbumSetAddMorePage) {
                                path = "/local/all/more/" + groupId;
                            } else {
                                path = "/local/all/" + groupId;
                            }

                            MediaSet mediaSet = mActivity.getDataManager().
                                    getMediaSet(path);
                            // If the group's set resolves and an AlbumPage is on the stack, the
                            // state manager goes back once.
                            if (null != mediaSet) {
                                Bundle data = new Bundle(getData());
                                data.putString(KEY_MEDIA_PATH, path);
                                if (mActivity.getStateManager().hasStateClass(AlbumPage.class)) {
                                    mActivity.getStateManager().onBackPressed();
                                }
                            }
                        }
                        break;
                    // Clears the deferral flag and runs the resume steps onResume skipped.
                    case MSG_GROUP_SYNC:
                        mNeedGroupAlbumSync = false;
                        onResumeReal();
                        break;

                    // Shows the progress dialog only if it is not already showing. The dismiss
                    // listener is attached after show, and the flag is set even when the dialog
                    // was already visible.
                    case MSG_SHOW_PROGRESS:
                        if (mProgressDialog == null) {
                            mProgressDialog = new ProgressDialogX(mActivity);
                        }
                        if (!mProgressDialog.isShowing()) {
                            mProgressDialog.setMessage(mActivity
                                    .getString(R.string.album_is_adding_to_group));
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                            mProgressDialog
                                    .setOnDismissListener(mDismissListener);
                        }
                        mShouldShowProgress = true;
                        break;
                    default:
                        throw new AssertionError(message.what);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Dismisses an open create-folder dialog and resets title bar settings this page changed.
        // titleView is set single-line in browse mode, and the right margin is changed by
        // updateViewMargin.
        super.onDestroy();
        mActionModeHandler.destroy();
        mAlbumSetView.destory();

        if (mCreateFolderDialog != null && mCreateFolderDialog.isShowing()) {
            mCreateFolderDialog.dismiss();
            mCreateFolderDialog = null;
        }
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
        unUpdateViewMargin();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The title bar views are looked up again and refreshed, and the slot spec is reloaded
        // from Config for the new configuration.
        super.onConfigurationChanged(newConfig);
        initTitleBar();
        updateTitleBar();
        mConfig = Config.AlbumSetPage.get(mActivity);
        mSlotView.setSlotSpec(mConfig.slotViewSpec);
        mAlbumSetView.onConfigChanged();
    }

    private void clearLoadingBit(int loadingBit) {
        // Removes one bit. For example, bits 3 with the sync bit (2) cleared leaves 1, so the
        // empty check waits for the reload to finish.
        mLoadingBits &= ~loadingBit;
        // The empty check runs only when both loads are done and the page is active; onPause
        // clears mIsActive first to skip it.
        if (mLoadingBits == 0 && mIsActive) {
            if (mAlbumSetDataAdapter.size() == 0) {
                // With a parent state below, an empty page finishes itself and reports
                // "empty-album", which the parent's onStateResult turns into a toast. As the only
                // state, it shows the long toast instead.
                if (mActivity.getStateManager().getStateCount() > 1) {
                    Intent result = new Intent();
                    result.putExtra("empty-album", true);
                    // -1 is the value of Activity.RESULT_OK.
                    setStateResult(-1, result);
                    mActivity.getStateManager().finishState(this);
                } else {
                    mShowedEmptyToastForSelf = true;
                    showEmptyAlbumToast(Toast.LENGTH_LONG);
                    mSlotView.invalidate();
                }
                return;
            }
        }
        // Reached when the set is not empty or the check was skipped; a toast shown earlier for
        // this page is hidden.
        if (mShowedEmptyToastForSelf) {
            mShowedEmptyToastForSelf = false;
            hideEmptyAlbumToast();
        }
    }

    private void setLoadingBit(int loadTaskBit) {
        mLoadingBits |= loadTaskBit;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // mIsActive is cleared first, so clearLoadingBit below does not run the empty check while
        // pausing.
        mIsActive = false;

        mAlbumSetDataAdapter.pause();
        mAlbumSetView.pause();
        mActionModeHandler.pause();
        mEyePosition.pause();
        // A cancelled sync never reports success, so mInitialSynced stays false and the sync is
        // requested again on resume.
        if (mSyncTask != null) {
            mSyncTask.cancel();
            mSyncTask = null;
            clearLoadingBit(BIT_LOADING_SYNC);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        LogDebug.Inst().resetTimer("GallerySpeedSwitch", "+");
        Log.i(TAG, "mNeedGroupAlbumSync = " + mNeedGroupAlbumSync);
        // With the static deferral flag set, onResumeReal runs later from MSG_GROUP_SYNC. The
        // title bar and slot spec below are refreshed either way.
        if (!mNeedGroupAlbumSync) {
            onResumeReal();
        }
        mActivity.showTab(false);
        mActivity.updateTabIndex(TabManager.TabIndex.TAB_ALBUM);
        updateClickedCount();
        updateTitleBar();
        // Config is fetched again on each resume, so slot spec changes made elsewhere are applied.
        mConfig = Config.AlbumSetPage.get(mActivity);
        mSlotView.setSlotSpec(mConfig.slotViewSpec);
        mAlbumSetView.onConfigChanged();
        LogDebug.Inst().resetTimer("GallerySpeedSwitch", "-");
    }

    private void onResumeReal() {
        // Marks the page active, installs the root pane and resumes the loader, renderer, eye
        // tracking and action mode.
        mIsActive = true;

        setContentPane(mRootPane);

        // Set the reload bit here to prevent it exit this page in clearLoadingBit().
        setLoadingBit(BIT_LOADING_RELOAD);
        mAlbumSetDataAdapter.resume();
        mAlbumSetView.resume();

        mEyePosition.resume();

        mActionModeHandler.resume();

        // Sync is requested only until one succeeds. The sync bit stays set until onSyncDone or
        // onPause clears it.
        if (!mInitialSynced) {
            setLoadingBit(BIT_LOADING_SYNC);
            mSyncTask = mMediaSet.requestSync(this);
        }
    }

    private void initializeData(Bundle data) {
        data.getString(KEY_MEDIA_PATH);
        // -1 marks "no target group", and only then does the renderer draw marks.
        mAddGroupId = data.getInt("addGroupId", -1);
        mAlbumSetView.setNeedMark(mAddGroupId == -1);
        // The album set shown is always the fixed "/local/all/albumsetadd" set, whatever media
        // path the bundle holds. It also becomes the selection manager's source.
        mMediaSet = mActivity.getDataManager().getMediaSet(
                "/local/all/albumsetadd");
        mSelectionManager.setSourceMediaSet(mMediaSet);
        // The loading listener sets and clears the reload bit for each load of the adapter.
        mAlbumSetDataAdapter = new AlbumSetDataLoader(mActivity, mMediaSet,
                DATA_CACHE_SIZE);
        mAlbumSetDataAdapter.setLoadingListener(new MyLoadingListener());
        mAlbumSetView.setModel(mAlbumSetDataAdapter);
    }

    private void initializeViews() {
        // Builds the selection manager, slot view and renderer from the current Config and adds
        // the slot view to the root pane.
        mSelectionManager = new SelectionManager(mActivity, true);
        mSelectionManager.setSelectionListener(this);
        mConfig = Config.AlbumSetPage.get(mActivity);
        mSlotView = new AlbumSetSlotView(mActivity, mConfig.slotViewSpec);
        mAlbumSetView = new AlbumSetAddSlotRenderer(mActivity,
                mSelectionManager, mSlotView, mConfig.labelSpec,
                mConfig.placeholderColor);
        mSlotView.setSlotRenderer(mAlbumSetView);
        // Forwards down, up and tap events to this page. onPickMore opens the "more" page, and
        // onPickAdd opens the new-group dialog.
        mSlotView.setListener(new AlbumSetSlotView.SimpleListener() {
            @Override
            public void onDown(int index) {
                AlbumSetAddPage.this.onDown(index);
            }

            @Override
            public void onUp(boolean followedByLongPress) {
                AlbumSetAddPage.this.onUp(followedByLongPress);
            }

            @Override
            public void onSingleTapUp(int slotIndex) {
                AlbumSetAddPage.this.onSingleTapUp(slotIndex);
            }

            @Override
            public void onLongTap(int slotIndex, Rect rect) {
            }

            @Override
            public void onPickMore() {
                // Writes the media path into this page's own launch bundle, not a copy, and passes
                // it to AlbumSetAddMorePage.
                Bundle data = getData();
                data.putString(KEY_MEDIA_PATH,
                        mActivity.getDataManager().getTopSetPath(12));
                mActivity.getStateManager().startState(AlbumSetAddMorePage.class, data);
            }

            @Override
            public void onPickAdd() {
                showAddGroupDialog();
            }
        });

        // The action mode draws into the activity's edit title bar.
        mActionModeHandler = new ActionModeHandler(mActivity, mSelectionManager,
                (ViewGroup) mActivity.getEditTitleBar());

        mRootPane.addComponent(mSlotView);
    }

    /**
     * Dialog for naming a new group album. On confirm it validates the name, creates the group and
     * then asks whether to copy or move the pending items into it.
     */
    private void showAddGroupDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(
                mActivity, GalleryUtils.getCurrentMessageDialogTheme(mActivity));
        builder.setTitle(R.string.album_add_title);
        builder.setMessageDialogType(2);
        builder.setEditorHint(R.string.album_set_add_group_hint);

        builder.setPositiveButton(mActivity.getResources().getString(R.string.complete),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null or empty text leaves the dialog open without feedback.
                        CharSequence text = mCreateFolderDialog.getEditorText();
                        if (null == text) {
                            return;
                        }
                        final String name = text.toString();
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        // Names containing any of the characters \ : * ? " < > | / . or only
                        // whitespace are rejected with a toast.
                        if (name.contains("\\") || name.contains(":") || name.contains("*")
                                || name.contains("?") || name.contains("\"") 
                                || TextUtils.isEmpty(name.trim())
                                || name.contains("<") || name.contains(">")
                                || name.contains("|") || name.contains("/")
                                || name.contains(".")) {
                            Toast toast = Toast.makeText(mActivity, mActivity.getString(
                                    R.string.album_set_add_group_invalidate_toast),
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }

                        // A name used by a system album is rejected next, then one matching an
                        // existing group or a system cloud album.
                        if (GroupUtils.isSystemSameNameAlbum(mActivity, name)) {
                            Toast toast = Toast.makeText(mActivity,
                                    mActivity.getString(R.string.keepFolder, name),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        if (GroupUtils.isGroupExist(mActivity.getContentResolver(), name)
                                || CloudUtils.isSystemAlbum(name)) {
                            Toast toast = Toast.makeText(mActivity, R.string.cloud_duplicate_name_album,
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        // create group bucket
                        Uri groupUri = GroupBucketHelper.insertGroupBucketToGroupTable(
                                mActivity.getContentResolver(), name);
                        // create group album dir
                        GroupUtils.makeGroupDir(name);
                        // The group directory is made before this check; a null Uri from the
                        // insert finishes the page instead of opening the copy/move dialog.
                        if (groupUri != null) {
                            // A cloud album of the same name is created only when the user is
                            // logged in and auto-sync is on; its callback turns on auto-sync for
                            // GroupUtils.GROUP_PATH plus the name.
                            if (mActivity.getCloudManager().isLogin()
                                    && mActivity.getCloudManager().isAutoSyncOn()) {
                                mActivity.getCloudManager()
                                        .createCloudAlbum(
                                                name,
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mActivity
                                                                .getCloudManager()
                                                                .setAlbumAutoSync(
                                                                        name,
                                                                        GroupUtils.GROUP_PATH
                                                                                + name,
                                                                        true);
                                                    }
                                                });
                            }

                            // The new group id is the Uri's last segment, so a Uri ending in "/15"
                            // gives "15", which Integer.valueOf turns into 15 below.
                            final String id = groupUri.getLastPathSegment();
                            // In the "more" subclass, the new group's id is passed to
                            // batchDeleteWhite and to batchUpdateGroupWhiteState with false.
                            if (AlbumSetAddPage.this instanceof AlbumSetAddMorePage) {
                                ArrayList<String> groupIds = new ArrayList<String>(1);
                                groupIds.add(id);
                                GroupBucketHelper.batchDeleteWhite(
                                        mActivity.getContentResolver(),
                                        groupIds);
                                GroupBucketHelper.batchUpdateGroupWhiteState(
                                        mActivity.getContentResolver(),
                                        groupIds, false);
                            }
                            // As in pickAlbum, option 0 moves the items and any other option
                            // copies them.
                            new ActionDialog.Builder(mActivity ,GalleryUtils.getCurrentActionDialogTheme(mActivity))
                                    .setTitle(R.string.cloud_select_move_way)
                                    .setOptionItems(
                                            mActivity.getResources().getStringArray(R.array.select_move_ways),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    insertGroupAlbum(Integer.valueOf(id),
                                                            which == 0);
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel, null).show();
                        } else {
                            // With no group Uri, the page finishes without adding anything.
                            mActivity.getStateManager()
                                    .finishState(AlbumSetAddPage.this);
                        }
                    }
                });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        mCreateFolderDialog = builder.show();
        // The dialog ignores outside touches and keeps the keyboard up. A first back press (repeat
        // count 0) dismisses it, and repeats are left unhandled.
        mCreateFolderDialog.setCanceledOnTouchOutside(false);
        mCreateFolderDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mCreateFolderDialog.getEditor().requestFocus();
        mCreateFolderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        // The confirm button starts disabled and is enabled only while the editor text is
        // non-empty.
        final Button but = mCreateFolderDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);
        if (but != null) {
            but.setEnabled(false);
            mCreateFolderDialog.setEditorTextWatcher(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        but.setEnabled(true);
                        return;
                    }

                    if (!TextUtils.isEmpty(s.toString())) {
                        but.setEnabled(true);
                        // Over-long input is cut to the resource limit, and the cursor is clamped
                        // to the new end. With limit 20 and 21 chars typed, the cursor at 21 goes
                        // to 20.
                        int limit = mActivity.getResources().getInteger(
                                R.integer.album_new_folder_name_length);
                        if (s.length() > limit) {
                            int sel = Selection.getSelectionEnd(s);
                            String newText = s.subSequence(0, limit).toString();
                            EditText editTextView = mCreateFolderDialog.getEditor();
                            // setText triggers this watcher again, but the text is then at the
                            // limit, so the truncation branch does not repeat.
                            editTextView.setText(newText);

                            Editable text = editTextView.getText();
                            Selection.setSelection(text,
                                    (sel > text.length()) ? text.length() : sel);
                            mCreateFolderDialog.setEditorErrorMessage(
                                    mActivity.getString(R.string.album_add_error_message, limit));
                        }
                    } else {
                        but.setEnabled(false);
                    }
                }
            });
        }
    }
    
    @Override
    protected boolean onItemSelected(MenuItem item) {
        // Only the home item counts as handled; every other item returns false.
        return item.getItemId() == android.R.id.home;
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }

    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        // A child page that finished because its album was empty is reported here with the short
        // empty-album toast.
        if (data != null && data.getBooleanExtra("empty-album", false)) {
            showEmptyAlbumToast(Toast.LENGTH_SHORT);
        }
    }

    /**
     * Fills the plural form for the current count, for example the form for 3 formatted with 3.
     */
    private String getSelectedString() {
        int count = mSelectionManager.getSelectedCount();
        String format = mActivity.getResources().getQuantityString(
                R.plurals.number_of_albums_selected, count);
        return String.format(format, count);
    }

    @Override
    public void onSelectionModeChange(int mode) {
        // Entering selection mode starts the action mode with haptic feedback. Leaving or
        // selecting all refreshes the action mode and redraws.
        switch (mode) {
            case SelectionManager.ENTER_SELECTION_MODE: {
                mActionModeHandler.startActionMode();
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                break;
            }
            case SelectionManager.LEAVE_SELECTION_MODE: {
                mActionModeHandler.finishActionMode();
                mRootPane.invalidate();
                break;
            }
            case SelectionManager.SELECT_ALL_MODE: {
                mActionModeHandler.updateSupportedOperation();
                mRootPane.invalidate();
                break;
            }
        }
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        // Each toggle updates the action mode title with the new count and its enabled operations.
        mActionModeHandler.setTitle(getSelectedString());
        mActionModeHandler
                .updateSupportedOperation(path, selected);
    }

    @Override
    protected int getBackgroundColorId(Bundle data) {
        return R.color.default_background;
    }

    @Override
    public void onSyncDone(final MediaSet mediaSet, final int resultCode) {
        // May be called off the UI thread. Errors are logged with the set name passed through
        // maskDebugInfo, and the state changes are posted to the UI thread.
        if (resultCode == MediaSet.SYNC_RESULT_ERROR) {
            Log.d(TAG, "onSyncDone: " + Utils.maskDebugInfo(mediaSet.getName())
                    + " result=" + resultCode);
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GLRoot root = mActivity.getGLRoot();
                // State is changed between lockRenderThread and unlockRenderThread, and the
                // finally block releases the lock even if clearLoadingBit throws.
                root.lockRenderThread();
                try {
                    // Only a successful result stops later resumes from syncing again. Any result
                    // clears the sync bit.
                    if (resultCode == MediaSet.SYNC_RESULT_SUCCESS) {
                        mInitialSynced = true;
                    }
                    clearLoadingBit(BIT_LOADING_SYNC);
                    if (resultCode == MediaSet.SYNC_RESULT_ERROR && mIsActive) {
                        Log.w(TAG, "failed to load album set");
                    }
                } finally {
                    root.unlockRenderThread();
                }
            }
        });
    }


    // 改变勾选状态
    public static void togglePhoto(Path clusterPath, Path pathtoToggle) {
        // Creates the set for a new cluster on first use, then adds the path if absent or removes
        // it if present, so two calls with the same path cancel out.
        Set<Path> pathSet = needAddPathMap.get(clusterPath);
        if (pathSet == null) {
            pathSet = new HashSet<Path>();
            needAddPathMap.put(clusterPath, pathSet);
        }
        if (pathSet.contains(pathtoToggle)) {
            pathSet.remove(pathtoToggle);
        } else {
            pathSet.add(pathtoToggle);
        }
    }

    /**
     * Returns a new set holding the cluster's paths. It is empty for an unknown cluster, and
     * changing it does not touch the shared map.
     */
    public static Set<Path> getAddPath(Path clusterPath) {
        Set<Path> pathSet = needAddPathMap.get(clusterPath);
        Set<Path> result = new HashSet<Path>();
        if (null != pathSet && pathSet.size() > 0) {
            result.addAll(pathSet);
        }
        return result;
    }

    /**
     * Empties the cluster's set but keeps its map entry.
     */
    public static void cleanAddPath(Path clusterPath) {
        Set<Path> pathSet = needAddPathMap.get(clusterPath);
        if (null != pathSet) {
            pathSet.clear();
        }
    }

    /**
     * Empties the cluster's set and removes its key; an unknown cluster does nothing.
     */
    public static void removeAddPath(Path clusterPath) {
        Set<Path> pathSet = needAddPathMap.get(clusterPath);
        if (null != pathSet) {
            pathSet.clear();
            needAddPathMap.remove(clusterPath);
        }
    }

    /**
     * Each set is emptied before the map is cleared, so a set reference held elsewhere also ends
     * up empty.
     */
    public static void clearClicked() {
        for (Map.Entry<Path, Set<Path>> entry : needAddPathMap.entrySet()) {
            entry.getValue().clear();
        }
        needAddPathMap.clear();
    }
    
    @Override
    public void freeResources() {
    }

    /**
     * Turns every ticked path in the shared map into copy lists, then copies them into mAddGroupId
     * on a worker thread. The map is read here on the calling thread before the thread starts.
     */
    private void addPic() {
        final ArrayList image_ids = new ArrayList();
        final ArrayList video_ids = new ArrayList();
        final ArrayList cloud_ids = new ArrayList();
        for (Map.Entry<Path, Set<Path>> entry : needAddPathMap.entrySet()) {
            Set<Path> pathSet = entry.getValue();
            for (Path p : pathSet) {
                MediaObject obj = mActivity.getDataManager().getMediaObject(p);
                // A ticked album adds only its cover item's file path, cast as LocalAlbum, and the
                // path is deduplicated with the image list.
                if (obj.isMediaSet()) {
                    String coverPath = ((LocalAlbum) obj).getCoverMediaItem()
                            .getFilePath();
                    if (!image_ids.contains(coverPath)) {
                        image_ids.add(coverPath);
                    }
                } else {
                    MediaItem item  = (MediaItem) obj;
                    int type = item.getMediaType();
                    String path = item.getFilePath();
                    // Cloud items are listed by id without a duplicate check. Local images are
                    // listed by file path, and videos by path plus type, all deduplicated.
                    if (item instanceof CloudImage) {
                        CloudImage cloudItem = (CloudImage) item;
                        cloud_ids.add(String.valueOf(cloudItem.getId()));
                    } else if (type == MediaItem.MEDIA_TYPE_IMAGE) {
                        if (!image_ids.contains(path)) {
                            image_ids.add(path);
                        }
                    } else if (MediaObject.isVideoType(type)) {
                        // entries are stored as "<path>-<type>"
                        if (!video_ids.contains(path + "-" + type)) {
                            video_ids.add(path + "-" + type);
                        }
                    }
                }
            }
        }

        // Unlike insertGroupAlbum, the progress dialog appears only for more than one item in
        // total.
        if (image_ids.size() + video_ids.size() + cloud_ids.size() > 1) {
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        }
        // Always copies, never moves; the copies run off the UI thread.
        new Thread() {
            @Override
            public void run() {
                GroupUtils.batchCopy2Group(
                        (GalleryApp) mActivity.getApplication(),
                        mActivity.getContentResolver(), image_ids, video_ids, mAddGroupId,
                        false);
                CloudUtils.batchCopy2Album(
                        (GalleryApp) mActivity.getApplication(), cloud_ids, mAddGroupId, false,
                        mHandler);
                // Completion waits 3000 ms only for more than one cloud id. arg1 carries
                // mAddGroupId.
                Message message = mHandler.obtainMessage(MSG_ADD_COMPLETE, mAddGroupId, 0);
                if (cloud_ids.size() > 1) {
                    mHandler.sendMessageDelayed(message, 3000);
                } else {
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Looks up the shared title bar's views into fields and hides the left text. It must run
     * before updateTitleBar, which uses these fields.
     */
    private void initTitleBar() {
        View winContent = mActivity.getTitleBar();
        subTitleView = (TextView) winContent.findViewById(R.id.title_bar_center_sub_text);

        titleView = (TextView) winContent.findViewById(R.id.title_bar_center_main_text);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources()
                .getDimensionPixelSize(R.dimen.titleMainTextSizeSetAddPage));
        titleBarLeftContainer = (LinearLayout) winContent
                .findViewById(R.id.title_bar_left_container);
        leftIcon = (ImageView) winContent.findViewById(R.id.left_icon);
        LinearLayout winLeftText = (LinearLayout) titleBarLeftContainer;
        winLeftText.findViewById(R.id.left_text).setVisibility(View.GONE);

        titleBarRightContainer = (LinearLayout) winContent
                .findViewById(R.id.title_bar_right_container);
        addFolderImageView = (ImageView) winContent
                .findViewById(R.id.right_switch_and_new_folder_image);
        rightSelectImageView = (ImageView) winContent
                .findViewById(R.id.right_select_image);
        rightTextView = (TextView) titleBarRightContainer
                .findViewById(R.id.right_text);
        settingView = titleBarRightContainer
                .findViewById(R.id.right_setting_image);
        animation = AnimationUtils.loadAnimation(mActivity,
                R.anim.actionbar_fade_in);

    }


    /**
     * Sets up the title bar for the current mode and then applies margins, background and head
     * height.
     */
    private void updateTitleBar() {
        updateViewMargin();
        settingView.setVisibility(View.GONE);
        // Pick-target mode shows a cancel icon that backs out, a new-folder icon that opens the
        // group dialog and the addGroupStr title.
        if (mAdd2GroupAlbum) {
            addFolderImageView.setBackgroundResource(R.drawable.albumset_new_folder_selector);
            addFolderImageView.setVisibility(View.VISIBLE);
            titleBarLeftContainer.setVisibility(View.VISIBLE);
            titleView.setText(addGroupStr);
            subTitleView.setVisibility(View.GONE);
            rightSelectImageView.setVisibility(View.GONE);
            rightTextView.setVisibility(View.GONE);
            rightTextView.setText(R.string.cancel);
            addFolderImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddGroupDialog();
                }
            });
            leftIcon.setBackgroundResource(R.drawable.action_mode_cancel_selector);
            leftIcon.setVisibility(View.VISIBLE);
            titleBarLeftContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            titleBarLeftContainer.setVisibility(View.INVISIBLE);
            addFolderImageView.setVisibility(View.GONE);
            rightSelectImageView.setVisibility(View.GONE);
            leftIcon.setVisibility(View.GONE);
            String string = mActivity.getString(R.string.add_to_group_album, mTitle);
            titleView.setText(string);
            titleView.setSingleLine(true);

            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(R.string.done);
            titleBarRightContainer.setVisibility(View.VISIBLE);
            // In browse mode "done" runs addPic first, which has already read the tick map when it
            // returns, and then clears the map.
            titleBarRightContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPic();
                    AlbumSetAddPage.clearClicked();
                }
            });
        }
        updateTitleBarVisibility();
        
    }
    
    /**
     * On phones the right container's margin is set to action_bar_margin_left; unUpdateViewMargin
     * sets it back to titleBarRight.
     */
    private void updateViewMargin(){
        if (!mActivity.isPad()) {
            int titleBarRightMargin = mActivity.getDimens(R.dimen.action_bar_margin_left);
            RelativeLayout.LayoutParams titleBarRightParam = (RelativeLayout.LayoutParams)titleBarRightContainer.getLayoutParams();
            titleBarRightParam.rightMargin = titleBarRightMargin;
            titleBarRightContainer.setLayoutParams(titleBarRightParam);
        }
        GalleryUtils.setViewMargin(mActivity, titleView, 0, 0, 0, 0);
    }
    
    private void unUpdateViewMargin(){
        if (!mActivity.isPad()) {
            int titleBarRightMargin = mActivity.getDimens(R.dimen.titleBarRight);
            RelativeLayout.LayoutParams titleBarRightParam = (RelativeLayout.LayoutParams)titleBarRightContainer.getLayoutParams();
            titleBarRightParam.rightMargin = titleBarRightMargin;
            titleBarRightContainer.setLayoutParams(titleBarRightParam);
        }
    }
    
    /**
     * Sets the head root background and makes the right container visible; in landscape its
     * background is transparent.
     */
    protected void updateTitleBarVisibility() {
        View mRoot = mActivity.getHeadRoot();
        View winContent = mActivity.getTitleBar();
        TextView textView = (TextView) winContent.findViewById(R.id.title_bar_center_main_text);

        int orientation = mActivity.getActivityOrientation();

        mActivity.getConfiguration();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isLocalTimeAlbumpageCall) {
                mRoot.setBackgroundResource(R.color.tab_background_color);
            } else {
                mRoot.setBackgroundResource(R.color.tab_background_color);
            }
            titleBarRightContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mRoot.setBackgroundResource(R.color.tab_background_color);
        }

        LinearLayout titleBarRightConatainer = (LinearLayout) winContent
                .findViewById(R.id.title_bar_right_container);
        titleBarRightConatainer.setVisibility(View.VISIBLE);
        updateHeadRoot();
    }

    private void updateClickedCount() {
    }

    private class MyLoadingListener implements LoadingListener {
        /**
         * Each adapter load sets the reload bit when it starts and clears it when it ends, failed
         * or not, so clearLoadingBit runs its empty check after each load.
         */
        @Override
        public void onLoadingStarted() {
            setLoadingBit(BIT_LOADING_RELOAD);
        }

        @Override
        public void onLoadingFinished(boolean loadingFailed) {
            clearLoadingBit(BIT_LOADING_RELOAD);
        }
    }
    
    /**
     * Only in landscape, sizes the head root to the auxiliary height plus the action bar plus the
     * top inset, and the title bar to the action bar height.
     */
    private void updateHeadRoot(){
        if (!mActivity.isLandScreen()) {
            return;
        }
        int topHeight = 0;
        try {
            // The top inset falls back to 0 when insets are missing or reading them throws.
            WindowInsets insets = mActivity.getHeadRoot().getRootWindowInsets();
            if (insets != null) {
                topHeight = insets.getSystemWindowInsetTop();
            }
        } catch (Exception e) {
            Log.i(TAG, "updateHeadRoot ex == "+e.getMessage());
            topHeight = 0;
        }
        
        // A zero inset is replaced by the status bar height. With auxiliary 8, action bar 48 and
        // inset 24 the height is 80; with inset 0 and status bar 25 it is 81.
        boolean navigationBar = topHeight != 0 ? false : true;
        
        Resources resources = mActivity.getResources();
        int tempTopHeight = (int) resources.getDimension(R.dimen.window_auxiliary_height);
        int actionBarHeight = (int)resources.getDimension(R.dimen.action_bar_area_height) ;
        View rootView = mActivity.getHeadRoot();
        ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
        rootParams.height = tempTopHeight + actionBarHeight + 
                (navigationBar ? mActivity.getStatusBarHeight() : topHeight);
        mActivity.getHeadRoot().setLayoutParams(rootParams);
        
        View titleBarView = mActivity.getTitleBar();
        ViewGroup.LayoutParams titleBarParams = titleBarView.getLayoutParams();
        titleBarParams.height = actionBarHeight ;
        titleBarView.setLayoutParams(titleBarParams);
     }

}
