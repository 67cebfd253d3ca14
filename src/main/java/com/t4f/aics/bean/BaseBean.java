/*
 * Holds a request result: a success flag, a message that is never null, and an integer error code.
 * They start as failure, empty text and 0.
 */
package com.t4f.aics.bean;

/**
 * 接口返回结果：是否成功、消息和错误码
 */
public class BaseBean {
    private boolean success;
    private String msg = "";
    private int errorCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        // null becomes empty text, so callers can use msg without a null check.
        this.msg = msg == null ? "" : msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
