/*
 * Checks the viewers the photo page hands items to and the page's screen-rotation behaviour, with
 * Robolectric's native graphics mode so images really decode. gPano builds the XMP panorama
 * description attached to test JPEGs, openAndTap opens a file's photo page from a VIEW intent and
 * taps it, and panorama starts the panorama viewer and pumps the main looper until it loads or
 * toasts. The rotation tests share the accelerometer field: photoPageWithSensor creates and
 * registers it with auto-rotate off, tilt feeds readings for given device angles, and the
 * assertions read the requested orientation and the rotation icon's visibility.
 */
package com.syteza.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.google.vr.sdk.widgets.common.FullScreenDialog;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.util.LightCycleHelper;
import com.syteza.gallery.util.LightCycleHelper.PanoramaMetadata;
import com.syteza.host.MediaStoreProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The viewers the photo page hands items to (the GIF player, the panorama viewer) and its
 * rotation presenter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewersTest {
    /**
     * This is the action of the intent the photo page starts for a panorama; the strip and junk
     * cases reuse it to start the viewer directly.
     */
    private static final String PANORAMA_VIEW = "com.syteza.gallery.PANORAMA_PHOTO_VIEW";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String gPano(String projection, String useViewer, int fullWidth,
            int croppedWidth) {
        // A null useViewer leaves out UsePanoramaViewer entirely, which the metadata test shows is
        // read the same as True.
        return "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF><rdf:Description"
                + " xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:ProjectionType=\"" + projection + "\""
                + (useViewer == null ? "" : " GPano:UsePanoramaViewer=\"" + useViewer + "\"")
                + " GPano:FullPanoWidthPixels=\"" + fullWidth + "\""
                + " GPano:CroppedAreaImageWidthPixels=\"" + croppedWidth + "\"/>"
                + "</rdf:RDF></x:xmpmeta>";
    }

    /** Opens the file's photo page through a VIEW intent and taps the photo. */
    private static GalleryScreen openAndTap(File file, String type) {
        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), type));
        // A VIEW intent for a single file lands on SinglePhotoPage; tapping the centre is what
        // hands the item to a viewer.
        assertEquals(SinglePhotoPage.class, screen.top().getClass());
        screen.tap(screen.width() / 2f, screen.height() / 2f);
        return screen;
    }

    /** Runs the main looper until the panorama viewer's loader has handed its image over. */
    private static PanoramaPhotoActivity panorama(Intent intent) throws InterruptedException {
        ActivityController<PanoramaPhotoActivity> controller =
                Robolectric.buildActivity(PanoramaPhotoActivity.class, intent).setup();
        // At most 100 rounds of 20 ms, about 2 s. The loop stops early on a load or on any toast,
        // so an unreadable file returns quickly with loadImageSuccessful still false.
        for (int i = 0; i < 100 && !controller.get().loadImageSuccessful
                && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    @Test
    public void aGifTapOpensTheGifPlayerWhichWithoutItsNativeDecoderToastsAndFinishes()
            throws Exception {
        File gif = MediaFiles.image(new File(tmp.getRoot(), "Pics"), "a.gif", 40, 30, 0xff0000, 0);
        MediaFiles.index(tmp.getRoot());
        // The content URI from scanFile carries the id that the GIF player's data URI must match.
        long id = ContentUris.parseId(MediaStoreProvider.scanFile(
                context().getContentResolver(), gif));

        Intent play = shadowOf(openAndTap(gif, "image/gif").activity).getNextStartedActivity();
        assertNotNull(play);
        assertEquals(GifPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                play.getData());

        // android-gif-drawable decodes in native code, which doesn't load on a JVM.
        GifPlayerActivity player = Robolectric.buildActivity(GifPlayerActivity.class, play)
                .setup().get();
        // The decoder cannot run, so the player shows gif_error and finishes itself during setup.
        assertEquals(context().getString(R.string.gif_error), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void theGifPlayerWithoutAUriOrFromTheCameraToastsAndFinishes() throws Exception {
        GifPlayerActivity player = Robolectric.buildActivity(GifPlayerActivity.class,
                new Intent(context(), GifPlayerActivity.class)).setup().get();
        assertEquals(context().getString(R.string.gif_error), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        // Clears the first start's toast so the next assertion sees the second activity's toast,
        // not the old one.
        ShadowToast.reset();
        File gif = MediaFiles.image(tmp.getRoot(), "b.gif", 40, 30, 0x00ff00, 0);
        player = Robolectric.buildActivity(GifPlayerActivity.class,
                new Intent(context(), GifPlayerActivity.class).setData(Uri.fromFile(gif))
                        .putExtra(GifPlayerActivity.M_FROM_CAMERA, true)).setup().get();
        assertEquals(context().getString(R.string.gif_error), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPanoramaTapOpensThePanoramaViewerWhichLoadsItFullScreen() throws Exception {
        File pano = MediaFiles.xmp(MediaFiles.image(new File(tmp.getRoot(), "Pics"), "p.jpg",
                200, 100, 0x3366cc, 0), gPano("equirectangular", "True", 200, 200));
        MediaFiles.index(tmp.getRoot());

        Intent view = shadowOf(openAndTap(pano, "image/jpeg").activity).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(PANORAMA_VIEW, view.getAction());
        assertEquals(PanoramaPhotoActivity.class.getName(), view.getComponent().getClassName());
        // The file URI travels to the viewer as the inputFile extra.
        assertEquals(Uri.fromFile(pano), view.getParcelableExtra("inputFile"));

        PanoramaPhotoActivity viewer = panorama(view);
        assertTrue(viewer.loadImageSuccessful);
        // The loaded panorama is shown in the VR library's FullScreenDialog, which is still
        // showing while the viewer keeps running.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FullScreenDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void thePanoramaViewerTurnsATallStripAndToastsAnUnreadableFile() throws Exception {
        // A 100×4100 grey strip is opened directly with inputType 2, without going through the
        // photo page.
        File strip = MediaFiles.image(tmp.getRoot(), "strip.jpg", 100, 4100, 0x808080, 0);
        PanoramaPhotoActivity viewer = panorama(new Intent(PANORAMA_VIEW)
                .putExtra("inputFile", Uri.fromFile(strip)).putExtra("inputType", 2));
        assertTrue(viewer.loadImageSuccessful);
        View bar = ShadowDialog.getLatestDialog().findViewById(R.id.panora_bar);
        assertNotNull("the rotation bar joins the full-screen dialog", bar);
        View rotate = bar.findViewById(R.id.pano_bnt_rotation);
        assertTrue(rotate.isEnabled());
        // The flag is cleared by hand so the poll below ends only on the reload the rotate click
        // starts.
        viewer.loadImageSuccessful = false;
        rotate.performClick();
        for (int i = 0; i < 100 && !viewer.loadImageSuccessful; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("turned the other way and loaded again", viewer.loadImageSuccessful);
        // After rotating, panoOptions still carries inputType 2 from the starting intent.
        assertEquals("the caller's input type", 2,
                GalleryScreen.<VrPanoramaView.Options>field(viewer, "panoOptions").inputType);

        File junk = tmp.newFile("junk.jpg");
        // Four bytes that form no image make the loader fail, and the viewer toasts the message
        // below.
        Files.write(junk.toPath(), new byte[] {1, 2, 3, 4});
        viewer = panorama(new Intent(PANORAMA_VIEW).putExtra("inputFile", Uri.fromFile(junk)));
        assertFalse(viewer.loadImageSuccessful);
        assertEquals("Error loading image: Invalid bitmap", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panoramaMetadataNeedsTheEquirectangularProjectionAndTellsFullCircles()
            throws Exception {
        // full omits UsePanoramaViewer and has equal full and cropped widths. part uses the
        // element form, also has no UsePanoramaViewer, and is cropped to 3000 of 4000 px.
        File full = MediaFiles.xmp(MediaFiles.image(tmp.getRoot(), "full.jpg", 40, 20, 0, 0),
                gPano("equirectangular", null, 4000, 4000));
        File part = MediaFiles.xmp(MediaFiles.image(tmp.getRoot(), "part.jpg", 40, 20, 0, 0),
                "<rdf:Description><GPano:ProjectionType>equirectangular</GPano:ProjectionType>"
                        + "<GPano:FullPanoWidthPixels>4000</GPano:FullPanoWidthPixels>"
                        + "<GPano:CroppedAreaImageWidthPixels>3000"
                        + "</GPano:CroppedAreaImageWidthPixels></rdf:Description>");
        File off = MediaFiles.xmp(MediaFiles.image(tmp.getRoot(), "off.jpg", 40, 20, 0, 0),
                gPano("equirectangular", "False", 4000, 4000));
        File cyl = MediaFiles.xmp(MediaFiles.image(tmp.getRoot(), "cyl.jpg", 40, 20, 0, 0),
                gPano("cylindrical", "True", 4000, 4000));
        File plain = MediaFiles.image(tmp.getRoot(), "plain.jpg", 40, 20, 0, 0);

        // With UsePanoramaViewer missing, both full and part go to the viewer; only full's equal
        // widths make it a full 360 circle.
        PanoramaMetadata m = LightCycleHelper.getPanoramaMetadata(context(), Uri.fromFile(full));
        assertTrue(m.mUsePanoramaViewer);
        assertTrue(m.mIsPanorama360);
        m = LightCycleHelper.getPanoramaMetadata(context(), Uri.fromFile(part));
        assertTrue("element form", m.mUsePanoramaViewer);
        assertFalse("cropped", m.mIsPanorama360);
        // An explicit False, a cylindrical projection, a plain JPEG with no XMP and a missing file
        // each give no viewer; the missing file still yields a metadata object rather than null.
        assertFalse(LightCycleHelper.getPanoramaMetadata(context(), Uri.fromFile(off))
                .mUsePanoramaViewer);
        assertFalse(LightCycleHelper.getPanoramaMetadata(context(), Uri.fromFile(cyl))
                .mUsePanoramaViewer);
        assertFalse(LightCycleHelper.getPanoramaMetadata(context(), Uri.fromFile(plain))
                .mUsePanoramaViewer);
        assertFalse(LightCycleHelper.getPanoramaMetadata(context(),
                Uri.fromFile(new File(tmp.getRoot(), "gone.jpg"))).mUsePanoramaViewer);

        // The photo page opens no viewer for a photo the metadata doesn't send there.
        MediaFiles.index(tmp.getRoot());
        // Tapping off starts no activity, matching its mUsePanoramaViewer of false.
        assertNull(shadowOf(openAndTap(off, "image/jpeg").activity).getNextStartedActivity());
    }

    /** The accelerometer's reading of a device turned clockwise by degrees, held upright. */
    private Sensor accelerometer;

    /** Sends an accelerometer reading for the device turned by degrees and lets the page react. */
    private void tilt(int degrees) throws InterruptedException {
        // Readings closer than 100 ms to the last one are dropped.
        Thread.sleep(120);
        // Traced: 0 degrees gives x ≈ 0 and y = 9.8, gravity straight down the upright device; 90
        // gives x = -9.8 and y ≈ 0; at 300 the angle is -210°, giving x ≈ 8.49 and y = 4.9.
        double angle = Math.toRadians(90 - degrees);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[] {(float) (-9.8 * Math.cos(angle)),
                        (float) (9.8 * Math.sin(angle)), 0f})
                .build());
        // Idling lets the page act on the reading before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A photo's page on a device with an accelerometer and the system's auto-rotate off. */
    private GalleryScreen photoPageWithSensor() throws Exception {
        File photo = MediaFiles.image(new File(tmp.getRoot(), "Pics"), "a.jpg", 40, 30, 0, 0);
        MediaFiles.index(tmp.getRoot());
        // ACCELEROMETER_ROTATION 0 turns the system's auto-rotate off, the setting under which the
        // rotation icon is offered.
        Settings.System.putInt(context().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        // The shadow sensor is kept in the field so tilt can address it, and it is added to the
        // sensor manager before the page starts.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        return GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(photo), "image/jpeg"));
    }

    @Test
    public void turningThePhotoPageShowsTheRotationIconWhichLetsTheScreenFollow()
            throws Exception {
        GalleryScreen screen = photoPageWithSensor();
        View icon = screen.activity.findViewById(R.id.rotationIcon);

        // An upright reading at 0 followed by one at 300 shows the icon, while the page itself
        // stays portrait until the icon is clicked.
        tilt(0);
        tilt(300);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals("locked while the switch is off", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                screen.activity.getRequestedOrientation());
        // Clicking the icon switches following on, and the page requests landscape for the last
        // reading.
        icon.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                screen.activity.getRequestedOrientation());

        // Leaving the page switches it off (the switch is shared by all pages).
        screen.controller.pause();
        // Pausing the controller hides the icon again.
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void switchedOnWhileLyingFlatTheScreenStandsUpWithTheDevice() throws Exception {
        GalleryScreen screen = photoPageWithSensor();
        View icon = screen.activity.findViewById(R.id.rotationIcon);
        tilt(0);
        tilt(300);
        // laid flat on a table: no angle can be read
        Thread.sleep(120);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();

        // Switching on after the flat reading requests reverse portrait; the next upright reading
        // at 0 brings it back to portrait.
        icon.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                screen.activity.getRequestedOrientation());
        tilt(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                screen.activity.getRequestedOrientation());
    }

    @Test
    public void theRotationPresenterPicksTheScreenOrientationByAngleOrFollowsTheSystem()
            throws Exception {
        GalleryScreen screen = photoPageWithSensor();
        View icon = screen.activity.findViewById(R.id.rotationIcon);

        // After readings at 10 then 60 the icon shows, and a click requests reverse landscape.
        tilt(10);
        tilt(60);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                screen.activity.getRequestedOrientation());
        // Each pair is a tilt angle and the orientation the page must request after it while
        // following is on.
        int[][] angles = {
                {200, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {320, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {250, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {40, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
        };
        for (int[] angle : angles) {
            tilt(angle[0]);
            assertEquals("at " + angle[0], angle[1], screen.activity.getRequestedOrientation());
        }

        // Switched off: back to portrait and no icon until the next landscape reading.
        icon.performClick();
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                screen.activity.getRequestedOrientation());

        // With the system's auto-rotate on, the photo page follows the sensor, without the icon.
        Settings.System.putInt(context().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        // 270 here yields SENSOR rather than a fixed orientation, and the icon stays hidden.
        tilt(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR,
                screen.activity.getRequestedOrientation());
        assertEquals(View.GONE, icon.getVisibility());
    }
}
