/*
 * Checks the rules of the two video editors and of the best-frame picker against real files in a
 * temporary folder: which edits enable Done, what each save option does to the original and to its
 * media-store row, how PhotoSmartSelect keeps the sharpest frame per window, and how cached best
 * frames are read back. Each test writes and indexes a video with MediaFiles, then opens an editor
 * through open, which builds the intent from the video's media-store id as found by videoId.
 * Dialog picks, drags and waits come from VideoEditTest's static helpers.
 */
package com.syteza.gallery.app;

import static com.syteza.gallery.GalleryScreen.field;
import static com.syteza.gallery.app.VideoEditTest.dataOf;
import static com.syteza.gallery.app.VideoEditTest.drag;
import static com.syteza.gallery.app.VideoEditTest.endHandle;
import static com.syteza.gallery.app.VideoEditTest.idle;
import static com.syteza.gallery.app.VideoEditTest.pick;
import static com.syteza.gallery.app.VideoEditTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.data.LocalVideo;
import com.syteza.gallery.ui.videoedit.OperationBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaFiles.Scanner.class)
public class VideoEditRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theHandlesSetTheKeptLengthAndReplaceDeletesTheOriginal() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        File video = MediaFiles.video(camera, "VID_1.mp4", 320, 240, 10000, 0, 0);
        MediaFiles.index(tmp.getRoot());
        NormalVideoTrimActivity trim = open(NormalVideoTrimActivity.class, video);
        View done = trim.findViewById(R.id.done_container);
        // With no trim or filter applied yet, Done starts disabled, and clicking it opens no save
        // dialog.
        assertFalse(done.isEnabled());
        done.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // a quarter of the track off each end keeps the middle half: 5 of 10 seconds
        OperationBar bar = trim.findViewById(R.id.controller_view);
        int handle = (Integer) field(bar, "TRIM_BAR_WIDTH");
        // Two handle widths are taken off the bar before dividing; for example, a 1000 px bar with
        // 40 px handles gives (1000 - 80) / 4 = 230 px per quarter.
        int quarter = (bar.getWidth() - 2 * handle) / 4;
        // The start drag begins at the middle of the left handle. The end drag starts two pixels
        // inside the end handle through endHandle and moves left by the same amount.
        drag(bar, handle / 2, handle / 2 + quarter);
        drag(bar, endHandle(bar), endHandle(bar) - quarter);
        assertEquals("00:05", ((TextView) trim.findViewById(R.id.left_time_text)).getText().toString());
        assertTrue(done.isEnabled());

        done.performClick();
        // Entry 0 of the save dialog is pinned down by the assertions below: the result points at
        // a new file, the original is deleted and its media-store row is gone, so videoId returns
        // -1.
        pick(ShadowDialog.getLatestDialog(), 0);
        waitUntil(trim::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        File saved = new File(dataOf(shadowOf(trim).getResultIntent().getData()));
        assertTrue(saved.isFile());
        assertFalse(video.exists());
        assertEquals(-1, videoId(video));
    }

    @Test
    public void aFilterAloneIsEnoughToSaveAndNoneTakesItBack() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        File video = MediaFiles.video(camera, "VID_1.mp4", 320, 240, 4000, 0, 0);
        MediaFiles.index(tmp.getRoot());
        NormalVideoTrimActivity trim = open(NormalVideoTrimActivity.class, video);
        // filte_action opens the filter list; idle lets the RecyclerView lay out its children
        // before they are clicked.
        trim.findViewById(R.id.filte_action).performClick();
        idle();
        RecyclerView filters = trim.findViewById(R.id.videofilter_rcl);
        View done = trim.findViewById(R.id.done_container);

        // Child 1 is a filter that alone enables Done; child 0 takes it back, so Done returns to
        // disabled.
        filters.getChildAt(1).performClick();
        idle();
        assertTrue(done.isEnabled());
        filters.getChildAt(0).performClick();
        idle();
        assertFalse(done.isEnabled());

        filters.getChildAt(2).performClick();
        idle();
        done.performClick();
        // Entry 1 saves a new file in the same Camera folder and leaves the original in place.
        pick(ShadowDialog.getLatestDialog(), 1);
        waitUntil(trim::isFinishing);
        File saved = new File(dataOf(shadowOf(trim).getResultIntent().getData()));
        assertEquals(camera, saved.getParentFile());
        assertTrue(video.exists());
    }

    @Test
    public void theSharpestFrameOfAWindowWinsAndANewWindowStartsAfresh() {
        int w = 16;
        int h = 16;
        // The frames are 16×16. flat is all zeros, sharp alternates 0 and 255 byte by byte, and
        // soft alternates 0 and 40, so sharp has by far the strongest pixel-to-pixel contrast.
        byte[] flat = new byte[w * h];
        byte[] sharp = new byte[w * h];
        byte[] soft = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            sharp[i] = (byte) ((i % 2) * 255);
            soft[i] = (byte) ((i % 2) * 40);
        }
        PhotoSmartSelect select = new PhotoSmartSelect("x.mp4", null, 0,
                RuntimeEnvironment.getApplication());
        select.doStart();
        // The call with true as its fourth argument opens the first window at time 0. The null
        // frame at 99999 leaves the chosen best in place, and the sharp frame at 33333 beats both
        // the flat and the soft one.
        select.processFrame(w, h, flat, 0, true, false);
        select.processFrame(w, h, sharp, 33333, false, false);
        select.processFrame(w, h, soft, 66666, false, false);
        select.processFrame(w, h, null, 99999, false, false);
        // assertSame proves the very array passed in is kept as the best, not another array with
        // equal contents.
        assertSame(sharp, select.mBestData);
        assertEquals(33333, select.mBestFrameTime);

        // A true fourth argument at 300000 resets the window, so the soft frame wins even though
        // it is less sharp than the earlier best.
        select.processFrame(w, h, soft, 300000, true, false);
        assertSame(soft, select.mBestData);
        assertEquals(300000, select.mBestFrameTime);
    }

    @Test
    public void cachedBestFramesComeBackOnceEachInTimeOrder() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        File video = MediaFiles.video(camera, "VID_3.mp4", 64, 48, 1000, 0, 0);
        MediaFiles.index(tmp.getRoot());
        // Cached frames live under the external cache dir in 4kcache, in a folder named after the
        // video without its extension, with each file named by a frame time in microseconds.
        File cache = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "4kcache/VID_3");
        cache.mkdirs();
        byte[] bytes = new byte[150 * 1024];
        new Random(1).nextBytes(bytes);
        // The files are written out of order to show that the activity sorts them; four files must
        // give exactly four entries.
        for (String time : new String[] {"500000", "0", "750000", "250000"}) {
            Files.write(new File(cache, time).toPath(), bytes);
        }

        Best4KVideoSelectActivity best = open(Best4KVideoSelectActivity.class, video);
        // waitUntil keeps the main looper running until Save enables, giving the loader time to
        // fill times before it is read.
        waitUntil(() -> best.findViewById(R.id.save_text_container).isEnabled());
        assertEquals(Arrays.asList(0, 250000, 500000, 750000), field(best, "times"));
    }

    /** The editor with the extras the time line's Edit puts (LocalTimeAlbumPage.launchPhotoEditor). */
    private static <T extends Activity> T open(Class<T> editor, File video) {
        // The media-item-path extra is LocalVideo's item path with the video's media-store id as
        // child; SECURE_CAMERA_EXTRA and NEED_SCREEN_BRIGHT are false and video_roatedegress is 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra(GalleryActivity.SECURE_CAMERA_EXTRA, false)
                .putExtra(GalleryActivity.NEED_SCREEN_BRIGHT, false)
                .putExtra("video_roatedegress", 0)
                .putExtra("media-item-path", LocalVideo.ITEM_PATH.getChild(videoId(video)).toString());
        // setup() takes the activity through create, start and resume; idle then runs what it
        // posted to the main looper.
        T activity = Robolectric.buildActivity(editor, intent).setup().get();
        idle();
        return activity;
    }

    private static int videoId(File video) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[] {video.getAbsolutePath()}, null)) {
            // -1 means no row has that DATA path, which the replace test relies on after the
            // original is deleted.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
