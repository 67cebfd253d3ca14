/*
 * Models a scale question: it reads the question from server JSON, checks that a required answer
 * is present, and writes it back to JSON. parseJSON fills the shared fields through
 * parseCommonJSON, then the display type, half-score flag, default answer and options.
 * buildJSONByBean writes the same keys back, so the two methods must stay in step. The answer is
 * kept as a string in currentValue, which starts from defaultValue.
 */
package com.t4f.aics.bean.questionnaire;

import android.content.Context;
import android.text.TextUtils;

import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

//量表题：规律量表(regularScale)和NPS量表(npsScale)
public class RegularScaleBean extends QuestionnaireCommonBean {
    /**
     * Ordered from the worst to the best score; the first and last labels describe the two ends.
     */
    public List<RegularScaleOption> options;
    public String scoreDisplayType; //number / radio / nps / star / thumb / heart
    public boolean isHalfScore; //星级等符号是否可选半分

    /**
     * One scale point, made of id, label and value strings. Each one is empty when its key is
     * missing from the JSON.
     */
    public static class RegularScaleOption {
        public String id;
        public String label;
        public String value;
    }

    @Override
    public boolean isCanSubmit(Context context) {
        // Both fields are reset before the check, so an earlier failure clears once an answer is
        // given.
        canSubmit = true;
        cannotSubmitReason = "";
        // The cast expects currentValue to hold a String. An empty string counts as no answer, and
        // an optional question always passes.
        if (isRequired && (currentValue == null || TextUtils.isEmpty((String) currentValue))) {
            canSubmit = false;
            cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_answer_required");
        }
        return canSubmit;
    }

    public static RegularScaleBean parseJSON(JSONObject mJson) {
        if (mJson == null) {
            return null;
        }
        try {
            RegularScaleBean bean = new RegularScaleBean();
            parseCommonJSON(mJson, bean);
            // optString and optBoolean give empty text or false for missing keys, so absent fields
            // don't throw.
            bean.scoreDisplayType = mJson.optString("scoreDisplayType");
            bean.isHalfScore = mJson.optBoolean("halfScore");
            // A missing defaultValue leaves the answer empty, which isCanSubmit treats as
            // unanswered.
            bean.currentValue = mJson.optString("defaultValue");
            bean.options = new ArrayList<>();
            JSONArray options = mJson.optJSONArray("options");
            if (options != null) {
                for (int i = 0; i < options.length(); i++) {
                    JSONObject item = options.optJSONObject(i);
                    // Entries that are not objects are dropped, so the list can be shorter than
                    // the JSON array.
                    if (item != null) {
                        RegularScaleOption option = new RegularScaleOption();
                        option.id = item.optString("id");
                        option.label = item.optString("label");
                        option.value = item.optString("value");
                        bean.options.add(option);
                    }
                }
            }
            return bean;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }
    }

    @Override
    public JSONObject buildJSONByBean(QuestionnaireCommonBean questionnaireBean) {
        // The argument must be a RegularScaleBean, or the cast throws ClassCastException.
        RegularScaleBean questionBean = (RegularScaleBean) questionnaireBean;
        JSONObject mJson = QuestionnaireCommonBean.questionnaireBean2JSONStr(questionBean);
        try {
            mJson.put("scoreDisplayType", questionBean.scoreDisplayType);
            mJson.put("halfScore", questionBean.isHalfScore);
            mJson.put("defaultValue", questionBean.currentValue);
            JSONArray options = new JSONArray();
            // options must not be null. Beans from parseJSON always have a list.
            for (RegularScaleOption option : questionBean.options) {
                options.put(new JSONObject().put("id", option.id).put("label", option.label).put("value", option.value));
            }
            mJson.put("options", options);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return mJson;
    }
}
