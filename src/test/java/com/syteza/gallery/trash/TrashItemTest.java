/*
 * Checks TrashItem's natural order: sorting puts the larger timestamp first, comparing the values
 * as numbers, and an item with an empty timestamp compares equal to any other.
 */
package com.syteza.gallery.trash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrashItemTest {

    /**
     * The name is set as well as the time, so each item is complete apart from the value under
     * test.
     */
    private static TrashItem item(String timestamp) {
        TrashItem item = new TrashItem();
        item.setTimestamp(timestamp);
        item.setName("IMG_" + timestamp + ".jpg");
        return item;
    }

    @Test
    public void newestDeletedItemsComeFirst() {
        List<TrashItem> items = new ArrayList<>(Arrays.asList(item("3"), item("10"), item("5")));
        Collections.sort(items);
        // Compared as strings, "5" would come before "10", so "10" first shows the timestamps are
        // compared as numbers, newest first.
        assertEquals("10", items.get(0).getTimestamp());
        assertEquals("5", items.get(1).getTimestamp());
        assertEquals("3", items.get(2).getTimestamp());
        // Items without a time are not ordered against others.
        assertEquals(0, item("").compareTo(item("4")));
    }
}
