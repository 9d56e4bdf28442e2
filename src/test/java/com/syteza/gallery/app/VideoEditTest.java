/*
 * Drives the video editors end to end from the gallery's time line: a long-press on a slot, Edit
 * from the menu, then trimming or best-frame saving, checking the files, media-store rows, toasts
 * and results each editor leaves. Videos are written and indexed by MediaFiles; cameraMode 6 leads
 * to NormalVideoTrimActivity and 11 to Best4KVideoSelectActivity, as the first two tests assert.
 * The static helpers below are shared with VideoEditRulesTest: they synthesize touches, search
 * dialogs for their option list, and pump Robolectric's paused main looper until background work
 * has posted back.
 */
package com.syteza.gallery.app;

import static com.syteza.gallery.GalleryScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView;
import com.syteza.gallery.ui.videoedit.OperationBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaFiles.Scanner.class)
public class VideoEditTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editOnALongPressedVideoTrimsItIntoANewFileBesideIt() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        File video = MediaFiles.video(camera, "VID_1.mp4", 320, 240, 10000, 0, 0);
        MediaFiles.cameraMode(video, 6);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();

        Intent edit = editFromMenu(screen, 0);
        assertEquals(NormalVideoTrimActivity.class.getName(), edit.getComponent().getClassName());
        NormalVideoTrimActivity trim = Robolectric.buildActivity(NormalVideoTrimActivity.class, edit)
                .setup().get();
        idle();
        OperationBar bar = trim.findViewById(R.id.controller_view);
        // Dragging the end handle to the middle of the bar cuts the 10 s video to roughly its
        // first half.
        drag(bar, endHandle(bar), bar.getWidth() / 2);
        trim.findViewById(R.id.done_container).performClick();
        // Entry 1 saves beside the original instead of replacing it; the new file's name then
        // follows the VID_yyyyMMdd_HHmmss pattern checked below.
        pick(ShadowDialog.getLatestDialog(), 1);
        waitUntil(trim::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        File saved = new File(dataOf(shadowOf(trim).getResultIntent().getData()));
        assertEquals(camera, saved.getParentFile());
        assertNotEquals(video, saved);
        assertTrue(saved.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(saved.length() > 0);
        assertTrue(video.exists());
        assertEquals(trim.getString(R.string.save_video_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOnAShotVideoPicksItsBestFrameAndSavesItBesideIt() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        shotVideoAndDecoder(camera, "VID_2.mp4");
        GalleryScreen screen = GalleryScreen.launch();

        Intent edit = editFromMenu(screen, 0);
        assertEquals(Best4KVideoSelectActivity.class.getName(), edit.getComponent().getClassName());
        Best4KVideoSelectActivity best = Robolectric.buildActivity(Best4KVideoSelectActivity.class, edit)
                .setup().get();
        View save = best.findViewById(R.id.save_text_container);
        // waitUntil keeps the main looper running so background results can post back and enable
        // Save before it is clicked.
        waitUntil(save::isEnabled);
        save.performClick();
        waitUntil(() -> best.getString(R.string.save_best_selected_video_successful)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Back finishes the activity with the result read next, a RESULT_OK whose data URI
        // resolves to the saved picture.
        best.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(best).getResultCode());
        File picture = new File(dataOf(shadowOf(best).getResultIntent().getData()));
        assertEquals(camera, picture.getParentFile());
        assertTrue(picture.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(picture.length() > 0);
    }

    @Test
    public void doneOnAShotVideoSavesTheTrimmedRangeAsANewVideo() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        File video = MediaFiles.video(camera, "VID_3.mp4", 64, 48, 2000, 0, 0);
        MediaFiles.cameraMode(video, 11);
        MediaFiles.index(tmp.getRoot());
        // best frames found on an earlier visit, four a second (names in microseconds)
        File cache = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "4kcache/VID_3");
        cache.mkdirs();
        // Writes eight 150 KB files named 0, 250000 and so on up to 1750000, one per quarter
        // second of the 2 s video.
        for (int time = 0; time < 2000000; time += 250000) {
            java.nio.file.Files.write(new File(cache, "" + time).toPath(), new byte[150 * 1024]);
        }
        GalleryScreen screen = GalleryScreen.launch();
        Best4KVideoSelectActivity best = Robolectric.buildActivity(Best4KVideoSelectActivity.class,
                editFromMenu(screen, 0)).setup().get();
        waitUntil(best.findViewById(R.id.save_text_container)::isEnabled);
        // the device's player has opened the video
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        // Calls the editor's own prepared listener with a player prepared on the 2000 ms media
        // info registered above, so the editor learns the duration.
        shadowOf((VideoView) field(best, "mVideoPlayer")).getOnPreparedListener().onPrepared(player);

        OperationBar bar = best.findViewById(R.id.controller_view);
        drag(bar, endHandle(bar), bar.getWidth() / 2); // keeps the first 1.4 s
        assertEquals("00:01", ((TextView) best.findViewById(R.id.left_time_text)).getText().toString());
        View done = best.findViewById(R.id.done_container);
        assertTrue(done.isEnabled());
        done.performClick();
        pick(ShadowDialog.getLatestDialog(), 1);
        waitUntil(best::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(best).getResultCode());
        File saved = new File(dataOf(shadowOf(best).getResultIntent().getData()));
        assertEquals(camera, saved.getParentFile());
        assertTrue(saved.length() > 0);
        assertTrue(video.exists());
        // the new video's best frames are those of the kept range
        String name = saved.getName().substring(0, saved.getName().lastIndexOf('.'));
        int[] frames = java.util.Arrays.stream(new File(cache.getParentFile(), name).list())
                .mapToInt(Integer::parseInt).sorted().toArray();
        // Six entries, from 0 through 1250000, are the cached times inside the kept range; 1500000
        // and later are not carried over.
        assertEquals("[0, 250000, 500000, 750000, 1000000, 1250000]", java.util.Arrays.toString(frames));
    }

    @Test
    public void aBestFrameSavedInTheSameSecondAsACameraPictureLeavesThatPictureAlone() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        shotVideoAndDecoder(camera, "VID_4.mp4");
        GalleryScreen screen = GalleryScreen.launch();
        Best4KVideoSelectActivity best = Robolectric.buildActivity(Best4KVideoSelectActivity.class,
                editFromMenu(screen, 0)).setup().get();
        View save = best.findViewById(R.id.save_text_container);
        waitUntil(save::isEnabled);
        // pictures the camera took in the seconds the save runs in
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss");
        long now = System.currentTimeMillis();
        for (int s = 0; s < 10; s++) {
            File shot = new File(camera, "IMG_" + format.format(new java.util.Date(now + s * 1000L)) + ".jpg");
            java.nio.file.Files.write(shot.toPath(), new byte[] {1, 2, 3});
        }
        save.performClick();
        waitUntil(() -> best.getString(R.string.save_best_selected_video_successful)
                .equals(ShadowToast.getTextOfLatestToast()));
        best.onBackPressed();

        File picture = new File(dataOf(shadowOf(best).getResultIntent().getData()));
        // The saved picture instead takes a _1 suffix, and every camera file still has its 3
        // bytes, so none was overwritten.
        assertTrue(picture.getName().matches("IMG_\\d{8}_\\d{6}_1\\.jpg"));
        assertTrue(picture.length() > 3);
        for (File shot : camera.listFiles((dir, name) -> name.matches("IMG_\\d{8}_\\d{6}\\.jpg"))) {
            assertEquals(3, shot.length());
        }
    }

    /**
     * A 1 s video the camera shot in its best-frame mode, indexed, and the device's decoder: a sample gives one NV12
     * frame of stripes, the end of stream none.
     */
    private void shotVideoAndDecoder(File camera, String name) throws Exception {
        // A 64×48 NV12 frame takes 64*48*3/2 = 4608 bytes, 3072 of luma and 1536 of interleaved
        // chroma, which is the output buffer size given to the codec config; 4096 is its input
        // buffer size.
        File video = MediaFiles.video(camera, name, 64, 48, 1000, 0, 0);
        MediaFiles.cameraMode(video, 11);
        MediaFiles.index(tmp.getRoot());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 64 * 48 * 3 / 2,
                (in, out) -> {
                    // An empty input buffer is the end of stream and leaves the output empty.
                    // Otherwise each output byte is (position % 8) * 32, so 0, 32 and so on up to
                    // 224, repeating every 8 bytes.
                    if (!in.hasRemaining()) return;
                    while (out.hasRemaining()) out.put((byte) ((out.position() % 8) * 32));
                }));
    }

    /** Long-presses the slot, picks Edit (the first entry) and gives the editor intent started for result. */
    static Intent editFromMenu(GalleryScreen screen, int slot) throws Exception {
        // Reads the time line's slot view and root pane by reflection; the slot rectangle is
        // computed relative to the root pane and copied, and the long-press lands at its centre.
        LocalTimeSlotView slots = (LocalTimeSlotView) field(screen.top(), "mSlotView");
        Rect r = new Rect(slots.getSlotRect(slot, (GLView) field(screen.top(), "mRootPane")));
        screen.longPress(r.centerX(), r.centerY());
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu is the latest dialog, and its first list item must be the Edit string before it
        // is picked.
        assertEquals(screen.activity.getString(R.string.edit),
                findList(menu.getWindow().getDecorView()).getAdapter().getItem(0));
        pick(menu, 0);
        ShadowActivity.IntentForResult started = shadowOf(screen.activity).getNextStartedActivityForResult();
        // 4 is the request code the time line starts editors with; the returned intent is what
        // each test builds its editor from.
        assertEquals(4, started.requestCode);
        return started.intent;
    }

    /** Taps an entry of a dialog's option list. */
    static void pick(Dialog dialog, int index) {
        // performItemClick with a null view and id 0 runs the list's item-click listener for that
        // position, as a tap would.
        findList(dialog.getWindow().getDecorView()).performItemClick(null, index, 0);
    }

    /**
     * Searches the view tree depth-first and returns the first ListView met, or null if the tree
     * holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static int endHandle(OperationBar bar) throws Exception {
        Object region = field(bar, "mTrimBarRegion");
        // barEndLeft is held as a boxed Long, then unboxed and narrowed to int. The 2 px offset
        // puts the touch just inside the end handle rather than on its edge.
        return (int) (long) (Long) field(region, "barEndLeft") + 2;
    }

    /** A finger drag on the bar's handle row from x to x. */
    static void drag(OperationBar bar, int fromX, int toX) throws Exception {
        // The touch row is the vertical middle of the handle band: TRIM_BAR_TOP plus half of
        // TRIM_BAR_HEIGHT.
        int y = (Integer) field(bar, "TRIM_BAR_TOP") + (Integer) field(bar, "TRIM_BAR_HEIGHT") / 2;
        long t = SystemClock.uptimeMillis();
        touch(bar, MotionEvent.ACTION_DOWN, fromX, y, t);
        // Ten moves 20 ms apart step an integer fraction of the way each time; for example, from
        // 100 to 50 they land at 95, 90 and so on down to 50, so the last move already reaches toX
        // before the up at 220 ms.
        for (int i = 1; i <= 10; i++) {
            touch(bar, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, t + i * 20);
        }
        touch(bar, MotionEvent.ACTION_UP, toX, y, t + 220);
        idle();
    }

    private static void touch(View view, int action, int x, int y, long time) {
        // Down time and event time are equal and metaState is 0; recycle returns the event to the
        // pool once dispatch has returned.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void idle() {
        // Runs every task on the paused main looper that is due now, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (workers post back), at most 5 s. */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is real wall-clock time. Each round, idleFor advances the looper clock by
        // 50 ms so delayed posts fire, and the 10 ms sleep gives worker threads real time; the
        // final assert fails the test if the condition never held.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String dataOf(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Fails unless the URI resolves to a row; the DATA column gives the file's path.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

}
