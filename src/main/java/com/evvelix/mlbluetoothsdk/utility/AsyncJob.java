package com.evvelix.mlbluetoothsdk.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a shared pool of background threads. A built job hands its result to
 * doWhenFinished on the main thread.
 */
public class AsyncJob<T> {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface AsyncAction<T> {
        T doAsync();
    }

    public interface AsyncResultAction<T> {
        void onResult(T result);
    }

    private AsyncAction<T> action;
    private AsyncResultAction<T> resultAction;

    public static void doInBackground(final OnBackgroundJob job) {
        executor.execute(job::doOnBackground);
    }

    public void start() {
        executor.execute(() -> {
            final T result = action.doAsync();
            if (resultAction != null) {
                new Handler(Looper.getMainLooper()).post(() -> resultAction.onResult(result));
            }
        });
    }

    public static class AsyncJobBuilder<T> {
        private AsyncAction<T> action;
        private AsyncResultAction<T> resultAction;

        public AsyncJobBuilder<T> doInBackground(AsyncAction<T> action) {
            this.action = action;
            return this;
        }

        public AsyncJobBuilder<T> doWhenFinished(AsyncResultAction<T> resultAction) {
            this.resultAction = resultAction;
            return this;
        }

        public AsyncJob<T> create() {
            AsyncJob<T> job = new AsyncJob<>();
            job.action = action;
            job.resultAction = resultAction;
            return job;
        }
    }
}
