/*
 * Thin static wrapper over android.util.Log that logs every message under one fixed tag.
 */
package com.zenbevio.unitysocial.logging;

import android.util.Log;

/**
 * SDK logger. Messages are formatted with {@link String#format} only when arguments are given.
 */
public final class Logger {
    private static final String TAG = "HeyPlay";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is logged unformatted, so "100%" prints literally; with
        // arguments, a lone % makes String.format throw. A null format logs as "null".
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        return String.format(format, args);
    }
}
