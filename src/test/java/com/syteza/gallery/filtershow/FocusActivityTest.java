/*
 * Drives the depth editor, FocusActivity, under Robolectric with native graphics. The first test
 * writes a JPEG with depth XMP into DCIM/Camera and indexes and scans it into the media store. It
 * opens the editor on that URI, moves the blur slider, taps a new focus point and saves, then
 * checks the result intent, the toast, the new file beside the original and its pixels. The second
 * test opens a file that does not exist and expects a toast, a finished activity and no uncaught
 * exceptions. JpegEncoder stands in for YuvImage.compressToJpeg so the save can write a JPEG, and
 * await drains the main looper while background loading and saving run.
 */
package com.syteza.gallery.filtershow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The depth editor: open a depth photo, move its focus and blur, save a copy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MediaFiles.Scanner.class, FocusActivityTest.JpegEncoder.class})
public class FocusActivityTest {
    /**
     * The device's YUV to JPEG encoder (for @Config(shadows = ...)), which is native code that
     * Robolectric lacks: encodes the NV21 image's full frame.
     */
    @Implements(YuvImage.class)
    public static class JpegEncoder {
        /**
         * Robolectric injects the YuvImage being shadowed here, so the implementation can read
         * that image's size and bytes.
         */
        @RealObject
        private YuvImage mImage;

        /**
         * Returns what ImageIO.write returns, which is false when no JPEG writer is available.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream)
                throws IOException {
            int width = mImage.getWidth();
            int height = mImage.getHeight();
            byte[] nv21 = mImage.getYuvData();
            BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // NV21 keeps a full Y plane of width*height bytes, then one interleaved V,U
                    // pair per 2x2 block; for 64x48 and pixel (5,3) the pair starts at 3072 + 1*64
                    // + 2*2 = 3140.
                    int uv = width * height + (y / 2) * width + (x / 2) * 2;
                    // & 0xff turns the signed byte into 0..255; luma is offset by 16 and both
                    // chroma values are centred on 128.
                    int c = (nv21[y * width + x] & 0xff) - 16;
                    int v = (nv21[uv] & 0xff) - 128;
                    int u = (nv21[uv + 1] & 0xff) - 128;
                    // BT.601 coefficients scaled by 256, with +128 rounding before the shift; luma
                    // 235 with neutral chroma gives c = 219 and (298*219 + 128) >> 8 = 255.
                    int r = clamp((298 * c + 409 * v + 128) >> 8);
                    int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * c + 516 * u + 128) >> 8);
                    rgb.setRGB(x, y, (r << 16) | (g << 8) | b);
                }
            }
            return ImageIO.write(rgb, "jpg", stream);
        }

        /**
         * The scaled sums can fall below 0 or above 255, so each channel is clamped before packing
         * into the RGB int.
         */
        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // Polls up to 150 times, sleeping 20 ms and then running what background work posted to the
    // main looper. That allows about three seconds, after which the final assert fails the test.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aDepthPhotoOpensWithItsBlurLevelAndSavesAnUnchangedCopyBesideIt() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // A 64x48 image of one colour, with XMP giving a blur level of 2 and depth data.
        File photo = MediaFiles.xmp(MediaFiles.image(camera, "d.jpg", 64, 48, 0x4080c0, 0),
                "<rdf:Description xmlns:GDepth=\"http://ns.google.com/photos/1.0/depthmap/\""
                        + " GDepth:BlurLevel=\"2\" GDepth:Data=\"AAECAwQFBgc=\"/>");
        MediaFiles.index(camera);
        // Scanning returns the content URI the editor is opened with, the same kind the photo page
        // hands over.
        Uri uri = MediaStoreProvider.scanFile(context().getContentResolver(), photo);

        // The intent that the photo page's Edit sends for a depth photo
        // (GalleryUtils.startDepthEditor).
        FocusActivity editor = Robolectric.buildActivity(FocusActivity.class,
                new Intent(context(), FocusActivity.class).setData(uri)).setup().get();
        View bar = editor.findViewById(R.id.seekbarContainer);
        // The slider container appears only once the depth data has been read, so the asserts wait
        // for it.
        await(() -> bar.getVisibility() == View.VISIBLE);
        SeekBar slider = editor.findViewById(R.id.primarySeekBar);
        TextView level = editor.findViewById(R.id.blur_level);
        // Slider and label both start at the BlurLevel written in the XMP.
        assertEquals(2, slider.getProgress());
        assertEquals("2", level.getText().toString());

        slider.setProgress(5);
        // The listener's onStopTrackingTouch is called by hand, as at the end of a drag; the label
        // is checked only after it has run.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals("5", level.getText().toString());
        View image = editor.findViewById(R.id.imageshow_duca);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap, a third across and halfway down
        // the image view, which moves the focus.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, image.getWidth() / 3f,
                    image.getHeight() / 2f, 0);
            image.dispatchTouchEvent(event);
            event.recycle();
        }

        editor.findViewById(R.id.saveEdit).performClick();
        // Saving runs off the main thread, so the test waits until the editor finishes before
        // reading its result.
        await(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri saved = shadowOf(editor).getResultIntent().getData();
        assertNotNull(saved);
        assertEquals(context().getString(R.string.save_best_selected_video_successful),
                ShadowToast.getTextOfLatestToast());
        // Exactly one file other than d.jpg must be in the folder: the copy, saved beside the
        // original.
        File[] copies = camera.listFiles((dir, name) -> !name.equals("d.jpg"));
        assertEquals(1, copies.length);
        // Removing the id leaves the external images collection, so the result is a media store
        // item; scanning the copy must give that same URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentUris.removeId(saved));
        assertEquals(saved, MediaStoreProvider.scanFile(context().getContentResolver(),
                copies[0]));
        Bitmap copy = BitmapFactory.decodeFile(copies[0].getPath());
        assertEquals(64, copy.getWidth());
        assertEquals(48, copy.getHeight());
        // The centre pixel must stay within 8 of the source's 0x40, 0x80 and 0xc0 per channel,
        // allowing for the JPEG round trip.
        int pixel = copy.getPixel(32, 24);
        assertEquals(0x40, (pixel >> 16) & 0xff, 8);
        assertEquals(0x80, (pixel >> 8) & 0xff, 8);
        assertEquals(0xc0, pixel & 0xff, 8);
    }

    @Test
    public void aPhotoThatCannotBeReadToastsAndEndsWithoutACrash() throws Exception {
        // Uncaught exceptions from any thread are collected instead of ending the run; the old
        // handler is put back in finally so later tests are unaffected.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A file URI in the cache dir that is never created, so loading fails.
            Uri gone = Uri.fromFile(new File(context().getCacheDir(), "gone.jpg"));
            FocusActivity editor = Robolectric.buildActivity(FocusActivity.class,
                    new Intent(context(), FocusActivity.class).setData(gone)).setup().get();
            await(editor::isFinishing);
            assertEquals("not depth Image", ShadowToast.getTextOfLatestToast());
            // The depth data is parsed after the load, on the same executor: it finds none, so
            // the slider stays hidden.
            CountDownLatch parsed = new CountDownLatch(1);
            // The serial executor runs one task at a time in order, so once this marker runs, the
            // depth parse queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(parsed::countDown);
            await(() -> parsed.getCount() == 0);
            // Lets the parse's result, posted to the main thread, run before the slider's
            // visibility is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.INVISIBLE,
                    editor.findViewById(R.id.seekbarContainer).getVisibility());
            // An empty list means no thread threw during load, parse or finish.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
