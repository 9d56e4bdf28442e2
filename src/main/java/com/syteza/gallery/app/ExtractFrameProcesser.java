/*
 * Pulls a set of chosen frames from one local video, either from JPEG files cached under the app's
 * external cache directory or by starting PhotoSmartSelect and converting the YUV frames it
 * delivers, and keeps them as down-sized bitmaps keyed by frame time. getInstance hands out one
 * shared instance, and start() submits the merge task, which picks the cache path or the decode
 * path and then submits TASK_COUNT - 1 worker tasks to the same fixed pool. Producers put Parama
 * items on the frameTimes queue and record each time in times; workers take items until an end
 * marker, fill bestFrameMap and count down mDoneSignal. Once the latch opens, the merge task sorts
 * times, reports the results and a thumbnail to the ExtractListener and marks the instance
 * complete. stop() sets requestStop, recycles the bitmaps and queues end markers so that blocked
 * workers and the waiting merge task can finish.
 */
package com.syteza.gallery.app;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.syteza.gallery.app.AbstractPhotoSmartSelect.FrameSequenceListener;
import com.syteza.gallery.app.AbstractPhotoSmartSelect.Parama;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.LocalVideo;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool;
import com.syteza.gallery.util.YUVConertUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

class ExtractFrameProcesser {

    /**
     * The one instance returned by getInstance; it is replaced when a different file is requested,
     * or when the same file is requested again after its run was stopped.
     */
    private static ExtractFrameProcesser instance;

    /**
     * Pool size: one thread for the merge task plus TASK_COUNT - 1 workers, so with 4 the merge
     * task and three workers run at the same time. The latch count and the number of end markers
     * are both derived from it.
     */
    private static int TASK_COUNT = 4;

    private static final String TAG = "ExtractFrameProcesser";

    /**
     * Work queue between producers and workers. It holds frame data from the Observer or
     * cache-file paths from isCacheFileValid, followed by one end marker per worker. It is
     * unbounded, so put only throws when the putting thread is interrupted.
     */
    private LinkedBlockingQueue<Parama> frameTimes;

    /**
     * Frame times in the order they were queued. The merge task sorts them in place after every
     * worker has finished, and that order decides the order of the bitmaps handed to the thumbnail
     * job.
     */
    private List<Integer> times;
    /**
     * Set by stop() from any thread and read by isRunning() inside pool threads, hence volatile.
     */
    private volatile boolean requestStop;
    private String path;
    private AbstractPhotoSmartSelect mPhotoSmartSelect;
    /**
     * Counts down once per worker as it leaves its loop. The merge task awaits it, so await stays
     * blocked until every worker has taken an end marker.
     */
    private CountDownLatch mDoneSignal;
    /**
     * Maps a frame time to its down-sized bitmap. Several workers write to it at once, hence a
     * concurrent map, and stop() recycles its bitmaps.
     */
    private Map<Integer, Bitmap> bestFrameMap;
    /**
     * Time value of the end marker that ends a YUV worker; putEndMarkers also leaves the marker's
     * path null, so it ends a cache worker too.
     */
    private static int NONE = -1;
    /**
     * Full frame rectangle built from the video's width and height. It gives the YUV frame size
     * and the area compressed to JPEG.
     */
    private Rect mRect;
    /**
     * Bytes in the Y plane, width * height: 3840 x 2160 gives 8294400. saveData skips a frame
     * buffer shorter than this.
     */
    private int FRAME_SIZE;
    /** yuv色彩格式转换工具 */
    private YUVConertUtils yuvConertUtils;
    /**
     * Cache-file counts used by isCacheFileValid. A cache holding no more than the count for the
     * video's whole-second duration band is thrown away; for five seconds and up the count must be
     * strictly less.
     */
    private static final int TWO_SEC_VIDEO_MIN_CACHE_SIZE = 4;
    private static final int THREE_SEC_VIDEO_MIN_CACHE_SIZE = 8;
    private static final int FOUR_SEC_VIDEO_MAX_CACHE_SIZE = 10;
    /** 单个文件夹内最大缓存个数 */
    private static final int EACH_FOLDER_MAX_CACHE_SIZE = 22;
    private static final int FIVE_SEC_VIDEO_CACHE_SIZE = 17;
    /**
     * Bounds for a usable cache file: more than 100 KiB and at most 4 MiB. Files outside these
     * bounds are skipped, not deleted.
     */
    private static final int CAHCE_FILE_MIM_SIZE = 100 * 1024;
    private static final int CACHE_FILE_MAX_SIZE = 4 * 1024 * 1024;
    private static final int ONE_SEC_VIDEO_MIN_CACHE_SIZE = 2;

    /**
     * Per-video cache folder under cacheRootDir, named after the video file without its extension.
     * Each frame is stored in it as a JPEG file named by its time.
     */
    private File cacheDir;

    private LocalVideo mItem;

    private ExtractListener extractListener;

    private File cacheRootDir;

    private ExecutorService threadPool;

    /**
     * Set at the end of every merge run and cleared by stop(). getInstance also needs non-empty
     * results before it treats the instance as complete.
     */
    private volatile boolean isComplete;

    /**
     * The listener cast to the activity. It supplies the content resolver, the external cache
     * directory and the rotation angle read by the workers.
     */
    private Best4KVideoSelectActivity mContext;
    /** 缓存解析任务的结束标记 */
    private final int MAGIC_NO = -654776;

    /**
     * JPEG quality passed to compressToJpeg for each cached frame.
     */
    private int QUNTITY = 90;

    /**
     * The listener must be a Best4KVideoSelectActivity, because it is cast to one. The latch
     * starts at TASK_COUNT - 1, one count for each worker the merge task submits, and the cache
     * root folder is created here.
     */
    private ExtractFrameProcesser(ExtractListener listener, LocalVideo item){
        extractListener = listener ;
        mItem = item ;
        path = item.getFilePath();
        mContext = (Best4KVideoSelectActivity)extractListener;
        frameTimes = new LinkedBlockingQueue<Parama>();
        times = new ArrayList<>();
        bestFrameMap = new ConcurrentHashMap<>();
        threadPool = Executors.newFixedThreadPool(TASK_COUNT);
        mDoneSignal = new CountDownLatch(TASK_COUNT-1);
        mRect = new Rect(0, 0, mItem.getWidth(), mItem.getHeight());
        FRAME_SIZE = mRect.width() * mRect.height();
        yuvConertUtils = new YUVConertUtils();
        createCacheRootDir();
    }

    /**
     * Same file and complete: the stored results go to the given listener, which becomes the
     * instance's listener. Same file and still running: the instance is returned with the given
     * listener. Any other case starts a new
     * instance, and a different file first stops the old one.
     */
    public static synchronized ExtractFrameProcesser getInstance(ExtractListener listener, LocalVideo item){
        if(instance == null){//first time extract frame or reload activity
            instance = new ExtractFrameProcesser(listener, item);
        } else {
            if(!instance.isSameFile(item)){//not same file stop first start the new one
                Log.d(TAG, "stop extract " + instance.mItem.getFilePath() + " start extract " + item.getFilePath());
                instance.stop();
                instance = new ExtractFrameProcesser(listener, item);
            } else {
                // isComplete() also needs times and bestFrameMap to be non-empty, so a finished
                // run with no frames skips both branches and a new instance is started.
                if (instance.isComplete()) {//instance is complete  get the result
                    instance.extractListener = listener;
                    instance.complete();
                    Log.d(TAG, "processing complete");
                } else if (!instance.isComplete && instance.isRunning()) {//instance is already started so don't start again
                    //do nothing until is complete
                    instance.extractListener = listener;
                    Log.d(TAG, "is processing");
                } else {
                    //start the same file(maybe reload activity or load file again )
                    instance = new ExtractFrameProcesser(listener, item);
                }
            }
        }
        return instance ;
    }

    /**
     * Only the merge task is submitted here, and it submits the workers itself. onExtractStart
     * runs on the calling thread before any work is queued.
     */
    public synchronized void start(){
        if(extractListener != null){
            extractListener.onExtractStart();
        }
        //start the merge task
        threadPool.submit(mergeTask());
    }


    public File getCacheRootDir(){
        return cacheRootDir;
    }

    public File getCurrentVideoCacheDir(){
        return cacheDir;
    }

    private boolean isSameFile(MediaItem item){
        return mItem.getFilePath().equals(item.getFilePath());
    }

    /**
     * Re-delivers the stored times and bitmaps to the current listener without doing any new work;
     * getInstance uses it for a finished run.
     */
    private void complete(){

        if(extractListener != null){
            //update ui
            extractListener.onExtractComplete(times, bestFrameMap);
        }
    }

    public synchronized void stop(){
        Log.e(TAG,"stop");
        // Makes isRunning() false, so the merge task skips its wait and the thumbnail loop, and jc
        // reports cancelled.
        requestStop = true;
        isComplete = false;
        // Later callbacks find a null listener and are skipped.
        extractListener = null;
        // shutdown() lets tasks that are already running continue; they end on the markers queued
        // below, not by interruption.
        threadPool.shutdown();
        if(mPhotoSmartSelect != null){
            mPhotoSmartSelect.stop();
            mPhotoSmartSelect.unRegisterListener();
        }
        // The map is the same one passed to onExtractComplete, so bitmaps already handed to the
        // listener are recycled here as well.
        if(bestFrameMap != null ){
            Set<Map.Entry<Integer, Bitmap>> entrys = bestFrameMap.entrySet();
            for(Map.Entry<Integer, Bitmap> entry : entrys){
                Bitmap oneBmp = entry.getValue();
                if(oneBmp != null && !oneBmp.isRecycled()){
                    oneBmp.recycle();
                }
            }
            bestFrameMap.clear();
        }
        if(times != null){
            times.clear();
        }
        if(frameTimes != null){
            // Pending frames are dropped first, so the next item each blocked worker takes is an
            // end marker, and the worker then counts down the latch.
            frameTimes.clear();
            putEndMarkers();
        }
        //这里提示手动调用gc 回收内存
        System.gc();
    }

    private boolean isComplete(){
        return isComplete && times != null && !times.isEmpty() && bestFrameMap != null && !bestFrameMap.isEmpty();
    }

    /**
     * Opens a new retriever for each call and releases it in finally. The time is in microseconds,
     * and OPTION_CLOSEST returns the frame nearest to it, not only a sync frame.
     */
    private Bitmap getFrameBitmapByTime(long time) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
        } finally {
            retriever.release();
        }
    }

    /**
     * Stores the chosen times as one comma-separated string under a CRC64 key built from the path,
     * the modification time and media type 11. It reports whether the provider returned a row URI;
     * an exception is logged and gives false.
     */
    private boolean saveBestSelectFrameTimeInfo() {
        long startTime = System.currentTimeMillis();
        boolean insertDatabaseSuccessfull = false;

        try {
            if (times != null && !times.isEmpty()) {
                String result = times.toString();
                // List.toString gives "[120, 480]"; dropping the first and last characters leaves
                // "120, 480".
                String info = result.subSequence(1, result.length() - 1).toString();
                Log.d(TAG, "best info "+info);
                if (!info.isEmpty()) {
                    ContentValues values = new ContentValues();
                    long key = Utils.crc64Long(GalleryUtils.getBytes(path + "+"
                            + mItem.dateModifiedInSec + "+11"));

                    values.put("frame_info", info);
                    values.put("_data", path);
                    values.put("media_type", 11);
                    values.put("key", key);

                    Uri uri = mContext.getContentResolver().insert(
                            GalleryContract.VideoBestSelect.CONTENT_URI, values);
                    if (uri != null) {
                        insertDatabaseSuccessfull = true;
                    }
                }
            }else{
                Log.e(TAG,"timeFrameInfo  is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "save BestSelectFrameTimeInfo exception ",e);
        }

        Log.d(TAG, "save bestSelectFrameTimeInfo spend time "
                + (System.currentTimeMillis() - startTime));

        return insertDatabaseSuccessfull;
    }

    /**
     * 在外部缓存目录下创建缓存根目录
     */
    private void createCacheRootDir() {
        // getExternalCacheDir() is called on the activity; mkdir creates only this last folder
        // level.
        cacheRootDir = new File(
                mContext.getExternalCacheDir(),
                "4kcache");
        if (cacheRootDir != null){
            cacheRootDir.mkdir();
        }
    }

    /**
     * 为指定的视频在缓存根目录下创建实际缓存的存放目录
     */
    private void createCacheFolderDir() {
        // For "clip.mp4" the folder is cacheRootDir/clip. A name without a dot, or one whose only
        // dot is its first character, leaves cacheDir as it was.
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            String cacheFile = file.getName();
            int dotPos = cacheFile.lastIndexOf(".");
            if (dotPos > 0) {
                String folder = cacheFile.substring(0, dotPos);
                cacheDir = new File(cacheRootDir, folder);
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                    Log.d(TAG, "cacheDir "+cacheDir+ " not exist create it");
                }
            }
        }
    }

    /**
     * 判断指定视频在缓存目录中是否有缓存(是缓存目录中的文件数量是否在0~最大缓存数中的某个值 每个文件不为null且大小在合理范围内 )
     */
    private boolean isCacheFileValid() {
        // Returns true only when frames were queued from the cache. In that case the queue ends
        // with one MAGIC_NO marker per worker, and times holds every queued time.
        File video = new File(path);
        if (!video.exists() || !video.isFile()) {
            Log.e(TAG, "cache folder not exist for video " + path);
            return false;
        }
        String videoName = video.getName();
        int dotPos = videoName.lastIndexOf(".");
        if (dotPos > 0) {
            String cacheFolderName = videoName.substring(0, dotPos);
            cacheDir = new File(cacheRootDir, cacheFolderName);
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                Log.e(TAG, "cache folder '" + cacheFolderName + "' not exist");
                return false;
            }
            // Accepts only files whose names are all digits, which are the names saveData writes;
            // other files in the folder are ignored.
            final Pattern pattern = Pattern.compile("[0-9]*");
            File[] cacheFiles = cacheDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pattern.matcher(pathname.getName()).matches();
                }
            });
            if (cacheFiles == null) {
                Log.e(TAG, "cache files not exist");
                return false;
            }
            int fileQuantity = cacheFiles.length;
            // An empty folder, or one with more than 22 files, counts as no cache.
            if (fileQuantity <= 0 || fileQuantity > EACH_FOLDER_MAX_CACHE_SIZE) {
                Log.e(TAG, "cache folder '" + cacheFolderName + "' cache file  quantity invalid " + fileQuantity);
                return false;
            }
            long videoDurtion = mItem.durationInSec;


            // Too few files for the duration band marks an incomplete run. For example, a 3-second
            // video with 6 files matches 6 <= 8, so all 6 are deleted and the frames are decoded
            // again; with 9 files the cache passes. Durations under one second match no band.
            boolean flag = videoDurtion >= 1 && videoDurtion < 2 && fileQuantity <= ONE_SEC_VIDEO_MIN_CACHE_SIZE
                    || videoDurtion >= 2 && videoDurtion < 3 && fileQuantity <= TWO_SEC_VIDEO_MIN_CACHE_SIZE
                    || videoDurtion >= 3 && videoDurtion < 4 && fileQuantity <= THREE_SEC_VIDEO_MIN_CACHE_SIZE
                    || videoDurtion >= 4 && videoDurtion < 5 && fileQuantity <= FOUR_SEC_VIDEO_MAX_CACHE_SIZE
                    || videoDurtion >= 5 && fileQuantity < FIVE_SEC_VIDEO_CACHE_SIZE;
            if (flag) {
                for (File cacheFile : cacheFiles) {
                    cacheFile.delete();
                }
                return false;
            }

            // Each usable file becomes a queue item carrying its path and time. A name too large
            // for an int fails parseInt and is skipped.
            for (File file : cacheFiles) {
                //如果缓存文件的大小不超过100KB或大于4M 则可能是无效的缓存文件
                if ( !(file.length() > CAHCE_FILE_MIM_SIZE && file.length() <= CACHE_FILE_MAX_SIZE)) {
                    Log.e(TAG, "cache file size too small or too big maybe file invalid");
                    continue;
                }
                String frameName = file.getName();
                try {
                    int time = Integer.parseInt(frameName);
                    Parama param = new Parama();
                    param.path = file.getAbsolutePath();
                    param.time = time;
                    try {
                        // put runs before times.add, so times lists only files that were actually
                        // queued.
                        frameTimes.put(param);
                        times.add(time);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "thread interrupted when add cache file info ");
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "cache file name '" + frameName + "' is invalid");
                }
            }

            // If every file was skipped, nothing is queued and the method reports no cache, so the
            // decode path runs instead.
            if (frameTimes != null && frameTimes.size() > 0){
                Log.d(TAG, "video " + videoName + " cache file exist");
                //为每个解析任务线程放入一个结束标记 方便解析那边任务线程结束
                for(int i = 0; i < TASK_COUNT-1; i++){
                    Parama param = new Parama();
                    param.time = MAGIC_NO ;
                    try {
                        frameTimes.put(param);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        } else {
            Log.e(TAG, "can get video name " + videoName);
        }

        return false;
    }

    /**
     * 提供获取已缓存文件workTask
     */
    private Runnable getParseCacheTask() {
        // Cache-path worker. It runs until it takes an item with a null path, which both MAGIC_NO
        // and NONE markers have.
        return new Runnable() {

            @Override
            public void run() {
                long before = System.currentTimeMillis();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inSampleSize 4 decodes a quarter of each side, so a 3840 x 2160 JPEG comes back
                // as 960 x 540 before resizeDownBySideLength with 640.
                opts.inSampleSize = 4;
                String path;
                Parama param;
                int time;
                Matrix matrix = new Matrix();
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        param = frameTimes.take();
                        if (param == null || param.path == null){
                            Log.d(TAG, "all cache file parsered");
                            break;
                        }
                        path = param.path;
                        File file = new File(path);
                        if (file.exists() && file.isFile()){
                            // The time key comes from the file name, which matches the value
                            // isCacheFileValid added to times.
                            time = Integer.parseInt(file.getName());
                            Bitmap bmp = BitmapFactory.decodeFile(path, opts);
                            if (bmp != null) {
                                Bitmap resized = BitmapUtils.resizeDownBySideLength(bmp, 640, true);
                                // A positive rotation on the activity turns the bitmap; roateImage
                                // recycles the unrotated one.
                                if (mContext.mVideoRoateDegree > 0) {//4k视频经过旋转
                                    resized =  roateImage(matrix, resized, mContext.mVideoRoateDegree);
                                }
                                bestFrameMap.put(time, resized);
                            }
                        }

                    } catch (Exception e) {
                        // A failed file is logged and the loop moves on to the next item.
                        Log.e(TAG, "task exception quit this task ", e);
                        continue;
                    }
                }

                // Counted down exactly once, after the loop, whatever ended it.
                mDoneSignal.countDown();
                //显示加载完成事情
                String text = " load file spend time: "
                        + (System.currentTimeMillis() - before);
                Log.d(TAG, Thread.currentThread().getName() + text);
            }
        };
    }

    /**
     * 将得到的图像数据存入到指定的位置 并根据位置读取文件并解析成缓存图片
     * @param cacheFilePath 当前帧图像文件的全路径
     * @param param 当前帧数据 包含图像数据和时间
     * @param matrix 利用matrix类可实现图片的旋转
     */
    private void saveData(String cacheFilePath, Parama param, Matrix matrix) {
        // Writes the frame as a JPEG to cacheFilePath and reads that same file back, so the cached
        // file and the bitmap come from one encoding. An error is logged and leaves no bitmap for
        // that time.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFilePath);

            long startTime = System.currentTimeMillis();
            byte[] data = param.data;
            if (data != null && data.length >= FRAME_SIZE) {
                int stride = param.stride;
                int sliceHeight = param.sliceHeight;
                // Rows are read with stride as the source row length (mRect.width() when stride
                // is 0) and mRect.width() bytes of each row are kept. Y: the first height rows
                // are kept. Chroma: height/2 rows, taken from row sliceHeight where the chroma
                // plane starts. For height 2160 and sliceHeight 2176, rows 2176..3255 go to rows
                // 2160..3239 of dealData.
                if (sliceHeight > 0 && sliceHeight > mRect.height()) {
                    Log.d(TAG, "cut sliceHeight");
                    int rowStride = stride > 0 ? stride : mRect.width();
                    //Y分量中塞值
                    byte[] dealData = new byte[mRect.width() * mRect.height() * 3 / 2];
                    for (int i = 0; i < mRect.height(); i++) {
                        System.arraycopy(data, rowStride * i, dealData, mRect.width() * i, mRect.width());
                    }

                    //UV交叉内各有sliceHeight - mRect.height()个多余数据
                    int startPos = sliceHeight;
                    int endPos = sliceHeight + mRect.height() / 2;
                    int offsetY = mRect.height();
                    for (int i = startPos; i < endPos; i++, offsetY++) {
                        System.arraycopy(data, rowStride * i, dealData, mRect.width() * offsetY, mRect.width());
                    }
                    data = dealData;
                }
                // yuvConertUtils receives the array and its return value is not used; the same
                // array is then wrapped as NV21.
                yuvConertUtils.decodeYUV420SP(data, mRect.width(), mRect.height());
                long endTime = System.currentTimeMillis();
                Log.d(TAG, "YUV NV12 to NV21 time " + (endTime - startTime));
                YuvImage yuvImage = new YuvImage(
                        data,
                        ImageFormat.NV21, mRect.width(), mRect.height(),
                        null);
                // mRect is the full frame, so the whole image is encoded at quality QUNTITY.
                yuvImage.compressToJpeg(mRect, QUNTITY, fos);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 4;
                Bitmap bmp = BitmapFactory.decodeFile(cacheFilePath, opts);
                if (bmp != null) {
                    Bitmap resized = BitmapUtils.resizeDownBySideLength(bmp, 640, true);
                    if (mContext.mVideoRoateDegree > 0) {//4k视频经过旋转
                        resized =  roateImage(matrix, resized, mContext.mVideoRoateDegree);
                    }
                    // The key is the frame time cast to int, the same value the Observer added to
                    // times.
                    bestFrameMap.put((int)param.time, resized);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 提供处理yuv图片 workTask
     */
    private Runnable getProcessYUVTask() {
        // Decode-path worker. It takes frames until one with time NONE and writes each frame to
        // cacheDir/<time>.
        return new Runnable() {

            @Override
            public void run() {

                long before = System.currentTimeMillis();
                String path;
                Parama param;
                Matrix roateMatrix = new Matrix();
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        param = frameTimes.take();
                        //达到结束标记退出
                        if (param == null || param.time == NONE){
                            Log.d(TAG, "no more yuv timeframes");
                            break;
                        }
                        // cacheDir must already be set; the merge task creates it before it
                        // submits these workers.
                        path = cacheDir.getAbsolutePath() + "/"+ param.time;
                        saveData(path, param, roateMatrix);
                    } catch (Exception e) {
                        Log.e(TAG, "task exception quit this task ", e);
                        // One failed frame does not end the worker.
                        continue;
                    }
                }

                mDoneSignal.countDown();
                //显示加载完成事情
                String text = " process yuv file spend time: "
                        + (System.currentTimeMillis() - before);
                Log.d(TAG, Thread.currentThread().getName() + text);
            }
        };
    }

    /**
     * 提供merge工作任务
     */
    private Runnable mergeTask() {
        return new Runnable() {
            @Override
            public void run() {
                long before = System.currentTimeMillis();
                boolean isCacheExit = false;
                Bitmap targetBmp = null;
                //检查缓存文件如果已存在 则直接进行解析 否则进行yuv流处理开启多线程进行处理
                try {
                    // When isCacheFileValid returns true it has already filled the queue and
                    // times, so the cache workers submitted below have their input ready.
                    isCacheExit = isCacheFileValid();
                } catch (Exception e) {
                    Log.e(TAG, "isCacheFileValid() exception ",e);
                }
                if (extractListener != null){
                    extractListener.isCacheValid(isCacheExit);
                }
                Log.d(TAG, "cache file exist " + isCacheExit);
                if (!isCacheExit){
                    //为当前视频创建缓存目录
                    createCacheFolderDir();
                    // Workers are submitted before the decoder starts, so they are already waiting
                    // on the queue when frames arrive.
                    for (int i = 0; i < TASK_COUNT - 1; i++) {
                        threadPool.submit(getProcessYUVTask());
                    }
                    if (!requestStop) {
                        // sequenceListener feeds frames into frameTimes, and its
                        // onBestFrameSequenceDone queues the end markers that let the workers
                        // finish.
                        mPhotoSmartSelect = new PhotoSmartSelect(path, sequenceListener,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, mContext);
                        mPhotoSmartSelect.start();
                    }
                } else {

                    for(int i = 0; i < TASK_COUNT - 1; i++){
                        threadPool.submit(getParseCacheTask());
                    }
                }
                if (isRunning()){
                    try {
                        // Waits until every worker has counted down; only then are times and
                        // bestFrameMap complete.
                        mDoneSignal.await();
                        // times is filled before the end markers are queued, on both paths, so it
                        // is final by the time it is sorted here.
                        Collections.sort(times);
                        //解析完毕 回调通知到activity 进行目录和其中的图片展示
                        if (extractListener != null){
                            extractListener.onExtractComplete(times, bestFrameMap);
                        }
                        List<Bitmap> bmps = new ArrayList<>();
                        // Bitmaps are gathered in sorted time order, skipping times without a
                        // bitmap and any bitmap recycled by stop().
                        if (bestFrameMap != null && !bestFrameMap.isEmpty()) {
                            for (Integer time : times) {
                                if(isRunning()){
                                    Bitmap bmp = bestFrameMap.get(time);
                                    if (bmp != null && !bmp.isRecycled()){
                                        bmps.add(bmp);
                                    }
                                }
                            }
                            if(isRunning()) {
                                if (!bmps.isEmpty()) {
                                    // The job runs on this thread with jc, so a stop during the
                                    // run shows up to it as cancellation.
                                    targetBmp = mItem.requestViewFrame(4, bmps, true).run(jc);
                                }
                                if (targetBmp != null && extractListener != null) {
                                    extractListener.onFrameThumnailLoad(targetBmp);
                                }
                            }
                        }
                        // If the frames gave no thumbnail, requestViewFrame is asked again with a
                        // null list.
                        if (targetBmp == null){//触发兜底逻辑
                            targetBmp = mItem.requestViewFrame(4, null, true).run(jc);
                            if (targetBmp != null && extractListener != null){
                                extractListener.onFrameThumnailLoad(targetBmp);
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "mergeTask interrupted");
                    } catch (Exception e) {
                        Log.e(TAG, "mergeTask exception ", e);
                    }
                }
                // Also reached after a stop, because the wait is skipped when isRunning() is
                // false.
                isComplete = true;
                //显示加载完成事情
                String text = "extract best frame total spend "
                        + (System.currentTimeMillis() - before) + " secs";
                Log.d(TAG, text);
            }
        };
    }

    /**
     * Cancellation seen by the thumbnail job: it turns true once stop() sets requestStop or the
     * thread is interrupted. setMode and setCancelListener do nothing.
     */
    private ThreadPool.JobContext jc = new ThreadPool.JobContext() {
        @Override
        public boolean isCancelled() {
            return !isRunning();
        }

        @Override
        public boolean setMode(int mode) {
            return false;
        }

        @Override
        public void setCancelListener(ThreadPool.CancelListener listener) {

        }
    };

    /**
     * 判断工作任务时候停止
     */
    private boolean isRunning() {
        // Thread.interrupted() clears the flag, so an interrupt is reported only by the first call
        // after it.
        return !requestStop && !Thread.interrupted();
    }

    /**
     * Rotates about the centre with filtering; a 640 x 360 bitmap turned 90 degrees comes back as
     * 360 x 640. The source is recycled, so callers must use only the returned bitmap.
     */
    private Bitmap roateImage(Matrix matrix, Bitmap src, int roate){
        matrix.reset();
        matrix.setRotate(roate, src.getWidth() / 2, src.getHeight() / 2);
        Bitmap rotateBmp = Bitmap.createBitmap(src,0,0, src.getWidth(), src.getHeight(), matrix, true);
        //释放内存
        src.recycle();
        return rotateBmp;
    }

    /**
     * 该workTask 未被使用
     */
    private Runnable extractTask() {
        // run() is empty. The helpers open one retriever for the video and use OPTION_CLOSEST_SYNC
        // to fetch the nearest sync frame at a time given in microseconds.
        return new Runnable() {
            MediaMetadataRetriever retriever ;

            private void init(){
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
            }

            private void release() throws IOException {
                if(retriever != null){
                    retriever.release();
                }
            }

            private Bitmap getFrameBitmapByTimeOK(long time){
                return retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }

            @Override
            public void run() {

            }
        };
    }

    /**
     * One end marker per worker: time NONE ends a YUV worker and the null path ends a cache
     * worker, so the merge task's wait always ends.
     */
    private void putEndMarkers() {
        //由于是多线程 这里不知道哪个线程会完成 因此采用结束标记来判断结束 无需加锁
        for(int i = 0; i < (TASK_COUNT - 1); i++){
            Parama param = new Parama();
            param.time = NONE ;
            try {
                // The queue is unbounded, so put only throws when this thread is interrupted.
                frameTimes.put(param);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean loadBestSelectFrameTimeInfo(){
        return false;
    }

    /**
     * Receives PhotoSmartSelect callbacks and turns them into queue items and times for the YUV
     * workers.
     */
    class Observer implements AbstractPhotoSmartSelect.FrameSequenceListener{

        @Override
        public void onBestFrameSequenceStart() {
            Log.d(TAG,"onBestFrameSequenceStart");
            if (frameTimes != null){
                // Anything still in the queue is dropped before the first frame arrives.
                frameTimes.clear();
            }
        }

        @Override
        public void onBestFrameSequenceProcess(Parama param, float value) {
            try {
                // The Parama carries the frame bytes, stride and slice height that saveData reads.
                frameTimes.put(param);
                //没有异常则必定长度没达到上限 因此再这里无需检测并直接自增
                times.add((int)param.time);
                // A negative value carries no progress and is not reported.
                if (value >= 0 && extractListener != null){
                    extractListener.updateExtractPercent(value);
                }

            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onBestFrameSequenceError(Exception e) {
            Log.e(TAG,"onBestFrameSequenceError ",e);
            if (extractListener != null){
                extractListener.onExtractError();
            }
            // stop() queues the end markers, so the workers and the merge task still finish after
            // an error.
            stop();
        }

        @Override
        public void onBestFrameSequenceDone() {
            Log.d(TAG,"onBestFrameSequenceDone ");
            if(times == null || times.isEmpty()){
                Log.e(TAG,"onBestFrameSequenceDone but get nothing");
            }
            // The markers are queued even when no frames came, so the merge task's wait ends and
            // the fallback thumbnail path runs.
            putEndMarkers();
        }

        @Override
        public void onBestFrameSequenceCanclled() {
            Log.d(TAG,"onBestFrameSequenceCanclled");
        }
    }

    /**
     * Passed to PhotoSmartSelect by the merge task.
     */
    private FrameSequenceListener sequenceListener = new Observer();

    /**
     * isCacheValid and onFrameThumnailLoad come from the merge task's pool thread, and so does
     * onExtractComplete, except when getInstance re-delivers it on its caller's thread.
     * onExtractStart comes from the caller of start(), and updateExtractPercent and onExtractError
     * come from the PhotoSmartSelect callbacks.
     */
    public interface ExtractListener {
        void isCacheValid(boolean isCacheValid);
        void onExtractStart();
        void updateExtractPercent(float percent);
        void onExtractError();
        /**
         * The map passed is the instance's own, and stop() recycles its bitmaps and clears it.
         */
        void onExtractComplete(List<Integer> times, Map<Integer, Bitmap> bestSelections);
        void onFrameThumnailLoad(Bitmap frameBitmap);
    }

}
