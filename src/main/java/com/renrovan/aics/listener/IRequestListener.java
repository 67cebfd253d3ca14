/*
 * HttpApi.getFAQDetailData calls it from a ThreadPoolUtils worker, on failure as well.
 */
package com.renrovan.aics.listener;

import com.renrovan.aics.bean.BaseBean;

/**
 * HTTP 请求结果回调，可能在任意线程调用
 */
public interface IRequestListener {
    void onResult(BaseBean bean);
}
