/*
 * Thin wrapper over android.util.Log: info, verbose and warn are written only while enabled, which
 * starts true and changes through setEnabled. Errors are written in every case.
 */
package app.core;

import android.util.Log;

public class Logger {
    private static boolean enabled = true;

    private static String defaultTag = "Not set";

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void errorWithException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void errorWithDefaultTag(String message, Throwable throwable) {
        Log.e(defaultTag, message, throwable);
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void verbose(String tag, String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }
}
