/*
 * Looks up the support server address on a pool thread, using the address service URL and game id
 * from InitParams. It stores the returned address in InitParams.aicsUrl and refreshes
 * ClientLogUploadContext. It then reports success or failure to the listener on that same
 * background thread.
 */
package com.renrovan.aics.utils;

import android.text.TextUtils;

import com.renrovan.aics.bean.BaseBean;
import com.renrovan.aics.http.HttpApi;
import com.renrovan.aics.listener.IRequestListener;
import com.renrovan.aics.log.ClientLogUploadContext;
import com.ypx.imagepicker.utils.ThreadPoolUtils;

import org.json.JSONObject;

/**
 * 客服服务器地址查询
 */
public class CommonUtil {
    private static final String TAG = "aics.CommonUtil";

    /**
     * 向地址服务查询客服服务器地址，成功后存入 InitParams.aicsUrl；回调在后台线程
     */
    public static void getAicsServerAddress(IRequestListener listener) {
        ThreadPoolUtils.getInstance().execute(() -> {
            BaseBean bean;
            try {
                // A missing address service URL, or a response without success or an address, is
                // thrown and caught below, so every failure path ends as BaseBean.fail.
                if (TextUtils.isEmpty(ConstantUtil.InitParams.addressServerUrl)) {
                    throw new IllegalStateException("address server is not set");
                }
                JSONObject response = new JSONObject(HttpApi.request("GET", ConstantUtil.InitParams.addressServerUrl
                        + "/aics/address?game_id=" + Utils.encodeURLParameter(ConstantUtil.InitParams.gameId), null));
                String address = response.optString("address");
                if (!response.optBoolean("success") || TextUtils.isEmpty(address)) {
                    throw new IllegalStateException("no address: " + response.optString("msg"));
                }
                // Stored before refresh, so the rebuilt context picks up the new address and its
                // listeners run before the result callback.
                ConstantUtil.InitParams.aicsUrl = address;
                ClientLogUploadContext.refresh();
                bean = BaseBean.ok();
            } catch (Exception e) {
                AicsLog.e(TAG, "getAicsServerAddress: " + e);
                bean = BaseBean.fail(e.getMessage());
            }
            // A null listener is allowed; the address is still stored.
            if (listener != null) {
                listener.onResult(bean);
            }
        });
    }
}
