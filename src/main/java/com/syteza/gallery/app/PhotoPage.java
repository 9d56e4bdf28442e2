/*
 * An OpenJob on the thread pool resolves the set, its size and the start index, then posts them to
 * the GL handler, whose onOpened stores the count and calls updateEntries. updateEntries keeps an
 * Entry for the current index and each neighbour, each decoded by a LoadJob whose LoadResult comes
 * back through the same handler; onLoaded installs the texture and, for the shown entry, starts
 * the full decode and the micro video. The photo view draws the current entry and the neighbour
 * revealed by mOffsetX, and settle changes mCurrentIndex at the end of a gesture. onResume must
 * come before any entry is built, and onPause frees every entry and drops pending load messages.
 */
package com.syteza.gallery.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.syteza.gallery.R;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.LocalImage;
import com.syteza.gallery.data.LocalMediaItem;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.MicroVideoInfo;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.BitmapTexture;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.StringTexture;
import com.syteza.gallery.glrenderer.TiledTexture;
import com.syteza.gallery.ui.AnimationTime;
import com.syteza.gallery.ui.GLRootView;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.ui.microvideo.VideoView;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool.Job;
import com.syteza.gallery.util.ThreadPool.JobContext;
import com.syteza.gallery.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows one item of a set full screen: its screen nail first, then (for images the region
 * decoder can read) the full image scaled to the screen. A horizontal drag or fling moves to the
 * previous or next item of the set; a tap on a video starts the system player. A micro video
 * photo plays its clip while it is shown. Edit (action bar) opens the editor of the picture's
 * kind. The index it ends on is returned as "return-index-hint".
 */
public class PhotoPage extends ActivityState {
    private static final String TAG = "PhotoPage";

    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_INDEX_HINT = "index-hint";
    /**
     * Read only when albumpage-transition is TRANSITION_FROM_ALBUM; the Rect is where the first
     * frame of the opening animation is drawn, in the photo view's coordinates.
     */
    public static final String KEY_OPEN_ANIMATION_RECT = "open-animation-rect";
    public static final String KEY_ALBUMPAGE_TRANSITION = "albumpage-transition";
    public static final String KEY_RETURN_INDEX_HINT = "return-index-hint";

    // albumpage-transition value of a page opened from a slot of an album page
    private static final int TRANSITION_FROM_ALBUM = 1;

    // The editors' request code (GalleryUtils' editors and LocalTimeAlbumPage.startPhotoEditor).
    private static final int REQUEST_EDIT = 4;

    /**
     * Messages to mHandler: MSG_OPENED carries OpenJob's {count, index}, MSG_LOADED a LoadResult.
     */
    private static final int MSG_OPENED = 1;
    private static final int MSG_LOADED = 2;

    /**
     * Items read per getMediaItem call while searching the set for media-item-path.
     */
    private static final int SEARCH_BATCH = 500;
    /**
     * Pixels between neighbouring items while dragging; one step of the strip is the view width
     * plus GAP.
     */
    private static final int GAP = 32;
    /**
     * Durations in the units of AnimationTime.get().
     */
    private static final int SETTLE_DURATION = 200;
    private static final int OPEN_DURATION = 300;
    /**
     * Fill color of the square drawn behind a video's play icon.
     */
    private static final int PLAY_BACKGROUND = 0x80000000;

    /** Callback of the editor chooser, run once an editor has been picked. */
    public interface PhotoEditorCallback {
        void callback();
    }

    /** The item at one index of the set, and its textures once decoded. */
    private static class Entry {
        final int index;
        MediaItem item;
        BitmapTexture screenNail;
        TiledTexture fullImage;
        /**
         * Set when the full decode is submitted, so each entry's full image is decoded at most
         * once.
         */
        boolean fullRequested;
        Future<Void> task;

        Entry(int index) {
            this.index = index;
        }
    }

    /**
     * Carries a decoded bitmap from a pool thread to the handler; full says whether it becomes the
     * tiled texture or the screen nail.
     */
    private static class LoadResult {
        final Entry entry;
        final MediaItem item;
        final Bitmap bitmap;
        final boolean full;

        LoadResult(Entry entry, MediaItem item, Bitmap bitmap, boolean full) {
            this.entry = entry;
            this.item = item;
            this.bitmap = bitmap;
            this.full = full;
        }
    }

    private SynchronizedHandler mHandler;
    private GestureDetector mGestureDetector;
    /**
     * Keyed by index in the set; updateEntries keeps only the current index and its two
     * neighbours.
     */
    private final HashMap<Integer, Entry> mEntries = new HashMap<Integer, Entry>();

    private Path mSetPath;
    private Path mItemPath;
    private MediaSet mMediaSet;
    // The only item shown when there is no set to swipe through.
    private MediaItem mSingleItem;
    private int mIndexHint;
    /**
     * -1 until OpenJob's result arrives; onStateResult sets it back to -1 so the next resume opens
     * again.
     */
    private int mCount = -1;
    private volatile int mCurrentIndex;
    /**
     * Non-null only while an open runs, so onResume does not start a second one.
     */
    private Future<int[]> mOpenTask;
    private boolean mIsActive;
    /**
     * The head view's visibility before onResume hid it, put back by onPause.
     */
    private int mHeadVisibility = View.VISIBLE;

    private Rect mOpenRect;
    /**
     * AnimationTime of the first frame of the opening animation; -1 before it starts.
     */
    private long mOpenStart = -1;

    // Horizontal offset of the current item while dragging or settling.
    private float mOffsetX;
    /**
     * Offset when the settle began; with mSettleStart, which is -1 when no settle runs, it drives
     * advanceSettle.
     */
    private float mSettleFrom;
    private long mSettleStart = -1;
    /**
     * Horizontal speed of the gesture's fling; 0 when there was none, and cleared on each down and
     * by settle.
     */
    private float mFlingVelocityX;
    private StringTexture mPlayIcon;
    private IntelligentRotationPresenter mRotationPresenter;
    /**
     * Set while a micro video plays; only updateMicroVideo and stopMicroVideo write it.
     */
    private VideoView mMicroVideo;
    // The editor chooser: closed when the page pauses, as a row has started an editor.
    private Dialog mEditorChooser;

    private final GLView mPhotoView = new GLView() {
        @Override
        protected void render(GLCanvas canvas) {
            canvas.fillRect(0, 0, getWidth(), getHeight(), Color.BLACK);
            // Advances the settle first, so the offset drawn below is this frame's.
            advanceSettle();
            int step = getWidth() + GAP;
            drawEntry(canvas, mEntries.get(mCurrentIndex), Math.round(mOffsetX));
            // A positive offset drags the current item right and reveals the previous one to its
            // left: with width 1080 and offset 200, the current item draws at 200 and the previous
            // one at 200 - 1112 = -912.
            if (mOffsetX > 0) {
                drawEntry(canvas, mEntries.get(mCurrentIndex - 1), Math.round(mOffsetX) - step);
            } else if (mOffsetX < 0) {
                drawEntry(canvas, mEntries.get(mCurrentIndex + 1), Math.round(mOffsetX) + step);
            }
            super.render(canvas);
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A new touch stops a running settle where it is and forgets the old fling, so the
                // drag continues from the current offset.
                mSettleStart = -1;
                mFlingVelocityX = 0;
            }
            mGestureDetector.onTouchEvent(event);
            // settle runs at the end of every gesture, taps included; with zero offset and no
            // fling it only refreshes the micro video.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                settle();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        String setPath = data.getString(KEY_MEDIA_SET_PATH);
        String itemPath = data.getString(KEY_MEDIA_ITEM_PATH);
        // Both paths are optional; with no set path the page shows the item of media-item-path
        // alone.
        mSetPath = setPath != null ? Path.fromString(setPath) : null;
        mItemPath = itemPath != null ? Path.fromString(itemPath) : null;
        mIndexHint = data.getInt(KEY_INDEX_HINT, 0);
        // The hint is shown until OpenJob returns the checked index.
        mCurrentIndex = mIndexHint;
        // Only a page opened from an album slot gets an open rect; otherwise mOpenRect stays null
        // and no opening animation runs.
        if (data.getInt(KEY_ALBUMPAGE_TRANSITION, 0) == TRANSITION_FROM_ALBUM) {
            mOpenRect = data.getParcelable(KEY_OPEN_ANIMATION_RECT);
        }

        // Results of the pool jobs are applied here, not on the pool threads.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_OPENED:
                        onOpened((int[]) message.obj);
                        break;
                    case MSG_LOADED:
                        onLoaded((LoadResult) message.obj);
                        break;
                }
            }
        };
        mGestureDetector = new GestureDetector(mActivity.getAndroidContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        // dx is the distance since the last scroll event, positive when the finger
                        // moves left, so subtracting it moves the picture with the finger.
                        mOffsetX -= dx;
                        // Any drag stops the micro video; settle starts it again for the item
                        // shown at the end.
                        stopMicroVideo();
                        // Nothing to drag in from beyond the first or the last item.
                        if (mOffsetX > 0 && mCurrentIndex <= 0) mOffsetX = 0;
                        if (mOffsetX < 0 && mCurrentIndex >= mCount - 1) mOffsetX = 0;
                        mPhotoView.invalidate();
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        // Only a mostly horizontal fling counts; a vertical one leaves the
                        // velocity at 0, so settle goes by the drag distance.
                        if (Math.abs(vx) > Math.abs(vy)) mFlingVelocityX = vx;
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        Entry entry = mEntries.get(mCurrentIndex);
                        if (entry != null && entry.item != null && isVideo(entry.item)) {
                            playVideo(entry.item);
                        } else if (entry != null && entry.item != null) {
                            openViewer(entry.item);
                        }
                        return true;
                    }
                });
        // Created once per page; onResume and onPause switch it on and off, and onDestroy releases
        // it.
        mRotationPresenter = new IntelligentRotationPresenter(mActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        mRotationPresenter.enableIntelligentRotation();
        setContentPane(mPhotoView);
        mActivity.showTab(false);
        View head = mActivity.getHeadRoot();
        if (head != null) {
            mHeadVisibility = head.getVisibility();
            head.setVisibility(View.GONE);
        }
        // Tile resources are prepared on every resume and freed in onPause, around the life of the
        // tiled full images.
        TiledTexture.prepareResources();
        // A first resume, or one after an edit reset mCount, opens the set; later resumes only
        // rebuild the entries onPause freed.
        if (mCount < 0) {
            if (mOpenTask == null) {
                mOpenTask = mActivity.getThreadPool().submit(new OpenJob());
            }
        } else {
            updateEntries();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        stopMicroVideo();
        if (mEditorChooser != null) {
            mEditorChooser.dismiss();
            mEditorChooser = null;
        }
        mActivity.invalidateOptionsMenu();
        mRotationPresenter.disableIntelligentRotation();
        if (mOpenTask != null) {
            mOpenTask.cancel();
            mOpenTask = null;
        }
        // All textures and decodes are released; the next resume reloads the three entries.
        for (Entry entry : mEntries.values()) {
            freeEntry(entry);
        }
        mEntries.clear();
        // Queued results are dropped; onLoaded would ignore them anyway, as their entries are no
        // longer in mEntries.
        mHandler.removeMessages(MSG_LOADED);
        TiledTexture.freeResources();
        View head = mActivity.getHeadRoot();
        if (head != null) head.setVisibility(mHeadVisibility);
    }

    @Override
    protected void onDestroy() {
        // Also drops a queued MSG_OPENED, so onOpened never runs after destroy.
        mHandler.removeCallbacksAndMessages(null);
        mRotationPresenter.release();
        super.onDestroy();
    }

    /** Whether the shown item is the cover of a continuous (burst) shot. */
    public boolean isContinuousShot() {
        // False until the shown entry has loaded its item.
        Entry entry = mEntries.get(mCurrentIndex);
        return entry != null && entry.item != null && entry.item.isContinuousCover;
    }

    /**
     * Finds the set (or the single item), its size and the index to start at: the hint, or
     * where the item of media-item-path is when the hint does not name it.
     */
    private class OpenJob implements Job<int[]> {
        @Override
        public int[] run(JobContext jc) {
            DataManager manager = mActivity.getDataManager();
            MediaSet set = mSetPath != null ? manager.getMediaSet(mSetPath) : null;
            int count = 0;
            int index = mIndexHint;
            if (set != null) {
                // Reloads so the count and items read below are current.
                set.reload();
                count = set.getMediaItemCount();
                // Clamps the hint into range: with 10 items a hint of 15 becomes 9, and with 0
                // items it becomes 0 (max of 0 and -1).
                index = Math.max(0, Math.min(index, count - 1));
                // The whole set is searched only when the item at the clamped index is not the
                // requested one.
                if (mItemPath != null && count > 0 && !isItemAt(set, index, mItemPath)) {
                    index = findItem(jc, set, count, mItemPath);
                }
            }
            // Falls back when the set is missing or empty, or findItem returned -1.
            if (set == null || count == 0 || index < 0) {
                // No set holds the item: show the item alone.
                set = null;
                MediaObject object = mItemPath != null ? manager.getMediaObject(mItemPath) : null;
                mSingleItem = object instanceof MediaItem ? (MediaItem) object : null;
                // A count of 0 here makes onOpened finish the page.
                count = mSingleItem != null ? 1 : 0;
                index = 0;
            }
            // mMediaSet and mSingleItem are written before the message is sent; LoadJob reads them
            // afterwards.
            mMediaSet = set;
            // A cancelled open posts nothing.
            if (jc.isCancelled()) return null;
            int[] result = new int[] {count, index};
            mHandler.obtainMessage(MSG_OPENED, result).sendToTarget();
            return result;
        }
    }

    /**
     * A match needs the very same Path object, as paths are compared with == and not equals.
     */
    private static boolean isItemAt(MediaSet set, int index, Path path) {
        ArrayList<MediaItem> items = set.getMediaItem(index, 1);
        return !items.isEmpty() && items.get(0).getPath() == path;
    }

    private static int findItem(JobContext jc, MediaSet set, int count, Path path) {
        // Reads the set in chunks of SEARCH_BATCH: with 1200 items the reads start at 0, 500 and
        // 1000; a cancel ends the search with -1.
        for (int start = 0; start < count && !jc.isCancelled(); start += SEARCH_BATCH) {
            ArrayList<MediaItem> items = set.getMediaItem(start, SEARCH_BATCH);
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getPath() == path) return start + i;
            }
        }
        return -1;
    }

    private void onOpened(int[] result) {
        mOpenTask = null;
        mCount = result[0];
        // An empty result closes the page.
        if (mCount == 0) {
            Log.w(TAG, "nothing to show for " + mSetPath + " / " + mItemPath);
            mActivity.getStateManager().finishState(this);
            return;
        }
        mCurrentIndex = result[1];
        // The result is set before any swipe, so leaving without swiping still reports the start
        // index.
        updateResult();
        // A page paused before the open finished builds its entries on the next resume instead.
        if (mIsActive) updateEntries();
    }

    /** Keeps entries for the current item and its neighbours, and starts their decoding. */
    private void updateEntries() {
        int current = mCurrentIndex;
        Iterator<Map.Entry<Integer, Entry>> it = mEntries.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = it.next().getValue();
            // Drops entries more than one step away: after moving from 5 to 6, entry 4 is freed
            // while 5 and 6 stay.
            if (Math.abs(entry.index - current) > 1) {
                freeEntry(entry);
                it.remove();
            }
        }
        for (int i = current - 1; i <= current + 1; i++) {
            // Skips indexes outside the set and ones already present, so a one-step move starts a
            // single new job (index 7 in that example).
            if (i < 0 || i >= mCount || mEntries.containsKey(i)) continue;
            Entry entry = new Entry(i);
            mEntries.put(i, entry);
            entry.task = mActivity.getThreadPool().submit(new LoadJob(entry));
        }
        Entry shown = mEntries.get(current);
        // requestFullImage does nothing until the entry's item has loaded; onLoaded asks again
        // then.
        if (shown != null) requestFullImage(shown);
        mPhotoView.invalidate();
    }

    private void freeEntry(Entry entry) {
        if (entry.task != null) entry.task.cancel();
        // Textures are recycled and their fields cleared; removing the entry from mEntries is left
        // to the caller.
        if (entry.screenNail != null) entry.screenNail.recycle();
        entry.screenNail = null;
        if (entry.fullImage != null) entry.fullImage.recycle();
        entry.fullImage = null;
    }

    /** Decodes the screen nail of one entry. */
    private class LoadJob implements Job<Void> {
        private final Entry mEntry;

        LoadJob(Entry entry) {
            mEntry = entry;
        }

        @Override
        public Void run(JobContext jc) {
            // mSingleItem is used only when there is no set; otherwise the item is read from the
            // set by the entry's index.
            MediaItem item = mSingleItem;
            MediaSet set = mMediaSet;
            if (set != null) {
                ArrayList<MediaItem> items = set.getMediaItem(mEntry.index, 1);
                item = items.isEmpty() ? null : items.get(0);
            }
            if (item == null || jc.isCancelled()) return null;
            // Micro video, depth and the camera's other special types.
            GalleryUtils.queryMotoralMediaType(item, mActivity.getContentResolver());
            Bitmap bitmap = item.requestImage(1).run(jc);
            if (jc.isCancelled()) return null;
            if (bitmap != null && !isVideo(item)) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, item.getRotation(), true);
            }
            // The result is sent even when bitmap is null, so onLoaded still records the item and
            // a video can show its play icon.
            mHandler.obtainMessage(MSG_LOADED, new LoadResult(mEntry, item, bitmap, false))
                    .sendToTarget();
            return null;
        }
    }

    /** Starts decoding the full image of the shown entry, once, if its kind has one. */
    private void requestFullImage(final Entry entry) {
        final MediaItem item = entry.item;
        // Skipped for a second call, an entry whose item has not loaded, videos, and items without
        // SUPPORT_FULL_IMAGE.
        if (entry.fullRequested || item == null || isVideo(item)
                || (item.getSupportedOperations() & MediaObject.SUPPORT_FULL_IMAGE) == 0) {
            return;
        }
        entry.fullRequested = true;
        // Replaces entry.task, so freeEntry cancels this decode when the entry is freed.
        entry.task = mActivity.getThreadPool().submit(new Job<Void>() {
            @Override
            public Void run(JobContext jc) {
                Bitmap full = decodeFullImage(jc, item);
                // A failed or cancelled decode posts nothing, and the screen nail stays shown.
                if (full != null && !jc.isCancelled()) {
                    mHandler.obtainMessage(MSG_LOADED, new LoadResult(entry, item, full, true))
                            .sendToTarget();
                }
                return null;
            }
        });
    }

    /** The whole image, sampled down by powers of two until it fits the screen. */
    private Bitmap decodeFullImage(JobContext jc, MediaItem item) {
        BitmapRegionDecoder decoder = item.requestLargeImage().run(jc);
        if (decoder == null) return null;
        try {
            DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
            int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while the long side is too big: a 4000x3000 image on a
            // 2400x1080 screen gives 4000/1 = 4000 > 2400, then 4000/2 = 2000, so inSampleSize
            // ends at 2.
            while (Math.max(width, height) / options.inSampleSize > maxSide) {
                options.inSampleSize *= 2;
            }
            // Decodes the whole image as one region at that sampling.
            Bitmap bitmap = decoder.decodeRegion(new Rect(0, 0, width, height), options);
            return BitmapUtils.rotateBitmap(bitmap, item.getRotation(), true);
        } catch (Exception e) {
            Log.w(TAG, "fail to decode the full image of " + item.getPath(), e);
            return null;
        } finally {
            // The decoder is recycled on every path, success included.
            decoder.recycle();
        }
    }

    private void onLoaded(LoadResult result) {
        Entry entry = result.entry;
        // Ignores results for entries freed or replaced since their job started.
        if (mEntries.get(entry.index) != entry) return;
        entry.item = result.item;
        if (result.bitmap != null) {
            if (result.full) {
                // The full image sits beside the screen nail; drawEntry keeps drawing the screen
                // nail until the tiled texture is ready.
                entry.fullImage = new TiledTexture(result.bitmap);
            } else {
                // A newer screen nail replaces and recycles the older one.
                if (entry.screenNail != null) entry.screenNail.recycle();
                entry.screenNail = new BitmapTexture(result.bitmap);
            }
        }
        // Only the shown entry starts the full decode and the micro video and refreshes the action
        // bar, whose edit item depends on the loaded item.
        if (entry.index == mCurrentIndex) {
            requestFullImage(entry);
            updateMicroVideo();
            mActivity.invalidateOptionsMenu();
        }
        mPhotoView.invalidate();
    }

    private void drawEntry(GLCanvas canvas, Entry entry, int offsetX) {
        if (entry == null) return;
        int viewWidth = mPhotoView.getWidth();
        int viewHeight = mPhotoView.getHeight();
        if (entry.screenNail != null) {
            int width = entry.screenNail.getWidth();
            int height = entry.screenNail.getHeight();
            // Fits the screen nail inside the view keeping its aspect: a 1024x768 nail in a
            // 1080x2400 view gets scale min(1.0547, 3.125), so it is drawn 1080x810 at y 795.
            float scale = Math.min((float) viewWidth / width, (float) viewHeight / height);
            int w = Math.round(width * scale);
            int h = Math.round(height * scale);
            int x = offsetX + (viewWidth - w) / 2;
            int y = (viewHeight - h) / 2;
            if (entry.index == mCurrentIndex && mOpenRect != null) {
                // Grow out of the slot the page was opened from.
                if (mOpenStart < 0) mOpenStart = AnimationTime.get();
                float progress = Math.min(1f, (AnimationTime.get() - mOpenStart)
                        / (float) OPEN_DURATION);
                // Blends linearly from the slot rect to the fitted rect: at progress 0.5, a slot
                // at left 100 and a fitted x of 0 give x 50.
                x = Math.round(mOpenRect.left + (x - mOpenRect.left) * progress);
                y = Math.round(mOpenRect.top + (y - mOpenRect.top) * progress);
                w = Math.round(mOpenRect.width() + (w - mOpenRect.width()) * progress);
                h = Math.round(mOpenRect.height() + (h - mOpenRect.height()) * progress);
                // Redraws until the animation ends, then clears mOpenRect so later frames skip
                // this block.
                if (progress < 1f) {
                    mPhotoView.invalidate();
                } else {
                    mOpenRect = null;
                }
            }
            if (entry.fullImage != null && entry.fullImage.isReady()) {
                entry.fullImage.draw(canvas, x, y, w, h);
            } else {
                entry.screenNail.draw(canvas, x, y, w, h);
            }
        }
        if (entry.item != null && isVideo(entry.item)) {
            if (mPlayIcon == null) {
                // Built on first use with a size of 48 dp and reused for every video.
                mPlayIcon = StringTexture.newInstance("\u25B6",
                        mActivity.getResources().getDisplayMetrics().density * 48, Color.WHITE);
            }
            // The backing square is 1.5 times the icon's longer side: a 96 px icon sits in a 144
            // px square, both centred on the item.
            int size = Math.max(mPlayIcon.getWidth(), mPlayIcon.getHeight()) * 3 / 2;
            int left = offsetX + (viewWidth - size) / 2;
            int top = (viewHeight - size) / 2;
            canvas.fillRect(left, top, size, size, PLAY_BACKGROUND);
            mPlayIcon.draw(canvas, left + (size - mPlayIcon.getWidth()) / 2,
                    top + (size - mPlayIcon.getHeight()) / 2);
        }
    }

    /**
     * At the end of a gesture: moves to the neighbour the fling or a drag past a third of the
     * width points to, then slides the offset back to zero.
     */
    private void settle() {
        int direction = 0;
        float third = mPhotoView.getWidth() / 3f;
        // A fling decides by its sign alone; without one the drag must pass a third of the width:
        // on a 1080 px view an offset of -400 (< -360) moves to the next item, while -300 stays.
        if (mFlingVelocityX < 0 || (mFlingVelocityX == 0 && mOffsetX < -third)) {
            direction = 1;
        } else if (mFlingVelocityX > 0 || (mFlingVelocityX == 0 && mOffsetX > third)) {
            direction = -1;
        }
        mFlingVelocityX = 0;
        int target = mCurrentIndex + direction;
        // At either end of the set the index stays and the offset just slides back.
        if (direction != 0 && target >= 0 && target < mCount) {
            mCurrentIndex = target;
            // Rebases the offset to the new item so nothing jumps: dragged to -400 on a 1080 px
            // view, the next item was drawn at -400 + 1112 = 712 and as the current item it stays
            // at 712.
            mOffsetX += direction * (mPhotoView.getWidth() + GAP);
            mOpenRect = null;
            updateResult();
            updateEntries();
            mActivity.invalidateOptionsMenu();
        }
        updateMicroVideo();
        mSettleFrom = mOffsetX;
        // No animation is started when already at rest.
        mSettleStart = mOffsetX != 0 ? AnimationTime.get() : -1;
        mPhotoView.invalidate();
    }

    private void advanceSettle() {
        if (mSettleStart < 0) return;
        // Progress runs from 0 to 1 over SETTLE_DURATION; halfway, an offset of 712 becomes 712 *
        // 0.5 * 0.5 = 178.
        float progress = Math.min(1f, (AnimationTime.get() - mSettleStart)
                / (float) SETTLE_DURATION);
        // Decelerate towards the rest position.
        mOffsetX = mSettleFrom * (1f - progress) * (1f - progress);
        if (progress >= 1f) {
            // Snaps exactly to 0 and ends the settle, so render stops invalidating.
            mOffsetX = 0;
            mSettleStart = -1;
        } else {
            mPhotoView.invalidate();
        }
    }

    private void updateResult() {
        // Replaces the state result each time, so the caller gets the last index shown.
        Intent result = new Intent();
        result.putExtra(KEY_RETURN_INDEX_HINT, mCurrentIndex);
        setStateResult(Activity.RESULT_OK, result);
    }

    private static boolean isVideo(MediaItem item) {
        return MediaObject.isVideoType(item.getMediaType());
    }

    /** The shown item, once loaded; null before. */
    private MediaItem shownItem() {
        Entry entry = mEntries.get(mCurrentIndex);
        return entry == null ? null : entry.item;
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.photo, menu);
        MediaItem item = shownItem();
        // Edit is hidden for videos and until the shown item has loaded; onLoaded and settle
        // invalidate the menu so this runs again.
        menu.findItem(R.id.action_edit).setVisible(item != null && !isVideo(item));
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem menuItem) {
        MediaItem item = shownItem();
        // Returning false leaves any other menu item to other handlers.
        if (menuItem.getItemId() != R.id.action_edit || item == null) return false;
        edit(item);
        return true;
    }

    /**
     * A special type whose editor was found opens the editor chooser (its second row: the in-app
     * editor), a depth picture the depth editor, any other picture the in-app editor.
     */
    private void edit(final MediaItem item) {
        int type = 0;
        // Only local items are tested for special kinds, and the first test that matches wins: an
        // item that is both 360 and layer gets the 360 type.
        if (item instanceof LocalMediaItem) {
            LocalMediaItem local = (LocalMediaItem) item;
            if (local.is360ModImage() && GalleryUtils.enableMod360Editor()) {
                type = GalleryUtils.MOTO_MEDIA_TYPE_360IMAGE;
            } else if (local.isLayerImage() && GalleryUtils.enableLayerEditer()) {
                type = GalleryUtils.MOTO_MEDIA_TYPE_LAYER;
            } else if (local.isPortraitImage() && GalleryUtils.enablePortraitEditor()) {
                type = GalleryUtils.MOTO_MEDIA_TYPE_PORTRAIN;
            } else if (local.isDepthImage()) {
                // The depth editor opens directly, without the chooser and without an enable
                // check.
                GalleryUtils.startDepthEditor(mActivity, item.getContentUri());
                return;
            }
        }
        if (type == 0) {
            LocalTimeAlbumPage.startPhotoEditor(mActivity, item);
            return;
        }
        // The dialog is kept so onPause can close it.
        mEditorChooser = GalleryUtils.showImageEditorChooser(mActivity, type, item.getContentUri(),
                new PhotoEditorCallback() {
                    @Override
                    public void callback() {
                        LocalTimeAlbumPage.startPhotoEditor(mActivity, item);
                    }
                });
    }

    /** An editor that saved a new item returns its URI: the page reopens on that item. */
    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit that returned data counts.
        if (requestCode != REQUEST_EDIT || resultCode != Activity.RESULT_OK || data == null) return;
        Path saved = mActivity.getDataManager().findPathByUri(data.getData(), null);
        if (saved == null) return;
        mItemPath = saved;
        mIndexHint = mCurrentIndex;
        // With mCount at -1 the next onResume runs OpenJob again, which looks for the saved item
        // at the old index and searches the set if it is not there; onPause has already freed the
        // entries.
        mCount = -1;
    }

    /** Plays the shown item's micro video on the GL root, and stops one of another item. */
    private void updateMicroVideo() {
        MediaItem item = shownItem();
        // A paused page counts as showing nothing, so its video stops.
        LocalImage image = mIsActive && item instanceof LocalImage ? (LocalImage) item : null;
        MicroVideoInfo info = image != null && image.isMicroVideo()
                ? image.getMicroVideoInfo() : null;
        // The same clip already playing is left running, so repeated calls from settle do not
        // restart it.
        if (mMicroVideo != null && mMicroVideo.isSameMicroVideo(info)) return;
        stopMicroVideo();
        if (info == null) return;
        GLRootView root = (GLRootView) mActivity.getGLRoot();
        mMicroVideo = new VideoView(info, mActivity.getResources(), root);
        root.setMicroVideo(mMicroVideo);
    }

    private void stopMicroVideo() {
        if (mMicroVideo == null) return;
        ((GLRootView) mActivity.getGLRoot()).setMicroVideo(null);
        mMicroVideo.stop();
        mMicroVideo = null;
    }

    /** A GIF opens in the GIF player, a panorama (once its metadata is read) in the panorama viewer. */
    private void openViewer(final MediaItem item) {
        // An item without a MIME type never counts as a GIF.
        if (item.getMimeType() != null && GalleryUtils.isGifImage(item)) {
            mActivity.startActivity(new Intent(mActivity, GifPlayerActivity.class)
                    .setData(item.getContentUri()));
            return;
        }
        item.getPanoramaSupport(new MediaObject.PanoramaSupportCallback() {
            @Override
            public void panoramaInfoAvailable(MediaObject object, boolean isPanorama,
                    boolean isPanorama360) {
                // Items that are not panoramas, or have no file path, leave the tap without
                // effect.
                if (!isPanorama || item.getFilePath() == null) return;
                final Intent intent = new Intent("com.syteza.gallery.PANORAMA_PHOTO_VIEW")
                        .setClass(mActivity, PanoramaPhotoActivity.class)
                        .putExtra("inputFile", Uri.fromFile(new File(item.getFilePath())));
                // The start is posted to the UI thread and checks mIsActive there, so a page
                // paused while the metadata was read opens nothing.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsActive) mActivity.startActivity(intent);
                    }
                });
            }
        });
    }

    private void playVideo(MediaItem item) {
        String type = item.getMimeType();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(item.getPlayUri(), type != null ? type : "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no player for " + item.getPlayUri(), e);
            ToastUtil.showToast(mActivity, R.string.video_player_not_found);
        }
    }
}
