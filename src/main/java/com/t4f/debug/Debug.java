/*
 * Static logging helpers. One D overload uses the fixed TAG and the others take a caller's tag.
 * String.valueOf turns a null message into the text "null" before it reaches Log.
 */
package com.t4f.debug;

import android.util.Log;

/**
 * 日志工具类, writes to android.util.Log.
 */
public class Debug {
    private static final String TAG = "T4F";

    public static void D(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void D(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void W(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
