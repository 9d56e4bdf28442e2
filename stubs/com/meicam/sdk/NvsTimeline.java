// Stand-in for the Meishe video SDK's timeline (not available here): it holds video tracks of
// clips and reports their real duration in microseconds.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsTimeline {
    private final NvsVideoResolution mVideoRes;
    final List<NvsVideoTrack> mVideoTracks = new ArrayList<>();
    // Stopped position in microseconds, kept by NvsStreamingContext.
    long mPosition;

    NvsTimeline(NvsVideoResolution videoRes) {
        mVideoRes = videoRes;
    }

    public NvsVideoTrack appendVideoTrack() {
        NvsVideoTrack track = new NvsVideoTrack();
        mVideoTracks.add(track);
        return track;
    }

    public long getDuration() {
        long duration = 0;
        for (NvsVideoTrack track : mVideoTracks) {
            duration = Math.max(duration, track.getDuration());
        }
        return duration;
    }

    public NvsVideoResolution getVideoRes() {
        return mVideoRes;
    }
}
