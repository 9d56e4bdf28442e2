/*
 * Decodes images behind content or file Uris for the editor and reads facts about them: a MIME
 * type guessed from the extension, a local path from the _data column, and the EXIF orientation
 * tag. loadOrientedConstrainedBitmap takes an orientation as a parameter, so the value from
 * getMetadataOrientation can be passed to it. It opens the Uri twice through decode, once for the
 * size only and once for subsampled pixels, then scales and turns the result with a single Matrix.
 * Every method is static and keeps no state, and failures are logged and turned into null or
 * ORIENTATION_NORMAL.
 */
package com.syteza.gallery.filtershow.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.syteza.gallery.common.Utils;
import com.syteza.gallery.util.Log;

import java.io.InputStream;

/**
 * Static helpers that decode the editor's images: EXIF orientation, a bitmap turned upright and
 * bounded by a maximum side, the MIME type and the local file path of a Uri.
 */
public final class ImageLoader {
    private static final String LOGTAG = "ImageLoader";

    /**
     * Only static members, so the class is never instantiated.
     */
    private ImageLoader() {
    }

    /**
     * Guesses the MIME type from the Uri's file extension; null when there is none.
     */
    public static String getMimeType(Uri uri) {
        // Works on the Uri's string form, so a content Uri with no extension in its path ends at
        // the null return; an extension such as "JPG" is lower-cased below so that the map lookup
        // matches.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * The file path behind a file Uri, or the _data column of a content Uri; null when unknown.
     */
    public static String getLocalPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path, so no resolver query is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Only the _data column is projected; the provider may return a null cursor or no
            // rows, and both fall through to null.
            cursor = context.getContentResolver().query(uri,
                    new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(LOGTAG, "no local path for " + uri, e);
        } finally {
            // Runs on every path, including the early return of the path at 57.
            Utils.closeSilently(cursor);
        }
        return null;
    }

    /**
     * The EXIF orientation tag (ExifInterface.ORIENTATION_*), ORIENTATION_NORMAL when absent.
     */
    public static int getMetadataOrientation(Context context, Uri uri) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, in which case the default orientation below is
            // used.
            if (is != null) {
                return new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception e) {
            Log.w(LOGTAG, "cannot read orientation of " + uri, e);
        } finally {
            Utils.closeSilently(is);
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Decodes the image turned upright by the given EXIF orientation, with its longer side at most
     * maxSide. originalBounds receives the upright size of the full image. Null when it cannot be
     * decoded.
     */
    public static Bitmap loadOrientedConstrainedBitmap(Uri uri, Context context, int maxSide,
            int orientation, Rect originalBounds) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        int w = options.outWidth;
        int h = options.outHeight;
        // A failed first pass leaves no positive size, so nothing more is attempted.
        if (w <= 0 || h <= 0) {
            return null;
        }
        // These four orientations turn the image by 90 or 270 degrees, so the upright width and
        // height are swapped.
        boolean swap = orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        if (originalBounds != null) {
            originalBounds.set(0, 0, swap ? h : w, swap ? w : h);
        }
        int sample = 1;
        // Doubles the power-of-two sample while halving again would still keep the longer side at
        // or above maxSide. Example: 3000 px with maxSide 1000 gives 3000/2 = 1500, so sample
        // becomes 2; then 3000/4 = 750 stops the loop, and the decode is about 1500 px.
        while (Math.max(w, h) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Brings the longer side down to exactly maxSide but never enlarges; in the example above
        // 1000/1500 gives about 0.667, which yields 1000 px.
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.setScale(scale, scale);
        // Each flip or rotation is post-applied after the scale; createBitmap then shifts the
        // transformed area back to the origin.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            // Transpose is handled as a quarter turn followed by a horizontal mirror; transverse
            // uses the same approach with 270 degrees.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        // The matrix is an identity for normal or unknown orientations with scale 1, so the
        // decoded bitmap is returned without a copy.
        if (matrix.isIdentity()) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        // createBitmap may hand back the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * A fresh stream is opened on each call because a decode consumes the stream; in bounds-only
     * mode the result is null and only options are filled.
     */
    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            Log.w(LOGTAG, "cannot decode " + uri, e);
            return null;
        } finally {
            Utils.closeSilently(is);
        }
    }
}
