/*
 * Holds the child views of one questionnaire list row, looked up once when the holder is built so
 * that binding code can fill them without searching the view tree again. The constructor compares
 * the row's viewType with the type constants of QuestionnaireRecyclerAdapter and looks up only the
 * views that type's layout has. Every other field stays null, so code that binds a row must touch
 * only the fields its own type sets. Each lookup passes a resource name and the given Context to
 * ResourceUtil.getId and hands the result to findViewById on the row's root view.
 */
package com.t4f.aics.adapter;

import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.CHECKBOX;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.DESCRIPTION;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.END;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.FILL_BLANK;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.MATRIX_SCALE;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.NPS_SCALE;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.PAGINATOR;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.RADIO;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.REGULAR_SCALE;
import static com.t4f.aics.adapter.QuestionnaireRecyclerAdapter.TITLE;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.t4f.aics.utils.ResourceUtil;

public class QuestionnaireRecyclerAdapterViewHolder extends RecyclerView.ViewHolder {

    //title
    public TextView title;
    //title desc
    public TextView description;
	//error message
    public TextView txtErrorMsg;
	// title row
    public LinearLayout titleLayout;
    /**
     * Question number shown in the header row; set for RADIO, CHECKBOX, FILL_BLANK, DESCRIPTION
     * and the three scale types.
     */
    public TextView titleNumber;
    /**
     * Marker for a required answer, looked up from "form_must" for the same question types as
     * titleNumber.
     */
    public TextView isRequiredSymbol;
    /**
     * Looked up from "form_extra_desc" for RADIO, CHECKBOX, FILL_BLANK and the scale types, but
     * not for DESCRIPTION.
     */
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
        // The superclass keeps v as the holder's item view; all lookups below search inside v.
        super(v);
        
        // Ids are resolved from string names, so renaming an id in a layout is not caught at
        // compile time. A viewType not listed below sets no field at all.
        if(viewType==TITLE){

            // TITLE rows use their own ids for title and description, not the "form_title" and
            // "t4f_aics_title_description" ids of question rows.
            title = v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_item_title_title"));
            description = v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_item_title_desc"));

            //分隔线
            dividerView = v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line_txt"));
            
        }else if(viewType==RADIO){

            // RADIO and CHECKBOX look up the same ids, so both layouts must contain all of them.
            titleLayout = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            // These header lookups (title layout, required marker, number, title, description) are
            // repeated with the same ids in every question branch, so an id renamed in one layout
            // must be renamed in all of them.
            isRequiredSymbol = v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
            txtQuoteTip = v.findViewById(ResourceUtil.getId(context,"form_extra_desc"));
			optionsRootLayout = v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_root_layout"));
			// Error text view for a question that fails its submit check; also set for FILL_BLANK
			// and the scale types.
			txtErrorMsg = v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_error_msg_txt"));
			dividerView = v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));


        }else if(viewType==CHECKBOX){

            titleLayout = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
            txtQuoteTip = v.findViewById(ResourceUtil.getId(context,"form_extra_desc"));

			optionsRootLayout = v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_root_layout"));
			txtErrorMsg = v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_error_msg_txt"));
			dividerView = v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));


        }else if(viewType==FILL_BLANK){

            // FILL_BLANK has no options container: optionsRootLayout stays null for this type.
            titleLayout = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
            txtQuoteTip = v.findViewById(ResourceUtil.getId(context,"form_extra_desc"));
			//输入框
            editText = v.findViewById(ResourceUtil.getId(context,"t4f_aics_input_et"));
            // editText and etTextView are set only for FILL_BLANK rows.
            etTextView = v.findViewById(ResourceUtil.getId(context,"t4f_aics_input_tv"));

			txtErrorMsg = v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_error_msg_txt"));
			dividerView = v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));


        }else if(viewType==DESCRIPTION){

            // DESCRIPTION sets no txtQuoteTip, optionsRootLayout or txtErrorMsg, and those stay null.
            titleLayout = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
    		
    		dividerView = v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));

        }else if(viewType==PAGINATOR){

            // PAGINATOR and END each fill only button, each from its own id. No title or divider is
            // set for them.
            button = v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_item_paginator_btn"));

        }else if(viewType==END){
            // END uses a different button id from PAGINATOR, so the two types need separate
            // layouts even though both fill the same field.
            button = v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_item_end_btn"));
        }else if(viewType==MATRIX_SCALE ||
                viewType==REGULAR_SCALE ||
                viewType==NPS_SCALE){

            // The three scale types share one branch and therefore one set of ids; their layouts
            // must all contain each id below.
            titleLayout = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_layout"));
            isRequiredSymbol = v.findViewById(ResourceUtil.getId(context,"form_must"));
            titleNumber = v.findViewById(ResourceUtil.getId(context,"form_title_number"));
            title = v.findViewById(ResourceUtil.getId(context,"form_title"));
            description = v.findViewById(ResourceUtil.getId(context,"t4f_aics_title_description"));
            txtQuoteTip = v.findViewById(ResourceUtil.getId(context,"form_extra_desc"));

            // The matrix and scale types store their container in optionsRootLayout, so this
            // field points at a different container than in RADIO and CHECKBOX.
            optionsRootLayout = v.findViewById(ResourceUtil.getId(context,"t4f_aics_matrix_scale_root_layout"));
            txtErrorMsg = v.findViewById(ResourceUtil.getId(context,"t4f_aics_questionnaire_error_msg_txt"));
            dividerView = v.findViewById(ResourceUtil.getId(context,"t4f_aics_options_divider_line"));
        }
    }
}
