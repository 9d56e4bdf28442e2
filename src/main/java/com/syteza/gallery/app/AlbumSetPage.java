package com.syteza.gallery.app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syteza.gallery.R;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.trash.LenovoTrashListActivity;
import com.syteza.gallery.ui.AlbumSetSlotRenderer;
import com.syteza.gallery.ui.AlbumSetSlotView;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.util.Log;

/**
 * The albums tab: the album categories of "media-path" (the trash strip, the custom albums and the
 * other folders) drawn by AlbumSetSlotView with their covers, titles and counts. Tapping a leaf
 * album opens AlbumPage, a set with sub-sets opens another AlbumSetPage, and the "more" folders
 * open AlbumSetMorePage. Every key of this page's arguments (get-content, type-bits...) is handed
 * on to the page it opens.
 */
public class AlbumSetPage extends ActivityState {
    private static final String TAG = "AlbumSetPage";

    public static final String KEY_MEDIA_PATH = "media-path";

    private static final int REQUEST_DO_ANIMATION = 1;
    private static final int MSG_PICK_ALBUM = 1;
    private static final int DATA_CACHE_SIZE = 256;
    /** System id of the "more" folders entry. */
    private static final int SYSTEM_ID_MORE = 6;
    /** System id of the recycle bin ("Recently deleted") entry. */
    private static final int SYSTEM_ID_TRASH = 9;

    private AlbumSetSlotView mSlotView;
    private AlbumSetSlotRenderer mAlbumSetView;
    private AlbumSetDataLoader mAlbumSetDataAdapter;
    private SelectionManager mSelectionManager;
    private Config.AlbumSetPage mConfig;
    private MediaSet mMediaSet;
    private Handler mHandler;
    private boolean mIsActive = false;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The slot view starts below the status bar, the action bar and the extra title
            // height, and ends above the tab bar.
            int slotViewTop = mActivity.getStatusBarHeight()
                    + mActivity.getGalleryActionBar().getHeight()
                    + (int) mActivity.getResources().getDimension(R.dimen.increase_title_bar_height);
            int slotViewBottom = bottom - top - mConfig.paddingBottom;
            mAlbumSetView.setHighlightItemPath(null);
            mSlotView.layout(0, slotViewTop, right - left, slotViewBottom);
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        initializeViews();
        initializeData(data);
        mSlotView.setGetContent(data.getBoolean("get-content", false));

        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_PICK_ALBUM:
                        pickAlbum(message.arg1);
                        break;
                    default:
                        throw new AssertionError(message.what);
                }
            }
        };
    }

    private void initializeViews() {
        mSelectionManager = new SelectionManager(mActivity, true);
        mConfig = Config.AlbumSetPage.get(mActivity);
        mSlotView = new AlbumSetSlotView(mActivity, mConfig.slotViewSpec);
        mAlbumSetView = new AlbumSetSlotRenderer(mActivity, mSelectionManager, mSlotView,
                mConfig.labelSpec, mConfig.placeholderColor);
        mSlotView.setSlotRenderer(mAlbumSetView);
        mSlotView.setListener(new AlbumSetSlotView.SimpleListener() {
            @Override
            public void onDown(int index) {
                mAlbumSetView.setPressedIndex(index);
            }

            @Override
            public void onUp(boolean followedByLongPress) {
                if (followedByLongPress) {
                    // Avoid showing press-up animations for long-press.
                    mAlbumSetView.setPressedIndex(-1);
                } else {
                    mAlbumSetView.setPressedUp();
                }
            }

            @Override
            public void onSingleTapUp(int slotIndex) {
                AlbumSetPage.this.onSingleTapUp(slotIndex);
            }

            @Override
            public void onPickMore() {
                startMorePage();
            }
        });
        mRootPane.addComponent(mSlotView);
    }

    private void initializeData(Bundle data) {
        // The recycle bin's entry is made when first needed, as the provider makes the other
        // system groups: the start's clean-up drops the typed groups that have no folder.
        if (GroupBucketHelper.getSystemGroupId(mActivity.getContentResolver(), SYSTEM_ID_TRASH) <= 0) {
            ContentValues trash = new ContentValues();
            trash.put("title", mActivity.getString(R.string.trash_title));
            trash.put("system_id", SYSTEM_ID_TRASH);
            trash.put("group_is_read_only", 1);
            mActivity.getContentResolver().insert(GalleryContract.Groups.CONTENT_URI, trash);
        }
        mMediaSet = mActivity.getDataManager().getMediaSet(data.getString(KEY_MEDIA_PATH));
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mAlbumSetDataAdapter = new AlbumSetDataLoader(mActivity, mMediaSet, DATA_CACHE_SIZE);
        mAlbumSetView.setModel(mAlbumSetDataAdapter);
    }

    private void onSingleTapUp(int slotIndex) {
        if (!mIsActive) return;
        mAlbumSetView.setPressedIndex(slotIndex);
        mAlbumSetView.setPressedUp();
        // The delay lets the pressed-up frame render before the next page opens.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PICK_ALBUM, slotIndex, 0), 80);
    }

    private void pickAlbum(int slotIndex) {
        if (!mIsActive) return;
        MediaSet targetSet = mAlbumSetDataAdapter.getMediaSet(slotIndex);
        if (targetSet == null) return; // Content is dirty, we shall reload soon
        String mediaPath = targetSet.getPath().toString();
        Log.i(TAG, "pickAlbum, mediaPath = " + mediaPath);
        if (targetSet.getSystemId() == SYSTEM_ID_MORE
                || mediaPath.equals(mActivity.getDataManager().getTopSetPath(12))) {
            startMorePage();
            return;
        }
        if (targetSet.getSystemId() == SYSTEM_ID_TRASH) {
            mActivity.startActivity(new Intent(mActivity, LenovoTrashListActivity.class));
            return;
        }
        Bundle data = new Bundle(getData());
        data.putString(KEY_MEDIA_PATH, mediaPath);
        if (targetSet.getSubMediaSetCount() > 0) {
            mActivity.getStateManager().startState(AlbumSetPage.class, data);
        } else if (targetSet.getTotalMediaItemCount() == 0) {
            Toast.makeText(mActivity, R.string.empty_album, Toast.LENGTH_SHORT).show();
        } else {
            data.putString(AlbumPage.KEY_PARENT_MEDIA_PATH, mMediaSet.getPath().toString());
            mActivity.getStateManager().startStateForResult(
                    AlbumPage.class, REQUEST_DO_ANIMATION, data);
        }
    }

    private void startMorePage() {
        Bundle data = new Bundle(getData());
        data.putString(KEY_MEDIA_PATH, mActivity.getDataManager().getTopSetPath(12));
        mActivity.getStateManager().startState(AlbumSetMorePage.class, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        setContentPane(mRootPane);
        mAlbumSetDataAdapter.resume();
        mAlbumSetView.resume();
        mSlotView.resume();
        mActivity.updateTabIndex(TabManager.TabIndex.TAB_ALBUM);
        mActivity.showTab(true);
        mActivity.showScrollBar(false);
        mActivity.showHeader();
        updateTitleBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        mAlbumSetDataAdapter.pause();
        mAlbumSetView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlbumSetView.destory();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTitleBar();
        mConfig = Config.AlbumSetPage.get(mActivity);
        mSlotView.setSlotSpec(mConfig.slotViewSpec);
        mAlbumSetView.onConfigChanged();
    }

    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        // An AlbumPage that found its album empty closes itself and reports it here.
        if (data != null && data.getBooleanExtra(AlbumPage.KEY_EMPTY_ALBUM, false)) {
            Toast.makeText(mActivity, R.string.empty_album, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The title bar is shared by all pages: every view this page does not use is hidden, and no
     * click listener of an earlier page is left on the right container.
     */
    private void updateTitleBar() {
        View titleBar = mActivity.getTitleBar();
        titleBar.setVisibility(View.VISIBLE);
        titleBar.findViewById(R.id.title_bar_center_sub_text).setVisibility(View.GONE);
        titleBar.findViewById(R.id.title_bar_left_container).setVisibility(View.INVISIBLE);
        View rightContainer = titleBar.findViewById(R.id.title_bar_right_container);
        rightContainer.setOnClickListener(null);
        rightContainer.findViewById(R.id.right_text).setVisibility(View.GONE);
        rightContainer.findViewById(R.id.right_select_image).setVisibility(View.GONE);
        rightContainer.findViewById(R.id.right_switch_and_new_folder_image).setVisibility(View.GONE);
        rightContainer.findViewById(R.id.right_setting_image).setVisibility(View.GONE);

        TextView titleView = (TextView) titleBar.findViewById(R.id.title_bar_center_main_text);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources()
                .getDimensionPixelSize(R.dimen.title_main_text_bigger_size));
        String name = mMediaSet.getName();
        if (this instanceof AlbumSetMorePage) {
            titleView.setText(R.string.folder_more);
        } else if (name == null || name.isEmpty()) {
            titleView.setText(R.string.tab_all_albums);
        } else {
            titleView.setText(name);
        }
        titleView.setVisibility(View.VISIBLE);
        mActivity.getHeadRoot().setBackgroundResource(R.color.tab_background_color);
    }

    /**
     * Ends a folder move started on this page: the slots stop being held at their animated
     * places and drop their move positions.
     */
    public void finishMoveFolderAnimation() {
        finishSlotAnimation();
    }

    /**
     * Ends a reorder of the folders in the same way as finishMoveFolderAnimation.
     */
    public void finishReorderAnimation() {
        finishSlotAnimation();
    }

    private void finishSlotAnimation() {
        mSlotView.setForcePlayAnimation(false);
        mAlbumSetView.getmDataWindow().resetAlbumSetEntryMoveIndex();
        mSlotView.invalidate();
    }

    @Override
    protected int getBackgroundColorId(Bundle data) {
        return R.color.default_background;
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }
}
