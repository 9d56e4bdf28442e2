/*
 * Lets the user paint over the image currently held by MasterImage with two pen modes, then saves
 * the result as a new JPEG. onCreate measures the area left between the top panel and the bottom
 * bar, then LoadOriginBitmapTask resolves the image's file path through MediaStore, decodes it
 * downsampled, scales it to fit that area and hands it to MosaicView. Buttons switch MosaicView
 * between pen state 1 and pen state 2 and set one of five pen widths, and MosaicView's onChange
 * and onRest callbacks toggle the save button. SaveTask takes the edited bitmap from the view,
 * writes it to mSaveFile, rewrites it with EXIF data and requests a media scan, whose callback
 * sets the activity result and finishes.
 */
package com.syteza.gallery.ui.mosaic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.exif.ExifInterface;
import com.syteza.gallery.exif.ExifTag;
import com.syteza.gallery.filtershow.cache.ImageLoader;
import com.syteza.gallery.filtershow.imageshow.MasterImage;
import com.syteza.gallery.filtershow.tools.SaveImage;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

public class MosaicActivity extends Activity implements View.OnClickListener, MosaicView.MosaicListener{
    
    private static final String TAG = "MosaicActivity";

    /**
     * Pen widths in pixels handed to MosaicView; pen0_btn through pen4_btn map to these in
     * ascending order, and PEN_WIDTH_10 is also the default and the fallback of getPenWidth.
     */
    public static final int PEN_WIDTH_10 = 10;
    public static final int PEN_WIDTH_30 = 30;
    public static final int PEN_WIDTH_50 = 50;
    public static final int PEN_WIDTH_70 = 70;
    public static final int PEN_WIDTH_80 = 80;
    
    private ImageView mSaveBtn;
    private ImageView mMosaicBtn;
    private ImageView mEraserBtn;
    private ImageView mCloseBtn;

    private ImageView mSetPen0;
    private ImageView mSetPen1;
    private ImageView mSetPen2;
    private ImageView mSetPen3;
    private ImageView mSetPen4;
    
    private MosaicView mMosaicView;
    
    /**
     * Both defaults are replaced in onCreate by the display width and by the display height minus
     * the top panel and bottom bar heights; together they bound the size of the loaded image.
     */
    private int mScreenWidth = 1080;
    private int mSoureViewHeight = 1440;
    /**
     * Size of the decoded bitmap before the fit-to-area scale, written by the load task just
     * before getScale reads it.
     */
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Reused by every load; reset before each use so no earlier scale carries over.
     */
    private Matrix mMatrix = new Matrix();
    private boolean mLoadingVisible = false;
    private GalleryApp mApp;
    private AlertDialog mNoStorageDialog;
    
    private Context mContext = null;
    
    /**
     * Source image URI, refreshed from MasterImage on each getUri call; SaveTask reads its EXIF
     * data from here.
     */
    public Uri mUri = null;
    private boolean mSecureCameraCall;
    /**
     * True while MosaicView reports unsaved changes; onChange and onRest use it so the save button
     * is only toggled on real transitions.
     */
    private volatile boolean hasChanged; 
    
    /**
     * Only registered for a secure-camera launch, so that turning the screen off closes an
     * activity shown above the lock screen.
     */
    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
        
    };

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        // Any message, whatever its content, shows the same short saving toast.
        @Override
        public void handleMessage(Message msg) {
            String title = getResources().getString(R.string.save_and_processing);
            Toast.makeText(
                    mContext, 
                    title, 
                    Toast.LENGTH_SHORT).show();
        }
    };
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A secure-camera launch makes the window visible over the lock screen and registers the
        // screen-off receiver; onDestroy unregisters it under the same flag, keeping registration
        // and unregistration paired.
        mSecureCameraCall = getIntent().getBooleanExtra(GalleryActivity.SECURE_CAMERA_EXTRA, false);
        if (mSecureCameraCall) {
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            window.setAttributes(winParams);

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenOffReceiver, filter);
        }
        mApp = (GalleryApp) getApplication();
        mContext = this;
        // getUri also stores the source URI in mUri, so the save target and the later EXIF lookup
        // refer to the same image.
        mSaveFile = SaveImage.getEditFile(this , getUri());
        
        // Android requires window features to be requested before setContentView, otherwise this
        // call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getResources().getBoolean(R.bool.only_use_portrait)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.mosaic_activity);
        
        // Buttons must exist before enableOperation, and editing stays disabled until the image
        // has loaded.
        initBottomView();
        enableOperation(false);
        
        mMosaicView = (MosaicView)findViewById(R.id.mosaic_image);

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        mScreenWidth = point.x;
        // For example, a 1080 x 2340 display with a 150 px top panel and a 190 px bottom bar
        // leaves 2000 px of height for the image.
        mSoureViewHeight = point.y
                - getResources().getDimensionPixelSize(
                        R.dimen.top_panel_height)
                - getResources().getDimensionPixelSize(
                        R.dimen.moasic_bottom_bar_height);
        // Starts the asynchronous load; the view is initialised later in onloadComplete on the UI
        // thread.
        processIntent();
    }
    
    private void initBottomView(){
        mSaveBtn = (ImageView) findViewById(R.id.save_btn);
        // Nothing can be saved until MosaicView reports a change through onChange.
        setSaveBtnEnable(false);
        mSaveBtn.setOnClickListener(this);
        mMosaicBtn = (ImageView) findViewById(R.id.mosaic_btn);
        mMosaicBtn.setOnClickListener(this);
        mEraserBtn = (ImageView) findViewById(R.id.eraser_btn);
        mEraserBtn.setOnClickListener(this);
        mCloseBtn = (ImageView) findViewById(R.id.close_btn);
        mCloseBtn.setOnClickListener(this);
        
        mSetPen0 = (ImageView) findViewById(R.id.pen0_btn);
        mSetPen0.setOnClickListener(this);
        mSetPen1 = (ImageView) findViewById(R.id.pen1_btn);
        mSetPen1.setOnClickListener(this);
        mSetPen2 = (ImageView) findViewById(R.id.pen2_btn);
        mSetPen2.setOnClickListener(this);
        mSetPen3 = (ImageView) findViewById(R.id.pen3_btn);
        mSetPen3.setOnClickListener(this);
        mSetPen4 = (ImageView) findViewById(R.id.pen4_btn);
        mSetPen4.setOnClickListener(this);

    }

    /**
     * Called after every load attempt, so the first pen mode and the smallest pen width are
     * selected and highlighted even when loading failed.
     */
    private void initDefaultViewState() {
        setFunctionBtnState(R.id.mosaic_btn);
        mosaic();
        setPenWidthState(R.id.pen0_btn);
        setPenWidth(PEN_WIDTH_10);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
        case R.id.mosaic_btn:
            setFunctionBtnState(R.id.mosaic_btn);
            mosaic();
            syncMosaic();
            break;
        case R.id.eraser_btn:
            setFunctionBtnState(R.id.eraser_btn);
            eraser();
            syncEraser();
            break;
        // Closing finishes only while the MosaicView exists; no save is attempted.
        case R.id.close_btn:
            setFunctionBtnState(R.id.close_btn);
            close();
            break;
        case R.id.save_btn:
            setFunctionBtnState(R.id.save_btn);
            save();
            break;
        case R.id.pen0_btn:
            setPenWidthState(R.id.pen0_btn);
            setPenWidth(PEN_WIDTH_10);
            break;
        case R.id.pen1_btn:
            setPenWidthState(R.id.pen1_btn);
            setPenWidth(PEN_WIDTH_30);
            break;
        case R.id.pen2_btn:
            setPenWidthState(R.id.pen2_btn);
            setPenWidth(PEN_WIDTH_50);
            break;
        case R.id.pen3_btn:
            setPenWidthState(R.id.pen3_btn);
            setPenWidth(PEN_WIDTH_70);
            break;
        case R.id.pen4_btn:
            setPenWidthState(R.id.pen4_btn);
            setPenWidth(PEN_WIDTH_80);
            break;
        default:
            break;
       }
    }
    
    @Override
    public void onChange() {
        if (!hasChanged) {
            hasChanged = true;
            setSaveBtnEnable(hasChanged);
        }
    }

    @Override
    public void onRest() {
        if (hasChanged) {
            hasChanged = false;
            setSaveBtnEnable(hasChanged);
        }
    }    
    
    /**
     * Gives the chosen button its selected drawable and the others their normal selectors. The
     * save_btn case leaves the save button's own background unchanged.
     */
    private void setFunctionBtnState(int id) {
        switch(id){
        case R.id.mosaic_btn:
            mSaveBtn.setBackgroundResource(R.drawable.filtershow_mosac_save_selector);
            mMosaicBtn.setBackgroundResource(R.drawable.pen_normal);
            mEraserBtn.setBackgroundResource(R.drawable.filtershow_mosac_eraser_selector);
            mCloseBtn.setBackgroundResource(R.drawable.filtershow_mosac_close_selector);
            break;
        case R.id.eraser_btn:
            mSaveBtn.setBackgroundResource(R.drawable.filtershow_mosac_save_selector);
            mMosaicBtn.setBackgroundResource(R.drawable.filtershow_mosac_setpen_selector);
            mEraserBtn.setBackgroundResource(R.drawable.eraser_normal);
            mCloseBtn.setBackgroundResource(R.drawable.filtershow_mosac_close_selector);
            break;
        case R.id.close_btn:
            mCloseBtn.setBackgroundResource(R.drawable.close_pressed);
            mSaveBtn.setBackgroundResource(R.drawable.filtershow_mosac_save_selector);
            mMosaicBtn.setBackgroundResource(R.drawable.filtershow_mosac_setpen_selector);
            mEraserBtn.setBackgroundResource(R.drawable.filtershow_mosac_eraser_selector);
            break;
        case R.id.save_btn:
            mCloseBtn.setBackgroundResource(R.drawable.filtershow_mosac_close_selector);
            mMosaicBtn.setBackgroundResource(R.drawable.filtershow_mosac_setpen_selector);
            mEraserBtn.setBackgroundResource(R.drawable.filtershow_mosac_eraser_selector);
            break;
        default:
            mSaveBtn.setBackgroundResource(R.drawable.filtershow_mosac_save_selector);
            mMosaicBtn.setBackgroundResource(R.drawable.filtershow_mosac_setpen_selector);
            mEraserBtn.setBackgroundResource(R.drawable.filtershow_mosac_eraser_selector);
            mCloseBtn.setBackgroundResource(R.drawable.filtershow_mosac_close_selector);
            break;
        }
    }
    
    public void syncMosaic(){
        mMosaicView.syncMosaic();
    }
    
    public void syncEraser(){
        mMosaicView.syncEraser();
    }

    
    public void setPenWidth(int penW) {
        if (mMosaicView != null){
            mMosaicView.setPenWidth(penW);
        }
    }

    /**
     * Returns PEN_WIDTH_10 when the view has not been found yet.
     */
    public int getPenWidth(){
        if (mMosaicView != null){
            return mMosaicView.getPenWidth();
        }
        return PEN_WIDTH_10;
    }

    /**
     * Same scheme as setFunctionBtnState for the five pen buttons: the chosen one gets its
     * chosen_N drawable and the rest their selectors; an unknown id resets all five.
     */
    public void setPenWidthState(int id) {
        switch (id) {
        case R.id.pen0_btn:
            mSetPen0.setBackgroundResource(R.drawable.chosen_0);
            mSetPen1.setBackgroundResource(R.drawable.filtershow_mosac_pensize1_selector);
            mSetPen2.setBackgroundResource(R.drawable.filtershow_mosac_pensize2_selector);
            mSetPen3.setBackgroundResource(R.drawable.filtershow_mosac_pensize3_selector);
            mSetPen4.setBackgroundResource(R.drawable.filtershow_mosac_pensize4_selector);
            break;
        case R.id.pen1_btn:
            mSetPen1.setBackgroundResource(R.drawable.chosen_1);
            mSetPen0.setBackgroundResource(R.drawable.filtershow_mosac_pensize0_selector);
            mSetPen2.setBackgroundResource(R.drawable.filtershow_mosac_pensize2_selector);
            mSetPen3.setBackgroundResource(R.drawable.filtershow_mosac_pensize3_selector);
            mSetPen4.setBackgroundResource(R.drawable.filtershow_mosac_pensize4_selector);
            break;
        case R.id.pen2_btn:
            mSetPen2.setBackgroundResource(R.drawable.chosen_2);
            mSetPen0.setBackgroundResource(R.drawable.filtershow_mosac_pensize0_selector);
            mSetPen1.setBackgroundResource(R.drawable.filtershow_mosac_pensize1_selector);
            mSetPen3.setBackgroundResource(R.drawable.filtershow_mosac_pensize3_selector);
            mSetPen4.setBackgroundResource(R.drawable.filtershow_mosac_pensize4_selector);
            break;
        case R.id.pen3_btn:
            mSetPen3.setBackgroundResource(R.drawable.chosen_3);
            mSetPen1.setBackgroundResource(R.drawable.filtershow_mosac_pensize1_selector);
            mSetPen2.setBackgroundResource(R.drawable.filtershow_mosac_pensize2_selector);
            mSetPen0.setBackgroundResource(R.drawable.filtershow_mosac_pensize0_selector);
            mSetPen4.setBackgroundResource(R.drawable.filtershow_mosac_pensize4_selector);
            break;
        case R.id.pen4_btn:
            mSetPen4.setBackgroundResource(R.drawable.chosen_4);
            mSetPen1.setBackgroundResource(R.drawable.filtershow_mosac_pensize1_selector);
            mSetPen2.setBackgroundResource(R.drawable.filtershow_mosac_pensize2_selector);
            mSetPen3.setBackgroundResource(R.drawable.filtershow_mosac_pensize3_selector);
            mSetPen0.setBackgroundResource(R.drawable.filtershow_mosac_pensize0_selector);
            break;
        default:
            mSetPen0.setBackgroundResource(R.drawable.filtershow_mosac_pensize0_selector);
            mSetPen1.setBackgroundResource(R.drawable.filtershow_mosac_pensize1_selector);
            mSetPen2.setBackgroundResource(R.drawable.filtershow_mosac_pensize2_selector);
            mSetPen3.setBackgroundResource(R.drawable.filtershow_mosac_pensize3_selector);
            mSetPen4.setBackgroundResource(R.drawable.filtershow_mosac_pensize4_selector);
            break;
        }
    }
    
    private void setSaveBtnEnable(boolean enable) {
        mSaveBtn.setEnabled(enable);
    }

    private Uri getUri() {
        mUri = MasterImage.getImage().getUri();
        return mUri;
    }
    
    private void processIntent() {
        Uri uri = getUri();
        new LoadOriginBitmapTask().execute(uri);
    }
    
    /**
     * The save button is not included; its enabled state follows the change callbacks instead.
     */
    private void enableOperation(boolean enabled){
        mMosaicBtn.setEnabled(enabled);
        mEraserBtn.setEnabled(enabled);
        mCloseBtn.setEnabled(enabled);
    }

    private void save() {
        new SaveTask().execute();
    }

    private void mosaic(){
        if(mMosaicView != null){
            // State 1 is the pen mode bound to mosaic_btn; eraser() sets state 2.
            mMosaicView.setPenState(1);
        }
    }
    
    private void close() {
        if(mMosaicView != null){
            finish();
        }
    }
    
    private void eraser() {
        if(mMosaicView != null){
            mMosaicView.setPenState(2);
        }
    }
    
    /**
     * Picks the smaller of the two ratios so the whole image fits inside the available area, which
     * can also enlarge a small image. Example: area 1080 x 1440 and image 540 x 960 give scaleX
     * 2.0 and scaleY 1.5, so 1.5 and a result of 810 x 1440. A null bitmap yields 0.
     */
    private float getScale(Bitmap bitmap){
        if (bitmap == null) {
            return 0.0F;
        }
        float scaleX = (float) mScreenWidth / mImageWidth;
        float scaleY = (float) mSoureViewHeight / mImageHeight;
        return scaleX >= scaleY ? scaleY : scaleX;
    }
    
    public boolean isLoadingVisible() {
        return mLoadingVisible;
    }

    /**
     * The dialog is created once and reused; only its message changes per call. It is not
     * cancelable, so the user cannot dismiss it while a load or save runs.
     */
    public void startLoadingIndicator(int strId) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext, android.R.style.Theme_DeviceDefault_Dialog);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(getResources().getString(strId));
        mProgressDialog.show();
    }

    public void stopLoadingIndicator() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    class LoadOriginBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the spinner is already visible
            // during decoding.
            startLoadingIndicator(R.string.loading);
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            Uri uri = uris[0];

            Bitmap bitmap = null;
            Cursor cursor = null;
            
            try {
                // Column 0 is the file path used below to open the image directly; the _ID column
                // is queried but not read.
                String[] cols = new String[] {
                       MediaStore.Images.ImageColumns.DATA, BaseColumns._ID
                };

                cursor = getContentResolver().query(uri, cols, null, null, null);

                if (cursor != null) {
                    // Only the first row is used because of the break below; with no rows the
                    // method returns null and onloadComplete disables editing.
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(path);
                            // Decoding is bounded by the available area, then resized below to fit
                            // it exactly.
                            bitmap = decodeBitmap(fis.getFD(), mScreenWidth, mSoureViewHeight);
                            if (bitmap != null){
                                mImageWidth = bitmap.getWidth();
                                mImageHeight = bitmap.getHeight();
                                float scale = getScale(bitmap);

                                int w = bitmap.getWidth();
                                int h = bitmap.getHeight();
                                mMatrix.reset();
                                mMatrix.setScale(scale, scale);
                                // Example: a 1440 x 1080 decoded bitmap in a 1080 x 1440 area
                                // gives scaleX 0.75 and scaleY about 1.33, so 0.75 and a 1080 x
                                // 810 bitmap.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mMatrix, false);
                                Log.i(TAG, "scale width " + bitmap.getWidth()
                                        + " scale height " + bitmap.getHeight());
                            }
                        } catch (Exception e) {
                            // A failure here leaves bitmap as it was at the point of the
                            // exception, possibly null.
                            Log.w(TAG, e);
                        }finally {
                            Utils.closeSilently(fis);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "query mediaStore exception ", e);
            }finally {
                if(cursor != null){
                    cursor.close();
                }
            }
            

            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The view is initialised before the dialog is dismissed, so editing becomes possible
            // only once the bitmap is in place.
            onloadComplete(bitmap);
            stopLoadingIndicator();
        }

        /**
         * Decodes in two passes: bounds first to pick a sample size, then pixels. size1 fits the
         * image to maxWidth x maxHeight as is, size2 fits it with the bounds swapped, and the
         * smaller of the two is kept so the image fits at least one orientation. Example: 4000 x
         * 3000 into 1080 x 1440 gives size1 max(3, 2) = 3 and size2 max(2, 2) = 2, so 2 and a 2000
         * x 1500 decode.
         */
        private Bitmap decodeBitmap(FileDescriptor fd, int maxWidth,int maxHeight) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            int size1 = Math.max(options.outWidth / maxWidth,
                    options.outHeight / maxHeight);
            int size2 = Math.max(options.outWidth / maxHeight,
                    options.outHeight / maxWidth);
            options.inSampleSize = Math.min(size1, size2);
            options.inJustDecodeBounds = false;
            // Integer division gives 0 for images smaller than the bounds; clamping to 1 decodes
            // them at full size.
            options.inSampleSize = Math.max(options.inSampleSize, 1);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            } catch (Exception e) {
                Log.e(TAG, "exception ", e);
            }
            // Non-ARGB_8888 results are copied into a mutable ARGB_8888 bitmap and the original
            // recycled, so later code always gets that config.
            if (bitmap != null && bitmap.getConfig() != Bitmap.Config.ARGB_8888){
                Bitmap tmpBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = tmpBitmap;
            }
            
            // Scale down the bitmap if it's too large.
            if (bitmap != null) {
                // Fits either orientation, as with the sample size. Continuing the example with
                // 2000 x 1500: min(0.54, 0.96) = 0.54 and min(0.72, 0.72) = 0.72, so the scale is
                // 0.72 and the result is 1440 x 1080. Scales of 1 or more leave the bitmap
                // unchanged.
                float min = Math.min(
                        (float)maxWidth / bitmap.getWidth(), 
                        (float)maxHeight / bitmap.getHeight());
                float max = Math.min(
                        (float)maxHeight / bitmap.getWidth(), 
                        (float)maxWidth / bitmap.getHeight());
                float scale = Math.max(min, max);
                if (scale < 1f) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    Bitmap bitmaps = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    return bitmaps;
                }
            }
            return bitmap;
        }

        private Bitmap decodeThumbnail(FileDescriptor fd, int targetSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);

            // The scale maps the longer side to targetSize, e.g. 4000 x 3000 with targetSize 1000
            // gives 0.25.
            float scale = (float) targetSize
                    / Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = BitmapUtils.computeSampleSizeLarger(scale);
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            if (bitmap == null) {
                return null;
            }

            // Sampling alone may leave the bitmap up to twice the target; at a scale of 0.5 or
            // less it is resized exactly.
            if (scale <= 0.5) {
                bitmap = BitmapUtils.resizeBitmapByScale(bitmap, scale, true);
            }
            return bitmap;
        }
    }
    
    private void onloadComplete(Bitmap bitmap) {
        if (bitmap != null) {
            // The centred margins are computed from the fitted size; the view receives a rect
            // covering the whole bitmap.
            int leftMargin = (mScreenWidth - bitmap.getWidth()) / 2;
            int topMargin = (mSoureViewHeight - bitmap.getHeight()) / 2;
            Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The activity is passed both as context and as the listener for onChange and onRest.
            mMosaicView.init(this, bitmap, r, this);
            enableOperation(true);
        }else{
            enableOperation(false);
        }
        initDefaultViewState();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the conditional registration in onCreate; unregistering a receiver that was
        // never registered would throw.
        if (mSecureCameraCall) {
            unregisterReceiver(mScreenOffReceiver);
        }
        if (mMosaicView != null){
            // Lets the view release what it holds when the activity goes away.
            mMosaicView.clean();
        }
    }    
    
    private ProgressDialog mProgressDialog = null;

    /**
     * Target file from SaveImage.getEditFile for the source URI, chosen in onCreate; SaveTask
     * writes to it and the media scan reports its URI.
     */
    private File mSaveFile = null;

    private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the not-cancelable spinner until either onPostExecute or the scan callback
            // dismisses it.
            startLoadingIndicator(R.string.save_and_processing);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only an exception from the first write makes the result false; the EXIF rewrite
            // reports success separately through mScanRequested.
            boolean saveResult = true;
            // The edited bitmap is taken from the view on the background thread; a null bitmap
            // skips writing, EXIF and the scan entirely.
            Bitmap bitmap = mMosaicView.saveBitmap();
            if (bitmap != null) {
                FileOutputStream f = null;
                try {
                    f = new FileOutputStream(mSaveFile);
                    // First write stores a plain JPEG at quality 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, f);
                } catch (Exception e) {
                    Log.e(TAG, "save exception ", e);
                    saveResult = false;
                } finally {
                    if (f != null) {
                        try {
                            f.close();
                        } catch (Exception e) {
                        }
                    }
                }
                
                // setExifInfo writes the same bitmap to the same file again through the EXIF
                // writer at quality 90, replacing the first write.
                setExifInfo(mSaveFile, bitmap, 90);
            }

            return saveResult;
        }

        /**
         * Starts from an empty ExifInterface and fills it only when the source is a JPEG; other
         * types, or an IOException while reading, return it empty. The MIME type comes from the
         * content resolver, falling back to ImageLoader.getMimeType.
         */
        public ExifInterface getExifData(Uri uri) {
            ExifInterface exif = new ExifInterface();

            String mimeType = mContext.getContentResolver().getType(uri);
            if (mimeType == null) {
                mimeType = ImageLoader.getMimeType(uri);
            }
            if (mimeType != null && mimeType.equals("image/jpeg")) {
                InputStream is = null;
                try {
                    is = mContext.getContentResolver().openInputStream(uri);
                    exif.readExif(is);
                } catch (IOException e) {
                    // do nothing
                } finally {
                    Utils.closeSilently(is);
                }
            }
            return exif;
        }
        
        /**
         * The EXIF writer stream combines the tags in exif with the JPEG data the bitmap
         * compresses into it. Returns false on an IOException.
         */
        public boolean putExifData(File file, ExifInterface exif, Bitmap image, int jpegQuality) {
            boolean result = true;
            OutputStream os = null;
            try {
                os = exif.getExifWriterStream(file.getAbsolutePath());
                // Quality is clamped to at least 1, so 0 or a negative value still encodes at the
                // lowest quality.
                if (jpegQuality <= 0) {
                    jpegQuality = 1;
                }
                image.compress(Bitmap.CompressFormat.JPEG, jpegQuality, os);
                os.flush();
                os.close();
                // Clearing os after a successful close means the finally block only closes the
                // stream on the failure path.
                os = null;
            } catch (IOException e) {
                result = false;
            } finally {
                Utils.closeSilently(os);
            }
            return result;
        }
        
        private void requestScanFile(Context context, String filePath) {
            // No MIME types are passed, only the one saved file's path.
            MediaScannerConnection.scanFile(context, new String[] {
                filePath
            },
                    null,
                    mRequestScanFileListener);
        }
        
        private MediaScannerConnection.OnScanCompletedListener mRequestScanFileListener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, final Uri uri) {
                // The scan reports completion off the UI thread, so the dialog, result and toast
                // are handled on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                        public void run() {
                    	    try {
                                // For a secure-camera launch, the last path segment of the new URI
                                // is checked to be numeric; a non-numeric segment is only logged.
                                if (mSecureCameraCall && uri != null) {
                                    String str = uri.getLastPathSegment();
                                    try {
                                        Integer.parseInt(str);
                                    } catch (Exception e) {
                                        Log.e(TAG, "add mosaic to secureAlbum exception ", e);
                                    }
                                }
                                // Return the saved image's uri as the result
                                setResult(Activity.RESULT_OK, (new Intent()).setData(uri));
                                stopLoadingIndicator();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(MosaicActivity.this,
                                                R.string.save_best_selected_video_successful, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Finishing in finally closes the activity even if showing the
                                // result or the toast throws.
                                finish();
                            }
                    	}
                });
                
            }
        };

        /**
         * Set only after a successful EXIF rewrite; it tells onPostExecute that the scan callback
         * will stop the dialog and finish.
         */
        private boolean mScanRequested = false;

        public void setExifInfo(File saveFile, Bitmap saveBitmap, int jpegQuality) {

            // Metadata comes from the source image, so its EXIF tags are carried into the saved
            // file before the date, orientation and thumbnail are updated.
            ExifInterface exifData = getExifData(mUri);
            updateExifData(exifData, System.currentTimeMillis());
            boolean putExifDataSuccess = putExifData(saveFile, exifData, saveBitmap, jpegQuality);
            // The media scan is requested only when the EXIF write succeeded, so the result intent
            // depends on it.
            if (putExifDataSuccess) {
                mScanRequested = true;
                requestScanFile(mContext, mSaveFile.getAbsolutePath());
            }
        }
        

        
       /**
        * Stamps the current time in the default time zone, sets the orientation tag to 1 (the EXIF
        * value for no rotation), since the saved pixels are already oriented, and drops the
        * source's embedded thumbnail.
        */
       private  void updateExifData(ExifInterface exifData, long dateTime){
            exifData.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME, dateTime, TimeZone.getDefault());
            ExifTag writeTag = exifData.buildTag(
                    ExifInterface.TAG_ORIENTATION,
                    Short.valueOf((short) 1));
            exifData.setTag(writeTag);
            exifData.removeCompressedThumbnail();
        }


        /**
         * The result is not used here. When a scan was requested, the progress dialog is
         * dismissed, and the activity finished, from the scan-completed callback; otherwise here.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // mScanRequested stays false when the view returned no bitmap or the EXIF rewrite
            // failed; nothing else would then dismiss the dialog or finish the activity.
            if (!mScanRequested) {
                stopLoadingIndicator();
                finish();
            }
        }
    }
    
    private void showNoStorageDialog() {
    }
}
