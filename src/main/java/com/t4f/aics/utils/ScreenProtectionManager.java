/*
 * Adds or clears FLAG_SECURE on the given activity's window, which blocks screenshots and screen
 * recording of it, and runs each change through runOnUiThread.
 */
package com.t4f.aics.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 截屏录屏防护管理类
 * */
public class ScreenProtectionManager {
    /**
     * 初始化设置
     * */
    public static void setUp(final Activity context) {
        // runOnUiThread lets callers on any thread use this, and on the UI thread it runs at once.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    /**
     * 清除设置
     * */
    public static void clear(final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }
}
