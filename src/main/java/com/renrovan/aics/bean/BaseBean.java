package com.renrovan.aics.bean;

/**
 * HTTP 请求结果的基类
 */
public class BaseBean {
    protected boolean success;
    protected String msg = "";

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 读取接口返回的 success 和 msg
     */
    protected void readStatus(org.json.JSONObject json) {
        success = json.optBoolean("success");
        msg = json.optString("msg");
    }

    public static BaseBean ok() {
        BaseBean bean = new BaseBean();
        bean.success = true;
        return bean;
    }

    public static BaseBean fail(String msg) {
        BaseBean bean = new BaseBean();
        bean.msg = msg == null ? "" : msg;
        return bean;
    }
}
