/*
 * Robolectric UI tests sign in through CloudHost with auto-sync on Wi-Fi, index local files and
 * add cloud items to the CloudAlbumStore. They then launch the gallery through GalleryScreen.
 * Loaders, slot views and renderers are read from the top page by reflection with field(). Because
 * syncing runs in the background, CloudSyncTest.await polls until the cloud or the time line
 * reaches the awaited state. Results are compared as printed lists.
 */
package com.syteza.gallery.cloud;

import static com.syteza.gallery.GalleryScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;

import com.syteza.cloudservice.lpcs.ILPCSManager;
import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.app.AlbumDataLoader;
import com.syteza.gallery.app.AlbumPage;
import com.syteza.gallery.app.AlbumSetDataLoader;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.data.CloudAlbum;
import com.syteza.gallery.data.CloudImage;
import com.syteza.gallery.data.CloudSource;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.ui.AlbumSetSlotView;
import com.syteza.gallery.ui.localtime.GridLayout;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumSlidingWindow;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.ThreadPool;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Signed in, the cloud's photos show among the albums and on the time line. */
@RunWith(RobolectricTestRunner.class)
public class CloudItemsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Install comes before launch so the app can bind the service; Wi-Fi and auto-sync are then
     * switched on.
     */
    private ILPCSManager signIn() throws Exception {
        ILPCSManager service = CloudHost.install(true);
        CloudHost.wifi();
        service.setToggleAutoSync(true);
        return service;
    }

    @Test
    public void theCloudOnlyAlbumIsListedWithItsCountInPlaceOfItsEmptyFolderAndOpens() throws Exception {
        MediaFiles.image(new File(tmp.getRoot(), "Trip"), "local.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(tmp.getRoot());
        ILPCSManager service = signIn();
        // Party has no local path, making it a cloud-only album.
        service.setToggleAlbumAutoSync("Party", null, true);
        File upload = tmp.newFolder("upload");
        CloudHost.store().addMedia("Party", MediaFiles.image(upload, "p1.jpg", 64, 48, 0x0000ff, 2));
        CloudHost.store().addMedia("Party", MediaFiles.image(upload, "p2.jpg", 64, 48, 0xff0000, 2));

        // The gallery is launched only after the cloud data is in place.
        final GalleryScreen screen = GalleryScreen.launch();
        // the start makes an (empty) group folder for the cloud album
        CloudSyncTest.await(screen, () -> GroupUtils.getCustomGroups(screen.activity).contains("Party"));
        // The albums tab is opened, and settle lets the page load.
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();

        AlbumSetDataLoader albums = (AlbumSetDataLoader) field(screen.top(), "mAlbumSetDataAdapter");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < albums.size(); i++) {
            shown.add(albums.getMediaSet(i).getName() + ":" + albums.getTotalCount(i));
        }
        // Party is listed first with its cloud count of 2, although its group folder is empty,
        // followed by Trip and the bin.
        assertEquals("[Party:2, Trip:1, Recently deleted:0]", shown.toString());
        assertTrue(albums.getMediaSet(0) instanceof CloudAlbum);
        assertTrue(albums.getCoverItem(0) instanceof CloudImage);

        AlbumSetSlotView slots = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        // Tapping slot 0 must open an AlbumPage holding the two cloud photos.
        screen.tapSlot(slots, slots.getSlotRect(0));
        assertEquals(AlbumPage.class, screen.top().getClass());
        assertEquals(2, ((AlbumDataLoader) field(screen.top(), "mAlbumDataAdapter")).size());
    }

    /**
     * Signed in, with the camera folder's a.jpg on the device and, backed up today from another
     * phone, c1.jpg in the synced cloud camera album and p1.jpg in the synced cloud album named.
     */
    private void cameraAndCloudAlbum(String album) throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        MediaFiles.image(camera, "a.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(tmp.getRoot());
        ILPCSManager service = signIn();
        // The cloud Camera album is tied to the local camera folder, so a.jpg is uploaded into it.
        service.setToggleAlbumAutoSync("Camera", camera.getPath(), true);
        service.setToggleAlbumAutoSync(album, null, true);
        File upload = tmp.newFolder("upload");
        CloudHost.store().addMedia("Camera", MediaFiles.image(upload, "c1.jpg", 64, 48, 0xff0000, 5));
        CloudHost.store().addMedia(album, MediaFiles.image(upload, "p1.jpg", 64, 48, 0x0000ff, 5));
    }

    @Test
    public void theTimeLineMergesTheSyncedCameraCloudPhotosByBackupDayWithTheirThumbnails() throws Exception {
        // a "Party" photo isn't for the time line
        cameraAndCloudAlbum("Party");

        final GalleryScreen screen = GalleryScreen.launch();
        // the start uploads a.jpg to the cloud's Camera album: it stays a local item
        CloudSyncTest.await(screen, () -> CloudSyncTest.cloudTitles("Camera").contains("a.jpg")
                && sectionCounts(screen).size() == 2);

        // Two sections of one photo each: c1.jpg by its backup day and the local a.jpg. The Party
        // photo is left out.
        assertEquals("[1, 1]", sectionCounts(screen).toString());
        Object renderer = field(screen.top(), "mAlbumView");
        // The first entry of the renderer's sliding window must be the cloud photo, with its
        // thumbnail loaded as a texture.
        LocalTimeAlbumSlidingWindow.AlbumEntry first =
                ((LocalTimeAlbumSlidingWindow) field(renderer, "mDataWindow")).get(0);
        assertEquals("c1.jpg", first.item.getName());
        assertTrue(first.item instanceof CloudImage);
        assertNotNull(first.bitmapTexture);
    }

    @Test
    @Config(shadows = MediaFiles.Scanner.class)
    public void addToAlbumTakesACloudOnlyAlbumAndCopiesTheSelectionIntoIt() throws Exception {
        // Mounted storage with free blocks, so the copy has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        // one local photo and one cloud photo of the synced camera on the time line
        cameraAndCloudAlbum("Pets");
        final GalleryScreen screen = GalleryScreen.launch();
        CloudSyncTest.await(screen, () -> GroupUtils.getCustomGroups(screen.activity).contains("Pets")
                && sectionCounts(screen).size() == 2);

        // Selects a.jpg and c1.jpg, the only photos on the time line.
        screen.selectTwoOnTheTimeLine();
        screen.activity.findViewById(R.id.btn_add_to).performClick();
        screen.settle();
        AlbumSetDataLoader albums = (AlbumSetDataLoader) field(screen.top(), "mAlbumSetDataAdapter");
        int slot = 0;
        while (!"Pets".equals(albums.getMediaSet(slot).getName())) slot++;
        assertTrue(albums.getMediaSet(slot) instanceof CloudAlbum);
        AlbumSetSlotView slots = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        screen.tapSlot(slots, slots.getSlotRect(slot));
        // copy
        ListView ways = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        ways.performItemClick(null, 1, 1);
        // Waits for the cloud copy to finish and the page to return to the time line.
        CloudSyncTest.await(screen, () -> CloudSyncTest.cloudTitles("Pets").contains("c1.jpg")
                && screen.top() instanceof LocalTimeAlbumPage);

        // the cloud photo is copied in the cloud, the local one into the album's synced folder
        assertEquals("[p1.jpg, c1.jpg]", CloudSyncTest.cloudTitles("Pets"));
        // The local photo lands as a file in the album's group folder.
        assertTrue(new File(GroupUtils.GROUP_PATH + "Pets", "a.jpg").isFile());
        // the albums tab lists the folder and the cloud album as one: the folder's photo, then
        // the cloud's
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();
        albums = (AlbumSetDataLoader) field(screen.top(), "mAlbumSetDataAdapter");
        slot = 0;
        while (!"Pets".equals(albums.getMediaSet(slot).getName())) slot++;
        // Three items: the folder's a.jpg plus p1.jpg and c1.jpg from the cloud.
        assertEquals(3, albums.getTotalCount(slot));
        slots = (AlbumSetSlotView) field(screen.top(), "mSlotView");
        screen.tapSlot(slots, slots.getSlotRect(slot));
        AlbumDataLoader page = (AlbumDataLoader) field(screen.top(), "mAlbumDataAdapter");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < page.size(); i++) {
            shown.add(page.get(i).getName());
        }
        // The local item is listed by its name without extension, before the cloud items.
        assertEquals("[a, p1.jpg, c1.jpg]", shown.toString());
    }

    @Test
    public void deletingCloudPhotosFromTheTimeLineMovesThemToTheCloudBin() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        MediaFiles.image(camera, "a.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(tmp.getRoot());
        ILPCSManager service = signIn();
        service.setToggleAlbumAutoSync("Camera", camera.getPath(), true);
        File upload = tmp.newFolder("upload");
        CloudHost.store().addMedia("Camera", MediaFiles.image(upload, "c1.jpg", 64, 48, 0xff0000, 5));
        CloudHost.store().addMedia("Camera", MediaFiles.image(upload, "c2.jpg", 64, 48, 0x0000ff, 5));
        final GalleryScreen screen = GalleryScreen.launch();
        CloudSyncTest.await(screen, () -> sectionCounts(screen).size() == 2);
        // The cloud day section holds c1 and c2; the local one holds a.jpg.
        assertEquals("[2, 1]", sectionCounts(screen).toString());

        // The selection covers the two cloud photos, as the assertions below show.
        screen.selectTwoOnTheTimeLine();
        screen.activity.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // One section left means the cloud day section is gone.
        CloudSyncTest.await(screen, () -> sectionCounts(screen).size() == 1);

        // the local photo stays; the cloud ones are in the cloud's bin
        assertEquals("[1]", sectionCounts(screen).toString());
        String left = CloudSyncTest.cloudTitles("Camera");
        assertFalse(left, left.contains("c1.jpg") || left.contains("c2.jpg"));
        Cursor bin = screen.activity.getContentResolver().query(CloudManager.CLOUD_TRASH_URI,
                null, null, null, null);
        // Both deleted cloud photos sit in the cloud bin.
        assertEquals(2, bin.getCount());
        bin.close();
    }

    @Test
    public void aCloudPhotoOpenedAfterItsSmallThumbnailShowsTheLargerOne() throws Exception {
        signIn();
        long id = CloudHost.store().addMedia("Party",
                MediaFiles.image(tmp.newFolder("upload"), "p1.jpg", 1024, 768, 0x0000ff, 2));
        GalleryApp app = (GalleryApp) RuntimeEnvironment.getApplication();
        MediaItem item = (MediaItem) app.getDataManager().getMediaObject(
                CloudSource.PATH_IMAGE_ITEM.getChild(id));
        // A thumbnail is requested first, so it exists before the full view is opened.
        assertNotNull(item.requestImage(3).run(ThreadPool.JOB_CONTEXT_STUB));
        // the full view decodes the larger thumbnail (512 wide), not the small one (128)
        assertEquals(512, item.requestLargeImage().run(ThreadPool.JOB_CONTEXT_STUB).getWidth());
    }

    /**
     * getTimeLayout may be null before layout, which yields an empty list, so the awaits can poll
     * it safely.
     */
    private static List<Integer> sectionCounts(GalleryScreen screen) throws Exception {
        List<Integer> counts = new ArrayList<>();
        List<GridLayout> sections = ((LocalTimeSlotView) field(screen.top(), "mSlotView")).getTimeLayout();
        for (int i = 0; sections != null && i < sections.size(); i++) {
            counts.add(sections.get(i).getSlotCount());
        }
        return counts;
    }

}
