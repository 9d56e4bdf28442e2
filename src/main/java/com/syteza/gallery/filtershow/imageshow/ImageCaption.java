/*
 * Places a text caption effect over the image being edited and keeps an on-screen DrawRect frame
 * in step with it. setCaptionRepresentation takes the master high-res bitmap and builds the
 * caption through addCaption. addCaption works out the view-to-bitmap ratio and the screen bounds
 * the picture fills, then restores any saved translation and scale. The DrawRect callbacks (drag,
 * scale, align, orientation, delete, tap-to-edit) map view points into the effect's centred space
 * and change the effect. They then redraw the frame from its bounding vertices and write the
 * result back into the CaptionRepresentation, MasterImage and EditorCaption. mapViewToCanonical
 * and getAssetViewVerticesList are inverse mappings that share mRatio, so addCaption must run
 * before any callback relies on them.
 */
package com.syteza.gallery.filtershow.imageshow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.meicam.effect.sdk.NvsEffectRenderCore;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffectCaption;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsVideoFrameInfo;
import com.meicam.sdk.NvsVideoResolution;
import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryAppImpl;
import com.syteza.gallery.filtershow.caption.CaptionRepresentation;
import com.syteza.gallery.filtershow.caption.data.AssetItem;
import com.syteza.gallery.filtershow.caption.utils.Utils;
import com.syteza.gallery.filtershow.caption.view.DrawRect;
import com.syteza.gallery.filtershow.editors.EditorCaption;
import com.syteza.gallery.filtershow.meishefilter.NvAsset;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.List;

import zui.app.MessageDialog;

/**
 * View that edits one caption at a time; the representation, frame and effect it works on are all
 * replaced on each setCaptionRepresentation call.
 */
public class ImageCaption extends ImageShow {
    private static final String LOGTAG = "ImageCaption";
    /**
     * Thin wrapper that forwards to the app Log.d; the drag and layout diagnostics in this class
     * go through it.
     */
    public static class  DebugLog {
        public static void d(String tag, String msgs) {
            Log.d(tag, msgs);
        }
    }

    /**
     * Screen bounds of the displayed picture in view pixels, with the status bar height folded
     * into y; set by addCaption and read by onDrag to keep the frame inside the picture.
     */
    private float yMaxRange;
    private float yMinRange;
    private float xMaxRange;
    private float xMinRange;
    /**
     * Half the bitmap width and height in pixels, using integer division; onDrag drops any single
     * step larger than these.
     */
    private int bitmapHeightOnenInTwo;
    private int bitmapWidthOnenInTwo;
    private int heightDiff;
    private int widthDiff;
    private Bitmap finalBmp;
    private Bitmap bitmap;
    private Bitmap originBitmap;
    private byte[] data;
    private static Activity sActivity;

    /**
     * True only for the representation serialized as CAPTION5; that template ignores alignment
     * taps.
     */
    private boolean isLastCaption = false;
    private NvsEffectRenderCore mNvsEffectRenderCore;
    protected NvsEffectSdkContext mEffectSdkContext;
    private NvsVideoEffectCaption mCaptionEffect;//字幕Effect
    private String mCurNvsEffectUuid;
    private DrawRect mDrawRect;
    private CaptionRepresentation mCaptionRepresentation;
    private EditorCaption mEditorCaption;
    private NvsVideoFrameInfo mNvsVideoFrameInfo;
    private MasterImage master;
    private Context mContext;
    /**
     * View pixels per bitmap pixel. It starts at 1 until addCaption fits the bitmap into
     * mImageShow, and both coordinate mappings divide or multiply by it.
     */
    private float mRatio = 1f;
    private ImageShow mImageShow;
    /**
     * The text dialog currently on screen; its Complete handler reads the edited text back through
     * this field.
     */
    private MessageDialog mCreateFolderDialog;

    @Override
    public void resetParameter() {
        super.resetParameter();
        invalidate();
    }

    public ImageCaption(Context context) {
        super(context);
        mContext = context;
    }

    public ImageCaption(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Looks the platform dimension up by name and returns 0 when no resource id is found.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        //获取status_bar_height资源的ID
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Returns the navigation_bar_height dimension when the platform bool config_showNavigationBar
     * resolves to a non-zero id, otherwise 0.
     */
    public static int getDaoHangHeight(Context context) {
        int resourceId = 0;
        int rid = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (rid != 0) {
            resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return context.getResources().getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }
    }

    /**
     * Expects setEditor to have run and mImageShow to be measured, because addCaption commits
     * through mEditorCaption and divides by the view size. The listeners capture this
     * captionRepresentation, so every later callback edits that same object.
     */
    public void setCaptionRepresentation(final CaptionRepresentation captionRepresentation, final DrawRect drawRect, final ImageShow imageShow, FrameLayout frameLayout) {
        mCaptionRepresentation = captionRepresentation;
        mImageShow = imageShow;
        mDrawRect = drawRect;
        master = MasterImage.getImage();
        // Both bitmap fields point to the current high-res image; addCaption measures everything
        // against bitmap.
        originBitmap = bitmap = master.getHighresImage();

        addCaption(captionRepresentation);
        MasterImage master = MasterImage.getImage();
        if (mCaptionRepresentation.getSerializationName().equals("CAPTION5")) {
            isLastCaption = true;
            mDrawRect.setLastCaption(true);
        } else {
            isLastCaption = false;
            mDrawRect.setLastCaption(false);
        }
        mDrawRect.setOnTouchListener(new DrawRect.OnTouchListener() {
            @Override
            public void onTouchDown(PointF pointF) {

            }

            @Override
            public void onDrag(PointF beforePointF, PointF afterPointF) {
                // Flags the drag and moving state in GroupUtils before the move is processed.
                GroupUtils.enterDragState(mContext,true);
                GroupUtils.setDrawRectMovingState(mContext,true);
                PointF beforeViewPointF = mapViewToCanonical(beforePointF);
                PointF afterViewPointF = mapViewToCanonical(afterPointF);
                // The delta is in canonical space: x grows to the right and y grows upward,
                // because mapViewToCanonical flips the axis. Example: with mRatio 0.5, a finger
                // moving 10 px right and 10 px down gives (20, -20).
                PointF timeLinePointF = new PointF(afterViewPointF.x - beforeViewPointF.x, afterViewPointF.y - beforeViewPointF.y);//计算真实canvas空间的坐标



                DebugLog.d("jdoepos", "timeLinePointF.x is " + timeLinePointF.x + " && bitmapWidthOnenInTwo is " + bitmapWidthOnenInTwo +
                " && timeLinePointF.y is " + timeLinePointF.y + " && bitmapHeightOnenInTwo is " + bitmapHeightOnenInTwo);

                // A step wider than half the bitmap is ignored entirely rather than clamped.
                if (Math.abs(timeLinePointF.x) > bitmapWidthOnenInTwo) {
                    return;
                }

                if (Math.abs(timeLinePointF.y) > bitmapHeightOnenInTwo) {
                    return;
                }

                DebugLog.d("jdoepos", "timeLinePointF.x is " + timeLinePointF.x + " && timeLinePointF.y is " + timeLinePointF.y);
                // Any step over 50 canonical units on either axis is also dropped, so one jump
                // cannot carry the caption far.
                if (Math.abs(timeLinePointF.x) > 50 || Math.abs(timeLinePointF.y) > 50) {
                    return;
                }

                // Frame corners in view pixels. Index 0 is used as the top-left edge and index 2
                // as the bottom-right edge below; a null list ends the drag.
                List<PointF> ownPointList = getAssetViewVerticesList(mCaptionEffect.getCaptionBoundingVertices(2));
                if (ownPointList == null) {
                    return;
                }
                int statusHeight = getStatusBarHeight(mContext);


                // Predicts the frame edges after the step. y subtracts the delta because canonical
                // up is view down, and the status height is added so the values compare with
                // yMinRange and yMaxRange, which include it.
                float tempXMin = ownPointList.get(0).x + timeLinePointF.x;
                float tempYMin = ownPointList.get(0).y - timeLinePointF.y + statusHeight;
                float tempXMax = ownPointList.get(2).x + timeLinePointF.x;
                float tempYMax = ownPointList.get(2).y - timeLinePointF.y + statusHeight;

                DebugLog.d("jdoepos", "timeLinePointF.x is " + timeLinePointF.x + " && timeLinePointF.y is " + timeLinePointF.y);
                DebugLog.d("jdoepos", "xMinLoc is " + tempXMin + " && xMaxLoc is " + tempXMax + " && yMinLoc is " + tempYMin + " && yMaxLoc is " + tempYMax);

                // Edge bounce: the x step is reversed when moving left would put the left edge
                // within 1 px of xMinRange, or more than 5 px past it. Example: xMinRange 0, left
                // edge -8 after a step of -4, so the step becomes +4 and the caption moves back.
                if (timeLinePointF.x < 0) {//这里是往左移动
                    if (Math.abs(tempXMin - xMinRange) < 1.0f || tempXMin < xMinRange - 5.0f) {
                        DebugLog.d("jdoepos", "11111111");
                        timeLinePointF.x = -timeLinePointF.x;
                        DebugLog.d("jdoepos", "timeLinePointF.x is " + timeLinePointF.x);
                    }
                }

                // Mirror of the left check for the right edge against xMaxRange.
                if (timeLinePointF.x > 0) {//这里是往右操作
                    if (Math.abs(xMaxRange - tempXMax) < 1.0f || tempXMax > xMaxRange + 5.0f) {
                        DebugLog.d("jdoepos", "22222222");
                        timeLinePointF.x = -timeLinePointF.x;
                        DebugLog.d("jdoepos", "timeLinePointF.x is " + timeLinePointF.x);
                    }
                }

                // Positive canonical y is an upward move, so it is checked against the top bound
                // yMinRange.
                if (timeLinePointF.y > 0) {//这里是往上
                    if (Math.abs(tempYMin - yMinRange) < 1.0f || tempYMin < yMinRange - 5.0f) {
                        DebugLog.d("jdoepos", "333333333");
                        timeLinePointF.y = -timeLinePointF.y;
                        DebugLog.d("jdoepos", "timeLinePointF.y is " + timeLinePointF.y);
                    }
                }

                // Negative canonical y is a downward move, checked against the bottom bound
                // yMaxRange.
                if (timeLinePointF.y < 0) {//这里是往下
                    if (Math.abs(yMaxRange - tempYMax) < 1.0f || tempYMax > yMaxRange + 5.0f) {
                            DebugLog.d("jdoepos", "44444444");
                            timeLinePointF.y = -timeLinePointF.y;
                            DebugLog.d("jdoepos", "timeLinePointF.y is " + timeLinePointF.y);
                    }
                }

                // Applies the step, then re-reads the bounding vertices so the frame follows where
                // the effect actually went.
                mCaptionEffect.translateCaption(timeLinePointF);//第一步
                mCaptionEffect.getCaptionTranslation();//第二步
                List<PointF> pointFList = mCaptionEffect.getCaptionBoundingVertices(2);
                mDrawRect.setDrawRect(getAssetViewVerticesList(pointFList), 0);
                // Saves the effect's cumulative translation rather than the step, so addCaption
                // can restore the position later with setCaptionTranslation.
                captionRepresentation.setmTimeLinePointF(mCaptionEffect.getCaptionTranslation());
                MasterImage.getImage().refreshCurrentFilterRepresentation(captionRepresentation);
                mEditorCaption.setLocalRepresentation(captionRepresentation);
                mEditorCaption.commitLocalRepresentation();
                invalidate();
            }

            @Override
            public void onDel() {//这里要涉及到对 caption 数据的删除
                // Hides the frame, flags the delete in GroupUtils and removes this representation
                // from MasterImage. The editor's local representation is cleared before its
                // commit.
                mDrawRect.setDrawRect(null, 0);
                mDrawRect.setVisibility(View.GONE);
                GroupUtils.setCaptionDeleteClicked(getContext(), true);

                mEditorCaption.setLocalRepresentation(null);
                MasterImage.getImage().deleteCurrentCaptionRepresentation(captionRepresentation);
                mEditorCaption.commitLocalRepresentation();
                invalidate();
            }

            @Override
            public void onAlignClick(boolean alignIndex) {
                if (isLastCaption) {//最后一个字幕模板无法设置对齐方式，直接返回
                    return ;
                }

                // Cycles the alignment 0 -> 1 -> 2 -> 0 and mirrors the new index into the frame.
                // Any other value leaves the alignment unchanged, but the frame is still refreshed
                // and the representation saved.
                if (mCaptionEffect != null) {
                    int alignMode = mCaptionEffect.getTextAlignment();
                    // 左 -> 中 -> 右 -> 左 循环切换
                    switch (alignMode) {
                        case 0: {
                            mCaptionEffect.setTextAlignment(1);
                            mDrawRect.setAlignIndex(1);
                        }
                        break;

                        case 1: {

                            mCaptionEffect.setTextAlignment(2);
                            mDrawRect.setAlignIndex(2);
                        }
                        break;

                        case 2: {
                            mCaptionEffect.setTextAlignment(0);
                            mDrawRect.setAlignIndex(0);
                        }
                        break;
                    }
                    // Alignment reshapes the text box, so the vertices are read again. This path
                    // saves with setCurrentFilterRepresentation and does not commit the editor,
                    // unlike drag and scale.
                    List<PointF> pointFList = mCaptionEffect.getCaptionBoundingVertices(2);
                    mDrawRect.setDrawRect(getAssetViewVerticesList(pointFList), 0);
                    master.notifyObservers();
                    captionRepresentation.setCaptionTextAlignment(mCaptionEffect.getTextAlignment());
                    captionRepresentation.setmTimeLinePointF(mCaptionEffect.getCaptionTranslation());
                    MasterImage.getImage().setCurrentFilterRepresentation(captionRepresentation);
                    mEditorCaption.setLocalRepresentation(captionRepresentation);
                }
            }

            @Override
            public void onOrientationChange(boolean alignIndex) {
                // The same inverted flag goes to the effect and to the representation, so a later
                // rebuild restores the same layout.
                if (mCaptionEffect != null) {
                    mCaptionEffect.setVerticalLayout(!alignIndex);
                    List<PointF> pointFList = mCaptionEffect.getCaptionBoundingVertices(2);
                    mDrawRect.setDrawRect(getAssetViewVerticesList(pointFList), 0);
                    captionRepresentation.setHorizontal(!alignIndex);
                    captionRepresentation.setmTimeLinePointF(mCaptionEffect.getCaptionTranslation());
                    MasterImage.getImage().setCurrentFilterRepresentation(captionRepresentation);
                    mEditorCaption.setLocalRepresentation(captionRepresentation);
                }
            }

            @Override
            public void onHorizontalFlipClick() {

            }

            @Override
            public void onScaleAndRotate(float scaleFac, final PointF pivotPoint) {
                // Only the pivot is mapped to canonical space; scaleFac is passed to the effect as
                // given.
                GroupUtils.setDrawRectMovingState(mContext,true);
                PointF pointF = mapViewToCanonical(pivotPoint);
                if (mCaptionEffect != null) {
                    mCaptionEffect.scaleCaption(scaleFac, pointF);
                    List<PointF> pointFList = mCaptionEffect.getCaptionBoundingVertices(2);
                    final List<PointF> pointFList1 = (getAssetViewVerticesList(pointFList));

                    // Width is measured between corners 0 and 2, height between corners 0 and 1,
                    // both in view pixels.
                    float actualWidthScaled= Math.abs(pointFList1.get(2).x - pointFList1.get(0).x);
                    float actualHeightScaled = Math.abs(pointFList1.get(1).y - pointFList1.get(0).y);

                    // When the scaled box exceeds the picture size that addCaption stored in
                    // GroupUtils, both scales are set to the GroupUtils factor. The method then
                    // returns without redrawing the frame or saving, so the representation keeps
                    // its last accepted scale.
                    if (actualWidthScaled > GroupUtils.getActualWidthInCaption(mContext) || actualHeightScaled > GroupUtils.getActualHeightInCaption(mContext)) {
                        float scaleFactor = GroupUtils.getScaleFactorForLongScreentShot(GalleryAppImpl.getContext());
                        mCaptionEffect.setScaleX(scaleFactor);
                        mCaptionEffect.setScaleY(scaleFactor);
                        return;
                    }

                    mDrawRect.setDrawRect(pointFList1, 0);
                    Log.d("jdoelocation","ImageCaption...getScaleX is " + mCaptionEffect.getScaleX() + " && mCaptionEffect.getScaleY() is " + mCaptionEffect.getScaleY());
                    // Only the X scale is saved, because addCaption applies one factor to both
                    // axes. The anchor is saved as well, since addCaption restores the scale only
                    // when both a non-zero factor and an anchor exist.
                    captionRepresentation.setScaleFactor(mCaptionEffect.getScaleX());
                    captionRepresentation.setAssetAnchor(pointF);
                    MasterImage.getImage().refreshCurrentFilterRepresentation(captionRepresentation);
                    mEditorCaption.setLocalRepresentation(captionRepresentation);
                    mEditorCaption.commitLocalRepresentation();
                    invalidate();
                }
            }

            @Override
            public void onScaleXandY(float scaleFacX, float scaleFacY, PointF pivotPoint) {

            }

            @Override
            public void onBeyondDrawRectClick() {

            }
        });

        mDrawRect.setDrawRectClickListener(new DrawRect.onDrawRectClickListener() {
            @Override
            public void onDrawRectClick(int actionIndex) {
                // Opens a text-entry dialog to edit the caption contents; Complete rebuilds the
                // effect with the new text.
                final MessageDialog.Builder create = new MessageDialog.Builder(mContext, GalleryUtils.getCurrentMessageDialogTheme(mContext));
                create.setTitle(R.string.inputSubtitle);
                create.setMessageDialogType(2);
                // When the contents still equal the input-hint string, they are shown as a hint,
                // so the field opens empty and Complete starts disabled.
                if (captionRepresentation.getCaptionContents().equals(mContext.getString(R.string.caption_input_hint))) {
                    create.setEditorHint(captionRepresentation.getCaptionContents());
                } else {
                    create.setEditorText(captionRepresentation.getCaptionContents());
                }
                create.setPositiveButton(mContext.getResources().getString(R.string.complete), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final android.content.DialogInterface dialog, final int which) {//完成按钮，增加字幕操作
                        // Reads from the mCreateFolderDialog field, which create.show() assigns
                        // before any button can be pressed.
                        String editorText = mCreateFolderDialog.getEditorText().toString();
                        captionRepresentation.setCaptionContent(editorText);
                        mEditorCaption.setLocalRepresentation(captionRepresentation);
                        MasterImage.getImage().refreshCurrentFilterRepresentation(captionRepresentation);
                        // addCaption reapplies the text plus the saved translation and scale to
                        // the effect, then redraws the frame.
                        addCaption(captionRepresentation);

                    }
                });
                create.setNegativeButton(mContext.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final android.content.DialogInterface dialog, final int which) {
                    }
                });
                mCreateFolderDialog = create.show();
                mCreateFolderDialog.setCanceledOnTouchOutside(false);
                mCreateFolderDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                mCreateFolderDialog.getEditor().requestFocus();
                // The first back press (repeat count 0) dismisses the dialog and consumes the key;
                // held-key repeats fall through to default handling.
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
                // The initial enabled state follows the prefilled text, so Complete is disabled
                // when only the hint shows.
                final Button but = mCreateFolderDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (but != null) {
                    but.setEnabled(!TextUtils.isEmpty(mCreateFolderDialog.getEditorText().toString()));
                }
                mCreateFolderDialog.setEditorTextWatcher(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Complete is enabled while the field holds at least one character;
                        // whitespace alone counts as text.
                        if (s != null) {
                            if (!TextUtils.isEmpty(s.toString())) {
                                but.setEnabled(true);
                            } else {
                                but.setEnabled(false);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Inverse of getAssetViewVerticesList: it moves the origin to the view centre, flips y to
     * point up and divides by mRatio. Example: view 1080x1920, mRatio 0.5, point (640, 860) gives
     * (200, 200).
     */
    private PointF mapViewToCanonical(PointF pintF) {
        PointF canonicalPoint = new PointF();
        canonicalPoint.x = (pintF.x - mImageShow.getWidth() / 2.0f) / mRatio;
        canonicalPoint.y = (mImageShow.getHeight() / 2.0f - pintF.y) / mRatio;
        return canonicalPoint;
    }

    /**
     * Rebuilds the effect for a representation. It computes the fit ratio and the on-screen
     * bounds, sizes the effect to the bitmap, restores saved text, translation and scale, then
     * draws the frame and commits the editor.
     */
    private void addCaption(final CaptionRepresentation captionRepresentation) {
        final AssetItem assetItem = captionRepresentation.getAssetItem();
        captionRepresentation.getCaptionContents();
        // With no asset item or no asset, it returns before the ratio, ranges or effect are
        // touched.
        if (assetItem == null) {
            return;
        }

        final NvAsset asset = assetItem.getAsset();
        if (asset == null) {
            return;
        }

        mCurNvsEffectUuid = asset.uuid;

        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        DebugLog.d("jdoepos","display.width = "+ defaultDisplay.getWidth()+" , display.height = "+ defaultDisplay.getHeight()+
                " ， view.width = " + mImageShow.getWidth()+" , view.height is = "+ mImageShow.getHeight()+" , bitmap.width = "+bitmap.getWidth()+" , bitmap.getheight = "+bitmap.getHeight());


        widthDiff = mImageShow.getWidth() - bitmap.getWidth();
        heightDiff = mImageShow.getHeight() - bitmap.getHeight();
        // Integer halves of the bitmap size, used as the drag step limits.
        bitmapWidthOnenInTwo = bitmap.getWidth() / 2;
        bitmapHeightOnenInTwo = bitmap.getHeight() / 2;
        data = Utils.bitmap2RGBA(bitmap);


        int screenOritation = getResources().getConfiguration().orientation;
        boolean isLandScreen = false;
        float imageShowWidth = mImageShow.getWidth() * 1.0f;
        float imageShowHeight = mImageShow.getHeight() * 1.0f;
        float bitMapWidth = bitmap.getWidth() * 1.0f;
        float bitMapHeight = bitmap.getHeight() * 1.0f;
        float imageshowWidthHeightRatio =  imageShowWidth / imageShowHeight;
        float bitmapWidthHeightRatio = bitMapWidth / bitMapHeight;//宽高比

        DebugLog.d("jdoeLocation", "imageShowWidth.width is " + mImageShow.getWidth() + " && imageShowWidth.height is " + mImageShow.getHeight() +
        " && bitmap.width is " + bitmap.getWidth() + " && bitmap.height is " + bitmap.getHeight());
        int[] locationsOfMImageShow = new int[2];
        mImageShow.getLocationOnScreen(locationsOfMImageShow);
        DebugLog.d("jdoepos", "mImageShow.getX is " + locationsOfMImageShow[0] + " && mImageShow.getY() is " + locationsOfMImageShow[1]);
        if (screenOritation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandScreen = true;
        }

        int statusHeight = 0;
            statusHeight = getStatusBarHeight(mContext);
        int navigationBarHeight = getDaoHangHeight(mContext);
        DebugLog.d("jdoepos", "statusBarHeight is " + statusHeight + " && navigationBarHeight is " + navigationBarHeight);
        // Picks the fitting axis. Example: a 4000x3000 bitmap (ratio 1.33) in a 1080x1920 view
        // (0.56) fills the width, so mRatio = 0.27 and the displayed height is 810.
        if (bitmapWidthHeightRatio > imageshowWidthHeightRatio) {//这个时候是以imageView的宽为标准
            DebugLog.d("jdoepos","宽度充满");
            mRatio = imageShowWidth / bitMapWidth;
            xMinRange = 0.0f;
            xMaxRange = xMinRange + mImageShow.getWidth();
            int actualWidth = (int) imageShowWidth;
            GroupUtils.setActualWidthInCaption(mContext, actualWidth);
            float actualHeight = (imageShowWidth * bitMapHeight) / bitMapWidth;
            DebugLog.d("jdoepos","非横屏 && isLandScreen is " + isLandScreen + " && actualHeight is " + actualHeight);


                // The vertical letterbox is split evenly and shifted by the status bar. In the
                // example above, yMinRange = (1920 - 810) / 2 + status = 555 + status.
                yMinRange = (imageShowHeight - actualHeight) / 2.0f + statusHeight ;
                yMaxRange = yMinRange + actualHeight;
            GroupUtils.setActualHeightInCaption(mContext, (int) (yMaxRange  - yMinRange));
        } else {//这个时候是以imageview的高度为标准
            DebugLog.d("jdoepos","高度充满");
            int actualHeight =  (int) imageShowHeight;
            GroupUtils.setActualHeightInCaption(mContext, actualHeight);
            mRatio = imageShowHeight / bitMapHeight;
            // In the height-filled case, y bounds come from the view's screen y minus 100, with
            // the top reduced by a further status height on the device type checked here; the
            // bottom is 50 px short of the full height.
            yMinRange = locationsOfMImageShow[1] - 100;
            if(DeviceTypeUtils.isDiabloDevice()){
                yMinRange = yMinRange - statusHeight;
            }
            yMaxRange = yMinRange + imageShowHeight - 50;
            float actualWidth = imageShowHeight * bitMapWidth / bitMapHeight;
            // Centres the narrower picture horizontally. Example: a 1000x3000 bitmap in 1080x1920
            // gives mRatio 0.64, width 640 and x bounds 220 to 860.
            xMinRange = (imageShowWidth -  actualWidth)/ 2.0f;
            xMaxRange = xMinRange + actualWidth;
            GroupUtils.setActualWidthInCaption(mContext, (int) actualWidth);
        }

        DebugLog.d("jdoepos", "xMinRange is " + xMinRange + " && xMaxRange is " + xMaxRange +
                " && yMinRange is " + yMinRange + " && yMaxRange is " + yMaxRange);

        DebugLog.d("jdoeLocation", "mRatio is " + mRatio);
        mNvsVideoFrameInfo = new NvsVideoFrameInfo();
        mNvsVideoFrameInfo.frameWidth = bitmap.getWidth();
        mNvsVideoFrameInfo.frameHeight = bitmap.getHeight();
        mNvsVideoFrameInfo.pixelFormat = 2;

        // The effect comes from the asset item; without one the method stops before the
        // resolution, restore and frame steps.
        mCaptionEffect = captionRepresentation.getAssetItem().getCaptionEffect();
        if (mCaptionEffect != null) {
            mCaptionEffect.setText(captionRepresentation.getCaptionContents());
        } else {
            Log.d("jdoe", "mCaptionEffect ==null");
            return;
        }

        // The effect's resolution is the bitmap size with square pixels, so its coordinates are
        // bitmap pixels, which matches mRatio.
        NvsVideoResolution videoResolution = new NvsVideoResolution();
        videoResolution.imageWidth = bitmap.getWidth();
        videoResolution.imageHeight = bitmap.getHeight();
        Log.d("jdoetest","imageWidth is " + bitmap.getWidth() + " && imageHeight is " + bitmap.getHeight() + " && imageshowwidth is " +
        mImageShow.getWidth() + " && imageshowHeight is " + mImageShow.getHeight());
        videoResolution.imagePAR = new NvsRational(1, 1);
        mCaptionEffect.setVideoResolution(videoResolution);
        // Publishes the view and bitmap sizes through GroupUtils for other code that reads them.
        GroupUtils.setCaptionViewWidth(mContext,imageShowWidth);
        GroupUtils.setCaptionViewHeight(mContext,imageShowHeight);
        GroupUtils.setCaptionBitmapWidth(mContext,bitMapWidth);
        GroupUtils.setCaptionBitmapHeight(mContext,bitMapHeight);
        Log.d("jdoeyyyy", "ImageCaption....mParameters is " + captionRepresentation.getSerializationName() + " && pointf is " + captionRepresentation.getmTimeLinePointF());
        PointF pointf = captionRepresentation.getmTimeLinePointF();
        // Restores the translation saved by an earlier drag or edit.
        if (pointf != null && mCaptionEffect != null) {
            mCaptionEffect.setCaptionTranslation(pointf);//恢复已保存的字幕位移
        }

        float scalefactor = captionRepresentation.getScaleFactor();
        PointF assetAnchor = captionRepresentation.getAssetAnchor();//视频空间的坐标点
        // The scale is restored only when a non-zero factor and an anchor were both saved; the
        // anchor itself is not applied here.
        if (scalefactor != 0 && assetAnchor != null && mCaptionEffect != null) {
            mCaptionEffect.setScaleX(scalefactor);
            mCaptionEffect.setScaleY(scalefactor);
        }
        List<PointF> pointFList = mCaptionEffect.getCaptionBoundingVertices(2);
        mDrawRect.setDrawRect(getAssetViewVerticesList(pointFList), 0);

        Log.d("jdoetask", "addcaption is called");
        // Reached only when an effect exists, and it needs setEditor to have run first.
        mEditorCaption.commitLocalRepresentation();


        invalidate();
    }

    /**
     * Maps each canonical vertex to view pixels: centre plus x times mRatio, centre minus y times
     * mRatio. Example: (200, 200) at mRatio 0.5 in 1080x1920 gives (640, 860). A null input
     * returns null, which onDrag treats as a no-op.
     */
    private List<PointF> getAssetViewVerticesList(List<PointF> pointFList) {
        List<PointF> pointFList1 = new ArrayList<>();
        if (pointFList == null) {
            return null;
        }
        for (int i = 0; i < pointFList.size(); i++) {
            PointF point = pointFList.get(i);
            float viewX = mImageShow.getWidth() / 2.0f + (point.x * mRatio);
            float viewY = mImageShow.getHeight() / 2.0f - (point.y * mRatio);
            PointF viewPoint = new PointF(viewX, viewY);
            pointFList1.add(viewPoint);
        }
        return pointFList1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        int actionIndex = event.getAction() & MotionEvent.ACTION_MASK;
        if (actionIndex == MotionEvent.ACTION_DOWN) {
            actionDown();
        }
        if (actionIndex == MotionEvent.ACTION_UP) {
            actionUp();
        }
        return true;
    }

    @Override
    void actionDown() {
        super.actionDown();
    }

    @Override
    void actionUp() {
        super.actionUp();
    }

    /**
     * Stores the editor and its render core; this must run before setCaptionRepresentation,
     * because its callbacks and addCaption commit through mEditorCaption.
     */
    public void setEditor(EditorCaption editor) {
        mEditorCaption = editor;
        mNvsEffectRenderCore = editor.getNvsEffectRenderCore();
    }


    @Override
    protected boolean enableComparison() {
        return false;
    }

    @Override
    public void openUtilityPanel(LinearLayout menu) {

    }

    @Override
    public boolean useUtilityPanel() {
        return true;
    }

    @Override
    public void clearCaptionEffect() {
        if (master == null) {
            return;
        }
    }

    @Override
    public void detach() {
        super.detach();
    }

    @Override
    public void destoryView() {
        Log.d("jdoemeicam", "detach.mCaptionEffect is " + mCaptionEffect);
        if (mCaptionEffect != null) {
            mCaptionEffect = null;
        }
        super.destoryView();
    }
}
