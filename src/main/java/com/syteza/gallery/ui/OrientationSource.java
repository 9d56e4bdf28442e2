package com.syteza.gallery.ui;

/**
 * Tells how the display is rotated and how much rotation the GL content must add to stay
 * upright.
 */
public interface OrientationSource {
    int getDisplayRotation();

    int getCompensation();
}
