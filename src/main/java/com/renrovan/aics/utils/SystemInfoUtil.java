/*
 * Reads the device model, brand, OS release and default locale from the platform.
 */
package com.renrovan.aics.utils;

import android.os.Build;

import java.util.Locale;

/**
 * 设备信息
 */
public class SystemInfoUtil {
    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemLanguage() {
        // Gives a BCP 47 tag such as en-US, not the separate language code.
        return Locale.getDefault().toLanguageTag();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
