package com.syteza.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.data.localtime.LocalTimeMergeAlbum;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumViewModel;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.gallery.util.ThreadPool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        assertEquals(3, items);
    }

    @Test
    public void timeLineGroupsItemsByDayNewestFirst() {
        LocalTimeMergeAlbum timeLine = (LocalTimeMergeAlbum) dataManager.getMediaSet(
                Path.fromString("/local/timeall").getChild(MediaSetUtils.TIME_BUCKET_ID));
        timeLine.reload();
        assertEquals(3, timeLine.getMediaItemCount());
        List<LocalTimeDateUtil.TimeEntry> days = timeLine.getTimeEntry(LocalTimeAlbumViewModel.DAY);
        assertEquals(2, days.size());
        assertEquals("Today", days.get(0).timeName);
        assertEquals(2, days.get(0).timeCount);
        assertEquals(1, days.get(1).timeCount);
        MediaItem newest = timeLine.getMediaItem(0, 1).get(0);
        assertTrue(newest.getFilePath(), newest.getFilePath().contains("Camera"));
        // An item found again through its content URI, and its thumbnail.
        assertEquals(newest.getPath(), dataManager.findPathByUri(newest.getContentUri(), null));
        Bitmap thumbnail = newest.requestImage(2).run(ThreadPool.JOB_CONTEXT_STUB);
        assertNotNull(thumbnail);
    }
}
