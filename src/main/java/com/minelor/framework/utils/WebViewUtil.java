package com.minelor.framework.utils;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.minelor.framework.activity.MainPlayerActivity;

/**
 * WebView 多进程工具类
 */
public class WebViewUtil {
    /**
     * 当前进程名
     */
    public static String getCurProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return MainPlayerActivity.getProcessName(context);
    }
}
