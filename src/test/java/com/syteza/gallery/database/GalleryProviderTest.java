/*
 * Exercises the gallery's content provider through the application's ContentResolver under
 * Robolectric, covering group rows and their memberships, the built-in system groups, trash rows,
 * and URIs the provider does not match. The tests add rows through GroupBucketHelper or by direct
 * resolver calls. They then read the results back through two small query helpers, one counting
 * rows and one fetching a group's title. Each test checks the counts that insert, update and
 * delete return, and what later queries see.
 */
package com.syteza.gallery.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.syteza.gallery.data.GroupBucketHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryProviderTest {
    /**
     * Taken once from the Robolectric application, so every helper and assertion in a test talks
     * to the same provider.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Projects only _id, since only the row count matters; a null selection counts every row at
     * the URI, and try-with-resources closes the cursor.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, new String[] {"_id"}, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Queries the single group by appending its id to the groups URI and returns null when no row
     * comes back, which is how a deleted group is detected.
     */
    private String title(long groupId) {
        try (Cursor cursor = resolver.query(
                ContentUris.withAppendedId(GalleryContract.Groups.CONTENT_URI, groupId),
                new String[] {"title"}, null, null, null)) {
            // moveToFirst is false on an empty cursor, so a missing group gives null rather than
            // an exception.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void groupsAndTheirMembershipsAreStoredChangedAndDeletedTogether() {
        // The returned URI ends in the new group's id, which parseId reads back for the membership
        // and update calls.
        Uri group = GroupBucketHelper.insertGroupBucketToGroupTable(resolver, "Trip");
        long id = ContentUris.parseId(group);
        assertNotNull(GroupBucketHelper.insertGroupMemberShip(resolver, "/sdcard/a.jpg", id, 2));
        // one row per (path, group)
        assertNull(GroupBucketHelper.insertGroupMemberShip(resolver, "/sdcard/a.jpg", id, 2));
        // Still one row after the refused duplicate, so the second insert left nothing behind.
        assertEquals(1, count(GalleryContract.GroupMemberShips.CONTENT_URI, "group_id = ?",
                String.valueOf(id)));

        ContentValues values = new ContentValues();
        values.put("title", "Holiday");
        // An update by selection on the collection URI reports the number of rows changed, 1 here.
        assertEquals(1, resolver.update(GalleryContract.Groups.CONTENT_URI, values, "_id = ?",
                new String[] {String.valueOf(id)}));
        assertEquals("Holiday", title(id));

        // Deleting through the item URI with no selection removes that group; the count over all
        // memberships must then be 0, so the group's memberships go with it.
        assertEquals(1, resolver.delete(group, null, null));
        assertNull(title(id));
        assertEquals(0, count(GalleryContract.GroupMemberShips.CONTENT_URI, null));
    }

    @Test
    public void systemGroupsAreMadeOnFirstUseAndTheFavoritesStay() {
        // The second add reuses the group the first add created, which the count of system_id 1
        // rows below confirms.
        assertNotNull(GroupBucketHelper.addToFavoriteGroup(resolver, "/sdcard/a.jpg", 2));
        assertNotNull(GroupBucketHelper.addToFavoriteGroup(resolver, "/sdcard/b.jpg", 2));
        // System id 1 is the favourites group; its title is checked through the ordinary groups
        // URI.
        int favorites = GroupBucketHelper.getSystemGroupId(resolver, 1);
        assertEquals("Favorite", title(favorites));
        assertEquals(1, count(GalleryContract.Groups.CONTENT_URI, "system_id = ?", "1"));
        assertTrue(GroupBucketHelper.isExistInFavoriteGroup(resolver, "/sdcard/b.jpg"));

        // The panorama group takes no memberships, and unknown system groups are refused.
        assertNull(GroupBucketHelper.addToPanoGroup(resolver, "/sdcard/c.jpg", 2));
        // A raw membership that names system group 7 instead of a group_id; the provider returns
        // null rather than a row URI.
        ContentValues unknown = new ContentValues();
        unknown.put("path", "/sdcard/c.jpg");
        unknown.put("system_id", 7);
        unknown.put("type", 2);
        assertNull(resolver.insert(GalleryContract.GroupMemberShips.CONTENT_URI, unknown));

        // The favorites group cannot be deleted; its members can be taken out.
        assertEquals(0, resolver.delete(ContentUris.withAppendedId(
                GalleryContract.Groups.CONTENT_URI, favorites), null, null));
        // Only a.jpg is taken out, so b.jpg stays and the group keeps one member.
        GroupBucketHelper.deleteFromFavoriteGroup(resolver, "/sdcard/a.jpg");
        assertEquals(1, count(GalleryContract.GroupMemberShips.CONTENT_URI, "group_id = ?",
                String.valueOf(favorites)));
    }

    @Test
    public void trashRowsAndUnknownUris() {
        ContentValues trash = new ContentValues();
        trash.put("title", "a.jpg");
        trash.put("old_full_path", "/sdcard/DCIM/a.jpg");
        // The returned URI names the new trash row and is used below both for its id and as an
        // item URI to query.
        Uri row = resolver.insert(GalleryContract.TrashFiles.CONTENT_URI, trash);
        assertNotNull(row);
        ContentValues restored = new ContentValues();
        restored.put("old_full_path", "/sdcard/Pictures/a.jpg");
        // The row id is the URI's last path segment, passed as the selection argument.
        assertEquals(1, resolver.update(GalleryContract.TrashFiles.CONTENT_URI, restored,
                "_id = ?", new String[] {row.getLastPathSegment()}));
        assertEquals(1, count(GalleryContract.TrashFiles.CONTENT_URI, "old_full_path = ?",
                "/sdcard/Pictures/a.jpg"));
        // Querying the item URI itself returns the updated path, so item and collection URIs see
        // the same row.
        try (Cursor cursor = resolver.query(row, new String[] {"old_full_path"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("/sdcard/Pictures/a.jpg", cursor.getString(0));
        }
        assertEquals(1, resolver.delete(GalleryContract.TrashFiles.CONTENT_URI, "title = ?",
                new String[] {"a.jpg"}));

        // A path under the provider's authority that it does not match: insert gives null, update
        // and delete report 0 rows, and query throws IllegalArgumentException.
        Uri unknown = Uri.withAppendedPath(GalleryContract.AUTHORITY_URI, "nothing");
        assertNull(resolver.insert(unknown, trash));
        assertEquals(0, resolver.update(unknown, trash, null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query of an unknown URI");
        } catch (IllegalArgumentException expected) {
            // The message must contain the unmatched segment, "nothing", so the failure points to
            // the bad URI.
            assertTrue(expected.getMessage(), expected.getMessage().contains("nothing"));
        }
    }
}
