package com.renrovan.aics.bean;

import android.content.Context;

import com.renrovan.aics.utils.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价表单配置：标题、星级、提交按钮，以及按分数区间给出的标签和输入框配置
 */
public class EvaluationSystemBean {
    private TitleConfig titleConfig = new TitleConfig();
    private StarConfig starConfig = new StarConfig();
    private SubmitConfig submitConfig = new SubmitConfig();
    private final List<EvaluateContentConfigs> contentConfigs = new ArrayList<>();

    public TitleConfig getTitleConfig() {
        return titleConfig;
    }

    public StarConfig getStarConfig() {
        return starConfig;
    }

    public SubmitConfig getSubmitConfig() {
        return submitConfig;
    }

    /**
     * 分数所在区间的配置，没有时返回 null
     */
    public EvaluateContentConfigs getEvaluateContentConfigs(int score) {
        for (EvaluateContentConfigs configs : contentConfigs) {
            if (score >= configs.minScore && score <= configs.maxScore) {
                return configs;
            }
        }
        return null;
    }

    public static class TitleConfig {
        private String title = "";

        public String getTitle() {
            return title;
        }
    }

    public static class StarConfig {
        private int defaultStar;
        private boolean allowZeroStar;
        private String oneStarRemark = "";
        private String fiveStarRemark = "";

        public int getDefaultStar() {
            return defaultStar;
        }

        public boolean isAllowZeroStar() {
            return allowZeroStar;
        }

        public String getOneStarRemark() {
            return oneStarRemark;
        }

        public String getFiveStarRemark() {
            return fiveStarRemark;
        }
    }

    public static class SubmitConfig {
        private String submitBtnText = "";

        public String getSubmitBtnText() {
            return submitBtnText;
        }
    }

    public static class Tag {
        private final int tagId;
        private final String tagName;

        public Tag(int tagId, String tagName) {
            this.tagId = tagId;
            this.tagName = tagName;
        }

        public int getTagId() {
            return tagId;
        }

        public CharSequence getTagName() {
            return tagName;
        }
    }

    public static class EvaluateContentConfigs {
        private int minScore;
        private int maxScore;
        private boolean requiredTag;
        private boolean requiredInput;
        private int inputLimit;
        private String tagRemark = "";
        private boolean showTagRemark;
        private boolean showTags;
        private Tag[] tags = new Tag[0];
        private String inputPrompt = "";
        private boolean showInput;

        public boolean isRequiredTag() {
            return requiredTag;
        }

        public boolean isRequiredInput() {
            return requiredInput;
        }

        public int getInputLimit() {
            return inputLimit;
        }

        public CharSequence getTagRemark() {
            return tagRemark;
        }

        public boolean isShowTagRemark() {
            return showTagRemark;
        }

        public boolean isShowTags() {
            return showTags;
        }

        public Tag[] getTags() {
            return tags;
        }

        public CharSequence getInputPrompt() {
            return inputPrompt;
        }

        public boolean isShowInput() {
            return showInput;
        }
    }

    public static EvaluationSystemBean parseJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        EvaluationSystemBean bean = new EvaluationSystemBean();
        bean.titleConfig.title = json.optJSONObject("titleConfig") == null ? "" : json.optJSONObject("titleConfig").optString("title");
        JSONObject star = json.optJSONObject("starConfig");
        if (star != null) {
            bean.starConfig.defaultStar = star.optInt("defaultStar");
            bean.starConfig.allowZeroStar = star.optBoolean("allowZeroStar");
            bean.starConfig.oneStarRemark = star.optString("oneStarRemark");
            bean.starConfig.fiveStarRemark = star.optString("fiveStarRemark");
        }
        bean.submitConfig.submitBtnText = json.optJSONObject("submitConfig") == null ? "" : json.optJSONObject("submitConfig").optString("submitBtnText");
        JSONArray contents = json.optJSONArray("evaluateContentConfigs");
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject item = contents.optJSONObject(i);
            EvaluateContentConfigs configs = new EvaluateContentConfigs();
            configs.minScore = item.optInt("minScore");
            configs.maxScore = item.optInt("maxScore");
            configs.requiredTag = item.optBoolean("requiredTag");
            configs.requiredInput = item.optBoolean("requiredInput");
            configs.inputLimit = item.optInt("inputLimit");
            configs.tagRemark = item.optString("tagRemark");
            configs.showTagRemark = item.optBoolean("showTagRemark");
            configs.showTags = item.optBoolean("showTags");
            configs.inputPrompt = item.optString("inputPrompt");
            configs.showInput = item.optBoolean("showInput");
            JSONArray tags = item.optJSONArray("tags");
            configs.tags = new Tag[tags == null ? 0 : tags.length()];
            for (int t = 0; t < configs.tags.length; t++) {
                configs.tags[t] = new Tag(tags.optJSONObject(t).optInt("tagId"), tags.optJSONObject(t).optString("tagName"));
            }
            bean.contentConfigs.add(configs);
        }
        return bean;
    }

    /**
     * 服务端未下发配置时的默认星级评价：1~5 星，默认 5 星；低分和高分各有一组标签
     */
    public static EvaluationSystemBean defaultEvaluationSystem(Context context) {
        EvaluationSystemBean bean = new EvaluationSystemBean();
        bean.titleConfig.title = ResourceUtil.getString(context, "tgs_aics_evaluate_default_title");
        bean.starConfig.defaultStar = 5;
        bean.starConfig.oneStarRemark = ResourceUtil.getString(context, "tgs_aics_evaluate_default_worst");
        bean.starConfig.fiveStarRemark = ResourceUtil.getString(context, "tgs_aics_evaluate_default_best");
        bean.submitConfig.submitBtnText = ResourceUtil.getString(context, "tgs_aics_evaluate_default_submit");
        bean.contentConfigs.add(defaultContent(context, 0, 3, 1, "tgs_aics_evaluate_default_tag_slow", "tgs_aics_evaluate_default_tag_unsolved"));
        bean.contentConfigs.add(defaultContent(context, 4, 10, 3, "tgs_aics_evaluate_default_tag_fast", "tgs_aics_evaluate_default_tag_solved"));
        return bean;
    }

    private static EvaluateContentConfigs defaultContent(Context context, int min, int max, int firstTagId, String... tagNames) {
        EvaluateContentConfigs configs = new EvaluateContentConfigs();
        configs.minScore = min;
        configs.maxScore = max;
        configs.inputLimit = 200;
        configs.tagRemark = ResourceUtil.getString(context, "tgs_aics_evaluate_default_tag_remark");
        configs.showTagRemark = true;
        configs.showTags = true;
        configs.showInput = true;
        configs.inputPrompt = ResourceUtil.getString(context, "tgs_aics_evaluate_default_input_prompt");
        configs.tags = new Tag[tagNames.length];
        for (int i = 0; i < tagNames.length; i++) {
            configs.tags[i] = new Tag(firstTagId + i, ResourceUtil.getString(context, tagNames[i]));
        }
        return configs;
    }
}
