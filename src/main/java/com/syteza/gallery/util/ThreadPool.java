/*
 * Wraps each job in a Worker that the executor runs on a background thread. The Worker is the
 * job's Future for the caller and its JobContext for the job. So a cancel() from the caller sets
 * the flag the job reads through isCancelled() and fires any CancelListener the job registered.
 * When the job ends, or is skipped because it was cancelled first, the worker stores the result,
 * wakes callers blocked in get() and then tells the FutureListener on the pool thread.
 */
package com.syteza.gallery.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on a fixed set of background threads. Each job gets its own JobContext, which is
 * also the Future handed back to the caller.
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    /**
     * The work queue is unbounded, so the executor adds threads past this core count only when
     * that queue is full, which never happens: at most 4 jobs run at once.
     */
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 10; // seconds

    /** A context for jobs run outside a pool: it is never cancelled. */
    public static final JobContext JOB_CONTEXT_STUB = new JobContext() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setCancelListener(CancelListener listener) {
        }

        @Override
        public boolean setMode(int mode) {
            return true;
        }
    };

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();

        void setCancelListener(CancelListener listener);

        boolean setMode(int mode);
    }

    public interface CancelListener {
        void onCancel();
    }

    private final Executor mExecutor;

    public ThreadPool() {
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory("thread-pool"));
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private CancelListener mCancelListener;
        /**
         * Volatile so that the job's isCancelled() and setMode() polls, which take no lock, see a
         * cancel made on another thread.
         */
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // A job cancelled before its turn never runs, yet the worker still becomes done with a
            // null result and its listener is still told.
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    Log.w(TAG, "Exception in running a job", ex);
                }
            }
            // The result is stored before the listener runs, so get() called inside onFutureDone
            // returns at once.
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        /**
         * The thread is not interrupted; the job stops only if it checks isCancelled() or has set
         * a CancelListener, which runs here under the worker's lock.
         */
        @Override
        public synchronized void cancel() {
            if (mIsCancelled) {
                return;
            }
            mIsCancelled = true;
            if (mCancelListener != null) {
                mCancelListener.onCancel();
            }
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "ignore exception", ex);
                }
            }
            return mResult;
        }

        @Override
        public void waitDone() {
            get();
        }

        @Override
        public synchronized void setCancelListener(CancelListener listener) {
            mCancelListener = listener;
            // A listener set after the cancel is called at once, so the job cannot miss the
            // cancel.
            if (mIsCancelled && mCancelListener != null) {
                mCancelListener.onCancel();
            }
        }

        /**
         * Jobs share one pool whatever their mode; it returns false once the job is cancelled.
         */
        @Override
        public boolean setMode(int mode) {
            return !mIsCancelled;
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {
        private final AtomicInteger mNumber = new AtomicInteger();
        private final String mName;

        PriorityThreadFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named thread-pool-0, thread-pool-1 and so on.
            Thread t = new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
                @Override
                public void run() {
                    // Set inside the new thread's run, since setThreadPriority without a thread id
                    // applies to the calling thread.
                    android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    super.run();
                }
            };
            // Daemon threads do not keep the process's VM from exiting.
            t.setDaemon(true);
            return t;
        }
    }
}
