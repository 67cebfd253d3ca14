/*
 * Delegates to a pool class in another package and returns its single shared instance.
 */
package com.t4f.aics.utils;

/**
 * 后台线程池：网络请求和 HTML 解析，与客服页面共用同一个线程池
 */
public class ThreadPoolUtils {
    public static com.ypx.imagepicker.utils.ThreadPoolUtils getInstance() {
        return com.ypx.imagepicker.utils.ThreadPoolUtils.getInstance();
    }
}
