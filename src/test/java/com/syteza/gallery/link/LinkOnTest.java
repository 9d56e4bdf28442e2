/*
 * Drives the gallery's time line on a device whose link feature is on and checks three ways a
 * photo can leave it. A pat during selection starts the send screen for a result, and the selected
 * files are queued only after it returns OK. With media opening on the PC switched on, a long
 * press queues a drag task and a tap queues an open task while the album page stays on top. With
 * no PC, a long press starts the platform drag only once the global drag setting is on. Each test
 * launches through twoPhotos, counts the link tasks first and checks only the ones added after.
 */
package com.syteza.gallery.link;

import static com.syteza.gallery.GalleryScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.syteza.gallery.DeviceLink;
import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView;
import com.syteza.host.LinkService;
import com.syteza.lenovoone.ui.LenovoOneSendActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A device with the link feature. All link-on tests live here (see DeviceLink). The feature shadow alone keeps the
 * sandbox of the link-off tests, whose SDK has already decided "off"; instrumenting the SDK's package gives these tests
 * a sandbox (class loader) of their own, with the SDK's static state fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLink.Feature.class, instrumentedPackages = "com.syteza.sdk")
public class LinkOnTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The screen the last twoPhotos call launched, kept so close can pause it; stays null when a
     * test fails before launching.
     */
    private GalleryScreen mScreen;

    /**
     * Writes two 40 by 30 images into a Camera folder and indexes the folder before launching, so
     * the time line opens with a.jpg in slot 0 and b.jpg in slot 1.
     */
    private GalleryScreen twoPhotos() throws Exception {
        File root = tmp.getRoot();
        MediaFiles.image(new File(root, "Camera"), "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(new File(root, "Camera"), "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(root);
        mScreen = GalleryScreen.launch();
        return mScreen;
    }

    @After
    public void close() {
        // The SDK's pat service outlives the test: the page leaves it when paused.
        if (mScreen != null) mScreen.controller.pause();
    }

    @Test
    public void patInSelectionSendsTheSelectedItemsToThePc() throws Exception {
        DeviceLink device = DeviceLink.up("My PC");
        GalleryScreen screen = twoPhotos();
        // Tasks the device already holds; since reads only what is added after this count.
        int before = device.link.getTasks().size();
        screen.activity.findViewById(R.id.right_select_image).performClick();
        screen.activity.findViewById(R.id.action_mode_select_all).performClick();
        // Settles the screen so both selections are in place when the pat arrives.
        screen.settle();

        device.pat.pat();
        shadowOf(Looper.getMainLooper()).idle();

        // The pat must have started the send screen for a result; with no such start this line
        // fails on a null result.
        Intent send = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(LenovoOneSendActivity.class.getName(), send.getComponent().getClassName());
        // Built from the same intent the gallery sent, so the checks below read what the gallery
        // handed over.
        ActivityController<LenovoOneSendActivity> sendScreen =
                Robolectric.buildActivity(LenovoOneSendActivity.class, send).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity sending = sendScreen.get();
        assertEquals("My PC", text(sending, com.syteza.lenovoone.ui.R.id.pcNameTxt));
        assertEquals("Sending 2 files", text(sending, com.syteza.lenovoone.ui.R.id.descriptionTxt));
        // Nothing is queued while the send screen is still showing.
        assertEquals(before, device.link.getTasks().size());

        // The screen closes itself with OK when its animation ends; then the files go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(sending.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sending).getResultCode());
        // Robolectric does not route the result back by itself, so the OK is delivered to the
        // gallery by hand; only after this may the two tasks appear.
        shadowOf(screen.activity).receiveResult(send, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        List<LinkService.Task> sent = since(device, before);
        assertEquals(2, sent.size());
        assertEquals("a.jpg", fileName(sent.get(0).uri));
        assertEquals("b.jpg", fileName(sent.get(1).uri));
        // Action 1 for this send, while the long-press drag below queues action 0.
        assertEquals(1, sent.get(0).options.getInt("action"));
    }

    @Test
    public void longPressDragsToThePcAndATouchFromThePcOpensThere() throws Exception {
        DeviceLink device = DeviceLink.up("My PC");
        GalleryScreen screen = twoPhotos();
        // Turns on opening media files on the PC, the switch LinkSdkTest covers; the tap below
        // depends on it.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "transfer_media_function", 1);
        int before = device.link.getTasks().size();

        // Touches under Robolectric come from device 0: the PC's.
        longPressSlot(screen, 0);
        List<LinkService.Task> sent = since(device, before);
        assertEquals(1, sent.size());
        assertEquals("a.jpg", fileName(sent.get(0).uri));
        assertEquals(0, sent.get(0).options.getInt("action"));

        // Cancels the selection the long press opened, so the tap below runs outside selection
        // mode.
        screen.activity.findViewById(R.id.action_mode_cancel).performClick();
        tapSlot(screen, 0);
        sent = since(device, before);
        assertEquals(2, sent.size());
        assertEquals("a.jpg", fileName(sent.get(1).uri));
        assertEquals(1, sent.get(1).options.getInt("action"));
        // The photo went to the PC, so the gallery stays on the album page instead of opening it
        // here.
        assertTrue(screen.top() instanceof LocalTimeAlbumPage);
    }

    @Test
    public void withoutAPcALongPressStartsTheSystemDrag() throws Exception {
        DeviceLink device = DeviceLink.up(null);
        GalleryScreen screen = twoPhotos();
        // Clears drag data left by anything earlier, so the null check below sees only this test's
        // press.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        int before = device.link.getTasks().size();
        // The system drag is off unless the device's setting turns it on.
        longPressSlot(screen, 0);
        assertNull(ShadowWindowManagerGlobal.getLastDragClipData());
        // Ends the selection the first press opened before trying again.
        screen.activity.findViewById(R.id.action_mode_cancel).performClick();

        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "drag_and_drop_enable", 1);
        longPressSlot(screen, 0);

        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        assertNotNull(clip);
        // The drag carries the content URI of the pressed photo, a.jpg in slot 0.
        assertEquals("a.jpg", fileName(clip.getItemAt(0).getUri()));
        // With no PC, neither press adds a link task.
        assertEquals(before, device.link.getTasks().size());
    }

    /** The slot's centre, where the slot view puts it in the GL root's coordinates. */
    private static Point slot(GalleryScreen screen, int index) throws Exception {
        // Reaches the top page's slot view and root pane by field name, so renaming either field
        // breaks this helper.
        Rect r = ((LocalTimeSlotView) field(screen.top(), "mSlotView"))
                .getSlotRect(index, (GLView) field(screen.top(), "mRootPane"));
        return new Point(r.centerX(), r.centerY());
    }

    /**
     * Package-private so LinkOffTest can press the same spot; the press goes through GalleryScreen
     * at the slot's centre.
     */
    static void longPressSlot(GalleryScreen screen, int index) throws Exception {
        Point p = slot(screen, index);
        screen.longPress(p.x, p.y);
    }

    private static void tapSlot(GalleryScreen screen, int index) throws Exception {
        Point p = slot(screen, index);
        screen.tap(p.x, p.y);
    }

    /**
     * Copies the tasks from index before to the end: with before 3 and 5 tasks it returns tasks 3
     * and 4. The copy keeps later additions out of the returned list, and a before larger than the
     * size throws.
     */
    private static List<LinkService.Task> since(DeviceLink device, int before) {
        List<LinkService.Task> tasks = device.link.getTasks();
        return new ArrayList<>(tasks.subList(before, tasks.size()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The name of the file the media store holds under this content URI. */
    private static String fileName(Uri uri) {
        // Asks only for the file path column; the cursor closes when the method returns.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Fails the test when the URI matches no row in the media store.
            assertTrue(cursor.moveToFirst());
            return new File(cursor.getString(0)).getName();
        }
    }
}
