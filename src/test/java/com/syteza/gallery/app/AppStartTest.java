/*
 * Robolectric tests of what the application's onCreate does to the custom group table. Group rows
 * are written through GroupBucketHelper and a group folder is made with GroupUtils before onCreate
 * runs; the test then compares the names GroupUtils.getCustomGroupsById returns. The second test
 * also opens the albums tab through GalleryScreen before and after the restarts. Between them it
 * clears the app's DataManager by reflection.
 */
package com.syteza.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.R;
import com.syteza.gallery.data.AlbumBean;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.util.GroupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startKeepsOneGroupPerNameAndDropsGroupsWhoseFolderIsGone() {
        GalleryAppImpl app = (GalleryAppImpl) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // Trip is inserted twice and only Trip gets a folder. The expected list keeps one Trip,
        // drops Gone, and keeps Video although no folder is made for it here.
        GroupBucketHelper.insertGroupBucketToGroupTable(resolver, "Trip");
        GroupBucketHelper.insertGroupBucketToGroupTable(resolver, "Gone");
        GroupBucketHelper.insertGroupBucketToGroupTable(resolver, "Trip");
        GroupBucketHelper.insertGroupBucketToGroupTable(resolver, "Video");
        assertTrue(GroupUtils.makeGroupDir("Trip"));

        app.onCreate();

        List<String> names = new ArrayList<>();
        for (AlbumBean group : GroupUtils.getCustomGroupsById(app)) {
            names.add(group.getAlubmName());
        }
        assertEquals("[Trip, Video]", names.toString());
    }

    @Test
    public void restartsDropTypedGroupsWithoutAFolderAndTheAlbumsTabStillListsTheBin() throws Exception {
        GalleryAppImpl app = (GalleryAppImpl) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        GroupBucketHelper.addToSelfGroup(resolver, "/sdcard/a.jpg", 2);
        GroupBucketHelper.addToFavoriteGroup(resolver, "/sdcard/b.jpg", 2);
        assertTrue(GroupUtils.makeGroupDir("Trip"));
        GalleryScreen first = GalleryScreen.launch();
        first.activity.findViewById(R.id.tab_albumset).performClick();
        first.settle();

        // onCreate runs twice, as two restarts would, and the list is checked only after both.
        app.onCreate();
        app.onCreate();

        List<String> names = new ArrayList<>();
        for (AlbumBean group : GroupUtils.getCustomGroupsById(app)) {
            names.add(group.getAlubmName());
        }
        // typed groups too: "Self" has no folder, "Favorite" is kept by name
        assertEquals("[Favorite]", names.toString());
        // the next start is a new process: its own DataManager reads the albums afresh
        Field dataManager = GalleryAppImpl.class.getDeclaredField("mDataManager");
        dataManager.setAccessible(true);
        dataManager.set(app, null);
        GalleryScreen screen = GalleryScreen.launch();
        screen.activity.findViewById(R.id.tab_albumset).performClick();
        screen.settle();
        // The top page's mAlbumSetDataAdapter is read by reflection. Its last entry must be the
        // bin, even though a Trip folder exists with no Trip group row.
        AlbumSetDataLoader albums = GalleryScreen.field(screen.top(), "mAlbumSetDataAdapter");
        assertEquals("Recently deleted", albums.getMediaSet(albums.size() - 1).getName());
    }
}
