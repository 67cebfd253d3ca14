/*
 * Writes a throwable's full stack trace as one error entry under the aics.Error tag.
 */
package com.renrovan.aics.utils;

/**
 * 异常信息输出
 */
public class ErrorUtils {
    public static void printExceptionInfo(Throwable e) {
        AicsLog.e("aics.Error", android.util.Log.getStackTraceString(e));
    }
}
