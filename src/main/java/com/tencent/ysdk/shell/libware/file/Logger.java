/*
 * Writes one android.util.Log line per call at debug, warning or error level. Each one-argument
 * method forwards to its two-argument form under the default tag. That form turns the message into
 * text with String.valueOf, so a null message logs as "null".
 */
package com.tencent.ysdk.shell.libware.file;

import android.util.Log;

/**
 * The SDK shell's log: one android.util.Log line a call; a call without a tag logs under YSDK.
 */
public class Logger {

    private static final String DEFAULT_TAG = "YSDK";

    public static void d(Object msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(Object msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, Object msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(Object msg) {
        e(DEFAULT_TAG, msg);
    }

    /**
     * An exception is logged with its stack trace.
     */
    public static void e(String tag, Object msg) {
        // Only a Throwable goes through the three-argument Log.e, which prints its message and
        // then its stack trace; any other object is logged as text.
        if (msg instanceof Throwable) {
            Log.e(tag, ((Throwable) msg).getMessage(), (Throwable) msg);
        } else {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
