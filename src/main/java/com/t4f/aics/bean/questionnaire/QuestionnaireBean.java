/*
 * Builds the in-memory questionnaire from a JSON array of question objects and header values
 * passed in separately. parseJSON copies the header values, then builds questions from a synthetic
 * title entry, each recognized question in array order, and a synthetic end entry. On success the
 * list holds two more items than the questions that parsed: an array with a radio, an unknown type
 * and a fill-blank question gives four entries, which are title, radio, fill-blank and end. Any
 * exception while building discards everything and returns null.
 */
package com.t4f.aics.bean.questionnaire;

import com.t4f.aics.bean.BaseBean;
import com.t4f.aics.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionnaireBean extends BaseBean {
    public boolean canAnswer;//是否可以答问卷
    public String cannotAnswerReason;//不能答题的原因
    public String title;//问卷的標題
    public String description;//问卷的简介
    public boolean displayQuestionTitle;//是否显示话题标题
    public boolean displayQuestionNumber;//是否显示话题数字标题
    public boolean displayQuestionTag;//是否显示类型标签
    public String questionnaireVersion;

    /**
     * The first element is the title entry and the last is the end entry, so any code that reads
     * this list by position must allow for both.
     */
    public List<QuestionnaireCommonBean> questions;//问卷的问题应案

    public static QuestionnaireBean parseJSON(JSONArray questionnaireJson, String title, String description, String questionnaireVersion, boolean canAnswer, String cannotAnswerReason, boolean displayQuestionTitle, boolean displayQuestionNumber, boolean displayQuestionTag) {
        // A null array returns null, while an empty array still gives the title and end entries.
        if (questionnaireJson == null) {
            return null;
        }
        try {
            QuestionnaireBean bean = new QuestionnaireBean();
            bean.title = title;
            bean.description = QuestionnaireCommonBean.htmlDealWith(description);
            bean.questionnaireVersion = questionnaireVersion;
            bean.canAnswer = canAnswer;
            bean.cannotAnswerReason = cannotAnswerReason;
            bean.displayQuestionTitle = displayQuestionTitle;
            bean.displayQuestionNumber = displayQuestionNumber;
            bean.displayQuestionTag = displayQuestionTag;
            List<QuestionnaireCommonBean> questions = new ArrayList<>();
            //问卷标题说明  每个问卷最顶层都会有这样的问题控件 在adapter里面自定义展示样式
            TitleQuestionBean titleObj = new TitleQuestionBean();
            // The title entry is added even when displayQuestionTitle is false and is then only
            // marked hidden, so list positions do not depend on that flag.
            titleObj.isHidden = !displayQuestionTitle;
            titleObj.questionType = QuestionnaireCommonBean.QuestionType.title;
            titleObj.title = title;
            titleObj.description = QuestionnaireCommonBean.htmlDealWith(description);
            //问卷标题说明
            questions.add(titleObj);
            if (questionnaireJson.length() > 0) {
                for (int n = 0; n < questionnaireJson.length(); n++) {
                    QuestionnaireCommonBean common = null;
                    JSONObject questionJson = questionnaireJson.optJSONObject(n);
                    // Elements that are not objects are skipped.
                    if (questionJson == null) {
                        continue;
                    }
                    //问题类型
                    String questionType = questionJson.optString("type");
                    // The type string picks the parser. regularScale and npsScale both go to
                    // RegularScaleBean. A type that matches no branch leaves common null, so the
                    // element is dropped.
                    if (questionType.equals(QuestionnaireCommonBean.QuestionType.radio)) {
                        //选择题单选
                        common = RadioQuestionBean.parseJSON(questionJson);
                    } else if (questionType.equals(QuestionnaireCommonBean.QuestionType.checkbox)) {
                        //选择题多选
                        common = CheckboxQuestionBean.parseJSON(questionJson);
                    } else if (questionType.equals(QuestionnaireCommonBean.QuestionType.fillBlank)) {
                        //填空题
                        common = FillBlankQuestionBean.parseJSON(questionJson);
                    } else if (questionType.equals(QuestionnaireCommonBean.QuestionType.matrixScale)) {
                        //矩阵量表题
                        common = MatrixScaleQuestionBean.parseJSON(questionJson);
                    } else if (questionType.equals(QuestionnaireCommonBean.QuestionType.description)) {
                        //说明
                        common = DescriptionQuestionBean.parseJSON(questionJson);
                    } else if (questionType.equals(QuestionnaireCommonBean.QuestionType.paginator)) {
                        //分页器
                        common = PaginationQuestionBean.parseJSON(questionJson);
                    } else if (questionType.equals(QuestionnaireCommonBean.QuestionType.regularScale) || questionType.equals(QuestionnaireCommonBean.QuestionType.npsScale)) {
                        //规律量表题(regular)
                        //NPS量表题(nps)
                        common = RegularScaleBean.parseJSON(questionJson);
                    }
                    // A parser that returns null is dropped rather than kept as a placeholder,
                    // e.g. a fill-blank question without inputType.
                    if (common != null) {
                        questions.add(common);
                    }
                }
            }
            //问卷结束题目说明
            QuestionnaireCommonBean questionEnd = new CheckboxQuestionBean();//这里随便指定一个类型的实体类来使用
            // Only questionType marks this as the end entry; its other fields keep their defaults.
            questionEnd.questionType = QuestionnaireCommonBean.QuestionType.end;
            questions.add(questionEnd);
            bean.questions = questions;
            return bean;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }

    }

}
