/*
 * Shows the device's photos and videos as a time-ordered grid drawn on the GL canvas, switching
 * between day and month views. A LocalTimeAlbumDataLoader reads the fixed time media set, a
 * LocalTimeAlbumSlotRenderer draws it, and a LocalTimeSlotView lays it out and reports taps, long
 * taps, view-model changes and range selections back to this page. When not selecting, a tap opens
 * the item in a photo page, or returns it to the calling app when the page was started to pick
 * content. A long tap selects the item and shows a floating action menu, and bottom-bar buttons
 * delete, share or add the selection to a group album through ActionModeHandler. mLoadingBits
 * tracks reload and sync work; clearing the last bit refreshes the title-bar controls, and
 * onCreate must build views, data and mHandler before onResume uses them.
 */
package com.syteza.gallery.app.localtime;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syteza.gallery.R;
import com.syteza.gallery.anim.GLAnimation;
import com.syteza.gallery.anim.StateTransitionAnimation;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.ActivityState;
import com.syteza.gallery.app.AlbumSetAddPage;
import com.syteza.gallery.app.AlbumSetPage;
import com.syteza.gallery.app.Best4KVideoSelectActivity;
import com.syteza.gallery.app.Config;
import com.syteza.gallery.app.FilmstripPage;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.app.NormalVideoTrimActivity;
import com.syteza.gallery.app.SinglePhotoPage;
import com.syteza.gallery.app.TabManager;
import com.syteza.gallery.app.TransitionStore;
import com.syteza.gallery.cloud.CloudSettingActivity;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.CloudImage;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.LocalAlbum;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.RawTexture;
import com.syteza.gallery.ui.ActionModeHandler;
import com.syteza.gallery.ui.DetailsHelper;
import com.syteza.gallery.ui.GLRoot;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.PreparePageFadeoutTexture;
import com.syteza.gallery.ui.RelativePosition;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.ui.WakeLockHoldingProgressListener;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumSlotRenderer;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumViewModel;
import com.syteza.gallery.ui.localtime.LocalTimePhotoFallbackEffect;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView;
import com.syteza.gallery.util.AvatarUtils;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.DisplayPropertyUtils;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.gallery.util.ToastUtil;
import com.syteza.lenovoone.LenovoOneHelper;
import com.syteza.sdk.lenovoone.manager.LenovoOneManager;
import com.syteza.sdk.service.patpat.ZuiPatpatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import zui.app.FloatDialog;
import zui.app.MessageDialog;

/**
 * Acts as its own SelectionManager listener, as the sync listener of its media set, and as the
 * click listener for the title-bar select and day/month switch icons.
 */
public class LocalTimeAlbumPage extends ActivityState implements
        SelectionManager.SelectionListener, MediaSet.SyncListener, View.OnClickListener {

    /**
     * Root of the media set path; initializeData always appends MediaSetUtils.TIME_BUCKET_ID, so
     * the bundle never chooses which set is shown.
     */
    public static final String LOCAL_MEDIA_PATH = "/local/timeall";

    public static final String KEY_MEDIA_PATH = "media-path";

    /**
     * Read in initializeData; when present, onUpPressed switches to AlbumSetPage with this value
     * as the media path.
     */
    public static final String KEY_PARENT_MEDIA_PATH = "parent-media-path";

    public static final String KEY_SET_CENTER = "set-center";

    /**
     * When true in the launch bundle, onCreate selects every item right after the data loader is
     * built.
     */
    public static final String KEY_AUTO_SELECT_ALL = "auto-select-all";

    public static final String KEY_EMPTY_ALBUM = "empty-album";

    /**
     * Transition-store key read in onResume; the LocalTimePhotoFallbackEffect stored under it
     * plays over the grid until its draw reports no more frames.
     */
    public static final String KEY_RESUME_ANIMATION = "resume_animation";

    private static final String TAG = "LocalTimeAlbumPage";

    /**
     * Request codes handled in onStateResult; REQUEST_PHOTO is also the code used when
     * SinglePhotoPage is started for a result.
     */
    private static final int REQUEST_SLIDESHOW = 1;

    public static final int REQUEST_PHOTO = 2;

    private static final int REQUEST_DO_ANIMATION = 3;

    /**
     * True only between onResume and onPause; taps, long taps and photo picks are ignored while
     * false, and loading-finished updates and sync error toasts are skipped.
     */
    private boolean mIsActive = false;

    /**
     * Last slot index reported back by a slideshow or photo page, used to center or reveal that
     * slot.
     */
    private int mFocusIndex = 0;

    private LocalTimeSlotView mSlotView;

    private LocalTimeAlbumSlotRenderer mAlbumView;

    private Path mMediaSetPath;

    private String mParentMediaSetString;

    /**
     * Set from the "app-bridge" launch extra; when true, back goes to the default handler and up
     * starts the gallery activity.
     */
    private boolean mInCameraApp;

    /**
     * Set from the "get-content" extra; a tapped item is then returned to the caller (or cropped)
     * instead of opened.
     */
    private boolean mGetContent;

    protected SelectionManager mSelectionManager;

    /**
     * Failure flag from the last loader pass, reset when a reload starts and passed to
     * showSyncErrorIfNecessary when a sync ends.
     */
    private boolean mLoadingFailed;

    /**
     * Pending sync started in onResume or onConfigurationChanged; cancelled and cleared in
     * onPause.
     */
    private Future<Integer> mSyncTask = null;

    /**
     * True when a FilmstripPage was already on the state stack at creation; taps and back then
     * return to it through the transition store.
     */
    private boolean mLaunchedFromPhotoPage;

    private LocalTimeAlbumDataLoader mAlbumDataAdapter;

    /**
     * Resume animation taken from the transition store; rendered by mRootPane each frame and
     * dropped once it finishes.
     */
    private LocalTimePhotoFallbackEffect mResumeEffect;

    private ActionModeHandler mActionModeHandler;

    private MediaSet mMediaSet;

    private boolean mShowDetails;

    private DetailsHelper mDetailsHelper;

    /**
     * Bitmask of BIT_LOADING_RELOAD and BIT_LOADING_SYNC; zero means no load or sync is running.
     * For example, 3 means both are pending.
     */
    private int mLoadingBits = 0;

    /**
     * Becomes true only after a sync returns SYNC_RESULT_SUCCESS; until then every resume and
     * configuration change starts another sync.
     */
    private boolean mInitialSynced = false;

    /**
     * Reference point for the open animation, moved to the slot view's top-left corner on each
     * layout.
     */
    private RelativePosition mOpenCenter = new RelativePosition();

    /**
     * Message codes handled by mHandler; MSG_DELETE_COMPLETE and MSG_UPDATE_PROGRESS are accepted
     * but do nothing.
     */
    private static final int MSG_PICK_PHOTO = 0;

    private static final int MSG_LEAVE_SELECT_MODE = 1;

    private static final int MSG_DELETE_COMPLETE = 2;

    private static final int MSG_UPDATE_START = 3;

    private static final int MSG_UPDATE_PROGRESS = 4;

    private static final int MSG_UPDATE_FINISH = 5;

    /**
     * Result code carried in arg1 of MSG_UPDATE_FINISH, choosing between the retry dialog and the
     * success toast.
     */
    private static final int UPDATE_FINSH_CODE_FAIL = 0;

    private static final int UPDATE_FINSH_CODE_SUCCESS = 1;

    /**
     * Minimum gap in milliseconds between accepted bottom-bar clicks; for example, a second click
     * 500 ms after the first is dropped.
     */
    private final int CLICKBOTTOMBARICONINTERVAL = 700;

    private long lastBottomBarClickedTime;

    /**
     * Bits kept in mLoadingBits: RELOAD covers a data-loader pass and SYNC covers a media set
     * sync.
     */
    private static final int BIT_LOADING_RELOAD = 1;

    private static final int BIT_LOADING_SYNC = 2;

    /**
     * Result of the last sync, checked against SYNC_RESULT_ERROR before an error toast is shown.
     */
    private int mSyncResult;

    private Handler mHandler;

    private ProgressDialog mProgressDialog = null;

    private FloatDialog mFloatDialog;

    /**
     * Item whose floating menu is open; set by onLongTap and cleared by the menu's dismiss
     * listener.
     */
    private MediaItem longTapItem;

    private ZuiPatpatService mZuiPatpatService;

    /**
     * Screen rectangle of the long-tapped slot, used as the anchor when the floating menu is
     * shown.
     */
    private Rect longTapItemAbslateRect;

    /**
     * Label height from the slot spec, passed to the activity as the scroll bar's top margin.
     */
    private int labelHeight;

    private ImageView left_icon;

    private TextView titleView, subTitleView, right_text;

    private LinearLayout localtime_album_select_container;

    private Animation animation;

    private ImageView localtime_album_select, day_month_switch_icon;

    private View settingView;

    private LinearLayout day_month_switch_container;

    /**
     * Current grid granularity, DAY at start; volatile because isDayView and onClick read it under
     * the page's monitor.
     */
    private volatile LocalTimeAlbumViewModel mViewModel = LocalTimeAlbumViewModel.DAY;

    /**
     * One-shot intro animation built by onSwitchResume and handed to the root pane by startSwitch.
     */
    private StateTransitionAnimation mSwitchAnimation;

    private static final int REQUEST_EDIT = 4;

    /**
     * Camera distance in meters, turned into pixels in onCreate and used for the root pane's
     * view-point matrix.
     */
    private static final float USER_DISTANCE_METER = 0.3f;

    private float mUserDistance;

    /**
     * Gives the resume effect slot positions in root-pane coordinates and maps a path to a visible
     * slot index.
     */
    private LocalTimePhotoFallbackEffect.PositionProvider mPositionProvider = new LocalTimePhotoFallbackEffect.PositionProvider() {

        @Override
        public Rect getPosition(int index) {
            // Shift the slot rect by the slot view's origin minus scroll; for example, slot top
            // 500, bounds top 200, scrollY 300 gives 400.
            Rect rect = mSlotView.getSlotRect(index);
            Rect bounds = mSlotView.bounds();
            int scrollX = mSlotView.getScrollX();
            int scrollY = mSlotView.getScrollY();
            rect.offset(bounds.left - scrollX, bounds.top - scrollY);
            return rect;
        }

        @Override
        public int getItemIndex(Path path) {
            int start = mSlotView.getVisibleStart();
            int end = mSlotView.getVisibleEnd();
            // Only visible slots are searched, so a path that is scrolled off screen yields -1;
            // paths are compared with ==, so only the same Path instance matches.
            for (int i = start; i < end; ++i) {
                MediaObject item = mAlbumDataAdapter.get(i);
                if (item == null) {
                    continue;
                }
                if (item.getPath() == path) {
                    return i;
                }
            }
            return -1;
        }
    };

    /**
     * Registered with the patpat service in onResume and removed in onPause; it sends the current
     * selection in a batch only while in selection mode.
     */
    private ZuiPatpatService.PatpatListener mListener = () -> {
        Log.i(TAG, "onPatpat");
        if (mSelectionManager.inSelectionMode()) {
            LenovoOneHelper.sendBatch(mActivity, mActivity.getDataManager(), mSelectionManager);
        }
    };

    /**
     * Root GL view holding the slot view; its layout puts the grid below the header and its render
     * applies a perspective matrix plus any resume effect.
     */
    private final GLView mRootPane=new GLView() {
        private final float[] mMatrix = new float[16];

        @Override
        protected void onLayout(boolean changed,int left,int top,int right,int bottom){
            // Start from the top system window inset; any failure while reading the header's
            // insets falls back to 0.
            int height=0;
            try {
                height = mActivity.getHeadRoot().getRootWindowInsets() != null ?
                        mActivity.getHeadRoot().getRootWindowInsets().getSystemWindowInsetTop() : 0;
            }catch (Exception ex){
                Log.i(TAG,"onLayout ex == "+ex.getMessage());
                height = 0;
            }

            // Header height is the status bar (0 in working mode) plus the action bar area and the
            // extra title height, the same sum updateHeadRoot gives the header.
            int statusHeight = DeviceTypeUtils.isWorkingMode(mActivity) ? 0 : mActivity.getStatusBarHeight();
            int titleBarHeight = statusHeight + (int) mActivity.getResources().getDimension(R.dimen.action_bar_area_height) + (int) mActivity.getResources().getDimension(R.dimen.increase_title_bar_height);
            // Only phones in landscape keep the system window inset as the top
            if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || DeviceTypeUtils.isPad(mActivity)) {
                height = titleBarHeight;
            }
            int slotViewTop = height;
            // The slot view fills from the computed top to the pane bottom, using pane-relative
            // width and height.
            int slotViewBottom = bottom - top;
            int slotViewRight=right-left;
            // Details are laid out in the same area as the grid; when details are hidden, the
            // renderer's highlighted path is cleared.
            if(mShowDetails){
                mDetailsHelper.layout(left,slotViewTop,right,bottom);
            }else {
                mAlbumView.setHighlightItemPath(null);
            }
            // Set the mSlotView as a reference point to the open animation
            mOpenCenter.setReferencePosition(0,slotViewTop);
            mSlotView.layout(0, slotViewTop, slotViewRight, slotViewBottom);
            // Camera centered on the pane at -mUserDistance along z, so the matrix gives the grid
            // a perspective view.
            GalleryUtils.setViewPointMatrix(mMatrix,
                    (right - left) / 2, (bottom - top) / 2, -mUserDistance);

        }

        @Override
        protected void render(GLCanvas canvas) {
            // Saving and restoring the matrix limits the perspective transform to this pane's
            // subtree.
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            canvas.multiplyMatrix(mMatrix, 0);
            super.render(canvas);

            // The resume effect draws over the grid each frame; invalidate keeps frames coming
            // until draw returns false, then the slot filter is removed so the renderer draws
            // every slot normally.
            if (mResumeEffect != null) {
                boolean more = mResumeEffect.draw(canvas);
                if (!more) {
                    mResumeEffect = null;
                    mAlbumView.setSlotFilter(null);
                }
                invalidate();
            }
            canvas.restore();
        }
    };

    /**
     * Held weakly so the page does not keep a toast alive; showEmptyAlbumToast reuses it while it
     * still exists.
     */
    WeakReference<Toast> mEmptyAlbumToast = null;

    /**
     * In selection mode back restores the tab bar and leaves selection; otherwise it records a
     * back transition when returning to a photo page and either exits or runs onUpPressed.
     */
    @Override
    protected void onBackPressed() {
        if (mSelectionManager.inSelectionMode()) {
            mActivity.mTabManager.getmRoot().setVisibility(View.VISIBLE);
            mSelectionManager.leaveSelectionMode();
        } else {
            if (mLaunchedFromPhotoPage) {
                TransitionStore transitions = mActivity.getTransitionStore();
                // putIfNotPresent keeps a transition value already stored, for example the value 4
                // that pickPhoto puts before calling back.
                transitions.putIfNotPresent("albumpage-transition", 2);
            }

            if (mInCameraApp) {
                super.onBackPressed();
            } else {
                onUpPressed();
            }
        }
    }

    /**
     * Checks in order: camera launch opens the gallery, more than one state pops this one, a
     * parent path switches to AlbumSetPage, and otherwise back runs.
     */
    private void onUpPressed() {
        if (mInCameraApp) {
            GalleryUtils.startGalleryActivity(mActivity);
        } else if (mActivity.getStateManager().getStateCount() > 1) {
            super.onBackPressed();
        } else if (mParentMediaSetString != null) {
            // The bundle copies this page's data and replaces only the media path, so other launch
            // flags carry over to AlbumSetPage.
            Bundle data = new Bundle(getData());
            data.putString(KEY_MEDIA_PATH,
            mParentMediaSetString);
            mActivity.getStateManager().switchState(this, AlbumSetPage.class, data);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Press feedback: the renderer highlights the pressed slot, and onUp either plays the release
     * or clears the highlight when a long press follows.
     */
    private void onDown(int index) {
        mAlbumView.setPressedIndex(index);
    }

    private void onUp(boolean followedByLongPress) {
        if (followedByLongPress) {
            // Avoid showing press-up animations for long-press.
            mAlbumView.setPressedIndex(-1);
        } else {
            mAlbumView.setPressedUp();
        }
    }

    /**
     * In selection mode a tap toggles the item; otherwise the slot shows its press and release,
     * then MSG_PICK_PHOTO carries the slot index in arg1 and the action in arg2 to pickPhoto in a
     * later handler message.
     */
    private void onSingleTapUp(int slotIndex,int action) {
        if (!mIsActive){
            return;
        }
        if (mSelectionManager.inSelectionMode()) {
            MediaObject item = mAlbumDataAdapter.get(slotIndex);
            if (item == null)
                return;
            mSelectionManager.toggle(item.getPath());
            mSlotView.invalidate();
        }else {

            // Render transition in pressed state
            mAlbumView.setPressedIndex(slotIndex);
            mAlbumView.setPressedUp();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PICK_PHOTO, slotIndex, action), 0);
        }

    }


    private void onScroll() {
        mActivity.getCloudTipLayoutController().onScroll();
    }

    /**
     * Selects or deselects a whole date range from the slot view; returns false outside selection
     * mode or when the loader finds no paths for the range, otherwise toggleAll's result.
     */
    private boolean selectAllSpecifiedTimeEntry(int start, int count, boolean selected) {
        if (!mSelectionManager.inSelectionMode()) {
            return false;

        }

        boolean changed = false;
        Set<Path> paths = mAlbumDataAdapter.getAll(start, count, mSelectionManager);
        if (paths != null && !paths.isEmpty()) {
            changed = mSelectionManager.toggleAll(paths, selected);
            mSlotView.invalidate();
        }
        return changed;
    }

    private void pickPhoto(int slotIndex, int action) {
        pickPhoto(slotIndex, false, action);
    }

    /**
     * Opens the item at a slot; a set is replaced by its cover item, and if that is not a
     * MediaItem nothing happens. Lights-out mode is set first unless starting in filmstrip.
     */
    private void pickPhoto(int slotIndex, boolean startInFilmstrip, int action) {
        if (!mIsActive)
            return;

        if (!startInFilmstrip) {
            mActivity.getGLRoot().setLightsOutMode(true);
        }

        MediaObject mediaObject = mAlbumDataAdapter.get(slotIndex);
        if (mediaObject == null) {
            return;
        }
        if (!(mediaObject instanceof MediaItem)) {
            mediaObject = ((MediaSet) mediaObject).getCoverMediaItem();
        }

        if (mediaObject instanceof MediaItem) {
            // Three outcomes: return the item to the caller, go back to the photo page that
            // launched this one, or open a new photo or filmstrip state.
            if (mGetContent) {
                onGetContent((MediaItem) mediaObject);
            } else if (mLaunchedFromPhotoPage) {
                // Transition value 4 plus the index hint tell the photo page underneath which item
                // to show after onBackPressed pops this page.
                TransitionStore transitions = mActivity.getTransitionStore();
                transitions.put("albumpage-transition", 4);
                transitions.put("index-hint", slotIndex);
                onBackPressed();
            } else {
                if (mSelectionManager.inSelectionMode()) {
                    mSelectionManager.leaveSelectionMode();
                }

                mActivity.showTab(false);
                Bundle data = new Bundle();

                // The bundle names this page's media set and the item, and gives the slot rect in
                // root-pane coordinates as the open-animation start.
                Path path = mMediaSetPath;

                data.putInt("index-hint", slotIndex);
                data.putParcelable("open-animation-rect",
                        mSlotView.getSlotRect(slotIndex, mRootPane));
                data.putString("media-set-path", path.toString());
                data.putString("media-item-path", mediaObject.getPath().toString());
                data.putInt("albumpage-transition", 1);
                data.putBoolean("start-in-filmstrip", startInFilmstrip);
                data.putBoolean("in_camera_roll", mMediaSet.isCameraRoll());

                if (startInFilmstrip) {
                    mActivity.getStateManager().switchState(this, FilmstripPage.class, data);
                } else {
                    // The helper's open may handle the item itself; only when it returns false is
                    // SinglePhotoPage started, with its result coming back as REQUEST_PHOTO.
                    if (!LenovoOneHelper.open(mActivity.getDataManager(), (MediaItem) mediaObject, action)) {
                        mActivity.getStateManager().startStateForResult(SinglePhotoPage.class, REQUEST_PHOTO, data);
                    }
                }

            }
        }
    }

    /**
     * Finishes the activity either way: with a "crop" extra it forwards to the crop action, so the
     * crop result goes straight back to the original caller; otherwise it returns the item's
     * content URI with read permission.
     */
    private void onGetContent(final MediaItem item) {
        DataManager dm = mActivity.getDataManager();
        AbstractGalleryActivity activity = mActivity;
        if (mData.getString("crop") != null) {
            Uri uri = dm.getContentUri(item.getPath());
            Intent intent = new Intent("com.android.camera.action.CROP", uri)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    .putExtras(getData());
            // Without an output URI in the page data, the crop activity is asked to return the
            // result data itself.
            if (mData.getParcelable(MediaStore.EXTRA_OUTPUT) == null) {
                intent.putExtra("return-data", true);
            }
            activity.startActivity(intent);
            activity.finish();
        } else {
            activity.setResult(Activity.RESULT_OK, new Intent(null, item.getContentUri())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            activity.finish();
        }
    }

    /**
     * Leaves selection mode if it is on; otherwise selects the item and logs the event. A drag by
     * the helper ends here; otherwise the item and its rect are stored and the floating menu is
     * shown.
     */
    private void onLongTap(int slotIndex,Rect longTapItemAbslateRect, int action) {
        Log.d("lenovooneXX","LocalTimeAlbumPage onLongTap: mGetContent:"+mGetContent+" mActivity.isThirdAppCall() "+ mActivity.isThirdAppCall()+" mSelectionManager.inSelectionMode():"+mSelectionManager.inSelectionMode());
        if (!mIsActive){
            return;
        }
            MediaItem item = mAlbumDataAdapter.get(slotIndex);

        if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        } else {
            if (item == null){
                return;
            }
            mSelectionManager.toggle(item.getPath());
            mSlotView.invalidate();
            //longpress slecet mode log
            AvatarUtils.trackEvent(AvatarUtils.Catagory.SELECTMODE,AvatarUtils.Action.LONG_PRESS_SELECT_MODE,"",0);
        }
        if (LenovoOneHelper.drag(mActivity, item, action)) {
            return;
        }
        // After leaving selection mode the item may still be null; showFloatDialog then does
        // nothing because it needs a non-null longTapItem.
        longTapItem = item;
        this.longTapItemAbslateRect=longTapItemAbslateRect;
        mSlotView.invalidate();
        showFloatDialog();
    }

    /**
     * Sets the switch icon for the model. In DAY the title is blank on a landscape phone,
     * unchanged on a landscape pad, and shown in portrait; the select button is enabled unless
     * another app called. Other models disable selection.
     */
    private void updateModelView(LocalTimeAlbumViewModel viewModel) {
        localtime_album_select_container.setVisibility(View.VISIBLE);
        if (viewModel == LocalTimeAlbumViewModel.DAY) {
            day_month_switch_icon.setBackgroundResource(R.drawable.localtime_icon_day_selector);
            int orientation = mActivity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!DeviceTypeUtils.isPad(mActivity)) {
                    titleView.setText("");
                }
            } else {
                titleView.setText(R.string.appwidget_title);
            }
            if (!mActivity.isThirdAppCall()) {
                localtime_album_select.setVisibility(View.VISIBLE);
                localtime_album_select.setEnabled(true);
            }
        } else {
            day_month_switch_icon.setBackgroundResource(R.drawable.localtime_icon_mounth_selector);
            localtime_album_select.setEnabled(false);
        }

    }

    /**
     * Ignores a null model, the current model, or a call before the loader exists. Scrolling is
     * stopped before the start index is set so a fling cannot move the new layout, then the loader
     * reloads for the new model.
     */
    private void onLocalTimeAlbumViewModelChange(LocalTimeAlbumViewModel viewModel, int startIndex) {
        if (viewModel == null || viewModel == mViewModel || mAlbumDataAdapter == null) {
            return;
        }
        updateModelView(viewModel);
        mViewModel = viewModel;
        mSlotView.stopScrolling();
        mSlotView.setStartIndex(startIndex);
        mAlbumDataAdapter.updateLocalTimeAlbumViewModel(mViewModel);
    }

    /**
     * Views come before data because initializeData uses mSelectionManager and mAlbumView, and
     * select-all needs the source set that initializeData assigns.
     */
    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        mZuiPatpatService = LenovoOneManager.instance().service(ZuiPatpatService.class);
        mUserDistance = GalleryUtils.meterToPixel(USER_DISTANCE_METER);
        initializeViews();
        initializeData(data);
        updateHeadRoot();
        mGetContent = data.getBoolean("get-content", false);
        if (data.getBoolean(KEY_AUTO_SELECT_ALL)) {
            mSelectionManager.selectAll();
        }

        mLaunchedFromPhotoPage =
                mActivity.getStateManager().hasStateClass(FilmstripPage.class);

        mInCameraApp = data.getBoolean("app-bridge", false);

        // Messages are handled through a SynchronizedHandler bound to the GL root, so handler work
        // and rendering are coordinated.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                Log.i("tracelog", "---LocalTimeAlbumPage---mHandler:" + message.what);
                switch (message.what) {
                    case MSG_PICK_PHOTO: {
                        pickPhoto(message.arg1, message.arg2);
                        break;
                    }
                    case MSG_LEAVE_SELECT_MODE: {
                        mSelectionManager.leaveSelectionMode();
                        break;
                    }
                    case MSG_DELETE_COMPLETE: {
                        break;
                    }
                    case MSG_UPDATE_START: {
                        // A non-cancelable indeterminate dialog stays up until MSG_UPDATE_FINISH
                        // dismisses it.
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setMessage(mActivity.getString(R.string.update_is_updating));
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        break;
                    }
                    case MSG_UPDATE_FINISH: {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        // On failure the user can retry the update with the true flag on a new
                        // worker thread, which reports back through the same messages, or finish
                        // the activity. On success a toast is shown, the group is marked updated,
                        // and the cloud service connection is attempted.
                        if (message.arg1 == UPDATE_FINSH_CODE_FAIL) {
                            new MessageDialog.Builder(mActivity, GalleryUtils.getCurrentMessageDialogTheme(mActivity))
                                    .setMessage(mActivity.getString(R.string.update_storage_warning))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.update_continue, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new Thread() {
                                                public void run() {
                                                    GroupUtils.update(mActivity.getApplicationContext(), true, new GroupUtils.UpdateListener() {

                                                        @Override
                                                        public void onMemoryError() {
                                                            Message msg = mHandler.obtainMessage(MSG_UPDATE_FINISH);
                                                            msg.arg1 = UPDATE_FINSH_CODE_FAIL;
                                                            mHandler.sendMessage(msg);
                                                        }

                                                        @Override
                                                        public void onProgress(int index, int all) {
                                                            mHandler.sendMessage(mHandler
                                                                    .obtainMessage(MSG_UPDATE_PROGRESS));
                                                        }

                                                        @Override
                                                        public void onStart() {
                                                            mHandler.sendMessage(mHandler
                                                                    .obtainMessage(MSG_UPDATE_START));
                                                        }

                                                        @Override
                                                        public void onFinish() {
                                                            Message msg = mHandler.obtainMessage(MSG_UPDATE_FINISH);
                                                            msg.arg1 = UPDATE_FINSH_CODE_SUCCESS;
                                                            mHandler.sendMessage(msg);
                                                        }
                                                    });
                                                }
                                            }.start();
                                        }
                                    })
                                    .setNegativeButton(R.string.update_update_later, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mActivity.finish();
                                        }
                                    })
                                    .create().show();
                        } else {
                            Toast.makeText(mActivity, R.string.update_update_success,
                                    Toast.LENGTH_SHORT).show();
                            GroupUtils.setGroupUpdated(mActivity, true);
                            mActivity.tryConnectCloudService();
                        }
                        break;
                    }
                    case MSG_UPDATE_PROGRESS: {
                        break;
                    }
                    default:
                        // Any unknown message code is treated as a programming error.
                        throw new AssertionError(message.what);
                }
            }
        };

        // The group update runs on a worker thread only until it has been marked done; its
        // callbacks only post messages, so dialogs and toasts appear on the handler's thread.
        if (!GroupUtils.isGroupUpdated(mActivity)) {
            new Thread() {

                public void run() {
                    GroupUtils.update(mActivity.getApplicationContext(), false, new GroupUtils.UpdateListener() {

                        @Override
                        public void onMemoryError() {
                            Message msg = mHandler.obtainMessage(MSG_UPDATE_FINISH);
                            msg.arg1 = UPDATE_FINSH_CODE_FAIL;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onProgress(int index, int all) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS));
                        }

                        @Override
                        public void onStart() {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_START));
                        }

                        @Override
                        public void onFinish() {
                            Message msg = mHandler.obtainMessage(MSG_UPDATE_FINISH);
                            msg.arg1 = UPDATE_FINSH_CODE_SUCCESS;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Same visible-range scan as mPositionProvider.getItemIndex: -1 when the path is off screen or
     * not the same Path instance.
     */
    private int getItemIndex(Path path) {
        int start = mSlotView.getVisibleStart();
        int end = mSlotView.getVisibleEnd();
        for (int i = start; i < end; ++i) {
            MediaObject item = mAlbumDataAdapter.get(i);
            if (item == null) {
                continue;
            }
            if (item.getPath() == path) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts a slot rect to screen y by removing scroll and adding the action bar, status bar
     * and extra title heights; x is left as is. Example: top 900, scrollY 600, bars 150+60+30
     * gives 540.
     */
    private Rect getItemRect(int index) {
        int increaseTitleBarHeight = (int) mActivity.getResources().getDimension(R.dimen.increase_title_bar_height);
        Rect rect = mSlotView.getSlotRect(index);
        rect.offset(0, -mSlotView.getScrollY() + mActivity.getGalleryActionBar().getHeight() + mActivity.getStatusBarHeight() + increaseTitleBarHeight);
        return rect;
    }

    /**
     * Returns null when the path's slot is not currently visible.
     */
    @Override
    protected Rect getItemRect(Path path) {
        int index = getItemIndex(path);
        if (index < 0) {
            return null;
        }
        Rect rect = getItemRect(index);
        return rect;
    }

    /**
     * Registers listeners, attaches any stored resume effect, sets the root pane, refreshes the
     * title bar, header and tab, and restarts loading. The reload bit is set before the loader
     * resumes so its finish callback clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (null != mZuiPatpatService) {
            mZuiPatpatService.addListener(mListener);
        }
        mIsActive = true;
        mResumeEffect = (LocalTimePhotoFallbackEffect)
                mActivity.getTransitionStore().get(KEY_RESUME_ANIMATION);
       // The effect becomes the renderer's slot filter and gets the position provider before it
       // starts, so its first frame already knows where slots are.
       if (mResumeEffect != null) {
            mAlbumView.setSlotFilter(mResumeEffect);
            mResumeEffect.setPositionProvider(mPositionProvider);
            mResumeEffect.start();
        }

        setContentPane(mRootPane);

        mActivity.onConfigurationChanged(mActivity.getConfiguration());

        initTitleBar();
        updateTitleBar();
        updateHeadRoot();
        setLoadingBit(BIT_LOADING_RELOAD);
        mLoadingFailed = false;

        mAlbumDataAdapter.resume();
        mAlbumView.resume();

        mAlbumView.setPressedIndex(-1);
        mActionModeHandler.resume();

        // A sync is requested on every resume until one succeeds; onSyncDone clears the sync bit.
        if (!mInitialSynced) {
            setLoadingBit(BIT_LOADING_SYNC);
            mSyncTask = mMediaSet.requestSync(this);
        }

        mActivity.buildTabManager();
        mActivity.updateTabIndex(TabManager.TabIndex.TAB_TIME);
        mActivity.showTab(true);

        mActivity.showScrollBar(false);
        mActivity.initScrollBarMarginTopAndBottom(labelHeight, mActivity.getTabBarHeight());

        mActivity.showHeader();

        if(!mActivity.isThirdAppCall()){
            mActivity.getCloudTipLayoutController().showTip(false);
        }

        GalleryUtils.refresh(mActivity);

        // Slot and label specs are reloaded on every resume, and labelHeight is updated from them.
        Config.LocalTimeAlbumPage config = Config.LocalTimeAlbumPage.get(mActivity);

        labelHeight = config.slotViewSpec.lableHeight;
        mSlotView.setSlotSpec(config.slotViewSpec);
        mAlbumView.setLabelSpec(config.labelSpec);
        mAlbumView.resume();
        if(mSlotView!=null){
            mSlotView.resume();
        }

        updateTitleBarVisibility(mActivity.getResources().getConfiguration());
    }

    /**
     * mIsActive goes false before the loader and renderer pause, so late taps and loading
     * callbacks are ignored. A running sync is cancelled and its bit cleared so the next resume
     * can start a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != mZuiPatpatService) {
            mZuiPatpatService.removeListener(mListener);
        }
        mAlbumView.setAnimating(false);
        mIsActive = false;
        mAlbumView.setSlotFilter(null);
        mActionModeHandler.pause();
        mAlbumDataAdapter.pause();
        mAlbumView.pause();

        DetailsHelper.pause();
        if (mSyncTask != null) {
            mSyncTask.cancel();
            mSyncTask = null;
            clearLoadingBit(BIT_LOADING_SYNC);
        }
        mActivity.getCloudTipLayoutController().hideTip(false);
    }

    /**
     * The loader's listener is detached so later loading callbacks no longer reach this page; any
     * open floating menu is closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAlbumDataAdapter != null) {
            mAlbumDataAdapter.setLoadingListener(null);
        }

        closeFloatDialog();
        mActionModeHandler.destroy();
        mAlbumView.destory();
    }

    /**
     * The tab manager is rebuilt before super, and title bar, header and specs are reapplied for
     * the new orientation. A sync in flight is replaced until the first success; after that the
     * sync bit is simply cleared.
     */
    @Override
    protected void onConfigurationChanged(Configuration config) {
        mActivity.buildTabManager();
        mActivity.updateTabIndex(TabManager.TabIndex.TAB_TIME);

        super.onConfigurationChanged(config);

        initTitleBar();
        updateTitleBar();
        updateHeadRoot();

        if (!mInitialSynced) {
            if (mSyncTask != null) {
                mSyncTask.cancel();
            }
            setLoadingBit(BIT_LOADING_SYNC);
            mSyncTask = mMediaSet.requestSync(this);
        } else {
            clearLoadingBit(BIT_LOADING_SYNC);
        }
        Log.d("shenmegui", "LocalTimeAlbumPage " + config.orientation + " land:" +
                Configuration.ORIENTATION_LANDSCAPE);

        Config.LocalTimeAlbumPage configInsets = Config.LocalTimeAlbumPage.get(mActivity);
        labelHeight = configInsets.slotViewSpec.lableHeight;
        mSlotView.setSlotSpec(configInsets.slotViewSpec);
        mAlbumView.setLabelSpec(configInsets.labelSpec);
        mAlbumView.resume();
        mSlotView.resume();

        // The action mode is reattached to the edit title bar and restarted if it was showing, so
        // selection mode survives the change.
        if (mActionModeHandler != null) {
            mActionModeHandler.setActionModeView((ViewGroup) mActivity.getEditTitleBar());
            if (mActionModeHandler.isActionModeIsShowing()){
                mActionModeHandler.startActionMode();
            }
            mActionModeHandler.resume();
        }

        if(mActivity.isInMultiWindowMode()){
            mActionModeHandler.setActionModelTitleMaxLenght(mActivity.needUpadateTitleTextWidth());
        }
    }

    /**
     * Creates the selection manager, slot view and renderer with the page config, wires the
     * renderer into the slot view and the slot view into mRootPane, and forwards slot view events
     * to this page's handlers.
     */
    private void initializeViews() {
        mSelectionManager = new SelectionManager(mActivity, false);
        mSelectionManager.setSelectionListener(this);

        Config.LocalTimeAlbumPage config = Config.LocalTimeAlbumPage.get(mActivity);
        labelHeight = config.slotViewSpec.lableHeight;
        mSlotView = new LocalTimeSlotView(mActivity, config.slotViewSpec);
        mAlbumView = new LocalTimeAlbumSlotRenderer(
                mActivity, mSlotView, mSelectionManager, config.placeholderColor, config.labelSpec);
        mSlotView.setSlotRenderer(mAlbumView);
        mRootPane.addComponent(mSlotView);

        mSlotView.setListener(new LocalTimeSlotView.SimpleListener() {
            @Override
            public void onDown(int index) {
                LocalTimeAlbumPage.this.onDown(index);
            }

            @Override
            public void onUp(boolean followedByLongPress) {
                LocalTimeAlbumPage.this.onUp(followedByLongPress);
            }

            @Override
            public void onSingleTapUp(int index,int action) {
                LocalTimeAlbumPage.this.onSingleTapUp(index,action);
            }

            @Override
            public void onSingleTapUpPosition(int x, int y) {
                Log.d("ceshitap","店店店x:" +x+" y :"+y);
                PackageManager packageManager = mActivity.getPackageManager();
                if(x>=mAlbumView.getRecoderOCSTP_X()&&x<=mAlbumView.getRecoderOCSTP_X()+mAlbumView.getOCSTP_Width()) {
                    if (y >= mAlbumView.getRecoderOCSTP_Y() && y <= mAlbumView.getRecoderOCSTP_Y() + mAlbumView.getOCSTP_Height()) {
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                                dispatchTakePictureIntent();
                            }
                    }

                }
            }

            @Override
            public void onLongTap(int slotIndex, Rect rect, int action) {
                LocalTimeAlbumPage.this.onLongTap(slotIndex, rect, action);
            }

            // Maps the slot view's codes: 1 is DAY with a switch-out fade, 2 is MONTH with a
            // switch-in fade, 3 is YEAR with no fade prepared, so no intro animation is set. Any
            // other code is ignored.
            @Override
            public void onLocalTimeAlbumViewModelChange(int viewModel, int startIndex) {
                LocalTimeAlbumViewModel viewModelObject = null;
                if (viewModel == 1) {
                    viewModelObject = LocalTimeAlbumViewModel.DAY;
                    onSwitchPause(mRootPane,false);
                } else if (viewModel == 2) {
                    viewModelObject = LocalTimeAlbumViewModel.MONTH;
                    onSwitchPause(mRootPane,true);
                } else if (viewModel == 3) {
                    viewModelObject = LocalTimeAlbumViewModel.YEAR;
                }

                if (viewModelObject != null) {
                    LocalTimeAlbumPage.this.onLocalTimeAlbumViewModelChange(viewModelObject, startIndex);
                    onSwitchResume();
                    startSwitch(mRootPane);
                }

            }

            @Override
            public boolean selectionAllTimeEntry(int slotIndex, int count, boolean selected) {
                return LocalTimeAlbumPage.this.selectAllSpecifiedTimeEntry(slotIndex, count, selected);
            }

            @Override
            public void onScroll() {
                LocalTimeAlbumPage.this.onScroll();
            }
        });
        // Action mode UI lives in the activity's edit title bar.
        mActionModeHandler = new ActionModeHandler(
                mActivity, mSelectionManager, (ViewGroup) mActivity.getEditTitleBar());

    }

    private void dispatchTakePictureIntent() {
        GalleryUtils.startCameraActivity(mActivity);
    }

    /**
     * The media set path is fixed, not read from the bundle; a missing set fails through
     * Utils.fail. The loader starts with the current view model and reports to MyLoadingListener.
     */
    private void initializeData(Bundle data) {
        mMediaSetPath = Path.fromString(LOCAL_MEDIA_PATH);
        mMediaSetPath = mMediaSetPath.getChild(MediaSetUtils.TIME_BUCKET_ID);
        mParentMediaSetString = data.getString(KEY_PARENT_MEDIA_PATH);

        mMediaSet = mActivity.getDataManager().getMediaSet(mMediaSetPath);
        if (mMediaSet == null) {
            Utils.fail("MediaSet is null. Path = %s", mMediaSetPath);
        }
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mAlbumDataAdapter = new LocalTimeAlbumDataLoader(mActivity, mMediaSet, mViewModel);
        mAlbumDataAdapter.setLoadingListener(new MyLoadingListener());
        mAlbumView.setModel(mAlbumDataAdapter);
    }

    /**
     * Stores the index hint and the slot's open-animation rect for the photo page, but only when
     * the slot is active in the loader and its item has loaded.
     */
    private void prepareAnimationBackToFilmstrip(int slotIndex) {
        if (mAlbumDataAdapter == null || !mAlbumDataAdapter.isActive(slotIndex)) {
            return;
        }
        MediaItem item = mAlbumDataAdapter.get(slotIndex);
        if (item == null) {
            return;
        }
        TransitionStore transitions = mActivity.getTransitionStore();
        transitions.put("index-hint", slotIndex);
        transitions.put("open-animation-rect", mSlotView.getSlotRect(slotIndex, mRootPane));
    }

    /**
     * Uses the first visible slot as the target; with an empty loader nothing happens, and it only
     * goes back when a photo page launched this one.
     */
    private void switchToFilmstrip() {
        if (mAlbumDataAdapter.size() < 1) {
            return;
        }
        int targetSlot = mSlotView.getVisibleStart();
        prepareAnimationBackToFilmstrip(targetSlot);
        if (mLaunchedFromPhotoPage) {
            onBackPressed();
        }
    }

    /**
     * Results without data are ignored and missing extras default to slot 0: slideshow centers the
     * returned index, a photo page makes its returned index visible, and REQUEST_DO_ANIMATION
     * starts the rising animation.
     */
    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SLIDESHOW: {
                if (data == null) {
                    return;
                }
                mFocusIndex = data.getIntExtra("photo-index", 0);
                mSlotView.setCenterIndex(mFocusIndex);
                break;
            }
            case REQUEST_PHOTO: {
                if (data == null) {
                    return;
                }
                mFocusIndex = data.getIntExtra("return-index-hint", 0);
                mSlotView.makeSlotVisible(mFocusIndex);
                break;
            }
            case REQUEST_DO_ANIMATION: {
                mSlotView.startRisingAnimation();
                break;
            }
        }
    }

    /**
     * Only when the navigation bar shows: the footer gets a bottom margin equal to that bar, 10dp
     * bottom padding and 62dp height; at density 3 that is 30px padding and 186px height.
     */
    private void forceResetBottomBarMargin() {

        RelativeLayout rl = (RelativeLayout) mActivity.findViewById(R.id.gallery_root);
        if (rl != null) {
            FrameLayout footer = (FrameLayout) rl.findViewById(R.id.footer);
            if (footer != null && DisplayPropertyUtils.isNavigationShowing(mActivity)) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footer.getLayoutParams();
                params.setMargins(0, 0, 0, DisplayPropertyUtils.getNavigationBarHeight(mActivity));
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mActivity.getResources().getDisplayMetrics());
                footer.setPadding(0, 0, 0, padding);
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, mActivity.getResources().getDisplayMetrics());
                footer.setLayoutParams(params);
                rl.requestLayout();
            }
        }
    }

    /**
     * Modes come from SelectionManager: entering starts action mode with haptic feedback, leaving
     * clears select-all and restores the title bar, and select-all marks the slot view and
     * refreshes operations. Each case redraws the root pane.
     */
    @Override
    public void onSelectionModeChange(int mode) {
        switch (mode) {
            case 1: {
                // entered selection mode
                mActionModeHandler.startActionMode();
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                mRootPane.invalidate();
                break;
            }
            case 2: {
                // left selection mode
                mSlotView.selectALl(false);
                mActionModeHandler.finishActionMode();
                initTitleBar();
                updateTitleBar();
                mRootPane.invalidate();
                break;
            }
            case 3: {
                // everything selected
                mSlotView.selectALl(true);
                mActionModeHandler.updateSupportedOperation();
                mRootPane.invalidate();
                break;
            }
            case 4: {
                mSlotView.selectALl(false);
                mRootPane.invalidate();
                break;
            }
        }
    }

    /**
     * Keeps the action bar's allowed operations in step with each selection change.
     */
    @Override
    public void onSelectionChange(Path path, boolean selected) {
        mActionModeHandler.updateSupportedOperation(path, selected);
    }

    /**
     * The sync callback may arrive off the UI thread, so the update is posted to it and runs with
     * the GL render thread locked. Only SUCCESS sets mInitialSynced, so a failed sync is retried
     * on the next resume or configuration change.
     */
    @Override
    public void onSyncDone(final MediaSet mediaSet, final int resultCode) {
        Log.d(TAG, "onSyncDone: " + Utils.maskDebugInfo(mediaSet.getName())
                + " result=" + resultCode);
        ((Activity) mActivity).runOnUiThread(new Runnable() {
            public void run() {
                GLRoot root = mActivity.getGLRoot();
                root.lockRenderThread();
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

    /**
     * Shows the error toast only when nothing is loading, the last sync reported ERROR, the page
     * is active, and the loader failed or found no items.
     */
    private void showSyncErrorIfNecessary(boolean loadingFailed) {
        if (mLoadingBits == 0 && mSyncResult == MediaSet.SYNC_RESULT_ERROR) {
            if (mIsActive && (loadingFailed
                    || (mAlbumDataAdapter.size() == 0))) {
                Toast.makeText(mActivity, R.string.sync_album_error,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loading bits are ORed in and masked out; for example, with 3 set, clearing RELOAD leaves 2
     * and nothing happens until SYNC is cleared too.
     */
    private void setLoadingBit(int loadTaskBit) {
        mLoadingBits |= loadTaskBit;
    }

    private void clearLoadingBit(int loadTaskBit) {
        mLoadingBits &= ~loadTaskBit;
        // When the last bit clears on an active page, an empty grid disables the select and switch
        // icons; otherwise they are enabled, the view model title is refreshed and the selection
        // total is recounted.
        if (mLoadingBits == 0 && mIsActive) {
            if (mAlbumDataAdapter.size() == 0) {
                updateSelectTextView(false);
                Log.e(TAG, "load finished right now no photos");
            } else {
                updateSelectTextView(true);
                updateModelView(mViewModel);
                mSelectionManager.resetTotalCount();
            }

        }
    }

    /**
     * Outside selection mode it restores the normal title: the fade-in plays only in DAY, the
     * switch icon matches the model, and the settings button shows only when a cloud service
     * exists. Visibility is always recomputed for the current orientation.
     */
    private void updateTitleBar() {
        if (!mSelectionManager.inSelectionMode()) {
            left_icon.setVisibility(View.GONE);
            right_text.setVisibility(View.GONE);
            localtime_album_select_container.setVisibility(View.VISIBLE);
            localtime_album_select_container.setOnClickListener(null);
            subTitleView.setVisibility(View.GONE);
            day_month_switch_icon.setVisibility(View.VISIBLE);
            localtime_album_select.setVisibility(View.VISIBLE);
            localtime_album_select.setOnClickListener(this);
            if(mViewModel==LocalTimeAlbumViewModel.DAY){
                titleView.startAnimation(animation);
            }
            titleView.setText(R.string.appwidget_title);
            titleView.setVisibility(View.VISIBLE);
            day_month_switch_icon.setOnClickListener(this);
            if (mViewModel == null || mViewModel == LocalTimeAlbumViewModel.DAY) {
                day_month_switch_icon.setBackgroundResource(R.drawable.localtime_icon_day_selector);
            } else {
                day_month_switch_icon.setBackgroundResource(R.drawable.localtime_icon_mounth_selector);
            }

            if (CloudUtils.isCloudServiceExist(mActivity)) {
                settingView.setVisibility(View.VISIBLE);
            } else {
                settingView.setVisibility(View.GONE);
            }
            settingView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent mCloudIntent = new Intent();
                    mCloudIntent.setClass(mActivity, CloudSettingActivity.class);
                    mActivity.startActivity(mCloudIntent);
                }
            });
        }
        updateTitleBarVisibility(mActivity.getResources().getConfiguration());
    }

    /**
     * Reuses the toast while its weak reference still holds it; the duration only applies when a
     * new toast has to be made.
     */
    private void showEmptyAlbumToast(int duration) {
        if (mEmptyAlbumToast != null) {
            Toast toast = mEmptyAlbumToast.get();
            if (toast != null) {
                toast.show();
                return;
            }
        }
        Activity activity = mActivity;
        Toast toast = Toast.makeText(activity, R.string.empty_album, duration);
        mEmptyAlbumToast = new WeakReference<Toast>(toast);
        toast.show();
    }

    private void hideEmptyAlbumToast() {
        if (mEmptyAlbumToast != null) {
            Toast toast = mEmptyAlbumToast.get();
            if (toast != null) {
                toast.cancel();
            }
        }
    }


    /**
     * Brackets each loader pass with the RELOAD bit; finishing records the failure flag and may
     * show the sync error toast.
     */
    private class MyLoadingListener implements LocalTimeAlbumDataLoader.LocalTimeAlbumLoadingListener {
        @Override
        public void onLoadingStarted() {
            setLoadingBit(BIT_LOADING_RELOAD);
            mLoadingFailed = false;
        }

        @Override
        public void onLoadingFinished(boolean loadingFailed) {
            clearLoadingBit(BIT_LOADING_RELOAD);
            mLoadingFailed = loadingFailed;
            showSyncErrorIfNecessary(loadingFailed);
        }

        @Override
        public void onLoadVideoOnly(boolean isVideoOnly) {

        }
    }

    /**
     * Clicks within 700 ms of the last accepted one are dropped; the timestamp is updated before
     * dispatch, so a click that returns early still counts.
     */
    @Override
    protected void onBottombarClicked(int id) {
        if (System.currentTimeMillis() - lastBottomBarClickedTime < CLICKBOTTOMBARICONINTERVAL) {
            return;
        }
        lastBottomBarClickedTime = System.currentTimeMillis();
        switch (id) {
            case R.id.btn_delete:
                // Delete does nothing with an empty selection.
                if (mSelectionManager.getSelectedCount() == 0) {
                    return;
                }
                //  total selected count < 15, do not animate, otherwise, do deletion with animation
                if (mSelectionManager.getSelectedCount() < 15) {
                    int totalContinuesFolderCount = mSelectionManager.getSelectContinuesFolderCount();
                    android.util.Log.e(TAG, "onBottombarClicked: totalContinuesFolderCount: " + totalContinuesFolderCount);
                    if (!mSelectionManager.inSelectAllMode()) {
                        // A selection containing continuous folders is deleted without the GL
                        // animation; otherwise the loader is marked animating and a
                        // DeleteProgressListener drives the removal animation.
                        if (totalContinuesFolderCount > 0) {
                            mAlbumDataAdapter.resetGLAnimatingStatus();
                            mActionModeHandler.setDeleteProgressListener(null);
                        } else {
                            mAlbumDataAdapter.setGlAnimating(true);
                            mActionModeHandler.setDeleteProgressListener(new DeleteProgressListener(mActivity,
                                    "DeleteProgress"));
                        }
                    }
                } else {
                    mAlbumDataAdapter.resetGLAnimatingStatus();
                    mActionModeHandler.setDeleteProgressListener(null);
                }
                mActionModeHandler.OnBottomBarButtonClicked(R.id.btn_delete);

                break;
            case R.id.btn_share:
                mActionModeHandler.OnBottomBarButtonClicked(R.id.btn_share);
                break;
            // Collects the selection for AlbumSetAddPage: a set adds its cover's file path as an
            // image, a CloudImage adds only its id, an image adds its path, and a video adds its
            // path, a dash and its media type number.
            case R.id.btn_add_to: {
                if (mSelectionManager!=null&&mSelectionManager.inSelectionMode()) {
                    if (mSelectionManager.getSelectedCount() > 0) {

                        Bundle data = new Bundle();
                        data.putBoolean("get-group-album", true);
                        data.putString(KEY_MEDIA_PATH, mActivity.getDataManager().getTopSetPath(DataManager.INCLUDE_LOCAL_ALL_ONLY));
                        ArrayList<Path> list = mSelectionManager.getSelected(false);
                        ArrayList<String> mediaPathsImages = new ArrayList<String>();
                        ArrayList<String> mediaPathsVideos = new ArrayList<String>();
                        ArrayList<String> mediaPathsLenovoIds = new ArrayList<>();
                        for (Path item : list) {
                            MediaObject mo = mActivity.getDataManager().getMediaObject(item);
                            String filepath;
                            if (mo.isMediaSet()) {
                                filepath = ((LocalAlbum) mo).getCoverMediaItem().getFilePath();
                                mediaPathsImages.add(filepath);
                            } else {
                                MediaItem mi = (MediaItem) mo;
                                int mediaType = mi.getMediaType();
                                if (mi instanceof CloudImage){
                                    mediaPathsLenovoIds.add(String.valueOf(((CloudImage) mi).getId()));
                                    continue;
                                }
                                filepath = mi.getFilePath();
                                if (mediaType == MediaObject.MEDIA_TYPE_IMAGE) {
                                    mediaPathsImages.add(filepath);
                                } else if (MediaObject.isVideoType(mediaType)) {
                                    mediaPathsVideos.add(filepath + "-" + mediaType);
                                }
                            }
                        }

                        // Since && binds before ||, any cloud id or a mix of images and videos
                        // picks the combined subtitle; with no videos it is the image subtitle,
                        // and only videos give the video subtitle. Example: 2 images and 1 cloud
                        // id give the combined text with total 3.
                        int total = mediaPathsImages.size() + mediaPathsVideos.size() + mediaPathsLenovoIds.size();
                        String subTitle = null;
                        if (!mediaPathsImages.isEmpty() && !mediaPathsVideos.isEmpty() || !mediaPathsLenovoIds.isEmpty()) {
                            subTitle = mActivity.getString(R.string.add_image_video_to_group_album, total);
                        } else if (mediaPathsVideos.isEmpty()) {
                            subTitle = mActivity.getString(R.string.add_image_to_group_album, total);
                        } else if (mediaPathsImages.isEmpty() && mediaPathsLenovoIds.isEmpty()) {
                            subTitle = mActivity.getString(R.string.add_video_to_group_album, total);
                        }
                        data.putString(AlbumSetAddPage.ADD_TO_GROUP_SUBTITLE, subTitle);
                        data.putStringArrayList("media-image-paths", mediaPathsImages);
                        data.putStringArrayList("media-video-paths", mediaPathsVideos);
                        data.putStringArrayList("cloud-item-ids", mediaPathsLenovoIds);
                        // Selection mode is left only after getSelected has copied the paths,
                        // since leaving clears the selection.
                        if (mSelectionManager.inSelectionMode()) {
                            mSelectionManager.leaveSelectionMode();
                        }
                        mActivity.showTab(false);
                        data.putBoolean(AlbumSetAddPage.IS_LOCAL_TIME_ALBUM_PAGE_CALL, true);
                        mActivity.getStateManager().startState(AlbumSetAddPage.class, data);

                    }
                }
                break;
            }
        }
    }

    public synchronized boolean isDayView() {
        return mViewModel == LocalTimeAlbumViewModel.DAY;
    }

    /**
     * The select icon enters selection mode only in DAY. The switch icon is ignored while
     * selecting and toggles DAY to MONTH, or any other model to DAY, keeping the first visible
     * slot. The fade texture is prepared before the model changes, and the intro animation is
     * built and attached after.
     */
    @Override
    synchronized public void onClick(View v) {
        if (v.getId() == R.id.right_select_image) {
            if (mViewModel == LocalTimeAlbumViewModel.DAY) {
                mSelectionManager.enterSelectionMode();
            }
            AvatarUtils.trackEvent(AvatarUtils.Catagory.SELECTMODE, AvatarUtils.Action.CLICK_SELECT_MODE, "", 0);
        } else if (v.getId() == R.id.right_switch_and_new_folder_image) {
            if (mSelectionManager.inSelectionMode()) {
                return;
            }

            LocalTimeAlbumViewModel viewModelObject = null;
            int targetStartIndex = mSlotView.getVisibleStart();
            mSelectionManager.leaveSelectionMode();

            if (mViewModel == LocalTimeAlbumViewModel.DAY) {
                AvatarUtils.trackEvent(AvatarUtils.Catagory.LOCALTIMEALBUMPAGE, AvatarUtils.Action.MONTH_VIEW, "", 1);
                viewModelObject = LocalTimeAlbumViewModel.MONTH;
                onSwitchPause(mRootPane,true);
                localtime_album_select.setEnabled(false);
            } else {
                //enter the day view log
                AvatarUtils.trackEvent(AvatarUtils.Catagory.LOCALTIMEALBUMPAGE, AvatarUtils.Action.DAY_VIEW, "", 0);
                localtime_album_select.setEnabled(true);
                viewModelObject = LocalTimeAlbumViewModel.DAY;
                onSwitchPause(mRootPane,false);
            }
                onLocalTimeAlbumViewModelChange(viewModelObject, targetStartIndex);
                onSwitchResume();
                startSwitch(mRootPane);
        }
    }

    /**
     * Pending switch transition set by onSwitchPause; None means onSwitchResume builds no
     * animation.
     */
    private StateTransitionAnimation.Transition mSaveaAnimation=StateTransitionAnimation.Transition.None;
    /**
     * isOut true selects PhotoSwitchIn and false PhotoSwitchOut; either way a fade-out texture is
     * prepared from the given view.
     */
    private void onSwitchPause(GLView mView, boolean isOut){
        if(isOut){
            mSaveaAnimation= StateTransitionAnimation.Transition.PhotoSwitchIn;
        }else{
            mSaveaAnimation= StateTransitionAnimation.Transition.PhotoSwitchOut;
        }
        PreparePageFadeoutTexture.prepareFadeOutTexture(mActivity,mView);
    }

    /**
     * Hands the built animation to the view once and clears it, so it cannot play twice.
     */
    private void startSwitch(GLView view){
        if(mSwitchAnimation!=null) {
            view.setIntroAnimation(mSwitchAnimation);
            mSwitchAnimation=null;
        }
    }

    /**
     * Builds the animation from the "fade_texture" stored in the transition store and resets the
     * pending transition to None.
     */
    private void onSwitchResume(){
        if(mSaveaAnimation== StateTransitionAnimation.Transition.None){
            mSwitchAnimation=null;
        }else {
            RawTexture fade = (RawTexture) mActivity.getTransitionStore().get("fade_texture");
            mSwitchAnimation = new StateTransitionAnimation(mSaveaAnimation, fade);
            mSaveaAnimation= StateTransitionAnimation.Transition.None;
        }
    }

    /**
     * Coordinates the delete operation with the renderer's removal animation through mStatus, so
     * that whichever finishes last stops the animation. Creating it turns on the activity's delete
     * animation flag.
     */
    private class DeleteProgressListener extends WakeLockHoldingProgressListener {
        private static final int STATUS_NONE = 0;
        private static final int STATUS_ANIMATIING = 1;
        private static final int STATUS_ANIMATION_COMPLETE = 2;
        private static final int STATUS_PROGRESS_COMPLETE = 3;
        int mStatus = STATUS_NONE;

        public DeleteProgressListener(AbstractGalleryActivity activity,
                                      String wakeLockTag) {
            super(activity, wakeLockTag);
            LocalTimeAlbumPage.this.mActivity.animDelete(true);
        }

        @Override
        public boolean onProgressComplete(int result) {

            // Leaving selection mode is posted 400 ms later on a new Handler bound to the calling
            // thread's looper, and is sent only if selection is still on then.
            super.onProgressComplete(result);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSelectionManager.inSelectionMode()) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_LEAVE_SELECT_MODE, 0, 0));
                    }
                }
            }, 400);

            // If the animation is still running the status records that progress is done and false
            // is returned; onComplete then finishes the work. Otherwise the status resets and
            // animation stops.
            if (STATUS_ANIMATIING == mStatus) {
                mStatus = STATUS_PROGRESS_COMPLETE;
                // Return false; need waiting animation complete
                return false;
            }
            mStatus = STATUS_NONE;
            mAlbumView.setAnimating(false);
            return true;
        }

        /**
         * On confirm the renderer starts animating and removes slots with the listener below; the
         * activity's delete animation flag is turned off whether or not the user confirmed.
         */
        @Override
        public void onConfirmDialogDismissed(boolean confirmed) {
            super.onConfirmDialogDismissed(confirmed);
            if (confirmed) {
                final GLAnimation.AnimationListener animPerformance = new GLAnimation.AnimationListener() {

              // Trace: progress start sets ANIMATING; if the animation ends first the status
              // becomes ANIMATION_COMPLETE and onProgressComplete later resets it; if progress
              // ends first it becomes PROGRESS_COMPLETE and this method resets it and stops
              // animating. Leaving selection mode is posted each time.
              @Override
                public void onComplete() {
                    Log.i("tracelog", "---LocalTimeAlbumPage---onComplete-----mStatus:" + mStatus);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LEAVE_SELECT_MODE, 0, 0));
                    if (STATUS_ANIMATION_COMPLETE == mStatus) {
                        return;
                    }
                    mAlbumDataAdapter.setGlAnimating(false);
                    if (STATUS_ANIMATIING == mStatus) {
                        mStatus = STATUS_ANIMATION_COMPLETE;
                        return;
                    }
                    mStatus = STATUS_NONE;
                    mAlbumView.setAnimating(false);
                }

                // Posts MSG_DELETE_COMPLETE, which the page handler accepts without acting on it.
                @Override
                public void onDuration(float duration) {
                    Log.i("tracelog", "---LocalTimeAlbumPage---onDuration-----");
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DELETE_COMPLETE, 0, 0));
                }
            };
                mAlbumView.setAnimating(true);
                mAlbumView.removeAnim(animPerformance);
                LocalTimeAlbumPage.this.mActivity.animDelete(false);
            } else {
                LocalTimeAlbumPage.this.mActivity.animDelete(false);
            }
        }

        /**
         * Marks the animation as running, so a later onProgressComplete waits for onComplete.
         */
        @Override
        public void onProgressStart() {
            super.onProgressStart();
            mStatus = STATUS_ANIMATIING;
        }
    }

    /**
     * Enables or disables the select and switch icons, skipping any not yet found, and refreshes
     * allowed operations while in selection mode.
     */
    private void updateSelectTextView(boolean enable) {
        if (mSelectionManager.inSelectionMode()) {
            mActionModeHandler.updateSupportedOperation();
        }

        if (localtime_album_select != null) {
            localtime_album_select.setEnabled(enable);
        }

        if (day_month_switch_icon != null) {
            day_month_switch_icon.setEnabled(enable);
        }
    }

    /**
     * Looks up the title bar views from the activity each time and loads the fade-in animation;
     * updateTitleBar and updateModelView rely on these fields, so this must run first.
     */
    private void initTitleBar() {
        View titleBar = mActivity.getTitleBar();
        subTitleView = (TextView) titleBar.findViewById(R.id.title_bar_center_sub_text);
        titleView = (TextView) titleBar.findViewById(R.id.title_bar_center_main_text);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimensionPixelSize(R.dimen.title_main_text_bigger_size));


        left_icon = (ImageView) titleBar.findViewById(R.id.left_icon);

        localtime_album_select_container = (LinearLayout) titleBar.findViewById(R.id.title_bar_right_container);
        right_text = (TextView) localtime_album_select_container.findViewById(R.id.right_text);
        localtime_album_select = (ImageView) localtime_album_select_container.findViewById(R.id.right_select_image);

        day_month_switch_icon = (ImageView) localtime_album_select_container.findViewById(R.id.right_switch_and_new_folder_image);

        settingView = localtime_album_select_container.findViewById(R.id.right_setting_image);

        animation = AnimationUtils.loadAnimation(mActivity, R.anim.actionbar_fade_in);
        updateSelectTextView(true);
        updateModelView(mViewModel);

    }

    /**
     * Landscape on a pad keeps the tab background; on a phone it blanks the title and makes the
     * header transparent. Portrait uses the tab background and shows the title only outside
     * selection mode. Selection mode hides the title bar and its right container.
     */
    protected void updateTitleBarVisibility(Configuration config) {
        View titleBar = mActivity.getTitleBar();
        View headroot = mActivity.getHeadRoot();
        LinearLayout rightTitleBar = (LinearLayout) titleBar.findViewById(R.id.title_bar_right_container);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "updateTitleBarVisibility landscape orientation");
            if (DeviceTypeUtils.isPad(mActivity)) {
                headroot.setBackgroundResource(R.color.tab_background_color);
            } else {
                titleView.setText("");
                headroot.setBackgroundResource(R.color.transparent);
            }
        } else {
            Log.d(TAG, "updateTitleBarVisibility portrait orientation");
            headroot.setBackgroundResource(R.color.tab_background_color);
            if (mSelectionManager.inSelectionMode()) {
                titleView.setText("");
            } else {
                titleView.setText(R.string.appwidget_title);
            }
        }

        titleBar.setVisibility(mSelectionManager.inSelectionMode() ? View.GONE : View.VISIBLE);
        rightTitleBar.setVisibility(!mSelectionManager.inSelectionMode() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sizes the header and title bar to status height (0 in working mode) plus action bar area
     * plus extra title height; for example 72+168+24 gives 264px, the same sum mRootPane.onLayout
     * uses for the grid top outside phone landscape.
     */
    private void updateHeadRoot() {
        int statusHeight = DeviceTypeUtils.isWorkingMode(mActivity) ? 0 : mActivity.getStatusBarHeight();
        int titleBarHeight = statusHeight + (int) mActivity.getResources().getDimension(R.dimen.action_bar_area_height) + (int) mActivity.getResources().getDimension(R.dimen.increase_title_bar_height);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mActivity.getHeadRoot().getLayoutParams();
        lp.height = titleBarHeight;
        mActivity.getHeadRoot().setLayoutParams(lp);

        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) mActivity.getTitleBar().getLayoutParams();
        lp2.height = titleBarHeight;
        lp2.gravity = Gravity.CENTER;
        mActivity.getTitleBar().setLayoutParams(lp2);
    }

    @Override
    protected int getBackgroundColorId(Bundle savedInstanceState) {
        return R.color.default_background;
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }

    /**
     * Scroll bar hooks forward to the slot view and do nothing before it exists.
     */
    @Override
    protected void stopScroll() {
        if (mSlotView != null) {
            mSlotView.stopScrolling();
        }
    }

    @Override
    protected void updateScrollPostion(int what, int forceScrollToPosition) {
        if (mSlotView != null) {
            mSlotView.updateScrollBarPosition(what, forceScrollToPosition);
        }
    }

    @Override
    protected void onScrollBarMaxLengthAvailable(int length) {
        if (mSlotView != null) {
            mSlotView.onScrollBarMaxLengthAvailable(length);
        }
    }

    @Override
    protected void onCustomScrollBarPostionChange(int position, int duration) {
        if (mSlotView != null) {
            mSlotView.onCustomScrollBarPostionChange(position, duration);
        }
    }

    /**
     * Menu entries depend on the item: a CloudImage offers only delete; an image offers edit,
     * share, favorite and delete, without edit in multi-window or for DNG and continuous covers;
     * an editable video drops edit only in multi-window; anything else offers share, favorite and
     * delete.
     */
    private void showFloatDialog() {
        if (longTapItem != null) {
            FloatDialog.Builder builder;
            ColorDrawable colorDrawable = new ColorDrawable(0);
            mSlotView.setLongTapItemPath(longTapItem.getPath());
            final Resources res = mActivity.getResources();
            String[] items;
            // Favorite state is read once when the menu opens, and the toggle entries act on that
            // snapshot.
            boolean isFavorite = GroupBucketHelper.isExistInFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath());
            int mediaType = longTapItem.getMediaType();

            if (longTapItem instanceof CloudImage) {
                items = new String[]{res.getString(R.string.delete)};
                builder = new FloatDialog.Builder(mActivity)
                        .setShowAsMenuPopup(true)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        mActionModeHandler.onFloatDialogItemClick(R.id.btn_delete, longTapItem.getPath());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setMaskWindowBackground(colorDrawable);
            } else if (mediaType == MediaObject.MEDIA_TYPE_IMAGE) {
                final boolean disableEdit = GalleryUtils.isDNGImage(longTapItem) || longTapItem.isContinuousCover;
                if (!mActivity.isInMultiWindowMode() && !disableEdit) {
                    items = new String[]{res.getString(R.string.edit), res.getString(R.string.share), isFavorite ? res.getString(R.string.remove_favorites) : res.getString(R.string.image_favorite_item), res.getString(R.string.delete)};
                } else {
                    items = new String[]{res.getString(R.string.share), isFavorite ? res.getString(R.string.remove_favorites) : res.getString(R.string.image_favorite_item), res.getString(R.string.delete)};
                }
                builder = new FloatDialog.Builder(mActivity)
                        .setShowAsMenuPopup(true)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without edit the entries shift up, so each `which` is remapped:
                                // for example, with edit removed 0 is share, 1 is favorite and 2
                                // is delete.
                                switch (which) {
                                    case 0:
                                        if (LocalTimeAlbumPage.this.mActivity.isInMultiWindowMode() || disableEdit) {
                                            mActionModeHandler.onFloatDialogItemClick(R.id.btn_share, longTapItem.getPath());
                                        } else {
                                            LocalTimeAlbumPage.this.launchPhotoEditor();
                                        }
                                        break;
                                    case 1:
                                        if (LocalTimeAlbumPage.this.mActivity.isInMultiWindowMode() || disableEdit) {
                                            if (!isFavorite) {
                                                GroupBucketHelper.addToFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath(), longTapItem.getMediaType());
                                                ToastUtil.showToast(mActivity, R.string.add_to_favo_succ);
                                            } else {
                                                GroupBucketHelper.deleteFromFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath());
                                                ToastUtil.showToast(mActivity, R.string.remove_to_favo_succ);
                                            }
                                        } else {
                                            mActionModeHandler.onFloatDialogItemClick(R.id.btn_share, longTapItem.getPath());
                                        }
                                        break;
                                    case 2:
                                        if (LocalTimeAlbumPage.this.mActivity.isInMultiWindowMode() || disableEdit) {
                                            mActionModeHandler.onFloatDialogItemClick(R.id.btn_delete, longTapItem.getPath());
                                        } else {
                                            if (!isFavorite) {
                                                GroupBucketHelper.addToFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath(), longTapItem.getMediaType());
                                                ToastUtil.showToast(mActivity, R.string.add_to_favo_succ);
                                            } else {
                                                GroupBucketHelper.deleteFromFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath());
                                                ToastUtil.showToast(mActivity, R.string.remove_to_favo_succ);
                                            }
                                        }
                                        break;
                                    case 3:
                                        mActionModeHandler.onFloatDialogItemClick(R.id.btn_delete, longTapItem.getPath());
                                        break;
                                }
                            }
                        })
                        .setMaskWindowBackground(colorDrawable);
            } else if (GalleryUtils.canVideoEditType(mediaType)) {
                if (mActivity.isInMultiWindowMode()) {
                    items = new String[]{res.getString(R.string.share), isFavorite ? res.getString(R.string.remove_favorites) : res.getString(R.string.image_favorite_item), res.getString(R.string.delete)};
                } else {
                    items = new String[]{res.getString(R.string.edit), res.getString(R.string.share), isFavorite ? res.getString(R.string.remove_favorites) : res.getString(R.string.image_favorite_item), res.getString(R.string.delete)};
                }
                builder = new FloatDialog.Builder(mActivity)
                        .setShowAsMenuPopup(true)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        if (LocalTimeAlbumPage.this.mActivity.isInMultiWindowMode()) {
                                            mActionModeHandler.onFloatDialogItemClick(R.id.btn_share, longTapItem.getPath());
                                        } else {
                                            LocalTimeAlbumPage.this.launchPhotoEditor();
                                        }
                                        break;
                                    case 1:
                                        if (LocalTimeAlbumPage.this.mActivity.isInMultiWindowMode()) {
                                            if (!isFavorite) {
                                                GroupBucketHelper.addToFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath(), longTapItem.getMediaType());
                                                Toast.makeText(mActivity, R.string.add_to_favo_succ, Toast.LENGTH_LONG).show();
                                            } else {
                                                GroupBucketHelper.deleteFromFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath());
                                                Toast.makeText(mActivity, R.string.remove_to_favo_succ, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            mActionModeHandler.onFloatDialogItemClick(R.id.btn_share, longTapItem.getPath());
                                        }
                                        break;
                                    case 2:
                                        if (LocalTimeAlbumPage.this.mActivity.isInMultiWindowMode()) {
                                            mActionModeHandler.onFloatDialogItemClick(R.id.btn_delete, longTapItem.getPath());
                                        } else if (!isFavorite) {
                                            GroupBucketHelper.addToFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath(), longTapItem.getMediaType());
                                            Toast.makeText(mActivity, R.string.add_to_favo_succ, Toast.LENGTH_LONG).show();
                                        } else {
                                            GroupBucketHelper.deleteFromFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath());
                                            Toast.makeText(mActivity, R.string.remove_to_favo_succ, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case 3:
                                        mActionModeHandler.onFloatDialogItemClick(R.id.btn_delete, longTapItem.getPath());
                                        break;
                                }
                            }
                        })
                        .setMaskWindowBackground(colorDrawable);
            } else {
                items = new String[]{res.getString(R.string.share), isFavorite ? res.getString(R.string.remove_favorites) : res.getString(R.string.image_favorite_item), res.getString(R.string.delete)};
                builder = new FloatDialog.Builder(mActivity)
                        .setShowAsMenuPopup(true)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        mActionModeHandler.onFloatDialogItemClick(R.id.btn_share, longTapItem.getPath());
                                        break;
                                    case 1:
                                        if (!isFavorite) {
                                            GroupBucketHelper.addToFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath(), longTapItem.getMediaType());
                                            Toast.makeText(mActivity, R.string.add_to_favo_succ, Toast.LENGTH_LONG).show();
                                        } else {
                                            GroupBucketHelper.deleteFromFavoriteGroup(mActivity.getContentResolver(), longTapItem.getFilePath());
                                            Toast.makeText(mActivity, R.string.remove_to_favo_succ, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case 2:
                                        mActionModeHandler.onFloatDialogItemClick(R.id.btn_delete, longTapItem.getPath());
                                        break;
                                }
                            }
                        })
                        .setMaskWindowBackground(colorDrawable);
            }
            // Dismissing the menu clears the long-tap highlight and the stored item. Any menu
            // already showing is closed, without its dismiss listener that would clear the new
            // long-tap item, before this one is shown at the long-tapped rect.
            if (isFloatDialogShowing()) {
                mFloatDialog.setOnDismissListener(null);
                closeFloatDialog();
            }
            mFloatDialog = builder.create();
            mFloatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    longTapItem = null;
                    mSlotView.setLongTapItemPath(null);
                    mSlotView.invalidate();
                }
            });
            // The menu is anchored at the long-tapped slot's on-screen rect.
            mFloatDialog.showAtLocation(longTapItemAbslateRect);
        }
    }

    /**
     * Dismissing runs the dismiss listener, which clears longTapItem and the slot highlight.
     */
    private void closeFloatDialog() {
        if (mFloatDialog != null) {
            if (mFloatDialog.isShowing()) {
                mFloatDialog.dismiss();
            }
        }
    }

    private boolean isFloatDialogShowing() {
        if (mFloatDialog != null) {
            return mFloatDialog.isShowing();
        }
        return false;
    }

    /**
     * Editable videos go to a trim or select activity and other items to startPhotoEditor. Media
     * type 10 uses NormalVideoTrimActivity; type 11 uses Best4KVideoSelectActivity and reads the
     * rotation from metadata, keeping 0 if reading or parsing fails; other editable types default
     * to NormalVideoTrimActivity.
     */
    private void launchPhotoEditor() {
        MediaItem item = longTapItem;
        if (GalleryUtils.canVideoEditType(item.getMediaType())) {
            MediaMetadataRetriever retriever = null;
            int degreeNum = 0;
            Class<?> cls = NormalVideoTrimActivity.class;
            if (item.getMediaType() == 10) {
                cls = NormalVideoTrimActivity.class;
            } else if (item.getMediaType() == 11) {
                cls = Best4KVideoSelectActivity.class;
                try {
                    String degree;
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(item.getFilePath());
                    degree = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    Log.d(TAG, "degreeeString " + degree);
                    degreeNum = Integer.parseInt(degree);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The retriever is released in finally whether or not extraction succeeded; a
                    // release failure is ignored.
                    if (retriever != null) {
                        try { retriever.release(); } catch (java.io.IOException ignored) { }
                    }
                }
            }
            Intent editIntent = new Intent(mActivity, cls);
            editIntent.putExtra(GalleryActivity.SECURE_CAMERA_EXTRA, false);
            editIntent.putExtra(GalleryActivity.NEED_SCREEN_BRIGHT, mActivity.isNeedHightBright());
            // "media-item-path" carries the item's Path string, not its file path, and the result
            // comes back as REQUEST_EDIT.
            String filePath = item.getPath().toString();
            editIntent.putExtra("video_roatedegress", degreeNum);
            editIntent.putExtra("media-item-path", filePath);

            mActivity.startActivityForResult(editIntent, REQUEST_EDIT);
            return;
        } else {
            startPhotoEditor(mActivity, item);
        }
    }

    /** The in-app photo editor on an image item; its result comes back as request REQUEST_EDIT. */
    public static void startPhotoEditor(AbstractGalleryActivity activity, MediaItem item) {
        // A null item returns. An item without SUPPORT_EDIT is still accepted if its file path is
        // an image type, with the MIME type taken from the path; otherwise the item's own MIME
        // type is used.
        String mimeType = null;
        if (item == null || (item.getSupportedOperations() & MediaItem.SUPPORT_EDIT) == 0) {
            if (item == null) {
                Log.d(TAG, "can't edit photo photo is null ");
                return;
            }
            if (!BitmapUtils.isImageType(item.getFilePath())) {
                Log.d(TAG, "can't edit photo type is not photo ");
                return;
            }
            mimeType = BitmapUtils.getMimeType(item.getFilePath());
        }
        if (null == mimeType) {
            mimeType = item.getMimeType();
        }
        Intent intent = new Intent("action_nextgen_edit");
        intent.setClass(activity, FilterShowActivity.class);
        intent.putExtra(GalleryActivity.SECURE_CAMERA_EXTRA, false);
        intent.putExtra(GalleryActivity.NEED_SCREEN_BRIGHT, activity.isNeedHightBright());
        intent.putExtra(FilterShowActivity.IS_PANO, false);
        intent.putExtra(FilterShowActivity.GROUP_ID, -1);
        intent.setDataAndType(item.getContentUri(), mimeType).setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
        );
        // When the query finds no activity for the custom action, the action falls back to
        // Intent.ACTION_EDIT; the explicit FilterShowActivity class stays set.
        if (activity.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            intent.setAction(Intent.ACTION_EDIT);
        }
        intent.putExtra("launch-fullscreen", false);
        activity.startActivityForResult(intent, REQUEST_EDIT);
    }
}
