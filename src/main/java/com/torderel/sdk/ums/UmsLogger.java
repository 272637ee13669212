/*
 * Routes driver info and error messages to the Android log under one fixed tag, so they can be
 * filtered together.
 */
package com.torderel.sdk.ums;

import android.util.Log;

/**
 * Driver log, written through android.util.Log.
 */
public class UmsLogger {
    private static final String TAG = "UmsBox";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
