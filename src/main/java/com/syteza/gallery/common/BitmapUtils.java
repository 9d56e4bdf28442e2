package com.syteza.gallery.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.webkit.MimeTypeMap;

import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool.JobContext;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Scaling, cropping, rotation and compression of bitmaps, plus a few file type checks.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    private static final int DEFAULT_JPEG_QUALITY = 90;
    private static final int MUXER_BUFFER_SIZE = 1024 * 1024;

    private BitmapUtils() {
    }

    /**
     * The largest power of 2 that, used as inSampleSize, still gives a bitmap at least as large as
     * the scale asks for.
     */
    public static int computeSampleSizeLarger(float scale) {
        int initialSize = (int) Math.floor(1f / scale);
        if (initialSize <= 1) {
            return 1;
        }
        return Integer.highestOneBit(initialSize);
    }

    private static Bitmap.Config getConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        return config != null ? config : Bitmap.Config.ARGB_8888;
    }

    public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle) {
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap target = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                getConfig(bitmap));
        Canvas canvas = new Canvas(target);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    /** Scales the bitmap down so that its longer side is at most maxLength. */
    public static Bitmap resizeDownBySideLength(Bitmap bitmap, int maxLength, boolean recycle) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        float scale = Math.min((float) maxLength / srcWidth, (float) maxLength / srcHeight);
        if (scale >= 1.0f) {
            return bitmap;
        }
        return resizeBitmapByScale(bitmap, scale, recycle);
    }

    /** Scales the bitmap to cover a size x size square and crops the centre of it. */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        return resizeAndCropCenter(bitmap, size, size, recycle);
    }

    /** Scales the bitmap to cover width x height and crops the centre of it. */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int width, int height,
            boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == width && h == height) {
            return bitmap;
        }
        float scale = Math.max((float) width / w, (float) height / h);
        return cropScaled(bitmap, width, height, scale, w * scale / 2f, h * scale / 2f, recycle);
    }

    /**
     * Scales the bitmap to cover a size x size square and crops around the centre of the face,
     * kept inside the picture.
     */
    public static Bitmap resizeAndFaceCropCenter(Bitmap bitmap, int size, Rect face,
            boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = (float) size / Math.min(w, h);
        return cropScaled(bitmap, size, size, scale, face.exactCenterX() * scale,
                face.exactCenterY() * scale, recycle);
    }

    /**
     * Draws the bitmap scaled by scale into a width x height bitmap so that the scaled point
     * (centerX, centerY) lands in the middle, moved as needed to keep the picture filling it.
     */
    private static Bitmap cropScaled(Bitmap bitmap, int width, int height, float scale,
            float centerX, float centerY, boolean recycle) {
        float scaledW = bitmap.getWidth() * scale;
        float scaledH = bitmap.getHeight() * scale;
        float left = clamp(centerX - width / 2f, 0, scaledW - width);
        float top = clamp(centerY - height / 2f, 0, scaledH - height);
        Bitmap target = Bitmap.createBitmap(width, height, getConfig(bitmap));
        Canvas canvas = new Canvas(target);
        canvas.translate(-left, -top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    private static float clamp(float x, float min, float max) {
        return x < min ? min : (x > max ? Math.max(min, max) : x);
    }

    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean recycle) {
        if (source == null || rotation % 360 == 0) {
            return source;
        }
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                m, true);
        if (recycle && bitmap != source) {
            source.recycle();
        }
        return bitmap;
    }

    /** A copy of the bitmap with its corners rounded off (transparent). */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float radius = Math.min(w, h) / 16f;
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * The cover of a burst of shots: the picture, a little smaller, over a second card that peeks
     * out at its lower right. The bitmap is shown turned by rotation, so the offset is turned
     * back by it here.
     */
    public static Bitmap createContinuesCover(Bitmap bitmap, int rotation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int inset = Math.max(2, Math.min(w, h) / 12);
        int r = ((rotation % 360) + 360) % 360;
        // Screen offset (+inset, +inset) turned back by the display rotation.
        int dx = (r == 0 || r == 90) ? inset : -inset;
        int dy = (r == 0 || r == 270) ? inset : -inset;
        Rect front = new Rect(0, 0, w - inset, h - inset);
        front.offset(dx > 0 ? 0 : inset, dy > 0 ? 0 : inset);
        Rect back = new Rect(front);
        back.offset(dx, dy);

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setAlpha(128);
        canvas.drawBitmap(bitmap, null, back, paint);
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, null, front, paint);
        return output;
    }

    /** The box around the first face found in the bitmap, or null. */
    public static Rect getFaceRect(Bitmap bitmap) {
        // The detector wants an RGB_565 bitmap of even width.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap rgb = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        new Canvas(rgb).drawBitmap(bitmap, 0, 0, null);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int found = new FaceDetector(width, height, 1).findFaces(rgb, faces);
        rgb.recycle();
        if (found < 1 || faces[0] == null) {
            return null;
        }
        PointF mid = new PointF();
        faces[0].getMidPoint(mid);
        float d = faces[0].eyesDistance();
        Rect rect = new Rect((int) (mid.x - d), (int) (mid.y - d), (int) (mid.x + d),
                (int) (mid.y + d * 1.5f));
        rect.intersect(0, 0, bitmap.getWidth(), height);
        return rect;
    }

    public static byte[] compressToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
        bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_JPEG_QUALITY, baos);
        return baos.toByteArray();
    }

    public static boolean isSupportedByRegionDecoder(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        mimeType = mimeType.toLowerCase();
        return mimeType.startsWith("image/")
                && (!mimeType.equals("image/gif") && !mimeType.endsWith("bmp"));
    }

    /**
     * The MIME type read from the file's header, or else guessed from its extension; null if
     * neither tells.
     */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outMimeType != null) {
            return options.outMimeType;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                path.substring(dot + 1).toLowerCase());
    }

    public static boolean isImageType(String path) {
        String mimeType = getMimeType(path);
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static void closeSilently(Closeable c) {
        Utils.closeSilently(c);
    }

    private static int getVideoRotation(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String rotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation != null ? Integer.parseInt(rotation) : 0;
        } catch (RuntimeException e) {
            Log.w(TAG, "no rotation for " + path, e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "release retriever", e);
            }
        }
    }

    /**
     * Copies the part of the video between startMs and endMs into dst without re-encoding; the
     * audio and the video tracks are kept as asked. It stops early when the job is cancelled.
     */
    public static void genVideoUsingMuxer(String srcPath, String dstPath, long startMs,
            long endMs, boolean useAudio, boolean useVideo, JobContext jc) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            int trackCount = extractor.getTrackCount();
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] indexMap = new int[trackCount];
            int bufferSize = -1;
            for (int i = 0; i < trackCount; i++) {
                indexMap[i] = -1;
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                boolean selected = (mime != null)
                        && ((useAudio && mime.startsWith("audio/"))
                        || (useVideo && mime.startsWith("video/")));
                if (selected) {
                    extractor.selectTrack(i);
                    indexMap[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize,
                                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (bufferSize < 0) {
                bufferSize = MUXER_BUFFER_SIZE;
            }
            muxer.setOrientationHint(getVideoRotation(srcPath));
            if (startMs > 0) {
                extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            muxer.start();
            while (jc == null || !jc.isCancelled()) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                info.presentationTimeUs = extractor.getSampleTime();
                if (endMs > 0 && info.presentationTimeUs > endMs * 1000) {
                    break;
                }
                info.flags = extractor.getSampleFlags();
                int trackIndex = extractor.getSampleTrackIndex();
                muxer.writeSampleData(indexMap[trackIndex], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } catch (IllegalStateException e) {
            // The muxer could not be started or stopped (e.g. no sample was written).
            Log.w(TAG, "muxer failed for " + dstPath, e);
            throw new IOException(e);
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
