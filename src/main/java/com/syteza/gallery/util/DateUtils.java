package com.syteza.gallery.util;

import java.util.Locale;

public class DateUtils {
    /**
     * @param format pattern in which "mm" and "ss" are replaced by minutes and seconds
     * @param time   duration in milliseconds
     */
    public static String formatTime(String format, long time) {
        // Minutes are not wrapped into hours. For example, 3,725,000 ms gives "62" and "05".
        int ms = (int) (time / 60000);
        int s = (int) (time / 1000 % 60);

        String mm = String.format(Locale.getDefault(), "%02d", ms);
        String ss = String.format(Locale.getDefault(), "%02d", s);
        // Literal replacement of every occurrence, "mm" first and then "ss".
        return format.replace("mm", mm).replace("ss", ss);
    }
}
