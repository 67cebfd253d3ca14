/*
 * Sends one SDK error report to the customer-service server as a JSON POST on a pool thread, then
 * tells an optional listener whether the send worked. The server address comes from the shared
 * init parameters. When no address is set, nothing is sent and the listener is never called. The
 * body joins the caller's type, code and message with game, player, package and device details.
 */
package com.renrovan.aics.utils;

import android.content.Context;

import com.renrovan.aics.bean.BaseBean;
import com.renrovan.aics.http.HttpApi;
import com.renrovan.aics.listener.IRequestListener;
import com.ypx.imagepicker.utils.ThreadPoolUtils;

import org.json.JSONObject;

/**
 * 把 SDK 的异常情况上报到客服服务器
 */
public class LogUtil {
    /**
     * Values for the type argument of uploadLogToServerWithType.
     */
    public static final String kAICSLogTypeWebSocketLoginFailed = "websocket_login_failed";
    public static final String kAICSLogTypeWebSocketLoginException = "websocket_login_exception";

    public static void uploadLogToServerWithType(String type, String code, String msg, IRequestListener listener, Context context) {
        String address = ConstantUtil.InitParams.aicsUrl;
        if (address == null || address.isEmpty()) {
            return;
        }
        // The listener is called on the pool thread, not on the caller's thread.
        ThreadPoolUtils.getInstance().execute(() -> {
            BaseBean bean;
            try {
                JSONObject body = new JSONObject().put("type", type).put("code", code).put("msg", msg)
                        .put("game_id", ConstantUtil.InitParams.gameId).put("player_id", ConstantUtil.InitParams.playerId)
                        .put("package", context.getPackageName()).put("device_model", SystemInfoUtil.getSystemModel())
                        .put("os_version", SystemInfoUtil.getSystemVersion());
                // The response body is ignored. Only an exception marks failure, and its text
                // becomes the fail message.
                HttpApi.request("POST", address + "/client/log", body.toString());
                bean = BaseBean.ok();
            } catch (Exception e) {
                bean = BaseBean.fail(e.toString());
            }
            if (listener != null) {
                listener.onResult(bean);
            }
        });
    }
}
