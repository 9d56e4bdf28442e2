/*
 * Album set page with no members of its own beyond AlbumSetPage.
 */
package com.syteza.gallery.app;

public class AlbumSetMorePage extends AlbumSetPage {
}
