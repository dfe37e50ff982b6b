package com.wellaren.activity.forum;

import android.app.Activity;
import android.widget.Toast;

import com.wellaren.core.ErrorLogger;
import com.wellaren.manager.ForumCache;
import com.wellaren.util.BackgroundTask;

import java.io.IOException;

/**
 * Asks the forum's server off the UI thread: its yes goes to onAnswer, its refusal shows the
 * server's message on the screen, and a failed request is only logged.
 */
abstract class ForumRequest<T> extends BackgroundTask {
    private final Activity screen;

    ForumRequest(final Activity screen) {
        this.screen = screen;
    }

    protected abstract ForumCache.Result<T> ask() throws IOException;

    protected abstract void onAnswer(T data);

    @Override
    protected Object runInBackground() {
        try {
            return ask();
        } catch (final IOException ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    @Override
    protected void onTaskResult(final Object result) {
        final ForumCache.Result<T> answer = (ForumCache.Result<T>) result;
        if (answer != null && answer.success) {
            onAnswer(answer.data);
        } else if (answer != null) {
            Toast.makeText(this.screen, answer.message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void showLoading() {
    }

    @Override
    protected void onTaskCancelled() {
    }
}
