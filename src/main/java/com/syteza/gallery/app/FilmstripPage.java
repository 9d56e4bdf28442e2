/*
 * PhotoPage variant that always reports it is not a continuous shot.
 */
package com.syteza.gallery.app;

public class FilmstripPage extends PhotoPage {

    @Override
    public boolean isContinuousShot() {
        return false;
    }
}
