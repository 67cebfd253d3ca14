/*
 * Single-choice question bean: it extends the shared question fields with options, each possibly
 * carrying a fill-in form, images and relations to other questions, plus randomisation, layout,
 * variable-quote and grouping settings. parseJSON builds the bean by running parseCommonJSON,
 * reading "defaultValue" as the selected option id, then handing each nested object to the
 * matching nested class's parseJSON. buildJSONByBean reverses this for upload, starting from the
 * base serialiser and adding each nested part through its bean2JSON. isCanSubmit checks the answer
 * against the required flag and the options' hidden state, then uses handleOptionForm to check a
 * required form attached to the chosen option.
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

/**
 * 单选bean
 */

public class RadioQuestionBean extends QuestionnaireCommonBean {

    /**
     * Filled by parseJSON in JSON order; handleOptionForm looks up the chosen option here by its
     * id.
     */
    public List<Options> options;

    /**
     * This and the following settings objects are null when their key is absent from the parsed
     * JSON; serialising a null one yields an empty JSON object, since its bean2JSON catches the
     * resulting NullPointerException.
     */
    public OptionsRandom optionsRandom;
    public OptionsLayout optionsLayout;
    public OptionQuote optionQuote;

    /**
     * Parsed from "optionGroups"; set to a list by parseJSON and must be non-null for
     * serialisation.
     */
    public List<OptionGroup> optionGroups;
    public OptionGroupsSetting optionGroupsSetting;

    /**
     * One choice of the question, carrying optional images, a fill-in form and relations to other
     * questions' answers.
     */
    public static class Options {
        public String label; //选项名称
        public String value;
        public String id;
        public boolean isHidden;  //选项是否隐藏
        public String optionDescription;//选项描述
        /**
         * Image URLs; parsing reads them from the "url" array inside an "optionImage" object,
         * while bean2JSON writes them as a plain array under "optionImage".
         */
        public List<String> optionImages;
        public OptionForm optionForm; //表单选项关联
        public List<OptionRelation> optionRelations;
        public String optionRelationsType; //与其他题目的多次关联计算方式


        /**
         * Neither read from nor written to JSON, so it starts false; like isHidden, it makes
         * isCanSubmit treat the option as hidden.
         */
        public boolean isOptionRelationHidden;//选项是否因关联被隐藏

        public static class OptionForm {
            public String type; //选项带的表单类型 input/select
            public boolean isRequired; //表单是否必填
            public String placeholder; //placeholder

            /**
             * Carries the form's "defaultValue" in both directions; handleOptionForm treats an
             * empty value as unanswered when the form is required.
             */
            public String currentValue; //表单输入框的值

            public List<Option> option;

            public static class Option {
                public String label;
                public String value;
                public String id;
            }

            /**
             * Writes type, required, placeholder and defaultValue only; the sub-option list is not
             * written. A null form yields an empty object.
             */
            public static JSONObject bean2JSON(OptionForm form) {
                JSONObject jsonObject = new JSONObject();
                if (form == null) {
                    return jsonObject;
                }

                try {
                    jsonObject.put("type", form.type);
                    jsonObject.put("required", form.isRequired);
                    jsonObject.put("placeholder", form.placeholder);
                    jsonObject.put("defaultValue", form.currentValue);
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }

                return jsonObject;
            }

            /**
             * Returns null for a null argument or a caught exception; otherwise a form whose
             * option list is non-null, possibly empty.
             */
            public static OptionForm parseJSON(JSONObject jsonObject) {
                if (jsonObject == null) {
                    return null;
                }

                try {
                    OptionForm optionForm = new OptionForm();
                    optionForm.type = jsonObject.optString("type");
                    optionForm.isRequired = jsonObject.optBoolean("required");
                    optionForm.placeholder = jsonObject.optString("placeholder");

                    // Entries that are not JSON objects are skipped; the list is still created
                    // when "option" is absent.
                    List<Option> option = new ArrayList<>();
                    JSONArray optionArr = jsonObject.optJSONArray("option");
                    if (optionArr != null && optionArr.length() > 0) {
                        for (int i = 0; i < optionArr.length(); i++) {
                            JSONObject optionJSONObj = optionArr.optJSONObject(i);
                            if (optionJSONObj != null) {
                                Option subOption = new Option();
                                subOption.label = optionJSONObj.optString("label");
                                subOption.value = optionJSONObj.optString("value");
                                subOption.id = optionJSONObj.optString("id");

                                option.add(subOption);
                            }
                        }
                    }
                    optionForm.option = option;
                    optionForm.currentValue = jsonObject.optString("defaultValue");
                    return optionForm;
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }

                // Reached only after a caught exception; Options.parseJSON then stores a null
                // optionForm.
                return null;
            }
        }

        public static class OptionRelation{
            public String relationTopicId; //关联问题id
            public String relationRowId; //关联行id
            /**
             * Trimmed on parse and left null when the JSON array is missing or empty; null is
             * written back as an empty array.
             */
            public String[] relationValues;
            public String relationType;

            /**
             * relationRowId is neither written here nor read by parseJSON, so it does not survive
             * a round trip.
             */
            public static JSONObject bean2JSON(OptionRelation optionRelation) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("relationTopicId", optionRelation.relationTopicId);
                    JSONArray relationValueJSONArr = new JSONArray();
                    if (optionRelation.relationValues != null) {
                        for (String relationValue : optionRelation.relationValues) {
                            relationValueJSONArr.put(relationValue);
                        }
                    }
                    jsonObject.put("relationValues", relationValueJSONArr);
                    jsonObject.put("relationType", optionRelation.relationType);
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }


                return jsonObject;
            }

            /**
             * Same value handling as QuestionRelations.parseJSON but without the row id; returns
             * null on a null argument or caught exception, and Options.parseJSON then drops the
             * relation.
             */
            public static OptionRelation parseJSON(JSONObject jsonObject) {
                if (jsonObject == null) {
                    return null;
                }

                try {
                    OptionRelation optionRelation = new OptionRelation();
                    optionRelation.relationTopicId = jsonObject.optString("relationTopicId");
                    JSONArray relationValues = jsonObject.optJSONArray("relationValues");
                    if (relationValues != null && relationValues.length() > 0) {
                        optionRelation.relationValues = new String[relationValues.length()];
                        for (int i = 0; i < relationValues.length(); i++) {
                            optionRelation.relationValues[i] = relationValues.getString(i).trim();
                        }
                    }
                    optionRelation.relationType = jsonObject.optString("relationType");
                    return optionRelation;
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }


                return null;
            }
        }

        /**
         * Serialises one option for upload. optionForm is written only when present, but
         * optionRelations must be non-null: otherwise the loop throws, the catch logs it, and the
         * object is returned without "optionRelations" and "optionRelationsType".
         */
        public static JSONObject bean2JSON(Options options) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("label", options.label);
                jsonObject.put("value", options.value);
                jsonObject.put("id", options.id);
                jsonObject.put("hidden", options.isHidden);
                jsonObject.put("optionDescription", options.optionDescription);

                JSONArray optionImages = new JSONArray();

                if (options.optionImages != null) {
                    for (String image : options.optionImages) {
                        optionImages.put(image);
                    }
                }

                jsonObject.put("optionImage", optionImages);

                if (options.optionForm != null) {
                    JSONObject optionFormJSONObj = OptionForm.bean2JSON(options.optionForm);
                    jsonObject.put("optionForm", optionFormJSONObj);
                }

                JSONArray optionRelations = new JSONArray();
                for (OptionRelation optionRelation : options.optionRelations) {
                    JSONObject optionRelationJSONObj = OptionRelation.bean2JSON(optionRelation);
                    optionRelations.put(optionRelationJSONObj);
                }
                jsonObject.put("optionRelations", optionRelations);

                jsonObject.put("optionRelationsType", options.optionRelationsType);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }

            return jsonObject;
        }

        /**
         * Fills the given option in place instead of returning one, so the caller adds the
         * instance even if parsing stops midway. Label and description pass through htmlDealWith;
         * value and id are kept as received.
         */
        public static void parseJSON(JSONObject jsonObject, Options option) {
            if (jsonObject == null) {
                return;
            }

            try {
                option.label = htmlDealWith(jsonObject.optString("label"));
                option.value = jsonObject.optString("value");
                option.id = jsonObject.optString("id");
                option.isHidden = jsonObject.optBoolean("hidden");
                option.optionDescription = htmlDealWith(jsonObject.optString("optionDescription"));


                List<String> optionImages = new ArrayList<>();
                // If an image URL cannot be read, the catch skips every remaining step, leaving
                // optionImages, optionForm and optionRelations null.
                JSONObject optionImageJSONObj = jsonObject.optJSONObject("optionImage");
                if (optionImageJSONObj != null) {
                    JSONArray urlArr = optionImageJSONObj.optJSONArray("url");
                    if (urlArr != null) {
                        for (int j = 0; j < urlArr.length(); j++) {
                            optionImages.add(urlArr.getString(j));
                        }
                    }
                }

                option.optionImages = optionImages;

                // Null when "optionForm" is missing or fails to parse; handleOptionForm treats a
                // null form like an optional one.
                option.optionForm = OptionForm.parseJSON(jsonObject.optJSONObject("optionForm"));

                // Relations that are not objects or fail to parse are dropped; once this point is
                // reached the list itself is assigned, possibly empty.
                List<OptionRelation> optionRelations = new ArrayList<>();
                JSONArray optionRelationArr = jsonObject.optJSONArray("optionRelations");
                if (optionRelationArr!= null && optionRelationArr.length() > 0) {
                    for (int i = 0; i < optionRelationArr.length(); i++) {
                        JSONObject optionRelation = optionRelationArr.optJSONObject(i);
                        if (optionRelation != null) {
                            OptionRelation optionRelationObj = OptionRelation.parseJSON(optionRelation);

                            if (optionRelationObj != null) {
                                optionRelations.add(optionRelationObj);
                            }
                        }
                    }
                }

                option.optionRelations = optionRelations;
                option.optionRelationsType = jsonObject.optString("optionRelationsType");
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
        }
    }

    public static class OptionsRandom {
        /**
         * Randomisation mode; randomIds lists the option ids for partial mode and is null when the
         * JSON array is missing or empty.
         */
        public String type; //none不随机 partial局部随机 all全部随机
        public String[] randomIds; //局部随机选项ID

        /**
         * A null argument throws inside the try and yields an empty JSON object; the same holds
         * for the other settings' bean2JSON methods below.
         */
        public static JSONObject bean2JSON(OptionsRandom optionsRandom) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("type", optionsRandom.type);
                JSONArray randomIdsJSONArr = new JSONArray();
                if (optionsRandom.randomIds != null) {
                    for (String randomId : optionsRandom.randomIds) {
                        randomIdsJSONArr.put(randomId);
                    }
                }
                jsonObject.put("randomIds", randomIdsJSONArr);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }

            return jsonObject;
        }

        /**
         * Null for a missing "optionsRandom" object; randomIds entries are trimmed before storing.
         */
        public static OptionsRandom parseJSON(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            try {
                OptionsRandom optionsRandom = new OptionsRandom();
                optionsRandom.type = jsonObject.optString("type");

                JSONArray randomIdsArr = jsonObject.optJSONArray("randomIds");
                if (randomIdsArr != null && randomIdsArr.length() > 0) {
                    optionsRandom.randomIds = new String[randomIdsArr.length()];
                    for (int j = 0; j < randomIdsArr.length(); j++) {
                        optionsRandom.randomIds[j] = randomIdsArr.getString(j).trim();
                    }
                }


                return optionsRandom;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }

            return null;
        }
    }

    public static class OptionQuote {
        public boolean isEnabled; //是否启用变量引用 默认false
        public String[] quoteTopicIds; //变量引用的ID列表

        public static JSONObject bean2JSON(OptionQuote optionQuote) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("isEnabled", optionQuote.isEnabled);
                JSONArray quoteTopicIdsJSONArr = new JSONArray();
                if (optionQuote.quoteTopicIds != null) {
                    for (String quoteTopicId : optionQuote.quoteTopicIds) {
                        quoteTopicIdsJSONArr.put(quoteTopicId);
                    }

                }
                jsonObject.put("quoteTopicIds", quoteTopicIdsJSONArr);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return jsonObject;
        }

        public static OptionQuote parseJSON(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            try {
                OptionQuote optionQuote = new OptionQuote();
                // A missing "isEnabled" key leaves isEnabled false, the stated default.
                optionQuote.isEnabled = jsonObject.optBoolean("isEnabled", false);
                JSONArray quoteTopicIdsArr = jsonObject.optJSONArray("quoteTopicIds");
                if (quoteTopicIdsArr != null && quoteTopicIdsArr.length() > 0) {
                    optionQuote.quoteTopicIds = new String[quoteTopicIdsArr.length()];
                    for (int i = 0; i < quoteTopicIdsArr.length(); i++) {
                        optionQuote.quoteTopicIds[i] = quoteTopicIdsArr.getString(i).trim();
                    }
                }
                return optionQuote;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return null;
        }
    }

    public static class OptionsLayout {
        public String direction; //horizontal水平 vertical垂直
        public int horizontalNum; //一行几个选项

        public static JSONObject bean2JSON(OptionsLayout optionsLayout) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("direction", optionsLayout.direction);
                jsonObject.put("horizontalNum", optionsLayout.horizontalNum);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }

            return jsonObject;
        }

        public static OptionsLayout parseJSON(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            try {
                OptionsLayout optionsLayout = new OptionsLayout();
                optionsLayout.direction = jsonObject.optString("direction");
                // optInt yields 0 for a missing or non-numeric value, so an absent count is stored
                // as 0.
                optionsLayout.horizontalNum = jsonObject.optInt("horizontalNum");

                return optionsLayout;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }


            return null;
        }
    }


    public static class OptionsLayoutDirection {
        public static String horizontal = "horizontal"; //水平
        public static String vertical = "vertical"; //垂直
    }

    public static class OptionFormType {
        public static String input = "input"; //选项带表单
        public static String select = "select"; //选项带选择
    }

    public static class OptionsRandomType {
        public static String none = "none"; //不随机
        public static String partial = "partial"; //局部随机
        public static String all = "all"; //全部随机
    }

    public static class OptionGroup {
        public String name; //分组名称
        public String[] optionIds; //选项id组
        /**
         * Not filled by parseJSON nor written by bean2JSON; only optionIds are carried in the
         * JSON.
         */
        public List<Options> options; //选项列表

        public boolean isRandom; //本组是否随机

        public static JSONObject bean2JSON(OptionGroup optionGroup) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("name", optionGroup.name);
                JSONArray ids = new JSONArray();
                if (optionGroup.optionIds != null) {
                    for (String optionId : optionGroup.optionIds) {
                        ids.put(optionId);
                    }
                }
                jsonObject.put("optionIds", ids);
                jsonObject.put("isRandom", optionGroup.isRandom);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }

            return jsonObject;
        }

        /**
         * optionIds entries are trimmed and left null when the array is missing or empty; isRandom
         * defaults to false.
         */
        public static OptionGroup parseJSON(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            try {
                OptionGroup optionGroup = new OptionGroup();
                optionGroup.name = jsonObject.optString("name");
                JSONArray optionIdsArr = jsonObject.optJSONArray("optionIds");
                if (optionIdsArr != null && optionIdsArr.length() > 0) {
                    optionGroup.optionIds = new String[optionIdsArr.length()];

                    for (int j = 0; j < optionIdsArr.length(); j++) {
                        optionGroup.optionIds[j] = optionIdsArr.getString(j).trim();
                    }
                }
                optionGroup.isRandom = jsonObject.optBoolean("isRandom");
                return optionGroup;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            return null;
        }
    }

    /**
     * All four flags default to false when their keys are missing.
     */
    public static class OptionGroupsSetting {
        public boolean isRandom; //是否随机
        public boolean groupMutex; //组间是否互斥
        public boolean withinGroupMutex; //组内是否互斥
        public boolean showGroupName; //是否显示分组名称

        public static JSONObject bean2JSON(OptionGroupsSetting optionGroupsSetting) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("isRandom", optionGroupsSetting.isRandom);
                jsonObject.put("groupMutex", optionGroupsSetting.groupMutex);
                jsonObject.put("withinGroupMutex", optionGroupsSetting.withinGroupMutex);
                jsonObject.put("showGroupName", optionGroupsSetting.showGroupName);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }

            return jsonObject;
        }

        public static OptionGroupsSetting parseJSON(JSONObject jsonObject) {

            if (jsonObject == null) {
                return null;
            }

            try {
                OptionGroupsSetting optionGroupsSetting = new OptionGroupsSetting();
                optionGroupsSetting.isRandom = jsonObject.optBoolean("isRandom");
                optionGroupsSetting.groupMutex = jsonObject.optBoolean("groupMutex");
                optionGroupsSetting.withinGroupMutex = jsonObject.optBoolean("withinGroupMutex");
                optionGroupsSetting.showGroupName = jsonObject.optBoolean("showGroupName");

                return optionGroupsSetting;
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }



            return null;
        }
    }

    /**
     * Sets canSubmit from the chosen option's form: it finds the option whose id equals
     * currentValue, and only a required form with an empty value blocks submission, with the
     * fill-option-blank reason. Example: currentValue "o2" where option o2 has a required input
     * form whose currentValue is "" gives false; with "x" entered it gives true. No match, no form
     * or an optional form gives true.
     */
    private void handleOptionForm(Context context) {
        // This branch does not return; the loop below then finds no match, since equals(null) is
        // false, and the method reaches the same true result.
        if (currentValue == null) {
            canSubmit = true;
        }

        Options currentOption = null;
        for (Options option : options) {
            // Matched against id, not value; when ids repeat, the first match wins.
            if (option.id.equals(currentValue)) {
                currentOption = option;
                break;
            }
        }

        if (currentOption == null) {
            canSubmit = true;
        } else {
            if (currentOption.optionForm != null
                    && currentOption.optionForm.isRequired) {
                if (TextUtils.isEmpty(currentOption.optionForm.currentValue)) {
                    canSubmit = false;
                    cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_fill_option_blank");
                } else {
                    canSubmit = true;
                }
            } else {
                canSubmit = true;
            }
        }
    }

    /**
     * Returns, and stores in canSubmit, whether the answer may be submitted, setting
     * cannotSubmitReason from string resources when it may not.
     */
    @Override
    public boolean isCanSubmit(Context context) {
        // Reset on every call so a reason left by an earlier failed check does not persist.
        canSubmit = true;
        cannotSubmitReason = "";

        // With a null or empty option list the question passes regardless of isRequired.
        if (options != null && options.size() > 0) {

            // allHide stays true only when every non-null option is hidden by its own flag or by
            // relation; null entries never count as visible. Example: option A with isHidden and
            // option B with isOptionRelationHidden gives true, so a required question with no
            // visible choice still passes.
            boolean allHide = true;
            for (Options option : options) {
                if (option != null && allHide && !(option.isHidden || option.isOptionRelationHidden)) {
                    allHide = false;
                }
            }

            //题目的所有选项都是隐藏的，不用校验必填
            if (allHide) {
                canSubmit = true;
            } else {
                if (isRequired) {
                    // currentValue must be null or a String, or the cast throws; isEmpty treats
                    // null and "" alike, so the "" that parseJSON stores for a missing default
                    // counts as unanswered.
                    if (TextUtils.isEmpty((String) currentValue)) {
                        canSubmit = false;
                        cannotSubmitReason = ResourceUtil.getString(context, "t4f_aics_questionnaire_error_answer_required");
                    } else {
                        // The answer is present, so only a required form attached to the chosen
                        // option can still block submission.
                        handleOptionForm(context);
                    }
                } else {
                    // Optional questions still run the form check, so choosing an option whose
                    // required form is empty blocks submission.
                    handleOptionForm(context);
                }
            }
        }

        return canSubmit;
    }

    @Override
    public JSONObject buildJSONByBean(QuestionnaireCommonBean bean) {
        // Casts the argument, not this, to RadioQuestionBean and serialises it; passing another
        // bean type throws ClassCastException.
        return questionnaireBean2JSONStr((RadioQuestionBean) bean);
    }

    /**
     * 为上传准备数据
     */
    private JSONObject questionnaireBean2JSONStr(RadioQuestionBean radioQuestion) {
        // Starts from the shared keys, then adds the radio-specific ones in one try, so a failure
        // keeps only the keys added before it.
        JSONObject jsonObject = QuestionnaireCommonBean.questionnaireBean2JSONStr(radioQuestion);
        try {

            // defaultValue is written only for a non-empty answer, so an unanswered question has
            // no such key in the output.
            if (radioQuestion.currentValue != null
                   && !TextUtils.isEmpty((String) radioQuestion.currentValue)) {
                jsonObject.put("defaultValue", radioQuestion.currentValue);
            }

            JSONArray options = new JSONArray();
            // options and optionGroups must be non-null here; a bean built by parseJSON has both
            // set to lists.
            for (Options option : radioQuestion.options) {
                JSONObject optionJSONObj = Options.bean2JSON(option);
                options.put(optionJSONObj);
            }

            jsonObject.put("options", options);

            JSONObject optionsRandomJSONObj = OptionsRandom.bean2JSON(radioQuestion.optionsRandom);
            jsonObject.put("optionsRandom", optionsRandomJSONObj);

            JSONObject optionsLayoutJSONObj = OptionsLayout.bean2JSON(radioQuestion.optionsLayout);
            jsonObject.put("optionsLayout",optionsLayoutJSONObj);

            // Written under "optionsQuote", the same key parseJSON reads, although the field is
            // named optionQuote.
            JSONObject optionQuoteJSONObj = OptionQuote.bean2JSON(radioQuestion.optionQuote);
            jsonObject.put("optionsQuote",optionQuoteJSONObj);

            JSONArray optionGroups = new JSONArray();
            for (OptionGroup optionGroup : radioQuestion.optionGroups) {
                JSONObject optionGroupJSONObj = OptionGroup.bean2JSON(optionGroup);
                optionGroups.put(optionGroupJSONObj);
            }
            jsonObject.put("optionGroups", optionGroups);

            JSONObject optionGroupsSettingJSONObj = OptionGroupsSetting.bean2JSON(radioQuestion.optionGroupsSetting);
            jsonObject.put("optionGroupsSetting", optionGroupsSettingJSONObj);

        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }

        return jsonObject;
    }


    /**
     * Returns null for a null argument or an exception caught here; nested parsers catch their own
     * errors, so a malformed nested part leaves a null or partial field instead of failing the
     * whole bean.
     */
    public static RadioQuestionBean parseJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            RadioQuestionBean radioQuestionBean = new RadioQuestionBean();

            // Runs first so type, id, titles and relations are set before the radio-specific
            // fields; its own errors are caught inside and do not stop this parse.
            parseCommonJSON(jsonObject, radioQuestionBean);

            //选项，选项中也有选项关联，选项关联也放到这里
            radioQuestionBean.currentValue = jsonObject.optString("defaultValue");

            List<Options> options = new ArrayList<>();
            JSONArray optionsArr = jsonObject.optJSONArray("options");
            if (optionsArr != null && optionsArr.length() > 0) {
                for (int k = 0; k < optionsArr.length(); k++) {
                    JSONObject option = optionsArr.optJSONObject(k);
                    if (option != null) {
                        Options optionObj = new Options();
                        // Options.parseJSON fills optionObj in place and reports no failure, so
                        // each object entry adds an option, even a partly filled one.
                        Options.parseJSON(option, optionObj);

                        options.add(optionObj);
                    }
                }
            }

            radioQuestionBean.options = options;
            // Each of these is null when its key is missing or not a JSON object.
            radioQuestionBean.optionsRandom = OptionsRandom.parseJSON(jsonObject.optJSONObject("optionsRandom"));
            radioQuestionBean.optionsLayout = OptionsLayout.parseJSON(jsonObject.optJSONObject("optionsLayout"));
            radioQuestionBean.optionQuote = OptionQuote.parseJSON(jsonObject.optJSONObject("optionsQuote"));

            List<OptionGroup> optionGroups = new ArrayList<>();
            JSONArray optionGroupsArr = jsonObject.optJSONArray("optionGroups");

            if (optionGroupsArr != null && optionGroupsArr.length() > 0) {
                for (int i = 0; i < optionGroupsArr.length(); i++) {
                    JSONObject optionGroupsJSONObj = optionGroupsArr.optJSONObject(i);
                    if (optionGroupsJSONObj != null) {
                        OptionGroup optionGroup = OptionGroup.parseJSON(optionGroupsJSONObj);
                        // Groups that fail to parse are dropped, unlike options, which are added
                        // even when partly filled.
                        if (optionGroup != null) {
                            optionGroups.add(optionGroup);
                        }
                    }
                }
            }
            radioQuestionBean.optionGroups = optionGroups ;

            radioQuestionBean.optionGroupsSetting = OptionGroupsSetting.parseJSON(jsonObject.optJSONObject("optionGroupsSetting"));
            return radioQuestionBean;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }


        return null;
    }

}
