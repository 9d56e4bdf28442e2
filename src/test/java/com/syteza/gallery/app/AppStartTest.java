package com.syteza.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.syteza.gallery.data.AlbumBean;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.util.GroupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startKeepsOneGroupPerNameAndDropsGroupsWhoseFolderIsGone() {
        GalleryAppImpl app = (GalleryAppImpl) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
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
}
