package com.syteza.gallery.common;

import android.database.Cursor;

import com.syteza.gallery.util.Log;

import java.io.Closeable;

/**
 * Small checks, clamps and helpers shared by the gallery.
 */
public class Utils {
    private static final String TAG = "Utils";

    // Polynomial of the ECMA-182 CRC-64, reflected.
    private static final long POLY64REV = 0xC96C5795D7870F42L;
    private static final long INITIALCRC = 0xFFFFFFFFFFFFFFFFL;
    private static final long[] sCrcTable = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long part = i;
            for (int j = 0; j < 8; j++) {
                part = (part & 1) != 0 ? (part >>> 1) ^ POLY64REV : part >>> 1;
            }
            sCrcTable[i] = part;
        }
    }

    private Utils() {
    }

    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    /** Throws an AssertionError with the message made from format and args. */
    public static void fail(String format, Object... args) {
        throw new AssertionError(args.length == 0 ? format : String.format(format, args));
    }

    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static String ensureNotNull(String value) {
        return value == null ? "" : value;
    }

    /** The CRC-64 of the bytes, used as a cache key. */
    public static long crc64Long(byte[] buffer) {
        long crc = INITIALCRC;
        for (byte b : buffer) {
            crc = sCrcTable[((int) crc ^ b) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable t) {
            Log.w(TAG, "close fail", t);
        }
    }

    public static void closeSilently(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "fail to close", t);
        }
    }

    /**
     * Waits on the object's monitor (the caller holds it); an interrupt ends the wait early
     * without being thrown.
     */
    public static void waitWithoutInterrupt(Object object) {
        try {
            object.wait();
        } catch (InterruptedException e) {
            Log.w(TAG, "unexpected interrupt: " + object);
        }
    }

    /**
     * Hides names and paths in logs: keeps the first and last character and masks the rest.
     */
    public static String maskDebugInfo(Object info) {
        if (info == null) {
            return null;
        }
        String s = info.toString();
        if (s.length() <= 2) {
            return "**";
        }
        StringBuilder sb = new StringBuilder(s.length());
        sb.append(s.charAt(0));
        for (int i = 1; i < s.length() - 1; i++) {
            sb.append('*');
        }
        return sb.append(s.charAt(s.length() - 1)).toString();
    }
}
