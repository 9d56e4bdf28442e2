package com.syteza.gallery.util;

/**
 * The handle of a job submitted to a ThreadPool or a JobLimiter.
 */
public interface Future<T> {
    void cancel();

    boolean isCancelled();

    boolean isDone();

    /** Waits for the job to finish and returns its result (null if it failed or was cancelled). */
    T get();

    void waitDone();
}
