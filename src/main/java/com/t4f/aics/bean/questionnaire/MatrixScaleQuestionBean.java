/*
 * Holds a matrix scale question: a shared list of scored columns that every row (a sub-question)
 * is rated on, the rows themselves, display settings, quote and random settings for rows, and
 * option groups. The outer parseJSON and buildJSONByBean hand each element to the static parseJSON
 * and bean2JSON of the nested classes. Each row's answer lives in that Rows object's currentValue,
 * which isCanSubmit checks. Some JSON keys differ from the field names: rowQuote is rowsQuote,
 * rowRandom is rowsRandom, isHalfScore is halfScore, and an option group's rowIds is optionIds.
 */
package com.t4f.aics.bean.questionnaire;

import android.content.Context;
import android.text.TextUtils;

import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixScaleQuestionBean extends QuestionnaireCommonBean {
    /**
     * String values meant for scoreDisplayType; nothing in these classes checks the field against
     * them.
     */
    public static class ScoreDisplayType {
        public static final String radio = "radio";//单选
        public static final String star = "star";//星星
        public static final String thumb = "thumb";//拇指
        public static final String heart = "heart";//心形
        public static final String nps = "nps";//NPS
        public static final String number = "number";//数字
    }

    /**
     * parseJSON leaves this as an empty list, never null, when the key is missing or holds no
     * usable objects.
     */
    public List<Columns> columns;//题目对应的选项

    public List<Rows> rows;//矩阵量子题

    public boolean isHalfScore;//是否能选半分

    public String scoreDisplayType;//单选、星星、拇指、心形

    /**
     * Null when the question JSON has no rowsQuote object.
     */
    public RowQuote rowQuote;//量子题的引用逻辑

    public RowRandom rowRandom;//量子题的随机逻辑

    public List<MatrixScaleOptionGroup> optionGroups;//矩阵相联系的组

    @Override
    public boolean isCanSubmit(Context context) {
        //默认是可以提交的
        this.canSubmit = true;
        this.cannotSubmitReason = "";
        // With no rows there is nothing to answer, so the question passes even when it is
        // required.
        if (rows != null&&rows.size()>0){
            if (isRequired) {
                //用户填写的答案
                for(Rows item:rows){
                    if (TextUtils.isEmpty(item.currentValue)){
                        this.canSubmit = false;
                        this.cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_answer_required");
                        break;
                    } else {
                        this.canSubmit = true;
                    }
                }
            } else {
                // An optional matrix passes even when only some rows, or none, are answered.
                this.canSubmit = true;
            }
        } else {
            this.canSubmit = true;
        }
        return this.canSubmit;
    }

    @Override
    public JSONObject buildJSONByBean(QuestionnaireCommonBean questionnaireBean) {
        // Serializes the argument, not this, and the cast expects a MatrixScaleQuestionBean.
        return questionnaireBean2JSONStr((MatrixScaleQuestionBean) questionnaireBean);
    }

    private JSONObject questionnaireBean2JSONStr(MatrixScaleQuestionBean questionBean) {
        //矩阵量表题
        JSONObject mJson = QuestionnaireCommonBean.questionnaireBean2JSONStr(questionBean);
        try {
            //每个选项的实体类
            JSONArray columnArray = new JSONArray();
            // A null list is written as an empty array, so the columns, rows and optionGroups keys
            // are still written.
            if (questionBean.columns != null) {
                for (Columns bean : questionBean.columns) {
                    columnArray.put(Columns.bean2JSON(bean));
                }
            }
            mJson.put("columns", columnArray);
            //量子题的实体类
            JSONArray rowsArray = new JSONArray();
            if (questionBean.rows != null) {
                for (Rows bean : questionBean.rows) {
                    rowsArray.put(Rows.bean2JSON(bean));
                }
            }
            // A null rowQuote or rowRandom is written as an empty object, because its bean2JSON
            // catches the exception from reading the null bean. A null scoreDisplayType drops its
            // key, since put with null removes it.
            mJson.put("rows", rowsArray);
            //是否半星
            mJson.put("halfScore", questionBean.isHalfScore);
            //选项类型
            mJson.put("scoreDisplayType", questionBean.scoreDisplayType);
            //量子题引用逻辑
            mJson.put("rowsQuote", RowQuote.bean2JSON(questionBean.rowQuote));
            //量子题随机逻辑
            mJson.put("rowsRandom", RowRandom.bean2JSON(questionBean.rowRandom));
            //矩阵量表题 分组配置的List
            JSONArray optionGroupsArray = new JSONArray();
            if (questionBean.optionGroups != null) {
                for (MatrixScaleOptionGroup bean : questionBean.optionGroups) {
                    optionGroupsArray.put(MatrixScaleOptionGroup.bean2JSON(bean));
                }
            }
            mJson.put("optionGroups", optionGroupsArray);
        } catch (Exception e) {
            // A failure partway through leaves only the keys written before it.
            ErrorUtils.printExceptionInfo(e);
        }
        return mJson;
    }

    public static MatrixScaleQuestionBean parseJSON(JSONObject mJson) {
        if (mJson == null) {
            return null;
        }
        try {
            MatrixScaleQuestionBean bean = new MatrixScaleQuestionBean();
            // Common fields are read first; any exception after this point discards the whole bean
            // and returns null.
            parseCommonJSON(mJson, bean);
            //每个选项的实体类
            List<Columns> columns = new ArrayList<>();
            JSONArray columnArray = mJson.optJSONArray("columns");
            // Entries that are not objects, or whose parse returns null, are skipped, so the list
            // can be shorter than the array.
            if (columnArray != null && columnArray.length() > 0) {
                for (int i = 0; i < columnArray.length(); i++) {
                    JSONObject object = columnArray.optJSONObject(i);
                    if (object != null) {
                        Columns columnsBean = Columns.parseJSON(object);
                        if (columnsBean != null) {
                            columns.add(columnsBean);
                        }
                    }
                }
            }
            bean.columns = columns;
            //量子题的实体类
            List<Rows> rowsList = new ArrayList<>();
            JSONArray rowsArray = mJson.optJSONArray("rows");
            if (rowsArray != null && rowsArray.length() > 0) {
                for (int i = 0; i < rowsArray.length(); i++) {
                    JSONObject jsonObject = rowsArray.optJSONObject(i);
                    if (jsonObject != null) {
                        Rows rowsBean = Rows.parseJSON(jsonObject);
                        if (rowsBean != null) {
                            rowsList.add(rowsBean);
                        }
                    }
                }
            }
            // When their objects are absent, rowQuote and rowRandom stay null, because
            // optJSONObject gives null and their parseJSON returns null for it. halfScore defaults
            // to false and scoreDisplayType to "".
            bean.rows = rowsList;
            //是否半星
            bean.isHalfScore = mJson.optBoolean("halfScore");
            //选项类型
            bean.scoreDisplayType = mJson.optString("scoreDisplayType");
            //量子题的引用逻辑
            bean.rowQuote = RowQuote.parseJSON(mJson.optJSONObject("rowsQuote"));
            //量子题的随机逻辑
            bean.rowRandom = RowRandom.parseJSON(mJson.optJSONObject("rowsRandom"));
            //矩阵量表题 分组配置List
            List<MatrixScaleOptionGroup> optionGroup = new ArrayList<>();
            JSONArray optionGroupArray = mJson.optJSONArray("optionGroups");
            if (optionGroupArray != null && optionGroupArray.length() > 0) {
                for (int i = 0; i < optionGroupArray.length(); i++) {
                    JSONObject object = optionGroupArray.optJSONObject(i);
                    if (object != null) {
                        MatrixScaleOptionGroup optionGroupBean = MatrixScaleOptionGroup.parseJSON(object);
                        if (optionGroupBean != null) {
                            optionGroup.add(optionGroupBean);
                        }
                    }
                }
            }
            bean.optionGroups = optionGroup;
            return bean;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }
    }

    //矩阵的选项类
    public static class Columns {
        public String id;//选项的id
        public String title;//选项的标题
        /**
         * parseJSON stores -999999 here when score is absent or not a number.
         */
        public int score;//对应分数值

        /**
         * Expects a non-null bean; a null bean ends in the catch, and an empty object is returned.
         */
        public static JSONObject bean2JSON(Columns bean) {
            JSONObject mJson = new JSONObject();
            try {
                mJson.put("id", bean.id);
                mJson.put("title", bean.title);
                mJson.put("score", bean.score);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return mJson;
        }

        public static Columns parseJSON(JSONObject mJson) {
            if (mJson == null) {
                return null;
            }
            try {
                Columns bean = new Columns();
                bean.id = mJson.optString("id");
                // Every "<p" becomes "<span" and every "</p>" becomes "</span>". For example,
                // "<p>Hi</p>" turns into "<span>Hi</span>".
                bean.title = mJson.optString("title").replaceAll("<p", "<span").replaceAll("</p>", "</span>");
                // With the fallback, a missing score stays apart from an explicit 0.
                bean.score = mJson.optInt("score", -999999);
                return bean;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
                return null;
            }
        }
    }

    //矩阵量表题中的量子题的类
    public static class Rows {
        public String id;//选项的id
        public String title;//选项的标题
        /**
         * This row's answer; parseJSON sets "" when defaultValue is absent, and isCanSubmit treats
         * that as unanswered.
         */
        public String currentValue;//默认值

        public static JSONObject bean2JSON(Rows bean) {
            JSONObject mJson = new JSONObject();
            try {
                mJson.put("id", bean.id);
                mJson.put("title", bean.title);
                // A null currentValue drops the key, and parseJSON reads it back as "".
                mJson.put("defaultValue", bean.currentValue);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return mJson;
        }

        public static Rows parseJSON(JSONObject mJson) {
            if (mJson == null) {
                return null;
            }
            try {
                Rows bean = new Rows();
                bean.id = mJson.optString("id");
                // Row titles get the same <p to <span rewrite as column titles.
                bean.title = mJson.optString("title").replaceAll("<p", "<span").replaceAll("</p>", "</span>");
                bean.currentValue = mJson.optString("defaultValue");
                return bean;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
                return null;
            }
        }

    }

    //矩阵量表题的量子题的引用逻辑的类
    public static class RowQuote {
        public boolean isEnabled;//是否开启引用
        public String[] quoteTopicIds;//引用题目的id列表

        public static JSONObject bean2JSON(RowQuote bean) {
            JSONObject mJson = new JSONObject();
            try {
                mJson.put("isEnabled", bean.isEnabled);
                JSONArray idArray = new JSONArray();
                if (bean.quoteTopicIds != null) {
                    for (String str : bean.quoteTopicIds) {
                        idArray.put(str);
                    }
                }
                mJson.put("quoteTopicIds", idArray);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return mJson;
        }

        /**
         * quoteTopicIds stays null, not empty, when the array is absent or empty, and bean2JSON
         * writes both cases as []. Ids are trimmed, so " q1 " becomes "q1". Any JSONException from
         * getString makes the whole RowQuote null.
         */
        public static RowQuote parseJSON(JSONObject mJson) {
            if (mJson == null) {
                return null;
            }
            try {
                RowQuote bean = new RowQuote();
                // A missing or unreadable isEnabled means quoting is off.
                bean.isEnabled = mJson.optBoolean("isEnabled", false);
                JSONArray quoteTopicIdArray = mJson.optJSONArray("quoteTopicIds");
                if (quoteTopicIdArray != null && quoteTopicIdArray.length() > 0) {
                    bean.quoteTopicIds = new String[quoteTopicIdArray.length()];
                    for (int i = 0; i < quoteTopicIdArray.length(); i++) {
                        String str = quoteTopicIdArray.getString(i);
                        bean.quoteTopicIds[i] = str.trim();
                    }
                }
                return bean;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
                return null;
            }
        }
    }

    //矩阵量表题的量子题的随机逻辑的类
    public static class RowRandom {
        public String type;//随机类型
        public String[] randomIds;//选中的量子题的id列表

        public static JSONObject bean2JSON(RowRandom bean) {
            JSONObject mJson = new JSONObject();
            try {
                mJson.put("type", bean.type);
                JSONArray idArray = new JSONArray();
                if (bean.randomIds != null) {
                    for (String str : bean.randomIds) {
                        idArray.put(str);
                    }
                }
                mJson.put("randomIds", idArray);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return mJson;
        }

        /**
         * Follows RowQuote.parseJSON: type defaults to "", randomIds stays null for a missing or
         * empty array, and each id is trimmed.
         */
        public static RowRandom parseJSON(JSONObject mJson) {
            if (mJson == null) {
                return null;
            }
            try {
                RowRandom bean = new RowRandom();
                bean.type = mJson.optString("type");
                JSONArray randomArray = mJson.optJSONArray("randomIds");
                if (randomArray != null && randomArray.length() > 0) {
                    bean.randomIds = new String[randomArray.length()];
                    for (int i = 0; i < randomArray.length(); i++) {
                        String str = randomArray.getString(i);
                        bean.randomIds[i] = str.trim();
                    }
                }
                return bean;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
                return null;
            }
        }
    }

    //矩阵量表题 分组配置的实体类
    public static class MatrixScaleOptionGroup {
        public String name;//提示语
        public String[] rowIds;//选中的量子题ID
        /**
         * Neither parseJSON nor bean2JSON touches this list; only rowIds travel in the JSON.
         */
        public List<Rows> rows;//选中的量子题对应的实例类List


        public static JSONObject bean2JSON(MatrixScaleOptionGroup bean) {
            JSONObject mJson = new JSONObject();
            try {
                mJson.put("name", bean.name);
                JSONArray rowIdArray = new JSONArray();
                if (bean.rowIds != null) {
                    for (String value : bean.rowIds) {
                        rowIdArray.put(value);
                    }
                }
                // The ids go out under optionIds, the key parseJSON reads them from.
                mJson.put("optionIds", rowIdArray);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return mJson;
        }

        public static MatrixScaleOptionGroup parseJSON(JSONObject mJson) {
            if (mJson == null) {
                return null;
            }
            try {
                MatrixScaleOptionGroup bean = new MatrixScaleOptionGroup();
                bean.name = mJson.optString("name");
                JSONArray rowsIdArray = mJson.optJSONArray("optionIds");
                if (rowsIdArray != null && rowsIdArray.length() > 0) {
                    // Sized to the array; each id is trimmed, and a failing element makes the
                    // whole group null.
                    bean.rowIds = new String[rowsIdArray.length()];
                    for (int i = 0; i < rowsIdArray.length(); i++) {
                        String str = rowsIdArray.getString(i);
                        bean.rowIds[i] = str.trim();
                    }
                }
                return bean;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
                return null;
            }
        }
    }
}
