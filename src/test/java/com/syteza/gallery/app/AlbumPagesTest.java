package com.syteza.gallery.app;

import static com.syteza.gallery.GalleryScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.host.MediaStoreProvider;
import com.syteza.gallery.ui.AlbumSetSlotView;
import com.syteza.gallery.ui.SlotView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import zui.app.ActionDialog;
import zui.app.MessageDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaFiles.Scanner.class)
public class AlbumPagesTest {
    /**
     * Each test seeds its folders under a fresh root; the group folder under GroupUtils.GROUP_PATH
     * lies outside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two photos in "Holiday" (a.jpg the newest), in the media store; gives the folder. */
    private File seed() throws Exception {
        File root = tmp.getRoot();
        // daysAgo sets the file dates, 0 for a.jpg and 1 for b.jpg, which is what makes a.jpg the
        // newest; the later tests expect slot 0 to be a.jpg and slot 1 to be b.jpg.
        MediaFiles.image(new File(root, "Holiday"), "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(new File(root, "Holiday"), "b.jpg", 40, 30, 0x00ff00, 1);
        // Scans the whole root, not just Holiday, so any folders a test wrote before calling seed
        // are indexed too.
        MediaFiles.index(root);
        return new File(root, "Holiday");
    }

    private static String pathOf(Uri uri) {
        // Reads only the DATA column of the single row behind uri, turning a returned content URI
        // into the file path the tests compare against.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            // Fails the test when the URI matches no row, rather than returning a null path.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            // Closed in finally, so the cursor is released even when the assertion above throws.
            cursor.close();
        }
    }

    /** Taps item slot index of the AlbumPage grid on top. */
    private static void tapItem(GalleryScreen screen, int index) throws Exception {
        // The top page must have a SlotView in mSlotView; getSlotRect gives unscrolled content
        // coordinates, and tapSlot adds the grid's bounds offset.
        SlotView grid = (SlotView) field(screen.top(), "mSlotView");
        screen.tapSlot(grid, grid.getSlotRect(index));
    }

    @Test
    public void albumsTabShowsTheFolderWithItsCountAndOpensItsPhotos() throws Exception {
        seed();
        GalleryScreen screen = GalleryScreen.launch();
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();
        assertEquals(AlbumSetPage.class, screen.top().getClass());
        // Read after settle, so the loader has finished and its counts are final.
        AlbumSetDataLoader albums = (AlbumSetDataLoader) field(screen.top(), "mAlbumSetDataAdapter");
        // the folder, then the recycle bin strip
        assertEquals(2, albums.size());
        assertEquals("Holiday", albums.getMediaSet(0).getName());
        assertEquals(2, albums.getTotalCount(0));
        // The second entry is identified by its system id, not by its name.
        assertEquals(9, albums.getMediaSet(1).getSystemId());

        AlbumSetSlotView slots = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        // Opening an album pushes AlbumPage, whose loader holds the folder's two photos.
        screen.tapSlot(slots, slots.getSlotRect(0));
        assertEquals(AlbumPage.class, screen.top().getClass());
        assertEquals(2, ((AlbumDataLoader) field(screen.top(), "mAlbumDataAdapter")).size());

        // Slot 1 is b.jpg, the older photo.
        tapItem(screen, 1);
        assertEquals(SinglePhotoPage.class, screen.top().getClass());
    }

    @Test
    public void aTapNearAnAlbumsRightOrTopEdgeOpensThatAlbum() throws Exception {
        // Seven one-photo folders, enough that the album grid wraps onto a second row.
        for (String name : new String[] {"A", "B", "C", "D", "E", "F", "G"}) {
            MediaFiles.image(new File(tmp.getRoot(), name), "x.jpg", 40, 30, 0xff0000, 0);
        }
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();
        AlbumSetDataLoader albums = (AlbumSetDataLoader) field(screen.top(), "mAlbumSetDataAdapter");
        AlbumSetSlotView slots = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        // the right edge of the first album, then the top edge of the first on the second row
        Rect first = slots.getSlotRect(0);
        // Two pixels inside the first album's right edge, at its vertical middle.
        screen.tap(slots.bounds().left + first.right - 2, slots.bounds().top + first.centerY());
        assertEquals(albums.getMediaSet(0).getName(), ((MediaSet) field(screen.top(), "mMediaSet")).getName());
        // Back returns to the same album-set page, so the slots and albums read before stay valid.
        screen.activity.onBackPressed();
        screen.settle();
        int below = 1;
        while (slots.getSlotRect(below).top == first.top) below++;
        Rect next = slots.getSlotRect(below);
        // Two pixels below that album's top edge, at its horizontal middle.
        screen.tap(slots.bounds().left + next.centerX(), slots.bounds().top + next.top + 2);
        assertEquals(albums.getMediaSet(below).getName(), ((MediaSet) field(screen.top(), "mMediaSet")).getName());
    }

    @Test
    public void backFromThePhotoPageTheAlbumGridShowsTheItemItEndedOn() throws Exception {
        for (int i = 0; i < 40; i++) {
            // Forty photos, each dated one day older than the one before, so the grid runs past
            // one screen.
            MediaFiles.image(new File(tmp.getRoot(), "Holiday"), i + ".jpg", 40, 30, 0xff0000, i);
        }
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();
        AlbumSetSlotView albums = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        screen.tapSlot(albums, albums.getSlotRect(0));
        SlotView grid = (SlotView) field(screen.top(), "mSlotView");
        int last = 0;
        while (grid.getSlotRect(last + 1).bottom <= grid.bounds().height()) last++;
        tapItem(screen, last);
        // Swipes on past the items the grid showed, then goes back.
        for (int i = 0; i < 8; i++) {
            // Right-to-left drags across the middle; the assertion below expects each one to move
            // the photo page on by one item, ending on item last + 8.
            screen.drag(screen.width() * 7 / 8f, screen.height() / 2f, screen.width() / 8f,
                    screen.height() / 2f);
        }
        screen.activity.onBackPressed();
        screen.settle();
        assertEquals(AlbumPage.class, screen.top().getClass());
        // That item has to lie between scrollY and scrollY plus the grid's height, i.e. wholly
        // inside the visible window.
        Rect slot = grid.getSlotRect(last + 8);
        assertTrue(slot.top >= grid.getScrollY());
        assertTrue(slot.bottom <= grid.getScrollY() + grid.bounds().height());
    }

    /** On the time line: selects both photos and asks to add them to an album. */
    private static GalleryScreen openAddToAlbum() throws Exception {
        // The device's storage is mounted, with a primary volume and 400 MB free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Adds a primary external volume on top of the mounted state.
        ShadowEnvironment.addExternalDir("primary");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        // Storage has to be set up before launch, so the app sees it mounted when the page starts.
        return openAddToAlbum(GalleryScreen.launch());
    }

    /**
     * Takes an already running screen, so a test can open the add page a second time without
     * relaunching; the top page must be the time line, since selectTwoOnTheTimeLine reads its
     * mSlotView and mRootPane.
     */
    private static GalleryScreen openAddToAlbum(GalleryScreen screen) throws Exception {
        screen.selectTwoOnTheTimeLine();
        // The add-to button acts on the two photos just selected.
        screen.activity.findViewById(R.id.btn_add_to).performClick();
        screen.settle();
        assertEquals(AlbumSetAddPage.class, screen.top().getClass());
        return screen;
    }

    /** "New folder", the name typed into its dialog, then the positive button. */
    private static void newAlbum(GalleryScreen screen, String name) {
        // On the add page this title-bar button opens the new-folder dialog, which must then be
        // the latest dialog shown.
        screen.activity.getTitleBar().findViewById(R.id.right_switch_and_new_folder_image)
                .performClick();
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        dialog.getEditor().setText(name);
        // No settle runs between setText and the click, so the name is in the editor when the
        // positive button reads it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle();
    }

    /** Answers the move-or-copy dialog with option way (0 move, 1 copy). */
    private static void moveOrCopy(GalleryScreen screen, int way) {
        // Expects the move-or-copy choice to be the latest dialog; the click goes to its list at
        // position way.
        AlertDialog ways = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) shadowOf(ways).getView()).performItemClick(null, way, way);
        screen.settle();
    }

    /**
     * Counts media-store rows whose DATA equals path: 1 means the file was indexed exactly once,
     * and 0 means its row is gone.
     */
    private static int countRows(String path) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] {"_id"},
                MediaStore.MediaColumns.DATA + " = ?", new String[] {path}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void addToANewAlbumFromTheTimeLineCopiesTheSelectedPhotos() throws Exception {
        File folder = seed();
        GalleryScreen screen = openAddToAlbum();
        newAlbum(screen, "Trip");
        moveOrCopy(screen, 1);

        // After the copy the app shows the new album's page.
        assertEquals(LocalTimeAlbumPage.class, screen.top().getClass());
        assertEquals(screen.activity.getString(R.string.copy_success),
                ShadowToast.getTextOfLatestToast());
        // getGroupIdByName gives -1 for an unknown name, so a positive id means the group was
        // recorded.
        int groupId = GroupUtils.getGroupIdByName(screen.activity.getContentResolver(), "Trip");
        assertTrue(groupId > 0);
        File trip = new File(GroupUtils.GROUP_PATH + "Trip");
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            // A copy leaves the originals in Holiday.
            assertTrue(new File(folder, name).isFile());
            assertTrue(new File(trip, name).isFile());
            // Exactly one row for each copy, so a second scan did not add a duplicate.
            assertEquals(1, countRows(new File(trip, name).getAbsolutePath()));
        }
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();
        AlbumSetDataLoader albums = (AlbumSetDataLoader) field(screen.top(), "mAlbumSetDataAdapter");
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < albums.size(); i++) {
            // Each entry is written as "name count;", which the checks below search.
            shown.append(albums.getMediaSet(i).getName()).append(' ')
                    .append(albums.getTotalCount(i)).append(';');
        }
        // the new album shows once, as its folder with the copies
        assertTrue(shown.toString(), shown.toString().contains("Trip 2;"));
        // The first and last "Trip " match fall at the same index only if the name appears once.
        assertEquals(shown.toString(), shown.indexOf("Trip "), shown.lastIndexOf("Trip "));

        // and the add page takes that folder as a target: it asks move or copy
        screen.activity.findViewById(R.id.tab_time).performClick();
        screen.settle();
        screen = openAddToAlbum(screen);
        albums = (AlbumSetDataLoader) field(screen.top(), "mAlbumSetDataAdapter");
        int slot = 0;
        while (!"Trip".equals(albums.getMediaSet(slot).getName())) slot++;
        // The add page lists Trip as a group folder album, which is why a tap on it asks the
        // move-or-copy question.
        assertTrue(albums.getMediaSet(slot).isGroupFolderAlbum());
        AlbumSetSlotView slots = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        screen.tapSlot(slots, slots.getSlotRect(slot));
        // The move-or-copy question is an ActionDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ActionDialog);
    }

    @Test
    public void addToAlbumByMoveLeavesNothingBehind() throws Exception {
        File folder = seed();
        GalleryScreen screen = openAddToAlbum();
        newAlbum(screen, "Trip");
        // Option 0 is move.
        moveOrCopy(screen, 0);

        File trip = new File(GroupUtils.GROUP_PATH + "Trip");
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            // Both the file and its old row are gone, and only the new copy remains, with one row.
            assertTrue(!new File(folder, name).exists());
            assertEquals(0, countRows(new File(folder, name).getAbsolutePath()));
            assertTrue(new File(trip, name).isFile());
            assertEquals(1, countRows(new File(trip, name).getAbsolutePath()));
        }
    }

    @Test
    public void moveWithoutAllFilesAccessMovesEachPhotoAndAsksToDeleteItsOldRow() throws Exception {
        File folder = seed();
        Application app = RuntimeEnvironment.getApplication();
        // Denies all-files access, so the app cannot delete the old files itself and has to ask
        // for each row.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        GalleryScreen screen = openAddToAlbum();
        newAlbum(screen, "Trip");
        moveOrCopy(screen, 0);

        Set<String> asked = new HashSet<String>();
        // Drains every activity the app started; the ones carrying ClipData are its delete
        // requests, each naming an old row by its first item's URI.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getClipData() != null) {
                asked.add(pathOf(started.getClipData().getItemAt(0).getUri()));
            }
        }
        File trip = new File(GroupUtils.GROUP_PATH + "Trip");
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            assertTrue(!new File(folder, name).exists());
            // Both old paths were asked for, and the photos still arrived in Trip.
            assertTrue(asked.contains(new File(folder, name).getAbsolutePath()));
            assertTrue(new File(trip, name).isFile());
            assertEquals(1, countRows(new File(trip, name).getAbsolutePath()));
        }
    }

    /** Slot of the album named name in the album-set page on top. */
    private static int slotOf(GalleryScreen screen, String name) throws Exception {
        // The loop has no bound: name has to be an album on the page, or getMediaSet is asked past
        // the end.
        AlbumSetDataLoader albums = (AlbumSetDataLoader) field(screen.top(), "mAlbumSetDataAdapter");
        int slot = 0;
        while (!name.equals(albums.getMediaSet(slot).getName())) slot++;
        return slot;
    }

    @Test
    public void groupAlbumAddButtonCopiesPickedPhotosIntoTheGroup() throws Exception {
        File folder = seed();
        // Mounted with space free; unlike openAddToAlbum, no extra external volume is added.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        File trip = new File(GroupUtils.GROUP_PATH + "Trip");
        // GROUP_PATH outlives a test: drop what earlier tests copied there
        File[] left = trip.listFiles();
        for (int i = 0; left != null && i < left.length; i++) left[i].delete();
        // Gives Trip one photo of its own, dated two days back, before its folder is scanned.
        MediaFiles.image(trip, "t.jpg", 40, 30, 0x0000ff, 2);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Relies on the provider that seed's index call already registered.
        MediaStoreProvider.scanFolder(resolver, trip);
        // Records Trip in the group table, which makes its folder a group album.
        GroupBucketHelper.insertGroupBucketToGroupTable(resolver, "Trip");
        GalleryScreen screen = GalleryScreen.launch();
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();
        AlbumSetSlotView slots = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        screen.tapSlot(slots, slots.getSlotRect(slotOf(screen, "Trip")));
        assertEquals(AlbumPage.class, screen.top().getClass());

        // Inside a group album this same title-bar button opens the add page rather than a
        // new-folder dialog.
        screen.activity.getTitleBar().findViewById(R.id.right_switch_and_new_folder_image)
                .performClick();
        screen.settle();
        assertEquals(AlbumSetAddPage.class, screen.top().getClass());
        slots = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        screen.tapSlot(slots, slots.getSlotRect(slotOf(screen, "Holiday")));
        assertEquals(AlbumAddPage.class, screen.top().getClass());
        // Slot 0 of Holiday is a.jpg.
        tapItem(screen, 0);
        // Clicks the left, then the right, title-bar container, settling after each so the page
        // can change before the next click.
        screen.activity.getTitleBar().findViewById(R.id.title_bar_left_container).performClick();
        screen.settle();
        screen.activity.getTitleBar().findViewById(R.id.title_bar_right_container).performClick();
        screen.settle();

        assertEquals(AlbumPage.class, screen.top().getClass());
        assertEquals(screen.activity.getString(R.string.copy_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder, "a.jpg").isFile());
        assertTrue(new File(trip, "a.jpg").isFile());
        assertEquals(1, countRows(new File(trip, "a.jpg").getAbsolutePath()));
        // Two items: Trip's own t.jpg plus the copy of a.jpg.
        assertEquals(2, ((AlbumDataLoader) field(screen.top(), "mAlbumDataAdapter")).size());
    }

    @Test
    public void newAlbumNamesMustBeValidFreeAndShort() throws Exception {
        seed();
        GalleryScreen screen = openAddToAlbum();
        // Makes Trip an existing group, so that name is refused as a duplicate.
        GroupBucketHelper.insertGroupBucketToGroupTable(screen.activity.getContentResolver(), "Trip");
        // Each pair is a refused name and the toast it has to produce: a slash, a dot, a name the
        // app keeps for itself, and a taken name.
        String[][] refused = {
                {"a/b", screen.activity.getString(R.string.album_set_add_group_invalidate_toast)},
                {"my.album", screen.activity.getString(R.string.album_set_add_group_invalidate_toast)},
                {"camera", screen.activity.getString(R.string.keepFolder, "camera")},
                {"Trip", screen.activity.getString(R.string.cloud_duplicate_name_album)}};
        for (String[] name : refused) {
            newAlbum(screen, name[0]);
            // The name is the failure message, so a failure shows which case broke.
            assertEquals(name[0], name[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(-1, GroupUtils.getGroupIdByName(screen.activity.getContentResolver(), "a/b"));
        // No refused name may get as far as the move-or-copy question.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(!(shown instanceof ActionDialog));
        }

        // The length limit comes from resources, so the check follows whatever value is set there.
        int limit = screen.activity.getResources().getInteger(R.integer.album_new_folder_name_length);
        screen.activity.getTitleBar().findViewById(R.id.right_switch_and_new_folder_image)
                .performClick();
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        // A string of limit + 5 'x' characters, built by filling a char array and replacing its
        // nulls.
        dialog.getEditor().setText(new String(new char[limit + 5]).replace('\0', 'x'));
        // The editor keeps only limit characters, and its error text is formatted with that limit.
        assertEquals(limit, dialog.getEditor().getText().length());
        assertEquals(screen.activity.getString(R.string.album_add_error_message, limit),
                String.valueOf(dialog.getEditor().getError()));
    }

    @Test
    public void getContentReturnsTheTappedImage() throws Exception {
        File folder = seed();
        // With GET_CONTENT for images the app opens straight onto an AlbumPage headed "select
        // image".
        GalleryScreen screen = GalleryScreen.start(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        assertEquals(AlbumPage.class, screen.top().getClass());
        assertEquals(screen.activity.getString(R.string.select_image), ((TextView) screen.activity.getTitleBar()
                .findViewById(R.id.title_bar_center_main_text)).getText().toString());

        // Tapping slot 0 returns a.jpg, the newest photo, sets RESULT_OK and finishes the
        // activity.
        tapItem(screen, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        Intent result = shadowOf(screen.activity).getResultIntent();
        assertEquals(new File(folder, "a.jpg").getAbsolutePath(), pathOf(result.getData()));
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void pickFromAnotherAppByDirTypeOrImagesUriReturnsTheTappedImage() throws Exception {
        File folder = seed();
        // Two forms of the same request: a directory MIME type, and the images content URI with no
        // type.
        Intent[] picks = {new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/image"),
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)};
        for (Intent pick : picks) {
            // Another app's intent names no component: the system resolves it through the filters,
            // with the type of a content URI asked of its provider.
            Application app = RuntimeEnvironment.getApplication();
            // Resolves with the URI's type filled in and MATCH_DEFAULT_ONLY, as the system would,
            // to prove the manifest routes both forms to GalleryActivity.
            ResolveInfo resolved = app.getPackageManager().resolveActivity(new Intent(pick)
                    .setDataAndType(pick.getData(), pick.resolveType(app)), PackageManager.MATCH_DEFAULT_ONLY);
            assertEquals(GalleryActivity.class.getName(), resolved.activityInfo.name);
            GalleryScreen screen = GalleryScreen.start(pick);
            tapItem(screen, 1);
            assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
            assertEquals(new File(folder, "b.jpg").getAbsolutePath(),
                    pathOf(shadowOf(screen.activity).getResultIntent().getData()));
            // Ends this activity before the next intent starts another one over the same seeded
            // folder.
            screen.controller.pause().stop().destroy();
        }
    }

    @Test
    public void pickShowsOnlyTheAskedTypeAndMultiPickStopsAtItsMaximum() throws Exception {
        File clips = new File(tmp.getRoot(), "Clips");
        clips.mkdirs();
        // A four-byte .mp4 in its own folder, written before seed so seed's index picks it up
        // together with Other/d.jpg.
        java.nio.file.Files.write(new File(clips, "c.mp4").toPath(), new byte[] {0, 0, 0, 0});
        MediaFiles.image(new File(tmp.getRoot(), "Other"), "d.jpg", 40, 30, 0x0000ff, 2);
        File folder = seed();

        GalleryScreen videos = GalleryScreen.start(
                new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/video"));
        // A video pick shows only that clip, none of the three images.
        assertEquals(1, ((AlbumDataLoader) field(videos.top(), "mAlbumDataAdapter")).size());
        videos.controller.pause().stop().destroy();

        GalleryScreen screen = GalleryScreen.start(new Intent("com.syteza.gallery.action.GET_CONTENT")
                .setType("image/*").putExtra("get-content-mulit", true).putExtra("get-content-max", 2));
        // Three images: a.jpg, b.jpg and d.jpg.
        assertEquals(3, ((AlbumDataLoader) field(screen.top(), "mAlbumDataAdapter")).size());
        tapItem(screen, 0);
        tapItem(screen, 1);
        // The third tap is refused with the max-reached toast and leaves only two selected.
        tapItem(screen, 2);
        assertEquals(screen.activity.getString(R.string.get_content_max_reached, 2),
                ShadowToast.getTextOfLatestToast());
        // The right title-bar container confirms the selection and sets the result.
        screen.activity.findViewById(R.id.title_bar_right_container).performClick();

        Intent result = shadowOf(screen.activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        // A TreeSet sorts the returned paths, so the order of the clip items does not matter.
        java.util.Set<String> picked = new java.util.TreeSet<>();
        for (int i = 0; i < result.getClipData().getItemCount(); i++) {
            picked.add(pathOf(result.getClipData().getItemAt(i).getUri()));
        }
        assertEquals("[" + new File(folder, "a.jpg").getAbsolutePath() + ", "
                + new File(folder, "b.jpg").getAbsolutePath() + "]", picked.toString());
    }

    @Test
    public void getContentWithCropForwardsThePickToTheCropAction() throws Exception {
        File folder = seed();
        // The crop extra is the string "true", not a boolean.
        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").putExtra("crop", "true"));
        tapItem(screen, 1);
        // The tap starts the crop action on b.jpg instead of returning a result.
        Intent crop = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(new File(folder, "b.jpg").getAbsolutePath(), pathOf(crop.getData()));
        // FLAG_ACTIVITY_FORWARD_RESULT sends the crop's result to the original caller, which is
        // why the gallery itself finishes.
        assertTrue((crop.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(screen.activity.isFinishing());
    }
}
