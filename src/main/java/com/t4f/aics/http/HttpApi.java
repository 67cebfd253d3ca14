/*
 * Talks to the questionnaire endpoints of the configured server, to fetch a questionnaire or
 * submit answers. Each call runs on a pool thread and ends with exactly one callback. That
 * callback gets a BaseBean, a QuestionnaireBean, or null after an exception. Both calls build on
 * the synchronous request, which hands off to the customer-service HttpApi.
 */
package com.t4f.aics.http;

import android.content.Context;

import com.t4f.aics.bean.BaseBean;
import com.t4f.aics.bean.questionnaire.QuestionnaireBean;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ThreadPoolUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 问卷服务器的 HTTP 接口；回调可能在任意线程
 */
public class HttpApi {
    /**
     * A single shared instance, and the class keeps no state for each call.
     */
    private static final HttpApi INSTANCE = new HttpApi();

    public interface RequestCallback {
        void onResult(BaseBean baseBean);
    }

    public static HttpApi getInstance() {
        return INSTANCE;
    }

    /**
     * 获取问卷；成功时回调 QuestionnaireBean，失败时回调带消息和错误码的 BaseBean，网络异常时为 null
     */
    public void getQuestionnaireData(Context context, String questionnaireId, String distributeId, RequestCallback callback) {
        ThreadPoolUtils.getInstance().execute(() -> {
            BaseBean result = null;
            try {
                // Both ids are URL-encoded, and a null id is sent as an empty value.
                JSONObject response = new JSONObject(request("GET", ConstantUtil.InitParams.aicsUrl + "/questionnaire?questionnaire_id="
                        + encode(questionnaireId) + "&distribute_id=" + encode(distributeId), null));
                JSONObject data = response.optJSONObject("data");
                // The response needs both a true success flag and a data object; otherwise it is
                // treated as an error.
                if (response.optBoolean("success") && data != null) {
                    JSONArray questions = data.optJSONArray("questions");
                    // A missing questions array becomes an empty one. displayQuestionTitle
                    // defaults to true when absent, while the other flags default to false.
                    result = QuestionnaireBean.parseJSON(questions == null ? new JSONArray() : questions,
                            data.optString("title"), data.optString("description"), data.optString("version"),
                            data.optBoolean("canAnswer"), data.optString("cannotAnswerReason"),
                            data.optBoolean("displayQuestionTitle", true), data.optBoolean("displayQuestionNumber"),
                            data.optBoolean("displayQuestionTag"));
                }
                // Null here means the server refused or parsing gave null. The error code falls
                // back to 1000 when the response has none.
                if (result == null) {
                    result = new BaseBean();
                    result.setMsg(response.optString("msg"));
                    result.setErrorCode(response.optInt("errorCode", 1000));
                } else {
                    // Only a parsed questionnaire is marked as successful.
                    result.setSuccess(true);
                }
            } catch (Exception e) {
                // Any exception from the request or the JSON parsing leaves result null, so the
                // callback must handle null.
                ErrorUtils.printExceptionInfo(e);
            }
            // This runs on the pool thread, so UI work in the callback has to be posted to the
            // main thread.
            callback.onResult(result);
        });
    }

    /**
     * 提交答案；服务端拒绝时 BaseBean 的消息为其原因（例如已过期或已提交），网络异常时为 null
     */
    public void submitQuestionnaireData(Context context, String distributeId, String questionnaireId, String questionnaireVersion,
                                        String serverId, String playerId, String regionId, String resultJson, RequestCallback callback) {
        ThreadPoolUtils.getInstance().execute(() -> {
            BaseBean result = null;
            try {
                // resultJson must be valid JSON, because it is embedded as an object. If it fails
                // to parse, nothing is sent and the callback gets null.
                JSONObject body = new JSONObject().put("distribute_id", distributeId).put("questionnaire_id", questionnaireId)
                        .put("version", questionnaireVersion).put("server_id", serverId).put("player_id", playerId)
                        .put("region_id", regionId).put("result", new JSONObject(resultJson));
                JSONObject response = new JSONObject(request("POST", ConstantUtil.InitParams.aicsUrl + "/questionnaire/submit", body.toString()));
                result = new BaseBean();
                // Unlike the fetch, a missing success flag or errorCode reads as false or 0 here.
                result.setSuccess(response.optBoolean("success"));
                result.setMsg(response.optString("msg"));
                result.setErrorCode(response.optInt("errorCode"));
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            callback.onResult(result);
        });
    }

    private static String encode(String value) throws Exception {
        // A null value becomes an empty parameter, and UTF-8 form encoding turns a space into +.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * 同步请求，返回响应正文；HTTP 错误码抛出异常（与客服接口共用）
     */
    public static String request(String method, String url, String jsonBody) throws Exception {
        // Hands off to the customer-service HttpApi, so both use the same request code.
        return com.renrovan.aics.http.HttpApi.request(method, url, jsonBody);
    }
}
