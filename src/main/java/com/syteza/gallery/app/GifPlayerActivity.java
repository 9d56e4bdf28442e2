/*
 * Full-screen viewer for a GIF given by the intent's data URI, with two display paths chosen by
 * the From_Camera extra. On the camera path it requests music-stream audio focus and, only if
 * focus is granted, hands the URI to the custom GifView. On the other path it reads the image
 * bounds, builds a fit-and-center matrix and lets the GifImageView load the URI. A missing URI or
 * a load failure shows the gif_error toast and finishes the activity. The focus listener abandons
 * focus on a permanent loss, and onDestroy abandons it again.
 */
package com.syteza.gallery.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.syteza.gallery.R;
import com.syteza.gallery.ui.GifView;
import com.syteza.gallery.util.Log;

import pl.droidsonroids.gif.GifImageView;

import java.io.InputStream;

public class GifPlayerActivity extends BaseActivity {
    public final static String M_FILE = "From_Camera";
    public final static String M_FROM_CAMERA = "From_Camera";
    private final static String TAG = "GifView";
    private GifImageView imageView;
    private GifView mGifview = null;
    private Uri mUri = null;
    private boolean mbFromCamera = false;
    private AudioManager mAudioManager = null;
    private Context mContext = null;



    /**
     * Only a permanent loss releases focus; transient losses, including duckable ones, are just
     * logged, and a gain needs no action.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                    lossAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                default:
                    Log.e(TAG, "Unknown audio focus change code");
            }

        }
    };

    private boolean needBright;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = GifPlayerActivity.this;
        Intent intent = getIntent();
        if (intent != null) {
            Log.i(TAG, "intent=" + intent);
            // The brightness flag is passed to the base class before the URI check, so that call
            // happens even when the activity finishes right away.
            needBright = intent.getBooleanExtra(GalleryActivity.NEED_SCREEN_BRIGHT, false);
            setEnableBrightness(needBright);
            mUri = intent.getData();
            Bundle extras = intent.getExtras();
            if(null != extras) {
                // Falls back to the non-camera path when the extra is absent or the intent has no
                // extras.
                mbFromCamera = extras.getBoolean(M_FROM_CAMERA,false);
            }
        }
        // Checked before any layout is inflated, so the activity finishes without showing content.
        if(null == mUri) {
            Log.e(TAG, "play gif uri is null");
            Toast.makeText(mContext, mContext.getResources().getString(R.string.gif_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The window feature is requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏
        setContentView(R.layout.gifplayer);
        mGifview = (GifView)findViewById(R.id.gifview);
        imageView = (GifImageView) findViewById(R.id.imageView);
        // The GifView is hidden on both paths; the non-camera path displays only through
        // imageView.
        mGifview.setVisibility(View.GONE);
        if( mbFromCamera ) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // When focus is not granted, setUri is never called and the activity stays open
            // without a toast.
            int result = mAudioManager.requestAudioFocus(mAudioChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            // play gif
            if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // A false return from setUri counts as a failure, as does a null view from
                // findViewById.
                if(mGifview == null || (mGifview != null && !mGifview.setUri(mUri))) {
                    Log.e(TAG,"mGifview.setUri exception1 ");
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.gif_error), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        }else{
            if(mGifview == null) {
                Log.e(TAG,"mGifview.setUri exception2 ");
                Toast.makeText(mContext, mContext.getResources().getString(R.string.gif_error), Toast.LENGTH_LONG).show();
                finish();
            }else{
                Point displaySize = new Point();
                float scale = 0;
                float dx = 0;
                float dy = 0;
                Matrix matrix = new Matrix();
                getWindowManager().getDefaultDisplay().getSize(displaySize);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the header, so outWidth and outHeight are filled without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                try {
                    InputStream in = getContentResolver().openInputStream(mUri);
                    // The stream is closed in finally even if decoding throws.
                    try {
                        BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    int width = options.outWidth;
                    int height = options.outHeight;

                    // Fit-center scaling: a 480x270 GIF on a 1080x1920 display gives scale =
                    // min(2.25, 7.11) = 2.25, dx = (1080 - 1080) / 2 = 0 and dy = (1920 - 607.5) /
                    // 2 = 656.25, which centers it vertically.
                    scale = Math.min((float) displaySize.x / (float) width, (float) displaySize.y / (float) height);
                    dx = (displaySize.x - scale * width) / 2;
                    dy = (displaySize.y - scale * height) / 2;

                    matrix.postScale(scale, scale);
                    matrix.postTranslate(dx, dy);
                    imageView.setImageMatrix(matrix);
                    Log.d(TAG,"mUri: "+mUri);
                    imageView.setImageURI(mUri);

                } catch (Exception | LinkageError e) {
                    // LinkageError is caught along with exceptions, so a linking failure while
                    // loading the GIF also ends in the toast and finish; a failed openInputStream
                    // lands here too.
                    e.printStackTrace();
                    Log.e(TAG,"get gif size  exception ",e);
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.gif_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Has an effect only when mAudioManager was set, which happens only on the camera path.
     */
    private void lossAudioFocus(){
        if(mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioChangeListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases focus on teardown, which covers the case where no loss callback arrived.
        lossAudioFocus();
    }
}
