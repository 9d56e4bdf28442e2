/*
 * Robolectric tests of the bin screens. Each test writes small images under a temporary folder,
 * indexes them and marks some as trashed with an expiry time through the media store. It then
 * opens LenovoTrashListActivity and checks the grid's day badges, restore, permanent delete, the
 * detail pager, the entry from the albums tab and the merge with a cloud bin. badges and cell read
 * the RecyclerView's laid-out children, while trashedRows and onTimeLine query the media store.
 * Screens run under ActivityController, so a test can stop the list while a detail screen covers
 * it and resume it afterwards.
 */
package com.syteza.gallery.trash;

import static com.syteza.gallery.GalleryScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.cloudservice.lpcs.ILPCSManager;
import com.syteza.gallery.app.ActivityState;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudHost;
import com.syteza.gallery.app.AlbumSetPage;
import com.syteza.gallery.ui.AlbumSetSlotRenderer;
import com.syteza.gallery.ui.AlbumSetSlotView;
import com.syteza.host.MediaStoreProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrashListTest {
    /**
     * A new folder for each test holds the images, so files from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Indexes the file and moves it to the bin as the app's delete does; expires in days. */
    private static Uri trash(File file, Integer daysLeft) {
        // Indexes the file first, so that there is a row to mark as trashed; the returned uri
        // addresses that row.
        Uri uri = MediaStoreProvider.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_TRASHED, 1);
        if (daysLeft != null) {
            // DATE_EXPIRES is in seconds. Example: daysLeft 1 gives now + 86400 − 60, a minute
            // short of a whole day, and daysLeft −1 gives now − 86460, a time already past.
            // Multiplying by 24L does the arithmetic in long.
            values.put(MediaStore.MediaColumns.DATE_EXPIRES,
                    System.currentTimeMillis() / 1000 + daysLeft * 24L * 60 * 60 - 60);
        }
        // With a null daysLeft only IS_TRASHED is written, so the row has no expiry time.
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, values, null, null);
        return uri;
    }

    /**
     * The intent names the activity explicitly; setup runs create, start and resume, and settle
     * waits for the list to finish loading.
     */
    private static LenovoTrashListActivity open() {
        LenovoTrashListActivity activity = Robolectric.buildActivity(LenovoTrashListActivity.class,
                new Intent().setClass(RuntimeEnvironment.getApplication(), LenovoTrashListActivity.class))
                .setup().get();
        settle();
        return activity;
    }

    /**
     * Twenty rounds of a 50 ms looper idle plus a 20 ms real sleep, so the load on other threads
     * can finish and post back to the main thread.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The "N day(s)" badges of the grid's cells, in order. */
    private static List<String> badges(LenovoTrashListActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.content);
        List<String> texts = new ArrayList<>();
        // A hidden grid counts as no badges, which is what the empty-bin checks expect.
        if (grid.getVisibility() != View.VISIBLE) return texts;
        // Only the cells the RecyclerView has laid out as children are read, in on-screen order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.left_date)).getText().toString());
        }
        return texts;
    }

    private static int trashedRows() {
        Bundle args = new Bundle();
        // MATCH_ONLY restricts the query to trashed rows, which a plain media-store query leaves
        // out.
        args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), null, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void listShowsTrashedItemsWithDaysLeftAndPurgesExpiredOnes() throws Exception {
        File dir = new File(tmp.getRoot(), "Camera");
        File kept = MediaFiles.image(dir, "a.jpg", 40, 30, 0xff0000, 0);
        File soon = MediaFiles.image(dir, "b.jpg", 40, 30, 0x00ff00, 0);
        File expired = MediaFiles.image(dir, "c.jpg", 40, 30, 0x0000ff, 0);
        // d.jpg is indexed but never trashed, so it must not show up in the bin.
        MediaFiles.image(dir, "d.jpg", 40, 30, 0xffffff, 0);
        MediaFiles.index(tmp.getRoot());
        trash(kept, 30);
        trash(soon, 1);
        trash(expired, -1);

        LenovoTrashListActivity activity = open();

        List<String> badges = badges(activity);
        // Exactly two badges: the expired c.jpg is dropped and d.jpg was never listed.
        assertEquals(2, badges.size());
        assertTrue(badges.toString(), badges.contains("30 days"));
        assertTrue(badges.toString(), badges.contains("1 day"));
        // The expired item is deleted for good on load: row and file.
        assertFalse(expired.exists());
        // Only the two live items stay trashed, which shows the expired row was removed from the
        // media store as well as from disk.
        assertEquals(2, trashedRows());
    }

    /** The grid cell whose badge reads the text. */
    private static View cell(LenovoTrashListActivity activity, String badge) {
        RecyclerView grid = activity.findViewById(R.id.content);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (badge.equals(((TextView) cell.findViewById(R.id.left_date)).getText().toString())) {
                // Returns the cell's item_layout, the view that takes the taps and long presses,
                // not the cell's root.
                return cell.findViewById(R.id.item_layout);
            }
        }
        // The failure message lists the badges that are present, so a wrong day count shows up in
        // the test output.
        throw new AssertionError("no cell " + badge + " in " + badges(activity));
    }

    private static boolean onTimeLine(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + "=?",
                new String[] {file.getAbsolutePath()}, null)) {
            // True when exactly one image row has this path; the restore checks use it to see the
            // file listed among images again.
            return c.getCount() == 1;
        }
    }

    @Test
    public void selectedItemsAreRestoredOrDeletedForGood() throws Exception {
        File dir = new File(tmp.getRoot(), "Camera");
        File back = MediaFiles.image(dir, "a.jpg", 40, 30, 0xff0000, 0);
        File gone = MediaFiles.image(dir, "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(tmp.getRoot());
        trash(back, 20);
        trash(gone, 10);
        LenovoTrashListActivity activity = open();

        // Long press selects; restore needs no confirmation and says so.
        cell(activity, "20 days").performLongClick();
        // The long press enters selection mode with this cell selected, and the settle lets that
        // take effect before recover is tapped.
        settle();
        activity.findViewById(R.id.recover).performClick();
        settle();
        assertEquals("Restored", ShadowToast.getTextOfLatestToast());
        assertTrue(onTimeLine(back));
        // Only the item that is still trashed keeps a cell.
        assertEquals(Arrays.asList("10 days"), badges(activity));

        // Delete asks first; cancel keeps the item, confirm removes row and file.
        cell(activity, "10 days").performLongClick();
        settle();
        activity.findViewById(R.id.delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog shows the trash_prompt_box_title string as its message, not as
        // its title.
        assertEquals(activity.getString(R.string.trash_prompt_box_title), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // Cancelling removed nothing.
        assertTrue(gone.exists());
        // No new long press comes before this click, so the selection has to survive the cancelled
        // dialog for the delete to apply.
        activity.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(gone.exists());
        assertEquals(0, trashedRows());
        assertTrue(badges(activity).isEmpty());
        // With nothing left, the grid is hidden and the empty view is shown instead.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
        // Deleting the other item leaves the restored file alone.
        assertTrue(back.exists());
    }

    /** Taps the cell and starts the screen it asks for, as the system would. */
    private static ActivityController<LenovoTrashDetailActivity> openDetail(
            ActivityController<LenovoTrashListActivity> list, String badge) {
        cell(list.get(), badge).performClick();
        // Robolectric records the intent instead of starting the screen; this pops it, so each
        // call reads the intent from this tap.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(LenovoTrashDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The list is paused and stopped, as it would be when the detail screen covers it.
        list.pause().stop();
        ActivityController<LenovoTrashDetailActivity> detail =
                Robolectric.buildActivity(LenovoTrashDetailActivity.class, intent).setup();
        settle();
        return detail;
    }

    private static void close(ActivityController<LenovoTrashDetailActivity> detail,
            ActivityController<LenovoTrashListActivity> list) {
        // The detail screen is destroyed, and the list goes back through restart, start and
        // resume, the path it takes when the user returns to it.
        detail.pause().stop().destroy();
        list.restart().start().resume();
        settle();
    }

    @Test
    public void detailPagerSwipesThenRestoresOrDeletesTheShownItem() throws Exception {
        File dir = new File(tmp.getRoot(), "Camera");
        File first = MediaFiles.image(dir, "a.jpg", 40, 30, 0xff0000, 0);
        File second = MediaFiles.image(dir, "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(tmp.getRoot());
        trash(first, 20);
        trash(second, 10);
        ActivityController<LenovoTrashListActivity> listController = Robolectric.buildActivity(
                LenovoTrashListActivity.class, new Intent()).setup();
        settle();
        LenovoTrashListActivity list = listController.get();

        ActivityController<LenovoTrashDetailActivity> detail = openDetail(listController, "20 days");
        TextView title = detail.get().getActionBar().getCustomView().findViewById(R.id.title);
        // The 20-day item opens as the first of two pages, matching the list's order.
        assertEquals("1/2", title.getText().toString());
        TrashDetailViewPager pager = detail.get().findViewById(R.id.preview_viewpager);
        // Moves to the second page without animation, so the title changes at once, to "2/2".
        pager.setCurrentItem(1, false);
        settle();
        assertEquals("2/2", title.getText().toString());
        // Recover acts on the page now shown, the 10-day item, not on the item that was tapped.
        detail.get().findViewById(R.id.recover).performClick();
        settle();
        assertTrue(detail.get().isFinishing());
        assertEquals("Restored", ShadowToast.getTextOfLatestToast());
        assertTrue(onTimeLine(second));
        close(detail, listController);
        // After returning, the list has reloaded and shows only the item still trashed.
        assertEquals(Arrays.asList("20 days"), badges(list));

        // Reopens the detail screen on the one item left.
        detail = openDetail(listController, "20 days");
        detail.get().findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(detail.get().isFinishing());
        assertFalse(first.exists());
        close(detail, listController);
        assertTrue(badges(list).isEmpty());
        assertEquals(0, trashedRows());
    }

    @Test
    public void recentlyDeletedEntryOfTheAlbumsTabOpensTheBin() throws Exception {
        File dir = new File(tmp.getRoot(), "Camera");
        MediaFiles.image(dir, "a.jpg", 40, 30, 0xff0000, 0);
        File deleted = MediaFiles.image(dir, "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(tmp.getRoot());
        // Trashed with no expiry time, which is enough for the albums tab to show its bin entry.
        trash(deleted, null);

        GalleryScreen screen = GalleryScreen.launch();
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();
        ActivityState page = screen.top();
        assertTrue(page instanceof AlbumSetPage);
        // Reads the page's private fields by name to find the slot view and the renderer that hold
        // the bin entry's slot.
        AlbumSetSlotView slots = field(page, "mSlotView");
        AlbumSetSlotRenderer renderer = field(page, "mAlbumSetView");
        int index = renderer.getmDataWindow().getTrashCanIndex();
        // A negative index would mean the albums tab has no bin entry.
        assertTrue(index >= 0);
        Rect rect = slots.getSlotRect(index);
        // the strip is the top 28dp of its slot
        screen.tap(slots.bounds().left + rect.left + 10, slots.bounds().top + rect.top + 10);
        // The main looper idles first so the gesture handling, including any delayed tap handling,
        // runs before the settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        screen.settle();

        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(LenovoTrashListActivity.class.getName(), started.getComponent().getClassName());
        // The page stack is unchanged: the bin opens as its own activity rather than as a page on
        // top.
        assertTrue(page == screen.top());
    }

    @Test
    public void signedInListMergesTheCloudBinWithoutTwins() throws Exception {
        File dir = new File(tmp.getRoot(), "Camera");
        File local = MediaFiles.image(dir, "a.jpg", 40, 30, 0xff0000, 0);
        // The cloud-only image lives outside the indexed folder, so only the cloud knows it.
        File cloudOnly = MediaFiles.image(new File(tmp.getRoot(), "up"), "c.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(dir);
        trash(local, 20);
        ILPCSManager cloud = CloudHost.install(true);
        cloud.setToggleAutoSync(true);
        // The cloud copy of a.jpg becomes a twin of the local trashed item.
        long twin = CloudHost.store().addMedia("Camera", local);
        long other = CloudHost.store().addMedia("Camera", cloudOnly);
        // Removing both cloud ids puts the twin and the cloud-only image into the cloud bin.
        cloud.removePhoto(Arrays.asList(String.valueOf(twin), String.valueOf(other)), null);
        ((GalleryApp) RuntimeEnvironment.getApplication()).getCloudManager().setIBinder(cloud.asBinder());

        LenovoTrashListActivity activity = open();

        RecyclerView grid = activity.findViewById(R.id.content);
        // The local item and the cloud-only one; the cloud twin of a.jpg is not listed twice.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(2, badges(activity).size());
    }
}
