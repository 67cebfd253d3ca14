package com.t4f.aics.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.t4f.aics.utils.ResourceUtil;

/**
 * Holds the child views of one questionnaire row. Only the fields looked up for the row's viewType
 * are set and the rest stay null, so binding code must touch only the fields of its own type.
 */
public class QuestionnaireRecyclerAdapterViewHolder extends RecyclerView.ViewHolder {

    //title
    public TextView title;
    //title desc
    public TextView description;
	//error message
    public TextView txtErrorMsg;
	// title row
    public LinearLayout titleLayout;
    public TextView titleNumber;
    public TextView isRequiredSymbol;
    public TextView txtQuoteTip;

    //options container
    public LinearLayout optionsRootLayout;
    //分隔线
    public View dividerView;

    //input 输入框
    public EditText editText;
    public TextView etTextView;

    // button 翻页 / 结束
	public Button button;


    // viewType decides which views of the item layout are looked up
    public QuestionnaireRecyclerAdapterViewHolder(View v, int viewType, Context context) {
        super(v);
        
        // Ids are resolved from string names, so renaming an id in a layout is not caught at
        // compile time. A viewType not listed below, for example 10, sets no field at all.
        if(viewType==0){

            // The header row takes its divider from an id ending in _txt, not the divider id used
            // by the question rows.
            title =(TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_item_title_title"));
            description = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_item_title_desc"));

            //分隔线
            dividerView = (View) v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line_txt"));
            
        }else if(viewType==1){

            // Types 1 and 2 look up the same ids, so both layouts must contain all of them.
            titleLayout = (LinearLayout) v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = (TextView)v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
            txtQuoteTip = (TextView) v.findViewById(ResourceUtil.getId(context,"form_extra_desc"));
			optionsRootLayout = (LinearLayout) v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_root_layout"));
			txtErrorMsg = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_error_msg_txt"));
			dividerView = (View) v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));


        }else if(viewType==2){

            titleLayout = (LinearLayout) v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = (TextView)v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
            txtQuoteTip = (TextView) v.findViewById(ResourceUtil.getId(context,"form_extra_desc"));

			optionsRootLayout = (LinearLayout) v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_root_layout"));
			txtErrorMsg = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_error_msg_txt"));
			dividerView = (View) v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));


        }else if(viewType==3){

            titleLayout = (LinearLayout) v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = (TextView)v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
            txtQuoteTip = (TextView) v.findViewById(ResourceUtil.getId(context,"form_extra_desc"));
			//输入框
            editText = (EditText)v.findViewById(ResourceUtil.getId(context,"t4f_aics_input_et"));
            // editText and etTextView are set only for type 3 rows.
            etTextView = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_input_tv"));

			txtErrorMsg = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_error_msg_txt"));
			dividerView = (View) v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));


        }else if(viewType==5){

            // Type 5 sets no txtQuoteTip, optionsRootLayout or txtErrorMsg, and those stay null.
            titleLayout = (LinearLayout) v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = (TextView)v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
    		
    		dividerView = (View) v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));

        }else if(viewType==6){

            // Types 6 and 7 each fill only button, each from its own id. No title or divider is
            // set for them.
            button = (Button)v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_item_paginator_btn"));

        }else if(viewType==7){
            button = (Button)v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_item_end_btn"));
        }else if(viewType==4 ||
                viewType==8 ||
                viewType==9){

            titleLayout = (LinearLayout) v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = (TextView)v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = (TextView)v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
            txtQuoteTip = (TextView) v.findViewById(ResourceUtil.getId(context,"form_extra_desc"));

            // Types 4, 8 and 9 store the matrix/scale container in optionsRootLayout, so this
            // field points at a different container than in types 1 and 2.
            optionsRootLayout = (LinearLayout) v.findViewById(ResourceUtil.getId(context,"t4f_aics_matrix_scale_root_layout"));
            txtErrorMsg = (TextView)v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_error_msg_txt"));
            dividerView = (View) v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));
        }
    }
}
