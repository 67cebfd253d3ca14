/*
 * Pairs an evaluation style with its form configuration, taken either from a JSON object or from
 * local defaults. The style starts as the star constant, so only parseJSON can change it.
 */
package com.renrovan.aics.bean;

import android.content.Context;

import com.renrovan.aics.utils.ConstantUtil;

import org.json.JSONObject;

/**
 * 评价系统：样式（star / nps）和评价表单配置
 */
public class NewEvaluationSystemBean {
    private String style = ConstantUtil.EvaluationSystemStyle.star;
    private EvaluationSystemBean evaluationSystemConfig;

    public String getStyle() {
        return style;
    }

    public EvaluationSystemBean getEvaluationSystemConfig() {
        return evaluationSystemConfig;
    }

    public static NewEvaluationSystemBean defaultNewEvaluationSystem(Context context) {
        NewEvaluationSystemBean bean = new NewEvaluationSystemBean();
        bean.evaluationSystemConfig = EvaluationSystemBean.defaultEvaluationSystem(context);
        return bean;
    }

    public static NewEvaluationSystemBean parseJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        NewEvaluationSystemBean bean = new NewEvaluationSystemBean();
        // A missing style key keeps the star constant; a present value is taken as it stands.
        bean.style = json.optString("style", ConstantUtil.EvaluationSystemStyle.star);
        // A missing or non-object "config" entry passes null on to EvaluationSystemBean.parseJSON.
        bean.evaluationSystemConfig = EvaluationSystemBean.parseJSON(json.optJSONObject("config"));
        return bean;
    }
}
