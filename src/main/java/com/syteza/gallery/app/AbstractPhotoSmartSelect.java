/*
 * Decodes the first video track of a file on a background thread and splits its frames into 250 ms
 * groups by presentation time. Each decoded frame goes to the subclass's processFrame, and at each
 * group boundary the best frame recorded in the shared fields is reported to the listener. start()
 * stops any running worker, waits for the previous one, calls doStart and launches a PlayerThread,
 * while stop() flags and interrupts the worker and calls doStop. The listener gets a start call,
 * then progress calls, then done or cancelled, or only an error if decoder setup fails.
 */
package com.syteza.gallery.app;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.syteza.gallery.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 用于最佳视频抽帧：
 * 以250ms为一组
 */
public abstract  class AbstractPhotoSmartSelect {
    protected static String TAG = AbstractPhotoSmartSelect.class.getSimpleName();
    /**
     * Group length; boundaries fall on whole multiples of it, counted from presentation time 0, in
     * microseconds like all codec timestamps.
     */
    private final long SELECT_TIME_US = 250000L; // 250ms
    /**
     * Marks "no best frame yet"; onOneGroupDone stores it in mBestFrameTime and reports only times
     * >= 0.
     */
    protected int NONE = -1;
    private final String mFilePath;

    private FrameSequenceListener frameSequenceListener; // 回调

    // 每组
    protected volatile int mGroup;
    /**
     * mIndex is reset to 0 and mGroup incremented at every boundary in onOneGroupDone; volatile
     * makes the worker's writes visible to other threads.
     */
    protected volatile int mIndex;
    // 当前组最优每组的最大值 , 及在当前时间戳
    protected byte[] mBestData;
    /**
     * Presentation time of the current group's best frame, or NONE after a reset.
     */
    protected long mBestFrameTime;
    protected Context mContext;

    // 视频信息
    protected long videoDuration;
    /**
     * The running worker; cleared by stop(), which hands it to lastThread so the next start() can
     * wait for it.
     */
    private PlayerThread playerThread;
    private PlayerThread lastThread;
    /**
     * Row pitch and rows per plane of decoded frames; they start as width and height and may be
     * replaced by the decoder's output format, then travel in every Parama.
     */
    private int stride;
    private int sliceHeight;

    public AbstractPhotoSmartSelect(String filePath, FrameSequenceListener listener, int encoding, Context context) {
        this.mFilePath = filePath;
        this.frameSequenceListener = listener;
        mContext = context;
    }

    /**
     * 线程 start
     */
    public void start() {
        // 已有线程在运行
        if(playerThread != null) {
            // Flags the old worker and records it as lastThread without waiting for it.
            stop();
        }
        // A stopped worker is awaited so that its final doStop cannot clear the new run's state.
        if(lastThread != null && lastThread != Thread.currentThread()) {
            try {
                // The current-thread check avoids a self-join, which would never return when
                // start() runs on the worker thread.
                lastThread.join();
            } catch(InterruptedException e) {
                // Restores the interrupt flag for the caller; start() still goes on to launch a
                // new worker.
                Thread.currentThread().interrupt();
            }
        }
        lastThread = null;
        // doStart runs before the thread starts, so its effects are visible inside run().
        doStart();
        playerThread = new PlayerThread();
        playerThread.start();
    }

    /**
     * 线程停止
     */
    public void stop() {
        if(playerThread != null) {
            playerThread.stopPlaying();
            lastThread = playerThread;
        }
        playerThread = null;
        // doStop runs here on the calling thread and again at the end of the worker's run().
        doStop();
    }

    public void unRegisterListener(){
        // Every callback site copies this field into a local before testing it, so clearing it
        // from another thread cannot cause a null call between the check and the call.
        frameSequenceListener = null;
    }

    public abstract void doStart();
    public abstract void doStop();

    private class PlayerThread extends Thread {

        volatile boolean isPlaying = true;
        volatile boolean isDone = true;

        public void stopPlaying() {
            isPlaying = false;
            // isInterrupted() tests this thread's flag without clearing it.
            if(!this.isInterrupted()) {
                // The decode loop tests both isPlaying and the interrupt status, so either one
                // ends it at the next pass.
                this.interrupt();
            }
        }

        private boolean isCancelled() {
            return isInterrupted() || !isPlaying ;
        }

        @Override
        public void run() {
            starttime = System.currentTimeMillis();
            isDone = false;
            FrameSequenceListener listener = frameSequenceListener;
            if (listener != null) {
                listener.onBestFrameSequenceStart();
            }

            //1. 初始化解码器
            initDecoder();

            //2.  遍历视频解码
            drainDecoder();

            isDone = true;
            listener = frameSequenceListener;
            // A failed initialisation has already been reported as an error.
            if (listener != null && decoder != null) {
                // stop() clears isPlaying and interrupts, so a run that ended that way reports
                // cancelled; a run that reached end of stream reports done.
                if (isPlaying && !isInterrupted()) {
                    listener.onBestFrameSequenceDone();
                } else {
                    listener.onBestFrameSequenceCanclled();
                }
            }
            doStop();
        }

        private MediaExtractor extractor;
        private MediaCodec decoder;
        private int mHeight;
        private int mWidth;
        private int size;

        //init extractor and decoder
        private void initDecoder() {
            // Created first so drainDecoder can release it even when setup fails later.
            extractor = new MediaExtractor();
            try {
                extractor.setDataSource(mFilePath);
            } catch(IOException e) {
                e.printStackTrace();
                FrameSequenceListener listener = frameSequenceListener;
                if(listener != null) {
                    listener.onBestFrameSequenceError(e);
                }
                return;
            }

            // Only the first track whose MIME type starts with "video/" is used; the break skips
            // the rest.
            for(int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("video/")) {
                    mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    stride = mWidth; // set default first
                    sliceHeight = mHeight;
                    // Track duration in microseconds, later the divisor of the progress fraction.
                    videoDuration = format.getLong(MediaFormat.KEY_DURATION);
                    extractor.selectTrack(i);
                    // 设置指定颜色格式
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

                    // With a null surface the decoder delivers frames in byte buffers, in the
                    // color format requested above if the codec honours it.
                    try {
                        decoder = MediaCodec.createDecoderByType(mime);
                        decoder.configure(format, null, null, 0);
                    } catch(IOException | RuntimeException e) {
                        e.printStackTrace();
                        // A partly created decoder is released and nulled, so run() treats this as
                        // failed setup and sends no done or cancelled callback.
                        if(decoder != null) {
                            decoder.release();
                            decoder = null;
                        }
                        FrameSequenceListener listener = frameSequenceListener;
                        if(listener != null) {
                            listener.onBestFrameSequenceError(e);
                        }
                        return;
                    }
                    break;
                }
            }
            // Also reached when the file has no video track.
            if(decoder == null) {
                Log.e(TAG, "Can't find video info!");
                FrameSequenceListener listener = frameSequenceListener;
                if(listener != null) {
                    listener.onBestFrameSequenceError(new IllegalStateException("Can't find video info!"));
                }
                return;
            }
            decoder.start();
        }

        // 记录从何时开始检测
        private long starttime;
        private byte[] datas;
        /**
         * Set when an output buffer is empty or flagged end of stream; ends the loop.
         */
        private volatile boolean bend = false;
        private static final int CODEC_TIMEOUT = 10000; //10ms

        //extract video frames from decoder
        private void drainDecoder() {
            // 解码器未能初始化
            if(decoder == null) {
                // Without a decoder only the extractor needs releasing.
                extractor.release();
                return;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Once true, no more input buffers are requested; the decoder keeps draining what it
            // already has.
            boolean isExtractorEOS = false;
            ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
            // 记录组步伐
            long  durationBtwInterval = 0;
            // 上一帧的时间戳
            long lastframe = 0;
            // 总共帧数
            int totalFrame = 0;

            // One pass feeds at most one sample and takes at most one output buffer, each waiting
            // up to CODEC_TIMEOUT.
            while(isPlaying && !isInterrupted() && !bend) {
                if(!isExtractorEOS) {
                    int inindex = decoder.dequeueInputBuffer(CODEC_TIMEOUT);
                    if(inindex >= 0) {
                        ByteBuffer buffer = decoderInputBuffers[inindex];
                        int n = extractor.readSampleData(buffer, 0);
                        if(n < 0) {
                            // A negative size means no samples remain; an empty buffer with the
                            // end-of-stream flag tells the decoder to flush its remaining frames.
                            isExtractorEOS = true;
                            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            decoder.queueInputBuffer(inindex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            decoder.queueInputBuffer(inindex, 0, n, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT);
                // Cleared every pass, so each frame given to processFrame is a new array that
                // later frames do not overwrite.
                datas = null ;
                switch(outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        // Indices from later dequeues refer to the new array, so the stale one
                        // must be replaced.
                        decoderOutputBuffers = decoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat outputFormat = decoder.getOutputFormat();
                        Log.d(TAG, "Output format has changed to " + outputFormat);
                        int colorFormat = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        Log.d(TAG, String.format(" ColorFormat 0x%x(%d)", colorFormat,colorFormat));
                        try {
                            // If either key cannot be read, both fall back to width and height in
                            // the catch below.
                            stride = outputFormat.getInteger(MediaFormat.KEY_STRIDE);
                            sliceHeight = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                            Log.d(TAG,"video width "+mWidth+" height "+mHeight+" mStride "+stride+" SliceHeight "+sliceHeight);
                        }catch (Exception e){
                            Log.e(TAG,"get vide stride and slice_height exception ",e);
                            // use default resolution
                            stride = mWidth;
                            sliceHeight = mHeight;
                        }
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:

                        break;
                    default:
                        size = bufferInfo.size;
                        // An empty buffer closes the current group below; datas stays null and
                        // processFrame receives null.
                        bend = (size > 0 ?false:true);
                        ByteBuffer buffer = decoderOutputBuffers[outIndex];
                        if(datas != null && datas.length!=bufferInfo.size) {
                            datas =null;
                        }
                        if(size > 0) {
                            if(datas == null)datas = new byte[size];
                            buffer.get(datas);
                            ((Buffer) buffer).clear();
                            totalFrame++;
                        }

                        long currentFTime = bufferInfo.presentationTimeUs;
                        // 处理同一组数据
                        boolean mGroupDone = lastframe - durationBtwInterval > SELECT_TIME_US || bend;
                        // 包括end的检测因为消费了所有
                        if(mGroupDone){
                            // lastframe is the previous frame's time. At 30 fps with
                            // durationBtwInterval 0, the frame at 300000 sees lastframe 266666 >
                            // 250000, closes group 0 and starts group 1 with the boundary at
                            // 250000. The interval grows one step per boundary, so after a long
                            // gap the next frames each close a group until it catches up.
                            lastframe = currentFTime;
                            onOneGroupDone(currentFTime);
                            processFrame(mWidth,mHeight,datas,currentFTime, true,false);
                            // 下一组处理
                            durationBtwInterval += SELECT_TIME_US;
                        } else {
                            lastframe = currentFTime;
                            processFrame(mWidth, mHeight,datas, currentFTime,false,false);
                        }
                        // mGroupDone && mbend 会触发两次结束
                        if (bend || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                            // 处理下一组（可能有）
                            onOneGroupDone(currentFTime);
                        }
                        // Every dequeued output buffer must be given back, or the decoder runs out
                        // of buffers and stalls.
                        decoder.releaseOutputBuffer(outIndex, true);
                        break;
                }
                //All decoded frames have been rendered, we can stop playing now
                bend = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if(bend) {
                    long endtime = System.currentTimeMillis();
                    Log.d(TAG, "process video frame spend time is "+(endtime -starttime)+" totalFrame "+totalFrame);
                    break;
                }
            }
            // Runs after both a normal end and a stop request.
            decoder.stop();
            decoder.release();
            extractor.release();
        }
    }

    private void onOneGroupDone(long currentFTime){
        Log.d(TAG,"one group process finished group index "+ mGroup +" this group max index "+mIndex);
        // A group in which nothing recorded a best frame is skipped, but the counters still
        // advance.
        if(mBestData!=null&&mBestFrameTime >= 0){
            Parama parama = new Parama();
            parama.data = mBestData;
            parama.group = mGroup;
            parama.time = mBestFrameTime;
            parama.index = mIndex;
            parama.stride = stride;
            parama.sliceHeight = sliceHeight;

            // Progress is the boundary frame's time over the duration, e.g. 5000000 / 10000000
            // gives 0.5.
            float maybeprocess = ((float)(currentFTime) * 1f / (float)videoDuration);
            // A boundary frame stamped at 0 after the first group reports 1 instead of 0.
            if(maybeprocess <= 0&&mGroup >0&&currentFTime<=0){
                maybeprocess = 1.f;
            }

            FrameSequenceListener listener = frameSequenceListener;
            if(listener != null) {
                listener.onBestFrameSequenceProcess(parama, maybeprocess);
            }
        }
        // Starts the next group; the Parama keeps the old array because mBestData is only
        // reassigned, not cleared.
        mGroup++;
        mIndex = 0;
        mBestData = null;
        mBestFrameTime = NONE;
    }

    /**
     * Called for every output buffer on the worker thread; onOnegroupStart is true for the first
     * frame of a new group, datas is null for an empty buffer, and onvideoStart is always false
     * here.
     */
    public abstract void processFrame(int width, int height, byte[] datas,long pts,boolean onOnegroupStart,boolean onvideoStart);

    // 背景线程中 输出处理
    public interface FrameSequenceListener {
        // 回调数据
        void onBestFrameSequenceProcess(Parama parama, float percent);

        void onBestFrameSequenceStart();
        void onBestFrameSequenceDone();
        void onBestFrameSequenceCanclled();
        void onBestFrameSequenceError(Exception e);
    }
    /**
     * onOneGroupDone fills data, group, index, time, stride and sliceHeight; data is the same
     * array as mBestData.
     */
    public static class Parama{
        public byte[] data;
        public int group;
        public int index;
        public long time;//mBestFrameTime;
        public String path;
        public int value;
        public int stride;
        public int sliceHeight;
    }
}
