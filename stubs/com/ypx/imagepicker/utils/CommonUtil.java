/*
 * Stand-in for the ypx image picker's CommonUtil: setSafeArea pads a root view for the display
 * cutout and the system bars.
 */
package com.ypx.imagepicker.utils;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * 界面适配工具
 */
public class CommonUtil {
    /**
     * 为刘海和系统栏留出安全区：横屏时左右留出刘海的宽度，竖屏时顶部留出刘海或状态栏的高度，底部留出导航栏
     */
    public static void setSafeArea(View rootView, boolean isLandscape) {
        if (rootView == null) {
            return;
        }
        final int left = rootView.getPaddingLeft();
        final int top = rootView.getPaddingTop();
        final int right = rootView.getPaddingRight();
        final int bottom = rootView.getPaddingBottom();
        rootView.setOnApplyWindowInsetsListener((view, insets) -> {
            DisplayCutout cutout = insets.getDisplayCutout();
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            if (isLandscape) {
                int side = cutout == null ? 0 : Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
                view.setPadding(left + side, top, right + side, bottom + bars.bottom);
            } else {
                int topInset = Math.max(bars.top, cutout == null ? 0 : cutout.getSafeInsetTop());
                view.setPadding(left, top + topInset, right, bottom + bars.bottom);
            }
            return insets;
        });
        rootView.requestApplyInsets();
    }
}
