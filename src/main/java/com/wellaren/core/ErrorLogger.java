package com.wellaren.core;

import android.util.Log;

/**
 * Logs errors that the screens catch and go on from.
 */
public final class ErrorLogger {
    private static final String TAG = "WellaRen";

    public static void log(final Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }
}
