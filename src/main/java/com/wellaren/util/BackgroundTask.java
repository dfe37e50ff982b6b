package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs runInBackground on the app's one worker thread, in the order tasks are started; the other
 * steps run on the main thread. onTaskCancelled is the step for a cancelled task.
 */
public abstract class BackgroundTask {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public volatile TaskStatus status = TaskStatus.PENDING;

    protected abstract Object runInBackground();

    protected abstract void showLoading();

    protected abstract void onTaskResult(Object result);

    protected abstract void onTaskCancelled();

    public final void execute(final Void... params) {
        this.status = TaskStatus.RUNNING;
        showLoading();
        final Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = runInBackground();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        status = TaskStatus.FINISHED;
                        onTaskResult(result);
                    }
                });
            }
        });
    }
}
