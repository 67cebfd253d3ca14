/*
 * Logs a throwable's full stack trace at error level under one fixed tag.
 */
package com.t4f.aics.utils;

import android.util.Log;

/**
 * 异常信息输出
 */
public class ErrorUtils {
    public static void printExceptionInfo(Throwable e) {
        Log.e("t4f.aics", Log.getStackTraceString(e));
    }
}
