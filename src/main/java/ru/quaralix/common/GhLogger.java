/*
 * Forwards each line to android.util.Log under its tag: log and addLogString at debug level, log2
 * at error level.
 */
package ru.quaralix.common;

import android.util.Log;

/**
 * Log of the cash-register Java side: each line goes to the Android log under its tag.
 */
public class GhLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Lines that report failures. */
    public static void log2(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void addLogString(String tag, String msg) {
        Log.d(tag, msg);
    }
}
