/*
 * Lets the user scrub a video in a VideoView, shows a precomputed best frame for the sampled time
 * nearest the playhead, and saves that frame as a JPEG registered in the media store.
 * loadThumbnailFrame starts an ExtractFrameProcesser, whose callbacks report load progress and
 * finally hand over a list of sample times and a map from each time to its frame bitmap. Player
 * positions are milliseconds, while trim times, frame keys, mVideoDuration and
 * MediaMetadataRetriever use microseconds, which is why values are multiplied or divided by 1000
 * where they cross. A save runs from the click listener through savePicture and SavePictureTask to
 * saveBestFrame2File, while a second thread builds a bordered copy whose animation is delivered
 * through animHandler. The flags isExtractFrameDone and isSaveBestFrameDone together gate the save
 * button, and onDestroy stops extraction and recycles the frame bitmaps.
 */
package com.syteza.gallery.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.syteza.gallery.R;
import com.syteza.gallery.ui.videoedit.OperationBar;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class Best4KVideoSelectActivity extends VideoEditBaseActivity implements ExtractFrameProcesser.ExtractListener, OperationBar.seekBarListener,
        View.OnTouchListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private VideoView mVideoPlayer;
    private LinearLayout mSavePicBtn;
    /**
     * Message code for animHandler: msg.obj carries the bordered bitmap whose save animation is to
     * play.
     */
    private final int PLAY_SAVE_ANIMATION = 1;
    /**
     * Message code for animHandler: re-evaluates the save button's enabled state on the handler's
     * thread.
     */
    private final int UPDATE_SAVE_PIC_BUT = 2;
    /**
     * Set only by onExtractComplete; saving and the save button stay off until it is true.
     */
    private volatile boolean isExtractFrameDone = false;
    /**
     * Starts true so the first save is allowed; false from savePicture until
     * SavePictureTask.onPostExecute, which blocks overlapping saves.
     */
    private volatile boolean isSaveBestFrameDone = true;
    private SavePictureTask mSavePictureTask;
    /**
     * Sample times in microseconds, used as keys into bestFrames; the binary searches below rely
     * on them being in ascending order.
     */
    private List<Integer> times;
    private Map<Integer, Bitmap> bestFrames;
    private Paint borderPaint;
    /**
     * Content uri of the most recent saved picture; when non-null, onBackPressed returns it as the
     * activity result.
     */
    private Uri mNewPicUri;
    /**
     * Bordered bitmap currently shown by the save animation; recycled when the next save replaces
     * it.
     */
    private Bitmap mLastSavedBitmap;
    /**
     * Set from isCacheValid and cleared on onExtractComplete; when still true at onDestroy the
     * extraction cache for this video is deleted.
     */
    private volatile boolean needDeleteCacheFile;
    /**
     * Lets setProgress snap the playhead up to the trim start only once per seek; onSeekMove
     * resets it.
     */
    private boolean hasMoved = false;
    private ExtractFrameProcesser extractFrameProcesser;
    private Future<Bitmap> extractTask;

    /**
     * Created with the no-argument constructor, so messages run on the thread that builds the
     * activity, the UI thread, even when sent from worker threads.
     */
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_SAVE_ANIMATION:
                    Bitmap bm = (Bitmap) msg.obj;
                    if (bm != null && !bm.isRecycled()) {
                        playSaveBestFrameAnim(bm);
                    }
                    break;
                case UPDATE_SAVE_PIC_BUT:
                    // The save button is only usable while paused; isPlaying is the cached field,
                    // not a fresh player query.
                    boolean enable = !isPlaying;
                    enableSavePicBtn(enable);
                    break;
            }
        }
    };

    // updates the progress and reschedules itself aligned to the next 100 ms boundary
    private final Runnable mProgressChecker = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            // The delay lines the next tick up with a multiple of 100 ms, e.g. position 1234 waits
            // 66 ms to tick near 1300.
            mHandler.postDelayed(mProgressChecker, 100 - position % 100);
        }
    };

    @Override
    protected void initView() {
        mSavePicBtn = (LinearLayout) findViewById(R.id.save_text_container);
        mSavePicBtn.setVisibility(View.VISIBLE);
        // Stays disabled until onExtractComplete posts UPDATE_SAVE_PIC_BUT and the player is
        // paused.
        mSavePicBtn.setEnabled(false);
        mSavePicBtn.setOnClickListener(clickListener);


        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        mVideoPlayer = new VideoView(this);
        mVideoPlayer.setLayoutParams(playerParams);
        mVideoContainer.addView(mVideoPlayer);

        mVideoPlayer.setOnCompletionListener(this);
        mVideoPlayer.setOnErrorListener(this);
        mVideoPlayer.setOnPreparedListener(this);
        // onTouch consumes every touch, so the VideoView's own touch handling never runs.
        mVideoPlayer.setOnTouchListener(this);
        mVideoPlayer.setVideoPath(mSrcVideoPath);
        // Done compiles the timeline: it holds the video, as the trim editor's does.
        mTimeline.appendVideoTrack().appendClip(mSrcVideoPath);
        // Restored state, when present, brings back the seek position, play state and position
        // that onResume then applies.
        if (info != null) {
            lastSeekPosition = info.lastSeekPosition;
            isPlaying = info.playing;
            mCurrentPosition = info.playPosition;
        }
        //if come from never save instance
        if (info == null) {
            // On a fresh start the player stays invisible for 500 ms and is then shown from a
            // delayed runnable.
            mVideoPlayer.setVisibility(View.INVISIBLE);
            mVideoPlayer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVideoPlayer.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

    }

    /**
     * Gives the front and back preview views the same fixed pixel size from the best4K preview
     * dimensions, so the two overlap exactly.
     */
    private void initPreviewPicSize() {
        Resources resources = getResources();
        int previewWidth = resources.getDimensionPixelSize(R.dimen.best4K_video_preview_width);
        int previewHeight = resources.getDimensionPixelSize(R.dimen.best4K_video_preview_height);
        ViewGroup.LayoutParams mPicPreviewFrontParam = mPicPreviewFront.getLayoutParams();
        mPicPreviewFrontParam.height = previewHeight;
        mPicPreviewFrontParam.width = previewWidth;

        ViewGroup.LayoutParams mPicPreviewBackParam = mPicPreviewBack.getLayoutParams();
        mPicPreviewBackParam.height = previewHeight;
        mPicPreviewBackParam.width = previewWidth;
    }

    @Override
    public void onResume() {
        long start = System.currentTimeMillis();
        super.onResume();
        if (mVideoPlayer != null) {
            // Reapplies the saved or restored position in milliseconds before any playback
            // resumes.
            mVideoPlayer.seekTo((int) mCurrentPosition);
        }

        if (isPlaying) {
            // Hides the best-frame preview before restarting playback that was running when the
            // activity was paused.
            playHidenBestFrameAnim();
            play();
        }
        Log.d("VideoEditActivity", "onResume " + (System.currentTimeMillis() - start));
    }

    @Override
    public void onPause() {
        long start = System.currentTimeMillis();
        super.onPause();
        // isPlaying() queries the player and refreshes the cached flag before deciding to pause.
        if (isPlaying()) {
            pause();
        }
        Log.d("VideoEditActivity", "onPause " + (System.currentTimeMillis() - start));
    }

    @Override
    protected void onStop() {
        long start = System.currentTimeMillis();
        super.onStop();
        Log.d("VideoEditActivity", "onStop " + (System.currentTimeMillis() - start));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("VideoEditActivity", "onSaveInstanceState");
        // Updates the RestoreInfo found in outState under this key, if any, with the latest seek
        // position in milliseconds.
        RestoreInfo stateInstance = (RestoreInfo) outState.get("VideoEditActivity");
        if (stateInstance != null) {
            stateInstance.lastSeekPosition = (int) lastSeekPosition;
        }
    }

    @Override
    public void onBackPressed() {
        //if a picture was saved, return its uri
        if (mNewPicUri != null) {
            // Returns the saved picture's uri with RESULT_OK instead of the default back
            // behaviour.
            setResult(RESULT_OK, new Intent().setData(mNewPicUri));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (needDeleteCacheFile) {
            // Removes the cached frames when the processor reported the cache as invalid and
            // extraction never completed.
            deleteCacheFolder();
        }
        if (extractTask != null) {
            extractTask.cancel();
        }
        extractTask = null;
        if (mVideoPlayer != null) {
            mVideoPlayer.stopPlayback();
        }
        if (extractFrameProcesser != null) {
            extractFrameProcesser.stop();
        }
        if (bestFrames != null) {
            // Each frame bitmap is recycled before the map is cleared so its pixel memory is
            // released with the activity.
            for (Map.Entry<Integer, Bitmap> mit : bestFrames.entrySet()) {
                Bitmap value = mit.getValue();
                if (value != null && !value.isRecycled()) {
                    value.recycle();
                }
            }
            bestFrames.clear();
        }

        Log.d("VideoEditActivity", "onDestroy");
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Returning false leaves the error unhandled, so the VideoView applies its default error
        // handling.
        return false;
    }

    @Override
    public void play() {
        // Done and save are disabled while playing; pause() re-enables them based on trim validity
        // and extraction and save state.
        enableDoneBtn(false);
        enableSavePicBtn(false);
        mVideoPlayer.start();
        // Removing first keeps a single progress loop running even if play() is called while
        // already playing.
        mHandler.removeCallbacks(mProgressChecker);
        mHandler.post(mProgressChecker);
        mController.onPlay();
        updatePlayIcon(true);
    }

    @Override
    public void pause() {
        mHandler.removeCallbacks(mProgressChecker);
        if (mVideoPlayer != null) {
            mVideoPlayer.pause();

            // Records the pause point in milliseconds; savePicture and onSaveInstanceState use it.
            lastSeekPosition = mVideoPlayer.getCurrentPosition();

            enableDoneBtn(isTrimValid());
            // Saving needs both a finished extraction and no save in progress.
            enableSavePicBtn(isExtractFrameDone && isSaveBestFrameDone);
            mController.onPause();
            updatePlayIcon(false);
            // Converts the pause position to microseconds to look up the matching best frame.
            playShowBestFrameAnim((int) lastSeekPosition * 1000);
        }
    }

    @Override
    protected boolean isPlaying() {
        isPlaying = mVideoPlayer != null && mVideoPlayer.isPlaying();
        return isPlaying;
    }

    @Override
    public void onSeekStart() {
        // pause() then overwrites this with the player's current position when the player exists.
        lastSeekPosition = 0;
        pause();
    }

    @Override
    public void onSeekMove(long time) {
        lastSeekPosition = time;
        // Clearing it lets setProgress snap to the trim start again after this seek.
        hasMoved = false;
        Log.i("VideoEditActivity", "seektime " + lastSeekPosition);
        mCurrentPosition = time;
        mVideoPlayer.seekTo((int) time);
        // The bar reports milliseconds; the frame lookup uses microseconds.
        previewBestSelectFrame((int) time * 1000);

    }

    @Override
    public void onSeekEnd() {

    }

    /**
     * The bar and the player count milliseconds; the trim times, as the timeline, microseconds.
     */
    @Override
    public void onTrimingMove(long start, long end) {
        super.onTrimingMove(start * 1000, end * 1000);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            long duration = mediaPlayer.getDuration();
            // getDuration is milliseconds; mVideoDuration is kept in microseconds like the trim
            // times.
            mVideoDuration = duration * 1000;
            if (mController != null) {
                // The controller's duration is set only on the first prepare, while readiness is
                // reported on every prepare.
                if (!isPlayerReady) {
                    mController.initDuration(duration);
                    isPlayerReady = true;
                }
                mController.initReady(isPlayerReady);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consuming all touches keeps playback control on the operation bar rather than the video
        // surface.
        return true;
    }

    @Override
    protected void doSave(boolean overwrite, String oldPath, String newPath) {
        // Copies the cache before any deletion because deleteCacheFolder removes the source
        // directory the copy reads from.
        copyCacheFile4NewVideo(newPath);
        if (overwrite) {
            deleteCacheFolder();
            // On overwrite the source video's cache and the source media item are both removed
            // once the new file's cache is in place.
            mediaItem.delete();
        }
    }

    /**
     * Copies the cached frames that fall inside the trim range into a cache folder named after the
     * new video, renaming each to its offset from the trim start.
     */
    private void copyCacheFile4NewVideo(String newVideoPath) {
        //current trim start time
        int trimStartTime = (int) mTrimStartTime;
        int trimEndTime = (int) mTrimEndTime;

        File cacheRootDir = extractFrameProcesser.getCacheRootDir();
        if (cacheRootDir.exists() && cacheRootDir.isDirectory()) {
            File currentVideoCacheDir = extractFrameProcesser.getCurrentVideoCacheDir();
            File newVieoFile = new File(newVideoPath);
            if (newVieoFile.exists() && newVieoFile.isFile()) {
                String newFileName = newVieoFile.getName();
                int pointIndex = newFileName.lastIndexOf(".");
                // A name without an extension, or one starting with the only dot, gives no folder
                // name and nothing is copied.
                if (pointIndex > 0) {
                    newFileName = newFileName.substring(0, pointIndex);
                    File newCacheFile = new File(cacheRootDir, newFileName);
                    if (!newCacheFile.exists()) {
                        newCacheFile.mkdir();
                    }
                    if (times != null && currentVideoCacheDir.exists() && currentVideoCacheDir.isDirectory()) {
                        for (int time : times) {
                            //only need copy trim time cache
                            if (time >= trimStartTime && time <= trimEndTime) {
                                File cacheFile = new File(currentVideoCacheDir, "" + time);
                                // Rebasing on the trim start makes the keys match the trimmed
                                // video, whose timeline begins at zero.
                                File target = new File(newCacheFile, "" + (time - trimStartTime));
                                copyFile(cacheFile, target);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Streams source into target in 512 KB chunks; a missing source or any exception is only
     * logged, and both streams are closed in all cases.
     */
    private void copyFile(File source, File target) {
        if (source != null && source.exists() && source.isFile()) {
            int byteread = 0;
            byte[] buffer = new byte[512 * 1024];
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(source);
                fos = new FileOutputStream(target);
                while ((byteread = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteread);
                }
                fos.flush();
                Log.d("VideoEditActivity", "copy cache file " + source.getName() + " to " + target.getName() + " successful");
            } catch (Exception e) {
                Log.e("VideoEditActivity", "copy cache file 4 new video cache exeception ", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }

            }
        } else {
            Log.e("VideoEditActivity", "copy cache file invalid");
        }
    }

    /**
     * Deletes the current video's cache files and then the folder on a new background thread, so
     * the caller does not wait on file I/O.
     */
    private void deleteCacheFolder() {
        File cacheRootDir = extractFrameProcesser.getCacheRootDir();
        if (cacheRootDir.exists() && cacheRootDir.isDirectory()) {
            File currentVideoCacheDir = extractFrameProcesser.getCurrentVideoCacheDir();
            if (currentVideoCacheDir.exists() && currentVideoCacheDir.isDirectory()) {
                File[] cacheFiles = currentVideoCacheDir.listFiles();
                // An empty or unlistable folder is left in place and no thread is started.
                if (cacheFiles != null && cacheFiles.length > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File cacheDir = null;
                            try {
                                for (File cacheFile : cacheFiles) {
                                    cacheFile.delete();
                                    // The parent is taken from the files because File.delete
                                    // removes a directory only once it is empty.
                                    cacheDir = cacheFile.getParentFile();
                                }
                                if (cacheDir != null) {
                                    cacheDir.delete();
                                }
                                Log.d("VideoEditActivity", "delete cache folder " + cacheDir.getName() + " finish");
                            } catch (Exception e) {
                                Log.d("VideoEditActivity", "delete cahce file exception ", e);
                            }
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    protected void loadThumbnailFrame() {
        if (mController != null) {
            // The load percentage is shown until onExtractComplete hides it.
            mController.neeShowLoadPercent(true);
        }
        if (extractTask != null) {
            extractTask.cancel();
            extractTask = null;
        }
        extractFrameProcesser = ExtractFrameProcesser.getInstance(this, mediaItem);
        extractFrameProcesser.start();
        extractTask = mApp.getThreadPool().submit(new ExtractFrameLoader());
    }

    private void enableSavePicBtn(boolean enable) {
        if (mSavePicBtn != null) {
            mSavePicBtn.setEnabled(enable);
        }
    }

    /**
     * Reads the player position, keeps it inside the trim range (both bounds converted from
     * microseconds), pushes times to the controller, and returns the position in ms for
     * scheduling.
     */
    private int setProgress() {
        //total time
        int duration = mVideoPlayer.getDuration();
        int position = mVideoPlayer.getCurrentPosition();


        mCurrentPosition = position;
        // Before the trim start, jump to it once per seek; hasMoved stops repeated jumps on later
        // ticks.
        if (mCurrentPosition < mTrimStartTime / 1000 && !hasMoved) {
            mCurrentPosition = mTrimStartTime / 1000;
            mVideoPlayer.seekTo((int) mCurrentPosition);
            hasMoved = true;
        }
        // Reaching the trim end loops back to the trim start; a zero end means no trim end has
        // been set.
        if (mCurrentPosition >= mTrimEndTime / 1000 && mTrimEndTime > 0) {
            mVideoPlayer.seekTo((int) (mTrimStartTime / 1000));
            mCurrentPosition = mTrimStartTime / 1000;
        }
        mController.setTimes(mCurrentPosition, duration, mTrimStartTime / 1000, mTrimEndTime / 1000, true);
        return (int) mCurrentPosition;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored until extraction is done and no earlier save is still running.
            if (isExtractFrameDone && isSaveBestFrameDone) {
                if (!hasEnoughSpace()) {
                    showNoStorageDialog();
                    return;
                }
                savePicture();
            }
        }
    };

    /**
     * Returns the entry of times nearest to a microsecond time, found by binary search, or -1 when
     * no frames are loaded yet.
     */
    private int getTimeKey(int time) {
        if (times == null || times.isEmpty() || bestFrames == null || bestFrames.isEmpty()) {
            Log.e("VideoEditActivity", "bestFrame not yet complete");
            return -1;
        }
        int left = 0;
        int right = times.size() - 1;
        int mid = 0;
        // Each step also tests the adjacent pair beyond the new bound; e.g. times 0, 100000,
        // 200000, 300000, 400000 and time 340000: mid 200000 is smaller, left becomes 3, the pair
        // 300000 and 400000 contains it, and 300000 is nearer.
        while (left <= right) {
            mid = (left + right) / 2;
            int midValue = times.get(mid);
            if (midValue == time) {
                return time;
            } else if (time < midValue) {
                right = mid - 1;
                if (right - 1 >= 0) {
                    int midLeft = times.get(right);
                    int midLeftNext = times.get(right - 1);
                    if (time >= midLeftNext && time <= midLeft) {
                        // On equal distance the earlier time of the pair wins because of the <=
                        // test.
                        return time - midLeftNext <= midLeft - time ? midLeftNext : midLeft;
                    }
                }
            } else {
                left = mid + 1;
                if (left + 1 <= times.size() - 1) {
                    int midRight = times.get(left);
                    int midRightNext = times.get(left + 1);
                    if (time >= midRight && time <= midRightNext) {
                        return time - midRight <= midRightNext - time ? midRight : midRightNext;
                    }
                }
            }
        }
        // When no exact hit or bracketing pair is found, the last probed entry is returned.
        return times.get(mid);
    }


    /**
     * Same nearest-time search as getTimeKey, but returns the frame bitmap mapped to that time, or
     * null when frames are not loaded or the map has no entry for it.
     */
    private Bitmap BSearch(int time) {
        if (times == null || times.isEmpty() || bestFrames == null || bestFrames.isEmpty()) {
            Log.e("VideoEditActivity", "bestFrame not yet complete");
            return null;
        }
        int left = 0;
        int right = times.size() - 1;
        int mid = 0;
        while (left <= right) {
            mid = (left + right) / 2;
            int midValue = times.get(mid);
            if (midValue == time) {
                return bestFrames.get(time);
            } else if (time < midValue) {
                right = mid - 1;
                if (right - 1 >= 0) {
                    int midLeft = times.get(right);
                    int midLeftNext = times.get(right - 1);
                    if (time >= midLeftNext && time <= midLeft) {
                        int findTime = time - midLeftNext <= midLeft - time ? midLeftNext : midLeft;
                        return bestFrames.get(findTime);
                    }
                }
            } else {
                left = mid + 1;
                if (left + 1 <= times.size() - 1) {
                    int midRight = times.get(left);
                    int midRightNext = times.get(left + 1);
                    if (time >= midRight && time <= midRightNext) {
                        int findTime = time - midRight <= midRightNext - time ? midRight : midRightNext;
                        return bestFrames.get(findTime);
                    }
                }
            }
        }
        return bestFrames.get(times.get(mid));
    }

    /**
     * Shows the best frame for a microsecond time on both preview views and fades the preview
     * container in over 250 ms when it is not already visible.
     */
    private void playShowBestFrameAnim(int time) {
        Bitmap newBitmap = BSearch(time);
        if (newBitmap != null && !newBitmap.isRecycled()) {
            Log.d("VideoEditActivity", "change frame");
            mPicPreviewBack.setImageBitmap(newBitmap);
            mPicPreviewFront.setImageBitmap(newBitmap);
            if (mPicPreviewContainer != null && mPicPreviewContainer.getVisibility() != View.VISIBLE) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(250);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Made visible at animation start so the fade from alpha 0 is what the
                        // user sees.
                        mPicPreviewContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mPicPreviewContainer.startAnimation(animation);
            }
        }

    }

    /**
     * Seek-time counterpart of playShowBestFrameAnim: swaps in the nearest frame immediately,
     * without a fade, for responsive scrubbing.
     */
    private void previewBestSelectFrame(int time) {
        Bitmap newBitmap = BSearch(time);
        if (newBitmap != null && !newBitmap.isRecycled()) {
            Log.d("VideoEditActivity", "change frame");
            mPicPreviewContainer.setVisibility(View.VISIBLE);
            mPicPreviewBack.setImageBitmap(newBitmap);
            mPicPreviewFront.setImageBitmap(newBitmap);
        }
    }

    /**
     * Starts one save: cancels any earlier task, blocks further saves, picks a position and runs
     * SavePictureTask with it in milliseconds.
     */
    private void savePicture() {
        if (mSavePictureTask != null) {
            mSavePictureTask.cancel(true);
        }
        playSavePicButAnim();
        isSaveBestFrameDone = false;
        enableSavePicBtn(isSaveBestFrameDone);
        // The border paint must exist before generatBorderBitmap runs on the worker thread.
        initPaint();
        mSavePictureTask = new SavePictureTask();
        int position = (int) lastSeekPosition;
        // A position outside 0 to the duration (converted to ms) falls back to the player's live
        // position.
        if (position < 0 || position > mVideoDuration / 1000) {
            position = mVideoPlayer.getCurrentPosition();
        }
        Log.d("VideoEditActivity", "save picture at time " + position);
        // Shows the exact frame about to be saved in the preview.
        previewBestSelectFrame((int) position * 1000);
        mSavePictureTask.execute(position);

    }

    private class SavePictureTask extends AsyncTask<Integer, Bitmap, Boolean> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        @Override
        protected Boolean doInBackground(final Integer... params) {
            // Milliseconds from savePicture become microseconds for the frame lookup and the
            // retriever.
            final int timeUs = params[0] * 1000;
            // The bordered bitmap for the animation is built on a separate thread so the animation
            // does not wait for the file write.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bm = generatBorderBitmap(timeUs);
                    // Sent even when bm is null; the handler skips null or recycled bitmaps.
                    Message message = animHandler.obtainMessage(PLAY_SAVE_ANIMATION, bm);
                    animHandler.sendMessage(message);
                }
            }).start();
            return saveBestFrame2File(timeUs);
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {

        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // Only success shows a toast; in both cases the save lock is released.
            if (ret) {
                Toast.makeText(Best4KVideoSelectActivity.this, R.string.save_best_selected_video_successful, Toast.LENGTH_SHORT).show();
            }
            isSaveBestFrameDone = true;
            // The button comes back only when not playing, since playback keeps it disabled.
            enableSavePicBtn(isSaveBestFrameDone && !isPlaying());
        }

    }

    /**
     * Pulses the save button: values run from 1 to 0.9 and back (one reverse repeat, 150 ms each
     * way), applied to alpha and scale by the update listener.
     */
    private void playSavePicButAnim() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(mSavePicBtn, "aa", 1f, 0.9f).setDuration(150);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setInterpolator(new AccelerateInterpolator(1.0f));
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float deScale = (float) valueAnimator.getAnimatedValue();
                mSavePicBtn.setAlpha(deScale);
                mSavePicBtn.setScaleX(deScale);
                mSavePicBtn.setScaleY(deScale);
            }
        });
    }

    /**
     * Shows the bordered saved frame on the front preview and plays the save animation, which
     * hides the front view when it ends.
     */
    private void playSaveBestFrameAnim(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            mPicPreviewFront.setImageBitmap(bm);
            if (mLastSavedBitmap != null) {
                // The previous bordered bitmap is no longer displayed once the new one is set, so
                // its pixels are freed here.
                mLastSavedBitmap.recycle();
            }
            mLastSavedBitmap = bm;
            //1. play thumbnail scale hide anim
            Animation animation = AnimationUtils.loadAnimation(Best4KVideoSelectActivity.this, R.anim.save_pic_view_anim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPicPreviewFront.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mPicPreviewContainer.setVisibility(View.VISIBLE);
            mPicPreviewFront.setVisibility(View.VISIBLE);
            mPicPreviewFront.startAnimation(animation);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Restarts from the trim start on completion, so playback loops within the trimmed range.
        lastSeekPosition = 0;
        mVideoPlayer.seekTo((int) (mTrimStartTime / 1000));
        play();
    }

    @Override
    public void isCacheValid(boolean valid) {
        // An invalid cache is marked for deletion, unless onExtractComplete later clears the mark.
        needDeleteCacheFile = !valid;

    }

    @Override
    public void onExtractStart() {
        Log.d("VideoEditActivity", "extractBestFrameStart");
    }

    @Override
    public void onExtractError() {
        Log.e("VideoEditActivity", "extractError");
    }

    @Override
    public void updateExtractPercent(float percent) {
        if (mController != null) {
            mController.updateLoadPercent(percent);
        }
    }

    @Override
    public void onExtractComplete(List<Integer> times, Map<Integer, Bitmap> bestFrames) {
        // A complete extraction leaves a usable cache, so it is kept.
        needDeleteCacheFile = false;
        Best4KVideoSelectActivity.this.times = times;
        Best4KVideoSelectActivity.this.bestFrames = bestFrames;
        isExtractFrameDone = true;
        // The button update goes through animHandler so it runs on the UI thread.
        Message message = animHandler.obtainMessage(UPDATE_SAVE_PIC_BUT);
        animHandler.sendMessage(message);
        if (mController != null) {
            mController.neeShowLoadPercent(false);
        }
    }

    @Override
    public void onFrameThumnailLoad(Bitmap bitmap) {
        setBottomFrameThumbnail(bitmap);
    }

    /**
     * Creates the border paint lazily once: a 4 px white stroke reused by every save.
     */
    private void initPaint() {
        if (borderPaint != null) {
            return;
        }
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        borderPaint.setColor(getResources().getColor(R.color.white));
    }

    /**
     * Copies the nearest best frame into a new ARGB_8888 bitmap and strokes a rectangle along its
     * edges; the stroke is centred on the edge, so about 2 px falls inside.
     */
    private Bitmap generatBorderBitmap(int time) {
        Bitmap best = BSearch(time);
        if (best == null || best.isRecycled()) {
            Log.e("VideoEditActivity", "best select frame is null ");
            return null;
        }
        Bitmap newBm = Bitmap.createBitmap(best.getWidth(), best.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBm);
        canvas.drawBitmap(best, 0, 0, null);
        canvas.drawRect(0, 0, best.getWidth(), best.getHeight(), borderPaint);
        return newBm;
    }

    /**
     * Writes the frame for a microsecond time to a JPEG in mDstVideoDir, scans it and records its
     * content uri; returns true once the file is written.
     */
    private boolean saveBestFrame2File(long time) {
        long start = System.currentTimeMillis();
        boolean ret = false;
        Bitmap bm = null;
        // A missing key sends the lookup straight to the retriever instead of the cache.
        int key = getTimeKey((int) time);
        if (key == -1) {
            bm = getFrameBitmapByTime(time);
        } else {
            //0. get cache file
            File cacheRootDir = new File(getExternalCacheDir(), "4kcache");
            File vieoFile = new File(mSrcVideoPath);
            File fieDir = null;
            File cacheFile = null;
            String newFileName = vieoFile.getName();
            int pointIndex = newFileName.lastIndexOf(".");
            if (pointIndex > 0) {
                newFileName = newFileName.substring(0, pointIndex);
                fieDir = new File(cacheRootDir, newFileName);
                if (fieDir.exists() && fieDir.isDirectory()) {
                    cacheFile = new File(fieDir, "" + key);
                }
            }
            if (cacheFile != null && cacheFile.exists()) {
                bm = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                // Cached frames are rotated by the video's rotation around their centre; if that
                // runs out of memory, the unrotated bitmap is saved instead.
                if (mVideoRoateDegree > 0 && bm != null) {
                    try {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(mVideoRoateDegree, (float) (bm.getWidth() / 2), (float) (bm.getHeight() / 2));
                        Bitmap retBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                                matrix, true);
                        bm.recycle();
                        bm = retBitmap;
                        System.gc();
                    } catch (OutOfMemoryError e) {
                        Log.e("VideoEditActivity", "save best frame from cache out of memory ", e);
                    }

                }
            }
        }

        // Covers a missing cache file, an undecodable one, or a name without an extension by
        // grabbing the frame from the video.
        if (bm == null) {
            bm = getFrameBitmapByTime(time);
        }

        if (bm != null) {
            // The name has one-second resolution, so a numeric suffix keeps two saves within the
            // same second apart.
            String picName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
            String baseName = "IMG_" + picName;
            picName = baseName + ".jpg";

            File dir = new File(mDstVideoDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String newFilePath = dir.getAbsolutePath() + File.separator + picName;
            // Suffixes _1, _2 and so on are tried until a free name is found, e.g. IMG_..._1.jpg
            // when IMG_....jpg exists.
            for (int i = 1; new File(newFilePath).exists(); i++) {
                newFilePath = dir.getAbsolutePath() + File.separator + baseName + "_" + i + ".jpg";
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(newFilePath);
                // Quality 100; the bitmap is recycled right after since only the file is needed
                // from here on.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                bm.recycle();
                final CountDownLatch scanLatch = new CountDownLatch(1);
                MediaScannerConnection.scanFile(this, new String[]{newFilePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                scanLatch.countDown();
                            }
                        });
                // Waiting for the scan to complete lets the media scanner index the file before the
                // content provider is queried for its id.
                scanLatch.await();

                Cursor cursor = null;
                try {
                    // Looks the file up by its _data path to build the content uri that
                    // onBackPressed returns.
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                    MediaStore.MediaColumns._ID},
                            "_data=?", new String[]{newFilePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(0);
                        if (id > 0) {
                            mNewPicUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                            if (mSecureCameraCall) {
                            }
                            Log.d("VideoEditActivity", "new create pic uri is " + mNewPicUri);
                        } else {
                            Log.d("VideoEditActivity", "query new save picture  " + newFilePath + " is null");
                        }
                    }
                } catch (Exception e) {
                    // a failed uri lookup does not affect the saved picture
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                ret = true;
            } catch (Exception e) {
                Log.e("VideoEditActivity", "save best frame exception ", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {
            Log.e("VideoEditActivity", "getFrameBitmapByTime at time " + time + " is null");
        }
        Log.d("VideoEditActivity", "save best frame result " + ret + " spend time " + (System.currentTimeMillis() - start));
        return ret;
    }

    /**
     * Decodes the sync frame closest to a microsecond time from the source video, returning null
     * if none is found, and releases the retriever even on failure.
     */
    private Bitmap getFrameBitmapByTime(long time) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bm;
        try {
            mmr.setDataSource(mSrcVideoPath);
            bm = mmr.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            try { mmr.release(); } catch (java.io.IOException ignored) { }
        }
        return bm;
    }

    /**
     * Thread pool job that loads the cover frame; every path returns null, so its result carries
     * no value and it only matters for that side effect.
     */
    private class ExtractFrameLoader implements ThreadPool.Job<Bitmap> {
        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            if (mediaItem == null) {
                return null;
            }
            loadCover(jc);
            // A cancelled job stops right after the cover load.
            if (jc.isCancelled()) {
                return null;
            }
            return null;
        }
    }
}
