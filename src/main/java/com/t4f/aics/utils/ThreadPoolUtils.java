package com.t4f.aics.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池：网络请求和 HTML 解析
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
