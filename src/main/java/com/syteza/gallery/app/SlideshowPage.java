/*
 * Runs the slideshow as a loop between the handler and one background job at a time. loadNext
 * submits a job that, under the mSources lock, collects the sources on first use and decodes the
 * next image, then posts MSG_SHOW or MSG_END. showSlide swaps in the new texture, redraws and
 * schedules MSG_LOAD_NEXT after SLIDE_DURATION, which calls loadNext again. onPause breaks the
 * loop by dropping pending messages, cancelling the job and freeing the texture, and onResume
 * restarts it. Items are numbered as one flat list over all the sources, in the order addSources
 * found them.
 */
package com.syteza.gallery.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.BitmapTexture;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.ThreadPool.Job;
import com.syteza.gallery.util.ThreadPool.JobContext;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the images of a set (and of its sub-sets) one after another, each for a few seconds,
 * in random order if asked, from the start again if "repeat" is set. A tap ends it. As a dream
 * (screen saver) it also shows over the lock screen.
 */
public class SlideshowPage extends ActivityState {
    public static final String KEY_SET_PATH = "media-set-path";
    public static final String KEY_RANDOM_ORDER = "random-order";
    public static final String KEY_REPEAT = "repeat";
    public static final String KEY_DREAM = "dream";

    private static final int MSG_SHOW = 1;
    private static final int MSG_LOAD_NEXT = 2;
    private static final int MSG_END = 3;
    private static final long SLIDE_DURATION = 3000;

    private SynchronizedHandler mHandler;
    private Path mSetPath;
    private boolean mRandomOrder;
    private boolean mRepeat;
    private boolean mDream;

    private Future<Bitmap> mTask;
    private BitmapTexture mTexture;

    // Used by the load jobs only, under the lock of mSources.
    private final ArrayList<MediaSet> mSources = new ArrayList<MediaSet>();
    /**
     * mOrder holds flat item indices and mPosition is the next one to take; onPause does not reset
     * them, so a resumed show goes on from where it was.
     */
    private final ArrayList<Integer> mOrder = new ArrayList<Integer>();
    private int mPosition;

    private final GLView mSlideshowView = new GLView() {
        @Override
        protected void render(GLCanvas canvas) {
            canvas.fillRect(0, 0, getWidth(), getHeight(), Color.BLACK);
            BitmapTexture texture = mTexture;
            if (texture != null) {
                // Fits the whole image in the view, keeping its aspect ratio; a 2000x1000 bitmap
                // in a 1000x1000 view gets scale min(0.5, 1) = 0.5, so it is drawn 1000x500 at y
                // 250 with black bars above and below.
                float scale = Math.min((float) getWidth() / texture.getWidth(),
                        (float) getHeight() / texture.getHeight());
                int w = Math.round(texture.getWidth() * scale);
                int h = Math.round(texture.getHeight() * scale);
                texture.draw(canvas, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
            }
            super.render(canvas);
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            // Every touch is consumed, but only lifting the finger ends the show, through the same
            // handler as the other events.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mHandler.sendEmptyMessage(MSG_END);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        mSetPath = Path.fromString(data.getString(KEY_SET_PATH));
        mRandomOrder = data.getBoolean(KEY_RANDOM_ORDER, false);
        mRepeat = data.getBoolean(KEY_REPEAT, false);
        mDream = data.getBoolean(KEY_DREAM, false);
        // All three messages are handled here, so the slide texture is only replaced and the state
        // only finished from this handler.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_SHOW:
                        showSlide((Bitmap) message.obj);
                        break;
                    case MSG_LOAD_NEXT:
                        loadNext();
                        break;
                    case MSG_END:
                        mActivity.getStateManager().finishState(SlideshowPage.this);
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentPane(mSlideshowView);
        mActivity.showTab(false);
        // The screen stays on while the show runs; onPause clears the flag again.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mDream) mActivity.setShowWhenLocked(true);
        loadNext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes any pending load, show or end message, so nothing happens after pause; a bitmap
        // already posted with MSG_SHOW is dropped along with its message.
        mHandler.removeCallbacksAndMessages(null);
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        if (mTexture != null) {
            mTexture.recycle();
            mTexture = null;
        }
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mDream) mActivity.setShowWhenLocked(false);
    }

    private void loadNext() {
        // A job is in flight while mTask is set. It is cleared only in showSlide and onPause, so
        // after MSG_END no further load starts.
        if (mTask != null) return;
        mTask = mActivity.getThreadPool().submit(new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                Bitmap bitmap;
                synchronized (mSources) {
                    bitmap = nextSlide(jc);
                }
                // A job cancelled by onPause posts nothing, so it can neither show a slide nor end
                // the state.
                if (!jc.isCancelled()) {
                    if (bitmap != null) {
                        mHandler.obtainMessage(MSG_SHOW, bitmap).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(MSG_END);
                    }
                }
                return bitmap;
            }
        });
    }

    private void showSlide(Bitmap bitmap) {
        // Clearing mTask lets the next loadNext submit a job; the old texture is recycled before
        // it is replaced.
        mTask = null;
        if (mTexture != null) mTexture.recycle();
        mTexture = new BitmapTexture(bitmap);
        mSlideshowView.invalidate();
        // The timer starts only once a slide is shown, so the gap between slides is SLIDE_DURATION
        // plus the time to decode the next one.
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_NEXT, SLIDE_DURATION);
    }

    /**
     * Decodes the next image of the order, skipping videos and unreadable items; null when the
     * show is over (the end without repeat, or no image at all).
     */
    private Bitmap nextSlide(JobContext jc) {
        // The sources are collected on the first call and then reused, so items added to the set
        // later are not picked up.
        if (mSources.isEmpty()) {
            MediaSet set = mActivity.getDataManager().getMediaSet(mSetPath);
            if (set == null) return null;
            set.reload();
            addSources(set);
        }
        int total = 0;
        for (MediaSet source : mSources) total += source.getMediaItemCount();
        // Give up after a full round without an image.
        for (int tried = 0; tried <= total && !jc.isCancelled(); tried++) {
            if (mPosition >= mOrder.size()) {
                // An empty order means this is the first pass, so it is built even without repeat;
                // a used-up order ends the show unless repeat is set.
                if (!mOrder.isEmpty() && !mRepeat) return null;
                mOrder.clear();
                for (int i = 0; i < total; i++) mOrder.add(i);
                if (mRandomOrder) Collections.shuffle(mOrder);
                mPosition = 0;
                if (mOrder.isEmpty()) return null;
            }
            MediaItem item = getItem(mOrder.get(mPosition++));
            if (item == null || MediaObject.isVideoType(item.getMediaType())) continue;
            Bitmap bitmap = item.requestImage(1).run(jc);
            // The decoded bitmap is turned by the item's stored rotation before it is shown.
            if (bitmap != null) return BitmapUtils.rotateBitmap(bitmap, item.getRotation(), true);
        }
        return null;
    }

    private void addSources(MediaSet set) {
        // Only sets that hold items themselves are added, but every sub-set is searched, so nested
        // sets add their items after their parent's.
        if (set.getMediaItemCount() > 0) mSources.add(set);
        for (int i = 0, n = set.getSubMediaSetCount(); i < n; i++) {
            addSources(set.getSubMediaSet(i));
        }
    }

    /** The item at a position counted over all the sources in turn. */
    private MediaItem getItem(int index) {
        for (MediaSet source : mSources) {
            int count = source.getMediaItemCount();
            if (index < count) {
                ArrayList<MediaItem> items = source.getMediaItem(index, 1);
                return items.isEmpty() ? null : items.get(0);
            }
            index -= count;
        }
        return null;
    }
}
