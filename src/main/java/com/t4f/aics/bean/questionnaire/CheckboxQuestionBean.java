/*
 * Models a multiple-choice question whose currentValue is a List<String> of selected option ids.
 * isCanSubmit resets canSubmit and cannotSubmitReason, then passes when there are no options or
 * every option is hidden. Otherwise it checks the required rule, then handleOptionForm checks the
 * fill-in text of selected options, and selectedValueSizeLimit checks the min/max selection count.
 * parseJSON builds the bean from the same keys that buildJSONByBean writes, so a selection saved
 * under "defaultValues" comes back as currentValue. Layout, random order, quote and group settings
 * reuse the nested types of RadioQuestionBean.
 */
package com.t4f.aics.bean.questionnaire;

import android.content.Context;
import android.text.TextUtils;

import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckboxQuestionBean extends QuestionnaireCommonBean{

    /**
     * Options in display order; handleOptionForm walks this order, not the order of ids in
     * currentValue.
     */
    public List<CheckBoxOptions> options;
    public RadioQuestionBean.OptionsRandom optionsRandom;
    public RadioQuestionBean.OptionsLayout optionsLayout;
    public OptionsCheckedLimit optionsCheckedLimit;
    public List<CheckboxOptionGroup> optionGroups;
    public RadioQuestionBean.OptionGroupsSetting optionGroupsSetting;
    public RadioQuestionBean.OptionQuote optionQuote;

	/* 判断选中的选项个数是否满足最少/最多选择限制
	 * @param ctx context
	 */
	private void selectedValueSizeLimit(Context ctx) {
		// Requires currentValue to be a List<String>. Without optionsCheckedLimit there is no limit.
		int selectedSize = ((List<String>)this.currentValue).size();

		// A bound of 0 means no bound. For example, with min 2, max 3 and one id selected, the
		// first branch fails and passes 2 into the min-select message; four selected fails the max
		// branch with 3.
		if(this.optionsCheckedLimit!=null && this.optionsCheckedLimit.min>0 && this.optionsCheckedLimit.min>selectedSize){
			this.canSubmit = false;
			this.cannotSubmitReason = String.format(ResourceUtil.getString(ctx,"t4f_aics_questionnaire_error_min_select_options"), this.optionsCheckedLimit.min);
		}else if(this.optionsCheckedLimit!=null && this.optionsCheckedLimit.max>0 && selectedSize > this.optionsCheckedLimit.max){
			this.canSubmit = false;
			this.cannotSubmitReason = String.format(ResourceUtil.getString(ctx,"t4f_aics_questionnaire_error_max_select_options"), this.optionsCheckedLimit.max);
		}else{//成功 
			this.canSubmit = true;
		}
	}
	// 有选中填空选项则判断必填项是否填写
	private void handleOptionForm(Context ctx){
		// Collects the options whose id is in currentValue. Ids in currentValue that match no
		// option are ignored here but still count toward the size limit.
		List<CheckBoxOptions> optionsSelected = new ArrayList<CheckBoxOptions>();
		for(CheckBoxOptions itemOP: this.options){
			if(((List<String>)this.currentValue).contains(itemOP.id)){
				optionsSelected.add(itemOP);
			}
		}
		if(optionsSelected.size()>0){
			// Each selected option either returns early with the fill-blank message or reruns the
			// size check. So if any selected option has a required, empty form the result is that
			// failure; otherwise the result is the size check's.
			for(CheckBoxOptions itemOP: optionsSelected){
				if(itemOP.optionForm!=null && itemOP.optionForm.isRequired){
					if(TextUtils.isEmpty(itemOP.optionForm.currentValue)){
						this.canSubmit = false;
						this.cannotSubmitReason = ResourceUtil.getString(ctx,"t4f_aics_questionnaire_error_fill_option_blank");
						return;
					}else{
						this.selectedValueSizeLimit(ctx);
					}
				}else{
					this.selectedValueSizeLimit(ctx);
				}
			}
		}else{
			this.selectedValueSizeLimit(ctx);
		}
	}
	@Override
	public boolean isCanSubmit(Context ctx) {

		boolean isOPAllHidden=true;//option is all hidden 
		// Resets the result so a failure from an earlier call does not carry over.
		this.canSubmit = true;this.cannotSubmitReason = "";

		if(this.options!=null &&this.options.size()>0){
			for(CheckBoxOptions itemOP: this.options){
				// Null entries are skipped, so a list of only nulls counts as all hidden.
				if(itemOP==null){
					continue;
				}
				// An option counts as hidden if it is hidden directly or through an option
				// relation.
				if(isOPAllHidden && !itemOP.isHidden && !itemOP.isOptionRelationHidden){
					isOPAllHidden = false;//not all hidden
				}
			}
			// With every option hidden the question passes even if it is required, because nothing
			// could be selected.
			if(isOPAllHidden){
				this.canSubmit = true;
				return this.canSubmit;
			}
			if(this.isRequired){//必填
				// Requires currentValue to hold a List<String>. An empty list fails here with the
				// answer-required message before any option or limit check.
				if(((List<String>)this.currentValue).size()<=0){
					this.canSubmit = false;this.cannotSubmitReason = ResourceUtil.getString(ctx,"t4f_aics_questionnaire_error_answer_required");
				}else{
					this.handleOptionForm(ctx);
				}
			}else{//非必填
				// Optional questions still go through the size limit, so an optional question with
				// min 1 and nothing selected fails with the min-select message.
				this.handleOptionForm(ctx);	
			}
		}else{
			this.canSubmit = true;
		}

		
		return this.canSubmit;
	}
	
	
	
	@Override
	public JSONObject buildJSONByBean(QuestionnaireCommonBean bean) {
		return questionnaireBean2JSONStr((CheckboxQuestionBean)bean);
	}

	private JSONObject questionnaireBean2JSONStr(CheckboxQuestionBean _bean) {
       JSONObject json = QuestionnaireCommonBean.questionnaireBean2JSONStr(_bean);
        try{
            // The current selection is written under "defaultValues", the key parseJSON reads it
            // from.
            if(_bean.currentValue!=null){
                JSONArray defaultValues = new JSONArray();
                for(String itemVal : ((List<String>)_bean.currentValue)){
                    defaultValues.put(itemVal);
                }
                json.put("defaultValues", defaultValues);
            }
            JSONArray optionsArr = new JSONArray();
            for (CheckBoxOptions option: _bean.options) {
                optionsArr.put(CheckBoxOptions.bean2JSON(option));
            }
            json.put("options",optionsArr);

            json.put("optionsRandom", RadioQuestionBean.OptionsRandom.bean2JSON(_bean.optionsRandom));
            json.put("optionsLayout", RadioQuestionBean.OptionsLayout.bean2JSON(_bean.optionsLayout));
            json.put("optionsCheckedLimit", OptionsCheckedLimit.bean2JSON(_bean.optionsCheckedLimit));
            // The field optionQuote is stored under the key "optionsQuote", which parseJSON also
            // uses.
            json.put("optionsQuote", RadioQuestionBean.OptionQuote.bean2JSON(_bean.optionQuote));

            JSONArray optionGroupsArr = new JSONArray();
            for (CheckboxOptionGroup optionGroup: _bean.optionGroups) {
            	optionGroupsArr.put(CheckboxOptionGroup.bean2JSON(optionGroup));
            }
            json.put("optionGroups",optionGroupsArr);

            json.put("optionGroupsSetting", RadioQuestionBean.OptionGroupsSetting.bean2JSON(_bean.optionGroupsSetting));
        }catch(Exception e){
            // On an exception the JSON is returned with only the keys put before the failure.
            ErrorUtils.printExceptionInfo(e);
        }

        return json;
    }
    /**
     * Returns null for null input or when any step throws. Missing "options" or "optionGroups"
     * arrays give empty lists, never null.
     */
    public static CheckboxQuestionBean parseJSON(JSONObject json){

        if(json==null){
            return null;
        }
        try{
            CheckboxQuestionBean bean = new CheckboxQuestionBean();
            
            parseCommonJSON(json , bean);

            JSONArray defaultValues = json.optJSONArray("defaultValues");

            // Without "defaultValues" currentValue is left as parseCommonJSON set it.
            if(defaultValues!=null){
                List<String> cValues = new ArrayList<String>();
                for(int i=0;i<defaultValues.length();i++){
                    cValues.add(defaultValues.optString(i));
                }
                bean.currentValue = cValues;
            }
            
            List<CheckBoxOptions> myBeanOptions = new ArrayList<CheckBoxOptions>();
            JSONArray options = json.optJSONArray("options");
            if(options!=null && options.length()>0){
                for (int i=0;i< options.length();i++){
                    // Entries that are not objects, or that fail to parse, are dropped, so the
                    // list can be shorter than the JSON array.
                    JSONObject item = options.optJSONObject(i);
                    if(item!=null){
                        CheckBoxOptions myOption = CheckBoxOptions.parseJSON(item);
                        if(myOption!=null){
                            myBeanOptions.add(myOption);
                        }
                    }
                }
            }
            bean.options = myBeanOptions;

            bean.optionsRandom = RadioQuestionBean.OptionsRandom.parseJSON(json.optJSONObject("optionsRandom"));

            bean.optionsLayout = RadioQuestionBean.OptionsLayout.parseJSON(json.optJSONObject("optionsLayout"));

            // A missing "optionsCheckedLimit" object gives a null limit, which
            // selectedValueSizeLimit treats as no limit.
            bean.optionsCheckedLimit = OptionsCheckedLimit.parseJSON(json.optJSONObject("optionsCheckedLimit"));

            bean.optionQuote = RadioQuestionBean.OptionQuote.parseJSON(json.optJSONObject("optionsQuote"));
            
            List<CheckboxOptionGroup> myBeanOptionGroups = new ArrayList<CheckboxOptionGroup>();
            JSONArray optionGroups = json.optJSONArray("optionGroups");
            if(optionGroups!=null && optionGroups.length()>0){
                for (int i=0;i<optionGroups.length();i++){
                    JSONObject item = optionGroups.optJSONObject(i);
                    if(item!=null){
                        CheckboxOptionGroup myOptionGroup = CheckboxOptionGroup.parseJSON(item);
                        if(myOptionGroup!=null){
                            myBeanOptionGroups.add(myOptionGroup);
                        }
                    }
                }
            }
            bean.optionGroups = myBeanOptionGroups;

            bean.optionGroupsSetting = RadioQuestionBean.OptionGroupsSetting.parseJSON(json.optJSONObject("optionGroupsSetting"));

            return bean;
        }catch(Exception e){
            ErrorUtils.printExceptionInfo(e);
        }

        return null;
    }
    public static class CheckboxOptionGroup{
    	public String name;
    	public String[] optionIds;
    	public boolean isRandom;
    	/**
    	 * bean2JSON does not write this list and parseJSON does not read it.
    	 */
    	public List<CheckBoxOptions> options;
    	public static JSONObject bean2JSON(CheckboxOptionGroup _bean) {
    		JSONObject json = new JSONObject();

    		try{
                json.put("name", _bean.name);

                JSONArray optionIdsArr = new JSONArray();
                // A null optionIds is written as an empty array.
                if(_bean.optionIds!=null){
                    for (String optionId: _bean.optionIds) {
                    	optionIdsArr.put(optionId);
                    }
                }
                json.put("optionIds",optionIdsArr);
                json.put("isRandom", _bean.isRandom);
            }catch(Exception e){
                ErrorUtils.printExceptionInfo(e);
            }
            return json;
    	}
    	public static CheckboxOptionGroup parseJSON(JSONObject json){
    		if(json==null){
                return null;
            }
            try{
                CheckboxOptionGroup bean = new CheckboxOptionGroup();
                bean.name = json.optString("name");
                JSONArray optionIds = json.optJSONArray("optionIds");
                // An empty or missing array leaves optionIds null, the case isOptionBelongGroup
                // skips.
                if(optionIds!=null && optionIds.length()>0){
                	bean.optionIds = new String[optionIds.length()];
                    for (int i = 0; i < optionIds.length(); i++) {
                        // Ids are trimmed; an exception from any entry makes the whole group parse
                        // return null.
                        bean.optionIds[i] = optionIds.getString(i).trim();
                    }
                }

                bean.isRandom = json.optBoolean("isRandom");
                return bean;
            }catch (Exception e){
                ErrorUtils.printExceptionInfo(e);
            }

            return null;
    	}
    }
    public static class CheckBoxOptions extends RadioQuestionBean.Options{
    	/**
    	 * Stored under the JSON key "optionMutex", not "isOptionMutex".
    	 */
    	public boolean isOptionMutex;

    	public static JSONObject bean2JSON(CheckBoxOptions _bean) {
           JSONObject json = RadioQuestionBean.Options.bean2JSON( _bean);
            try{
                json.put("optionMutex", _bean.isOptionMutex);
            }catch(Exception e){
                ErrorUtils.printExceptionInfo(e);
            }
            return json;
        }
        public static CheckBoxOptions parseJSON(JSONObject json){
            if(json==null){
                return null;
            }
            try{
                CheckBoxOptions bean = new CheckBoxOptions();
                RadioQuestionBean.Options.parseJSON(json,bean);
                bean.isOptionMutex = json.optBoolean("optionMutex");
                return bean;
            }catch (Exception e){
                ErrorUtils.printExceptionInfo(e);
            }
            return null;
        }
    }

    /**
     * Linear scan that is true when any group lists optionId. For example, groups with ids
     * ["a","b"] and ["c"] give true for "b" and false for "d". Requires optionGroups to be
     * non-null, which parseJSON always ensures.
     */
    public boolean isOptionBelongGroup(String optionId){
    	CheckboxOptionGroup ogroup = null;
    	Iterator<CheckboxOptionGroup> groupIterator = this.optionGroups.iterator();
    	while(groupIterator.hasNext()){
    		CheckboxOptionGroup groupItem = groupIterator.next();
    		if(groupItem.optionIds!=null){
    			if(Arrays.asList(groupItem.optionIds).contains(optionId)){
    				ogroup = groupItem;
    				break;
    			}
    		}
    	}

    	return ogroup!=null;
    }

    public static class OptionsCheckedLimit{
        public int min;
        public int max;

        public static JSONObject bean2JSON(OptionsCheckedLimit _bean) {
            JSONObject json = new JSONObject();
            try{
                json.put("min", _bean.min);
                json.put("max", _bean.max);
            }catch(Exception e){
                ErrorUtils.printExceptionInfo(e);
            }
            return json;
        }

        /**
         * A missing "min" or "max" key gives 0 through optInt, which the size check treats as no
         * bound.
         */
        public static OptionsCheckedLimit parseJSON(JSONObject json){
            if(json==null){
                return null;
            }
            try{
                OptionsCheckedLimit bean = new OptionsCheckedLimit();
                bean.min = json.optInt("min");
                bean.max = json.optInt("max");
                return bean;
            }catch (Exception e){
                ErrorUtils.printExceptionInfo(e);
            }

            return null;
        }
    }
    
}
