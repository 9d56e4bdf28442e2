package com.syteza.gallery.util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the photo-sphere (GPano) XMP properties at the head of an image to tell whether it is a
 * panorama and whether it covers the full 360 degrees.
 */
public class LightCycleHelper {
    private static final String TAG = "LightCycleHelper";
    // The XMP packet of a JPEG sits in an APP1 segment near the start of the file.
    private static final int HEAD_BYTES = 64 * 1024;

    public static class PanoramaMetadata {
        public final boolean mUsePanoramaViewer;
        public final boolean mIsPanorama360;

        public PanoramaMetadata(boolean usePanoramaViewer, boolean isPanorama360) {
            mUsePanoramaViewer = usePanoramaViewer;
            mIsPanorama360 = isPanorama360;
        }
    }

    public static final PanoramaMetadata NOT_PANORAMA = new PanoramaMetadata(false, false);

    private LightCycleHelper() {
    }

    public static PanoramaMetadata getPanoramaMetadata(Context context, Uri uri) {
        String head;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                return NOT_PANORAMA;
            }
            byte[] buffer = new byte[HEAD_BYTES];
            int total = 0;
            int n;
            while (total < buffer.length && (n = is.read(buffer, total, buffer.length - total)) > 0) {
                total += n;
            }
            head = new String(buffer, 0, total, StandardCharsets.ISO_8859_1);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot read " + uri, e);
            return NOT_PANORAMA;
        }
        String projection = getProperty(head, "ProjectionType");
        if (!"equirectangular".equalsIgnoreCase(projection)) {
            return NOT_PANORAMA;
        }
        String useViewer = getProperty(head, "UsePanoramaViewer");
        boolean usePanoramaViewer = useViewer == null || Boolean.parseBoolean(useViewer);
        String fullWidth = getProperty(head, "FullPanoWidthPixels");
        String croppedWidth = getProperty(head, "CroppedAreaImageWidthPixels");
        boolean is360 = fullWidth != null && fullWidth.equals(croppedWidth);
        return new PanoramaMetadata(usePanoramaViewer, is360);
    }

    /** The value of GPano:name, written either as an attribute or as an element. */
    private static String getProperty(String xmp, String name) {
        Matcher m = Pattern.compile("GPano:" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(xmp);
        if (m.find()) {
            return m.group(1).trim();
        }
        m = Pattern.compile("<GPano:" + name + ">([^<]*)</GPano:" + name + ">").matcher(xmp);
        return m.find() ? m.group(1).trim() : null;
    }
}
