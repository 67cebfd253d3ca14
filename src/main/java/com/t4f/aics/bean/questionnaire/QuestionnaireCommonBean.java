/*
 * Shared base for questionnaire question beans: it holds the fields every question type has,
 * parses them from a question's JSON object and writes them back into one. Subclasses call
 * parseCommonJSON from their own parse step and start their upload JSON from
 * questionnaireBean2JSONStr, then add their type-specific keys; they also supply isCanSubmit and
 * buildJSONByBean. Rules linking a question to other questions' answers are kept as
 * QuestionRelations, which round-trip through the "topicRelations" array. Every parse and build
 * step catches any exception, logs it through ErrorUtils and keeps whatever was filled before the
 * failure.
 */
package com.t4f.aics.bean.questionnaire;

import android.content.Context;

import com.t4f.aics.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问卷基础bean
 */

public abstract class QuestionnaireCommonBean {

    /**
     * Raw title as received; title holds the same text after htmlDealWith, and only this raw form
     * is written back by questionnaireBean2JSONStr.
     */
    public String originalTitle;
    public String title; //问题标题
    public String displayedTitle;
    /**
     * Raw description; like originalTitle it is the form that gets serialised, while description
     * holds the htmlDealWith result.
     */
    public String originalDescription;
    public String description; //问题描述

    public String id; //问题ID

    public boolean isHidden; //是否隐藏
    public boolean isRequired; //是否必填

    /**
     * Starts true; RadioQuestionBean.isCanSubmit resets it on each call and sets it together with
     * cannotSubmitReason.
     */
    public boolean canSubmit = true; //是否可以提交
    public String cannotSubmitReason; //不能提交原因
    public String questionType; //问题类型

    public List<QuestionRelations> questionRelations; //关联问题
    public String questionRelationsType;

    /**
     * Kept as a plain Object; RadioQuestionBean stores a String option id here and casts it back
     * to String.
     */
    public Object currentValue; //当前值

    public int topicNumber; //问卷中该问题序号

    public static class QuestionType{
        public static String description = "description"; //只有描述文字，题干
        public static String title = "title"; // 分段
        public static String radio = "radio"; //单选
        public static String checkbox = "checkbox"; //多选
        public static String paginator = "paginator"; //分段
        public static String end = "end"; //问卷结尾
        public static String regularScale = "regularScale"; //量表题
        public static String npsScale = "npsScale"; //nps量表
        public static String fillBlank = "fillBlank"; //填空
        public static String matrixScale = "matrixScale"; //矩阵量表
    }

    /**
     * 关联问题类型的值类型
     */
    public static class RelationType {
        public static String all = "all"; //全部满足
        public static String some = "some"; //任意一个满足
        public static String incomplete = "incomplete"; //任意一个不满足
        public static String none = "none"; //全部不满足
    }

    /**
     * 单选、多选、量表、nps、矩阵量表、填空题，涉及到题间关联逻辑
     */
    public static class QuestionRelationsType {
        public static String and = "and"; //满足全部关联问题条件
        public static String or = "or"; // 满足任意一个条件

    }

    /**
     * 将bean转为JSON对象
     */
    public static JSONObject questionnaireBean2JSONStr(QuestionnaireCommonBean bean) {
        // Built key by key; if a put throws, the catch returns the object holding only the keys
        // set so far.
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("type", bean.questionType);
            jsonObject.put("id", bean.id);
            jsonObject.put("title", bean.originalTitle);
            jsonObject.put("description", bean.originalDescription);
            jsonObject.put("required", bean.isRequired);
            jsonObject.put("hidden", bean.isHidden);

            JSONArray relationsArr = new JSONArray();
            // Both branches write "topicRelations", so a null relation list is serialised as an
            // empty array rather than as a missing key.
            if (bean.questionRelations != null) {
                for (QuestionRelations questionRelations : bean.questionRelations) {
                    relationsArr.put(QuestionRelations.bean2JSONStr(questionRelations));
                }
                jsonObject.put("topicRelations", relationsArr);
            } else {
                jsonObject.put("topicRelations", new JSONArray());
            }
            jsonObject.put("topicRelationsType", bean.questionRelationsType);
            jsonObject.put("topicNumber", bean.topicNumber);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return jsonObject;
    }

    /**
     * 处理html标签
     */
    public static String htmlDealWith(String str) {
        // Only a string that begins with <p and ends with </p> is rewritten: every <p becomes
        // <span, every </p> becomes </span><br/>, then the last five characters, the trailing
        // <br/>, are cut. Example: "<p>a</p><p>b</p>" becomes "<span>a</span><br/><span>b</span>".
        // A null str throws here; the callers in these files pass optString results, which default
        // to an empty string.
        if(str.startsWith("<p") && str.endsWith("</p>")){
            str = str.replaceAll("<p","<span");
            str = str.replaceAll("</p>","</span><br/>");
            str = str.substring(0, str.length() - 5);
        }

        return str;
    }


    /**
     * 处理公共参数
     */
    public static void parseCommonJSON(JSONObject jsonObject, QuestionnaireCommonBean bean) {
        if (jsonObject == null) {
            return;
        }

        try {
            bean.questionType = jsonObject.optString("type");

            // Read first but stored last, so if a later step throws, the bean keeps its previous
            // topicNumber.
            int topicNumber = jsonObject.optInt("topicNumber");

            bean.id = jsonObject.optString("id");
            bean.originalTitle = jsonObject.optString("title");
            // optString yields an empty string for a missing key, so htmlDealWith never receives
            // null here.
            bean.title = htmlDealWith(bean.originalTitle);

            bean.originalDescription = jsonObject.optString("description");
            bean.description = htmlDealWith(bean.originalDescription);

            bean.isRequired = jsonObject.optBoolean("required");
            bean.isHidden = jsonObject.optBoolean("hidden");

            // A fresh list is assigned once the loop finishes, so after a successful parse
            // questionRelations is non-null; entries that are not JSON objects or that fail to
            // parse are dropped.
            List<QuestionRelations> questionRelations = new ArrayList<>();
            JSONArray topicRelationArr= jsonObject.optJSONArray("topicRelations");
            if (topicRelationArr != null && topicRelationArr.length() > 0) {
                for (int i = 0; i < topicRelationArr.length(); i++) {
                    JSONObject topicRelationJSONObj = topicRelationArr.optJSONObject(i);
                    if (topicRelationJSONObj != null) {
                        QuestionRelations relation = QuestionRelations.parseJSON(topicRelationJSONObj);
                        if (relation != null) {
                            questionRelations.add(relation);
                        }
                    }
                }
            }
            bean.questionRelations = questionRelations;
            bean.questionRelationsType = jsonObject.optString("topicRelationsType");
            bean.topicNumber = topicNumber;

        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }


    /**
     * 判断当前是否可以提交
     * 判断必填等于空等
     */
    public abstract boolean isCanSubmit(Context context);

    /**
     * Receives the bean to serialise as a parameter instead of using this; RadioQuestionBean casts
     * it to its own type.
     */
    public abstract JSONObject buildJSONByBean(QuestionnaireCommonBean bean);



    /**
     * 关联问题
     */
    public static class QuestionRelations {

        /**
         * Read from and written as the "relationTopicId" key.
         */
        public String relationId; //关联问题的ID
        public String relationRowId; //关联行ID
        public String[] relationValues; //关联的取值
        public String relationType; //关联类型，满足关联问题-全部满足/任意一个满足，不满足关联问题-全部不满足/任意一个不满足

        /**
         * jsonObject 化
         */
        public static JSONObject bean2JSONStr(QuestionRelations questionRelations) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("relationTopicId", questionRelations.relationId);
                jsonObject.put("relationRowId", questionRelations.relationRowId);
                JSONArray relationValues = new JSONArray();
                // A null value array is written as an empty JSON array, so "relationValues" is
                // always present in the output.
                if (questionRelations.relationValues != null) {
                    for (String relationValue : questionRelations.relationValues) {
                        relationValues.put(relationValue);
                    }
                }
                jsonObject.put("relationValues", relationValues);
                jsonObject.put("relationType", questionRelations.relationType);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return jsonObject;
        }

        public static QuestionRelations parseJSON(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            try {
                QuestionRelations questionRelations = new QuestionRelations();
                //题目id
                questionRelations.relationId = jsonObject.optString("relationTopicId");

                //关联行Id
                questionRelations.relationRowId = jsonObject.optString("relationRowId");


                //关联问题值
                JSONArray relationValues = jsonObject.optJSONArray("relationValues");
                // Left null when the array is missing or empty; each entry is trimmed, so " a " is
                // stored as "a".
                if (relationValues != null && relationValues.length() > 0) {
                    questionRelations.relationValues = new String[relationValues.length()];
                    for (int m = 0; m < relationValues.length(); m++) {
                        questionRelations.relationValues[m] = relationValues.getString(m).trim();
                    }
                }

                questionRelations.relationType = jsonObject.optString("relationType");//全部满足，任一满足，全部不满足，任一不满足
                return questionRelations;
            }catch (Exception e) {
                // Any failure, such as getString throwing on an entry, returns null, and
                // parseCommonJSON then skips this relation.
                ErrorUtils.printExceptionInfo(e);
            }

            return null;
        }
    }
}
