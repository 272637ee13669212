/*
 * Writes package messages to the Android log under one tag: info at info level, log at debug
 * level.
 */
package com.torderel.sdk.ums.pack.device;

import android.util.Log;

/**
 * 调试日志，通过 android.util.Log 输出
 */
public class Logger {

	private static final String TAG = "UmsPack";

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

}
