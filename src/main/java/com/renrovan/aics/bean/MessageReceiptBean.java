/*
 * Holds the server's verdict on one message the player sent, filled from a JSON object by the
 * package-private parseJSON; the getters and setters only read and write the three fields.
 */
package com.renrovan.aics.bean;

import org.json.JSONObject;

/**
 * 消息回执：服务端对玩家所发消息的处理结果
 */
public class MessageReceiptBean {
    private boolean success;
    private int errCode;
    private String errorMsg = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Returns null for a null object. Missing keys become false, 0 and an empty string through the
     * opt readers.
     */
    static MessageReceiptBean parseJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        MessageReceiptBean bean = new MessageReceiptBean();
        bean.success = json.optBoolean("success");
        bean.errCode = json.optInt("errCode");
        bean.errorMsg = json.optString("errorMsg");
        return bean;
    }
}
