package com.syteza.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.syteza.gallery.data.GroupBucketHelper;

import com.syteza.host.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Test data: real image files in folders, indexed into the device's media store stand-in. */
public final class MediaFiles {
    public static final long DAY = 24L * 60 * 60 * 1000;

    private MediaFiles() {
    }

    /** Writes a width x height image of one colour, taken daysAgo days before now. */
    public static File image(File folder, String name, int width, int height, int rgb, int daysAgo)
            throws IOException {
        folder.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(folder, name);
        ImageIO.write(image, name.endsWith(".png") ? "png" : name.endsWith(".gif") ? "gif" : "jpg",
                file);
        file.setLastModified(System.currentTimeMillis() - daysAgo * DAY);
        return file;
    }

    /**
     * Puts an XMP packet (an APP1 segment, as cameras write their metadata) at the head of a JPEG
     * file, keeping its date.
     */
    public static File xmp(File jpeg, String xmp) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(jpeg.toPath());
        byte[] packet = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes(
                java.nio.charset.StandardCharsets.UTF_8);
        long date = jpeg.lastModified();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(bytes, 0, 2);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((packet.length + 2) >> 8),
                (byte) (packet.length + 2)});
        out.write(packet);
        out.write(bytes, 2, bytes.length - 2);
        java.nio.file.Files.write(jpeg.toPath(), out.toByteArray());
        jpeg.setLastModified(date);
        return jpeg;
    }

    /** Writes a width x height image, its left half of one colour and its right half of another. */
    public static File halves(File folder, String name, int width, int height, int leftRgb,
            int rightRgb, int daysAgo) throws IOException {
        File file = image(folder, name, width, height, leftRgb, daysAgo);
        BufferedImage image = ImageIO.read(file);
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rightRgb);
            }
        }
        long date = file.lastModified();
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
        file.setLastModified(date);
        return file;
    }

    /** Writes EXIF tags into a JPEG as its camera would (tag names and values, in pairs), keeping its date. */
    public static File exif(File jpeg, String... tagsAndValues) throws IOException {
        long date = jpeg.lastModified();
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
            exif.setAttribute(tagsAndValues[i], tagsAndValues[i + 1]);
        }
        exif.saveAttributes();
        jpeg.setLastModified(date);
        return jpeg;
    }

    /**
     * Writes a small video file (its bytes are one sample of its single video track) and gives the
     * host's media readers what a real MP4 would: the metadata (duration in ms, size, rotation),
     * a grey frame every 100 ms for the retriever, and the track for the extractor.
     */
    public static File video(File folder, String name, int width, int height, long durationMs,
            int rotation, int daysAgo) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        byte[] sample = new byte[1024];
        for (int i = 0; i < sample.length; i++) {
            sample[i] = (byte) i;
        }
        java.nio.file.Files.write(file.toPath(), sample);
        file.setLastModified(System.currentTimeMillis() - daysAgo * DAY);
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        for (long ms = 0; ms <= durationMs; ms += 100) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xff808080);
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, frame);
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        ShadowMediaExtractor.addTrack(source, format, sample);
        return file;
    }

    /**
     * Records a video as the camera does for one of its modes (the gallery's media type): in the
     * camera's video group, which keeps the type in the gallery's shadow table.
     */
    public static void cameraMode(File video, int mediaType) {
        GroupBucketHelper.addToVideoGroup(RuntimeEnvironment.getApplication().getContentResolver(),
                video.getAbsolutePath(), mediaType);
    }

    /** Registers the media store stand-in and indexes the folder's files into it. */
    public static void index(File root) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.scanFolder(RuntimeEnvironment.getApplication().getContentResolver(), root);
    }

    /**
     * The device's media scanner (for @Config(shadows = ...)): the app's scan requests index the
     * files into the media store stand-in, then the listener hears of each.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = MediaStoreProvider.scanFile(context.getContentResolver(), new File(path));
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }
}
