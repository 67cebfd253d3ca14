/*
 * Holds one fill-in-the-blank question: its input type, its length, number, date and precision
 * limits, and the user's answer in currentValue. parseJSON builds it from a question object,
 * reading the shared fields through parseCommonJSON first. buildJSONByBean writes the same keys
 * back, with the answer under defaultValue. isCanSubmit resets canSubmit and cannotSubmitReason on
 * every call, settles a blank answer itself, and hands any other answer to contentAdjudication,
 * which checks it against the rules for inputType and records a localized reason when it fails.
 */
package com.t4f.aics.bean.questionnaire;

import android.content.Context;
import android.text.TextUtils;

import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.utils.Utils;

import org.json.JSONObject;

public class FillBlankQuestionBean extends QuestionnaireCommonBean {
    public String inputType;//填空输入类型
    public int minTextLength;//文本输入的最少字数
    public int maxTextLength;//文本输入的最多字数
    /**
     * Kept as Object so the bound keeps whatever boxed type the JSON gave it; contentAdjudication
     * compares only Integer or Double bounds and ignores a bound of any other type.
     */
    public Object minNum;//数字最小值
    public Object maxNum;//数字最大值
    /**
     * Parsed and written back but not consulted by contentAdjudication, so date and yearMonth
     * answers reach the final else and pass.
     */
    public long minDate;//日期最小值
    public long maxDate;//日期最大值
    /**
     * Maximum digits after the decimal point; 0, which is also what parseJSON stores when the key
     * is absent, turns the check off.
     */
    public int precision;//精确到小数点，精度

    public static class InputType {
        public static final String text = "text";//单行文本
        public static final String textarea = "textarea";//多行文本
        public static final String integer = "integer";//数字 - 整数
        public static final String decimal = "decimal";//数字 - 小数
        public static final String date = "date";//日期
        public static final String yearMonth = "yearMonth";//年月
        public static final String email = "email";//邮箱
        public static final String phone = "phone";//手机号
        public static final String landline = "landline";//固定电话
        public static final String phoneOrLandline = "phoneOrLandline";//手机号或固话
    }

    /**
     * Reached only with a non-empty answer and expects currentValue to be a String. Each failing
     * check sets canSubmit false with a formatted reason and returns at once, so only the first
     * broken rule is reported. The number branch never sets true itself: it relies on isCanSubmit
     * having already set canSubmit true and the reason empty.
     */
    private void contentAdjudication(Context context) {
        if (inputType.equals(InputType.textarea) || inputType.equals(InputType.text)) {
            // Length is String.length(), and a limit of 0 means no limit; e.g. minTextLength 5
            // with "abc" fails, and 5 goes into the message.
            if (minTextLength > 0 && ((String) currentValue).length() < minTextLength) {
                this.canSubmit = false;
                this.cannotSubmitReason = String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_error_text_min_length"), minTextLength);
                return;
            }
            if (maxTextLength > 0 && ((String) currentValue).length() > maxTextLength) {
                this.canSubmit = false;
                this.cannotSubmitReason = String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_error_text_max_length"), maxTextLength);
                return;
            }
            this.canSubmit = true;
            return;
        }
        if (inputType.equals(InputType.integer) || inputType.equals(InputType.decimal)) {
            // Text that is not a number, such as a lone "-", cannot be held against a bound.
            if (this.minNum != null || this.maxNum != null) {
                try {
                    // The parsed value is thrown away; the range checks below parse the text
                    // again.
                    Double.parseDouble((String) currentValue);
                } catch (NumberFormatException e) {
                    this.canSubmit = false;
                    this.cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_input_correct_number_format");
                    return;
                }
            }
            if (this.minNum != null) {
                // Parsing here cannot fail, because the block above already ran whenever a bound
                // is set. The answer is compared as a double, and the bound's own type picks the
                // message; e.g. minNum Integer 5 with "3.5" gives 3.5 < 5 and uses the int
                // message.
                if (minNum instanceof Double && Double.parseDouble((String) currentValue) < (double) this.minNum) {
                    this.canSubmit = false;
                    this.cannotSubmitReason = String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_error_min_number_double"), this.minNum);
                    return;
                }
                if (minNum instanceof Integer && Double.parseDouble((String) currentValue) < (int) this.minNum) {
                    this.canSubmit = false;
                    this.cannotSubmitReason = String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_error_min_number_int"), this.minNum);
                    return;
                }
            }
            if (this.maxNum != null) {
                if (maxNum instanceof Double && Double.parseDouble((String) currentValue) > (double) this.maxNum) {
                    this.canSubmit = false;
                    this.cannotSubmitReason = String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_error_max_number_double"), this.maxNum);
                    return;
                }
                if (maxNum instanceof Integer && Double.parseDouble((String) currentValue) > (int) this.maxNum) {
                    this.canSubmit = false;
                    this.cannotSubmitReason = String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_error_max_number_int"), this.maxNum);
                    return;
                }
            }
            // This applies to integer answers as well. E.g. precision 2 with "3.145": the dot is
            // at 1, 5 - 1 - 1 = 3 digits, 3 > 2, so it fails; "3.14" and "3" pass.
            if (precision > 0) {
                String answer = (String) currentValue;
                int dotIndex = answer.indexOf(".");
                //没有小数点时不存在小数位
                if (dotIndex >= 0 && (answer.length() - dotIndex - 1) > precision) {
                    this.canSubmit = false;
                    this.cannotSubmitReason = String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_error_illegal_decimal"), precision);
                    return;
                }
            }
        } else if (inputType.equals(InputType.email)) {
            // Format checks are delegated to Utils; unlike the number branch, these branches set
            // canSubmit on both outcomes.
            if (Utils.isValidEmail((String) currentValue)) {
                this.canSubmit = true;
            } else {
                this.canSubmit = false;
                this.cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_input_correct_email_format");
            }
        } else if (inputType.equals(InputType.phone)) {
            if (Utils.isValidPhone((String) currentValue)) {
                this.canSubmit = true;
            } else {
                this.canSubmit = false;
                this.cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_input_correct_phone_format");
            }
        } else if (inputType.equals(InputType.landline)) {
            if (Utils.isValidLandLine((String) currentValue)) {
                this.canSubmit = true;
            } else {
                this.canSubmit = false;
                this.cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_input_correct_landline_format");
            }
        } else if (inputType.equals(InputType.phoneOrLandline)) {
            // Accepted when either validator matches; the phone check runs first.
            if (Utils.isValidPhone((String) currentValue) || Utils.isValidLandLine((String) currentValue)) {
                this.canSubmit = true;
            } else {
                this.canSubmit = false;
                this.cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_input_correct_phone_or_landline_format");
            }
        } else this.canSubmit = true;
    }

    @Override
    public boolean isCanSubmit(Context context) {
        //默认是可以提交的
        this.canSubmit = true;
        this.cannotSubmitReason = "";
        if (isRequired) {//必填
            // toString() lets a non-String value be tested, and an empty string counts the same as
            // null. parseJSON stores "" rather than null when defaultValue is absent, so a fresh
            // required question fails here.
            if (currentValue == null|| TextUtils.isEmpty(currentValue.toString())) {
                //用户答案为空
                this.canSubmit = false;
                this.cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_answer_required");
            } else {
                //判断用户填写的是否满足规则
                contentAdjudication(context);
            }
        } else {
            // A blank optional answer is accepted without checks, but any text that is entered
            // must still meet the rules.
            if (currentValue == null || TextUtils.isEmpty(currentValue.toString())) {
                //用户没有填写内容
                this.canSubmit = true;
            } else {
                //判断用户填写的是否满足规则
                contentAdjudication(context);
            }
        }
        return this.canSubmit;
    }

    @Override
    public JSONObject buildJSONByBean(QuestionnaireCommonBean questionnaireBean) {
        // Serializes the argument, not this, and the cast expects a FillBlankQuestionBean.
        return questionnaireBean2JSONStr((FillBlankQuestionBean) questionnaireBean);
    }

    private JSONObject questionnaireBean2JSONStr(FillBlankQuestionBean questionBean) {
        //填空题
        JSONObject mJson = QuestionnaireCommonBean.questionnaireBean2JSONStr(questionBean);
        try {
            mJson.put("inputType", questionBean.inputType);
            // When currentValue is null the key is left out, and parseJSON later reads it back as
            // "".
            if (questionBean.currentValue != null) {
                mJson.put("defaultValue", questionBean.currentValue);
            }
            mJson.put("minTextLength", questionBean.minTextLength);
            mJson.put("maxTextLength", questionBean.maxTextLength);
            // org.json's put removes the key when the value is null, so an unset number bound is
            // left out of the object.
            mJson.put("minNum", questionBean.minNum);
            mJson.put("maxNum", questionBean.maxNum);
            mJson.put("minDate", questionBean.minDate);
            mJson.put("maxDate", questionBean.maxDate);
            mJson.put("precision", questionBean.precision);
        } catch (Exception e) {
            // A failed put is logged, and the object filled so far is still returned.
            ErrorUtils.printExceptionInfo(e);
        }
        return mJson;
    }


    public static FillBlankQuestionBean parseJSON(JSONObject mJson) {
        if (mJson == null) {
            return null;
        }
        try {
            FillBlankQuestionBean bean = new FillBlankQuestionBean();
            parseCommonJSON(mJson, bean);
            // getString throws when inputType is missing; the catch turns that into a null result,
            // so a returned bean always has a non-null inputType.
            bean.inputType = mJson.getString("inputType");
            bean.currentValue = mJson.optString("defaultValue");
            bean.minTextLength = mJson.optInt("minTextLength");
            bean.maxTextLength = mJson.optInt("maxTextLength");
            // opt keeps the JSON value's boxed type, which contentAdjudication tests with
            // instanceof; an absent key gives null and disables that bound.
            bean.minNum = mJson.opt("minNum");
            bean.maxNum = mJson.opt("maxNum");
            bean.minDate = mJson.optLong("minDate");
            bean.maxDate = mJson.optLong("maxDate");
            bean.precision = mJson.optInt("precision");
            return bean;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }
    }

}
