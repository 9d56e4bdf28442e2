/*
 * Callbacks reporting a stitching job for a URI being queued, progressing and finished.
 */
package com.syteza.gallery.app;

import android.net.Uri;

public interface StitchingChangeListener {
    public void onStitchingQueued(Uri uri);

    public void onStitchingResult(Uri uri);

    public void onStitchingProgress(Uri uri, int progress);
}
