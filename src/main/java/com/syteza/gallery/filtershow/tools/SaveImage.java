/*
 * Saves the edits held by MasterImage as a new JPEG. saveEditedImage loads the source again,
 * bounded by MAX_SAVE_SIDE, and renders the edits on it at the full-to-preview scale. It then
 * picks a free name with getEditFile and writes the file with writeJpeg, which afterwards copies
 * chosen EXIF tags through copyExif. Finally it waits for the media scanner to register the file.
 * The calling thread blocks for up to two seconds during that wait.
 */
package com.syteza.gallery.filtershow.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.syteza.gallery.common.Utils;
import com.syteza.gallery.filtershow.cache.ImageLoader;
import com.syteza.gallery.filtershow.imageshow.MasterImage;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Writes an edited image as a new JPEG beside its original, keeping the original's EXIF.
 */
public class SaveImage {
    private static final String LOGTAG = "SaveImage";
    /**
     * Passed as the size bound when the full-resolution source is loaded for saving.
     */
    private static final int MAX_SAVE_SIDE = 4096;
    private static final int JPEG_QUALITY = 95;
    /**
     * How long scan waits for the media scanner before falling back to a file Uri.
     */
    private static final long SCAN_TIMEOUT_MS = 2000;
    /**
     * The EXIF tags taken over from the original; size and orientation describe the new pixels.
     */
    private static final String[] KEPT_TAGS = {
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP
    };

    /**
     * A new file beside source (or in Pictures when its folder is unknown), named after it with
     * the current time.
     */
    public static File getEditFile(Context context, Uri source) {
        String path = ImageLoader.getLocalPathFromUri(context, source);
        File dir;
        String base;
        if (path != null) {
            File original = new File(path);
            dir = original.getParentFile();
            base = original.getName();
            // dot > 0 keeps a name that starts with a dot whole: "IMG_1.jpg" gives "IMG_1", while
            // ".hidden" stays ".hidden".
            int dot = base.lastIndexOf('.');
            if (dot > 0) {
                base = base.substring(0, dot);
            }
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            base = "IMG";
        }
        // Gives names such as IMG_1_<yyyyMMdd>_<HHmmss>.jpg, using Locale.US so the digits stay
        // ASCII in every locale.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, base + "_" + stamp + ".jpg");
        // Saves within the same second get _1, _2 and so on. The name is only free when checked;
        // nothing reserves it.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + stamp + "_" + i + ".jpg");
        }
        return file;
    }

    /**
     * Applies MasterImage's edits to the full image, saves it with getEditFile and has it scanned.
     * Returns its Uri (content Uri once scanned, else a file Uri), or null when it failed.
     */
    public static Uri saveEditedImage(Context context) {
        MasterImage master = MasterImage.getImage();
        Uri source = master.getUri();
        Bitmap preview = master.getOriginalBitmap();
        if (source == null || preview == null) {
            return null;
        }
        // copyExif later writes ORIENTATION_NORMAL, so this orientation has to be taken into
        // account while loading the pixels.
        int orientation = ImageLoader.getMetadataOrientation(context, source);
        Bitmap full = ImageLoader.loadOrientedConstrainedBitmap(source, context, MAX_SAVE_SIDE,
                orientation, new Rect());
        if (full == null) {
            return null;
        }
        // The scale is full width over preview width: a 1000-pixel-wide preview and a
        // 4000-pixel-wide full image give 4.
        Bitmap edited = master.render(full, (float) full.getWidth() / preview.getWidth());
        File file = getEditFile(context, source);
        if (!writeJpeg(context, source, edited, file)) {
            return null;
        }
        return scan(context, file);
    }

    private static boolean writeJpeg(Context context, Uri source, Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            // A false from compress counts as failure; the finally block still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                return false;
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "cannot write " + file, e);
            return false;
        } finally {
            Utils.closeSilently(out);
        }
        // EXIF is added only after the stream is closed, because ExifInterface rewrites the
        // finished file. A failure there is only logged, and the save still succeeds.
        copyExif(context, source, file);
        return true;
    }

    private static void copyExif(Context context, Uri source, File file) {
        InputStream is = null;
        try {
            ExifInterface target = new ExifInterface(file.getAbsolutePath());
            is = context.getContentResolver().openInputStream(source);
            if (is != null) {
                ExifInterface original = new ExifInterface(is);
                // Only the KEPT_TAGS the original actually has are copied; the rest stay unset on
                // the new file.
                for (String tag : KEPT_TAGS) {
                    String value = original.getAttribute(tag);
                    if (value != null) {
                        target.setAttribute(tag, value);
                    }
                }
            }
            // Orientation is set to normal for the new pixels whatever the original said, and
            // DATETIME becomes the save time.
            target.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            target.setAttribute(ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
            // Nothing is written until saveAttributes. An exception before it leaves the JPEG
            // without the copied tags.
            target.saveAttributes();
        } catch (Exception e) {
            Log.w(LOGTAG, "EXIF not copied to " + file, e);
        } finally {
            Utils.closeSilently(is);
        }
    }

    private static Uri scan(Context context, File file) {
        // The one-slot array and the latch let the scanner's callback hand its Uri back to this
        // waiting thread.
        final Uri[] scanned = new Uri[1];
        final CountDownLatch done = new CountDownLatch(1);
        MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()},
                new String[] {"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        scanned[0] = uri;
                        done.countDown();
                    }
                });
        try {
            // Returns when the callback arrives or the timeout passes, whichever comes first. An
            // interrupt sets the flag again for the caller and leaves the result unset.
            done.await(SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A timeout, an interrupt or a null Uri from the scanner all fall back to the file's own
        // Uri.
        return scanned[0] != null ? scanned[0] : Uri.fromFile(file);
    }
}
