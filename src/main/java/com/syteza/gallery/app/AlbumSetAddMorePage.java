package com.syteza.gallery.app;

/**
 * The "more" folders of the add-to-album picker. AlbumSetAddPage checks for this class to keep
 * the shared picks on back, to drop the state beneath it after adding, and to clear the white
 * list of a group created here; everything else is inherited.
 */
public class AlbumSetAddMorePage extends AlbumSetAddPage {
}
