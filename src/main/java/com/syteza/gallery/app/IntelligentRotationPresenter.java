/*
 * Shows a rotation-lock icon and a one-time tip image over the gallery screen, and turns device
 * tilt into requested screen orientations. The constructor looks up the views and reads whether
 * the tip was already dismissed. It wires the icon's click to toggle the shared switchOn flag and
 * builds an OrientationEventListener that stays idle until enableIntelligentRotation is called.
 * Each throttled tilt reading, unless system auto-rotate governs a PhotoPage, turns the icon
 * toward the tilt and requests the matching screen orientation when switchOn is set, otherwise
 * portrait. rePositionMarkIcon recomputes right margins after bitmap, orientation or micro-image
 * changes, and disableIntelligentRotation or release stop the listener.
 */
package com.syteza.gallery.app;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syteza.gallery.R;
import com.syteza.gallery.selfwidget.RotateImageView;
import com.syteza.gallery.ui.OrientationSource;
import com.syteza.gallery.util.DisplayPropertyUtils;
import com.syteza.gallery.util.Log;

public class IntelligentRotationPresenter implements OrientationSource {

    /**
     * Preference key set to true once the tip has been hidden by the handler or by a click; while
     * false or absent the tip is still due.
     */
    private static final String KEY_HAS_SHOWED_TIPS = "intelligent_rotation_showed_tips";
    AbstractGalleryActivity mGalleryActivity;

    private static final int AUTO_ROATE_ON = 1;

    private static final int AUTO_ROATE_OFF = 0;

    /**
     * Last system auto-rotate setting read by the listener; being static, it starts at 0 (treated
     * as off) and is shared by every instance until refreshed.
     */
    private static int autoRotateValue;

    RotateImageView rotatedImage;

    /**
     * Whether the user turned intelligent rotation on through the icon; being static, the choice
     * is shared by all instances and outlives one presenter, and disableIntelligentRotation clears
     * it.
     */
    static boolean  switchOn;
    ImageView tipsToast;
    RelativeLayout titlebarLayout;
    private boolean isBarShowing;

    int lastOrientation = 0;
    int currentOrientation = 0;
    /**
     * Time in milliseconds of the last handled tilt reading; 0 means none yet, and the listener
     * only throttles and acts once it is non-zero.
     */
    long lastUpdateOrientation = 0;
    /**
     * Angle (0, 90, 180 or 270) picked from the latest tilt; targetOritentation always receives
     * the same value and feeds both the icon and a click that turns rotation on.
     */
    int rotationFlag = 0;
    int targetOritentation ;
    /**
     * Last orientation requested while switchOn is set, used to skip repeat requests;
     * Configuration.ORIENTATION_PORTRAIT and ActivityInfo.SCREEN_ORIENTATION_PORTRAIT are both 1,
     * so it starts out equal to portrait.
     */
    int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Set by enableIntelligentRotation or by turning the switch off; while false, landscape tilts
     * do not reveal the icon.
     */
    private boolean canShowIcon = false;
    /**
     * Becomes true after the first landscape tilt reveals the icon; nothing in this class resets
     * it.
     */
    private boolean keepShowingIcon = false;
    /**
     * True while the tip is still due; cleared when the handler or a click hides it.
     */
    private boolean shouldShowTipsToast =false;
    /**
     * Adds extra right margin in rePositionMarkIcon: 60dp when launched from the camera, 32dp
     * otherwise.
     */
    private boolean isMicroImage = false;
    /**
     * Static, so building another presenter replaces it, and later enable, disable and release
     * calls on any instance act on the newest listener.
     */
    private static OrientationEventListener mOrientationListener;
    private static final int REQUSET_HIDE_TIPS_TOAST = 1;
    /**
     * The default constructor binds this handler to the Looper of the thread that builds the
     * presenter, which must be the UI thread because the message touches views. The hide message
     * also records the tip as shown, so sending it at all stops the tip from appearing again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REQUSET_HIDE_TIPS_TOAST) {
                tipsToast.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(mGalleryActivity)
                        .edit()
                        .putBoolean(KEY_HAS_SHOWED_TIPS, true)//保存状态为已经显示过一次帮助信息了
                        .commit();
                shouldShowTipsToast =false;
            }
        }

    };

    /**
     * Looks up the icon, tip and title bar in the activity's layout, so the activity must already
     * have its content view; the casts fail if those views are of other types.
     */
    public IntelligentRotationPresenter(AbstractGalleryActivity galleryActivity) {
    mGalleryActivity = galleryActivity;
        rotatedImage = (RotateImageView) mGalleryActivity
              .findViewById(R.id.rotationIcon);
        tipsToast =(ImageView)mGalleryActivity.findViewById(R.id.feature_open_tips);
        titlebarLayout =(RelativeLayout)mGalleryActivity.findViewById(R.id.title_bar);
        // The local holds the stored "already shown" flag despite its name; false or absent means
        // the tip should still appear.
        boolean  shouldShowTips = PreferenceManager.getDefaultSharedPreferences(
                mGalleryActivity).getBoolean(KEY_HAS_SHOWED_TIPS, false);//是否已显示过提示
        if(!shouldShowTips){
        shouldShowTipsToast =true;}

        // Loads the enabled or disabled bitmap for the current shared switchOn state and positions
        // the icon.
        initialRotatedImage();
        rotatedImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (switchOn) {

                    switchOn = false;

                } else {

                    switchOn = true;
                }

                Log.d("IntelligentRotationPresenter", "switchOn:" + switchOn);

                // Reloads the bitmap after the toggle so the icon matches the new state.
                initialRotatedImage();

                // Turning off hides the icon, lets later landscape tilts reveal it again and locks
                // the screen to portrait.
                if (!switchOn) {

                    rotatedImage.setVisibility(View.GONE);

                    canShowIcon = true;
                    switchOn = false;
                    initialRotatedImage();

                    if (mGalleryActivity != null)
                        mGalleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else {

                    Log.d("douniwande", "targetOritentation:" + targetOritentation);
                    // Turning on applies the last tilt angle at once; a device held at 270 degrees
                    // has targetOritentation 90 and so requests landscape.
                    setCurrentDisplayOrientation(targetOritentation);
                    // SCREEN_ORIENTATION_UNSPECIFIED (-1) matches none of the four values the
                    // listener compares against, so the next tilt reading re-requests its
                    // orientation and repositions the icon.
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

                }

                // A click while the tip shows dismisses it now and records it as seen.
                if (tipsToast.getVisibility() == View.VISIBLE) {
                    handler.removeMessages(REQUSET_HIDE_TIPS_TOAST);
                    handler.sendEmptyMessage(REQUSET_HIDE_TIPS_TOAST);

                    if(mGalleryActivity!=null)
                    {
                        PreferenceManager.getDefaultSharedPreferences(mGalleryActivity)
                                .edit()
                                .putBoolean(KEY_HAS_SHOWED_TIPS, true)//保存状态为已经显示过一次帮助信息了
                                .commit();
                    }

                    shouldShowTipsToast =false;
                }
            }
        });

        mOrientationListener = new OrientationEventListener(galleryActivity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) { // 重力感应监听
                ActivityState topState = null;

                // Readings within 100 ms of the last handled one are dropped; the very first
                // reading only records the timestamp at the end and is otherwise ignored.
                if ((lastUpdateOrientation != 0)
                        && (System.currentTimeMillis() - lastUpdateOrientation < 100)) // 小于100毫秒，不更新 View Orientation
                    return;

                Log.v("IntelligentRotationPresenter",
                        "Orientation changed to " + orientation);


                if (lastUpdateOrientation != 0) {
                    try {
                        // At exactly 100 ms the throttle above passes but this test fails, so the
                        // cached setting and timestamp are left as they were and the earlier
                        // autoRotateValue is used.
                        if (System.currentTimeMillis() - lastUpdateOrientation > 100) {
                            // 获取 Android本身的自动旋转设置，如果 autoRotateValue为 0 ，则由重力感应控制本项目自动旋转
                            autoRotateValue = android.provider.Settings.System.getInt(
                                    mGalleryActivity.
                                            getContentResolver(),
                                    Settings.System.ACCELEROMETER_ROTATION);

                            lastUpdateOrientation = System.currentTimeMillis();
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        Log.e("MainActivityxx",
                                "orientationManager query orientation setting exception ", e);
                    }

                    topState = mGalleryActivity.getStateManager().getTopStateNotEmpty();

                    // With system auto-rotate on and a PhotoPage other than
                    // ContinuousSelectionPage on top, the sensor decides orientation and the icon
                    // is hidden; everything in the else branch, including all tilt mapping below,
                    // runs only when this does not hold.
                    if (autoRotateValue == AUTO_ROATE_ON
                            && topState instanceof PhotoPage
                           && !(topState instanceof ContinuousSelectionPage)) {

                        mGalleryActivity
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 跟随 重力

                       rotatedImage
                               .setVisibility(View.GONE);
                        Log.d("IntelligentRotationPresenter", "rotatedImage.setVisibilitysb2");
                    } else {

                       // Once a landscape tilt has revealed the icon, every later reading in this
                       // branch keeps it visible, even in portrait.
                       if (keepShowingIcon) {
                            rotatedImage.setVisibility(View.VISIBLE);
                        }

                        Log.d("IntelligentRotationPresenter", "rotatedImage.setVisibilitysb1");


                    currentOrientation = orientation;

                    // Buckets the tilt for the icon: 0-30 or 330 and up gives 0, 230-310 gives 90,
                    // 31-94 gives 270, and the remaining readings, such as 100 or 320, give 180.
                    if ((orientation >= 0 && orientation <= 30)
                            || orientation >= 330) {

                        if (rotationFlag != 0) {
                            rotationFlag = 0;
                            targetOritentation = 0;
                        }

                    } else if (orientation >= 230 && orientation <= 310) {

                        if (rotationFlag != 90) {
                            rotationFlag = 90;
                            targetOritentation = 90;
                        }

                    } else if (orientation > 30 && orientation < 95) {

                        if (rotationFlag != 270) {
                            rotationFlag = 270;
                            targetOritentation = 270;
                        }

                    } else {

                        if (rotationFlag != 180) {
                            rotationFlag = 180;
                            targetOritentation = 180;
                        }

                    }

                    // Only the two landscape angles reveal the icon, and only once canShowIcon is
                    // set; the tip also needs the bars showing and hides itself after 5000 ms
                    // unless a newer request replaces the pending message.
                    if((targetOritentation==90||targetOritentation==270)&&canShowIcon)
                    {
                        keepShowingIcon=true;
                        rotatedImage.setVisibility(View.VISIBLE);
                    if(shouldShowTipsToast&&isBarShowing)
                    {
                    tipsToast.setVisibility(View.VISIBLE);
                    handler.removeMessages(REQUSET_HIDE_TIPS_TOAST);
                    handler.sendEmptyMessageDelayed(REQUSET_HIDE_TIPS_TOAST,5000);
                        }
                    }
                    // The icon is turned to the angle on every handled reading, whether or not the
                    // bucket changed.
                    rotatedImage.setOrientation(targetOritentation, true);


                Log.d("MainActivity", "switchOn3:" + switchOn);
                    // With the switch on, wider 90-degree buckets choose the screen orientation; a
                    // reading of 270 requests LANDSCAPE, matching the icon's 90, and a reading of
                    // 60 requests REVERSE_LANDSCAPE, matching 270.
                    if (switchOn) {

                        // 0-45 or 315 and up is portrait, 135-225 reverse portrait, 46-134 reverse
                        // landscape and 226-314 landscape; comparing with screenOrientation means
                        // each orientation is requested, and the icon repositioned, once per
                        // change.
                        if ((orientation >= 0 && orientation <= 45)
                                || orientation >= 315) {//t同方向
                            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//如果当前不是竖屏
                                Log.d("IntelligentRotationPresenter","Screen orientation changed from Landscape to Portrait!");
                               mGalleryActivity
                                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                rePositionMarkIcon();
                             screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                Log.d("IntelligentRotationPresenter","Screen orientation changed from Landscape to Portrait!");
                            }
                        } else if (orientation >= 135 && orientation <= 225 ) {  //右旋
                            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ) {
                                Log.d("IntelligentRotationPresenter","Screen orientation changed from Landscape to REVERSE Portrait! orientation:" + orientation);
                                    mGalleryActivity
                                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                rePositionMarkIcon();
                                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                                Log.d("IntelligentRotationPresenter","Screen orientation changed from Landscape to REVERSE Portrait!");
                            }
                        } else if (orientation > 45 && orientation < 135) {
                            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                               screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                mGalleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                rePositionMarkIcon();
                                Log.d("IntelligentRotationPresenter","Screen orientation changed from Portrait to REVERSE Landscape!");
                            }
                        } else if (orientation > 225 && orientation <315) {
                            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                               screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                mGalleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                rePositionMarkIcon();
                                Log.d("IntelligentRotationPresenter","Screen orientation changed from Portrait to Landscape!");
                            }
                        }
                    } else {

                        // With the switch off, portrait is requested on every handled reading.
                        mGalleryActivity
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                       screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
            }

                // Runs for every reading that passes the throttle, including the first one.
                lastUpdateOrientation = System.currentTimeMillis();
            }
        };

    }
    /**
     * Maps an icon angle to a requested orientation with the same pairing as the listener (90 to
     * landscape, 270 to reverse landscape); any other value leaves the request unchanged.
     */
    private void setCurrentDisplayOrientation(int targetOritentation) {
        switch (targetOritentation) {
            case 0:
                mGalleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                break;

            case 90:
                mGalleryActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                break;

            case 180:
                mGalleryActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                break;

            case 270:
                mGalleryActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                break;

            default:
                break;
        }
    }

    /**
     * Decodes a fresh bitmap from resources on every call, then repositions the icon so its
     * margins follow the current configuration.
     */
    private void initialRotatedImage() {
        if (switchOn) {
            rotatedImage.setBitmap(BitmapFactory.decodeResource(
                    mGalleryActivity.getResources(), R.drawable.rotation_mark_enabled));

            rePositionMarkIcon();
        } else {
            rotatedImage.setBitmap(BitmapFactory.decodeResource(
                    mGalleryActivity.getResources(), R.drawable.rotation_mark_disabled));

            rePositionMarkIcon();
        }
    }

    /**
     * Records whether the micro-image margin applies and recomputes margins at once.
     */
    public  void setMicroImageMark(boolean is1mico)
    {
        isMicroImage =is1mico;
        rePositionMarkIcon();
    }

    /**
     * Sets the micro-image flag and margins before starting the listener, so the icon is already
     * placed when the first landscape tilt reveals it.
     */
    public void enableIntelligentRotation(boolean is1mico) {
        isMicroImage = is1mico;
        rePositionMarkIcon();
        enableIntelligentRotation();
    }
    /**
     * Starts sensor callbacks only when the device can report orientation; otherwise the listener
     * stays off and canShowIcon is unchanged.
     */
    public void enableIntelligentRotation() {
        if (mOrientationListener.canDetectOrientation()) {
            Log.v("IntelligentRotationPresenter", "Can detect orientation");
            mOrientationListener.enable();
            Log.d("MainActivity", "rotatedImage.setVisibilitysb3");
            canShowIcon = true;
        }
    }

    /**
     * Stops callbacks and resets the icon to its hidden, disabled state; clearing the shared
     * switchOn means the next enable starts with rotation off.
     */
    public void disableIntelligentRotation() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        Log.d("IntelligentRotationPresenter", "rotatedImage.setVisibilitysb4");
        if (rotatedImage != null)
            rotatedImage.setVisibility(View.GONE);
        canShowIcon =false;
        switchOn = false;
        if(handler!=null){handler.removeMessages(REQUSET_HIDE_TIPS_TOAST);
           }

        initialRotatedImage();
    }

    @Override
    public int getDisplayRotation() {
        int rotation = 0;
        if(mGalleryActivity!=null)
        {
            Display mxdefaultDisplay = mGalleryActivity.getWindowManager().getDefaultDisplay();
             rotation = mxdefaultDisplay.getRotation();
            switch (rotation) {
                case Surface.ROTATION_90:
                    rotation = 90;

                    break;

                case Surface.ROTATION_180:
                    rotation = 180;

                    break;

                case Surface.ROTATION_270:
                    rotation = 270;

                    break;

                default:
                    rotation = 0;
            }
        }

        return rotation;
    }

    @Override
    public int getCompensation() {
        return 0;
     }
    /**
     * Sets right margins for the icon, title bar and tip from how the screen was opened, the
     * current configuration and the micro-image flag. The casts require the icon and title bar to
     * sit in a FrameLayout and the tip in a RelativeLayout.
     */
    public void rePositionMarkIcon() {

       FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rotatedImage
               .getLayoutParams();

        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titlebarLayout
                .getLayoutParams();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsToast.getLayoutParams();

        // Camera launch: in landscape the title bar clears the navigation bar, and the icon and
        // tip sit 68dp plus the bar height plus 60dp for micro images from the right; in portrait
        // the bar height drops out of all three.
        if (mGalleryActivity.isCameraCall()) {
            if (mGalleryActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                titleParams.setMargins(0, 0,
                        DisplayPropertyUtils
                                .getNavigationBarHeight(mGalleryActivity), 0);

                lp.setMargins(
                        0,
                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,68,
                                mGalleryActivity.getResources().getDisplayMetrics())
                                + DisplayPropertyUtils
                                .getNavigationBarHeight(mGalleryActivity)+
                                (isMicroImage?(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,
                                        mGalleryActivity.getResources().getDisplayMetrics()):0), 0);

                params.setMargins(
                        0,
                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,68,
                                mGalleryActivity.getResources().getDisplayMetrics())
                                + DisplayPropertyUtils
                                .getNavigationBarHeight(mGalleryActivity)+
                                (isMicroImage?(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,
                                        mGalleryActivity.getResources().getDisplayMetrics()):0), 0);
            } else {
                titleParams.setMargins(0, 0, 0, 0);
                lp.setMargins(
                        0,
                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,68,
                                mGalleryActivity.getResources().getDisplayMetrics())+
                                (isMicroImage?
                                        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,
                                                mGalleryActivity.getResources().getDisplayMetrics()):0),
                        0);

                params.setMargins(
                        0,
                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,68,
                                mGalleryActivity.getResources().getDisplayMetrics())+
                                (isMicroImage?
                                        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,
                                                mGalleryActivity.getResources().getDisplayMetrics()):0),
                        0);
            }
        } else // 从相册调用
        {
            // Gallery launch, e.g. at density 3 in portrait with the micro flag: 18dp gives 54 px
            // plus 32dp gives 96 px, a 150 px right margin for both icon and tip.
            if (DisplayPropertyUtils.isNavigationShowing(mGalleryActivity)) {
                if (mGalleryActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

                    // With the navigation bar visible in landscape the icon adds the bar height
                    // plus 24dp, and the tip's margins are left as they were.
                    lp.setMargins(
                            0,

                            0,
                            DisplayPropertyUtils
                                    .getNavigationBarHeight(mGalleryActivity)
                                    + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24,
                                    mGalleryActivity.getResources().getDisplayMetrics())+
                                    (isMicroImage?(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32,
                                            mGalleryActivity.getResources().getDisplayMetrics()):0), 0);
                } else {
                    lp.setMargins(
                            0,

                            0,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,
                                    mGalleryActivity.getResources().getDisplayMetrics())+
                                    (isMicroImage?(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32,
                                            mGalleryActivity.getResources().getDisplayMetrics()):0), 0);

                    params.setMargins(
                            0,

                            0,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,
                                    mGalleryActivity.getResources().getDisplayMetrics())+
                                    (isMicroImage?(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32,
                                            mGalleryActivity.getResources().getDisplayMetrics()):0), 0);

                  }

            } else {
                lp.setMargins(
                        0,

                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,
                                mGalleryActivity.getResources().getDisplayMetrics())+
                                (isMicroImage?(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32,
                                        mGalleryActivity.getResources().getDisplayMetrics()):0), 0);
                params.setMargins(
                        0,

                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,
                                mGalleryActivity.getResources().getDisplayMetrics())+
                                (isMicroImage?(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32,
                                        mGalleryActivity.getResources().getDisplayMetrics()):0), 0);
              }
        }

        rotatedImage.setLayoutParams(lp);
        rotatedImage.requestLayout();


        // The title bar params are written back in every case, but only the camera branch changes
        // them.
        titlebarLayout.setLayoutParams(titleParams);
        titlebarLayout.requestLayout();

        // 非竖屏时隐藏提示
        if(mGalleryActivity.getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_PORTRAIT)
        {
            // Sending the hide message also marks the tip as shown in preferences, even when it
            // never appeared.
            handler.removeMessages(REQUSET_HIDE_TIPS_TOAST);
            handler.sendEmptyMessage(REQUSET_HIDE_TIPS_TOAST);
        }
    }

    /**
     * Hides a visible tip immediately through the handler, which also records it as shown; does
     * nothing when the tip is already hidden.
     */
    public void hideTipsToast() {
    if(tipsToast.getVisibility()==View.VISIBLE) {
        handler.removeMessages(REQUSET_HIDE_TIPS_TOAST);
        handler.sendEmptyMessage(REQUSET_HIDE_TIPS_TOAST);
    }
    }

    /**
     * The tip is only shown while the bars are reported visible.
     */
    public void infromBarsState(boolean isBarShowing) {
      this.isBarShowing=isBarShowing;
    }

    /**
     * Drops every pending message and hides the tip directly, so this path does not record the tip
     * as shown; it also stops the shared listener.
     */
    public void release()
    {
        handler.removeCallbacksAndMessages(null);
        if(tipsToast!=null)
        {if(tipsToast.getVisibility() == View.VISIBLE)
         tipsToast.setVisibility(View.GONE);
        }

        if(mOrientationListener!=null)mOrientationListener.disable();
    }
}
