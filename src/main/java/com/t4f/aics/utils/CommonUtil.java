/*
 * Looks up the questionnaire server address on a pool thread and stores it in a global field.
 */
package com.t4f.aics.utils;

import android.text.TextUtils;

import com.t4f.aics.bean.BaseBean;
import com.t4f.aics.http.HttpApi;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 问卷服务器地址查询
 */
public class CommonUtil {
    /**
     * 向地址服务查询服务器地址，成功后存入 InitParams.aicsUrl；回调在后台线程
     */
    public static void getAicsServerAddress(HttpApi.RequestCallback callback) {
        ThreadPoolUtils.getInstance().execute(() -> {
            BaseBean bean = new BaseBean();
            try {
                // An empty address service setting fails fast into the catch block, so the
                // callback still gets a failed bean carrying the message.
                if (TextUtils.isEmpty(ConstantUtil.InitParams.addressServerUrl)) {
                    throw new IllegalStateException("address server is not set");
                }
                JSONObject response = new JSONObject(HttpApi.request("GET", ConstantUtil.InitParams.addressServerUrl
                        + "/aics/address?game_id=" + URLEncoder.encode(ConstantUtil.InitParams.gameId, "UTF-8"), null));
                // Success needs both the success flag and a non-empty address. Otherwise the
                // server's msg is passed on, or an empty string if it has none.
                if (response.optBoolean("success") && !TextUtils.isEmpty(response.optString("address"))) {
                    ConstantUtil.InitParams.aicsUrl = response.optString("address");
                    bean.setSuccess(true);
                } else {
                    bean.setMsg(response.optString("msg"));
                }
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
                bean.setMsg(e.toString());
            }
            // Runs after both success and failure, so each call ends in one callback.
            callback.onResult(bean);
        });
    }
}
