package com.renrovan.aics.bean;

import org.json.JSONObject;

/**
 * FAQ 详情
 */
public class FAQDetailBean extends BaseBean {
    private String title = "";
    private String content = "";

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public static FAQDetailBean parseJSON(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        FAQDetailBean bean = new FAQDetailBean();
        bean.readStatus(object);
        bean.title = object.optString("title");
        bean.content = object.optString("content");
        return bean;
    }
}
