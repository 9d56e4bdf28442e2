package com.syteza.gallery.app;

/**
 * The photo page as it is opened from the time line, from another app's VIEW, the top-photo
 * shortcut and the secure camera review; it behaves as PhotoPage.
 */
public class SinglePhotoPage extends PhotoPage {
}
