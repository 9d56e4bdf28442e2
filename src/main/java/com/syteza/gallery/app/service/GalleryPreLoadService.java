/*
 * Pre-generates thumbnails for local photos and videos in the background, using a
 * producer-consumer pipeline held in the inner Process class. A start request scans media buckets
 * (camera, download and snapshot first), at most once per 30 minutes, and puts every item into
 * both a small queue and a big queue. Uris of new pictures are resolved by a separate distributor
 * thread and fed into the same queues. A consumer on each queue asks every item for an image of
 * its type. When every consumer of a batch finds its queue empty for 5 seconds, the service stops
 * itself, which shuts all threads down; bound clients can pause and resume the work through
 * LocalBinder.
 */
package com.syteza.gallery.app.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.data.BucketHelper;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.LocalImage;
import com.syteza.gallery.data.LocalMediaItem;
import com.syteza.gallery.data.LocalVideo;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.gallery.util.ThreadPool.CancelListener;
import com.syteza.gallery.util.ThreadPool.JobContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GalleryPreLoadService extends Service {
    private static final String TAG = "GalleryPreLoadService";

    private LocalBinder mBinder;

    private GalleryApp mGalleryApp;

    /**
     * Owns all queues, flags and thread pools; it is created once in onCreate and stopped in
     * onDestroy.
     */
    private Process mProcess;

    /**
     * Number of seconds a consumer waits on an empty queue before it gives up and counts itself
     * out.
     */
    private static int WAIT_NET_TASK_TIME = 5;

    private static final String PREFERENCE_NAME = "preload_file";
    private static final String LAST_LOAD_KEY = "last_load_time";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the minimum gap between two full bucket scans.
     */
    private static final long EXPIRTED_TIME = 30 * 60 * 1000;
    /**
     * When true, a second consumer drains the big queue; startConsumers reads this flag to size
     * the consumer count.
     */
    private boolean needPareBigThumbnail = true;

    /**
     * Handed out by onBind so that a client in the same process can call pause and resume directly
     * on this service.
     */
    public class LocalBinder extends Binder {
        public GalleryPreLoadService getService() {
            return GalleryPreLoadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "service create");
        mGalleryApp = (GalleryApp) getApplication();
        // Process must exist before any onStartCommand runs; constructing it also builds the
        // shared JobContext.
        mProcess = new Process();
        mBinder = new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int superFlag = 0;
        // Any exception raised during dispatch is logged and swallowed, and the service stays in
        // whatever state it had reached.
        try {
            // The base class's return value is passed back unchanged, so the restart behaviour is
            // the platform default.
            superFlag = super.onStartCommand(intent, flags, startId);
            if (mProcess == null) {
                Log.e(TAG, "Process is null");
                stopSelf();
                return superFlag;
            }
            if (intent == null) {
                Log.e(TAG, "onStartCommand intent is null");
                stopSelf();
                return superFlag;
            }
            final String action = intent.getAction();
            // Actions other than the three below fall through without effect.
            if (action.equalsIgnoreCase(GalleryBootReceiver.SERVICE_START_ACTION)) {
                mProcess.start();
            } else if (action.equalsIgnoreCase(GalleryBootReceiver.SERVICE_STOP_ACTION)) {
                mProcess.stop();
            } else if (action.equalsIgnoreCase(GalleryBootReceiver.SERVICE_ADD_NEW_TASK)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // addNewTask starts the pipeline itself if needed, so an add request works
                    // without a prior start.
                    mProcess.addNewTask(uri);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onStartCommand exception ");
        }
        return superFlag;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "GalleryPreLoadService destory");
        super.onDestroy();
        mBinder = null;
        // Stopping here interrupts every worker thread. This is also where the path ends when the
        // last idle consumer calls stopSelf.
        mProcess.stop();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "unBind service");
        return super.onUnbind(intent);
    }

    /**
     * Every client receives the same LocalBinder instance until onDestroy clears it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind service");
        return mBinder;
    }

    /**
     * Called by bound clients; worker threads block at their next pause check until resume is
     * called.
     */
    public void pause() {
        if (mProcess != null) {
            mProcess.pause();
        }
    }

    public void resume() {
        if (mProcess != null) {
            mProcess.resume();
        }
    }

    /**
     * The column order fixes the cursor index at which buildMediaItem and the LocalImage
     * constructor find each value, and _ID must stay first. The two constant "0" columns sit at
     * indices 12 and 13, where the video projection has resolution and width.
     */
    private static final String[] IMAGE_PROJECTION = new String[] {
            ImageColumns._ID, // 0
            ImageColumns.TITLE, // 1
            ImageColumns.MIME_TYPE, // 2
            ImageColumns.LATITUDE, // 3
            ImageColumns.LONGITUDE, // 4
            ImageColumns.DATE_TAKEN, // 5
            ImageColumns.DATE_ADDED, // 6
            ImageColumns.DATE_MODIFIED, // 7
            ImageColumns.DATA, // 8
            ImageColumns.ORIENTATION, // 9
            ImageColumns.BUCKET_ID, // 10
            ImageColumns.SIZE, // 11
            "0",
            "0"
    };

    /**
     * Uses the same layout as IMAGE_PROJECTION through index 11, except that duration replaces
     * orientation at 9, followed by resolution, width and height at 12 to 14.
     */
    private static final String[] VIDEO_PROJECTION = new String[] {
            VideoColumns._ID, // 0
            VideoColumns.TITLE, // 1
            VideoColumns.MIME_TYPE, // 2
            VideoColumns.LATITUDE, // 3
            VideoColumns.LONGITUDE, // 4
            VideoColumns.DATE_TAKEN, // 5
            VideoColumns.DATE_ADDED, // 6
            VideoColumns.DATE_MODIFIED, // 7
            VideoColumns.DATA, // 8
            VideoColumns.DURATION, // 9
            VideoColumns.BUCKET_ID, // 10
            VideoColumns.SIZE, // 11
            "resolution", // 12
            VideoColumns.WIDTH, // 13
            VideoColumns.HEIGHT // 14
    };

    /**
     * Called when each scan ends, whether it finished or returned early, so the 30 minute window
     * counts from the last scan attempt; commit writes synchronously.
     */
    private void updateLastLoadTime() {
        SharedPreferences mPreferences = getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        if (mPreferences != null) {
            mPreferences.edit().putLong(LAST_LOAD_KEY, System.currentTimeMillis()).commit();
        }
    }

    private boolean isTimeExpired() {
        SharedPreferences mPreferences = getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        boolean isTimeExpired = true;
        if (mPreferences != null) {
            // Math.abs makes a clock that was set backwards count as elapsed time too. A missing
            // key reads as 0, so a first run counts as expired. Example: a time saved at T and
            // checked at T plus 10 minutes gives 600,000 ms, which is below 1,800,000, so no
            // rescan happens.
            isTimeExpired = Math.abs(System.currentTimeMillis()
                    - mPreferences.getLong(LAST_LOAD_KEY, 0)) >= EXPIRTED_TIME;
        }
        Log.i(TAG, "isTimeExpired " + isTimeExpired);
        return isTimeExpired;
    }

    /**
     * The producers are loadMediaItem (the bucket scan) and newTask (single Uris), and the
     * consumers come from parserMeditItem. The running and paused flags and the monitor obj
     * coordinate all of them, and every worker calls checkStop and checkNeedPause between steps.
     */
    class Process {
        /**
         * Acts as the cancellation signal: stop clears it, and checkStop and the JobContext's
         * isCancelled both read it.
         */
        private AtomicBoolean running = new AtomicBoolean(false);
        /**
         * While set, workers wait on obj in checkNeedPause, so whoever clears it must also call
         * notifyAll on obj.
         */
        private AtomicBoolean paused = new AtomicBoolean(false);
        /**
         * True while a bucket scan is submitted or running, so that start does not submit a second
         * one.
         */
        private AtomicBoolean loadDataTaskRunning = new AtomicBoolean(false);
        /**
         * Counter for the current batch of consumers. startConsumers replaces it, and each
         * consumer keeps the instance it was created with.
         */
        private volatile AtomicInteger activeConsumers = new AtomicInteger(0);
        private Object obj = new Object();
        private JobContext jc;
        /**
         * Every scanned or added item is put into both queues, so each item is handled once by
         * each consumer type.
         */
        private LinkedBlockingQueue<LocalMediaItem> smallData = new LinkedBlockingQueue<LocalMediaItem>();
        private LinkedBlockingQueue<LocalMediaItem> bigData = new LinkedBlockingQueue<LocalMediaItem>();
        /**
         * Holds Uris waiting for the distributor thread; addNewTask fills it.
         */
        private LinkedBlockingQueue<Uri> newTaskData = new LinkedBlockingQueue<Uri>();
        /**
         * Runs the scan and the consumers; startTask replaces it with a new pool on every call.
         */
        private ExecutorService threadPool;
        /**
         * A single thread runs newTask, so added Uris are resolved one at a time in arrival order.
         */
        private ExecutorService distributeThreadPool;

        Process() {
            getJobContext();
        }

        /**
         * Reloads the camera bucket's media set under the top set path before a scan begins; with
         * no application object it does nothing.
         */
        private void initDataSource() {
            Log.i(TAG, "start init dataSource");
            if (mGalleryApp != null) {
                DataManager dataManager = mGalleryApp.getDataManager();
                Path topPath = Path.fromString(dataManager
                        .getTopSetPath(10));
                MediaSet mediaSet = dataManager.getMediaSet(topPath.getChild(
                        MediaSetUtils.CAMERA_BUCKET_ID));
                if (mediaSet != null) {
                    mediaSet.reload();
                }
            }
        }

        /**
         * Builds fresh pools, marks the pipeline running and unpaused, and wakes any paused
         * waiter. The distributor and consumers always start, but the bucket scan starts only when
         * asked for and when the 30 minute window has expired. The four threads cover the scan
         * plus both consumers.
         */
        private void startTask(boolean isStartDataTask) {
            try {
                threadPool = Executors.newFixedThreadPool(4);
                distributeThreadPool = Executors.newFixedThreadPool(1);
                running.compareAndSet(false, true);
                paused.compareAndSet(true, false);
                // Without this notifyAll, threads waiting on obj would sleep past the cleared
                // pause flag.
                synchronized (obj) {
                    obj.notifyAll();
                }
                startConsumers();
                distributeThreadPool.submit(newTask());
                if (isStartDataTask && isTimeExpired()) {
                    initDataSource();
                    loadDataTaskRunning.compareAndSet(false, true);
                    threadPool.submit(loadMediaItem());
                }
            } catch (Exception e) {
                Log.e(TAG, "startTask exception ", e);
            }

        }

        /**
         * There are four cases. If not running, it starts everything with a scan. If running but
         * paused, it only wakes the workers. If running with an idle scanner and an expired
         * window, it submits a new scan on the existing pool; otherwise it starts nothing new. In
         * every case, a batch of consumers that has fully ended is started again.
         */
        private synchronized void start() {
            // check task is started, just need resumed
            if (!running.get()) {
                startTask(true);
            } else if (paused.get()) {
                Log.e(TAG, "current is running but pasued need resume");
                paused.compareAndSet(true, false);
                synchronized (obj) {
                    obj.notifyAll();
                }
            } else if (!loadDataTaskRunning.get() && isTimeExpired()) {
                Log.e(TAG, "start loadDataTask");
                loadDataTaskRunning.compareAndSet(false, true);
                threadPool.submit(loadMediaItem());
            } else {
                Log.e(TAG, "task is running");
            }
            restartIdleConsumers();
        }

        /**
         * Consumers exit after 5 idle seconds while running stays true, so without this check new
         * items would sit in the queues with no consumer.
         */
        private void restartIdleConsumers() {
            if (running.get() && activeConsumers.get() == 0) {
                startConsumers();
            }
        }

        /** Submits the queues' consumers, counted so that the last one to end stops the service. */
        private void startConsumers() {
            // The counter starts at the number of consumers submitted below, 2 when the big queue
            // is enabled, and each consumer decrements it once when it ends.
            activeConsumers = new AtomicInteger(needPareBigThumbnail ? 2 : 1);
            // consumer of the small data queue
            threadPool.submit(parserMeditItem(2));
            if (needPareBigThumbnail) {
                // consumer of the big data queue
                threadPool.submit(parserMeditItem(1));
            }
        }

        /**
         * The order matters. Flags are cleared and waiters are woken first, so paused threads
         * leave checkNeedPause and see checkStop return true. Then the queues are emptied,
         * shutdownNow interrupts threads blocked in poll, take or put, and finally the image cache
         * service is closed.
         */
        private synchronized void stop() {
            if (loadDataTaskRunning != null) {
                loadDataTaskRunning.compareAndSet(true, false);
            }
            if (running != null) {
                running.compareAndSet(true, false);
            }
            if (paused != null) {
                paused.compareAndSet(true, false);
            }
            synchronized (obj) {
                obj.notifyAll();
            }
            if (smallData != null) {
                smallData.clear();
            }
            if (bigData != null) {
                bigData.clear();
            }
            if (newTaskData != null) {
                newTaskData.clear();
            }
            if (threadPool != null) {
                threadPool.shutdownNow();
            }
            if (distributeThreadPool != null) {
                distributeThreadPool.shutdownNow();
            }
            GalleryApp app = (GalleryApp) getApplication();
            app.closeImageCacheService();
        }

        /**
         * Has no effect unless running; workers halt at their next checkNeedPause call, not at
         * once.
         */
        private void pause() {
            Log.e(TAG, "pause task");
            if (running.get()) {
                paused.compareAndSet(false, true);
            }
        }

        /**
         * If running, no scan is running, both queues are empty and the scan has expired, it
         * restarts with a fresh scan. If not running, it starts fresh.
         */
        private void resume() {
            Log.e(TAG, "resume task");
            if (running.get()) {
                paused.compareAndSet(true, false);
                synchronized (obj) {
                    obj.notifyAll();
                }
                int bigQueueCount = smallData.size();
                int smallQueueCount = bigData.size();
                Log.i(TAG, "smalldata size " + bigQueueCount + " bigdata size " + smallQueueCount);
                // Restarting through stop and then startTask replaces both pools and the consumer
                // counter, so the fresh scan runs on new threads.
                if (bigQueueCount == 0 && smallQueueCount == 0 && !loadDataTaskRunning.get() && isTimeExpired()) {
                    stop();
                    startTask(true);
                }
            } else {
                // startTask still checks the 30 minute window, so a scan runs here only if that
                // window has expired.
                startTask(true);
            }
        }

        /**
         * The Uri is queued before the pipeline starts, so the distributor thread finds it on its
         * first take.
         */
        private synchronized void addNewTask(Uri uri) {
            Log.i(TAG, "add new task");
            newTaskData.add(uri);
            if (!running.get()) {
                // Passing false means an added picture never triggers a bucket scan.
                startTask(false);
            } else if (paused.get()) {
                Log.v(TAG, "current task is running but pasued need resume");
                paused.compareAndSet(true, false);
                synchronized (obj) {
                    obj.notifyAll();
                }
            } else {
                Log.i(TAG, "task is running");
            }
            restartIdleConsumers();
        }

        /**
         * Moves the camera, download and snapshot buckets, when present, to the front in that
         * order and keeps the relative order of the rest. The work is done in place on the array
         * that loadMediaItem then iterates.
         */
        private List<BucketHelper.BucketEntry> priorityBucketEntry(
                BucketHelper.BucketEntry[] entries) {
            ArrayList<BucketHelper.BucketEntry> list = new ArrayList<BucketHelper.BucketEntry>();
            int index = 0;
            int position = findBucket(entries, MediaSetUtils.CAMERA_BUCKET_ID);
            if (position > -1) {
                // Example: [A, B, Camera, C] with position 2 and index 0 becomes [Camera, A, B,
                // C], and index becomes 1 for the download bucket.
                circularShiftRight(entries, index++, position);
            }
            position = findBucket(entries, MediaSetUtils.DOWNLOAD_BUCKET_ID);
            if (position != -1) {
                circularShiftRight(entries, index++, position);
            }
            position = findBucket(entries, MediaSetUtils.SNAPSHOT_BUCKET_ID);
            if (position != -1) {
                circularShiftRight(entries, index++, position);
            }
            return list;
        }

        /**
         * Linear search for the first entry with the given bucket id; it returns -1 when nothing
         * matches, including for an empty array.
         */
        private int findBucket(BucketHelper.BucketEntry[] entries, int id) {
            int n = entries.length;
            for (int i = 0; i < n; i++) {
                if (entries[i].bucketId == id) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Moves array[j] to index i and shifts the slots from i to j-1 one place right. Example:
         * [a, b, c, d] with i 1 and j 3 saves d, then slots 3 and 2 take c and b, and slot 1 gets
         * d, giving [a, d, b, c].
         */
        private <T> void circularShiftRight(T[] array, int i, int j) {
            T temp = array[j];
            for (; j > i; --j)
                array[j] = array[j - 1];
            array[i] = temp;
        }

        /**
         * The context is built once and shared by all workers, and synchronization keeps it to a
         * single instance. Cancellation follows the running flag, cancel listeners are not kept,
         * and setMode always returns false.
         */
        private synchronized JobContext getJobContext() {
            if (jc != null) {
                return jc;
            }
            jc = new JobContext() {
                @Override
                public boolean isCancelled() {
                    return !running.get();
                }

                @Override
                public void setCancelListener(CancelListener listener) {

                }

                @Override
                public boolean setMode(int mode) {
                    return false;
                }
            };
            return jc;
        }

        /**
         * Reuses the item already attached to the Path for this id, so repeated scans do not build
         * a second object for the same row. Otherwise it builds a LocalImage or LocalVideo from
         * the current cursor row, which must be positioned with _id in column 0.
         */
        private LocalMediaItem buildMediaItem(Cursor cursor, boolean isImageQuery) {
            int id = cursor.getInt(0); // _id must be in the first column
            Path path = isImageQuery ? LocalImage.getItemPath(
                    0).getChild(id) : LocalVideo.getItemPath(
                    0)
                    .getChild(id);
            LocalMediaItem mediaItem;
            if (path.getObject() != null) {
                mediaItem = ((LocalMediaItem) path.getObject());
            } else {
                if (isImageQuery) {
                    Log.d("kugoubug", "5");
                    mediaItem = new LocalImage(path, mGalleryApp, cursor);
                } else {
                    mediaItem = new LocalVideo(path, mGalleryApp, cursor);
                }
            }
            return mediaItem;
        }

        /**
         * shutdownNow sets the interrupt flag, so this check also catches a stopped pool whose
         * thread is between blocking calls.
         */
        private boolean checkStop() {
            return !running.get() || Thread.currentThread().isInterrupted();
        }

        /**
         * The flag is checked again under the lock, so a resume that clears it between the loop
         * test and wait is not missed. On interrupt the method returns at once, and the caller's
         * next checkStop sees running already cleared by stop.
         */
        private void checkNeedPause() {
            while (paused.get()) {
                synchronized (obj) {
                    try {
                        if (!paused.get()) {
                            break;
                        }
                        Log.e(TAG, "thread need pause");
                        obj.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "thread pause interrupted");
                        return;
                    }
                    Log.e(TAG, "thread pause resume ");
                }
            }
        }

        /**
         * The scan worker loads bucket entries and puts the priority buckets first. For each
         * bucket it queries images and then videos, newest first by date taken and then id, and
         * feeds every row into both queues. Stop and pause checks between steps end the scan
         * within one row of a stop.
         */
        private Runnable loadMediaItem() {
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        BucketHelper.BucketEntry[] entries = BucketHelper.loadBucketEntries(jc,
                                mGalleryApp.getContentResolver(), 6);
                        if (checkStop()) {
                            return;
                        }
                        checkNeedPause();
                        // Reorders entries in place before the loop below walks them.
                        priorityBucketEntry(entries);
                        if (checkStop()) {
                            return;
                        }
                        checkNeedPause();
                        if (entries == null || entries.length <= 0) {
                            return;
                        }
                        Cursor cursor;
                        Uri mediaBaseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        Uri mediaVideoBaseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        ContentResolver resolver = mGalleryApp.getContentResolver();
                        for (BucketHelper.BucketEntry bucketEntry : entries) {
                            if (checkStop()) {
                                return;
                            }
                            checkNeedPause();
                            cursor = null;
                            String info = bucketEntry.bucketName;
                            Log.i(TAG, "parse  folder " + info);
                            try {
                                cursor = resolver.query(mediaBaseUri,
                                        IMAGE_PROJECTION, "bucket_id = ?",
                                        new String[] {
                                                String.valueOf(bucketEntry.bucketId)
                                        }, ImageColumns.DATE_TAKEN + " DESC, "
                                                + ImageColumns._ID + " DESC");
                                if (checkStop()) {
                                    return;
                                }
                                checkNeedPause();
                                if (cursor == null) {
                                    Log.w(TAG, "query image AlbumSet item is null for: "
                                            + bucketEntry.bucketName);
                                } else if (cursor.moveToFirst()) {
                                    do {
                                        LocalMediaItem item = buildMediaItem(cursor, true);
                                        if (checkStop()) {
                                            return;
                                        }
                                        checkNeedPause();
                                        if (item != null) {
                                            // Both queues are unbounded, so put never waits for
                                            // space. It throws InterruptedException only when the
                                            // thread is interrupted, and the break below then ends
                                            // the bucket loop.
                                            smallData.put(item);
                                            bigData.put(item);
                                        }
                                    } while (cursor.moveToNext());
                                }
                            } catch (InterruptedException e) {
                                // Break leaves the bucket loop, and the outer finally still clears
                                // the scan flag and records the time.
                                break;
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            if (checkStop()) {
                                return;
                            }
                            checkNeedPause();
                            try {
                                cursor = resolver.query(mediaVideoBaseUri,
                                        VIDEO_PROJECTION, "bucket_id = ?",
                                        new String[] {
                                                String.valueOf(bucketEntry.bucketId)
                                        }, VideoColumns.DATE_TAKEN + " DESC, "
                                                + VideoColumns._ID + " DESC");

                                if (cursor == null) {
                                    Log.w(TAG, "query video AlbumSet item is null for: "
                                            + bucketEntry.bucketName);
                                } else if (cursor.moveToFirst()) {
                                    do {
                                        LocalMediaItem item = buildMediaItem(cursor, false);
                                        if (checkStop()) {
                                            return;
                                        }
                                        checkNeedPause();
                                        if (item != null) {
                                            smallData.put(item);
                                            bigData.put(item);
                                        }
                                    } while (cursor.moveToNext());
                                }
                            } catch (InterruptedException e) {
                                break;
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                cursor = null;
                            }
                        }
                    } finally {
                        // Runs on every exit path, including stop and interrupt, so start can
                        // submit a new scan later and the 30 minute window restarts from now.
                        loadDataTaskRunning.compareAndSet(true, false);
                        updateLastLoadTime();
                        Log.e(TAG, "loadData task finished");
                    }
                }
            };
        }

        /**
         * Type 1 consumes bigData and any other value consumes smallData; the same number is
         * passed on to requestImage. The counter is captured here rather than read at run time, so
         * a later startConsumers cannot make an old consumer decrement the new batch's count.
         */
        private Runnable parserMeditItem(final int type) {
            final AtomicInteger consumers = activeConsumers;
            return new Runnable() {
                @Override
                public void run() {
                    LocalMediaItem runItem = null;
                    int consumeType = type;
                    LinkedBlockingQueue<LocalMediaItem> consumeQueue = consumeType
                            == 1 ? bigData : smallData;
                    try {
                        // poll returns null after 5 seconds with no item, which ends the loop.
                        // stop's shutdownNow instead interrupts the poll, and control lands in the
                        // catch.
                        while (null != (runItem = consumeQueue.poll(WAIT_NET_TASK_TIME,
                                TimeUnit.SECONDS))) {
                            if (checkStop()) {
                                return;
                            }
                            checkNeedPause();
                            Log.i(TAG, consumeType + " consume data " + runItem.filePath);
                            if (consumeType == 1) {
                                runItem.requestImage(type).run(jc);
                            } else {
                                runItem.requestImage(type).run(jc);
                            }
                            if (checkStop()) {
                                return;
                            }
                            checkNeedPause();
                        }
                        Log.e(TAG, "wait for 5 sec no data coming, stop service");
                    } catch (Exception e) {
                        Log.e(TAG, consumeType + " consume data thread  interrupted ");
                    }
                    // queue drained or thread interrupted; the last consumer to end stops the service
                    if (consumers.decrementAndGet() == 0) {
                        // Example: with two consumers the count goes from 2 to 1 when the first
                        // ends and from 1 to 0 when the second ends. Only the second calls
                        // stopSelf, which leads to onDestroy and stop.
                        stopSelf();
                    }
                }
            };
        }

        /**
         * The distributor blocks on newTaskData until a Uri arrives, queries that single Uri with
         * the image projection, and turns its first row into an item for both queues. It loops
         * until shutdownNow interrupts take.
         */
        private Runnable newTask() {
            return new Runnable() {
                @Override
                public void run() {
                    ContentResolver resolver = mGalleryApp.getContentResolver();
                    Cursor cursor = null;
                    try {
                        while (true) {
                            Uri uri = newTaskData.take();
                            cursor = null;
                            try {
                                if (uri != null) {
                                    cursor = resolver.query(uri, IMAGE_PROJECTION,
                                            null, null, null);
                                    if (cursor != null) {
                                        if (cursor.moveToNext()) {
                                            LocalMediaItem item = buildMediaItem(cursor, true);
                                            if (item != null) {
                                                smallData.put(item);
                                                bigData.put(item);
                                            }
                                        }
                                    }
                                }
                            } catch (RuntimeException e) {
                                // A failed query or item build for one Uri is logged, and the loop
                                // moves on to the next Uri.
                                Log.e(TAG, "add newTask item failed ", e);
                            }
                            // Closes the cursor after each Uri, including after a caught failure.
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, " add newTask data thread  interrupted ");
                    } finally {
                        // put can throw InterruptedException past the inner catch, and this closes
                        // any cursor that path left open.
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
            };
        }
    }
}
