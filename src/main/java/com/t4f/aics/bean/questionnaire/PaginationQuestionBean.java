/*
 * Holds a page break in the question list: minimum and maximum fill times in seconds on top of the
 * common fields, plus two runtime flags that parseJSON and buildJSONByBean neither read nor write.
 * It never blocks submission. Time keys that are absent parse as 0.
 */
package com.t4f.aics.bean.questionnaire;

import android.content.Context;

import com.t4f.aics.utils.ErrorUtils;

import org.json.JSONObject;

//分页器
public class PaginationQuestionBean extends QuestionnaireCommonBean {
    public int minFillTSecond;//最小填写时间
    public int maxFillTSecond;//最大填写时间
    public boolean isEnd;//问卷答题结束标记(默认为false,结束时置为true)
    public boolean isRenderedUI;//分页器答题结束是否已经生成UI(默认为false,生成后置为true)
    @Override
    public boolean isCanSubmit(Context context) {
        // A page break takes no answer, so it passes whatever state the bean is in.
        return true;
    }

    public static PaginationQuestionBean parseJSON(JSONObject mJson) {
        if (mJson == null) {
            return null;
        }
        try {
            PaginationQuestionBean bean = new PaginationQuestionBean();
            parseCommonJSON(mJson, bean);
            bean.minFillTSecond = mJson.optInt("minFillTSecond");
            bean.maxFillTSecond = mJson.optInt("maxFillTSecond");
            return bean;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }
    }
    
    @Override
    public JSONObject buildJSONByBean(QuestionnaireCommonBean questionnaireBean) {
        // The cast expects a PaginationQuestionBean; after a write and parse round trip, isEnd and
        // isRenderedUI start again as false.
        return questionnaireBean2JSONStr((PaginationQuestionBean) questionnaireBean);
    }
    private JSONObject questionnaireBean2JSONStr(PaginationQuestionBean questionBean) {
        //分页器
        JSONObject mJson = QuestionnaireCommonBean.questionnaireBean2JSONStr(questionBean);
        try {
            mJson.put("minFillTSecond", questionBean.minFillTSecond);
            mJson.put("maxFillTSecond", questionBean.maxFillTSecond);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return mJson;
    }

}
