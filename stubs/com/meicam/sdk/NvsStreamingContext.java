// Stand-in for the Meishe video SDK's streaming context (native engine, not available here).
// It keeps timelines and a simulated play clock; nothing is decoded, rendered or encoded: a
// compile copies the clip's samples in range into the output file.
// The licence path given to init() is passed through unchecked by this stand-in.
package com.meicam.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syteza.gallery.common.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class NvsStreamingContext {
    private static final int STATE_STOPPED = 0;
    private static final int STATE_PLAYBACK = 3;

    private static NvsStreamingContext sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final NvsAssetPackageManager mAssetPackageManager = new NvsAssetPackageManager();
    private PlaybackCallback mPlaybackCallback;
    private CompileCallback2 mCompileCallback2;
    private Hashtable<String, Object> mCompileConfigurations;
    private int mState = STATE_STOPPED;
    private NvsTimeline mPlayTimeline;
    private long mPlayStart;
    private long mPlayEnd;
    private long mPlayStartClock;

    private final Runnable mEofRunnable = new Runnable() {
        @Override
        public void run() {
            NvsTimeline timeline = mPlayTimeline;
            timeline.mPosition = mPlayEnd;
            mState = STATE_STOPPED;
            if (mPlaybackCallback != null) {
                mPlaybackCallback.onPlaybackEOF(timeline);
            }
        }
    };

    public interface PlaybackCallback {
        void onPlaybackPreloadingCompletion(NvsTimeline timeline);

        void onPlaybackStopped(NvsTimeline timeline);

        void onPlaybackEOF(NvsTimeline timeline);
    }

    public interface CompileCallback2 {
        // isCanceled is true when the compile did not produce the output file.
        void onCompileCompleted(NvsTimeline timeline, boolean isCanceled);
    }

    public static synchronized NvsStreamingContext init(Context context, String licensePath, int flags) {
        if (sInstance == null) {
            sInstance = new NvsStreamingContext();
        }
        return sInstance;
    }

    public static synchronized NvsStreamingContext getInstance() {
        return sInstance;
    }

    public NvsTimeline createTimeline(NvsVideoResolution videoRes, NvsRational fps, NvsAudioResolution audioRes) {
        if (videoRes == null || videoRes.imageWidth <= 0 || videoRes.imageHeight <= 0) {
            return null;
        }
        return new NvsTimeline(videoRes);
    }

    public boolean connectTimelineWithLiveWindow(NvsTimeline timeline, NvsLiveWindow liveWindow) {
        return timeline != null && liveWindow != null;
    }

    public boolean seekTimeline(NvsTimeline timeline, long timestamp, int videoSizeMode, int flags) {
        if (timeline == null) {
            return false;
        }
        stop();
        timeline.mPosition = Math.max(0, Math.min(timestamp, timeline.getDuration()));
        return true;
    }

    public boolean playbackTimeline(NvsTimeline timeline, long startTime, long endTime, int videoSizeMode,
            boolean preload, int flags) {
        if (timeline == null) {
            return false;
        }
        stop();
        long duration = timeline.getDuration();
        long start = Math.max(0, Math.min(startTime, duration));
        long end = (endTime < 0 || endTime > duration) ? duration : endTime;
        if (end <= start) {
            return false;
        }
        mPlayTimeline = timeline;
        mPlayStart = start;
        mPlayEnd = end;
        mPlayStartClock = SystemClock.uptimeMillis();
        mState = STATE_PLAYBACK;
        if (preload && mPlaybackCallback != null) {
            final PlaybackCallback callback = mPlaybackCallback;
            mHandler.post(() -> callback.onPlaybackPreloadingCompletion(timeline));
        }
        mHandler.postDelayed(mEofRunnable, (mPlayEnd - mPlayStart) / 1000);
        return true;
    }

    public long getTimelineCurrentPosition(NvsTimeline timeline) {
        if (timeline == null) {
            return 0;
        }
        if (mState == STATE_PLAYBACK && timeline == mPlayTimeline) {
            long elapsedUs = (SystemClock.uptimeMillis() - mPlayStartClock) * 1000;
            return Math.min(mPlayStart + elapsedUs, mPlayEnd);
        }
        return timeline.mPosition;
    }

    public int getStreamingEngineState() {
        return mState;
    }

    public void stop() {
        if (mState != STATE_PLAYBACK) {
            return;
        }
        mHandler.removeCallbacks(mEofRunnable);
        NvsTimeline timeline = mPlayTimeline;
        timeline.mPosition = getTimelineCurrentPosition(timeline);
        mState = STATE_STOPPED;
        if (mPlaybackCallback != null) {
            mPlaybackCallback.onPlaybackStopped(timeline);
        }
    }

    public void clearCachedResources(boolean asynchronous) {
        // Nothing is cached: no frame is ever decoded.
    }

    public void setPlaybackCallback(PlaybackCallback callback) {
        mPlaybackCallback = callback;
    }

    public void setCompileCallback2(CompileCallback2 callback) {
        mCompileCallback2 = callback;
    }

    public void setCompileConfigurations(Hashtable<String, Object> configurations) {
        mCompileConfigurations = configurations;
    }

    public Hashtable<String, Object> getCompileConfigurations() {
        return mCompileConfigurations;
    }

    public void setCustomCompileVideoHeight(int height) {
        // Only an encoder would use it; this stand-in has none.
    }

    /**
     * There is no encoder behind this stand-in: on a worker thread the samples of the timeline's
     * clip that lie in the range are copied as they are (no effect applied) into the output file,
     * then the compile is reported on the main thread, isCanceled true when no file was written.
     * Only the first clip of the first track is read: the app appends one.
     */
    public boolean compileTimeline(NvsTimeline timeline, long startTime, long endTime, String outputFilePath,
            int videoResolutionGrade, int videoBitrateGrade, int flags) {
        if (timeline == null) {
            return false;
        }
        stop();
        final String source = timeline.mVideoTracks.isEmpty()
                || timeline.mVideoTracks.get(0).mClips.isEmpty()
                ? null : timeline.mVideoTracks.get(0).mClips.get(0).mFilePath;
        final CompileCallback2 callback = mCompileCallback2;
        new Thread(() -> {
            boolean written = false;
            if (source != null) {
                try {
                    BitmapUtils.genVideoUsingMuxer(source, outputFilePath, startTime / 1000,
                            endTime / 1000, true, true, null);
                    written = new File(outputFilePath).isFile();
                } catch (IOException | RuntimeException e) {
                    new File(outputFilePath).delete();
                }
            }
            final boolean canceled = !written;
            if (callback != null) {
                mHandler.post(() -> callback.onCompileCompleted(timeline, canceled));
            }
        }, "NvsCompile").start();
        return true;
    }

    public NvsAssetPackageManager getAssetPackageManager() {
        return mAssetPackageManager;
    }
}
