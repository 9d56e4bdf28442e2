/*
 * Keeps at most mLimit jobs in the ThreadPool at a time. Each submit wraps the job in a
 * JobWrapper, queues it and then drains the queue. Every wrapper handed to the pool carries this
 * limiter as its pool listener, so when the pool finishes one, onFutureDone gives the slot back
 * and drains again. The caller holds the wrapper rather than the pool's future, so it can cancel a
 * job that is still waiting here. The wrapper itself tells the caller's listener.
 */
package com.syteza.gallery.util;

import com.syteza.gallery.util.ThreadPool.Job;
import com.syteza.gallery.util.ThreadPool.JobContext;

import java.util.LinkedList;

/**
 * Hands jobs to a ThreadPool with at most a given number of them running at once; the rest wait
 * in a queue. submitFirst puts a job at the head of that queue.
 */
public class JobLimiter implements FutureListener {
    private static final String TAG = "JobLimiter";

    // State of a queued job.
    private static final int STATE_INIT = 0;
    private static final int STATE_DONE = 1;
    private static final int STATE_CANCELLED = 2;

    private final LinkedList<JobWrapper<?>> mJobs = new LinkedList<JobWrapper<?>>();
    private final ThreadPool mPool;
    /**
     * Free slots. With a limit of 2 and three submits, the first two reach the pool and the count
     * drops to 0; the third waits until one of them is done.
     */
    private int mLimit;

    /**
     * Serves both as the Job given to the pool and as the Future given to the caller; mDelegate is
     * the pool's future once the job is submitted.
     */
    private static class JobWrapper<T> implements Future<T>, Job<T> {
        private int mState = STATE_INIT;
        private Job<T> mJob;
        private Future<T> mDelegate;
        private FutureListener<T> mListener;
        private T mResult;

        JobWrapper(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        /**
         * The pool may already have run the job, or the caller may have cancelled it, before this
         * is called; in that case the delegate is not kept.
         */
        public synchronized void setFuture(Future<T> future) {
            if (mState != STATE_INIT) {
                return;
            }
            mDelegate = future;
        }

        @Override
        public void cancel() {
            FutureListener<T> listener = null;
            synchronized (this) {
                if (mState != STATE_DONE) {
                    listener = mListener;
                    mJob = null;
                    mListener = null;
                    // Cancelling the pool's future makes its worker skip a job that has not
                    // started yet; the worker still reports back, so the slot is returned.
                    if (mDelegate != null) {
                        mDelegate.cancel();
                        mDelegate = null;
                    }
                }
                mState = STATE_CANCELLED;
                mResult = null;
                notifyAll();
            }
            // Called outside the lock, and only when the job had not finished, since run clears
            // mListener once it does.
            if (listener != null) {
                listener.onFutureDone(this);
            }
        }

        @Override
        public synchronized boolean isCancelled() {
            return mState == STATE_CANCELLED;
        }

        @Override
        public synchronized boolean isDone() {
            // Both finished and cancelled jobs are done.
            return mState != STATE_INIT;
        }

        @Override
        public synchronized T get() {
            while (mState == STATE_INIT) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "ignore interrupt", e);
                }
            }
            return mResult;
        }

        @Override
        public void waitDone() {
            get();
        }

        @Override
        public T run(JobContext jc) {
            Job<T> job;
            synchronized (this) {
                if (mState == STATE_CANCELLED) {
                    return null;
                }
                // Taken under the lock because cancel sets mJob to null.
                job = mJob;
            }
            T result = null;
            try {
                result = job.run(jc);
            } catch (Throwable t) {
                Log.w(TAG, "error executing job: " + job, t);
            }
            FutureListener<T> listener;
            synchronized (this) {
                // Cancelled while running: the result is dropped, and cancel has already told the
                // listener.
                if (mState == STATE_CANCELLED) {
                    return null;
                }
                mState = STATE_DONE;
                listener = mListener;
                mListener = null;
                mJob = null;
                mResult = result;
                notifyAll();
            }
            if (listener != null) {
                listener.onFutureDone(this);
            }
            return result;
        }
    }

    public JobLimiter(ThreadPool pool, int limit) {
        mPool = pool;
        mLimit = limit;
    }

    public synchronized <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        JobWrapper<T> future = new JobWrapper<T>(job, listener);
        mJobs.addLast(future);
        submitTasksIfAllowed();
        return future;
    }

    public synchronized <T> Future<T> submitFirst(Job<T> job, FutureListener<T> listener) {
        JobWrapper<T> future = new JobWrapper<T>(job, listener);
        mJobs.addFirst(future);
        submitTasksIfAllowed();
        return future;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void submitTasksIfAllowed() {
        // Cancelled wrappers leave the queue without using a slot.
        while (mLimit > 0 && !mJobs.isEmpty()) {
            JobWrapper wrapper = mJobs.removeFirst();
            if (!wrapper.isCancelled()) {
                --mLimit;
                wrapper.setFuture(mPool.submit(wrapper, this));
            }
        }
    }

    @Override
    public synchronized void onFutureDone(Future future) {
        ++mLimit;
        submitTasksIfAllowed();
    }
}
