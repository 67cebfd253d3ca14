/*
 * Sends requests to the customer-service server through one shared instance. The two public calls
 * run on ThreadPoolUtils and build their URLs or bodies from ConstantUtil.InitParams, so those
 * values must be set first. Both go through the static request, which adds the Authorization
 * header, writes an optional UTF-8 JSON body and passes the connection to readResponse.
 * HttpPostMultipart reuses readResponse.
 */
package com.renrovan.aics.http;

import com.renrovan.aics.bean.BaseBean;
import com.renrovan.aics.bean.FAQDetailBean;
import com.renrovan.aics.listener.IRequestListener;
import com.renrovan.aics.utils.AicsLog;
import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.utils.Utils;
import com.ypx.imagepicker.utils.ThreadPoolUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 客服服务器的 HTTP 接口
 */
public class HttpApi {
    private static final String TAG = "aics.HttpApi";
    private static final HttpApi INSTANCE = new HttpApi();

    public static HttpApi getInstance() {
        return INSTANCE;
    }

    /**
     * 获取 FAQ 详情；回调在后台线程
     */
    public void getFAQDetailData(String faqId, IRequestListener listener) {
        ThreadPoolUtils.getInstance().execute(() -> {
            BaseBean bean;
            try {
                // Each query value is URL-encoded on its own, while the base URL is used as it
                // stands. Any network, HTTP or parse failure becomes BaseBean.fail with the
                // exception text, so the listener is called once on either path.
                bean = FAQDetailBean.parseJSON(request("GET", ConstantUtil.InitParams.aicsUrl + "/faq/detail?id="
                        + Utils.encodeURLParameter(faqId) + "&game_id=" + Utils.encodeURLParameter(ConstantUtil.InitParams.gameId)
                        + "&language=" + Utils.encodeURLParameter(ConstantUtil.InitParams.gameLanguage), null));
            } catch (Exception e) {
                AicsLog.e(TAG, "getFAQDetailData: " + e);
                bean = BaseBean.fail(e.toString());
            }
            listener.onResult(bean);
        });
    }

    /**
     * 记录 FAQ 的浏览（tap）和解决/未解决的评价
     */
    public void faqDetailTap(String faqId, String type) {
        ThreadPoolUtils.getInstance().execute(() -> {
            try {
                // The response body is discarded, and failures are only logged.
                request("POST", ConstantUtil.InitParams.aicsUrl + "/faq/tap", new JSONObject().put("id", faqId)
                        .put("type", type).put("game_id", ConstantUtil.InitParams.gameId)
                        .put("player_id", ConstantUtil.InitParams.playerId).toString());
            } catch (Exception e) {
                AicsLog.e(TAG, "faqDetailTap: " + e);
            }
        });
    }

    /**
     * 同步请求，返回响应正文；HTTP 错误码抛出异常
     */
    public static String request(String method, String url, String jsonBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // 10 s to connect and 15 s for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", Utils.headerValue());
            // A null body means no output stream is opened; this is how GET requests are sent.
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            return readResponse(connection);
        } finally {
            // Disconnect runs on success and failure alike, after the body has been read.
            connection.disconnect();
        }
    }

    static String readResponse(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        // Only 2xx codes pass: 204 / 100 = 2 is accepted, while 404 / 100 = 4 throws with the code
        // and URL.
        if (code / 100 != 2) {
            throw new java.io.IOException("HTTP " + code + " from " + connection.getURL());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            for (int n; (n = in.read(bytes)) != -1; ) {
                buffer.write(bytes, 0, n);
            }
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // response declares.
            return buffer.toString("UTF-8");
        }
    }
}
