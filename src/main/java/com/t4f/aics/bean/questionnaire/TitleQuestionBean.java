package com.t4f.aics.bean.questionnaire;

import android.content.Context;

import org.json.JSONObject;

//问卷标题和简介，位于每份问卷最前面
public class TitleQuestionBean extends QuestionnaireCommonBean {
    @Override
    public boolean isCanSubmit(Context context) {
        // The title holds no answer, so it never blocks submission.
        return true;
    }

    @Override
    public JSONObject buildJSONByBean(QuestionnaireCommonBean questionnaireBean) {
        return questionnaireBean2JSONStr(questionnaireBean);
    }
}
