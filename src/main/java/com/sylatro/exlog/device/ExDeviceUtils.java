/*
 * Gathers device details into one JSON string: build fields under "phone_info", total and
 * available memory under "mem_info", CPU temperatures under "hardware_info" on Android 7.0 and
 * later, and a "message" string. Each section runs in its own try, so a failure stops only that
 * section. Its exception text is then appended to message, one per line.
 */
package com.sylatro.exlog.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/*
    device info
 */
public final class ExDeviceUtils {
    public static String getDeviceInfo(Context context) {
        final JSONObject result = new JSONObject();
        final StringBuilder message = new StringBuilder();

        // Phone info
        try {
            final JSONObject phoneInfo = new JSONObject();
            // The section is put into result before it is filled, so a section that fails midway
            // still appears with the keys added before the failure.
            result.put("phone_info", phoneInfo);

            phoneInfo.put("MANUFACTURER", android.os.Build.MANUFACTURER);
            phoneInfo.put("PRODUCT", android.os.Build.PRODUCT);
            phoneInfo.put("BRAND", android.os.Build.BRAND);
            phoneInfo.put("MODEL", android.os.Build.MODEL);
            phoneInfo.put("BOARD", android.os.Build.BOARD);
            phoneInfo.put("DEVICE", android.os.Build.DEVICE);
            phoneInfo.put("HARDWARE", android.os.Build.HARDWARE);
        } catch (Exception ex) {
            message.append(ex);
            message.append("\n");
        }

        // memory info
        try {
            final JSONObject memInfo = new JSONObject();
            result.put("mem_info", memInfo);

            final ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final ActivityManager.MemoryInfo memInfoNative = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfoNative);

            // Integer division truncates the byte counts to whole mebibytes, e.g. 3,221,225,472
            // bytes gives "3072MB" and 1,572,863 bytes gives "1MB".
            memInfo.put("totalMem", (memInfoNative.totalMem / 1024 / 1024) + "MB");
            memInfo.put("availMem", (memInfoNative.availMem / 1024 / 1024) + "MB");
        } catch (Exception ex) {
            message.append(ex);
            message.append("\n");
        }

        // Hardware info
        try {
            final JSONObject hardwareInfo = new JSONObject();
            result.put("hardware_info", hardwareInfo);

            // Below API 24 this section stays an empty object; any exception from the service
            // lookup or the temperature query is recorded in message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final android.os.HardwarePropertiesManager hardwareManager = (android.os.HardwarePropertiesManager) context.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE);
                final float[] cpuTemps = hardwareManager.getDeviceTemperatures(
                        android.os.HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                        android.os.HardwarePropertiesManager.TEMPERATURE_CURRENT);

                hardwareInfo.put("cpu_temps", stringJoin(cpuTemps));
            }
        } catch (Exception ex) {
            message.append(ex);
            message.append("\n");
        }

        try {
            result.put("message", message.toString());
        } catch (Exception ignored) {
        }

        return result.toString();
    }

    /**
     * Each value is followed by ";", so {45.5, 50.0} becomes "45.5;50.0;", and null or empty input
     * gives "".
     */
    private static String stringJoin(final float[] arr) {
        final StringBuilder str = new StringBuilder();
        if (arr != null) {
            for (float item : arr) {
                str.append(item);
                str.append(";");
            }
        }
        return str.toString();
    }
}
