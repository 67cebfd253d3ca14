package com.t4f.utils;

import java.io.Closeable;

public class Utils {
    /**
     * 安全关闭流, ignores null and errors on close.
     */
    public static void closeSafe(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
