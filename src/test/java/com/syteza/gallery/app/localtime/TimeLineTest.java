/*
 * Robolectric tests that drive the gallery's time-line page through GalleryScreen. Each test
 * writes fake media into a temporary folder, indexes it, launches the app, and then acts on the
 * page. Actions include tapping or long-pressing slots at centres taken from the slot view's own
 * geometry, clicking toolbar views and answering dialogs. Assertions then check the page stack,
 * the selection state, the started intents, the dialogs and the media store. The helpers reach
 * private members of the page and of the slot view through GalleryScreen.field, so renaming those
 * fields breaks these tests.
 */
package com.syteza.gallery.app.localtime;

import static com.syteza.gallery.GalleryScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.app.AlbumSetAddPage;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.app.PermissionsActivity;
import com.syteza.gallery.app.SinglePhotoPage;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.ui.localtime.GridLayout;
import com.syteza.gallery.ui.localtime.ListLayout;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumViewModel;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView;
import com.syteza.gallery.util.GroupUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeLineTest {
    /**
     * JUnit gives each test a fresh root folder and deletes it afterwards, so media written by one
     * test never shows up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launcherOpensTheTimeLineAndATapOpensThePhoto() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        // The last argument is how many days ago the image was taken, as the loops below that pass
        // daysAgo show.
        MediaFiles.image(camera, "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(camera, "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.image(camera, "c.jpg", 40, 30, 0x0000ff, 1);
        MediaFiles.image(camera, "d.jpg", 40, 30, 0xffff00, 3);
        MediaFiles.index(tmp.getRoot());

        GalleryScreen screen = GalleryScreen.launch();
        assertTrue(screen.top() instanceof LocalTimeAlbumPage);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.footer).getVisibility());
        // Sections run newest first: a and b from today make 2, then c from one day ago makes 1
        // and d from three days ago makes 1, giving [2, 1, 1].
        assertEquals("[2, 1, 1]", sectionCounts(screen).toString());

        // Slot 0 is the first item of the newest section; outside selection mode a tap opens it
        // full screen.
        tapSlot(screen, 0);
        assertEquals(SinglePhotoPage.class, screen.top().getClass());
    }

    @Test
    public void withoutPermissionsTheStartAsksForThemAndARefusalFinishesIt() {
        ActivityController<GalleryActivity> refused = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // With no permissions granted, setup starts PermissionsActivity for a result instead of
        // pushing any page, which the null top state confirms.
        ShadowActivity.IntentForResult asked = shadowOf(refused.get()).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(22, asked.requestCode);
        assertEquals(null, refused.get().getStateManager().getTopState());
        // A cancelled result must finish the activity rather than leave it with an empty state
        // stack.
        shadowOf(refused.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.get().isFinishing());

        ActivityController<GalleryActivity> granted = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent again = shadowOf(granted.get()).getNextStartedActivityForResult().intent;
        // Permissions are granted before the OK result is delivered, so the activity builds the
        // time line instead of finishing.
        GalleryScreen.grantPermissions();
        shadowOf(granted.get()).receiveResult(again, Activity.RESULT_OK, null);
        assertFalse(granted.get().isFinishing());
        assertTrue(granted.get().getStateManager().getTopState() instanceof LocalTimeAlbumPage);
    }

    @Test
    public void theSwitchIconShowsMonthsAndATapOnAMonthReturnsToDays() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        int[] daysAgo = {0, 1, 40, 400};
        for (int i = 0; i < daysAgo.length; i++) {
            MediaFiles.image(camera, i + ".jpg", 40, 30, 0x808080, daysAgo[i]);
        }
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();
        // Four different days give four day sections.
        assertEquals(4, sectionCounts(screen).size());

        click(screen, R.id.right_switch_and_new_folder_image);
        assertEquals(LocalTimeAlbumViewModel.MONTH, slotView(screen).getViewModel());
        // The expected count is worked out from the same clock, because 0 and 1 days ago share a
        // month except on the first of a month.
        assertEquals(distinctMonths(daysAgo), sectionCounts(screen).size());

        tapSlot(screen, 0);
        // A tap on a month slot switches the model back to days and keeps the time-line page on
        // top, instead of opening a photo.
        assertEquals(LocalTimeAlbumViewModel.DAY, slotView(screen).getViewModel());
        assertTrue(screen.top() instanceof LocalTimeAlbumPage);
    }

    @Test
    public void theYearViewLabelsEachYearWithItsNumber() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        int[] daysAgo = {0, 400};
        for (int i = 0; i < daysAgo.length; i++) {
            MediaFiles.image(camera, i + ".jpg", 40, 30, 0x808080, daysAgo[i]);
        }
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();

        // What the slot view tells the page when the user pinches to the years.
        LocalTimeSlotView.Listener listener = field(slotView(screen), "mListener");
        listener.onLocalTimeAlbumViewModelChange(3, 0);
        screen.settle();

        // The page acts on the listener call, and the view then reports the year model.
        assertEquals(LocalTimeAlbumViewModel.YEAR, slotView(screen).getViewModel());
        List<String> labels = new ArrayList<>();
        ListLayout layout = field(slotView(screen), "mListLayout");
        for (LocalTimeDateUtil.TimeEntry entry : layout.getTimeEntry()) {
            labels.add(entry.timeName);
        }
        // Expected labels come from the same clock, newest first; 0 and 400 days ago always fall
        // in different years because 400 is more than 366.
        java.util.Calendar c = java.util.Calendar.getInstance();
        List<String> years = new ArrayList<>();
        for (int d : daysAgo) {
            c.setTimeInMillis(System.currentTimeMillis() - d * MediaFiles.DAY);
            years.add(String.valueOf(c.get(java.util.Calendar.YEAR)));
        }
        assertEquals(years, labels);
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void anEmptyTimeLineOffersTheCamera() throws Exception {
        // Indexing an empty folder leaves the time line with no sections, so the page shows its
        // empty state.
        MediaFiles.index(tmp.getRoot());
        // Both back and front cameras are reported present before launch, so the page is built
        // with the camera features set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FRONT, true);
        GalleryScreen screen = GalleryScreen.launch();
        assertEquals(0, sectionCounts(screen).size());

        Object renderer = field(screen.top(), "mAlbumView");
        // The tap point is the centre of the region the renderer reports: its recorded X plus half
        // its width, and likewise Y plus half its height. These are relative to the slot view, so
        // the view's bounds offset is added below.
        int x = (Integer) renderer.getClass().getMethod("getRecoderOCSTP_X").invoke(renderer)
                + (Integer) renderer.getClass().getMethod("getOCSTP_Width").invoke(renderer) / 2;
        int y = (Integer) renderer.getClass().getMethod("getRecoderOCSTP_Y").invoke(renderer)
                + (Integer) renderer.getClass().getMethod("getOCSTP_Height").invoke(renderer) / 2;
        Rect bounds = slotView(screen).bounds();
        screen.tap(bounds.left + x, bounds.top + y);
        // The tap is expected to start the still-image camera intent directly.
        Intent camera = shadowOf(screen.activity).getNextStartedActivity();
        assertNotNull(camera);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
    }

    @Test
    public void aLongPressSelectsAndDeleteMovesTheItemToTheTrash() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        MediaFiles.image(camera, "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(camera, "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();

        // A long press on the first slot enters selection mode with that one item selected and
        // shows the edit bottom bar.
        longPressSlot(screen, 0);
        SelectionManager selection = (SelectionManager) field(screen.top(), "mSelectionManager");
        assertTrue(selection.inSelectionMode());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.edit_bottom_bar).getVisibility());
        assertEquals(1, selection.getSelectedCount());

        click(screen, R.id.btn_delete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the removal animation plays first; the time line reloads after it
        screen.settle().settle();

        // MATCH_DEFAULT leaves trashed rows out and MATCH_ONLY returns only them, so a.jpg must
        // have moved to the trash rather than being deleted outright.
        assertEquals("[b.jpg]", names(MediaStore.MATCH_DEFAULT));
        assertEquals("[a.jpg]", names(MediaStore.MATCH_ONLY));
        assertFalse(selection.inSelectionMode());
        // With a.jpg gone only b.jpg remains, in a single one-item section.
        assertEquals("[1]", sectionCounts(screen).toString());
    }

    @Test
    public void inMultiWindowTheVideoMenusFavouriteEntryFavouritesIt() throws Exception {
        File video = MediaFiles.video(new File(tmp.getRoot(), "Camera"), "v.mp4", 64, 48, 1000, 0, 0);
        MediaFiles.cameraMode(video, 6);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();
        // Multi-window mode is switched on after launch but before the long press, so the item
        // menu is built in that mode.
        shadowOf(screen.activity).setInMultiWindowMode(true);

        longPressSlot(screen, 0);
        ListView menu = field(ShadowDialog.getLatestDialog(), "mList");
        // In this mode the favourite entry sits at position 1, which differs from the four-entry
        // order used in the next test.
        assertEquals(screen.activity.getString(R.string.image_favorite_item), menu.getAdapter().getItem(1));
        menu.getOnItemClickListener().onItemClick(menu, null, 1, 1);
        screen.settle();

        assertTrue(GroupBucketHelper.isExistInFavoriteGroup(
                RuntimeEnvironment.getApplication().getContentResolver(), video.getPath()));
        // Favouriting leaves the item in the time line, so the single one-item section is still
        // there.
        assertEquals("[1]", sectionCounts(screen).toString());
    }

    @Test
    public void aLongPressWhileTheItemMenuShowsReplacesTheMenu() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        MediaFiles.image(camera, "a.jpg", 40, 30, 0xff0000, 0);
        // b is from one day ago, so it is slot 1, after today's a at slot 0.
        File b = MediaFiles.image(camera, "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();

        longPressSlot(screen, 0);
        Dialog first = ShadowDialog.getLatestDialog();
        longPressSlot(screen, 1);
        // The second long press must close the menu opened by the first, not stack a second menu
        // over it.
        assertFalse(first.isShowing());
        ListView menu = field(ShadowDialog.getLatestDialog(), "mList");
        // edit, share, favourite, delete
        menu.getOnItemClickListener().onItemClick(menu, null, 2, 2);
        // The favourite click must apply to b, the item of the newest menu, and not to a from the
        // closed one.
        assertTrue(GroupBucketHelper.isExistInFavoriteGroup(
                RuntimeEnvironment.getApplication().getContentResolver(), b.getPath()));
    }

    @Test
    public void theSelectIconEntersSelectionAndTapsToggleItems() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        MediaFiles.image(camera, "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(camera, "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.image(camera, "c.jpg", 40, 30, 0x0000ff, 0);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();

        // The select icon enters selection mode without choosing any item.
        click(screen, R.id.right_select_image);
        SelectionManager selection = (SelectionManager) field(screen.top(), "mSelectionManager");
        assertTrue(selection.inSelectionMode());
        tapSlot(screen, 0);
        tapSlot(screen, 2);
        // Slots 0 and 2 toggled on give a count of 2.
        assertEquals(2, selection.getSelectedCount());
        tapSlot(screen, 0);
        // Tapping slot 0 again toggles it off, leaving only slot 2, and the page stays on top
        // instead of opening a photo.
        assertEquals(1, selection.getSelectedCount());
        assertTrue(screen.top() instanceof LocalTimeAlbumPage);
    }

    @Test
    public void shareSendsOneItemOrSeveral() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        MediaFiles.image(camera, "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(camera, "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();

        longPressSlot(screen, 0);
        click(screen, R.id.btn_share);
        Intent one = shadowOf(screen.activity).getNextStartedActivity();
        // The started intent is a chooser, and the share intent itself is carried in its
        // EXTRA_INTENT.
        Intent sent = one.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());

        // In selection mode the tap adds slot 1, so the second share has two items.
        tapSlot(screen, 1);
        click(screen, R.id.btn_share);
        Intent several = shadowOf(screen.activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        // Several items switch the action to ACTION_SEND_MULTIPLE, with one stream URI for each
        // selected file.
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void addToAlbumOpensTheAlbumChooserWithTheSelectedFiles() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        File a = MediaFiles.image(camera, "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();

        longPressSlot(screen, 0);
        click(screen, R.id.btn_add_to);
        assertEquals(AlbumSetAddPage.class, screen.top().getClass());
        Bundle data = screen.top().getData();
        // The chooser page receives the selected file paths and a flag asking it for group albums.
        assertEquals("[" + a.getPath() + "]", data.getStringArrayList("media-image-paths").toString());
        assertTrue(data.getBoolean("get-group-album"));
    }

    @Test
    public void theFirstStartMigratesTheGroupsAndWarnsWhenStorageIsShort() throws Exception {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A group is inserted before launch so the first start has group data to migrate.
        GroupBucketHelper.insertGroupBucketToGroupTable(resolver, "Trip");
        File storage = Environment.getExternalStorageDirectory();
        // ShadowStatFs is given a small block count for the external storage path, and the start
        // then shows the storage warning instead of migrating.
        ShadowStatFs.registerStats(storage, 1000, 10, 10);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.activity.getString(R.string.update_storage_warning),
                shadowOf(warning).getMessage().toString());
        // While the warning is up, the migration has not yet been recorded as done.
        assertFalse(GroupUtils.isGroupUpdated(screen.activity));

        // Ample space is registered before confirming; the assertions after the click then expect
        // a progress dialog, a success toast and the migration flag set.
        ShadowStatFs.registerStats(storage, 1000000, 500000, 500000);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle();
        // The progress dialog may already be dismissed, so the test searches every dialog shown
        // rather than only the latest.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(screen.activity.getString(R.string.update_update_success), ShadowToast.getTextOfLatestToast());
        assertTrue(GroupUtils.isGroupUpdated(screen.activity));
    }

    @Test
    public void aDaySectionWrapsItsSlotsIntoRowsUnderItsLabel() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        for (int i = 0; i < 7; i++) {
            MediaFiles.image(camera, i + ".jpg", 40, 30, 0x808080, 0);
        }
        MediaFiles.image(camera, "old.jpg", 40, 30, 0x808080, 2);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();
        LocalTimeSlotView view = slotView(screen);
        // The row assertions below rely on this gap lying between neighbouring slots both across a
        // row and down to the next row.
        int gap = view.getSlotGap();

        // A copy is taken so the rect held stays fixed across the later getSlotRect calls.
        Rect first = new Rect(view.getSlotRect(0));
        assertEquals(view.getLableRect(0).bottom, first.top);
        int row = 1;
        // The loop walks along the first row while slots share its top, checking each one starts a
        // gap right of the previous. It stops at the first wrapped slot; for example, with four
        // slots per row it ends with row equal to 4.
        while (view.getSlotRect(row).top == first.top) {
            assertEquals(new Rect(view.getSlotRect(row - 1)).right + gap, view.getSlotRect(row).left);
            row++;
        }
        // Seven slots must wrap, and more than one must fit in the first row.
        assertTrue(row > 1 && row < 7);
        Rect wrapped = new Rect(view.getSlotRect(row));
        assertEquals(first.left, wrapped.left);
        assertEquals(first.bottom + gap, wrapped.top);

        // Slot 6 is the last of today's seven; label 1 heads the section from two days ago, whose
        // only slot 7 is old.jpg.
        Rect last = new Rect(view.getSlotRect(6));
        Rect nextLabel = view.getLableRect(1);
        assertTrue(nextLabel.top >= last.bottom);
        assertEquals(nextLabel.bottom, view.getSlotRect(7).top);
        assertEquals(first.left, view.getSlotRect(7).left);
    }

    /** Section counts of the time line, newest first. */
    private static List<Integer> sectionCounts(GalleryScreen screen) throws Exception {
        // A null layout means the time line has no sections, so the empty list is returned, as the
        // empty-state test expects.
        List<Integer> counts = new ArrayList<>();
        List<GridLayout> sections = slotView(screen).getTimeLayout();
        if (sections == null) return counts;
        for (GridLayout section : sections) {
            counts.add(section.getSlotCount());
        }
        return counts;
    }

    private static int distinctMonths(int[] daysAgo) {
        // The key joins year and Calendar's zero-based month; only the count of distinct keys
        // matters, so the zero base does no harm.
        java.util.Set<String> months = new java.util.HashSet<>();
        java.util.Calendar c = java.util.Calendar.getInstance();
        long now = System.currentTimeMillis();
        for (int d : daysAgo) {
            c.setTimeInMillis(now - d * MediaFiles.DAY);
            months.add(c.get(java.util.Calendar.YEAR) + "-" + c.get(java.util.Calendar.MONTH));
        }
        return months.size();
    }

    private static LocalTimeSlotView slotView(GalleryScreen screen) throws Exception {
        // The page's slot view is read from its private field on each call, so helpers always see
        // the current top page's view.
        return (LocalTimeSlotView) field(screen.top(), "mSlotView");
    }

    /** The slot's rect as the slot view reports it in the GL root's coordinates. */
    private static Rect slotRect(GalleryScreen screen, int index) throws Exception {
        // Coordinates are taken relative to the page's root pane, which matches the coordinate
        // space GalleryScreen's tap and long press expect.
        return new Rect(slotView(screen).getSlotRect(index, (GLView) field(screen.top(), "mRootPane")));
    }

    private static void tapSlot(GalleryScreen screen, int index) throws Exception {
        Rect r = slotRect(screen, index);
        // The slot's centre is tapped so the hit stays inside the slot whatever gap surrounds it.
        screen.tap(r.centerX(), r.centerY());
    }

    private static void longPressSlot(GalleryScreen screen, int index) throws Exception {
        Rect r = slotRect(screen, index);
        screen.longPress(r.centerX(), r.centerY());
    }

    private static void click(GalleryScreen screen, int id) {
        // The click goes to the activity's view, and the screen is settled so the work it posts
        // runs before the caller asserts.
        screen.activity.findViewById(id).performClick();
        screen.settle();
    }

    /** File names in the media store's images, in or out of its trash. */
    private static String names(int matchTrashed) {
        Bundle args = new Bundle();
        // The trash filter picks trashed, untrashed or only trashed rows, and sorting by display
        // name keeps the resulting string stable.
        args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, matchTrashed);
        args.putString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                MediaStore.MediaColumns.DISPLAY_NAME);
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor even if a read fails.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, args, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names.toString();
    }

}
