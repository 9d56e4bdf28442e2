/*
 * Robolectric tests of the screen that lists the shots of one burst group in the bin. Each test
 * writes trash-database rows for a named group through GalleryUtils.insertTrashDb and creates real
 * files for only some of them. It then opens LenovoTrashContinousListActivity with the group name
 * in a bundle, taps delete or recover, and checks the title, the table's row count, the files and
 * the dialogs. settle has to run after every step that starts background work, so the results are
 * posted back before the asserts read them.
 */
package com.syteza.gallery.trash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.GalleryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrashBurstTest {

    /**
     * Counts every row of the trash table, with no filter by group, so the count covers all groups
     * the test inserted.
     */
    private static int rows() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                GalleryContract.TrashFiles.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Ten rounds of a 100 ms main-looper idle plus a 20 ms real sleep give worker threads
     * wall-clock time and then run whatever they posted to the main thread. An interrupt sets the
     * flag again instead of being lost.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void burstGroupShowsItsShotsAndIsDeletedForGood() throws Exception {
        File folder = new File(GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH, "burst1");
        long now = System.currentTimeMillis();
        // All three rows share the group name "burst1" and the same time, so they form one group
        // of three before loading.
        for (String name : new String[] {"s1.jpg", "s2.jpg", "s3.jpg"}) {
            GalleryUtils.insertTrashDb(RuntimeEnvironment.getApplication(), "/sdcard/DCIM/Camera/" + name,
                    name, now, true, "burst1", 40, 30, 0);
        }
        // Files exist for only two of the three rows, under the bin directory's "burst1" folder,
        // so the activity must notice that s3 has no file.
        File s1 = MediaFiles.image(folder, "s1.jpg", 40, 30, 0xff0000, 0);
        File s2 = MediaFiles.image(folder, "s2.jpg", 40, 30, 0x00ff00, 0);
        // s3's file is gone: its row is dropped on load.

        Bundle bundle = new Bundle();
        // The activity reads the group name from this key, inside the bundle passed as the
        // "trash_bundle" extra.
        bundle.putString("trash_continuous_name", "burst1");
        LenovoTrashContinousListActivity activity = Robolectric.buildActivity(
                LenovoTrashContinousListActivity.class,
                new Intent().putExtra("trash_bundle", bundle)).setup().get();
        settle();

        TextView title = activity.getActionBar().getCustomView().findViewById(R.id.title);
        // "1/2" means the first of two shots: three rows minus s3, whose file is missing.
        assertEquals("1/2", title.getText().toString());
        // Two rows left shows the missing shot's row was deleted from the table, not just hidden
        // from the list.
        assertEquals(2, rows());

        activity.findViewById(R.id.delete).performClick();
        // The positive button of the confirmation dialog carries out the deletion; nothing is
        // removed by the first click alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(s1.exists());
        assertFalse(s2.exists());
        assertEquals(0, rows());
        // Once every shot of the group is gone, the screen closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoringAGroupWhoseShotsAreGoneEndsItsProgressDialog() throws Exception {
        // Only a row is written, with no file, so the group has no shot left once it loads.
        GalleryUtils.insertTrashDb(RuntimeEnvironment.getApplication(), "/sdcard/DCIM/Camera/g1.jpg",
                "g1.jpg", System.currentTimeMillis(), true, "burst2", 40, 30, 0);
        Bundle bundle = new Bundle();
        bundle.putString("trash_continuous_name", "burst2");
        LenovoTrashContinousListActivity activity = Robolectric.buildActivity(
                LenovoTrashContinousListActivity.class,
                new Intent().putExtra("trash_bundle", bundle)).setup().get();
        settle();

        activity.findViewById(R.id.recover).performClick();
        settle();
        // The latest dialog, the progress dialog started by recover, must have been dismissed even
        // though there was nothing to restore.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
