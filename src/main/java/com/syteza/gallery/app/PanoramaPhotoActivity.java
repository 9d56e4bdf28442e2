/*
 * Shows one panorama image in a full-screen VR panorama widget. Each incoming intent supplies a
 * file Uri and an input type. A background task decodes the file, and the decoded bitmap is handed
 * to the widget on the main thread. A very tall, narrow image is turned 90 degrees before loading
 * and gets a bottom bar whose button flips the turn direction and reloads the file. The bar fades
 * in and out through two alpha animators driven by show and hide messages on a weak-reference
 * Handler, while an orientation listener turns the button's icon. For a secure-camera launch, the
 * windows show over the lock screen and a screen-off broadcast ends the activity.
 */
package com.syteza.gallery.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.vr.sdk.widgets.common.FullScreenDialog;
import com.google.vr.sdk.widgets.common.VrWidgetView;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.syteza.gallery.R;
import com.syteza.gallery.ui.RotateImageButton;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class PanoramaPhotoActivity extends Activity {
    /**
     * Added to the 45-degree bucket boundary, so the device must move at least 50 degrees from the
     * current bucket's center before the reported orientation changes.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;
    /**
     * Together with the ratio below, this decides rotation: the height must be greater than this
     * many pixels and also greater than the width.
     */
    public static final int MIN_SIDE_LENGHT = 4000;
    /**
     * The height divided by the width must be at least this value; for example, 2000x9000 gives
     * 4.5 and qualifies, while 3000x9000 gives 3 and does not.
     */
    public  static final int MIN_RATION = 4;
    private static final String TAG = PanoramaPhotoActivity.class.getSimpleName();

    private VrPanoramaView panoWidgetView;
    private Uri fileUri;
    private ImageLoaderTask backgroundImageLoaderTask;
    private FullScreenDialog fullScreenDialog;
    private boolean mSecureCameraCall;
    public boolean loadImageSuccessful;
    private Bitmap mBitmap;
    private VrPanoramaView.Options panoOptions=new VrPanoramaView.Options();
    /**
     * Written on the loader's background thread and read on the main thread in the widget
     * callbacks, hence volatile.
     */
    private volatile boolean showRotationBar;
    private final int ROTATION=90;
    private final int ANIM_DURATION=400;
    private RotateImageButton rotateBnt;
    /**
     * Direction used by the next decode; left means -90 degrees and right means +90, and each tap
     * on the rotation button toggles it.
     */
    private Rotation rotationFlag;
    private LinearLayout mRotationBottomBar;
    private MyHandler myHander;
    private ValueAnimator inAnim,outAnim;
    /**
     * The animators run these holders, so showBottomBar can change their start value to the bar's
     * current alpha before each fade.
     */
    private PropertyValuesHolder inHolder,outHolder;
    private boolean enable_carboard_mode;

    private enum Rotation{
        left,right
    }
    private enum DeviceOrientation {
        CLOCKWISE_0(0),
        CLOCKWISE_90(90),
        CLOCKWISE_180(180),
        CLOCKWISE_270(270);

        private final int mDegrees;

        private DeviceOrientation(int degree) {
            mDegrees = degree;
        }

        public int getDegrees() {
            return mDegrees;
        }

        /**
         * Exact multiples of 90 map directly and ORIENTATION_UNKNOWN maps to 0. Other values are
         * folded into 0..359 and rounded to the nearest quarter turn; for example, -30 becomes 330
         * and gives CLOCKWISE_0, and 400 becomes (400+360+360)%360 = 40, which also gives
         * CLOCKWISE_0.
         */
        public static DeviceOrientation from(int orientation) {
            switch (orientation) {
                case OrientationEventListener.ORIENTATION_UNKNOWN:
                    return CLOCKWISE_0;
                case 0:
                    return CLOCKWISE_0;
                case 90:
                    return CLOCKWISE_90;
                case 180:
                    return CLOCKWISE_180;
                case 270:
                    return CLOCKWISE_270;
                default:
                    // Invalid orientation - clip to a proper range.
                    orientation = (orientation + 360 + (Math.abs(orientation / 360) * 360)) % 360;
                    if (orientation > 315 || orientation <= 45) {
                        return CLOCKWISE_0;
                    } else if (orientation > 45 && orientation <= 135) {
                        return CLOCKWISE_90;
                    } else if (orientation > 135 && orientation <= 225) {
                        return CLOCKWISE_180;
                    } else {
                        return CLOCKWISE_270;
                    }
            }
        }
    }
    /**
     * Rounds the orientation so that the returned values have hysteresis to guard
     * against small changes.
     */
    private static DeviceOrientation roundOrientation(DeviceOrientation oldOrientation,
                                                      int orientationDegrees) {
        // Distance around the circle is the smaller of d and 360-d. With old 0 and new 340, the
        // distance is 20, which is below 50, so nothing changes. With old 90 and new 140, the
        // distance is 50, so the orientation is re-rounded.
        boolean changeOrientation = Math.min(360 - Math.abs(orientationDegrees - oldOrientation.getDegrees()),
                Math.abs(orientationDegrees - oldOrientation.getDegrees()))
                >= 45 + ORIENTATION_HYSTERESIS;

        if (!changeOrientation) return oldOrientation;

        // Rounds to the nearest multiple of 90 and wraps 360 to 0; for example, 140 gives
        // 185/90*90 = 180, and 350 gives 360%360 = 0.
        int roundedRotation = ((orientationDegrees + 45) / 90 * 90) % 360;
        switch (roundedRotation) {
            case 0:
                return DeviceOrientation.CLOCKWISE_0;
            case 90:
                return DeviceOrientation.CLOCKWISE_90;
            case 180:
                return DeviceOrientation.CLOCKWISE_180;
            case 270:
                return DeviceOrientation.CLOCKWISE_270;
            default:
                return oldOrientation;
        }
    }

    private DeviceOrientation mLastDeviceOrientation=DeviceOrientation.CLOCKWISE_0;
    private MyOrientationEventListener mOrientationEventListener;
    private class MyOrientationEventListener extends OrientationEventListener{

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN arrives when the device lies flat; ignoring it keeps the last
            // known orientation.
            if (orientation == ORIENTATION_UNKNOWN) return;
            DeviceOrientation newOrientation = roundOrientation(
                    mLastDeviceOrientation, orientation);
            if (newOrientation == mLastDeviceOrientation) {
                return;
            }
            Log.v(TAG, "orientation changed (from:to) " +
                    mLastDeviceOrientation + ":" + newOrientation);
            mLastDeviceOrientation = newOrientation;
            // Only the button's icon follows the device; the activity itself is not re-laid out
            // here.
            rotateBnt.setOrientation(newOrientation.getDegrees(),true);

        }
    }

    /**
     * Static, and holds the activity weakly, so delayed show or hide messages do not keep a
     * finished activity reachable. Messages that arrive after the activity is collected are
     * dropped.
     */
    static class MyHandler extends Handler{
        public static final int MSG_SHOW=1,MSG_HIDE=2;
        private WeakReference<PanoramaPhotoActivity> refActivity;

        MyHandler(PanoramaPhotoActivity msgH){
            refActivity=new WeakReference<PanoramaPhotoActivity>(msgH);
        }
        @Override
        public void handleMessage(Message m) {
            PanoramaPhotoActivity activity=refActivity.get();
            if(activity!=null){
                // MSG_SHOW fades the bar in and MSG_HIDE fades it out, both animated.
                switch (m.what){
                    case MSG_SHOW:
                        activity.showBottomBar(true,true);
                        break;
                    case MSG_HIDE:
                        activity.showBottomBar(false,true);
                        break;
                }
            }
        }
    }
    /**
     * Registered only for a secure-camera launch. When the screen turns off, it ends the view that
     * was shown over the lock screen.
     */
    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from setting the status bar color is ignored, so the color step cannot
        // stop startup.
        try{
            getWindow().setStatusBarColor(0xff000000);
        }catch (Exception e){}

        Intent intent=getIntent();
        mSecureCameraCall=intent.getBooleanExtra(GalleryActivity.SECURE_CAMERA_EXTRA,false);
        if (mSecureCameraCall) {
            Window win = getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.flags |= (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            win.setAttributes(params);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenOffReceiver, filter);
        }
        setContentView(R.layout.panorama_photo_layout);
        panoWidgetView = (VrPanoramaView) findViewById(R.id.panorama_photo_view);
        // The widget's private full-screen dialog is reached by reflection, and the result is null
        // if the field cannot be read. Later code adds the bottom bar to this dialog and dismisses
        // it.
        fullScreenDialog = (FullScreenDialog) getSpecificField("fullScreenDialog", panoWidgetView);
        // Starts directly in full-screen mono. Leaving full screen for embedded mode finishes the
        // activity; see onDisplayModeChanged.
        panoWidgetView.setDisplayMode(VrWidgetView.DisplayMode.FULLSCREEN_MONO);
        panoWidgetView.setStereoModeButtonEnabled(false);
        panoWidgetView.setInfoButtonEnabled(false);
        panoWidgetView.setFullscreenButtonEnabled(false);
        panoWidgetView.setTransitionViewEnabled(false);
        panoWidgetView.setTouchTrackingEnabled(true);
        panoWidgetView.setEventListener(new ActivityEventListener());
        rotationFlag=Rotation.left;

        // The full-screen dialog has its own window, so it needs the same lock-screen flags as the
        // activity window.
        if (mSecureCameraCall) {
            fullScreenDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        LayoutInflater inflater=getLayoutInflater();
        // Inflated without a parent; onLoadSuccess attaches it to the full-screen dialog once a
        // rotated image loads.
        mRotationBottomBar= (LinearLayout) inflater.inflate(R.layout.panoram_bar,null);
        rotateBnt= (RotateImageButton) mRotationBottomBar.findViewById(R.id.pano_bnt_rotation);
        rotateBnt.setOnClickListener(clickListener);
        mRotationBottomBar.setOnClickListener(clickListener);

        mOrientationEventListener=new MyOrientationEventListener(this);
        myHander=new MyHandler(this);
        inAnim=ObjectAnimator.ofFloat(mRotationBottomBar,"alpha",0f,1f);
        inAnim.setDuration(ANIM_DURATION).
                setInterpolator(new LinearInterpolator());
        outAnim=ObjectAnimator.ofFloat(mRotationBottomBar,"alpha",1f,0f);
        outAnim.setDuration(ANIM_DURATION).
                setInterpolator(new LinearInterpolator());
        inHolder=PropertyValuesHolder.ofFloat("alpha",0f,1f);
        outHolder=PropertyValuesHolder.ofFloat("alpha",1f,0f);
        // Replaces the values given to ofFloat with the holders, so that editing a holder's values
        // changes what the next start animates.
        inAnim.setValues(inHolder);
        outAnim.setValues(outHolder);

        // Records cancellation but takes no action at the end; only the fade-in reacts to its own
        // end.
        outAnim.addListener(new Animator.AnimatorListener() {
            boolean isCancel;
            @Override
            public void onAnimationStart(Animator animation) {isCancel=false;}

            @Override
            public void onAnimationEnd(Animator animation) {

            }
            @Override
            public void onAnimationCancel(Animator animation) {isCancel=true;}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        inAnim.addListener(new Animator.AnimatorListener() {
            boolean isCancel;
            @Override
            public void onAnimationStart(Animator animator) {isCancel=false;}
            @Override
            public void onAnimationEnd(Animator animator) {
                if(!isCancel){
                    myHander.sendEmptyMessageDelayed(MyHandler.MSG_HIDE,1000);
                }
            }
            @Override
            public void onAnimationCancel(Animator animator) {isCancel=true;}
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
	/*
        获取判断是否启用虚拟眼镜预览的打开值
	 */
        boolean enable=getResources().getBoolean(R.bool.enable_carboard_mode);
        // Read once here; the loader uses it to decide whether the stereo-mode button may be
        // enabled for 360 captures.
        enable_carboard_mode=enable;
        Log.d(TAG, "enable_carboard_mode "+enable_carboard_mode);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, hashCode() + ".onNewIntent()");
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only this action updates the file Uri and the input type, which defaults to 1. Any other
        // action reloads using the values from the previous intent.
        if (intent.getAction().equals("com.syteza.gallery.PANORAMA_PHOTO_VIEW")) {
            Log.i(TAG, "panorama vr view intent received");
            fileUri = (Uri) intent.getParcelableExtra("inputFile");
            if (fileUri == null) {
                Log.e(TAG, "No data uri specified. A black screen would show");
            }
            panoOptions.inputType = intent.getIntExtra("inputType", 1);
        }
        // Cancels an earlier load still running, then starts a fresh one.
        if (backgroundImageLoaderTask != null) {
            backgroundImageLoaderTask.cancel(true);
        }
        // A new Options object is built for each load, and only the input type carries over from
        // the old one.
        int inputType = panoOptions.inputType;
        panoOptions = new VrPanoramaView.Options();
        panoOptions.inputType = inputType;
        // Stays disabled until onLoadSuccess enables it for a rotated image.
        enableRoationButton(false);
        backgroundImageLoaderTask = new ImageLoaderTask();
        backgroundImageLoaderTask.execute(Pair.create(fileUri, panoOptions));
    }

    @Override
    protected void onPause() {
        // Rendering and orientation tracking stop while paused; onResume restarts both.
        panoWidgetView.pauseRendering();
        mOrientationEventListener.disable();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        panoWidgetView.resumeRendering();
        // Each time rendering resumes, the widget's full-screen back button is looked up again by
        // reflection and hidden.
        hideFullScreenBackButton();
        mOrientationEventListener.enable();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        panoWidgetView.resumeRendering();
        hideFullScreenBackButton();
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: the widget, any pending load, the receiver (unregistered under
        // the same condition as in onCreate), and then the last decoded bitmap.
        panoWidgetView.shutdown();
        if (backgroundImageLoaderTask != null) {
            backgroundImageLoaderTask.cancel(true);
        }

        //unregister mScreenOffReceiver if exist
        if (mSecureCameraCall) {
            unregisterReceiver(mScreenOffReceiver);
        }

        if(mBitmap != null)
            mBitmap.recycle();
        super.onDestroy();
    }

    private void hideFullScreenBackButton() {
        // The result is null when the reflective read fails, so the button is left as it is in
        // that case.
        ImageButton fullscreenBackButton = (ImageButton) getSpecificField("fullscreenBackButton", panoWidgetView);
        if (fullscreenBackButton != null)
            fullscreenBackButton.setVisibility(View.GONE);
    }

    private void disableCancelable() {
        // Makes the dialog non-cancelable only when the reflective read succeeds.
        Dialog fullScreenDialog = (Dialog) getSpecificField("fullScreenDialog", panoWidgetView);
        if (fullScreenDialog != null) {
            fullScreenDialog.setCancelable(false);
        }
    }
    private void dismissFullScreenDialog(){
        if(fullScreenDialog!=null)
            fullScreenDialog.dismiss();
    }

    // Reads a private field declared in the widget's superclass via reflection.
    private Object getSpecificField(String name, VrWidgetView widgetView) {
        try {
            // The field is looked up on the superclass of panoWidgetView's class but read from
            // widgetView. Any failure is logged and gives null.
            Field field = panoWidgetView.getClass().getSuperclass().getDeclaredField(name);
            field.setAccessible(true);

            return field.get(widgetView);
        } catch (Exception e) {
            Log.e(TAG, "Error get fullscreenBackButton");
        }
        return null;
    }
    private void enableRoationButton(boolean enable){
        // Only the button is toggled; the bar itself stays attached.
        rotateBnt.setEnabled(enable);
    }
    /**
     * For show with animation, if the bar is not opaque and no fade-in is running, any fade-out is
     * cancelled and a fade-in runs from the current alpha; for example, from 0.4 to 1 over 400 ms.
     * Otherwise, pending messages are cleared and a hide is sent at once, so a show request on an
     * opaque bar fades it out. Hide with animation fades from the current alpha to 0, unless the
     * bar is already transparent or a fade-out is running. Without animation, alpha is set
     * directly.
     */
    private void showBottomBar(boolean show,boolean anim){
        if(show){
            if(anim){
                float alpha=mRotationBottomBar.getAlpha();
                if(alpha<1f&&!inAnim.isRunning()){
                    outAnim.cancel();
                    inHolder.setFloatValues(alpha,1f);
                    inAnim.start();
                }else{
                    myHander.removeMessages(MyHandler.MSG_SHOW);
                    myHander.removeMessages(MyHandler.MSG_HIDE);
                    myHander.sendEmptyMessage(MyHandler.MSG_HIDE);
                }
            }else{
                mRotationBottomBar.setAlpha(1f);
            }
        }else{
            if(anim){
                float alpha=mRotationBottomBar.getAlpha();
                if(alpha>0f&&!outAnim.isRunning()){
                    outHolder.setFloatValues(alpha,0f);
                    outAnim.start();
                }
            }else{
                mRotationBottomBar.setAlpha(0f);
            }

        }
    }
    /**
     * Checks view visibility, while the fades in this class change only alpha.
     */
    private boolean isBottomBarShow(){
        return mRotationBottomBar.getVisibility()==View.VISIBLE;
    }


    /**
     * Receives the widget's load, tap and display-mode callbacks on the main thread.
     */
    private class ActivityEventListener extends VrPanoramaEventListener {

        @Override
        public void onLoadSuccess() {
            loadImageSuccessful = true;
            if (showRotationBar) {
                // Attaches the bar to the dialog only once, detected by looking up the bar's root
                // id, which the click listener also checks.
                if (fullScreenDialog.findViewById(R.id.panora_bar) == null) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    LayoutInflater inflatter = fullScreenDialog.getLayoutInflater();

                    layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
                    fullScreenDialog.addContentView(mRotationBottomBar, layoutParams);
                }
                // After a rotated image loads, the button is enabled, pending shows are dropped,
                // and a fade-out is queued one second later.
                enableRoationButton(true);
                myHander.removeMessages(MyHandler.MSG_SHOW);
                myHander.sendEmptyMessageDelayed(MyHandler.MSG_HIDE,1000);
                View content=fullScreenDialog.findViewById(R.id.vrwidget_inner_view);
                // Hides the navigation bar on the widget's inner view inside the dialog.
                content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

        }

        @Override
        public void onLoadError(String errorMessage) {
            // Reports the failure to the user with a long toast and to the log.
            loadImageSuccessful = false;
            Toast.makeText(
                    PanoramaPhotoActivity.this, "Error loading image: " + errorMessage, Toast.LENGTH_LONG)
                    .show();
            Log.e(TAG, "Error loading image: " + errorMessage);
        }

        @Override
        public void onClick() {
            // Taps on the panorama show the bar only when the current image was rotated.
            if (showRotationBar) myHander.sendEmptyMessage(MyHandler.MSG_SHOW);
        }

        @Override
        public void onDisplayModeChanged(int newDisplayMode) {
            // This activity has no embedded layout to fall back to, so leaving full screen ends
            // it.
            if(newDisplayMode==VrWidgetView.DisplayMode.EMBEDDED)
                PanoramaPhotoActivity.this.finish();

        }
    }

    /**
     * Decodes off the main thread. The handler was created on the main thread in onCreate, so the
     * Runnables it posts touch views there.
     */
    class ImageLoaderTask extends AsyncTask<Pair<Uri, VrPanoramaView.Options>, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Pair<Uri, VrPanoramaView.Options>... fileInformation) {
            InputStream istr = null;
            Bitmap rotate=null;
            final Bitmap image;
            final VrPanoramaView.Options panoOptions;
            try{
                // The Uri's path is read directly as a file path.
                String path=fileInformation[0].first.getPath();
                BitmapFactory.Options options=new BitmapFactory.Options();
                // A bounds-only pass: decodeFile fills outWidth and outHeight without allocating
                // pixels.
                options.inJustDecodeBounds=true;
                Bitmap bitmap=BitmapFactory.decodeFile(path,options);
                int origW=options.outWidth,origH=options.outHeight;
                // For example, a 2000x9000 image passes all three tests (9000 > 2000, 9000 > 4000,
                // 9000/2000 = 4.5 >= 4) and is rotated; any other image is decoded as it is.
                if(origH>origW && origH>MIN_SIDE_LENGHT && ((float)origH/origW)>=MIN_RATION){
                    options.inJustDecodeBounds=false;
                    bitmap=BitmapFactory.decodeFile(path,options);
                    Matrix matrix=new Matrix();
                    int rotationDegree=rotationFlag==Rotation.left?-ROTATION:ROTATION;
                    // Turns the image a quarter turn around its center; a 2000x9000 source comes
                    // out as 9000x2000 with filtering.
                    matrix.setRotate(rotationDegree,bitmap.getWidth()/2f,bitmap.getHeight()/2f);
                    rotate=Bitmap.createBitmap(bitmap,0,0,origW,origH,matrix,true);
                    // The unrotated decode is recycled once the rotated copy exists.
                    bitmap.recycle();
                    image=rotate;
                    // Set before the widget reports success, so onLoadSuccess sees the right value
                    // for this image.
                    showRotationBar=true;
                }else{
                    showRotationBar=false;
                    // For 360-mode captures, the stereo button is enabled only if the resource
                    // flag allows it. The back button is hidden again after that change, on the
                    // main thread.
                    if(GalleryUtils.isCapturedBy360Mods(null,path)){
                        myHander.post(new Runnable() {
                            @Override
                            public void run() {
                                if(enable_carboard_mode)
                                    panoWidgetView.setStereoModeButtonEnabled(true);
                                hideFullScreenBackButton();

                            }
                        });
                    }
                    // The whole file is decoded at full size from a stream.
                    istr = new FileInputStream(new File(fileInformation[0].first.getPath()));
                    image = BitmapFactory.decodeStream(istr);
                }
                panoOptions = fileInformation[0].second;
            } catch (Exception e) {
                Log.e(TAG, "Could not load file: " + e);
                return false;
            }
            // The widget must be loaded on the main thread, which is why image and panoOptions are
            // final locals captured by the Runnable.
            myHander.post(new Runnable() {
                @Override
                public void run() {
                    panoWidgetView.loadImageFromBitmap(image, panoOptions);
                }
            });
            // Recycles the bitmap from the previous load and keeps this one so onDestroy can free
            // it.
            if(mBitmap!=null){
                mBitmap.recycle();
            }
            mBitmap=image;

            // The stream exists only on the non-rotated path; a failed close is only logged.
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close input stream: " + e);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
    /**
     * A tap on the rotation button keeps the bar shown, flips the direction, and re-runs
     * handleIntent on the current intent, which decodes the file again. A tap elsewhere on the bar
     * only swaps the pending hide for a show.
     */
    private View.OnClickListener clickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.pano_bnt_rotation){
                myHander.removeMessages(MyHandler.MSG_HIDE);
                myHander.sendEmptyMessage(MyHandler.MSG_SHOW);
                rotationFlag=rotationFlag==Rotation.left?Rotation.right:Rotation.left;
                Intent intent=getIntent();
                handleIntent(intent);
            }else if(v.getId()==R.id.panora_bar){
                myHander.removeMessages(MyHandler.MSG_HIDE);
                myHander.sendEmptyMessage(MyHandler.MSG_SHOW);
            }
        }
    };
}
