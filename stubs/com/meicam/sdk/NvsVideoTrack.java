// Stand-in for the Meishe video SDK's video track (not available here).
package com.meicam.sdk;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NvsVideoTrack {
    final List<NvsVideoClip> mClips = new ArrayList<>();

    NvsVideoTrack() {
    }

    /**
     * Returns null when the file does not exist. The clip's duration is read from the file's
     * metadata (0 when it cannot be read).
     */
    public NvsVideoClip appendClip(String filePath) {
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        long durationUs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms != null) {
                durationUs = Long.parseLong(ms) * 1000;
            }
        } catch (RuntimeException e) {
            durationUs = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        NvsVideoClip clip = new NvsVideoClip(filePath, durationUs);
        mClips.add(clip);
        return clip;
    }

    long getDuration() {
        long duration = 0;
        for (NvsVideoClip clip : mClips) {
            duration += clip.mDuration;
        }
        return duration;
    }
}
