/*
 * Reads a depth photo's depth map and settings from its XMP metadata. Parser.parse loads the whole
 * file from the Uri into memory. readXmp then walks the JPEG segment headers and joins the text of
 * the main and extended XMP packets. property finds each GDepth value with a regex, and
 * decodeBase64 turns the data values into bytes. The parser keeps the JPEG bytes, so
 * decodeOriginImage can decode the photo later without opening the Uri again.
 */
package com.syteza.gallery.filtershow.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.syteza.gallery.common.Utils;
import com.syteza.gallery.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The depth data of a depth photo, kept in the JPEG's XMP metadata (GDepth properties).
 */
public class GDepth {
    private static final String TAG = "GDepth";
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";
    private static final String XMP_EXTENSION_HEADER = "http://ns.adobe.com/xmp/extension/\0";
    /**
     * The extension header is followed by a 32 byte GUID, the full length and the chunk offset.
     */
    private static final int XMP_EXTENSION_PREFIX = XMP_EXTENSION_HEADER.length() + 32 + 4 + 4;
    private static final int MAX_BLUR_LEVEL = 6;
    private static final int DEFAULT_BLUR_LEVEL = 3;

    /**
     * Reads GDepth:Data (the base64 depth map, needed for valid()), and the optional
     * GDepth:Otp (base64 calibration data), GDepth:BlurLevel (0..6) and GDepth:VendorType.
     */
    public static class Parser {
        private byte[] mJpeg;
        private byte[] mDisparity;
        private byte[] mOtp;
        /**
         * Stays at 3 when BlurLevel is missing or is not a number.
         */
        private int mBlurLevel = DEFAULT_BLUR_LEVEL;
        /**
         * Stays 0 when VendorType is missing or is not a number.
         */
        private int mVendorType;

        public boolean parse(Context context, Uri uri) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(uri);
                if (is == null) {
                    return false;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream; a read of 0 bytes also ends the loop.
                while ((n = is.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                mJpeg = out.toByteArray();
            } catch (Exception e) {
                Log.w(TAG, "cannot read " + uri, e);
                return false;
            } finally {
                Utils.closeSilently(is);
            }
            // Lookups run on the joined text, so a property is found whether it sits in the main
            // packet or in an extension chunk.
            String xmp = readXmp(mJpeg);
            mDisparity = decodeBase64(property(xmp, "Data"));
            mOtp = decodeBase64(property(xmp, "Otp"));
            String level = property(xmp, "BlurLevel");
            String vendor = property(xmp, "VendorType");
            try {
                if (level != null) {
                    // Clamped into 0..6: "9" gives 6 and "-2" gives 0; surrounding spaces are
                    // trimmed first.
                    mBlurLevel = Math.max(0, Math.min(MAX_BLUR_LEVEL, Integer.parseInt(level.trim())));
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad depth property", e);
            }
            try {
                if (vendor != null) {
                    mVendorType = Integer.parseInt(vendor.trim());
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad depth property", e);
            }
            // Success depends only on the depth map; missing Otp, BlurLevel or VendorType still
            // returns true.
            return valid();
        }

        public boolean valid() {
            return mDisparity != null;
        }

        public byte[] getDisparity() {
            return mDisparity;
        }

        public byte[] getOtp() {
            return mOtp;
        }

        public int getBlurLevel() {
            return mBlurLevel;
        }

        public int getVendorType() {
            return mVendorType;
        }

        /**
         * The photo itself; null when it wasn't read.
         */
        public Bitmap decodeOriginImage() {
            return mJpeg == null ? null : BitmapFactory.decodeByteArray(mJpeg, 0, mJpeg.length);
        }
    }

    /**
     * The XMP text of the JPEG's APP1 segments, the main packet followed by the extension chunks.
     */
    private static String readXmp(byte[] jpeg) {
        StringBuilder xmp = new StringBuilder();
        // Skips the 2-byte start-of-image marker. Each segment then starts with 0xFF, a marker
        // byte and a 2-byte big-endian length that counts itself but not the marker.
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            // Stops at start-of-scan or end-of-image, because entropy-coded data follows with no
            // segment headers to walk.
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            int start = pos + 4;
            // The length includes its own two bytes, hence pos + 2 + length, clamped to the array
            // for a truncated file. Example: a segment at pos 2 with length 16 has its payload
            // from 6 to 20, and the next segment starts at 20.
            int end = Math.min(jpeg.length, pos + 2 + length);
            if (marker == 0xE1 && end > start) {
                // ISO-8859-1 maps each byte to exactly one char, so the header test compares raw
                // bytes whatever the payload holds.
                String segment = new String(jpeg, start, end - start, StandardCharsets.ISO_8859_1);
                if (segment.startsWith(XMP_HEADER)) {
                    xmp.append(new String(jpeg, start + XMP_HEADER.length(),
                            end - start - XMP_HEADER.length(), StandardCharsets.UTF_8));
                } else if (segment.startsWith(XMP_EXTENSION_HEADER) && end - start > XMP_EXTENSION_PREFIX) {
                    xmp.append(new String(jpeg, start + XMP_EXTENSION_PREFIX,
                            end - start - XMP_EXTENSION_PREFIX, StandardCharsets.UTF_8));
                }
            }
            // Always advances by at least 2, and the loop ends once fewer than 4 bytes remain.
            pos += 2 + length;
        }
        return xmp.toString();
    }

    /**
     * A GDepth property, written as an attribute or as an element.
     */
    private static String property(String xmp, String name) {
        // Attribute form first, e.g. GDepth:BlurLevel="3". The name goes into the pattern
        // unquoted, so callers pass plain names only.
        Matcher m = Pattern.compile("GDepth:" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(xmp);
        if (m.find()) {
            return m.group(1);
        }
        // Element form, e.g. <GDepth:BlurLevel>3</GDepth:BlurLevel>. Only the first match counts,
        // and the attribute form wins when both are present.
        m = Pattern.compile("<GDepth:" + name + ">([^<]*)</GDepth:" + name + ">").matcher(xmp);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] decodeBase64(String value) {
        // A missing or empty value gives null, which for Data makes valid() false.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // Text that cannot be decoded is logged and treated like a missing value.
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "bad base64 depth data", e);
            return null;
        }
    }
}
