/*
 * Checks the gallery's media model over three indexed images, two in a Camera folder and one in
 * Trip, reached through the app's DataManager. Tests walk the all-media set's albums and the
 * day-grouped time line. They also check content listeners fired by a media store scan, bucket
 * listing by media kind, and a secure album filled by id. Each album is reloaded before its counts
 * and items are read. reload returns a version that stays the same when nothing changed and rises
 * after a change.
 */
package com.syteza.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.data.localtime.LocalTimeMergeAlbum;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumViewModel;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.gallery.util.ThreadPool;
import com.syteza.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MediaModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataManager dataManager;

    @Before
    public void setUp() throws Exception {
        // The US locale makes the time line's day names English.
        Locale.setDefault(Locale.US);
        File root = tmp.getRoot();
        MediaFiles.image(new File(root, "Camera"), "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(new File(root, "Camera"), "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.image(new File(root, "Trip"), "c.png", 20, 20, 0x0000ff, 3);
        MediaFiles.index(root);
        dataManager = ((GalleryApp) RuntimeEnvironment.getApplication()).getDataManager();
    }

    @Test
    public void albumsListTheMediaStoreBuckets() {
        // The all set must be reloaded before its sub sets are listed, and each album before its
        // count is read.
        MediaSet all = dataManager.getMediaSet(dataManager.getTopSetPath(DataManager.INCLUDE_ALL));
        all.reload();
        List<String> names = new ArrayList<>();
        int items = 0;
        for (int i = 0; i < all.getSubMediaSetCount(); i++) {
            MediaSet album = all.getSubMediaSet(i);
            album.reload();
            names.add(album.getName());
            items += album.getMediaItemCount();
        }
        assertTrue(names.toString(), names.contains("Camera"));
        assertTrue(names.toString(), names.contains("Trip"));
        // The item counts over all albums add up to the three images.
        assertEquals(3, items);
    }

    @Test
    public void timeLineGroupsItemsByDayNewestFirst() {
        LocalTimeMergeAlbum timeLine = (LocalTimeMergeAlbum) dataManager.getMediaSet(
                Path.fromString("/local/timeall").getChild(MediaSetUtils.TIME_BUCKET_ID));
        timeLine.reload();
        assertEquals(3, timeLine.getMediaItemCount());
        List<LocalTimeDateUtil.TimeEntry> days = timeLine.getTimeEntry(LocalTimeAlbumViewModel.DAY);
        // There are two day entries: today's holds the two Camera images, and the older one holds
        // the Trip image.
        assertEquals(2, days.size());
        assertEquals("Today", days.get(0).timeName);
        assertEquals(2, days.get(0).timeCount);
        assertEquals(1, days.get(1).timeCount);
        MediaItem newest = timeLine.getMediaItem(0, 1).get(0);
        assertTrue(newest.getFilePath(), newest.getFilePath().contains("Camera"));
        // An item found again through its content URI, and its thumbnail.
        assertEquals(newest.getPath(), dataManager.findPathByUri(newest.getContentUri(), null));
        // The image job runs on the calling thread with the stub job context.
        Bitmap thumbnail = newest.requestImage(2).run(ThreadPool.JOB_CONTEXT_STUB);
        assertNotNull(thumbnail);
    }

    /**
     * Returns the first sub set of the reloaded all set with this exact name, failing the test if
     * none matches.
     */
    private MediaSet album(String name) {
        MediaSet all = dataManager.getMediaSet(dataManager.getTopSetPath(DataManager.INCLUDE_ALL));
        all.reload();
        for (int i = 0; i < all.getSubMediaSetCount(); i++) {
            if (name.equals(all.getSubMediaSet(i).getName())) {
                return all.getSubMediaSet(i);
            }
        }
        throw new AssertionError("no album " + name);
    }

    @Test
    public void anAlbumReloadsWhenTheMediaStoreChanges() throws Exception {
        MediaSet camera = album("Camera");
        // A one-element array lets the listener lambda count calls.
        int[] told = {0};
        ContentListener listener = () -> told[0]++;
        camera.addContentListener(listener);
        long version = camera.reload();
        assertEquals(2, camera.getMediaItemCount());
        // A reload with no change returns the same version.
        assertEquals(version, camera.reload());

        File added = MediaFiles.image(new File(tmp.getRoot(), "Camera"), "d.jpg", 8, 8, 0xffffff, 0);
        MediaStoreProvider.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), added);
        // The change notice is delivered on the main looper, so the looper is idled before
        // counting.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // One scan fires the listener exactly once.
        assertEquals(1, told[0]);
        assertTrue(camera.reload() > version);
        assertEquals(3, camera.getMediaItemCount());
    }

    @Test
    public void bucketsAreListedByMediaKind() throws Exception {
        File video = new File(tmp.getRoot(), "Trip/clip.mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        MediaStoreProvider.scanFile(resolver, video);
        // The three kind values give different bucket sets: 2 and 6 list both folders, while 4
        // lists only Trip, the folder holding the clip.
        assertEquals("[Camera, Trip]", names(BucketHelper.loadBucketEntries(null, resolver, 2)));
        assertEquals("[Trip]", names(BucketHelper.loadBucketEntries(null, resolver, 4)));
        assertEquals("[Camera, Trip]", names(BucketHelper.loadBucketEntries(null, resolver, 6)));
        // An unknown bucket id gives an empty name.
        assertEquals("", BucketHelper.getBucketName(resolver, 12345));
    }

    private static String names(BucketHelper.BucketEntry[] entries) {
        List<String> names = new ArrayList<>();
        for (BucketHelper.BucketEntry entry : entries) {
            names.add(entry.bucketName);
        }
        // Sorting keeps the result independent of query order.
        java.util.Collections.sort(names);
        return names.toString();
    }

    @Test
    public void secureAlbumHoldsTheCameraItemsNewestFirst() {
        List<Integer> ids = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " = ?", new String[] {"Camera"},
                "_id")) {
            // Collects the Camera ids in ascending _id order.
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        SecureAlbum secure = (SecureAlbum) dataManager.getMediaSet(Path.fromString(
                dataManager.getTopSetPath(11)).getChild(MediaSetUtils.CAMERA_BUCKET_ID));
        long version = secure.reload();
        secure.addMediaItem(false, ids.get(0));
        secure.addMediaItem(false, ids.get(1));
        // an id the media store no longer has
        secure.addMediaItem(false, 99999);
        // Adding ids bumps the version, even though one of them matches no media.
        assertTrue(secure.reload() > version);
        List<String> names = new ArrayList<>();
        for (MediaItem item : secure.getMediaItem(0, 10)) {
            names.add(new File(item.getFilePath()).getName());
        }
        // The unknown id yields no item, and the two Camera images come out with b.jpg first.
        assertEquals("[b.jpg, a.jpg]", names.toString());
    }
}
