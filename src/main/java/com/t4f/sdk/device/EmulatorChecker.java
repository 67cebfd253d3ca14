/*
 * isEmulator returns true as soon as any one of several Build property tests matches. It checks
 * the fingerprint, model, manufacturer, brand with device, product and hardware strings in turn. A
 * device whose properties happen to match any single pattern is reported as an emulator too.
 */
package com.t4f.sdk.device;

import android.os.Build;

/**
 * 根据设备的 Build 属性判断是否为模拟器
 */
public class EmulatorChecker {
    static boolean isEmulator() {
        // Only the brand and device pair must match together; every other test decides alone, and
        // the || chain stops at the first true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox86");
    }
}
