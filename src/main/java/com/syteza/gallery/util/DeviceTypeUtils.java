/*
 * Detects device type and state. Most checks read system properties through get and test the
 * product name or brand for a fixed value. isWorkingMode reads a system setting, and isPad and
 * isDarkMode inspect the resource Configuration. The property- and setting-based checks return
 * false when their value is missing.
 */
package com.syteza.gallery.util;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceTypeUtils {

    public static final String TAG = "DeviceTypeUtils";

    /**
     * Property key for the product name, shared by most of the model checks below.
     */
    private static final String DEVICE_NAME = "ro.product.name";

    // Reads a system property through the hidden SystemProperties class
    public static String get(String key, String defaultValue) {
        // Any reflection failure, such as the class or method not being found, yields defaultValue
        // instead of an exception. Invoking with c as the receiver works because the target method
        // is static.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String)(get.invoke(c, key, defaultValue));
        } catch (Exception e) {
            return defaultValue;
        }
    }


    public static boolean isM11PadDevicie() {
        // The string "null" default does not contain the tested substring, so a missing property
        // gives false.
        String productName = get(DEVICE_NAME, "null");
        if(productName != null && (productName.contains("m11"))){
            return true;
        }
        return false;
    }

    public static boolean isWifiDevicie(){
        // Exact, case-sensitive match on the whole value.
        String deviceType = get("ro.config.zui.devicetype","null");
        if (deviceType != null && deviceType.equals("PAD")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isWorkingMode(Context context){
        // -1 when the setting is absent; only the value 1 counts as on.
        int mWorkingMode = Settings.System.getInt(context.getContentResolver(), "zui_pc_mode", -1);
        if (mWorkingMode == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPad(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Screen size buckets are ordered integers, so >= LARGE accepts both large and xlarge
        // screens.
        int mScreenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return mScreenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public static boolean isMotoDevicie(){
        // The brand is compared in full and case-insensitively, unlike the substring checks on the
        // product name.
        String productName = get("ro.product.brand", "null");
        if(productName.equalsIgnoreCase("motorola")){
            return true;
        }
        return false;
    }

    public static boolean isZeldaDevice() {

        // The empty default makes a missing property skip the test and return false; contains is
        // case-sensitive.
        String deviceName = get(DEVICE_NAME, "");

        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.contains("Zelda_row")) {
                return true;
            }
        }

        return false;

    }


    public static boolean isP8Device() {
        // Same empty-default substring pattern as isZeldaDevice, with a different marker.
        String deviceName = get(DEVICE_NAME, "");
        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.contains("TB-9707F_PRC")) {
                return true;
            }
        }
        return false;
    }


    public static boolean isP12Device() {
        String deviceName = get(DEVICE_NAME, "");
        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.contains("TB-Q706")) {
                return true;
            }
        }
        return false;

    }

    public static boolean isM11Device() {
        String deviceName = get(DEVICE_NAME, "");
        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.contains("m11_prc")) {
                return true;
            }
        }
        return false;

    }


    public static boolean isDiabloDevice() {
        String deviceName = get(DEVICE_NAME, "");
        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.contains("diablo")) {
                return true;
            }
        }
        return false;

    }

    public static boolean isDarkMode(Context context) {
        // Keeps only the night bits of uiMode; an undefined night mode counts as not dark.
        int currentNightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return Configuration.UI_MODE_NIGHT_YES == currentNightMode;
    }

    public static boolean isTB132FU() {
        // Same empty-default substring check as the other product-name tests.
        String deviceName = get(DEVICE_NAME, "");
        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.contains("TB132FU")) {
                return true;
            }
        }
        return false;

    }
}
