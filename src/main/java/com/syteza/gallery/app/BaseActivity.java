/*
 * Activity base that, when enabled, brightens the window while resumed and tracks later brightness
 * changes. The flag from setEnableBrightness is read only in onResume, which boosts the current
 * screen brightness along a curve and registers two content observers that reapply setting values
 * as they change. onPause unregisters both observers, logging any failure, and clears the
 * keyguard-dismiss flag when the application requests it.
 */
package com.syteza.gallery.app;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Handler;
import android.view.WindowManager;

import com.syteza.gallery.util.BrightnessTools;
import com.syteza.gallery.util.Log;

/**
 * Activity that can raise the screen brightness while it is resumed.
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    /**
     * Checked only in onResume, so changing it while resumed applies from the next resume.
     */
    private boolean needHightBright;

    // for brightness
    private ContentObserver mScreenBrightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            int curBrightness = BrightnessTools
                    .getScreenBrightness(BaseActivity.this.getContentResolver());
            Log.d(TAG, "mScreenBrightnessObserver.change :  curBrightness = " + curBrightness);
            // Applies the raw setting, replacing the boosted level set in onResume.
            BrightnessTools.setBrightness(BaseActivity.this, curBrightness);
        }
    };
    private ContentObserver mUserSetBrightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // User brightness is applied only while automatic brightness mode is on.
            if (BrightnessTools.isAutoBrightness(BaseActivity.this.getContentResolver())) {
                int curBrightness = BrightnessTools.getUserBrightness(BaseActivity.this
                        .getContentResolver());
                Log.d(TAG, "mUserSetBrightnessObserver.change :  curBrightness = " + curBrightness);
                BrightnessTools.setBrightness(BaseActivity.this, curBrightness);
            }
        };
    };

    public void setEnableBrightness(boolean hightBright) {
        needHightBright = hightBright;
    }

    public boolean isNeedHightBright() {
        return needHightBright;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needHightBright) {
            highLightScreenBrightness();
            BrightnessTools.registerUserSetBrightnessObserver(getContentResolver(),
                    mUserSetBrightnessObserver);
            BrightnessTools.registerScreenBrightnessObserver(getContentResolver(),
                    mScreenBrightnessObserver);
        }
    }

    @Override
    protected void onPause() {
        // Runs even when the observers were never registered; any exception is caught so onPause
        // still finishes.
        try {
            BrightnessTools.unregisterBrightnessObserver(getContentResolver(),
                    mUserSetBrightnessObserver);
            BrightnessTools.unregisterBrightnessObserver(getContentResolver(),
                    mScreenBrightnessObserver);
        } catch (Exception e) {
            Log.e(TAG, "error in unregisterBrightnessObserver : " + e.getMessage());
        }
        // Clear FLAG_DISMISS_KEYGUARD.
        if (((GalleryAppImpl) getApplicationContext()).isNeedDismissKeyguard()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        super.onPause();
    }

    protected void highLightScreenBrightness() {
        Log.d(TAG, "highLightScreenBrightness:");
        int curBrightness = BrightnessTools.getScreenBrightness(getContentResolver());
        Log.d(TAG, "highLightScreenBrightness : curBrightness = " + curBrightness);
        // Example: 128 gives 0.5, then -0.1625 + 0.65 + 0.35 = 0.8375, times 256 is 214; 0 gives
        // 89. The curve never dims a level below 256.
        float fCurrentLightness = (curBrightness / 256f);
        float value = -0.65f * fCurrentLightness * fCurrentLightness + 1.3f * fCurrentLightness
                + 0.35f;
        BrightnessTools.setBrightness(this, (int) (value * 256f));
    }
}
