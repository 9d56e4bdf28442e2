package com.syteza.gallery.cloud;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static parsing and formatting helpers; the class cannot be instantiated.
 */
public final class JavaTypeUtils {
    
    private JavaTypeUtils() {
    }

    /**
     * Indicate whether byte array is empty or not. Null is also empty.
     * 
     */
    public static boolean bytesEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /**
     * Indicate that a string is empty or "null" or null.
     * 
     */
    public static boolean isEmptyOrNull(String str) {
        return TextUtils.isEmpty(str) || str.equalsIgnoreCase("null");
    }

    /**
     * Convert the inputs to boolean.
     * 
     */
    public static boolean convertBoolean(String str, boolean defaultValue) {
        // Only null falls back to defaultValue, because trim throws and the exception is caught.
        // parseBoolean itself never throws: any text other than "true", ignoring case, gives
        // false.
        boolean value = defaultValue;
        try {
            value = Boolean.parseBoolean(str.trim());
        } catch (Exception e) {
        }
        return (boolean) value;
    }

    /**
     * Convert the inputs to float.
     * 
     */
    public static float convertFloat(String str) {
        // Null or unparsable input gives 0. " 1.5 " gives 1.5 because of the trim.
        float value = 0;
        try {
            value = Float.parseFloat(str.trim());
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Convert the inputs to int.
     * 
     */
    public static int convertInteger(String str) {
        return convertInteger(str, 0);
    }

    /**
     * Convert the inputs to int.
     * 
     */
    public static int convertInteger(String str, int defaultValue) {
        int value = defaultValue;
        try {
            // Null, empty, decimal or out-of-range input gives defaultValue. For example, " 12 "
            // gives 12, while "1.5" gives the default.
            value = Integer.valueOf(str.trim());
        } catch (Exception e) {
        }
        return (int) value;
    }

    /**
     * Convert the inputs to long.
     * 
     */
    public static long convertLong(String str) {
        return convertLong(str, 0);
    }

    /**
     * Convert the inputs to long.
     * 
     */
    public static long convertLong(String str, long defaultValue) {
        long value = defaultValue;
        try {
            // Same rules as convertInteger, applied to the long range.
            value = Long.valueOf(str.trim());
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Round and covert value to double
     * 
     */
    public static double round(double value, int scale, int roundingMode) {
        // new BigDecimal(double) keeps the exact binary value. For example, round(2.675, 2,
        // ROUND_HALF_UP) gives 2.67, since 2.675 is stored just below it. NaN or infinity throws
        // NumberFormatException.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(scale, roundingMode);
        value = bd.doubleValue();
        return value;
    }

    /**
     * Convert value to a hex string, left-padded with zeros
     * 
     * @param value
     *            The source value.
     * @param maxLen
     *            The max length of the out value
     * @return return a hex string;
     */
    public static String intToHexString(int value, int maxLen) {
        // A negative value gives 8 hex digits. Longer results are never truncated: (255, 4) gives
        // "00ff", and (0x12345, 4) gives "12345".
        String result = Integer.toHexString(value);
        int addZeroLen = maxLen - result.length();
        for (int i = 0; i < addZeroLen; i++) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * covert value to date string like "yyyy-MM-dd"
     * 
     */
    public static String getDateStringFromLong2(long seconds) {
        // The argument goes to Date(long) as milliseconds since the epoch, formatted in the
        // default time zone. For example, 86400000 gives 1970-01-02 in UTC.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String datetime = " ";
        try {
            datetime = sd.format(new Date(seconds));
        } catch (Exception e) {
            datetime = " ";
        }
        return datetime;
    }
}
