/*
 * Writes info-level logcat lines tagged with the calling class's simple name. The three-argument
 * form puts the module name in brackets ahead of the message, as in "[INIT] ...".
 */
package com.tormerix.log;

import android.util.Log;

/**
 * Logging for the com.tormerix classes. The tag is the simple name of the calling class, so the
 * lines of one class can be picked out of logcat.
 */
public class LogUtil {

    /** Module name for the lines written while the terminal's capabilities are probed. */
    public static final String LOG_INIT = "INIT";

    /** Logs msg at info level under the class's tag. */
    public static void si(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), msg);
    }

    /** Logs msg at info level under the class's tag, prefixed with the module name. */
    public static void si(Class<?> cls, String module, String msg) {
        Log.i(cls.getSimpleName(), "[" + module + "] " + msg);
    }
}
