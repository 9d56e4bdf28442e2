package com.syteza.gallery.ui.localtime;

/** How the time line groups its items: one section per day, month or year. */
public enum LocalTimeAlbumViewModel {
    DAY,
    MONTH,
    YEAR
}
