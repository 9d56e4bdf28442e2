/*
 * Four image variants: the original and three thumbnail sizes.
 */
package com.syteza.gallery.cloud;

public enum ThumbnailType {
    ORIGIN,
    LARGER_THUMBNAIL,
    MIDDLE_THUMBNAIL,
    SMALLER_THUMBNAIL;
}
