/*
 * Reads and changes screen brightness on a 0–255 scale in three places: the system-wide setting,
 * the current window's override, and a user-chosen value kept under custom setting keys. In
 * automatic mode, getCurrentScreenBrightness prefers that user value and otherwise falls back to
 * the system value. setScreenBrightness likewise calls a hidden PowerManager method in automatic
 * mode and writes the plain setting in manual mode. Observers can be registered on the user and
 * system keys and removed with one call. Read failures are swallowed and return defaults of false,
 * 0 or -1.
 */
package com.syteza.gallery.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class BrightnessTools {

    /**
     * Custom Settings.System keys read by getUserBrightness and getActualUserBrightness; only the
     * first has an observer helper here.
     */
    private static final String NEW_BRIGHTNESS_WHEN_USER_SET = "new_brightness_when_user_set";
    private static final String ACTUAL_BRIGHTNESS_WHEN_USER_SET = "actual_brightness_when_user_set";
    private static String TAG = "BrightnessTools";

    /**
     * Whether isAutoBrightness
     */
    public static boolean isAutoBrightness(ContentResolver aContentResolver) {
        // False when the mode setting is missing, so such devices are treated as manual.
        boolean automicBrightness = false;
        try {
            automicBrightness = Settings.System.getInt(aContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automicBrightness;
    }

    /**
     * Get system brightness, range 0~255
     */
    public static int getScreenBrightness(ContentResolver aContentResolver) {
        // Returns 0 on any read failure, which callers cannot tell apart from a real brightness of
        // 0.
        int nowBrightnessValue = 0;
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    aContentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    /**
     * Set the brightness of the application
     *
     * @param aBrightness range 0~255
     */
    public static void setBrightness(Activity aActivity, int aBrightness) {
        WindowManager.LayoutParams localLayoutParams =
                aActivity.getWindow().getAttributes();
        // Window brightness is a fraction from 0.0 to 1.0, so the 0–255 value is scaled by 1/255;
        // for example, 128 becomes about 0.502. This changes only this activity's window, not the
        // system setting.
        localLayoutParams.screenBrightness = Float.valueOf(aBrightness) * (1f / 255f);
        Log.d(TAG, "set  lp.screenBrightness == " + localLayoutParams.screenBrightness);
        aActivity.getWindow().setAttributes(localLayoutParams);
    }


    /**
     * Set the screen brightness
     *
     * @param brightness        range 0~255
     * @param actualBrightness  passed to PowerManager in automatic brightness mode
     */
    public static void setScreenBrightness(Context context, int brightness, int actualBrightness) {
        // The mode is read on each call, so switching between automatic and manual changes which
        // branch runs.
        if (isAutoBrightness(context.getContentResolver())) {
            // Setting screen brightness when it's automatic brightness mode.
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                Class<?> powerManagerClass = powerManager.getClass();
                // The method is looked up by name with two int parameters; if it is absent or
                // inaccessible, the exception is printed and brightness stays unchanged.
                Method setBrightnessPreferenceMethod = powerManagerClass.getDeclaredMethod("setBrightnessPreference",
                        new Class[]{int.class, int.class});
                setBrightnessPreferenceMethod.setAccessible(true);
                // Argument order is actualBrightness first, then brightness.
                setBrightnessPreferenceMethod.invoke(powerManager, actualBrightness, brightness);
                Log.d(TAG, "setScreenBrightness. 111 : brightness = " + brightness + " , actualBrightness = " + actualBrightness);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Setting screen brightness when it's manual brightness mode.
            Log.d(TAG, "setScreenBrightness. 222");
            // Writing system settings needs the WRITE_SETTINGS permission, and unlike the
            // automatic branch, nothing is caught here.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
    }

    /**
     * Get the current screen brightness
     *
     * @return range 0~255
     */
    public static int getCurrentScreenBrightness(Context context) {
        // Example: in automatic mode with the user key holding 180, 180 is returned even if the
        // system setting differs; in manual mode the system setting is read.
        int brightnessValue = 0;
        if (BrightnessTools.isAutoBrightness(context.getContentResolver())) {
            // Get user set brightness when automatic brightness mode.
            brightnessValue = BrightnessTools.getUserBrightness(context.getContentResolver());
            // -1 is the value getUserBrightness returns when its key is missing or unreadable.
            if (brightnessValue == -1) {
                // No user set brightness, fall back to the system brightness
                brightnessValue = BrightnessTools.getScreenBrightness(context.getContentResolver());
            }
        } else {
            // Get brightness value when manual brightness mode.
            brightnessValue = BrightnessTools.getScreenBrightness(context.getContentResolver());
        }
        return brightnessValue;
    }

    /**
     * Let the window follow the system brightness again.
     */
    public static void resetScreenBrightness(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The window already follows the system, so setAttributes is skipped.
        if (lp.screenBrightness == android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            return;
        }
        lp.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        Log.d(TAG, "resetScreenBrightness lp.screenBrightness == " + lp.screenBrightness);
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Register ContentObserver for the brightness set by the user.
     */
    public static void registerUserSetBrightnessObserver(ContentResolver aContentResolver, ContentObserver aContentObserver) {
        // notifyForDescendants is true, so changes to URIs below this key also trigger the
        // observer.
        aContentResolver.registerContentObserver(
                Settings.System.getUriFor(NEW_BRIGHTNESS_WHEN_USER_SET),
                true,
                aContentObserver);
    }

    /**
     * Register ContentObserver for changes of the system brightness.
     */
    public static void registerScreenBrightnessObserver(ContentResolver aContentResolver, ContentObserver aContentObserver) {
        aContentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                true,
                aContentObserver);
    }

    /**
     * Unregister ContentObserver.
     */
    public static void unregisterBrightnessObserver(ContentResolver aContentResolver, ContentObserver aContentObserver) {
        // Removes the observer from every URI it was registered on, so one call undoes both
        // register methods when the same observer was used.
        aContentResolver.unregisterContentObserver(aContentObserver);
    }

    /**
     * Get the brightness set by the user, -1 if unavailable
     */
    public static int getUserBrightness(ContentResolver aContentResolver) {
        // -1 marks a missing key or a read failure; getCurrentScreenBrightness depends on this
        // value to fall back.
        int brightnessValue = -1;
        try {
            brightnessValue = android.provider.Settings.System.getInt(aContentResolver,
                    NEW_BRIGHTNESS_WHEN_USER_SET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brightnessValue;
    }

    /**
     * Get the actual brightness set by the user, -1 if unavailable
     */
    public static int getActualUserBrightness(ContentResolver aContentResolver) {
        // Same -1 convention as getUserBrightness, read from the other custom key.
        int brightnessValue = -1;
        try {
            brightnessValue = android.provider.Settings.System.getInt(aContentResolver,
                    ACTUAL_BRIGHTNESS_WHEN_USER_SET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brightnessValue;
    }
}
