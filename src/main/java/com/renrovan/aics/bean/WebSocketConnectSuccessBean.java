/*
 * Picks the server's connect-success frame out of raw WebSocket text and reads its fields.
 * parseJSON is the only way an instance gets filled, and it hands the nested evaluation settings
 * to NewEvaluationSystemBean.
 */
package com.renrovan.aics.bean;

import org.json.JSONObject;

/**
 * 连接成功帧：连上后服务端下发的第一条消息，带服务器时间、游戏名和评价配置
 */
public class WebSocketConnectSuccessBean {
    /**
     * The value the "frameType" key must hold for parseJSON to accept a frame.
     */
    public static final String TYPE = "CONNECT_SUCCESS";

    private boolean success;
    private boolean domestic;
    private String reason = "";
    private long serverTimestamp;
    private String gameName = "";
    private NewEvaluationSystemBean newEvaluationSystemBean;
    private String projectVar = "";

    public boolean isSuccess() {
        return success;
    }

    public boolean isDomestic() {
        return domestic;
    }

    public String getReason() {
        return reason;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public String getGameName() {
        return gameName;
    }

    public NewEvaluationSystemBean getNewEvaluationSystemBean() {
        return newEvaluationSystemBean;
    }

    public String getProjectVar() {
        return projectVar;
    }

    /**
     * 不是连接成功帧时返回 null
     */
    public static WebSocketConnectSuccessBean parseJSON(String frame) {
        try {
            JSONObject json = new JSONObject(frame);
            // Any other frame type, including a missing key, yields null, so callers can pass
            // every incoming frame in and test for null.
            if (!TYPE.equals(json.optString("frameType"))) {
                return null;
            }
            WebSocketConnectSuccessBean bean = new WebSocketConnectSuccessBean();
            bean.success = json.optBoolean("success");
            bean.domestic = json.optBoolean("isDomestic");
            bean.reason = json.optString("reason");
            bean.serverTimestamp = json.optLong("serverTimestamp");
            bean.gameName = json.optString("gameName");
            // A missing "evaluationSystem" object leaves this field null, not a default
            // configuration.
            bean.newEvaluationSystemBean = NewEvaluationSystemBean.parseJSON(json.optJSONObject("evaluationSystem"));
            bean.projectVar = json.optString("projectVar");
            return bean;
        } catch (Exception e) {
            return null;
        }
    }
}
