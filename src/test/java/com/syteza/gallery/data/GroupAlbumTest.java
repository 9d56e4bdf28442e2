/*
 * Checks user-made group albums and the video group against the media store, with the MediaFiles
 * scanner shadow in place. The first test follows the add-album steps: it inserts a group row,
 * makes its folder, then copies one photo and moves another into it. It then checks the files, the
 * media store index, the group's listing in the all-media set, and its deletion. The second test
 * files two videos into the system video group with different kinds, then checks that the loaded
 * album builds each item's class and media type from that kind.
 */
package com.syteza.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.GroupUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaFiles.Scanner.class)
public class GroupAlbumTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GalleryApp app = (GalleryApp) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * True when the media store has a row whose data column equals the path.
     */
    private boolean indexed(String path) {
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, MediaStore.MediaColumns.DATA + " = ?", new String[] {path},
                null)) {
            return cursor.moveToFirst();
        }
    }

    @Test
    public void groupAlbumIsCreatedFilledListedAndDeleted() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        File copied = MediaFiles.image(camera, "a.jpg", 40, 30, 0xff0000, 0);
        File moved = MediaFiles.image(camera, "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(tmp.getRoot());
        // the device's storage, mounted, with 400 MB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // As the add-album page does: the group row, then its folder.
        String name = "Holiday" + System.nanoTime();
        // The new row's id, parsed from the returned URI, is the group id that the copies and the
        // album lookup use.
        long groupId = ContentUris.parseId(
                GroupBucketHelper.insertGroupBucketToGroupTable(resolver, name));
        assertTrue(GroupUtils.makeGroupDir(name));

        // With false the photo is copied into the group folder and the original stays.
        GroupUtils.batchCopy2Group(app, resolver,
                new ArrayList<>(Collections.singletonList(copied.getPath())), new ArrayList<String>(),
                (int) groupId, false);
        // With true the photo is moved: the file and its media store row leave the source.
        GroupUtils.batchCopy2Group(app, resolver,
                new ArrayList<>(Collections.singletonList(moved.getPath())), new ArrayList<String>(),
                (int) groupId, true);
        File folder = new File(GroupUtils.GROUP_PATH + name);
        assertTrue(new File(folder, "a.jpg").isFile());
        assertTrue(new File(folder, "b.jpg").isFile());
        assertTrue(copied.isFile());
        assertFalse(moved.exists());
        // Both copies and the kept original are indexed; the moved source no longer is.
        assertTrue(indexed(new File(folder, "a.jpg").getPath()));
        assertTrue(indexed(new File(folder, "b.jpg").getPath()));
        assertTrue(indexed(copied.getPath()));
        assertFalse(indexed(moved.getPath()));

        assertTrue(GroupUtils.getCustomGroups(app.getAndroidContext()).contains(name));
        MediaSet all = app.getDataManager().getMediaSet(
                app.getDataManager().getTopSetPath(DataManager.INCLUDE_ALL));
        // The set is reloaded so its sub sets include the new group.
        all.reload();
        // the group is listed once, as its folder with the copies
        MediaSet listed = null;
        for (int i = 0; i < all.getSubMediaSetCount(); i++) {
            if (name.equals(all.getSubMediaSet(i).getName())) {
                // A second match would fail here, which checks the group is not listed twice.
                assertNull(listed);
                listed = all.getSubMediaSet(i);
            }
        }
        assertNotNull(listed);
        assertTrue(listed.isGroupFolderAlbum());
        // Both photos in the folder count toward the listed album.
        assertEquals(2, listed.getMediaItemCount());

        // The group album is looked up under /local/all by its group id.
        LocalGroupAlbum album = (LocalGroupAlbum) app.getDataManager().getMediaSet(
                Path.fromString("/local/all").getChild(groupId));
        assertEquals(name, album.getName());
        // Deleting the album also drops it from the custom group list.
        album.delete();
        assertFalse(GroupUtils.getCustomGroups(app.getAndroidContext()).contains(name));
    }

    @Test
    public void videosOfAGroupTakeTheirKindFromTheShadowTable() throws Exception {
        File movies = new File(tmp.getRoot(), "Movies");
        movies.mkdirs();
        File slow = new File(movies, "slow.mp4");
        File plain = new File(movies, "plain.mp4");
        Files.write(slow.toPath(), new byte[] {1, 2, 3});
        Files.write(plain.toPath(), new byte[] {4, 5});
        MediaFiles.index(tmp.getRoot());

        // The video group is made on first use and keeps the kind in its shadow row.
        assertNotNull(GroupBucketHelper.addToVideoGroup(resolver, slow.getPath(), 10));
        // The system group id looked up with 2 is the group slow.mp4 was just added to, so
        // plain.mp4 joins that same group with kind 4.
        int videoGroup = GroupBucketHelper.getSystemGroupId(resolver, 2);
        GroupBucketHelper.insertGroupMemberShip(resolver, plain.getPath(), videoGroup, 4);

        MediaSet album = app.getDataManager().getMediaSet(
                Path.fromString("/local/video").getChild(videoGroup));
        List<String> kinds = new ArrayList<>();
        for (MediaItem item : album.getMediaItem(0, 10)) {
            kinds.add(item.getClass().getSimpleName() + " " + item.getMediaType() + " "
                    + new File(item.getFilePath()).getName());
        }
        // Sorting keeps the check independent of load order; each item's class and getMediaType
        // follow the kind stored with it.
        Collections.sort(kinds);
        assertEquals(Arrays.asList("LocalVideo 4 plain.mp4", "LocalVideoLowSpeed 10 slow.mp4"),
                kinds);
    }
}
