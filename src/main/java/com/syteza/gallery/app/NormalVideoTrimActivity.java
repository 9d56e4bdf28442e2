/*
 * Trim and filter screen for a video: it builds an editing timeline from the source clip, shows it
 * in a live preview window and keeps the trim controller in sync while playback loops between the
 * trim start and end. Filter packages are installed from bundled assets into both the streaming
 * context and the effect context. Each filter also gets a standalone effect used once, on a worker
 * thread, to render 100x100 preview thumbnails. Selecting a filter replaces the clip's effects and
 * restarts playback. Progress is polled through the handler, and lifecycle callbacks save and
 * restore the position and the playing state.
 */
package com.syteza.gallery.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectRenderCore;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoFrameInfo;
import com.meicam.sdk.NvsVideoFx;
import com.syteza.gallery.filtershow.category.VideoFilterAdapter;
import com.syteza.gallery.filtershow.meishefilter.AssetFxUtil;
import com.syteza.gallery.filtershow.meishefilter.FilterItem;
import com.syteza.gallery.filtershow.meishefilter.NvAssetManager;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the streaming context's playback callback in initNvsLiveWindow, so
 * preloading, EOF and stop events for the timeline arrive here.
 */
public class NormalVideoTrimActivity extends VideoEditBaseActivity implements NvsStreamingContext.PlaybackCallback {
    /**
     * Makes the snap to the trim start in setProgress happen only once per seek; onSeekMove clears
     * it so the next poll can snap again.
     */
    private boolean hasMoved=false;
    /**
     * Set on the first seek move so the cover-hiding animation is scheduled only once.
     */
    private boolean isPlayCoverGone = false;
    /**
     * Polls progress while playing and reposts itself; play removes and reposts it and pause
     * removes it, so at most one chain runs.
     */
    private final Runnable mProgressChecker = new Runnable() {
        public void run() {
            long position = setProgress();
            // The delay lines polls up with multiples of 100 in the position, e.g. position 1234
            // gives 1234 % 100 = 34 and a delay of 66.
            mHandler.postDelayed(mProgressChecker, 100 - (position % 100));
        }
    };
    /**
     * Handles of the two background jobs started by loadThumbnailFrame; they are cancelled before
     * new jobs start and in onDestroy.
     */
    private Future<Bitmap> extractTask;
    private Future<Bitmap> filterFramTask;
    protected NvsEffectSdkContext mNvsEffectSdkContext;
    /**
     * Render core shared by every thumbnail render in FilterFrameLoader, which cleans it up once
     * all filters are done.
     */
    NvsEffectRenderCore effectRenderCore;
    private NvsLiveWindow mNvsLiveWindow;
    private ArrayList<FilterItem> mVideoFilterDataList;
    private NvAssetManager mAssetManager;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the preview surface after a configuration change, without recreating the
        // activity.
        whenRotating();
    }

    /**
     * Replaces the container's contents with a fresh live window, reconnects the existing timeline
     * to it and seeks to position 0, so the preview starts from the beginning after a rotation.
     */
    private void whenRotating() {
        if (mVideoContainer != null) {
            mVideoContainer.removeAllViews();
        }
        NvsLiveWindow nvsLiveWindow = new NvsLiveWindow(this);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        nvsLiveWindow.setLayoutParams(layoutParams);
        nvsLiveWindow.setFillMode(1);
        mVideoContainer.addView(nvsLiveWindow);
        mNvsStreamingContext.connectTimelineWithLiveWindow(mTimeline, nvsLiveWindow);
        mNvsStreamingContext.seekTimeline(mTimeline, 0, 1, 0);
    }


    @Override
    public void initView() {
        if (info != null) {
            isPlaying = info.playing;
        }
        // The effect context must exist before the render core, the per-filter effects and the
        // asset installs in initVideoFilters, which all use it.
        mNvsEffectSdkContext = NvsEffectSdkContext.getInstance();
        if (mNvsEffectSdkContext == null) {
            NvsEffectSdkContext.init(this, "assets:/meishe20.lic", 0);
            mNvsEffectSdkContext = NvsEffectSdkContext.getInstance();
        }
        effectRenderCore = mNvsEffectSdkContext.createEffectRenderCore();
        initVideoFilters(this);
        // Each filter gets its own effect object at a 9:16 ratio; FilterFrameLoader later releases
        // these and sets them back to null.
        for (FilterItem item : mVideoFilterDataList) {
            NvsEffect videoEffect = mNvsEffectSdkContext.createVideoEffect(item.getPackageId(), new NvsRational(9, 16));
            item.setNvsEffect(videoEffect);
        }

        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mVideoFilterRcl.setLayoutManager(linearLayoutManager);
        // The adapter must exist before initNvsLiveWindow, which attaches the click listener to
        // it.
        mVideoFilterAdapter = new VideoFilterAdapter(mVideoFilterDataList);
        mVideoFilterRcl.setAdapter(mVideoFilterAdapter);

        //初始化Timeline，读取视频路径到视频轨道
        initNvsLiveWindow();

        // With no saved info, the live window stays hidden for 500 ms and is then shown.
        if (info == null) {
            if (mNvsLiveWindow != null) {
                mNvsLiveWindow.setVisibility(View.INVISIBLE);
                mNvsLiveWindow.postDelayed(() -> mNvsLiveWindow.setVisibility(View.VISIBLE),500);
            }else {
                Log.e("VideoEditActivity","mNvsLiveWindow ==null");
            }
        }
    }
    /**
     * Needs mTimeline and returns early without it, leaving mNvsLiveWindow null, which initView
     * then logs. Otherwise it appends one track holding the source clip, wires filter selection,
     * adds the live window, reads the timeline duration and connects the timeline to the window
     * last.
     */
    private void initNvsLiveWindow() {
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        if (mTimeline == null) {
            Log.e("VideoEditActivity","mTimeline ==null return ");
            return;
        }
        mNvsVideoTrack = mTimeline.appendVideoTrack();

        mNvsVideoClip = mNvsVideoTrack.appendClip(mSrcVideoPath);

        mVideoFilterAdapter.setOnClickListener(new VideoFilterAdapter.onClickListener() {
            @Override
            public void onClick(int currentVideoFilterPosition) {
                mCurrentVideoFilterPosition = currentVideoFilterPosition;
                // Only one filter applies at a time: all clip effects are removed before the
                // chosen package is added.
                mNvsVideoClip.removeAllFx();
                if (mVideoFilterDataList.get(currentVideoFilterPosition).getPackageId() != null) {
                    NvsVideoFx videofx = mNvsVideoClip.appendPackagedFx(mVideoFilterDataList.get(currentVideoFilterPosition).getPackageId());
                    mVideoFxPackageId = videofx.getVideoFxPackageId();
                } else {
                    // Entries with no package id clear the filter and store this marker string in
                    // place of a package id.
                    mVideoFxPackageId = "isFilterValid";
                }
                // Playback resumes at the trim start when it lies within the duration, otherwise
                // at 0.
                if (mTrimStartTime <= mVideoDuration) {
                    mNvsStreamingContext.seekTimeline(mTimeline, mTrimStartTime, 1, 2);
                } else {
                    mNvsStreamingContext.seekTimeline(mTimeline, 0, 1, 2);
                }
                play();
                mVideoFilterAdapter.setPo(currentVideoFilterPosition);
            }
        });
        mNvsLiveWindow = new NvsLiveWindow(this);
        mNvsLiveWindow.setFillMode(1);
        mNvsLiveWindow.setLayoutParams(layoutParams);
        mVideoContainer.addView(mNvsLiveWindow);

        mNvsStreamingContext.setPlaybackCallback(this);
        mVideoDuration=mTimeline.getDuration();

        if (mController != null) {
            // isPlayerReady makes sure initDuration is called only once, here or in
            // onPlaybackPreloadingCompletion, whichever runs first.
            if (!isPlayerReady) {
                mController.initDuration(mVideoDuration);
                isPlayerReady = true;
            }
            mController.initReady(isPlayerReady);
        }

        mNvsStreamingContext.connectTimelineWithLiveWindow(mTimeline, mNvsLiveWindow);


    }



    @Override
    protected void onResume() {
        long now = System.currentTimeMillis();
        super.onResume();
        // Restores the position saved by seeks and progress polls, unless the timeline is already
        // compiled.
        if (!mIsCompiled) {
            mNvsStreamingContext.seekTimeline(mTimeline, mCurrentPosition, 1, 2);
        }
        if (isPlaying) {
            play();
        }
        Log.d("VideoEditActivity", "onResume " + (System.currentTimeMillis() - now) + " isPlaying " + isPlaying);
    }

    @Override
    protected void onPause() {
        long now = System.currentTimeMillis();
        super.onPause();
        // Called before pause so that isPlaying records whether the engine was playing; pause
        // stops the engine, and onResume reads this flag to decide whether to resume.
        isPlaying();
        pause();
        Log.d("VideoEditActivity", "onPause " + (System.currentTimeMillis() - now));
    }


    @Override
    protected void onDestroy() {
        // Cancels both thumbnail jobs, then waits a fixed 200 ms before clearing the streaming
        // context's cached resources and stopping it.
        if (extractTask != null) {
            extractTask.cancel();
            extractTask = null;
        }
        if (filterFramTask != null) {
            filterFramTask.cancel();
            filterFramTask = null;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mNvsStreamingContext != null) {
            mNvsStreamingContext.clearCachedResources(true);
            mNvsStreamingContext.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSeekStart() {
        // Pausing stops the progress poll, so scrubbing is not overridden by the trim-loop logic
        // in setProgress.
        lastSeekPosition=0;
        pause();
    }

    @Override
    public void onSeekMove(long seektime) {
        lastSeekPosition= seektime;
        // Clearing hasMoved lets the next progress poll snap to the trim start again if the seek
        // went before it.
        hasMoved=false;
        Log.i("VideoEditActivity","seektime "+lastSeekPosition);
        mCurrentPosition = seektime;
        mNvsStreamingContext.seekTimeline(mTimeline, seektime, 1, 2);
        if (!isPlayCoverGone) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playHidenBestFrameAnim();
                }
            }, 250);
            isPlayCoverGone = true;
        }
    }

    @Override
    public void onSeekEnd() {
    }

    @Override
    protected void loadThumbnailFrame() {
        // Cancels any running jobs before starting new ones, so at most one job of each kind runs
        // at a time.
        if (extractTask != null) {
            extractTask.cancel();
            extractTask = null;
        }
        if (filterFramTask != null) {
            filterFramTask.cancel();
            filterFramTask = null;
        }
        extractTask = mApp.getThreadPool().submit(new ExtractFrameLoader());
        filterFramTask = mApp.getThreadPool().submit(new FilterFrameLoader());
    }

    /**
     * Renders one square thumbnail per filter from the item's image. Each source crop goes through
     * the filter's standalone effect; the render result, if any, is copied back into the bitmap.
     * The effect is then released and cleared on the item, so the items hold no effects once the
     * job finishes. The list is handed to the adapter and refreshed on the UI thread. It returns
     * the last thumbnail, or null if there is no media item, the source image is null or the job
     * was cancelled first.
     */
    private class FilterFrameLoader implements ThreadPool.Job<Bitmap> {
        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            Bitmap bitmap=null;
            if (mediaItem != null) {
                if (jc.isCancelled()) {
                    return null;
                }
                Bitmap sourceBitmap = mediaItem.requestImage(1).run(jc);
                if (sourceBitmap == null) {
                    return null;
                }
                ArrayList<Bitmap> thumbNailFilterBitmap = new ArrayList<>();
                for (FilterItem mediaFilter : mVideoFilterDataList) {
                   // Each filter gets its own fresh 100x100 crop, since the render output is
                   // written back into that bitmap.
                   bitmap = centerSquareScaleBitmap(sourceBitmap, 100);
                    NvsEffect nvsEffect = mediaFilter.getNvsEffect();
                    effectRenderCore.initialize(2);

                    // The bitmap's pixels are passed to the renderer as a raw byte array, with the
                    // frame's width and height set from the bitmap.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
                    bitmap.copyPixelsToBuffer(byteBuffer);
                    byte[] bytesarray = byteBuffer.array();
                    NvsVideoFrameInfo info = new NvsVideoFrameInfo();
                    info.frameWidth = bitmap.getWidth();
                    info.frameHeight = bitmap.getHeight();
                    info.pixelFormat = 2;

                    ByteBuffer bitmaps = effectRenderCore.renderEffect(nvsEffect,bytesarray,info,0,2,false,System.currentTimeMillis(), 0);
                    android.util.Log.e("VideoEditActivity","run: "+bitmaps+"   getPackageId: "+mediaFilter.getPackageId());
                    if (bitmaps != null) {
                        bitmap.copyPixelsFromBuffer(bitmaps);
                    }
                    thumbNailFilterBitmap.add(bitmap);

                    if (nvsEffect != null) {
                        effectRenderCore.clearEffectResources(nvsEffect);
                        if (nvsEffect != null) {
                            mediaFilter.getNvsEffect().release();
                            mediaFilter.setNvsEffect(null);
                        }
                    }
                }
                if (effectRenderCore != null) {
                    effectRenderCore.clearCacheResources();
                    effectRenderCore.cleanUp();
                }
                mVideoFilterAdapter.setFilterBitmaps(thumbNailFilterBitmap);
                runOnUiThread(() -> mVideoFilterAdapter.notifyDataSetChanged());
            }
            return bitmap;
        }
    }

    /**
     * Decodes a frame of the media item off the UI thread and passes it to
     * setBottomFrameThumbnail; that may be null when there is no media item. A frame decoded after
     * cancellation is recycled and dropped. It always returns null.
     */
    private class ExtractFrameLoader implements ThreadPool.Job<Bitmap> {
        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            Bitmap bitmap = null;
            if (mediaItem != null) {
                if (jc.isCancelled()) {
                    return null;
                }
                bitmap = mediaItem.requestViewFrame(4, null, true).run(jc);
                if (jc.isCancelled()) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return null;
                }
            }
            setBottomFrameThumbnail(bitmap);
            return null;
        }
    }
    /**
     * bitmap居中截取 edgeLength * edgeLength大小
     */
    public Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
        // Returns null for a null bitmap or a non-positive edge. If either side is not larger than
        // edgeLength, the original bitmap itself is returned unscaled.
        if (null == bitmap || edgeLength <= 0) {
            return null;
        }
        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();
        if (widthOrg > edgeLength && heightOrg > edgeLength) {
            //压缩到一个最小长度是edgeLength的bitmap
            int longerEdge = (int) (edgeLength);
            // Scales the shorter side to edgeLength and keeps the aspect ratio, e.g. 400x300 with
            // edge 100 becomes 133x100.
            int scaledWidth = widthOrg > heightOrg ? longerEdge * widthOrg / heightOrg : longerEdge;
            int scaledHeight = widthOrg > heightOrg ? longerEdge : longerEdge * heightOrg / widthOrg;
            Bitmap scaledBitmap;

            try {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            } catch (Exception e) {
                return null;
            }

            // Centers the crop: for 133x100 the origin is ((133-100)/2, 0) = (16, 0), giving a
            // 100x100 result.
            int xTopLeft = (scaledWidth - edgeLength) / 2;
            int yTopLeft = (scaledHeight - edgeLength) / 2;

            try {
                result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength);
                scaledBitmap.recycle();
            } catch (Exception e) {
                return null;
            }

        }

        return result;
    }
    public void playVideo(long inPoint, long outPoint) {
        mNvsStreamingContext.playbackTimeline(mTimeline, inPoint, outPoint, 1, true, 0);
    }


    @Override
    public void onPlaybackPreloadingCompletion(NvsTimeline timeline) {
        mVideoDuration = timeline.getDuration();
        if (mController != null) {
            if (!isPlayerReady) {
                mController.initDuration(mVideoDuration);
                isPlayerReady = true;
            }
            mController.initReady(isPlayerReady);
        }
    }
    @Override
    public void onPlaybackStopped(NvsTimeline timeline) {
    }

    @Override
    public void onPlaybackEOF(NvsTimeline timeline) {
        // Loops playback: at EOF it seeks back to the trim start (or 0 when that is past the
        // duration) and plays again.
        lastSeekPosition=0;
        if (mTrimStartTime <= mVideoDuration) {
            mNvsStreamingContext.seekTimeline(timeline, mTrimStartTime, 1, 2);
        } else {
            mNvsStreamingContext.seekTimeline(timeline, 0, 1, 2);
        }
        play();
    }

    @Override
    protected void play() {
        enableDoneBtn(isTrimValid() || isFilterValid());
        // Plays from the current position to the trim end when one is set (non-zero), otherwise to
        // the end of the timeline.
        long startTime = mNvsStreamingContext.getTimelineCurrentPosition(mTimeline);
        long endTime = mTimeline.getDuration();
        android.util.Log.e("VideoEditActivity","play: mTrimEndTime: "+mTrimEndTime+"   endTime: "+endTime);
        if (mTrimEndTime != 0) {
            mNvsStreamingContext.playbackTimeline(mTimeline, startTime, mTrimEndTime, 1, true, 0);
        } else {
            mNvsStreamingContext.playbackTimeline(mTimeline, startTime, endTime, 1, true, 0);
        }
        mHandler.removeCallbacks(mProgressChecker);
        mHandler.post(mProgressChecker);

        mController.onPlay();
        updatePlayIcon(true);
    }

    @Override
    protected void pause() {
        mHandler.removeCallbacks(mProgressChecker);
        // The engine is stopped only when not compiled; the Done button state is recomputed either
        // way.
        if (!mIsCompiled) {
            mNvsStreamingContext.stop();
        }
        enableDoneBtn(isTrimValid() || isFilterValid());
        mController.onPause();
        updatePlayIcon(false);
    }

    @Override
    protected boolean isPlaying() {
        // engine state 3 is playback
         isPlaying = mNvsStreamingContext != null && mNvsStreamingContext.getStreamingEngineState() == 3;
        return isPlaying;
    }


    @Override
    protected void doSave(boolean overwrite, String inputPath, String outputPath) {
        if (overwrite) {
            mediaItem.delete();
        }
    }

    private long setProgress() {
        long position = mNvsStreamingContext.getTimelineCurrentPosition(mTimeline);
        long duration = mTimeline.getDuration();
        mCurrentPosition = position;
        // When the position is before the trim start, it seeks there once per seek gesture, as
        // guarded by hasMoved.
        if (mCurrentPosition<mTrimStartTime && !hasMoved){
            mCurrentPosition=mTrimStartTime;
            mNvsStreamingContext.seekTimeline(mTimeline, mCurrentPosition, 1, 2);
            hasMoved=true;
        }
        // Wraps to the trim start once the position reaches a set trim end, e.g. with trim
        // 2000..5000, a position of 5010 seeks back to 2000.
        if (mCurrentPosition>= mTrimEndTime && mTrimEndTime>0){
                mNvsStreamingContext.seekTimeline(mTimeline, mTrimStartTime, 1, 2);
                mCurrentPosition=mTrimStartTime;
        }

        mController.setTimes(mCurrentPosition, duration, mTrimStartTime, mTrimEndTime, true);
        return mCurrentPosition;
    }

    public NvAssetManager getNvAssetManager() {
        // Lazily takes the shared asset manager, or initializes one when none exists; the lock on
        // the class keeps concurrent callers from doing this twice.
        synchronized (NvAssetManager.class) {
            if (mAssetManager == null) {
                mAssetManager = NvAssetManager.sharedInstance();
                if (mAssetManager == null) {
                    mAssetManager = NvAssetManager.init(this);
                }
            }
        }
        return mAssetManager;
    }

    /**
     * 初始化滤镜
     */
    public void initVideoFilters(Activity activity) {
        // Reserved assets are searched before the filter list is loaded and the packages are
        // installed.
        searchAssetData("videofilter");
        mVideoFilterDataList = AssetFxUtil.getFilterData(activity, 1004);
        installEffectVideoFx(1004);
    }
    /**
     * 搜索默认资源
     */
    private void searchAssetData(String dirName) {
        mAssetManager = getNvAssetManager();
        mAssetManager.searchReservedAssets(2, dirName);
    }
    private void installEffectVideoFx(int mFilterType) {
        List<String> fileNameList;
        List<String> videoFxFileList = new ArrayList<>();
        List<String> imageFileList = new ArrayList<>();
        List<String> videoLicfileList = new ArrayList<>();
        try {
            fileNameList = Arrays.asList(this.getAssets().list("videofilter"));
            android.util.Log.d("wangcanlist", "fileNameList.size is " + fileNameList.size());
            // Sorts the asset names by suffix; the package at index i in listing order is
            // installed with the license at the same index.
            for (String fileName : fileNameList) {
                android.util.Log.d("wangcanlist", "fileName is " + fileName);
                if (fileName.endsWith("videofx")) {
                    videoFxFileList.add(fileName);
                } else if (fileName.endsWith("png") || fileName.endsWith("jpg")) {
                    imageFileList.add(fileName);
                } else if (fileName.endsWith("lic")) {
                    videoLicfileList.add(fileName);
                }
            }
            for (int i = 0; i < videoFxFileList.size(); i++) {
                installEffectVideoFx("assets:/videofilter/" + videoFxFileList.get(i),
                        "assets:/videofilter/" + videoLicfileList.get(i));
            }

        } catch (IOException e) {
            android.util.Log.e("wwww_list", "installEffectVideoFx error is " + e.toString());
        }
    }

    /**
     * 安装滤镜特效
     */
    private String installEffectVideoFx(String packagePath, String licensePath) {
        // The same builder receives the package id from both installs; the result depends only on
        // the streaming context's code (0 or 2), and the effect context's code is only logged.
        StringBuilder packageId = new StringBuilder();
        android.util.Log.e("VideoEditActivity", "installEffectVideoFx: "+packagePath+licensePath);
        int streamingContextError = mNvsStreamingContext.getAssetPackageManager().installAssetPackage(packagePath, licensePath, 0, true, packageId);
        int effectContextError = mNvsEffectSdkContext.getAssetPackageManager().installAssetPackage(packagePath, licensePath, 0, true, packageId);
        android.util.Log.e("VideoEditActivity", "installEffectVideoFx: streamingContextError: "+streamingContextError+"   effectContextError: "+effectContextError );
        if (streamingContextError == 0 || streamingContextError == 2) {
            return packageId.toString();
        }
        return null;
    }
}
