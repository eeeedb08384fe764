package com.evralix.sharearn.util;

import android.util.Log;

/**
 * Log wrapper. android.util.Log rejects a null message, so the message goes through String.valueOf.
 */
public class L {

    public static void d(String tag, String msg) {
        // String.valueOf(null) yields the text "null", so a null message still logs.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
