/*
 * Turns the upload endpoint's response text into a status plus four file addresses;
 * HttpPostMultipart.finish builds it this way. The status fields come from BaseBean.readStatus.
 */
package com.renrovan.aics.bean;

import org.json.JSONObject;

/**
 * 文件上传结果
 */
public class UploadResultBean extends BaseBean {
    private String fileUrl = "";
    private String fileThumbnailUrl = "";
    private String fileUrlCn = "";
    private String fileThumbnailUrlCn = "";

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileThumbnailUrl() {
        return fileThumbnailUrl;
    }

    public String getFileUrlCn() {
        return fileUrlCn;
    }

    public String getFileThumbnailUrlCn() {
        return fileThumbnailUrlCn;
    }

    /**
     * Throws if the text is not a JSON object. A missing address key leaves an empty string rather
     * than null, which is why automaticLogUrl tests isEmpty.
     */
    public static UploadResultBean parseJSON(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        UploadResultBean bean = new UploadResultBean();
        bean.readStatus(object);
        bean.fileUrl = object.optString("fileUrl");
        bean.fileThumbnailUrl = object.optString("fileThumbnailUrl");
        bean.fileUrlCn = object.optString("fileUrlCn");
        bean.fileThumbnailUrlCn = object.optString("fileThumbnailUrlCn");
        return bean;
    }
}
