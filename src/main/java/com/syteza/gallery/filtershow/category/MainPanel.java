/*
 * Builds the bottom tool bar of the photo editor inside a FilterShowActivity and switches the
 * category panel shown above it. Each button handler sets shared flags through GroupUtils, calls
 * showPanel with a panel id, and then adjusts views on the host activity. showPanel records the id
 * on the activity, updates caption state and dispatches to a loadCategory method. Those methods
 * swap a new CategoryPanel into the child container, move mCurrentSelected to the new id and
 * update the button highlight through selection. onActivityCreated replays the recorded panel when
 * the activity is created again, and onResume disables some buttons under a texture limit.
 */
package com.syteza.gallery.filtershow.category;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.app.GalleryAppImpl;
import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.filtershow.colorpicker.ColorHueViewDraw;
import com.syteza.gallery.filtershow.controller.SizeChooserDraw;
import com.syteza.gallery.filtershow.controller.SizeChooserMosaic;
import com.syteza.gallery.filtershow.editors.EditorPanel;
import com.syteza.gallery.filtershow.imageshow.MasterImage;
import com.syteza.gallery.ui.mosaic.MosaicActivity;
import com.syteza.gallery.util.AvatarUtils;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;

/**
 * 照片编辑页面底部主Panel
 *
 */
public class MainPanel extends Fragment {
    private static final String LOGTAG = "MainPanel";
    public static final String FRAGMENT_TAG = "MainPanel";

    /**
     * Panel ids passed to showPanel and stored in mCurrentSelected and in the activity's
     * mSelectedPanelId. isRightAnimation compares them numerically, so their values matter and not
     * only their identity. MOSAC launches a separate activity, while DRAW and MOSAIC load panels
     * in the container.
     */
    public static final int BORDERS = 0;
    public static final int GEOMETRY = 1;
    public static final int GEOMETRY_ADD = 6;
    public static final int LOOKS = 2;
    public static final int FILTERS = 3;
    public static final int FILTERS_ADD = 7;
    public static final int VERSIONS = 4;
    public static final int MOSAC = 5;
    public static final int DRAW = 8;
    public static final int MOSAIC = 9;
    public static final int CAPTION = 10;

    /**
     * Id of the panel now open, or -1 when none is. Each load method compares against it to skip
     * reloading the same panel, and toggling LOOKS or FILTERS_ADD off returns it to -1.
     */
    private int mCurrentSelected = -1;
    /**
     * Panel that was open when the versions toggle opened VERSIONS, so the next tap on that toggle
     * can return to it; -1 if none was open.
     */
    private int mPreviousToggleVersions = -1;

    /**
     * Child container that setCategoryFragment fills with each CategoryPanel. It is set to
     * INVISIBLE when a panel is toggled off and made visible again by setCategoryFragment or
     * showCategoryView.
     */
    private FrameLayout mCategoryView = null;
    private ImageView mBorderImage;

    private ImageView mCropImage;
    private ImageView mLooksImage;
    private ImageView mGeometryButton;
    private ImageView mFiltersButton;
    private ImageView mDrawButton;
    private ImageView mAddDraw;
    private ImageView mMosacImage;
    private ImageView mAddDrawImage;
    private ImageView mRotationImage;

    private ImageView mCaption;
    private ImageView mDeleteImage;
    private ImageView mShareImage;
    private LinearLayout mCaptionLayout;

    private LinearLayout mMainView;
    /**
     * Copied from the host in onAttach and passed to MosaicActivity as the secure camera extra.
     */
    private boolean mSecureCameraCall;

    private LinearLayout lookLayout;
    private LinearLayout filterLayout;
    private LinearLayout bottomLayout;

    /**
     * Used both as the preference key and as the value stored under it, which is how the
     * texture-limit toast is shown only once.
     */
    private static final String FIRST = "first";

    /**
     * When selected is true, first reports the id to the activity as its current panel, which the
     * caption button checks to ignore repeat taps, then sets the highlight of the button tied to
     * that id. VERSIONS, MOSAC, MOSAIC and -1 change no button, so selection(-1, true) only clears
     * the activity's current panel. FILTERS highlights the rotation button.
     */
    private void selection(int imageButton, boolean selected) {
        if (selected) {
            FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
            filterActivity.setCurrentPanel(imageButton);
        }
        switch (imageButton) {
            case CAPTION:
                mCaption.setSelected(selected);
                break;
            case VERSIONS:
                break;
            case BORDERS:
                mBorderImage.setSelected(selected);
                break;
            case GEOMETRY:
                mCropImage.setSelected(selected);
                break;
            case LOOKS:
                mLooksImage.setSelected(selected);
                break;
            case FILTERS:
                mRotationImage.setSelected(selected);
                break;
            case GEOMETRY_ADD:
                mGeometryButton.setSelected(selected);
                break;
            case FILTERS_ADD:
                mFiltersButton.setSelected(selected);
                break;
            case DRAW:
                mDrawButton.setSelected(selected);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not once, so the texture-limit check is applied again after each
        // return to this fragment.
        limitTexture();
    }

    /**
     * Only acts when the host is a FilterShowActivity that reports a GL texture limit: the caption
     * and looks buttons are disabled, each guarded against null, and a long toast may be shown.
     * getActivity returns null while detached, which the first check covers.
     */
    private void limitTexture() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof FilterShowActivity) {
            FilterShowActivity filterShowActivity = (FilterShowActivity) activity;
            if (filterShowActivity.isGlTextureLimit()) {
                if (mCaption != null) {
                    mCaption.setEnabled(false);
                }
                if (mLooksImage != null) {
                    mLooksImage.setEnabled(false);
                }
                Context context = filterShowActivity;
                String promptValue = GalleryUtils.getSpValue(context, FIRST, "");
                // Trace: on the first run getSpValue returns the default "", so the toast shows
                // and "first" is stored; on later runs it returns "first", which matches ignoring
                // case, so no toast appears.
                if (TextUtils.isEmpty(promptValue) || !promptValue.equalsIgnoreCase(FIRST)) {
                    Toast.makeText(context, context.getString(R.string.promptBeyondLength), Toast.LENGTH_LONG).show();
                    GalleryUtils.putSpValue(context, FIRST, FIRST);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the inflated root from whatever parent holds it, so that view object is not left
        // inside a container once this fragment's view is destroyed.
        if (mMainView != null && mMainView.getParent() != null) {
            ((ViewGroup)mMainView.getParent()).removeView(mMainView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casts without a check, so the host must be a FilterShowActivity or attaching throws
        // ClassCastException.
        mSecureCameraCall = ((FilterShowActivity)activity).isSecureCameraCall();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager adds the returned view to the container
        // itself.
        mMainView = (LinearLayout) inflater.inflate(R.layout.filtershow_main_panel, null, false);
        Log.d("curEdit", "onCreateView: Mainpanel ");
        mCropImage = (ImageView) mMainView.findViewById(R.id.crop_image);
        mLooksImage = (ImageView) mMainView.findViewById(R.id.looks_image);
        mBorderImage = (ImageView) mMainView.findViewById(R.id.borderButton);
        mGeometryButton = (ImageView) mMainView.findViewById(R.id.geometryButton);
        mFiltersButton = (ImageView) mMainView.findViewById(R.id.highEditButton);
        mDrawButton = (ImageView) mMainView.findViewById(R.id.draw_Image);

        //标题的添加
        mCaptionLayout = (LinearLayout) mMainView.findViewById(R.id.caption_layout);
        mCaption = (ImageView) mMainView.findViewById(R.id.caption_Image);
        if(DeviceTypeUtils.isM11Device()){
            mCaptionLayout.setVisibility(View.GONE);
            mCaption.setVisibility(View.GONE);
        }else {
            mCaptionLayout.setVisibility(View.VISIBLE);
            mCaption.setVisibility(View.VISIBLE);
        }

        mRotationImage = (ImageView) mMainView.findViewById(R.id.rotation_Image);
        mMosacImage =  (ImageView) mMainView.findViewById(R.id.mosac_Image);
        mAddDraw = (ImageView) mMainView.findViewById(R.id.adddraw_Image);
        mAddDrawImage = (ImageView) mMainView.findViewById(R.id.adddraw_Image);
        mDeleteImage = (ImageView) mMainView.findViewById(R.id.del_image);
        mShareImage = (ImageView) mMainView.findViewById(R.id.share_image);
        mCategoryView = (FrameLayout) mMainView.findViewById(R.id.category_panel_container);
        lookLayout = (LinearLayout) mMainView.findViewById(R.id.looks_layout);
        filterLayout = (LinearLayout) mMainView.findViewById(R.id.highEditButton_layout);
        bottomLayout = (LinearLayout) mMainView.findViewById(R.id.bottom_layout);

        // For a screenshot launch the looks and adjust layouts are hidden and the bottom layout
        // gets a padding that depends on orientation; every other launch sets that padding to
        // zero.
        if (FilterShowActivity.isScreenShotLaunch){
            //隐藏底部按钮
            lookLayout.setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
            if (FilterShowActivity.isLandscape){
                GalleryUtils.setViewPadding(getActivity(),bottomLayout,0,70,0,70);
            }else {
                GalleryUtils.setViewPadding(getActivity(),bottomLayout,85,0,85,0);
            }
        }else {
            GalleryUtils.setViewPadding(getActivity(),bottomLayout,0,0,0,0);
        }
        //EffectImage
        mLooksImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                Log.d("bottomTEST", "onClick: 111");
                // resetWH sizes the container before showPanel(LOOKS) swaps in the panel. A second
                // tap on this button closes the looks panel instead, because showPanel calls
                // loadCategoryLookPanel(false), which toggles.
                resetWH();
                showPanel(MainPanel.LOOKS);

                FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
                filterActivity.resetPanlWidth();
                filterActivity.mEditControl.setVisibility(View.GONE);
                filterActivity.showDefaultImageView();

                AvatarUtils.trackEvent(AvatarUtils.Catagory.PHOTODETAILPAGE, AvatarUtils.Action.PHOTO_FILTER,"",0);
            }
        });
        //Border
        mBorderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                MainPanel.this.showPanel(MainPanel.BORDERS);
                FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
                filterActivity.showDefaultImageView();
            }
        });
        //Geometry
        mGeometryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                Log.d("bottomTEST", "onClick: 222");
                FilterShowActivity filterShowActivity= (FilterShowActivity) getActivity();

                // Clears the activity's vertical flag, its saved crop state and the mirror-cancel
                // flag before the panel opens. onActivityCreated repeats these same steps when it
                // restores GEOMETRY_ADD, so the two places must change together.
                filterShowActivity.mIsVertical = false;
                filterShowActivity.resetSaveRectfAndCropType(null,0);
                EditorPanel.isMirrorCancel = false;

                MainPanel.this.showPanel(GEOMETRY_ADD);
                filterShowActivity.mEditControl.setVisibility(View.GONE);
                filterShowActivity.isModifyPicture();
                filterShowActivity.showDefaultImageView();

                AvatarUtils.trackEvent(AvatarUtils.Catagory.PHOTODETAILPAGE, AvatarUtils.Action.PHOTO_CROP,"",0);
            }
        });
        //Filters
        mFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                // On a landscape tablet the container is widened to the filter tablet width before
                // the panel loads.
                if(FilterShowActivity.isLandscape && DeviceTypeUtils.isPad(v.getContext())){
                    mCategoryView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.main_panel_filter_pad_w);
                }
                Log.d("bottomTEST", "onClick: 333");
                MainPanel.this.showPanel(MainPanel.FILTERS_ADD);

                FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
                filterActivity.resetPanlWidth();

                filterActivity.mEditControl.setVisibility(View.GONE);

                // Sizes the activity's main panel frame from main_panel_container_heigh: width in
                // landscape, height in portrait. loadCategoryFiltersAddPanel applies the same
                // sizing when it closes a visible curves panel.
                if (FilterShowActivity.isLandscape){
                    filterActivity.framelayoutMainpanel.getLayoutParams().width = (int)getResources().
                            getDimension(R.dimen.main_panel_container_heigh);
                }else {
                    filterActivity.framelayoutMainpanel.getLayoutParams().height = (int)getResources().
                            getDimension(R.dimen.main_panel_container_heigh);
                }
                filterActivity.showDefaultImageView();

                AvatarUtils.trackEvent(AvatarUtils.Catagory.PHOTODETAILPAGE, AvatarUtils.Action.PHOTO_ADJUST,"",0);
            }
        });

        //Mosaic
        mDrawButton.setOnClickListener(new View.OnClickListener() {
            // This button opens the DRAW panel and reports the mosaic event. After the panel is
            // requested it resets the static color position to 60, the draw size index to 10 and
            // the mosaic size index to 30, so the tools start from these values on every tap.
            @Override
            public void onClick(View v) {
                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                Log.d("finalTEST", "onClick: MOSAC");
                Log.d("mCurrentSelected", "loadCategoryDrawPanel222: what "+mCurrentSelected);
                MainPanel.this.showPanel(DRAW);
                ColorHueViewDraw.colorPos = 60;
                SizeChooserDraw.mIndex = 10;
                SizeChooserMosaic.mIndex = 30;
                FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
                filterActivity.isclick = true;
                filterActivity.mEditControl.setVisibility(View.GONE);
                AvatarUtils.trackEvent(AvatarUtils.Catagory.PHOTODETAILPAGE, AvatarUtils.Action.PHOTO_MOSAIC,"",0);
            }
        });
        //draw
        mAddDraw.setOnClickListener(new View.OnClickListener() {
            // This button opens the MOSAIC panel and reports the brush event, with the same static
            // resets as the DRAW button.
            @Override
            public void onClick(View v) {
                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                Log.d("finalTEST", "onClick: draw");
                MainPanel.this.showPanel(MOSAIC);
                ColorHueViewDraw.colorPos = 60;
                SizeChooserDraw.mIndex = 10;
                SizeChooserMosaic.mIndex = 30;
                FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
                filterActivity.isclick = true;
                filterActivity.mEditControl.setVisibility(View.GONE);
                AvatarUtils.trackEvent(AvatarUtils.Catagory.PHOTODETAILPAGE, AvatarUtils.Action.PHOTO_BRUSH,"",0);

            }
        });

        //Caption
        mCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeat taps are ignored by checking the activity's current panel, which
                // selection set to CAPTION when that panel loaded. The EditorPanel fragment may be
                // absent, hence the null check before its curves panel is touched.
                FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
                if (filterActivity.getCurrentPanel() == CAPTION){
                    return;
                }
                 EditorPanel fragment = (EditorPanel) filterActivity.getSupportFragmentManager().findFragmentByTag("EditorPanel");
                 //标题弹掉的时候曲线也弹掉
                 if (fragment != null && fragment.mImageCurvesPanel.getVisibility() == View.VISIBLE){
                     fragment.mImageCurvesPanel.setVisibility(View.GONE);
                 }

                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                MainPanel.this.showPanel(CAPTION);
                filterActivity.mEditControl.setVisibility(View.GONE);
                filterActivity.showDefaultImageView();
            }
        });
        //gemometry
        mCropImage.setOnClickListener(new View.OnClickListener() {
            // Opens GEOMETRY, which loadCategoryGeometryPanel refuses when the image has a tiny
            // planet.
            @Override
            public void onClick(View v) {
                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                MainPanel.this.showPanel(GEOMETRY);
            }
        });

        //RotationImage
        mRotationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupUtils.enterFiltershowCaption(getContext(),false);
                GroupUtils.setIsFromConfigChange(getContext(),false);
                MainPanel.this.showPanel(FILTERS);
                ((FilterShowActivity) getActivity()).showDefaultImageView();
            }
        });


        //mosaic
        mMosacImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupUtils.setIsFromConfigChange(getContext(),false);
                GroupUtils.enterFiltershowCaption(getContext(),false);
                // MOSAC starts MosaicActivity rather than loading a panel into the container.
                MainPanel.this.showPanel(MOSAC);
            }
        });

        FilterShowActivity filterShowActivity = (FilterShowActivity) getActivity();
        // Delete and share appear only for a screenshot launch, the same case in which the looks
        // and adjust layouts are hidden.
        if(FilterShowActivity.isScreenShotLaunch){
            mDeleteImage.setVisibility(View.VISIBLE);
            mShareImage.setVisibility(View.VISIBLE);
        }else {
            mDeleteImage.setVisibility(View.GONE);
            mShareImage.setVisibility(View.GONE);
        }

        //删除
        mDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterShowActivity filterShowActivity = (FilterShowActivity) getActivity();
                filterShowActivity.delPic();
            }
        });

        //分享
        mShareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static mShareTime works as a guard: only -1 lets a share start, and it is
                // set to 1 before sharing, so further taps do nothing while it stays 1. The
                // save-from-share flag is set before sharePic runs.
                if (FilterShowActivity.mShareTime == -1) {
                    FilterShowActivity.mShareTime = 1;

                    FilterShowActivity filterShowActivity = (FilterShowActivity) getActivity();

                    GroupUtils.setSaveFromShar(GalleryAppImpl.getContext(),true);
                    filterShowActivity.sharePic();
                }
            }
        });
        return mMainView;
    }

    /**
     * Only landscape changes anything: the container width becomes main_panel_container_pad_w on a
     * tablet and main_panel_container_heigh on other devices. In portrait the width is left as it
     * is.
     */
    private void resetWH() {
        if (DeviceTypeUtils.isPad(getContext())) {
            if (FilterShowActivity.isLandscape)
                mCategoryView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.main_panel_container_pad_w);
        }else{
            if (FilterShowActivity.isLandscape)
                mCategoryView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.main_panel_container_heigh);
        }
    }
    /**
     * True when the target id is not lower than the open one. Examples: from LOOKS (2) to
     * FILTERS_ADD (7) gives true, from DRAW (8) to LOOKS (2) gives false, and with nothing open
     * (-1) every id gives true.
     */
    private boolean isRightAnimation(int selected) {
        return selected >= mCurrentSelected;
    }
    // 这里直接修改，不用判断currentSelected了
    private void setCategoryFragment(CategoryPanel categoryPanel, boolean rightAnimation) {

        // Replaces the container content with the given panel under the tag CategoryPanel, which
        // refreshCaptionAdapter looks up. commitAllowingStateLoss does not throw after the
        // activity state is saved, but the change can then be lost on restore, and the commit is
        // applied asynchronously, so the panel is not yet attached when this returns. The
        // container is made visible because closing a toggled panel leaves it INVISIBLE.
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: " + mCurrentSelected);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
        FragmentManager parentFragment = filterActivity.getSupportFragmentManager();
        parentFragment.findFragmentByTag("EditorPanel");

        transaction.replace(R.id.category_panel_container, categoryPanel, "CategoryPanel");
        transaction.commitAllowingStateLoss();

        mCategoryView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing before onCreateView has set the container.
     */
    public void showCategoryView(){
        if (mCategoryView != null){
            mCategoryView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Starts MosaicActivity from the host with request code 1000 and the secure camera flag, so
     * the result comes back to the activity's onActivityResult. mCurrentSelected and the
     * highlights are not changed, so the previously open panel stays marked.
     */
    public void loadCategoryMosacPanlel() {
        FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
        Intent intent = new Intent(filterActivity, MosaicActivity.class);
        intent.putExtra(GalleryActivity.SECURE_CAMERA_EXTRA,mSecureCameraCall);
        filterActivity.startActivityForResult(intent, 1000);
    }
    /**
     * notShow set to true forces a reload when looks is already open. showPanel passes false, so a
     * second tap closes the panel: the container is hidden, the activity's current panel is
     * cleared and mCurrentSelected goes back to -1. Leaving FILTERS_ADD first hides the
     * EditorPanel curves panel if it is visible.
     */
    public void loadCategoryLookPanel(boolean notShow) {
        if (mCurrentSelected == FILTERS_ADD) {
            FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
            FragmentManager parentFragment = filterActivity.getSupportFragmentManager();
            // 先停掉原来的曲线
            EditorPanel fragment = (EditorPanel) parentFragment.findFragmentByTag("EditorPanel");
            if (fragment != null && fragment.mImageCurvesPanel.getVisibility() == View.VISIBLE) {
                fragment.mImageCurvesPanel.setVisibility(View.GONE);
            }
        }
        if (!notShow && mCurrentSelected == LOOKS) {
            Log.d("bottomTEST", "loadCategoryLookPanel: 222");
            mCategoryView.setVisibility(View.INVISIBLE);
            selection(-1, true);
            mCurrentSelected = -1;
            mLooksImage.setSelected(false);
            return;
        }
        // The direction is computed and the old highlight cleared while mCurrentSelected still
        // holds the previous id; only then is the id moved, so the final selection call reports
        // the new panel to the activity. The other load methods follow the same order.
        boolean rightAnimation = isRightAnimation(LOOKS);
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(LOOKS);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: aaa" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = LOOKS;
        selection(mCurrentSelected, true);
    }
    //加载caption的转换
    public void loadCategoryCaptionPanel() {
        // Already showing captions means nothing is reloaded, unlike looks, which toggles off.
        if (mCurrentSelected == CAPTION) {
            return;
        }
        boolean rightAnimation = isRightAnimation(CAPTION);
        // Unselect the previous icon and select the new one.
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(CAPTION);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: bbb" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = CAPTION;
        selection(mCurrentSelected, true);
    }

    //更新标题
    public void refreshCaptionAdapter(){
        // Finds the panel by the tag setCategoryFragment gives it and does nothing when no
        // CategoryPanel is attached, including while a commit is still pending.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("CategoryPanel");
        if(fragment != null && fragment instanceof  CategoryPanel){
            CategoryPanel panel = (CategoryPanel)fragment;
            panel.refreshAdapter();
        }

    }

    //加载边角
    public void loadCategoryBorderPanel() {
        if (mCurrentSelected == BORDERS) {
            return;
        }
        boolean rightAnimation = isRightAnimation(BORDERS);
        // Unselect the previous icon and select the new one.
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(BORDERS);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: bbb" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = BORDERS;
        selection(mCurrentSelected, true);
    }

    /**
     * Refuses to open when the master image has a tiny planet, leaving the current panel and
     * highlight unchanged.
     */
    public void loadCategoryGeometryPanel() {
        if (mCurrentSelected == GEOMETRY) {
            return;
        }
        if (MasterImage.getImage().hasTinyPlanet()){
            return;
        }

        boolean rightAnimation = isRightAnimation(GEOMETRY);
        // Unselect the previous icon and select the new one.
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(GEOMETRY);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: ccc" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = GEOMETRY;
        selection(mCurrentSelected, true);
    }

    /**
     * Same guards as loadCategoryGeometryPanel, for the GEOMETRY_ADD panel.
     */
    public void loadCategoryGeometryAddPanel() {
        if (mCurrentSelected == GEOMETRY_ADD) {
            return;
        }
        if (MasterImage.getImage().hasTinyPlanet()){
            return;
        }
        boolean rightAnimation = isRightAnimation(GEOMETRY_ADD);
        // Unselect the previous icon and select the new one.
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(GEOMETRY_ADD);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: ddd" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = GEOMETRY_ADD;
        selection(mCurrentSelected, true);
    }

    /**
     * A second tap closes the panel: the edit control is hidden, and a visible curves panel is
     * hidden too, with the default image view restored and the main panel frame sized back as the
     * filters button sizes it. Then the container is hidden, the activity's current panel is
     * cleared and mCurrentSelected returns to -1.
     */
    public void loadCategoryFiltersAddPanel() {
        if(mCurrentSelected==FILTERS_ADD){
            FilterShowActivity filterActivity = (FilterShowActivity) getActivity();

            if (filterActivity.mEditControl.getVisibility() == View.VISIBLE){
                filterActivity.mEditControl.setVisibility(View.GONE);
            }

            FragmentManager parentFragment = filterActivity.getSupportFragmentManager();
            EditorPanel fragment = (EditorPanel) parentFragment.findFragmentByTag("EditorPanel");
            if (fragment != null && fragment.mImageCurvesPanel.getVisibility() == View.VISIBLE){
                fragment.mImageCurvesPanel.setVisibility(View.GONE);

                filterActivity.showDefaultImageView();

                if (FilterShowActivity.isLandscape)
                    filterActivity.framelayoutMainpanel.getLayoutParams().width = (int)getResources().getDimension(R.dimen.main_panel_container_heigh);
                else
                    filterActivity.framelayoutMainpanel.getLayoutParams().height = (int)getResources().getDimension(R.dimen.main_panel_container_heigh);
            }

            mCategoryView.setVisibility(View.INVISIBLE);
            selection(-1, true);
            mCurrentSelected = -1;
            mFiltersButton.setSelected(false);
            return;
        }
        boolean rightAnimation = isRightAnimation(FILTERS_ADD);
        // Unselect the previous icon and select the new one.
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(FILTERS_ADD);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: eee" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = FILTERS_ADD;
        selection(mCurrentSelected, true);
    }
    /**
     * Blocked while the image has a tiny planet, like the geometry panels.
     */
    public void loadCategoryDrawPanel() {
        if (mCurrentSelected == DRAW) {
            return;
        }
        if (MasterImage.getImage().hasTinyPlanet()){
            return;
        }
        boolean rightAnimation = isRightAnimation(DRAW);
        // Unselect the previous icon and select the new one.
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(DRAW);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: fff" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = DRAW;
        selection(mCurrentSelected, true);
    }


    /**
     * Loads the MOSAIC panel, with the same already-open and tiny planet guards as
     * loadCategoryDrawPanel.
     */
    public void loadCategoryAddDrawPanel(){

        Log.d("mCurrentSelected", "loadCategoryDrawPanel: "+mCurrentSelected);
        if(mCurrentSelected==MOSAIC){
            return;
        }
        if(MasterImage.getImage().hasTinyPlanet()){
            return;
        }
        boolean isRightSelected =isRightAnimation(MOSAIC);
        selection(mCurrentSelected,false);
        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(MOSAIC);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: ggg" + mCurrentSelected);
        setCategoryFragment(categoryPanel,isRightSelected);
        mCurrentSelected= MOSAIC;
        selection(mCurrentSelected,true);
    }

    /**
     * Unlike the geometry and draw panels, this one has no tiny planet check.
     */
    public void loadCategoryFiltersPanel() {
        if (mCurrentSelected == FILTERS) {
            return;
        }
        boolean rightAnimation = isRightAnimation(FILTERS);
        // Unselect the previous icon and select the new one.
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(FILTERS);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: hhh" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = FILTERS;
        selection(mCurrentSelected, true);
    }

    /**
     * updateVersions runs only when switching to VERSIONS, before the panel is built.
     */
    public void loadCategoryVersionsPanel() {
        if (mCurrentSelected == VERSIONS) {
            return;
        }
        ((FilterShowActivity) getActivity()).updateVersions();

        boolean rightAnimation = isRightAnimation(VERSIONS);
        // Unselect the previous icon and select the new one.
        selection(mCurrentSelected, false);

        CategoryPanel categoryPanel = new CategoryPanel();
        categoryPanel.setAdapter(VERSIONS);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel222: vvv" + mCurrentSelected);
        setCategoryFragment(categoryPanel, rightAnimation);
        mCurrentSelected = VERSIONS;
        selection(mCurrentSelected, true);
    }

    /**
     * Entry point for every button: records the id on the activity as mSelectedPanelId, which
     * onActivityCreated reads to restore the panel, and clears drag state. Only CAPTION enters
     * caption state; any other id leaves it and calls savePreviewCaptionForSaveTask before
     * loading. An id with no case, such as -1, only makes these state changes.
     */
    public void showPanel(int currentPanel) {
        GroupUtils.setConfigurationJustHappend(getContext(),false);
        FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
        filterActivity.mSelectedPanelId = currentPanel;

        GroupUtils.enterDragState(getContext(),false);
        if (currentPanel == CAPTION){
            //转换框对应的fragment页面
            GroupUtils.enterFiltershowCaption(getContext(),true);
        }else {
            //不是转换标题状态
            GroupUtils.enterFiltershowCaption(getContext(),false);
            GroupUtils.enterCaptionState(GalleryAppImpl.getContext(),false);
            MasterImage.getImage().savePreviewCaptionForSaveTask();
        }
        switch (currentPanel) {

            case CAPTION:
                loadCategoryCaptionPanel();
                break;
            case VERSIONS:
                loadCategoryVersionsPanel();
                break;
            case BORDERS:
                loadCategoryBorderPanel();
                break;
            case GEOMETRY:
                loadCategoryGeometryPanel();
                break;
            case LOOKS:
                loadCategoryLookPanel(false);
                break;
            case FILTERS:
                loadCategoryFiltersPanel();
                break;
            case GEOMETRY_ADD:
                loadCategoryGeometryAddPanel();
                break;
            case FILTERS_ADD:
                loadCategoryFiltersAddPanel();
                break;
            case DRAW:
                loadCategoryDrawPanel();
                break;
            case MOSAC:
                loadCategoryMosacPanlel();
                break;
            // The case falls into default, which only breaks, so no other load runs.
            case MOSAIC:
                loadCategoryAddDrawPanel();
            default:
                break;
        }
    }

    /**
     * Wires an external button, ignoring null, to toggle VERSIONS. Example: with BORDERS (0) open,
     * a tap stores 0 and shows VERSIONS; the next tap calls showPanel(0) and borders load again.
     */
    public void setToggleVersionsPanelButton(ImageButton show) {
        if (show == null) {
            return;
        }
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentSelected == VERSIONS) {
                    // If the versions panel was reached from no selection, mPreviousToggleVersions
                    // is -1. showPanel(-1) then only resets the drag and caption state and loads
                    // nothing, so the container is hidden and the selection cleared here.
                    showPanel(mPreviousToggleVersions);
                    if (mPreviousToggleVersions == -1) {
                        mCategoryView.setVisibility(View.INVISIBLE);
                        selection(-1, true);
                        mCurrentSelected = -1;
                    }
                } else {
                    mPreviousToggleVersions = mCurrentSelected;
                    showPanel(VERSIONS);
                }
            }
        });
    }

    /**
     * Restores the panel once for each activity creation: isOnCreate is cleared before restoring
     * so that later calls skip it, and mSelectedPanelId, recorded by showPanel, picks the panel.
     * Each case repeats the side effects of the matching button handler, and ids with no case
     * restore nothing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("mCurrentSelected", "loadCategoryDrawPanel: onActivityCreated");
        Log.d("bottomTEST", "onClick: nenwenwnew");
        if (((FilterShowActivity) getActivity()).isOnCreate) {
            int mSelectedPanelId = ((FilterShowActivity) getActivity()).mSelectedPanelId;
            Log.d("mCurrentSelected", "loadCategoryDrawPanel222: OKOKOK " + mSelectedPanelId);
            ((FilterShowActivity) getActivity()).isOnCreate = false;
            if (mSelectedPanelId != -1) {
                FilterShowActivity filterActivity = (FilterShowActivity) getActivity();
                switch (mSelectedPanelId) {

                    case CAPTION:
                        showPanel(CAPTION);
                        filterActivity.mEditControl.setVisibility(View.GONE);
                        break;
                    case GEOMETRY_ADD:
                        filterActivity.mIsVertical = false;
                        filterActivity.resetSaveRectfAndCropType(null,0);
                        EditorPanel.isMirrorCancel = false;
                        MainPanel.this.showPanel(GEOMETRY_ADD);
                        filterActivity.mEditControl.setVisibility(View.GONE);
                        filterActivity.isModifyPicture();
                        filterActivity.showDefaultImageView();
                        break;

                    case LOOKS:
                        showPanel(LOOKS);
                        filterActivity.mEditControl.setVisibility(View.GONE);
                        filterActivity.showDefaultImageView();
                        filterActivity.resetPanlWidth();
                        resetWH();
                        break;
                    case FILTERS_ADD:
                        showPanel(FILTERS_ADD);
                        filterActivity.mEditControl.setVisibility(View.GONE);
                        filterActivity.showDefaultImageView();
                        break;
                    case DRAW:
                        showPanel(DRAW);
                        ColorHueViewDraw.colorPos = 60;
                        SizeChooserDraw.mIndex = 10;
                        int radKeyMosaic = 30;
                        // The mosaic size comes from the image's radKey unless that is -1. For
                        // example, radKey -1 gives 30 and radKey 15 gives 15; the draw size goes
                        // back to 10.
                        SizeChooserMosaic.mIndex = MasterImage.getImage().radKey == -1? radKeyMosaic : MasterImage.getImage().radKey;
                        filterActivity.mEditControl.setVisibility(View.GONE);
                        break;
                    case MOSAIC:
                        showPanel(MOSAIC);
                        Log.d("ovwrerrr", "onActivityCreated111: "+MasterImage.getImage().hsvoIndex);
                        ColorHueViewDraw.colorPos = 60;
                        Log.d("ovwrerrr", "onActivityCreated222: "+ColorHueViewDraw.colorPos);
                        int radKeyDraw = 10;
                        // The reverse of the DRAW case: the draw size comes from radKey, or 10
                        // when radKey is -1, and the mosaic size goes back to 30.
                        SizeChooserDraw.mIndex = MasterImage.getImage().radKey == -1? radKeyDraw : MasterImage.getImage().radKey;
                        SizeChooserMosaic.mIndex = 30;
                        filterActivity.mEditControl.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
