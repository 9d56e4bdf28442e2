package com.syteza.gallery.data;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.syteza.gallery.app.GalleryApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches content URIs for a media set: a change marks it dirty (read and cleared by isDirty(),
 * which the set calls in reload()) and tells the set's content listeners.
 */
public class ChangeNotifier {
    private final MediaSet mMediaSet;
    private final AtomicBoolean mContentDirty = new AtomicBoolean(true);

    public ChangeNotifier(MediaSet set, Uri uri, GalleryApp application) {
        this(set, new Uri[] {uri}, application);
    }

    public ChangeNotifier(MediaSet set, Uri[] uris, GalleryApp application) {
        mMediaSet = set;
        ContentObserver observer = new ContentObserver(new Handler(application.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                markDirty();
            }
        };
        for (Uri uri : uris) {
            application.getContentResolver().registerContentObserver(uri, true, observer);
        }
    }

    public boolean isDirty() {
        return mContentDirty.compareAndSet(true, false);
    }

    public void fakeChange() {
        markDirty();
    }

    private void markDirty() {
        if (mContentDirty.compareAndSet(false, true)) {
            mMediaSet.notifyContentChanged();
        }
    }
}
