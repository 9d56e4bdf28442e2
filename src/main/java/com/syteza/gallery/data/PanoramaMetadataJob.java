/*
 * Runs LightCycleHelper.getPanoramaMetadata for one Uri as a ThreadPool job, keeping the context
 * and Uri until run is called.
 */
package com.syteza.gallery.data;

import android.content.Context;
import android.net.Uri;

import com.syteza.gallery.util.LightCycleHelper;
import com.syteza.gallery.util.ThreadPool;

public class PanoramaMetadataJob implements ThreadPool.Job<LightCycleHelper.PanoramaMetadata> {
    Context mContext;
    Uri mUri;

    public PanoramaMetadataJob(Context context, Uri uri) {
        this.mContext = context;
        this.mUri = uri;
    }

    @Override
    public LightCycleHelper.PanoramaMetadata run(ThreadPool.JobContext jc) {
        // The job context goes unused here.
        return LightCycleHelper.getPanoramaMetadata(this.mContext, this.mUri);
    }
}
