package com.syteza.gallery.trash;

/**
 * A continuous-shot ("burst") folder in the trash, as the list adapter keys it by folder name.
 * The adapter only declares its map and selection list of these; nothing fills them yet.
 */
public class TrashContinusFolder {
}
