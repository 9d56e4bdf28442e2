/*
 * Lets a view compute a sized icon through a callback and commit its representation.
 */
package com.syteza.gallery.filtershow.controller;

public interface FilterView {
    public void computeIcon(int size, BitmapCaller caller);
    public void commitLocalRepresentation();
}
