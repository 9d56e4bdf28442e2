/*
 * Runs the gallery start against a CloudHost cloud service and its cloud store to check what sync
 * does on launch. Each test sets up local folders indexed in the media store, then the service's
 * sign-in, network and toggle state, and the store's contents. It then launches GalleryScreen and
 * lets background work settle through await. Finally it reads the cloud media table through
 * cloudTitles and checks the visible tip views.
 */
package com.syteza.gallery.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.syteza.cloudservice.lpcs.ILPCSManager;
import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.util.GroupUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signedInStartFetchesTheCloudAlbumsAndThumbnailsAndUploadsTheSyncedFolder() throws Exception {
        File root = tmp.getRoot();
        File trip = new File(root, "Trip");
        MediaFiles.image(trip, "local.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(root);
        ILPCSManager service = CloudHost.install(true);
        CloudHost.wifi();
        // Auto sync is on before launch, so the sync checked below runs without any tap.
        service.setToggleAutoSync(true);
        // "Trip" synced with its local folder on an earlier run; "Party" is only in the cloud.
        service.setToggleAlbumAutoSync("Trip", trip.getPath(), true);
        service.setToggleAlbumAutoSync("Party", null, true);
        File upload = tmp.newFolder("upload");
        // Each store photo is also written to a local upload folder; neither has a thumbnail yet,
        // hence the count of 2.
        CloudHost.store().addMedia("Trip", MediaFiles.image(upload, "t1.jpg", 64, 48, 0xff0000, 3));
        CloudHost.store().addMedia("Party", MediaFiles.image(upload, "p1.jpg", 64, 48, 0x0000ff, 2));
        assertEquals(2, service.getNeedDownLoadThumbnailFileCount(ThumbnailType.LARGER_THUMBNAIL.ordinal()));

        final GalleryScreen screen = GalleryScreen.launch();

        // Waits until the local photo shows in the Trip cloud list and Party exists as a local
        // custom group.
        await(screen, () -> cloudTitles("Trip").contains("local.jpg")
                && GroupUtils.getCustomGroups(screen.activity).contains("Party"));
        // Rows come in _id order, so the cloud photo t1 is listed before the uploaded local.jpg.
        assertEquals("[t1.jpg, local.jpg]", cloudTitles("Trip"));
        // only the photo just uploaded has no thumbnail yet
        assertEquals(1, service.getNeedDownLoadThumbnailFileCount(ThumbnailType.LARGER_THUMBNAIL.ordinal()));
        // The cloud-only album also gets its group folder on disk.
        assertTrue(new File(GroupUtils.GROUP_PATH + "Party").isDirectory());
    }

    @Test
    public void signedOutStartOffersSyncAndTurnOnSignsInAndSwitchesAutoSyncOn() throws Exception {
        ILPCSManager service = CloudHost.install(false);

        GalleryScreen screen = GalleryScreen.launch();

        // Signed out, the banner shows the turn-on tip with its title.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.sync_main_layout).getVisibility());
        assertEquals("Back up your photos to the cloud",
                ((TextView) screen.activity.findViewById(R.id.sync_main_title)).getText().toString());
        screen.activity.findViewById(R.id.sync_main_right_icon_text).performClick();
        screen.settle();
        assertTrue(service.hasLogin());
        assertTrue(service.getToggleAutoSync());
    }

    @Test
    public void uploadWithoutSpaceShowsTheNoSpaceTipAndOpensTheSpacePage() throws Exception {
        File root = tmp.getRoot();
        File trip = new File(root, "Trip");
        File photo = MediaFiles.image(trip, "local.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(root);
        ILPCSManager service = CloudHost.install(true);
        CloudHost.wifi();
        service.setToggleAutoSync(true);
        service.setToggleAlbumAutoSync("Trip", trip.getPath(), true);
        // With the total space set to 10, the upload of Trip's photo does not go through, as the
        // empty Trip list below shows.
        CloudHost.store().setTotalSpace(10);

        GalleryScreen screen = GalleryScreen.launch();
        // Peeking leaves the started activity in the queue, so the check below can still take it.
        await(screen, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        assertEquals("[]", cloudTitles("Trip"));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.no_space_layout).getVisibility());
        Intent spacePage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The space page is opened with the photo's byte length as the required space.
        assertEquals("lesync://ptn/backup_space_error.do?requiredSpace=" + photo.length(),
                spacePage.getDataString());
    }

    static String cloudTitles(String album) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                CloudManager.DEFAULT_CLOUD_MEDIA_URI, new String[] {"title"}, "album_name=?",
                new String[] {album}, "_id");
        StringBuilder titles = new StringBuilder("[");
        while (c.moveToNext()) {
            // The builder holds only the bracket until the first title, so a separator goes before
            // each later one; no rows give [].
            titles.append(titles.length() > 1 ? ", " : "").append(c.getString(0));
        }
        c.close();
        return titles.append("]").toString();
    }

    /** Lets the app's background jobs run until the condition holds (or a few seconds pass). */
    static void await(GalleryScreen screen, Callable<Boolean> condition) throws Exception {
        // At most 20 settle rounds, stopping as soon as the condition holds; a condition still
        // false afterwards does not fail here, only the caller's checks do.
        for (int i = 0; i < 20 && !condition.call(); i++) {
            screen.settle();
        }
        // One more settle runs even after success, so work started by the last round also
        // finishes.
        screen.settle();
    }
}
