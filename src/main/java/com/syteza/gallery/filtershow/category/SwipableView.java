/*
 * Declares one no-argument delete operation that implementing views must provide.
 */
package com.syteza.gallery.filtershow.category;

public interface SwipableView {
    void delete();
}
