/*
 * Thin wrappers over android.util.Log. Each message passes through String.valueOf, so a null
 * message is logged as the text null.
 */
package app.util;

import android.util.Log;

/**
 * The app's log: hands each message on to android.util.Log.
 */
public class Logger {

    /**
     * log writes at verbose level.
     */
    public static void log(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message, Throwable tr) {
        Log.w(tag, String.valueOf(message), tr);
    }

    /**
     * logWarn and logError only delegate, to warn and error.
     */
    public static void logWarn(String tag, String message, Throwable tr) {
        warn(tag, message, tr);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable tr) {
        Log.e(tag, String.valueOf(message), tr);
    }

    public static void logError(String tag, String message, Throwable tr) {
        error(tag, message, tr);
    }
}
