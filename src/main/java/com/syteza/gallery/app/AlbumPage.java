package com.syteza.gallery.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syteza.gallery.R;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.ui.AlbumAddSlotRenderer;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.ui.SlotView;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;

import java.util.ArrayList;

/**
 * The items of one album ("media-path") in a SlotView grid. A tap opens the item in
 * SinglePhotoPage. Started with "get-content" (GalleryActivity's pick for another app), a tap
 * returns the item's URI with RESULT_OK instead, or forwards it to the crop action when "crop" is
 * set; with "get-content-mulit" the taps select up to "get-content-max" items and "done" returns
 * them all. A user group album (or a group's folder album) offers an add button that picks more
 * items into it through AlbumSetAddPage.
 */
public class AlbumPage extends ActivityState implements SelectionManager.SelectionListener {
    public static final String KEY_MEDIA_PATH = "media-path";
    public static final String KEY_PARENT_MEDIA_PATH = "parent-media-path";
    public static final String KEY_EMPTY_ALBUM = "empty-album";

    private static final int REQUEST_PHOTO = 2;
    private static final int MSG_PICK_PHOTO = 0;

    private SlotView mSlotView;
    private AlbumAddSlotRenderer mAlbumView;
    private AlbumDataLoader mAlbumDataAdapter;
    private SelectionManager mSelectionManager;
    private MediaSet mMediaSet;
    private Path mMediaSetPath;
    private String mParentMediaSetString;
    private Handler mHandler;
    private boolean mIsActive = false;

    private boolean mGetContent;
    private boolean mGetMultiContent;
    private int mTypeBits;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The grid starts below the status bar, the action bar and the extra title height.
            int slotViewTop = mActivity.getStatusBarHeight()
                    + mActivity.getGalleryActionBar().getHeight()
                    + (int) mActivity.getResources().getDimension(R.dimen.increase_title_bar_height);
            mAlbumView.setHighlightItemPath(null);
            mSlotView.layout(0, slotViewTop, right - left, bottom - top);
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        initializeViews();
        initializeData(data);
        mGetContent = data.getBoolean(GalleryActivity.KEY_GET_CONTENT, false);
        mTypeBits = data.getInt(GalleryActivity.KEY_TYPE_BITS);
        // GalleryActivity sets it from the caller's "get-content-mulit" (and "get-content-max",
        // which SlotView hands to each tap).
        mGetMultiContent = mGetContent && mActivity.isGetMultContent();
        if (mGetMultiContent) {
            mSelectionManager.setAutoLeaveSelectionMode(false);
            mSelectionManager.enterSelectionMode();
        }

        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_PICK_PHOTO:
                        pickPhoto(message.arg1);
                        break;
                    default:
                        throw new AssertionError(message.what);
                }
            }
        };
    }

    private void initializeViews() {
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
                mAlbumView.setPressedIndex(index);
            }

            @Override
            public void onUp(boolean followedByLongPress) {
                if (followedByLongPress) {
                    // Avoid showing press-up animations for long-press.
                    mAlbumView.setPressedIndex(-1);
                } else {
                    mAlbumView.setPressedUp();
                }
            }

            @Override
            public void onSingleTapUp(int slotIndex, int selectMaxCount) {
                AlbumPage.this.onSingleTapUp(slotIndex, selectMaxCount);
            }
        });
    }

    private void initializeData(Bundle data) {
        mMediaSetPath = Path.fromString(data.getString(KEY_MEDIA_PATH));
        mParentMediaSetString = data.getString(KEY_PARENT_MEDIA_PATH);
        mMediaSet = mActivity.getDataManager().getMediaSet(mMediaSetPath);
        if (mMediaSet == null) {
            Utils.fail("MediaSet is null. Path = %s", mMediaSetPath);
        }
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mAlbumDataAdapter = new AlbumDataLoader(mActivity, mMediaSet);
        mAlbumDataAdapter.setLoadingListener(new MyLoadingListener());
        mAlbumView.setModel(mAlbumDataAdapter);
        mSlotView.setIsPanoAlbum(mMediaSet.isPanoAlbum());
    }

    /**
     * In multi-pick a tap toggles the item; an item beyond the maximum is refused with a toast.
     * Otherwise the pressed-up frame is drawn and the item is opened once the touch has returned.
     */
    private void onSingleTapUp(int slotIndex, int selectMaxCount) {
        if (!mIsActive) return;
        if (mGetMultiContent) {
            MediaItem item = mAlbumDataAdapter.get(slotIndex);
            if (item == null) return;
            if (!mSelectionManager.isItemSelected(item.getPath())
                    && mSelectionManager.getSelectedCount() >= selectMaxCount) {
                Toast.makeText(mActivity, mActivity.getString(
                        R.string.get_content_max_reached, selectMaxCount),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            mSelectionManager.toggle(item.getPath());
            mSlotView.invalidate();
        } else {
            mAlbumView.setPressedIndex(slotIndex);
            mAlbumView.setPressedUp();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PICK_PHOTO, slotIndex, 0), 0);
        }
    }

    private void pickPhoto(int slotIndex) {
        if (!mIsActive) return;
        MediaItem item = mAlbumDataAdapter.get(slotIndex);
        if (item == null) return; // Item not ready yet, ignore the click
        if (mGetContent) {
            onGetContent(item);
            return;
        }
        mActivity.showTab(false);
        Bundle data = new Bundle();
        data.putInt("index-hint", slotIndex);
        data.putParcelable("open-animation-rect", getSlotRectInRoot(slotIndex));
        data.putString("media-set-path", mMediaSetPath.toString());
        data.putString("media-item-path", item.getPath().toString());
        data.putInt("albumpage-transition", 1);
        data.putBoolean("start-in-filmstrip", false);
        data.putBoolean("in_camera_roll", mMediaSet.isCameraRoll());
        mActivity.getStateManager().startStateForResult(SinglePhotoPage.class, REQUEST_PHOTO, data);
    }

    /**
     * A "crop" extra forwards the pick to the crop action, which answers the caller directly.
     * Otherwise the caller gets the item URI with a read grant and the activity finishes.
     */
    private void onGetContent(MediaItem item) {
        Activity activity = mActivity;
        Uri uri = item.getContentUri();
        if (mData.getString("crop") != null) {
            Intent intent = new Intent("com.android.camera.action.CROP", uri)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    .putExtras(getData());
            if (mData.getParcelable(MediaStore.EXTRA_OUTPUT) == null) {
                intent.putExtra("return-data", true);
            }
            activity.startActivity(intent);
        } else {
            activity.setResult(Activity.RESULT_OK, new Intent(null, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        activity.finish();
    }

    /**
     * The multi-pick "done": the selected items go back as a ClipData of their URIs (the first one
     * also as the data URI). With nothing selected the pick is cancelled.
     */
    private void onGetMultiContentDone() {
        Activity activity = mActivity;
        ArrayList<Path> selected = mSelectionManager.getSelected(false);
        ClipData clip = null;
        for (Path path : selected) {
            Uri uri = mActivity.getDataManager().getContentUri(path);
            if (uri == null) continue;
            if (clip == null) {
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        if (clip == null) {
            activity.setResult(Activity.RESULT_CANCELED);
        } else {
            Intent result = new Intent(null, clip.getItemAt(0).getUri());
            result.setClipData(clip);
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.setResult(Activity.RESULT_OK, result);
        }
        activity.finish();
    }

    private Rect getSlotRectInRoot(int slotIndex) {
        Rect rect = mSlotView.getSlotRect(slotIndex);
        Rect bounds = mSlotView.bounds();
        rect.offset(bounds.left - mSlotView.getScrollX(), bounds.top - mSlotView.getScrollY());
        return rect;
    }

    /** Back from the photo page: the grid shows the item it ended on. */
    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PHOTO && data != null) {
            mSlotView.makeSlotVisible(data.getIntExtra(PhotoPage.KEY_RETURN_INDEX_HINT, 0));
        }
    }

    @Override
    protected void onBackPressed() {
        if (mActivity.getStateManager().getStateCount() > 1) {
            super.onBackPressed();
        } else if (mParentMediaSetString != null) {
            // Opened on its own (a folder of another app): back shows the album set above it.
            Bundle data = new Bundle(getData());
            data.putString(KEY_MEDIA_PATH, mParentMediaSetString);
            mActivity.getStateManager().switchState(this, AlbumSetPage.class, data);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        setContentPane(mRootPane);
        mAlbumDataAdapter.resume();
        mAlbumView.resume();
        mAlbumView.setPressedIndex(-1);
        mActivity.showTab(false);
        mActivity.hideEditBottomBar();
        mActivity.showScrollBar(true);
        mActivity.initScrollBarMarginTopAndBottom(0, 0);
        mActivity.showHeader();
        updateTitleBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        mAlbumView.setSlotFilter(null);
        mAlbumDataAdapter.pause();
        mAlbumView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAlbumDataAdapter != null) {
            mAlbumDataAdapter.setLoadingListener(null);
        }
        mAlbumView.destory();
    }

    @Override
    public void freeResources() {
        mAlbumView.pause();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTitleBar();
        mSlotView.setSlotSpec(Config.AlbumPage.get(mActivity).slotViewSpec);
        mAlbumView.resume();
    }

    /**
     * Back arrow on the left, the album name (or the picked count) in the middle. On the right:
     * "done" in multi-pick, the add button on a user group album, nothing otherwise. Every other
     * view of the shared title bar is hidden.
     */
    private void updateTitleBar() {
        View titleBar = mActivity.getTitleBar();
        titleBar.setVisibility(View.VISIBLE);
        titleBar.findViewById(R.id.title_bar_center_sub_text).setVisibility(View.GONE);
        updateTitle();

        View leftContainer = titleBar.findViewById(R.id.title_bar_left_container);
        leftContainer.setVisibility(View.VISIBLE);
        leftContainer.findViewById(R.id.left_text).setVisibility(View.GONE);
        ImageView backIcon = (ImageView) leftContainer.findViewById(R.id.left_icon);
        backIcon.setBackgroundResource(R.drawable.backup_selector_black);
        backIcon.setVisibility(View.VISIBLE);
        leftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View rightContainer = titleBar.findViewById(R.id.title_bar_right_container);
        rightContainer.setVisibility(View.VISIBLE);
        rightContainer.findViewById(R.id.right_select_image).setVisibility(View.GONE);
        rightContainer.findViewById(R.id.right_setting_image).setVisibility(View.GONE);
        TextView doneView = (TextView) rightContainer.findViewById(R.id.right_text);
        ImageView addView = (ImageView) rightContainer
                .findViewById(R.id.right_switch_and_new_folder_image);
        if (mGetMultiContent) {
            // Like the add pages' "done", the click goes to the whole right container.
            doneView.setText(R.string.done);
            doneView.setVisibility(View.VISIBLE);
            rightContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGetMultiContentDone();
                }
            });
        } else {
            doneView.setVisibility(View.GONE);
            rightContainer.setOnClickListener(null);
        }
        if (!mGetContent && (mMediaSet.isGroupFolderAlbum()
                || mMediaSet.isGroupAlbum() && !mMediaSet.isSystemGroupAlbum())) {
            addView.setBackgroundResource(R.drawable.albumset_new_folder_selector);
            addView.setVisibility(View.VISIBLE);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAddToGroup();
                }
            });
        } else {
            addView.setVisibility(View.GONE);
        }
        mActivity.getHeadRoot().setBackgroundResource(R.color.tab_background_color);
    }

    private void updateTitle() {
        TextView titleView = (TextView) mActivity.getTitleBar()
                .findViewById(R.id.title_bar_center_main_text);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources()
                .getDimensionPixelSize(R.dimen.titleMainTextSizeSetAddPage));
        int count = mSelectionManager.getSelectedCount();
        if (mGetMultiContent && count > 0) {
            titleView.setText(mActivity.getString(R.string.selected_photo, count));
        } else if (mGetContent) {
            // A pick asks for what the caller wants: a picture, a video or any item.
            titleView.setText(GalleryUtils.getSelectionModePrompt(mTypeBits));
        } else {
            titleView.setText(mMediaSet.getName());
        }
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Picks items from the other albums into this group album: AlbumSetAddPage in its second
     * mode, which adds them to "addGroupId" on Done and only shows a toast back here.
     */
    private void startAddToGroup() {
        Bundle data = new Bundle();
        data.putString(AlbumSetAddPage.KEY_MEDIA_PATH,
                mActivity.getDataManager().getTopSetPath(DataManager.INCLUDE_LOCAL_ALL_ONLY));
        data.putInt("addGroupId", mMediaSet.isGroupFolderAlbum()
                ? GroupUtils.getGroupIdByName(mActivity.getContentResolver(), mMediaSet.getName())
                : Integer.parseInt(mMediaSetPath.getSuffix()));
        data.putString(AlbumSetAddPage.KEY_SET_TITLE, mMediaSet.getName());
        data.putBoolean(AlbumSetAddPage.IS_ALBUMPAGE_CALL, true);
        mActivity.getStateManager().startState(AlbumSetAddPage.class, data);
    }

    @Override
    public void onSelectionModeChange(int mode) {
        mRootPane.invalidate();
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        updateTitle();
    }

    private class MyLoadingListener implements LoadingListener {
        @Override
        public void onLoadingStarted() {
        }

        /**
         * An album left empty (its items moved or deleted) closes this page and tells the album
         * set beneath it, which shows the empty-album toast.
         */
        @Override
        public void onLoadingFinished(boolean loadingFailed) {
            if (mIsActive && mAlbumDataAdapter.size() == 0
                    && mActivity.getStateManager().getStateCount() > 1) {
                Intent result = new Intent();
                result.putExtra(KEY_EMPTY_ALBUM, true);
                setStateResult(Activity.RESULT_OK, result);
                mActivity.getStateManager().finishState(AlbumPage.this);
            }
        }
    }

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

    @Override
    protected int getBackgroundColorId(Bundle data) {
        return R.color.default_background;
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }
}
