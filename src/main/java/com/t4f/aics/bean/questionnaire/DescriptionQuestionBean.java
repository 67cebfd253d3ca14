/*
 * A question with no answer and no fields of its own: it always passes the submit check, and it
 * parses and serializes only through the shared helpers of QuestionnaireCommonBean.
 */
package com.t4f.aics.bean.questionnaire;

import android.content.Context;

import com.t4f.aics.utils.ErrorUtils;

import org.json.JSONObject;

public class DescriptionQuestionBean extends QuestionnaireCommonBean{

  	@Override
	public boolean isCanSubmit(Context ctx) {
		// Returns true whatever currentValue holds, and leaves canSubmit and cannotSubmitReason
		// unchanged.
		return true;
	}
    public static DescriptionQuestionBean parseJSON(JSONObject json){
        if(json==null){
            return null;
        }
        try {
            DescriptionQuestionBean bean = new DescriptionQuestionBean();
            // Only the common fields are read; on any exception the method returns null.
            parseCommonJSON(json, bean);
            return bean;
        }catch (Exception e){
            ErrorUtils.printExceptionInfo(e);
        }
        return null;
    }
      @Override
	public JSONObject buildJSONByBean(QuestionnaireCommonBean bean) {
		return questionnaireBean2JSONStr((DescriptionQuestionBean)bean);
	}
    private JSONObject questionnaireBean2JSONStr(DescriptionQuestionBean _bean) {
        JSONObject json = QuestionnaireCommonBean.questionnaireBean2JSONStr(_bean);
        return json;
    }
}
