/*
 * Stand-in for the ypx image picker's ThreadPoolUtils: one shared background pool that runs what
 * it is given.
 */
package com.ypx.imagepicker.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池，网络请求和文件处理都在这里执行
 */
public class ThreadPoolUtils {
    private static final ThreadPoolUtils INSTANCE = new ThreadPoolUtils();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolUtils getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
