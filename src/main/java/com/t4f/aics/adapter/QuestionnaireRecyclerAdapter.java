/*
 * Drives a paged questionnaire inside a RecyclerView, where each item is a question, title,
 * description, page break or end block, and user input is written back into the question beans.
 * setData cuts the flat question list into pages at every paginator or end item, and loadNextPage
 * makes the page at currentIndex the adapter's list, skipping pages that are fully hidden and
 * shuffling options. Binding hides questions and options by checking relation rules against
 * answers on all pages reached so far. The page button validates the page, saves it into two JSON
 * objects, then advances or hands the flat JSON to the listener, while two countdown timers gate
 * and force each page.
 */
package com.t4f.aics.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.t4f.aics.bean.MediaInfo;
import com.t4f.aics.bean.questionnaire.CheckboxQuestionBean;
import com.t4f.aics.bean.questionnaire.FillBlankQuestionBean;
import com.t4f.aics.bean.questionnaire.MatrixScaleQuestionBean;
import com.t4f.aics.bean.questionnaire.PaginationQuestionBean;
import com.t4f.aics.bean.questionnaire.QuestionnaireBean;
import com.t4f.aics.bean.questionnaire.QuestionnaireCommonBean;
import com.t4f.aics.bean.questionnaire.RadioQuestionBean;
import com.t4f.aics.bean.questionnaire.RegularScaleBean;
import com.t4f.aics.bean.questionnaire.TitleQuestionBean;
import com.t4f.aics.thirdtool.datapicker.DatePicker;
import com.t4f.aics.thirdtool.datapicker.DatimePicker;
import com.t4f.aics.thirdtool.datapicker.entity.DateEntity;
import com.t4f.aics.thirdtool.datapicker.entity.DatimeEntity;
import com.t4f.aics.thirdtool.datapicker.impl.UnitDateFormatter;
import com.t4f.aics.thirdtool.datapicker.impl.UnitTimeFormatter;
import com.t4f.aics.thirdtool.datapicker.widget.DateWheelLayout;
import com.t4f.aics.thirdtool.datapicker.widget.DatimeWheelLayout;
import com.t4f.aics.thirdtool.nps.NewNpsRatingBar;
import com.t4f.aics.thirdtool.ratingbar.NewBaseRatingBar;
import com.t4f.aics.ui.activity.ImageAndVideoPreviewActivity;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.utils.ThreadPoolUtils;
import com.t4f.aics.utils.Utils;
import com.t4f.aics.widget.CustomRadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each question bean holds its own answer in currentValue, and a matrix holds one answer per row.
 * Every listener set during binding writes there, calls isCanSubmit and rebinds through
 * notifyDataChanged, so the views are always rebuilt from bean state. Option rows, rating bars and
 * radio grids are inflated anew on each bind and added to containers that are cleared first.
 */
public class QuestionnaireRecyclerAdapter extends RecyclerView.Adapter<QuestionnaireRecyclerAdapterViewHolder> {

    /**
     * Adapter position of the fill-blank field that last gained focus, or of a field that lost
     * focus without being the recorded one. The focus listener copies typed text into its bean
     * only when the field losing focus sits at this position.
     */
    private int mFocusPosition = RecyclerView.NO_POSITION;
    /**
     * Fill-blank EditTexts bound since the last page load; loadNextPage empties it.
     * clearAllEditTextFocus walks this list so every focused field loses focus, and losing focus
     * is the only point at which fill-blank text is copied into its bean.
     */
    private final List<EditText> editTextList = new ArrayList<>();

    /**
     * Items of the page being shown. getItemCount, getItemViewType and binding all read it. The
     * constructor seeds it with the questionnaire's whole list, and loadNextPage replaces it with
     * one page taken from questionMap.
     */
    private List<QuestionnaireCommonBean> questions;
    private final Context context;

    /**
     * View-type codes returned by getItemViewType. onCreateViewHolder maps RADIO and CHECKBOX to
     * one layout and MATRIX_SCALE, REGULAR_SCALE and NPS_SCALE to another, and onBindViewHolder
     * dispatches on the same codes.
     */
    public static final int TITLE = 0;
    public static final int RADIO = 1;
    public static final int CHECKBOX = 2;
    public static final int FILL_BLANK = 3;
    public static final int MATRIX_SCALE = 4;
    public static final int DESCRIPTION = 5;
    public static final int PAGINATOR = 6;
    public static final int END = 7;
    public static final int REGULAR_SCALE = 8;
    public static final int NPS_SCALE = 9;

    /**
     * Maps a page index to the items of that page and is built by setData. Each page keeps its
     * closing paginator or end item as its last element. A trailing group without one forms its
     * own page. Relation and quote lookups read pages 0 through currentIndex from here.
     */
    private Map<Integer, List<QuestionnaireCommonBean>> questionMap;

    /**
     * Zero-based index of the page on screen. It only grows, in next and in the restore loop. It
     * is also the key under which saveCurrentPageData stores the page's answers.
     */
    private int currentIndex;

    /**
     * Receives the page-load, submit and scroll-to-error callbacks. Every call is null-checked, so
     * the adapter also runs without a listener.
     */
    private IQuestionnaireRecyclerButtonClickListener listener;

    /**
     * Wall-clock time in milliseconds, taken when setData finishes. On submit, the elapsed time
     * since then is reported in whole seconds as time_taken.
     */
    private long startTimestamp;

    /**
     * Answers grouped by page: each key is a page index written as a string, and each value is
     * that page's answer object. It stays null until the first save, and saving the same page
     * again replaces its entry.
     */
    private JSONObject finalSubmitJsonDataWithPage;

    /**
     * Answers of all saved pages merged into one object. The key is the question id, or the
     * question id and row id for a matrix. A later save of the same key overwrites the earlier
     * value, and submit adds time_taken before sending this object as a string.
     */
    private JSONObject finalSubmitJsonData;

    /**
     * When true, the item's topic number is shown in the titleNumber view. setData sets it.
     */
    private boolean displayQuestionNumber;

    /**
     * When true, the grey bracketed question-type label is appended to the title. setData sets it.
     */
    private boolean displayQuestionTag;

    /**
     * Seconds the page button stays disabled, copied from the paginator's minFillTSecond when that
     * value is positive.
     */
    private int minCountDownTime;

    /**
     * Timer that re-enables the page button. A non-null value means a timer is running, so a
     * rebind does not start a second one. resetButtonNormalState, next and releaseCountDownTimer
     * cancel it and set it back to null.
     */
    private CountDownTimer minCountDownTimer;

    /**
     * Text view supplied by the caller and placed outside the list. It shows the page's remaining
     * answer time and is hidden when the page has no time limit.
     */
    private final TextView txtMaxFillSecond;
    private int maxCountDownTime;
    /**
     * Timer for the page's time limit. When it finishes, the page is saved and then submitted or
     * advanced, even if validation would fail. It is set to null whenever it is cancelled, so the
     * next page can start its own.
     */
    private CountDownTimer maxCountDownTimer;

    /**
     * A null questionnaire or a null question list leaves an empty list, so getItemCount returns 0
     * until setData loads a page. questionMap is always null at this point, so the check always
     * creates the map.
     */
    public QuestionnaireRecyclerAdapter(Context context, QuestionnaireBean questionnaireBean, TextView txtMaxFillSecond) {
        this.context = context;
        if (questionnaireBean != null && questionnaireBean.questions != null) {
            this.questions = questionnaireBean.questions;
        } else {
            this.questions = new ArrayList<>();
        }
        if (this.questionMap == null) {
            this.questionMap = new HashMap<>();
        }
        this.txtMaxFillSecond = txtMaxFillSecond;
    }

    /**
     * Returns the per-page answers as JSON text. Call it only after at least one save, because the
     * field stays null until saveCurrentPageData first runs.
     */
    public String getAnsweredQuestionJsonData() {
        return finalSubmitJsonDataWithPage.toString();
    }

    /**
     * Returns the zero-based index of the page on screen, which is also the last key written to
     * the per-page answers.
     */
    public int getCurrentPageNo() {
        return currentIndex;
    }

    /**
     * Reports whether nothing on the shown page has been answered. A matrix counts as answered
     * when any row has a non-empty value, a checkbox when its list is non-empty, and any other
     * item when its value is a non-empty String. The first answered item ends the scan with false,
     * and an empty page returns true.
     */
    public boolean isCurrentPageAllNullCurrentValue() {
        for (QuestionnaireCommonBean question : questions) {
            // A matrix keeps its answers in its rows, so it is checked row by row instead of
            // through currentValue.
            if (question instanceof MatrixScaleQuestionBean) {
                MatrixScaleQuestionBean matrixScaleQuestionBean = (MatrixScaleQuestionBean) question;
                boolean isCurrentLineAnswered = false;
                for (MatrixScaleQuestionBean.Rows rows : matrixScaleQuestionBean.rows) {
                    if (!TextUtils.isEmpty(rows.currentValue)) {
                        isCurrentLineAnswered = true;
                        break;
                    }
                }
                if (isCurrentLineAnswered) {
                    return false;
                }
            } else if (question instanceof CheckboxQuestionBean) {
                if (question.currentValue instanceof List && ((List<?>) question.currentValue).size() > 0) {
                    return false;
                }
            } else if (question.currentValue != null && !TextUtils.isEmpty((String) question.currentValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the bean's questionType string to a view-type code by comparing it with each
     * QuestionType constant in turn. An unmatched type falls back to the RecyclerView default of
     * 0, which equals TITLE.
     */
    @Override
    public int getItemViewType(int position) {
        if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.title)) {
            return TITLE;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.radio)) {
            return RADIO;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.checkbox)) {
            return CHECKBOX;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.fillBlank)) {
            return FILL_BLANK;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.matrixScale)) {
            return MATRIX_SCALE;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.description)) {
            return DESCRIPTION;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.paginator)) {
            return PAGINATOR;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.end)) {
            return END;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.regularScale)) {
            return REGULAR_SCALE;
        } else if (questions.get(position).questionType.equals(QuestionnaireCommonBean.QuestionType.npsScale)) {
            return NPS_SCALE;
        }
        return super.getItemViewType(position);
    }

    /**
     * Inflates the layout for the view type by resource name through ResourceUtil. END, and any
     * code not listed, gets the end layout.
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public QuestionnaireRecyclerAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == TITLE) {
            itemView = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_title"), null);
        } else if (viewType == RADIO || viewType == CHECKBOX) {
            itemView = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_radio"), null);
        } else if (viewType == FILL_BLANK) {
            itemView = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_fill_blank"), null);
        } else if (viewType == MATRIX_SCALE || viewType == REGULAR_SCALE || viewType == NPS_SCALE) {
            itemView = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_matrix_scale"), null);
        } else if (viewType == DESCRIPTION) {
            itemView = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_description"), null);
        } else if (viewType == PAGINATOR) {
            itemView = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_paginator"), null);
        } else {
            itemView = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_end"), null);
        }

        // The view is inflated without a parent, so it has no layout params of its own. Full width
        // and wrapped height are set here so the item spans the list.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(layoutParams);
        return new QuestionnaireRecyclerAdapterViewHolder(itemView, viewType, context);
    }

    /**
     * Binding runs in a fixed order. It hides the item when its own flag or its relation rules say
     * so, and hides a choice question whose options are all hidden. It then composes the displayed
     * title, renders the shared title and description, runs the binder for the type, and finally
     * shows or clears the error line. An early return leaves the rest of the holder as it was last
     * bound.
     */
    @Override
    public void onBindViewHolder(@NonNull QuestionnaireRecyclerAdapterViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        QuestionnaireCommonBean bean = questions.get(position);
        // A null slot returns before any view is touched, so the recycled holder keeps whatever it
        // showed last.
        if (bean == null) {
            return;
        }

        // 只影响隐藏，与可提交无关
        if (bean.isHidden || isRelationHidden(bean)) {
            // Relation rules read answers on pages 0 through currentIndex, so this result changes
            // when an answer elsewhere changes. notifyDataChanged rebinds the items from the
            // answered one onward, so those items are checked again.
            setCommonViewVisibility(holder, View.GONE);
            return;
        }

        boolean isHidden = false;

        // A choice question counts as hidden only when every option is hidden. A question with an
        // empty option list stays hidden, because the loop never clears the flag. The end item is a
        // CheckboxQuestionBean without options, so it is not checked here.
        if (bean instanceof RadioQuestionBean) {
            // The flag starts as hidden and can only be cleared: once an option is visible, the
            // else branch keeps it false for the rest of the loop. Example: with option A hidden
            // and option B shown, the flag goes from true to false.
            isHidden = true;
            for (RadioQuestionBean.Options option : ((RadioQuestionBean) bean).options) {
                // The computed flag is stored on the option. addRadioOptionLayout computes it
                // again when it decides which rows to build.
                option.isOptionRelationHidden = this.isOptionRelationHidden(option);
                if (isHidden && (option.isHidden || option.isOptionRelationHidden)) {
                    isHidden = true;
                } else {
                    isHidden = false;
                }
            }
        } else if (bean instanceof CheckboxQuestionBean && ((CheckboxQuestionBean) bean).options != null) {
            isHidden = true;
            for (CheckboxQuestionBean.CheckBoxOptions option : ((CheckboxQuestionBean) bean).options) {
                option.isOptionRelationHidden = this.isOptionRelationHidden(option);
                if (isHidden && (option.isHidden || option.isOptionRelationHidden)) {
                    isHidden = true;
                } else {
                    isHidden = false;
                }
            }
        }

        // Both branches set the shared views explicitly, because a recycled holder may have been
        // hidden by an earlier bind.
        if (isHidden) {
            setCommonViewVisibility(holder, View.GONE);
            return;
        } else {
            setCommonViewVisibility(holder, View.VISIBLE);
        }

        // Topic number 3 becomes "3.". Description items get an empty string, so no number shows.
        String topicNumber = bean.topicNumber + ".";
        if (bean.questionType.equals(QuestionnaireCommonBean.QuestionType.description)) {
            topicNumber = "";
        }

        // The type label is wrapped in a grey HTML font tag. For types without a label, such as
        // fill-blank, this gives an empty tag that renders nothing.
        String questionType = "<font color='#8a8a8a'>" + getStringByQuestionType(bean.questionType) + "</font>";

        // The number is hidden first so a recycled holder never keeps the number of another item.
        // It is shown again only when numbering is on.
        if (holder.titleNumber != null) {
            holder.titleNumber.setVisibility(View.GONE);
        }
        // Four cases are handled: number and tag, tag only, number only, and neither.
        // displayedTitle is rebuilt from the plain title on every bind, so the tag and the clear
        // link below are never appended twice.
        if (this.displayQuestionNumber && this.displayQuestionTag) {
            if (holder.titleNumber != null) {
                holder.titleNumber.setVisibility(View.VISIBLE);
                holder.titleNumber.setText(topicNumber);
            }
            bean.displayedTitle = bean.title + questionType;
        } else if (this.displayQuestionTag) {
            bean.displayedTitle = bean.title + questionType;
        } else if (this.displayQuestionNumber) {
            if (holder.titleNumber != null) {
                holder.titleNumber.setVisibility(View.VISIBLE);
                holder.titleNumber.setText(topicNumber);
            }
            bean.displayedTitle = bean.title;
        } else {
            bean.displayedTitle = bean.title;
        }

        // Bracketed link text whose href uses the custom aics scheme. The click handler in
        // commonDealWith compares the URL with this exact value to clear the answer.
        String clearAllSelectionsHtml = "<font color='#888888'>【</font><a href='aics://questionnaire_clear_all_selections'>" +
                ResourceUtil.getString(context, "t4f_aics_questionnaire_clear_all_selections") +
                "</a><font color='#888888'>】</font>";
        boolean isShowClearAllSelectionsHtml = false;
        // The clear link is offered only for optional choice and scale questions that currently
        // hold an answer. Required questions never get it.
        if (bean.questionType.equals(QuestionnaireCommonBean.QuestionType.matrixScale) ||
                bean.questionType.equals(QuestionnaireCommonBean.QuestionType.regularScale) ||
                bean.questionType.equals(QuestionnaireCommonBean.QuestionType.npsScale) ||
                bean.questionType.equals(QuestionnaireCommonBean.QuestionType.radio) ||
                bean.questionType.equals(QuestionnaireCommonBean.QuestionType.checkbox)) {
            if (!bean.isRequired) {
                // A matrix counts as answered as soon as any one row has a non-empty value.
                if (bean instanceof MatrixScaleQuestionBean) {
                    MatrixScaleQuestionBean matrixScaleQuestionBean = (MatrixScaleQuestionBean) bean;
                    boolean isCurrentLineAnswered = false;
                    for (MatrixScaleQuestionBean.Rows rows : matrixScaleQuestionBean.rows) {
                        if (!TextUtils.isEmpty(rows.currentValue)) {
                            isCurrentLineAnswered = true;
                            break;
                        }
                    }
                    isShowClearAllSelectionsHtml = isCurrentLineAnswered;
                } else if ((bean instanceof RegularScaleBean || bean instanceof RadioQuestionBean) && bean.currentValue != null && !TextUtils.isEmpty((String) bean.currentValue)) {
                    // Radio and regular-scale answers are option-id strings. An empty string,
                    // which the NPS bar stores when cleared, counts as unanswered.
                    isShowClearAllSelectionsHtml = true;
                } else if ((bean instanceof CheckboxQuestionBean) && bean.currentValue != null) {
                    if (bean.currentValue instanceof List && ((List<?>) bean.currentValue).size() > 0) {
                        isShowClearAllSelectionsHtml = true;
                    }
                }
            }
        }
        // Appended after the type label, so the link comes at the end of the displayed title.
        if (isShowClearAllSelectionsHtml) {
            bean.displayedTitle = bean.displayedTitle + clearAllSelectionsHtml;
        }

        // Sets the required marker and renders the title and description; the type binders below
        // then fill the option area.
        this.commonDealWith(holder, bean, position);

        if (viewType == TITLE) {
            this.titleOnBindViewHolder(holder, bean);
        } else if (viewType == RADIO) {
            this.radioOnBindViewHolder(holder, bean, position);
        } else if (viewType == CHECKBOX) {
            this.checkboxOnBindViewHolder(holder, bean, position);
        } else if (viewType == FILL_BLANK) {
            this.fillBlankOnBindViewHolder(holder, bean, position);
        } else if (viewType == MATRIX_SCALE) {
            this.matrixScaleOnBindViewHolder(holder, bean, position);
        } else if (viewType == DESCRIPTION) {
            this.descriptionOnBindViewHolder(holder, bean);
        } else if (viewType == PAGINATOR) {
            this.paginatorOnBindViewHolder(holder, bean);
        } else if (viewType == END) {
            this.endOnBindViewHolder(holder, bean);
        } else if (viewType == REGULAR_SCALE || viewType == NPS_SCALE) {
            this.regularScaleOnBindViewHolder(holder, bean, position);
        }

        // The error line follows the bean's canSubmit flag and cannotSubmitReason text. Clearing
        // the text on success stops a recycled holder from showing an old message.
        if (holder.txtErrorMsg != null) {
            holder.txtErrorMsg.setVisibility(bean.canSubmit ? View.GONE : View.VISIBLE);
            holder.txtErrorMsg.setText(bean.canSubmit ? "" : bean.cannotSubmitReason);
        }
    }

    /**
     * Clears focus on all fill-blank fields first, so typed text is written into its bean before
     * anything rebinds. It then refreshes size - position - 1 items starting at position. Example:
     * with 10 items and position 3, items 3 through 8 rebind and the last item, usually the page's
     * paginator or end block, is skipped. Items before position are not rebound.
     */
    private void notifyDataChanged(int position) {
        clearAllEditTextFocus();
        notifyItemRangeChanged(position, questions.size() - position - 1);
    }

    /**
     * Shared rendering for answerable and description items; title, page-break and end items
     * return at once. The title and description HTML is built on a pool thread and set on the UI
     * thread, and the cast for that needs the context to be an Activity.
     */
    private void commonDealWith(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean, int position) {
        if (holder == null || bean == null) {
            return;
        }
        if (bean.questionType.equals(QuestionnaireCommonBean.QuestionType.title) ||
                bean.questionType.equals(QuestionnaireCommonBean.QuestionType.paginator) ||
                bean.questionType.equals(QuestionnaireCommonBean.QuestionType.end)) {
            return;
        }

        if (holder.isRequiredSymbol != null) {
            // INVISIBLE keeps the marker's space, so titles line up whether or not a question is
            // required.
            holder.isRequiredSymbol.setVisibility(bean.isRequired ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.title != null) {
            // LinkMovementMethod lets the clear link and other links inside the HTML respond to
            // taps.
            holder.title.setMovementMethod(LinkMovementMethod.getInstance());

            ThreadPoolUtils.getInstance().execute(() -> {
                // Description items render originalTitle, so they never show a number, a type
                // label or the clear link.
                CharSequence charSequence = Utils.getClickableHtml(
                        bean.questionType.equals(QuestionnaireCommonBean.QuestionType.description) ?
                                bean.originalTitle : bean.displayedTitle,
                        context, new QuestionnaireRecyclerAdapter.IHtmlHrefClickListener() {
                    @Override
                    public void onClick(String url) {
                        // Only the clear-selection link clears the answer; other links do nothing
                        // here. Matrix rows are reset to "", and other questions to null.
                        if (!"aics://questionnaire_clear_all_selections".equals(url)) {
                            return;
                        }
                        // After clearing, a save writes an empty string for each row, because only
                        // rows holding null are saved as -3.
                        if (bean instanceof MatrixScaleQuestionBean) {
                            for (MatrixScaleQuestionBean.Rows rows : ((MatrixScaleQuestionBean) bean).rows) {
                                rows.currentValue = "";
                            }
                        } else {
                            bean.currentValue = null;
                        }
                        // The refresh starts at this item, so its own title drops the clear link
                        // and later items re-check any relations that depended on this answer.
                        notifyDataChanged(position);
                    }

                    @Override
                    public void onViewImage(String url) {
                        // Opens the preview screen with a one-item list. The unique id passed as
                        // the current id is the one stored in that item, so the preview starts on
                        // it. Each call site uses its own id: radio options, checkbox options,
                        // question titles, descriptions and title items.
                        context.startActivity(new Intent(context, ImageAndVideoPreviewActivity.class).
                                putParcelableArrayListExtra("aics_media_info_list", buildMediaInfo("3000", url, false)).
                                putExtra("aics_current_media_unique_id", "3000"));
                    }
                });
                ((Activity) context).runOnUiThread(() -> holder.title.setText(charSequence));
            });
        }

        if (holder.description != null) {
            holder.description.setMovementMethod(LinkMovementMethod.getInstance());
            // The description is hidden when empty, and its HTML is built only when there is text.
            holder.description.setVisibility(TextUtils.isEmpty(bean.description) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(bean.description)) {
                ThreadPoolUtils.getInstance().execute(() -> {
                    CharSequence charSequence = Utils.getClickableHtml(
                            bean.questionType.equals(QuestionnaireCommonBean.QuestionType.description) ?
                                    bean.originalDescription : bean.description,
                            context, new QuestionnaireRecyclerAdapter.IHtmlHrefClickListener() {
                        @Override
                        public void onClick(String url) {

                        }

                        @Override
                        public void onViewImage(String url) {
                            context.startActivity(new Intent(context, ImageAndVideoPreviewActivity.class).
                                    putParcelableArrayListExtra("aics_media_info_list", buildMediaInfo("4000", url, false)).
                                    putExtra("aics_current_media_unique_id", "4000"));
                        }
                    });
                    ((Activity) context).runOnUiThread(() -> holder.description.setText(charSequence));
                });
            }
        }
    }

    /**
     * Builds the bracketed, localized type label from a string resource for the six answerable
     * types. Any other type gets an empty string.
     */
    private String getStringByQuestionType(String type) {
        if (type.equals(QuestionnaireCommonBean.QuestionType.radio)) {
            return "【" + ResourceUtil.getString(context, "t4f_aics_questionnaire_type_radio") + "】";
        } else if (type.equals(QuestionnaireCommonBean.QuestionType.checkbox)) {
            return "【" + ResourceUtil.getString(context, "t4f_aics_questionnaire_type_checkbox") + "】";
        } else if (type.equals(QuestionnaireCommonBean.QuestionType.fillBlank)) {
            return "【" + ResourceUtil.getString(context, "t4f_aics_questionnaire_type_fill_blank") + "】";
        } else if (type.equals(QuestionnaireCommonBean.QuestionType.matrixScale)) {
            return "【" + ResourceUtil.getString(context, "t4f_aics_questionnaire_type_matrix_scale") + "】";
        } else if (type.equals(QuestionnaireCommonBean.QuestionType.regularScale)) {
            return "【" + ResourceUtil.getString(context, "t4f_aics_questionnaire_type_regular_scale") + "】";
        } else if (type.equals(QuestionnaireCommonBean.QuestionType.npsScale)) {
            return "【" + ResourceUtil.getString(context, "t4f_aics_questionnaire_type_nps_scale") + "】";
        }
        return "";
    }

    /**
     * Applies one visibility to the shared views. Each view is null-checked because the layouts
     * differ by type. The button, error line, number and required marker are not touched here.
     */
    private void setCommonViewVisibility(QuestionnaireRecyclerAdapterViewHolder holder, int visibility) {
        if (holder.title != null) {
            holder.title.setVisibility(visibility);
        }
        if (holder.description != null) {
            holder.description.setVisibility(visibility);
        }
        if (holder.dividerView != null) {
            holder.dividerView.setVisibility(visibility);
        }
        if (holder.titleLayout != null) {
            holder.titleLayout.setVisibility(visibility);
        }
        if (holder.optionsRootLayout != null) {
            holder.optionsRootLayout.setVisibility(visibility);
        }
        if (holder.editText != null) {
            holder.editText.setVisibility(visibility);
        }
        if (holder.etTextView != null) {
            holder.etTextView.setVisibility(visibility);
        }
    }

    /**
     * The title item shows its title as plain text and its description as clickable HTML, built on
     * a pool thread as in commonDealWith. The description is parsed even when it is empty and
     * hidden.
     */
    @SuppressLint("SetTextI18n")
    private void titleOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean) {
        TitleQuestionBean titleQuestionBean = (TitleQuestionBean) bean;
        holder.title.setText(titleQuestionBean.title);
        holder.description.setMovementMethod(LinkMovementMethod.getInstance());
        holder.description.setVisibility(TextUtils.isEmpty(titleQuestionBean.description) ? View.GONE : View.VISIBLE);
        ThreadPoolUtils.getInstance().execute(() -> {
            CharSequence charSequence = Utils.getClickableHtml(titleQuestionBean.description, context, new QuestionnaireRecyclerAdapter.IHtmlHrefClickListener() {
                @Override
                public void onClick(String url) {

                }

                @Override
                public void onViewImage(String url) {
                    context.startActivity(new Intent(context, ImageAndVideoPreviewActivity.class).
                            putParcelableArrayListExtra("aics_media_info_list", buildMediaInfo("5000", url, false)).
                            putExtra("aics_current_media_unique_id", "5000"));
                }
            });
            ((Activity) context).runOnUiThread(() -> holder.description.setText(charSequence));
        });
    }

    /**
     * Concatenates pages 0 through currentIndex in page order. This lets relations and quotes
     * point at questions on earlier pages as well as the current one, while pages not yet reached
     * are left out. Example: with currentIndex 2, the result holds pages 0, 1 and 2; a missing
     * page is skipped.
     */
    private List<QuestionnaireCommonBean> getAllQuestionsFromCurrentPage() {
        List<QuestionnaireCommonBean> result = new ArrayList<>();
        for (int i = 0; i <= currentIndex; i++) {
            List<QuestionnaireCommonBean> beanList = questionMap.get(i);
            if (beanList != null) {
                result.addAll(beanList);
            }
        }
        return result;
    }

    /**
     * Evaluates one question-level relation. With both relationId and relationRowId set, it is a
     * matrix-row rule. With only relationId set, it is a rule on another question's answer. With
     * neither, or with only a row id, it returns false and the item shows. A rule whose target is
     * not found among the reached pages also returns false.
     */
    @SuppressWarnings("unchecked")
    private boolean isSingleRelationHidden(QuestionnaireCommonBean.QuestionRelations questionRelation) {
        boolean isHidden = false;
        if (!TextUtils.isEmpty(questionRelation.relationId) || !TextUtils.isEmpty(questionRelation.relationRowId)) {
            if (!TextUtils.isEmpty(questionRelation.relationId) && !TextUtils.isEmpty(questionRelation.relationRowId)) {
                // 处理矩阵量表
                List<QuestionnaireCommonBean> questionnaireCommonBeanList = getAllQuestionsFromCurrentPage();
                MatrixScaleQuestionBean matrixScaleQuestionBean = null;
                // The matrix is located by row id alone; relationId is not compared, and the first
                // matrix holding that row id wins.
                for (QuestionnaireCommonBean bean : questionnaireCommonBeanList) {
                    if (isNotNeedDealWithQuestionType(bean.questionType)) {
                        continue;
                    }
                    if (bean.questionType.equals(QuestionnaireCommonBean.QuestionType.matrixScale)) {
                        if (bean instanceof MatrixScaleQuestionBean) {
                            MatrixScaleQuestionBean tmpBean = (MatrixScaleQuestionBean) bean;
                            for (MatrixScaleQuestionBean.Rows rows : tmpBean.rows) {
                                if (rows.id.equals(questionRelation.relationRowId)) {
                                    matrixScaleQuestionBean = tmpBean;
                                    break;
                                }
                            }
                            if (matrixScaleQuestionBean != null) {
                                break;
                            }
                        }
                    }
                }
                // If no matrix has the row, control falls through to the final return and the item
                // shows.
                if (matrixScaleQuestionBean != null) {
                    MatrixScaleQuestionBean.Rows rowsTmp = null;
                    for (MatrixScaleQuestionBean.Rows rows : matrixScaleQuestionBean.rows) {
                        if (rows.id.equals(questionRelation.relationRowId)) {
                            rowsTmp = rows;
                            break;
                        }
                    }
                    if (rowsTmp != null) {
                        // The item is hidden unless the row's current value is one of
                        // relationValues. Example: with values c1 and c2, a row value of c3 hides
                        // the item. An unanswered row, null or empty, hides it unless that exact
                        // value is listed.
                        if (!Arrays.asList(questionRelation.relationValues).contains(rowsTmp.currentValue)) {
                            isHidden = true;
                        } else {
                            isHidden = false;
                        }
                    }
                    return isHidden;
                }
            } else if (!TextUtils.isEmpty(questionRelation.relationId)) {
                String questionId = questionRelation.relationId;
                QuestionnaireCommonBean relationBean = null;
                List<QuestionnaireCommonBean> questionnaireCommonBeanList = getAllQuestionsFromCurrentPage();
                for (QuestionnaireCommonBean bean : questionnaireCommonBeanList) {
                    if (isNotNeedDealWithQuestionType(bean.questionType)) {
                        continue;
                    }
                    // The target is the first reached question whose id matches. Titles,
                    // descriptions, page breaks and end items are skipped.
                    if (bean.id.equals(questionId)) {
                        relationBean = bean;
                        break;
                    }
                }
                if (relationBean != null) {
                    // There are four rule types. none, some and incomplete are handled in the
                    // inner branches. Every other value, including all, falls to the else branch.
                    if (!questionRelation.relationType.equals(QuestionnaireCommonBean.RelationType.all)) {
                        if (questionRelation.relationType.equals(QuestionnaireCommonBean.RelationType.none)) {
                            // none: tempStatus stays true only while every listed value is
                            // selected. An unanswered target then forces it to true, and the
                            // result is used as the hidden flag. Traced: with values a and b, the
                            // answer a, b, c hides the item, a alone shows it, and an empty answer
                            // hides it. With a String answer and the single value a, answer a
                            // hides the item and answer b shows it.
                            boolean tempStatus = true;
                            for (String item : questionRelation.relationValues) {
                                if (relationBean.currentValue instanceof List) {
                                    List<String> tmpList = (List<String>) relationBean.currentValue;
                                    if (tempStatus) {
                                        tempStatus = tmpList.contains(item);
                                    } else {
                                        tempStatus = false;
                                    }
                                } else if (relationBean.currentValue instanceof String) {
                                    // A single choice holds one value, read as a list of one.
                                    tempStatus = tempStatus && item.equals(relationBean.currentValue);
                                }
                            }
                            if (isUnanswered(relationBean.currentValue)) {
                                tempStatus = true;
                            }
                            isHidden = tempStatus;
                        } else if (questionRelation.relationType.equals(QuestionnaireCommonBean.RelationType.some)) {
                            // some: tempStatus turns true when any listed value is selected or
                            // equals the String answer, and the item shows only in that case.
                            // Example: with values a and b, answer b shows the item; answer c, or
                            // no answer, hides it.
                            boolean tempStatus = false;
                            for (String item : questionRelation.relationValues) {
                                if (relationBean.currentValue instanceof List) {
                                    List<String> tmpList = (List<String>) relationBean.currentValue;
                                    if (tempStatus) {
                                        tempStatus = true;
                                    } else {
                                        tempStatus = tmpList.contains(item);
                                    }
                                } else if (relationBean.currentValue instanceof String) {
                                    String currentValue = (String) relationBean.currentValue;
                                    if (tempStatus) {
                                        tempStatus = true;
                                    } else {
                                        tempStatus = item.equals(currentValue);
                                    }
                                }
                            }
                            isHidden = !tempStatus;
                        } else if (questionRelation.relationType.equals(QuestionnaireCommonBean.RelationType.incomplete)) {
                            // incomplete: tempStatus turns true when any listed value is selected,
                            // and an unanswered target also forces it to true. The result is used
                            // as the hidden flag, so the item shows only when the target is
                            // answered with none of the listed values. Example: with value a,
                            // answer b shows the item; answer a, or an empty answer, hides it.
                            boolean tempStatus = false;
                            for (String item : questionRelation.relationValues) {
                                if (relationBean.currentValue instanceof List) {
                                    List<String> tmpList = (List<String>) relationBean.currentValue;
                                    if (tempStatus) {
                                        tempStatus = true;
                                    } else {
                                        tempStatus = tmpList.contains(item);
                                    }
                                } else if (relationBean.currentValue instanceof String) {
                                    tempStatus = tempStatus || item.equals(relationBean.currentValue);
                                }
                            }
                            if (isUnanswered(relationBean.currentValue)) {
                                tempStatus = true;
                            }
                            isHidden = tempStatus;
                        }
                    } else {
                        // Every other type: only a list answer is examined, and the item shows
                        // only when that list contains every listed value. Example: with values a
                        // and b, the answer a, b, c shows the item and the answer a hides it. A
                        // String or null answer leaves tempStatus true, so the item shows. An
                        // empty value list also shows it.
                        boolean tempStatus = true;
                        for (String item : questionRelation.relationValues) {
                            if (relationBean.currentValue instanceof List) {
                                List<String> tmpList = (List<String>) relationBean.currentValue;
                                if (tempStatus) {
                                    tempStatus = tmpList.contains(item);
                                } else {
                                    tempStatus = false;
                                }
                            }
                        }
                        isHidden = !tempStatus;
                    }
                }
            }
        }
        // Returns false when the outer id check fails or when no target question or matrix is
        // found; otherwise it returns the result of the question-level rule.
        return isHidden;
    }

    /**
     * An answer is missing when it is null, an empty selection list or an empty single-choice
     * value.
     */
    private static boolean isUnanswered(Object currentValue) {
        // A value of any other type, such as a number, counts as answered.
        return currentValue == null
                || (currentValue instanceof List ? ((List<?>) currentValue).isEmpty() : "".equals(currentValue));
    }

    /**
     * Combines a question's relation rules. With one rule, that rule's result is returned. With
     * several rules, or starts hidden and stays hidden only while each rule says hidden, so one
     * visible rule shows the item. and starts visible and turns hidden once any rule says hidden.
     * Example: or with hidden then shown gives shown; and with shown then hidden gives hidden. Any
     * other combination type leaves the result false.
     */
    private boolean isRelationHidden(QuestionnaireCommonBean bean) {
        boolean isHidden = false;
        if (bean.questionRelations != null && bean.questionRelations.size() > 0) {
            if (bean.questionRelations.size() == 1) {
                isHidden = isSingleRelationHidden(bean.questionRelations.get(0));
            } else {
                isHidden = bean.questionRelationsType.equals(QuestionnaireCommonBean.QuestionRelationsType.or);
                for (QuestionnaireCommonBean.QuestionRelations questionRelation : bean.questionRelations) {
                    if (bean.questionRelationsType.equals(QuestionnaireCommonBean.QuestionRelationsType.or)) {
                        // The && stops evaluating once the flag is false, so later rules are
                        // skipped. In the and branch, the || stops once the flag is true.
                        if (isHidden && isSingleRelationHidden(questionRelation)) {
                            isHidden = true;
                        } else {
                            isHidden = false;
                        }
                    } else if (bean.questionRelationsType.equals(QuestionnaireCommonBean.QuestionRelationsType.and)) {
                        if (isHidden || isSingleRelationHidden(questionRelation)) {
                            isHidden = true;
                        } else {
                            isHidden = false;
                        }
                    }
                }
            }
        }
        return isHidden;
    }

    /**
     * Applies the same combination as isRelationHidden to an option's optionRelations and
     * optionRelationsType. Checkbox options are passed here as well, so they use this rule type
     * too.
     */
    private boolean isOptionRelationHidden(RadioQuestionBean.Options option) {
        boolean isHidden = false;
        if (option.optionRelations != null && option.optionRelations.size() > 0) {
            if (option.optionRelations.size() == 1) {
                isHidden = isOptionSingleRelationHidden(option.optionRelations.get(0));
            } else {
                isHidden = option.optionRelationsType.equals(QuestionnaireCommonBean.QuestionRelationsType.or);
                for (RadioQuestionBean.Options.OptionRelation optionRelation : option.optionRelations) {
                    if (option.optionRelationsType.equals(QuestionnaireCommonBean.QuestionRelationsType.or)) {
                        if (isHidden && isOptionSingleRelationHidden(optionRelation)) {
                            isHidden = true;
                        } else {
                            isHidden = false;
                        }
                    } else if (option.optionRelationsType.equals(QuestionnaireCommonBean.QuestionRelationsType.and)) {
                        if (isHidden || isOptionSingleRelationHidden(optionRelation)) {
                            isHidden = true;
                        } else {
                            isHidden = false;
                        }
                    }
                }
            }
        }
        return isHidden;
    }

    /**
     * Evaluates one option-level relation. Unlike the question-level version, a non-empty
     * relationTopicId wins even when relationRowId is also set, and only a row id on its own
     * selects the matrix branch. The rule types none, some, incomplete and all are read exactly as
     * in isSingleRelationHidden.
     */
    @SuppressWarnings("unchecked")
    private boolean isOptionSingleRelationHidden(RadioQuestionBean.Options.OptionRelation optionRelation) {
        boolean isHidden = false;
        if (!TextUtils.isEmpty(optionRelation.relationTopicId) || !TextUtils.isEmpty(optionRelation.relationRowId)) {
            if (!TextUtils.isEmpty(optionRelation.relationTopicId)) {
                String questionId = optionRelation.relationTopicId;
                QuestionnaireCommonBean relationBean = null;
                List<QuestionnaireCommonBean> questionnaireCommonBeanList = getAllQuestionsFromCurrentPage();
                for (QuestionnaireCommonBean bean : questionnaireCommonBeanList) {
                    if (isNotNeedDealWithQuestionType(bean.questionType)) {
                        continue;
                    }
                    if (bean.id.equals(questionId)) {
                        relationBean = bean;
                        break;
                    }
                }
                if (relationBean != null) {
                    // The four rule types have the same outcomes as in isSingleRelationHidden, and
                    // the examples given there apply unchanged.
                    if (!optionRelation.relationType.equals(QuestionnaireCommonBean.RelationType.all)) {
                        if (optionRelation.relationType.equals(QuestionnaireCommonBean.RelationType.none)) {
                            boolean tempStatus = true;
                            for (String item : optionRelation.relationValues) {
                                if (relationBean.currentValue instanceof List) {
                                    List<String> tmpList = (List<String>) relationBean.currentValue;
                                    if (tempStatus) {
                                        tempStatus = tmpList.contains(item);
                                    } else {
                                        tempStatus = false;
                                    }
                                } else if (relationBean.currentValue instanceof String) {
                                    // A single choice holds one value, read as a list of one.
                                    tempStatus = tempStatus && item.equals(relationBean.currentValue);
                                }
                            }
                            if (isUnanswered(relationBean.currentValue)) {
                                tempStatus = true;
                            }
                            isHidden = tempStatus;
                        } else if (optionRelation.relationType.equals(QuestionnaireCommonBean.RelationType.some)) {
                            boolean tempStatus = false;
                            for (String item : optionRelation.relationValues) {
                                if (relationBean.currentValue instanceof List) {
                                    List<String> tmpList = (List<String>) relationBean.currentValue;
                                    if (tempStatus) {
                                        tempStatus = true;
                                    } else {
                                        tempStatus = tmpList.contains(item);
                                    }
                                } else if (relationBean.currentValue instanceof String) {
                                    String currentValue = (String) relationBean.currentValue;
                                    if (tempStatus) {
                                        tempStatus = true;
                                    } else {
                                        tempStatus = item.equals(currentValue);
                                    }
                                }
                            }
                            isHidden = !tempStatus;
                        } else if (optionRelation.relationType.equals(QuestionnaireCommonBean.RelationType.incomplete)) {
                            boolean tempStatus = false;
                            for (String item : optionRelation.relationValues) {
                                if (relationBean.currentValue instanceof List) {
                                    List<String> tmpList = (List<String>) relationBean.currentValue;
                                    if (tempStatus) {
                                        tempStatus = true;
                                    } else {
                                        tempStatus = tmpList.contains(item);
                                    }
                                } else if (relationBean.currentValue instanceof String) {
                                    tempStatus = tempStatus || item.equals(relationBean.currentValue);
                                }
                            }
                            if (isUnanswered(relationBean.currentValue)) {
                                tempStatus = true;
                            }
                            isHidden = tempStatus;
                        }
                    } else {
                        boolean tempStatus = true;
                        for (String item : optionRelation.relationValues) {
                            if (relationBean.currentValue instanceof List) {
                                List<String> tmpList = (List<String>) relationBean.currentValue;
                                if (tempStatus) {
                                    tempStatus = tmpList.contains(item);
                                } else {
                                    tempStatus = false;
                                }
                            }
                        }
                        isHidden = !tempStatus;
                    }
                }
            } else {
                // 处理矩阵量表
                List<QuestionnaireCommonBean> questionnaireCommonBeanList = getAllQuestionsFromCurrentPage();
                // Row-id-only rule: the first reached matrix holding the row decides, and the
                // option is hidden unless the row's value is in relationValues.
                MatrixScaleQuestionBean matrixScaleQuestionBean = null;
                for (QuestionnaireCommonBean bean : questionnaireCommonBeanList) {
                    if (isNotNeedDealWithQuestionType(bean.questionType)) {
                        continue;
                    }
                    if (bean.questionType.equals(QuestionnaireCommonBean.QuestionType.matrixScale)) {
                        if (bean instanceof MatrixScaleQuestionBean) {
                            MatrixScaleQuestionBean tmpBean = (MatrixScaleQuestionBean) bean;
                            for (MatrixScaleQuestionBean.Rows rows : tmpBean.rows) {
                                if (rows.id.equals(optionRelation.relationRowId)) {
                                    matrixScaleQuestionBean = tmpBean;
                                    break;
                                }
                            }
                            if (matrixScaleQuestionBean != null) {
                                break;
                            }
                        }
                    }
                }
                if (matrixScaleQuestionBean != null) {
                    MatrixScaleQuestionBean.Rows rowsTmp = null;
                    for (MatrixScaleQuestionBean.Rows rows : matrixScaleQuestionBean.rows) {
                        if (rows.id.equals(optionRelation.relationRowId)) {
                            rowsTmp = rows;
                            break;
                        }
                    }
                    if (rowsTmp != null) {
                        if (!Arrays.asList(optionRelation.relationValues).contains(rowsTmp.currentValue)) {
                            isHidden = true;
                        } else {
                            isHidden = false;
                        }
                    }
                    return isHidden;
                }
            }
        }
        return isHidden;
    }

    /**
     * Builds one freshly inflated row per visible option and appends it to optionsRootLayout;
     * callers clear the layout first. Hidden options are skipped, so a group can end up with only
     * its header.
     */
    private void addRadioOptionLayout(QuestionnaireRecyclerAdapterViewHolder holder, RadioQuestionBean bean, int position, List<RadioQuestionBean.Options> options) {
        for (int i = 0; i < options.size(); i++) {
            RadioQuestionBean.Options option = options.get(i);
            if (option.isHidden || this.isOptionRelationHidden(option)) {
                continue;
            }
            View vRadioGroup = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_radio_button_layout"), null);
            if (this.radioTypeInitView(vRadioGroup, option, bean, position)) {
                holder.optionsRootLayout.addView(vRadioGroup);
            }
        }
    }

    /**
     * Grey header strip for a named option group: full width, 10dp padding at the sides and 5dp
     * above and below, 12sp text.
     */
    private TextView buildGroupNameView(String groupName) {
        TextView textView = new TextView(context);
        textView.setText(groupName);
        textView.setBackgroundColor(Color.parseColor("#bfbfbf"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setPadding(Utils.dp2px(10), Utils.dp2px(5), Utils.dp2px(10), Utils.dp2px(5));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(Color.parseColor("#808080"));
        return textView;
    }

    /**
     * When quoting is on, the bean's options are replaced on every bind with the options currently
     * selected in the quoted checkbox questions, so the list follows those answers. Option groups,
     * when present, take priority over the flat list.
     */
    private void radioOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean, int position) {
        RadioQuestionBean radioQuestionBean = (RadioQuestionBean) bean;
        if (radioQuestionBean.optionQuote != null && radioQuestionBean.optionQuote.isEnabled) {
            radioQuestionBean.options = getRadioQuoteOptions(radioQuestionBean.optionQuote);
            holder.txtQuoteTip.setVisibility(View.VISIBLE);
        } else {
            holder.txtQuoteTip.setVisibility(View.GONE);
        }
        // The group options were filled by radioOptionGroupsLogic when the page loaded. Unnamed
        // groups, including those made for ungrouped options, get no header.
        if (radioQuestionBean.optionGroups != null && radioQuestionBean.optionGroups.size() > 0) {
            holder.optionsRootLayout.removeAllViews();
            for (int i = 0; i < radioQuestionBean.optionGroups.size(); i++) {
                RadioQuestionBean.OptionGroup optionGroup = radioQuestionBean.optionGroups.get(i);
                if (radioQuestionBean.optionGroupsSetting.showGroupName) {
                    if (!TextUtils.isEmpty(optionGroup.name)) {
                        holder.optionsRootLayout.addView(buildGroupNameView(optionGroup.name));
                    }
                }
                addRadioOptionLayout(holder, radioQuestionBean, position, optionGroup.options);
            }
        } else if (radioQuestionBean.options != null && radioQuestionBean.options.size() > 0) {
            holder.optionsRootLayout.removeAllViews();
            addRadioOptionLayout(holder, radioQuestionBean, position, radioQuestionBean.options);
        } else {
            // 选项是动态引用题的选项，所以在所引用的对象的值能够满足时，才会有选项显示出来，否则没有选项显示
            holder.optionsRootLayout.removeAllViews();
        }
    }

    @SuppressWarnings("unchecked")
    private List<MatrixScaleQuestionBean.Rows> getQuoteRows(MatrixScaleQuestionBean.RowQuote rowQuote, Map<String, String> valueMap) {
        List<MatrixScaleQuestionBean.Rows> optionsList = new ArrayList<>();
        List<QuestionnaireCommonBean> questionnaireCommonBeanList = new ArrayList<>();
        if (rowQuote.isEnabled && rowQuote.quoteTopicIds != null && rowQuote.quoteTopicIds.length > 0) {
            for (QuestionnaireCommonBean common : getAllQuestionsFromCurrentPage()) {
                if (Arrays.asList(rowQuote.quoteTopicIds).contains(common.id)) {
                    questionnaireCommonBeanList.add(common);
                }
            }
        }
        for (QuestionnaireCommonBean item : questionnaireCommonBeanList) {
            if (item instanceof CheckboxQuestionBean) {
                // 只支持多选题
                for (CheckboxQuestionBean.CheckBoxOptions options : ((CheckboxQuestionBean) item).options) {
                    // A null or non-list answer adds nothing but keeps the rows already collected.
                    if (((CheckboxQuestionBean) item).currentValue instanceof List<?>) {
                        List<String> optionValueList = (List<String>) ((CheckboxQuestionBean) item).currentValue;
                        if (optionValueList.size() > 0) {
                            if (optionValueList.contains(options.id)) {
                                // 以 被引题的选项 重新建表格的行
                                MatrixScaleQuestionBean.Rows rows = new MatrixScaleQuestionBean.Rows();
                                rows.id = options.id;
                                rows.title = options.label;
                                // valueMap.get returns null for an option not seen before, so a
                                // newly quoted row starts unanswered.
                                rows.currentValue = valueMap.get(rows.id);
                                optionsList.add(rows);
                            }
                        } else {
                            // An empty selection in any quoted question discards every row
                            // collected so far, including rows from earlier quoted questions, and
                            // stops scanning that question. Later quoted questions may still add
                            // rows.
                            optionsList.clear();
                            break;
                        }
                    }
                }
            }
        }
        return optionsList;
    }

    @SuppressWarnings("unchecked")
    private List<RadioQuestionBean.Options> getRadioQuoteOptions(RadioQuestionBean.OptionQuote optionQuote) {
        List<RadioQuestionBean.Options> optionsList = new ArrayList<>();
        List<QuestionnaireCommonBean> questionnaireCommonBeanList = new ArrayList<>();
        if (optionQuote.isEnabled && optionQuote.quoteTopicIds != null && optionQuote.quoteTopicIds.length > 0) {
            for (QuestionnaireCommonBean common : getAllQuestionsFromCurrentPage()) {
                if (Arrays.asList(optionQuote.quoteTopicIds).contains(common.id)) {
                    questionnaireCommonBeanList.add(common);
                }
            }
        }
        for (QuestionnaireCommonBean item : questionnaireCommonBeanList) {
            if (item instanceof CheckboxQuestionBean) {
                // 只支持多选题
                for (CheckboxQuestionBean.CheckBoxOptions options : ((CheckboxQuestionBean) item).options) {
                    if (((CheckboxQuestionBean) item).currentValue instanceof List<?>) {
                        List<String> optionValueList = (List<String>) ((CheckboxQuestionBean) item).currentValue;
                        if (optionValueList.size() > 0) {
                            if (optionValueList.contains(options.id)) {
                                optionsList.add(options);
                            }
                        } else {
                            optionsList.clear();
                            break;
                        }
                    }
                }
            }
        }
        return optionsList;
    }

    /**
     * Same flow as radioOnBindViewHolder: quoting replaces the bean's options with the ones
     * selected elsewhere, groups take priority over the flat list, and an empty result leaves the
     * option area blank.
     */
    private void checkboxOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean, int position) {
        CheckboxQuestionBean checkboxQuestionBean = (CheckboxQuestionBean) bean;
        if (checkboxQuestionBean.optionQuote != null && checkboxQuestionBean.optionQuote.isEnabled) {
            checkboxQuestionBean.options = getCheckboxQuoteOptions(checkboxQuestionBean.optionQuote);
            holder.txtQuoteTip.setVisibility(View.VISIBLE);
        } else {
            holder.txtQuoteTip.setVisibility(View.GONE);
        }
        if (checkboxQuestionBean.optionGroups != null && checkboxQuestionBean.optionGroups.size() > 0) {
            holder.optionsRootLayout.removeAllViews();
            for (int i = 0; i < checkboxQuestionBean.optionGroups.size(); i++) {
                CheckboxQuestionBean.CheckboxOptionGroup optionGroup = checkboxQuestionBean.optionGroups.get(i);
                if (checkboxQuestionBean.optionGroupsSetting.showGroupName) {
                    if (!TextUtils.isEmpty(optionGroup.name)) {
                        holder.optionsRootLayout.addView(buildGroupNameView(optionGroup.name));
                    }
                }
                addCheckboxOptionLayout(holder, checkboxQuestionBean, position, optionGroup.options);
            }
        } else if (checkboxQuestionBean.options != null && checkboxQuestionBean.options.size() > 0) {
            holder.optionsRootLayout.removeAllViews();
            addCheckboxOptionLayout(holder, checkboxQuestionBean, position, checkboxQuestionBean.options);
        } else {
            // 选项是动态引用题的选项，所以在所引用的对象的值能够满足时，才会有选项显示出来，否则没有选项显示
            holder.optionsRootLayout.removeAllViews();
        }
    }

    /**
     * Builds one freshly inflated row for each checkbox option that is neither flagged hidden nor
     * hidden by its relations.
     */
    private void addCheckboxOptionLayout(QuestionnaireRecyclerAdapterViewHolder holder, CheckboxQuestionBean bean, int position, List<CheckboxQuestionBean.CheckBoxOptions> options) {
        for (int i = 0; i < options.size(); i++) {
            CheckboxQuestionBean.CheckBoxOptions checkboxOption = options.get(i);
            if (checkboxOption.isHidden || this.isOptionRelationHidden(checkboxOption)) {
                continue;
            }
            View vCheckboxGroup = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_checkbox_layout"), null);
            if (this.checkboxTypeInitView(vCheckboxGroup, checkboxOption, bean, position)) {
                holder.optionsRootLayout.addView(vCheckboxGroup);
            }
        }
    }

    /**
     * Checkbox counterpart of getRadioQuoteOptions, with the same ordering, by-reference sharing
     * and empty-selection rule. The quote settings use the radio bean's OptionQuote type.
     */
    @SuppressWarnings("unchecked")
    private List<CheckboxQuestionBean.CheckBoxOptions> getCheckboxQuoteOptions(RadioQuestionBean.OptionQuote optionQuote) {
        List<CheckboxQuestionBean.CheckBoxOptions> optionsList = new ArrayList<>();
        List<QuestionnaireCommonBean> questionnaireCommonBeanList = new ArrayList<>();
        if (optionQuote.isEnabled && optionQuote.quoteTopicIds != null && optionQuote.quoteTopicIds.length > 0) {
            for (QuestionnaireCommonBean common : getAllQuestionsFromCurrentPage()) {
                if (Arrays.asList(optionQuote.quoteTopicIds).contains(common.id)) {
                    questionnaireCommonBeanList.add(common);
                }
            }
        }
        for (QuestionnaireCommonBean item : questionnaireCommonBeanList) {
            if (item instanceof CheckboxQuestionBean) {
                // 只支持多选题
                for (CheckboxQuestionBean.CheckBoxOptions options : ((CheckboxQuestionBean) item).options) {
                    if (((CheckboxQuestionBean) item).currentValue instanceof List<?>) {
                        List<String> optionValueList = (List<String>) ((CheckboxQuestionBean) item).currentValue;
                        if (optionValueList.size() > 0) {
                            if (optionValueList.contains(options.id)) {
                                optionsList.add(options);
                            }
                        } else {
                            optionsList.clear();
                            break;
                        }
                    }
                }
            }
        }
        return optionsList;
    }

    /**
     * Binds a fill-blank item. Text fields commit their text only when they lose focus. Year-month
     * and date inputs show a tappable text view instead and take their value from a picker. The
     * input type, icon and height are reset on every bind because holders are recycled across
     * fill-blank items.
     */
    @SuppressLint("InflateParams")
    private void fillBlankOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean, int position) {
        // Registered so clearAllEditTextFocus can reach it. A recycled holder's field is added
        // again on each bind.
        editTextList.add(holder.editText);

        FillBlankQuestionBean fillBlankQuestionBean = (FillBlankQuestionBean) bean;
        holder.editText.setHint(ResourceUtil.getString(context, "t4f_aics_redemption_placeholder"));
        // A stored value is shown in both views with the cursor at its end. With no value, the
        // picker view shows a "please select" text.
        if (fillBlankQuestionBean.currentValue != null) {
            holder.editText.setText(String.valueOf(fillBlankQuestionBean.currentValue));
            holder.editText.setSelection(String.valueOf(fillBlankQuestionBean.currentValue).length());
            holder.etTextView.setText(String.valueOf(fillBlankQuestionBean.currentValue));
        } else {
            holder.editText.setText("");
            holder.etTextView.setText(ResourceUtil.getString(context, "t4f_aics_questionnaire_please_select"));
        }
        if (fillBlankQuestionBean.inputType.equals("textarea")) {
            holder.editText.setSingleLine(false);
        } else {
            holder.editText.setSingleLine(true);
        }
        // The tag holds the bound position, so the focus listener knows which item the field
        // currently serves.
        holder.editText.setTag(position);
        // Gaining focus records the position, and losing focus at the recorded position copies the
        // text into the bean. Example: the field at 2 gains focus and 2 is recorded. Tapping the
        // field at 5 makes field 2 lose focus and commit its text, then field 5 gains focus and 5
        // is recorded.
        holder.editText.setOnFocusChangeListener((view, b) -> {
            int pos = (int) view.getTag();
            if (!b && mFocusPosition == pos) {
                fillBlankQuestionBean.currentValue = holder.editText.getText().toString();
            } else {
                mFocusPosition = pos;
            }
        });
        // Cleared first so a recycled field does not keep the phone or email icon of another item.
        holder.editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.editText.setCompoundDrawablePadding(0);
        // Picker inputs hide the EditText and show the text view, and every other type does the
        // reverse.
        if (fillBlankQuestionBean.inputType.equals("yearMonth") || fillBlankQuestionBean.inputType.equals("date")) {
            holder.editText.setVisibility(View.GONE);
            holder.etTextView.setVisibility(View.VISIBLE);
        } else {
            holder.editText.setVisibility(View.VISIBLE);
            holder.etTextView.setVisibility(View.GONE);
        }
        // Defaults for every type, which the switch overrides: plain text and a height of 36dp,
        // which is 72 pixels at density 2. An unknown inputType keeps these defaults.
        holder.editText.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewGroup.LayoutParams layoutParams = holder.editText.getLayoutParams();
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());
        // textarea gets multi-line input and a height of 108dp. The phone kinds and email get a
        // matching keyboard and an icon. decimal and integer both allow a sign, and decimal also
        // allows a point. The picker types connect the text view to a dialog.
        switch (fillBlankQuestionBean.inputType) {
            case "textarea":
                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, context.getResources().getDisplayMetrics());
                break;
            case "landline":
            case "phone":
            case "phoneOrLandline":
                holder.editText.setInputType(InputType.TYPE_CLASS_PHONE);
                holder.editText.setCompoundDrawablesWithIntrinsicBounds(ResourceUtil.getMipmap(context, "t4f_aics_icon_phone"), null, null, null);
                holder.editText.setCompoundDrawablePadding(10);
                break;
            case "email":
                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                holder.editText.setCompoundDrawablesWithIntrinsicBounds(ResourceUtil.getMipmap(context, "t4f_aics_icon_email"), null, null, null);
                holder.editText.setCompoundDrawablePadding(10);
                break;
            case "decimal":
                holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "integer":
                holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case "yearMonth":
            case "date":
                // inputType is read again when the view is clicked. The picked value reaches the
                // screen through notifyDataChanged, which rebinds this item.
                holder.etTextView.setOnClickListener(v -> {
                    if (fillBlankQuestionBean.inputType.equals("yearMonth")) {
                        showDatePickerDialog(fillBlankQuestionBean, holder.etTextView, position);
                    } else if (fillBlankQuestionBean.inputType.equals("date")){
                        showDatimePickerDialog(fillBlankQuestionBean, holder.etTextView, position);
                    }
                });
                holder.etTextView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtil.getMipmap(context, "t4f_aics_icon_year_month_date"), null, null, null);
                holder.etTextView.setCompoundDrawablePadding(20);
                break;
        }
        // The edited params are set again so a height change takes effect on a recycled view.
        holder.editText.setLayoutParams(layoutParams);
    }

    /**
     * Builds one rating row of a star, thumb or heart matrix, with one star per column. A stored
     * column at index i is shown as rating i + 1, or as (i + 1) / 2 with half scores. Example:
     * with half scores, column index 4 shows as 2.5. Returns false only when the view or the row
     * is missing.
     */
    private boolean matrixScaleOtherTypeInitView(View item, MatrixScaleQuestionBean.Rows rows, int position, MatrixScaleQuestionBean bean) {
        if (item == null || rows == null) {
            return false;
        }
        String scoreDisplayType = bean.scoreDisplayType;
        boolean isHalfScore = bean.isHalfScore;
        List<MatrixScaleQuestionBean.Columns> columnsList = bean.columns;

        TextView txtTitle = item.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_item_matrix_scale_other_title"));
        txtTitle.setMovementMethod(LinkMovementMethod.getInstance());
        txtTitle.setText(Utils.getClickableHtml(rows.title, context, null));
        txtTitle.setVisibility(TextUtils.isEmpty(rows.title) ? View.GONE : View.VISIBLE);
        NewBaseRatingBar ratingBar = item.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_item_matrix_scale_other_rating_bar"));
        // An unknown display type keeps the bar's default drawables.
        if (scoreDisplayType.equals("star")) {
            ratingBar.setEmptyDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_star_uncheck"));
            ratingBar.setFilledDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_star_checked"));
        } else if (scoreDisplayType.equals("thumb")) {
            ratingBar.setEmptyDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_thumb_uncheck"));
            ratingBar.setFilledDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_thumb_checked"));
        } else if (scoreDisplayType.equals("heart")) {
            ratingBar.setEmptyDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_heart_uncheck"));
            ratingBar.setFilledDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_heart_checked"));
        }
        ratingBar.setHalf(isHalfScore);
        ratingBar.setNumStars(columnsList.size());
        if (rows.currentValue != null) {
            // 由于0，0.5，1，1.5 <此处的1.5跟0.5、1是一个效果，当1.5接收点击事件之后就变成1.5了, 因为有0.5的显示倍率，>---- 有待提升
            for (int i = 0; i < columnsList.size(); i++) {
                if (rows.currentValue.equals(columnsList.get(i).id)) {
                    if (isHalfScore) {
                        float newRating = (i + 1) / 2.0f;
                        ratingBar.setRating(newRating);
                        ratingBar.publicFillRatingBar(newRating);
                    } else {
                        ratingBar.setRating(i + 1);
                    }
                    break;
                }
            }
        }
        // When isButtonClicked is true, the half-or-full popup opens. Any other change maps the
        // rating to a column whose index is the whole part minus one, clamped at 0. Example:
        // rating 3.0 picks column index 2, and rating 0.5 picks index 0.
        ratingBar.setOnRatingChangeListener((view, rating, fromUser, isButtonClicked) -> {
            if (isButtonClicked) {
                showPopupWindow(ratingBar, rating, bean, position, bean.scoreDisplayType, rows);
            } else {
                int index = (int) (rating >= 1 ? rating : 1) - 1;
                rows.currentValue = columnsList.get(index).id;
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            }
        });
        return true;
    }

    /**
     * Builds one NPS row: a bar with one step per column, labelled with the column scores, whose
     * progress is the column index. A stored answer sets the progress to the matching column. A
     * negative progress from the bar clears the row to an empty string.
     */
    private boolean matrixScaleNpsTypeInitView(View item, MatrixScaleQuestionBean.Rows rows, int position, MatrixScaleQuestionBean bean) {
        if (item == null || rows == null) {
            return false;
        }
        List<MatrixScaleQuestionBean.Columns> columnsList = bean.columns;

        TextView txtTitle = item.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_item_matrix_scale_nps_title"));
        txtTitle.setMovementMethod(LinkMovementMethod.getInstance());
        txtTitle.setText(Utils.getClickableHtml(rows.title, context, null));
        txtTitle.setVisibility(TextUtils.isEmpty(rows.title) ? View.GONE : View.VISIBLE);
        NewNpsRatingBar seekBar = item.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_item_matrix_scale_nps_rating_bar"));
        seekBar.setScoreList(buildScoreList(columnsList));
        seekBar.setMax(columnsList.size() - 1);
        if (rows.currentValue != null) {
            for (int i = 0; i < columnsList.size(); i++) {
                if (rows.currentValue.equals(columnsList.get(i).id)) {
                    seekBar.setProgress(i);
                    break;
                }
            }
        }
        seekBar.setOnSeekBarChangeListener((bar, progress) -> {
            if (progress >= 0) {
                rows.currentValue = columnsList.get(progress).id;
            } else {
                rows.currentValue = "";
            }
            bean.isCanSubmit(context);
            notifyDataChanged(position);
        });
        return true;
    }

    /**
     * Column scores as text, in column order, so label i matches progress i.
     */
    private List<String> buildScoreList(List<MatrixScaleQuestionBean.Columns> columnsList) {
        List<String> result = new ArrayList<>();
        for (MatrixScaleQuestionBean.Columns columns : columnsList) {
            result.add(Integer.toString(columns.score));
        }
        return result;
    }

    /**
     * Each row gets either an NPS bar or a rating bar, chosen by the question's display type.
     */
    private void addMatrixScaleOtherLayout(QuestionnaireRecyclerAdapterViewHolder holder, MatrixScaleQuestionBean questionBean, int position, List<MatrixScaleQuestionBean.Rows> rowsList) {
        for (MatrixScaleQuestionBean.Rows rows : rowsList) {
            if (questionBean.scoreDisplayType.equals("nps")) {
                View vMatrixScaleNps = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_matrix_scale_nps"), null);
                if (this.matrixScaleNpsTypeInitView(vMatrixScaleNps, rows, position, questionBean)) {
                    holder.optionsRootLayout.addView(vMatrixScaleNps);
                }
            } else {
                View vMatrixScaleOther = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_matrix_scale_other"), null);
                if (this.matrixScaleOtherTypeInitView(vMatrixScaleOther, rows, position, questionBean)) {
                    holder.optionsRootLayout.addView(vMatrixScaleOther);
                }
            }
        }
    }

    /**
     * For every row, adds one description cell per column, with the row title only in the first
     * cell, and one RadioButton per column tagged with that column's id. The buttons take weight 1
     * so they line up under the column headers, which use the same weight.
     */
    private void addMatrixScaleRadioLayout(List<MatrixScaleQuestionBean.Rows> rowsList, int size, List<MatrixScaleQuestionBean.Columns> columnsList, MatrixScaleQuestionBean bean, int position, LinearLayout contentLayout) {
        for (MatrixScaleQuestionBean.Rows rows : rowsList) {
            View contentItem = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_matrix_scale_radio"), null);

            LinearLayout layoutDesc = contentItem.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_item_matrix_scale_radio_desc_layout"));
            RadioGroup radioGroup = contentItem.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_item_matrix_scale_radio_group"));

            for (int k = 0; k < size; k++) {
                TextView textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                if (k == 0) {
                    textView.setText(Utils.getClickableHtml(rows.title, context, null));
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setPadding(Utils.dp(context, 10), Utils.dp(context, 10), Utils.dp(context, 10), Utils.dp(context, 5));
                textView.setTextColor(context.getResources().getColor(ResourceUtil.getColor(context, "normalBlack")));
                layoutDesc.addView(textView);

                RadioButton radioButton = new RadioButton(context);
                // The tag carries the column id that the listener stores as the row's answer.
                radioButton.setTag(columnsList.get(k).id);
                // The button is checked before the listener is attached, so restoring the saved
                // column neither writes back nor triggers a refresh.
                if (columnsList.get(k).id.equals(rows.currentValue)) {
                    radioButton.setChecked(true);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                layoutParams.gravity = Gravity.CENTER;
                radioButton.setLayoutParams(layoutParams);
                radioButton.setPadding(0, Utils.dp(context, 5), 0, Utils.dp(context, 10));
                // A text size of zero and a transparent button leave only the selector drawable
                // above each button visible.
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
                radioButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourceUtil.getDrawable(context, "t4f_aics_questionnaire_radio_selector"), null, null);
                radioButton.setButtonDrawable(android.R.color.transparent);
                radioGroup.addView(radioButton);
            }

            // group.findViewById(i) returns the newly checked button. Its tag becomes the row's
            // answer, then validation and the refresh run.
            radioGroup.setOnCheckedChangeListener((group, i) -> {
                RadioButton selectedRadioButton = group.findViewById(i);
                rows.currentValue = (String) selectedRadioButton.getTag();
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            });
            contentLayout.addView(contentItem);
        }
    }

    /**
     * Builds the radio-grid matrix: a header row of column titles, then the rows, either grouped
     * under named headers or listed flat. Returns false when the view, the rows or the columns are
     * missing.
     */
    private boolean matrixScaleRadioTypeInitView(View item, int position, MatrixScaleQuestionBean bean) {
        if (item == null) {
            return false;
        }
        List<MatrixScaleQuestionBean.Rows> rowsList = bean.rows;
        List<MatrixScaleQuestionBean.Columns> columnsList = bean.columns;
        if (rowsList == null || columnsList == null) {
            return false;
        }

        int size = columnsList.size();
        LinearLayout titleLayout = item.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_item_matrix_scale_radio_title_layout"));
        for (MatrixScaleQuestionBean.Columns columns : columnsList) {
            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            textView.setGravity(Gravity.CENTER);
            textView.setText(columns.title);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setPadding(0, Utils.dp(context, 15), 0, Utils.dp(context, 15));
            textView.setTextColor(context.getResources().getColor(ResourceUtil.getColor(context, "normalBlack")));
            titleLayout.addView(textView);
        }

        LinearLayout contentLayout = item.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_item_matrix_scale_radio_content_layout"));
        if (bean.optionGroups != null && bean.optionGroups.size() > 0) {
            for (int n = 0; n < bean.optionGroups.size(); n++) {
                MatrixScaleQuestionBean.MatrixScaleOptionGroup optionGroup = bean.optionGroups.get(n);
                if (!TextUtils.isEmpty(optionGroup.name)) {
                    contentLayout.addView(buildGroupNameView(optionGroup.name));
                }
                addMatrixScaleRadioLayout(optionGroup.rows, size, columnsList, bean, position, contentLayout);
            }
        } else {
            addMatrixScaleRadioLayout(rowsList, size, columnsList, bean, position, contentLayout);
        }

        return true;
    }

    /**
     * Binds a matrix. When row quoting is on, the rows are rebuilt from the quoted checkbox
     * answers and existing answers are kept by row id. Example: rows o1=c2 and o2=c1 with the
     * quoted selection now o2 and o3 become o2=c1 plus a new, unanswered o3. Star, heart, thumb
     * and nps use one bar per row; other display types use the radio grid.
     */
    private void matrixScaleOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean, int position) {
        MatrixScaleQuestionBean matrixScaleQuestionBean = (MatrixScaleQuestionBean) bean;
        if (matrixScaleQuestionBean.rowQuote != null && matrixScaleQuestionBean.rowQuote.isEnabled) {
            // 处理旧值
            Map<String, String> valueMap = new HashMap<>();
            for (MatrixScaleQuestionBean.Rows rows : matrixScaleQuestionBean.rows) {
                valueMap.put(rows.id, rows.currentValue);
            }
            // 为选项赋值
            matrixScaleQuestionBean.rows = getQuoteRows(matrixScaleQuestionBean.rowQuote, valueMap);
            holder.txtQuoteTip.setVisibility(View.VISIBLE);
        } else {
            holder.txtQuoteTip.setVisibility(View.GONE);
        }
        // Cleared before the early return, so an item with no rows or columns shows an empty area
        // instead of recycled content.
        holder.optionsRootLayout.removeAllViews();
        if (matrixScaleQuestionBean.rows == null || matrixScaleQuestionBean.rows.size() <= 0
                || matrixScaleQuestionBean.columns == null || matrixScaleQuestionBean.columns.size() <= 0) {
            return;
        }
        if (matrixScaleQuestionBean.scoreDisplayType.equals("star")
                || matrixScaleQuestionBean.scoreDisplayType.equals("heart")
                || matrixScaleQuestionBean.scoreDisplayType.equals("thumb")
                || matrixScaleQuestionBean.scoreDisplayType.equals("nps")) {
            if (matrixScaleQuestionBean.optionGroups != null && matrixScaleQuestionBean.optionGroups.size() > 0) {
                for (int i = 0; i < matrixScaleQuestionBean.optionGroups.size(); i++) {
                    MatrixScaleQuestionBean.MatrixScaleOptionGroup optionGroup = matrixScaleQuestionBean.optionGroups.get(i);
                    if (!TextUtils.isEmpty(optionGroup.name)) {
                        holder.optionsRootLayout.addView(buildGroupNameView(optionGroup.name));
                    }
                    addMatrixScaleOtherLayout(holder, matrixScaleQuestionBean, position, optionGroup.rows);
                }
            } else {
                addMatrixScaleOtherLayout(holder, matrixScaleQuestionBean, position, matrixScaleQuestionBean.rows);
            }
        } else {
            View vMatrixScaleRadio = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_matrix_scale_radio_outer"), null);
            if (this.matrixScaleRadioTypeInitView(vMatrixScaleRadio, position, matrixScaleQuestionBean)) {
                holder.optionsRootLayout.addView(vMatrixScaleRadio);
            }
        }
    }

    /**
     * Enables the page button with the submit label on the last page and the next-page label
     * otherwise. It also drops the minimum-time timer so the next page can create its own.
     */
    private void resetButtonNormalState(QuestionnaireRecyclerAdapterViewHolder holder, boolean isEnd) {
        holder.button.setEnabled(true);
        holder.button.setBackground(ResourceUtil.getDrawable(context, "tgs_aics_diagnose_selector_button"));
        holder.button.setText(ResourceUtil.getString(context, isEnd ? "t4f_aics_sumbit" : "t4f_aics_next_page"));
        if (minCountDownTimer != null) {
            minCountDownTimer.cancel();
            minCountDownTimer = null;
        }
    }

    /**
     * Cancels and drops both page timers. Callers use it to stop countdowns that would otherwise
     * keep ticking and, in the case of the time limit, save and advance the page.
     */
    public void releaseCountDownTimer() {
        if (minCountDownTimer != null) {
            minCountDownTimer.cancel();
            minCountDownTimer = null;
        }
        if (maxCountDownTimer != null) {
            maxCountDownTimer.cancel();
            maxCountDownTimer = null;
        }
    }

    /**
     * Binds the page-break button only once per paginator bean, because isRenderedUI makes later
     * binds of the same bean return at once. It starts the minimum-time lock, the time-limit
     * countdown, and the button's validate, save and advance handler.
     */
    @SuppressLint("SetTextI18n")
    private void paginatorOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean) {
        PaginationQuestionBean paginationBean = (PaginationQuestionBean) bean;
        if (paginationBean.isRenderedUI) {
            return;
        } else {
            paginationBean.isRenderedUI = true;
        }
        // A positive minimum time keeps the button disabled until the countdown ends. Without one,
        // the button is enabled at once.
        if (paginationBean.minFillTSecond > 0) {
            minCountDownTime = paginationBean.minFillTSecond;
            holder.button.setEnabled(false);
            holder.button.setBackground(ResourceUtil.getDrawable(context, "tgs_aics_diagnose_button_disable"));

            if (minCountDownTimer == null) {
                // The tick label rounds the remaining time up to whole seconds: 4300 ms left shows
                // as 5.
                minCountDownTimer = new CountDownTimer(minCountDownTime * 1000L, 1000) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onTick(long millisUntilFinished) {
                        holder.button.setText(String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_some_seconds_go_on"), (millisUntilFinished / 1000 + 1)));
                    }

                    @Override
                    public void onFinish() {
                        resetButtonNormalState(holder, paginationBean.isEnd);
                    }
                }.start();
            }
        } else {
            resetButtonNormalState(holder, paginationBean.isEnd);
        }

        // The time limit is shown outside the list in txtMaxFillSecond, rounded the same way.
        if (paginationBean.maxFillTSecond > 0) {
            txtMaxFillSecond.setVisibility(View.VISIBLE);
            maxCountDownTime = paginationBean.maxFillTSecond;

            // Only one time-limit timer runs; a rebind while one is active starts nothing.
            if (maxCountDownTimer == null) {
                maxCountDownTimer = new CountDownTimer(maxCountDownTime * 1000L, 1000L) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onTick(long millisUntilFinished) {
                        txtMaxFillSecond.setText(String.format(ResourceUtil.getString(context, "t4f_aics_questionnaire_current_page_remaining_answer_time"), (millisUntilFinished / 1000 + 1)));
                    }

                    @Override
                    public void onFinish() {
                        // When the page time runs out, the page is saved and submitted or left
                        // without the validation that the button runs. Focus is cleared first so
                        // that text still being typed reaches its bean.
                        if (maxCountDownTimer != null) {
                            maxCountDownTimer.cancel();
                            maxCountDownTimer = null;
                        }
                        txtMaxFillSecond.setVisibility(View.GONE);
                        clearAllEditTextFocus();
                        // The result of the save is not checked here, unlike on the button path,
                        // so the submit or advance follows either way.
                        saveCurrentPageData();
                        submitDataOrNextPage(paginationBean);
                    }
                }.start();
            }
        } else {
            txtMaxFillSecond.setVisibility(View.GONE);
        }

        // The order matters. Clearing focus writes typed text into the beans, validation then sees
        // that text, and the page is saved only when validation passes because && stops early.
        holder.button.setOnClickListener(v -> {
            // 为什么要清除 EditText 的焦点？
            // 在 RecyclerView 中，会复用创建 View，但是如果不把焦点重置的话 RecyclerView 是会保持上一次用户的输入操作的
            // 所以在进入下一页的时候在 EditText 中暂存了值
            try {
                clearAllEditTextFocus();

                if (canLoadNextPageOrSubmit() && saveCurrentPageData()) {
                    submitDataOrNextPage(paginationBean);
                }
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
        });
    }

    /**
     * Public so the host can also commit fill-blank text before it reads the answers.
     */
    public void clearAllEditTextFocus() {
        if (editTextList.size() > 0) {
            // 为什么要清除 EditText 的焦点？
            // 在 RecyclerView 中，会复用创建 View，但是如果不把焦点重置的话 RecyclerView 是会保持上一次用户的输入操作的
            // 所以在进入下一页的时候在 EditText 中暂存了值
            for (EditText editText : editTextList) {
                editText.clearFocus();
            }
        }
    }

    /**
     * On the last page, once answers have been saved, this adds time_taken in whole seconds and
     * sends the flat answers to the listener; 125400 ms elapsed gives 125. Any other page moves on
     * to the next one.
     */
    private void submitDataOrNextPage(PaginationQuestionBean paginationBean) {
        try {
            if (paginationBean.isEnd && this.finalSubmitJsonData != null) {
                long timeTakenInSeconds = (System.currentTimeMillis() - this.startTimestamp) / 1000;
                this.finalSubmitJsonData.put("time_taken", timeTakenInSeconds);
                if (this.listener != null) {
                    this.listener.onSubmitClick(this.finalSubmitJsonData.toString());
                }
            } else {
                next();
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * Cancels both timers so the next page's paginator can start fresh ones, then advances and
     * loads. The time-limit text is hidden after loading, and the new page's paginator shows it
     * again when it binds during the next layout pass.
     */
    private void next() {
        if (minCountDownTimer != null) {
            minCountDownTimer.cancel();
            minCountDownTimer = null;
        }
        if (maxCountDownTimer != null) {
            maxCountDownTimer.cancel();
            maxCountDownTimer = null;
        }
        currentIndex++;
        loadNextPage();
        txtMaxFillSecond.setVisibility(View.GONE);
    }

    /**
     * Validates every item on the shown page that is not hidden, without stopping at the first
     * failure, so each failing item shows its error. The listener is asked to scroll only to the
     * first failing index. Returns true when all items pass.
     */
    private boolean canLoadNextPageOrSubmit() {
        boolean isCanNext = true;
        boolean isSendPositionMessage = false;

        for (int i = 0; i < questions.size(); i++) {
            QuestionnaireCommonBean item = questions.get(i);
            // Hidden items are not validated, so a required question hidden by a relation never
            // blocks the page.
            if (item.isHidden || isRelationHidden(item)) {
                continue;
            }
            if (!item.isCanSubmit(context)) {
                isCanNext = false;

                // Redraws the whole list so the new error lines appear.
                notifyDataSetChanged();

                if (!isSendPositionMessage) {
                    isSendPositionMessage = true;
                    if (listener != null) {
                        this.listener.onSmoothToPosition(i);
                    }
                }
            }
        }
        return isCanNext;
    }

    /**
     * The end button runs the page button's checks, then submits when the save succeeds.
     */
    private void endOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean) {
        holder.button.setOnClickListener(v -> {
            try {
                clearAllEditTextFocus();
                // time_taken is computed anew on every press, so a retry after a failed check
                // reports the later time.
                if (canLoadNextPageOrSubmit() && saveCurrentPageData() && this.finalSubmitJsonData != null) {
                    long timeTakenInSeconds = (System.currentTimeMillis() - this.startTimestamp) / 1000;
                    this.finalSubmitJsonData.put("time_taken", timeTakenInSeconds);
                    if (this.listener != null) {
                        this.listener.onSubmitClick(this.finalSubmitJsonData.toString());
                    }
                }
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
        });
    }

    /**
     * Clears the option area, then builds one scale control from the bean's options. With no
     * options, the area stays empty.
     */
    private void regularScaleOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean, int position) {
        RegularScaleBean regularScaleBean = (RegularScaleBean) bean;

        holder.optionsRootLayout.removeAllViews();
        if (regularScaleBean.options == null || regularScaleBean.options.size() <= 0) {
            return;
        }

        View common = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_item_regular_scale_common"), null);
        if (this.regularScaleTypeInitView(common, regularScaleBean, position)) {
            holder.optionsRootLayout.addView(common);
        }
    }

    /**
     * Labels the two ends with the first and last option labels and adds the control chosen by the
     * display type. An unknown type adds no control but still returns true.
     */
    private boolean regularScaleTypeInitView(View view, RegularScaleBean bean, int position) {
        if (view == null) {
            return false;
        }

        TextView txtWorstDesc = view.findViewById(ResourceUtil.getId(context, "t4f_aics_regular_scale_worst_desc"));
        txtWorstDesc.setText(bean.options.get(0).label);
        TextView txtBestDesc = view.findViewById(ResourceUtil.getId(context, "t4f_aics_regular_scale_best_desc"));
        txtBestDesc.setText(bean.options.get(bean.options.size() - 1).label);

        LinearLayout contentLayout = view.findViewById(ResourceUtil.getId(context, "t4f_aics_regular_scale_content_layout"));
        if (bean.scoreDisplayType.equals("number")) {
            contentLayout.addView(buildRegularScaleNumberRadio(bean, position));
        } else if (bean.scoreDisplayType.equals("radio")) {
            contentLayout.addView(buildRegularScaleRadioGroup(bean, position));
        } else if (bean.scoreDisplayType.equals("nps")) {
            contentLayout.addView(buildRegularScaleNPS(bean, position));
        } else if (bean.scoreDisplayType.equals("star") || bean.scoreDisplayType.equals("thumb") || bean.scoreDisplayType.equals("heart")) {
            contentLayout.addView(buildRegularScaleOther(bean, position));
        }

        return true;
    }

    /**
     * Number scale: one round button per option showing that option's value. The buttons sit
     * inside per-cell LinearLayouts rather than directly in the RadioGroup, so the group does not
     * uncheck the others. Which button shows as checked is rebuilt from bean.currentValue on each
     * bind.
     */
    private View buildRegularScaleNumberRadio(RegularScaleBean bean, int position) {
        RadioGroup numberRadioGroup = new RadioGroup(context);
        numberRadioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        numberRadioGroup.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < bean.options.size(); i++) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            linearLayout.setGravity(Gravity.CENTER);
            numberRadioGroup.addView(linearLayout);
            CustomRadioButton numberRadioButton = new CustomRadioButton(context);
            numberRadioButton.setTag(bean.options.get(i).id);
            // The button is checked before the listener is attached, so restoring the answer does
            // not write it back.
            numberRadioButton.setChecked(bean.options.get(i).id.equals(bean.currentValue));
            numberRadioButton.setSingleLine();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dp(context, 30), Utils.dp(context, 30));
            layoutParams.gravity = Gravity.CENTER;
            numberRadioButton.setLayoutParams(layoutParams);
            numberRadioButton.setText(bean.options.get(i).value);
            // The text colour comes from a colour-state selector stored as a drawable resource, so
            // checked and unchecked text look different.
            numberRadioButton.setTextColor(context.getResources().getColorStateList(ResourceUtil.getResourceId(context, "t4f_aics_questionnaire_number_radio_text_selector", "drawable")));
            numberRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            numberRadioButton.setButtonDrawable(android.R.color.transparent);
            numberRadioButton.setBackground(ResourceUtil.getDrawable(context, "t4f_aics_questionnaire_number_radio_background_selector"));
            numberRadioButton.setGravity(Gravity.CENTER);
            // Any state change of this button stores its tag, then validation and the refresh
            // rebuild the row.
            numberRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                bean.currentValue = buttonView.getTag();
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            });
            linearLayout.addView(numberRadioButton);
        }
        return numberRadioGroup;
    }

    /**
     * Star, thumb or heart scale for a regular-scale question. It uses the same option-to-rating
     * mapping as the matrix rating rows, with clearing by tap disabled.
     */
    private View buildRegularScaleOther(RegularScaleBean bean, int position) {
        boolean isHalfScore = bean.isHalfScore;
        int size = bean.options.size();
        NewBaseRatingBar ratingBar = new NewBaseRatingBar(context);
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (bean.scoreDisplayType.equals("star")) {
            ratingBar.setEmptyDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_star_uncheck"));
            ratingBar.setFilledDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_star_checked"));
        } else if (bean.scoreDisplayType.equals("thumb")) {
            ratingBar.setEmptyDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_thumb_uncheck"));
            ratingBar.setFilledDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_thumb_checked"));
        } else if (bean.scoreDisplayType.equals("heart")) {
            ratingBar.setEmptyDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_heart_uncheck"));
            ratingBar.setFilledDrawable(ResourceUtil.getMipmap(context, "t4f_aics_icon_heart_checked"));
        }
        ratingBar.setClearRatingEnabled(false);
        ratingBar.setHalf(isHalfScore);
        ratingBar.setNumStars(size);
        if (bean.currentValue != null) {
            // 由于0，0.5，1，1.5 <此处的1.5跟0.5、1是一个效果，当1.5接收点击事件之后就变成1.5了, 因为有0.5的显示倍率，>---- 有待提升
            for (int i = 0; i < size; i++) {
                if (bean.currentValue.equals(bean.options.get(i).id)) {
                    if (isHalfScore) {
                        float newRating = (i + 1) / 2.0f;
                        ratingBar.setRating(newRating);
                        ratingBar.publicFillRatingBar(newRating);
                    } else {
                        ratingBar.setRating(i + 1);
                    }
                    break;
                }
            }
        }
        // The same mapping as the matrix rating rows applies: rating 4.0 stores option index 3,
        // and anything below 1 stores index 0.
        ratingBar.setOnRatingChangeListener((view, rating, fromUser, isButtonClicked) -> {
            if (isButtonClicked) {
                showPopupWindow(ratingBar, rating, bean, position, bean.scoreDisplayType, null);
            } else {
                // 由于0，0.5，1，1.5 <此处的1.5跟0.5、1是一个效果，当1.5接收点击事件之后就变成1.5了, 因为有0.5的显示倍率，>---- 有待提升
                int index = (int) (rating >= 1 ? rating : 1) - 1;
                bean.currentValue = bean.options.get(index).id;
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            }
        });
        return ratingBar;
    }

    /**
     * Shows a small popup above the tapped star that offers its half or full value, then stores
     * the chosen option or column. The popup is centred on star number rating - 1 and raised by
     * its own height plus the bar's height. Example: a star at left 120 with width 40 and a popup
     * of width 80 gives an x offset of 100. Any exception is swallowed and no popup appears.
     */
    private void showPopupWindow(NewBaseRatingBar ratingBar, float rating, QuestionnaireCommonBean bean, int position, String scoreDisplayType, MatrixScaleQuestionBean.Rows rows) {
        try {
            View popView = View.inflate(context, ResourceUtil.getLayout(context, "t4f_aics_questionnaire_rating_pop"), null);

            ImageView imgYellow = popView.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_rating_pop_half_star"));
            ImageView imgYellowFull = popView.findViewById(ResourceUtil.getId(context, "t4f_aics_questionnaire_rating_pop_full_star"));
            if (scoreDisplayType.equals("heart")) {
                imgYellow.setBackground(ResourceUtil.getMipmap(context, "t4f_aics_icon_heart_checked_half"));
                imgYellowFull.setBackground(ResourceUtil.getMipmap(context, "t4f_aics_icon_heart_checked"));
            } else if (scoreDisplayType.equals("thumb")) {
                imgYellow.setBackground(ResourceUtil.getMipmap(context, "t4f_aics_icon_thumb_checked_half"));
                imgYellowFull.setBackground(ResourceUtil.getMipmap(context, "t4f_aics_icon_thumb_checked"));
            } else if (scoreDisplayType.equals("star")) {
                imgYellow.setBackground(ResourceUtil.getMipmap(context, "t4f_aics_icon_star_checked_half"));
                imgYellowFull.setBackground(ResourceUtil.getMipmap(context, "t4f_aics_icon_star_checked"));
            }
            PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
            // 设置点击外部可消失
            popupWindow.setOutsideTouchable(true);
            // 设置可以获取焦点不然popupWindow弹出后就不可点击
            popupWindow.setFocusable(true);

            View view = ratingBar.getPartialViews().get((int) rating - 1);

            // measure(0, 0) measures with an unspecified size, so the popup's width and height are
            // known before it is shown.
            popView.measure(0, 0);
            popupWindow.showAsDropDown(
                    ratingBar,
                    view.getLeft() + view.getWidth() / 2 - popView.getMeasuredWidth() / 2,
                    -(popView.getMeasuredHeight() + ratingBar.getMeasuredHeight())
            );
            // Half choice: rating 3 becomes 2.5, giving index 2.5 * 2 - 1 = 4.
            imgYellow.setOnClickListener(v -> {
                popupWindow.dismiss();
                float newRating = rating - 0.5f;
                ratingBar.publicFillRatingBar(newRating);
                // 这块做了索引换算，原来的 rating 是真实的选项的数组索引 +1，0.5, 1, 1.5。。。。。乘2再减1才是真实的数组索引
                if (bean instanceof RegularScaleBean) {
                    bean.currentValue = ((RegularScaleBean) bean).options.get((int) (newRating * 2 - 1)).id;
                } else if (bean instanceof MatrixScaleQuestionBean) {
                    rows.currentValue = ((MatrixScaleQuestionBean) bean).columns.get((int) (newRating * 2 - 1)).id;
                }
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            });
            imgYellowFull.setOnClickListener(v -> {
                popupWindow.dismiss();
                // Full choice: rating 3 stays 3, giving index 3 * 2 - 1 = 5. A fractional rating
                // such as 2.5 is rounded up to 3 first.
                float newRating = (float) Math.ceil(rating);
                ratingBar.publicFillRatingBar(newRating);
                if (bean instanceof RegularScaleBean) {
                    bean.currentValue = ((RegularScaleBean) bean).options.get((int) (newRating * 2 - 1)).id;
                } else if (bean instanceof MatrixScaleQuestionBean) {
                    rows.currentValue = ((MatrixScaleQuestionBean) bean).columns.get((int) (newRating * 2 - 1)).id;
                }
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Regular-scale NPS bar. The labels are the option values, progress i selects option i, and
     * the maximum is the option count minus one.
     */
    private View buildRegularScaleNPS(RegularScaleBean bean, int position) {
        NewNpsRatingBar seekBar = new NewNpsRatingBar(context);
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        List<String> stringList = new ArrayList<>();
        for (RegularScaleBean.RegularScaleOption option : bean.options) {
            stringList.add(option.value);
        }
        seekBar.setScoreList(stringList);
        seekBar.setMax(bean.options.size() - 1);
        if (bean.currentValue != null) {
            for (int i = 0; i < bean.options.size(); i++) {
                if (bean.currentValue.equals(bean.options.get(i).id)) {
                    seekBar.setProgress(i);
                    break;
                }
            }
        }
        seekBar.setOnSeekBarChangeListener((bar, progress) -> {
            // A negative progress clears the selection
            if (progress >= 0) {
                bean.currentValue = bean.options.get(progress).id;
            } else {
                bean.currentValue = "";
            }

            bean.isCanSubmit(context);
            notifyDataChanged(position);
        });
        return seekBar;
    }

    /**
     * Plain radio scale. The buttons are direct children of the RadioGroup, so the group keeps
     * only one checked, and the answer is the checked button's tag.
     */
    private View buildRegularScaleRadioGroup(RegularScaleBean bean, int position) {
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        radioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < bean.options.size(); i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setTag(bean.options.get(i).id);
            // Set before the change listener is attached, so restoring the answer does not store
            // it again.
            if (bean.options.get(i).id.equals(bean.currentValue)) {
                radioButton.setChecked(true);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.gravity = Gravity.CENTER;
            radioButton.setLayoutParams(layoutParams);
            radioButton.setPadding(0, Utils.dp(context, 5), 0, Utils.dp(context, 10));
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
            radioButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourceUtil.getDrawable(context, "t4f_aics_questionnaire_radio_selector"), null, null);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener((group, i) -> {
            RadioButton selectedRadioButton = group.findViewById(i);
            bean.currentValue = selectedRadioButton.getTag();
            bean.isCanSubmit(context);
            notifyDataChanged(position);
        });
        return radioGroup;
    }

    /**
     * Description items need nothing beyond what commonDealWith already renders.
     */
    private void descriptionOnBindViewHolder(QuestionnaireRecyclerAdapterViewHolder holder, QuestionnaireCommonBean bean) {

    }

    /**
     * True for titles, descriptions, page breaks and end items, which carry no answer. Relation
     * lookups, saving and restoring all skip them.
     */
    private boolean isNotNeedDealWithQuestionType(String questionType) {
        return questionType.equals(QuestionnaireCommonBean.QuestionType.title)
                || questionType.equals(QuestionnaireCommonBean.QuestionType.description)
                || questionType.equals(QuestionnaireCommonBean.QuestionType.paginator)
                || questionType.equals(QuestionnaireCommonBean.QuestionType.end);
    }

    /**
     * Lets the host save the shown page without running validation. Returns false when building
     * the JSON throws.
     */
    public boolean publicSaveCurrentPageData() {
        return saveCurrentPageData();
    }

    /**
     * Builds the shown page's answers and merges them into both answer objects. An unanswered
     * radio, checkbox, matrix row or regular scale stores -3. A radio stores the option id, or the
     * id, a comma and the form text. A checkbox stores an object mapping each option id to its
     * form text or to an empty string. A fill-blank stores its text or an empty string, and each
     * matrix row uses the key questionId_rowId. Example: q1 answered with o2 and form text blue
     * gives q1: o2,blue.
     */
    private boolean saveCurrentPageData() {
        try {
            if (finalSubmitJsonData == null) {
                finalSubmitJsonData = new JSONObject();
            }
            if (finalSubmitJsonDataWithPage == null) {
                finalSubmitJsonDataWithPage = new JSONObject();
            }

            JSONObject currentPageJson = new JSONObject();
            for (QuestionnaireCommonBean bean : questions) {
                if (isNotNeedDealWithQuestionType(bean.questionType)) {
                    continue;
                }
                if (bean instanceof RadioQuestionBean) {
                    // Radio answers are read as Strings; null or empty means unanswered.
                    if (bean.currentValue == null || TextUtils.isEmpty((String) bean.currentValue)) {
                        currentPageJson.put(bean.id, -3);
                    } else {
                        RadioQuestionBean radioQuestionBean = (RadioQuestionBean) bean;

                        String inputContent = "";
                        // Form text is taken only from the selected option, and only when its form
                        // holds a non-null value. Empty form text leaves the plain id.
                        for (RadioQuestionBean.Options options : radioQuestionBean.options) {
                            if (options.id.equals(radioQuestionBean.currentValue)) {
                                if (options.optionForm != null) {
                                    if (options.optionForm.currentValue != null) {
                                        inputContent = options.optionForm.currentValue;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(inputContent)) {
                            currentPageJson.put(radioQuestionBean.id, radioQuestionBean.currentValue + "," + inputContent);
                        } else {
                            currentPageJson.put(radioQuestionBean.id, radioQuestionBean.currentValue);
                        }
                    }
                } else if (bean instanceof CheckboxQuestionBean) {
                    // A non-null value that is not a list passes this check and produces an empty
                    // object, because only the String items of a list are collected.
                    if (bean.currentValue != null
                            && (!(bean.currentValue instanceof List) || ((List<?>) bean.currentValue).size() > 0)) {
                        CheckboxQuestionBean checkboxQuestionBean = (CheckboxQuestionBean) bean;
                        JSONObject jsonObject = new JSONObject();
                        List<String> selectedList = new ArrayList<>();
                        if (checkboxQuestionBean.currentValue instanceof List) {
                            for (Object item : ((List<?>) checkboxQuestionBean.currentValue)) {
                                if (item instanceof String) {
                                    selectedList.add((String) item);
                                }
                            }
                        }
                        // Keys follow the option order, and selected ids that match no option are
                        // dropped. Example: the selection o3, o1 with form text x on o3 gives o1
                        // mapped to an empty string and o3 mapped to x.
                        for (CheckboxQuestionBean.CheckBoxOptions options : checkboxQuestionBean.options) {
                            if (selectedList.contains(options.id)) {
                                jsonObject.put(options.id, (options.optionForm == null ? "": (options.optionForm.currentValue == null ? "": options.optionForm.currentValue)));
                            }
                        }
                        currentPageJson.put(checkboxQuestionBean.id, jsonObject);
                    } else {
                        currentPageJson.put(bean.id, -3);
                    }
                } else if (bean instanceof FillBlankQuestionBean) {
                    if (bean.currentValue == null) {
                        currentPageJson.put(bean.id, "");
                    } else {
                        FillBlankQuestionBean fillBlankQuestionBean = (FillBlankQuestionBean) bean;
                        currentPageJson.put(fillBlankQuestionBean.id, fillBlankQuestionBean.currentValue);
                    }
                } else if (bean instanceof MatrixScaleQuestionBean) {
                    MatrixScaleQuestionBean matrixScaleQuestionBean = (MatrixScaleQuestionBean) bean;
                    for (MatrixScaleQuestionBean.Rows rows : matrixScaleQuestionBean.rows) {
                        // Rows holding null store -3; rows cleared to an empty string store the
                        // empty string.
                        currentPageJson.put(matrixScaleQuestionBean.id + "_" + rows.id, rows.currentValue != null ? rows.currentValue: -3);
                    }
                } else if (bean instanceof RegularScaleBean) {
                    if (bean.currentValue != null && !TextUtils.isEmpty((String) bean.currentValue)) {
                        currentPageJson.put(bean.id, bean.currentValue);
                    } else {
                        currentPageJson.put(bean.id, -3);
                    }
                }
            }
            // Merges into the flat object, overwriting any key already saved by an earlier pass.
            Iterator<String> iterator = currentPageJson.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                finalSubmitJsonData.put(key, currentPageJson.get(key));
            }
            // Replaces any earlier save of this page under the same index.
            finalSubmitJsonDataWithPage.putOpt(String.valueOf(currentIndex), currentPageJson);

            return true;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return false;
        }
    }

    /**
     * Date-and-time picker for fill-blank date inputs. The limits come from minDate and maxDate in
     * epoch milliseconds, read in the device's default time zone, and a non-positive limit keeps
     * the wide default range. Nothing happens unless the context is an Activity. The picked value
     * is stored as year-month-day hours:minutes:seconds.
     */
    private void showDatimePickerDialog(FillBlankQuestionBean bean, TextView etTextView, int position) {
        if (context instanceof Activity) {
            Calendar calendar = Calendar.getInstance();
            int minYear = 1900, minMonth = 1, minDay = 1, minHour = 0, minMinute = 0, minSecond = 0;
            int maxYear = 2099, maxMonth = 12, maxDay = 31, maxHour = 23, maxMinute = 59, maxSecond = 59;
            if (bean.minDate > 0) {
                calendar.setTimeInMillis(bean.minDate);
                minYear = calendar.get(Calendar.YEAR);
                // Calendar months count from 0, so 1 is added to match the picker's months, which
                // start at 1.
                minMonth = calendar.get(Calendar.MONTH) + 1;
                minDay = calendar.get(Calendar.DAY_OF_MONTH);
                minHour = calendar.get(Calendar.HOUR_OF_DAY);
                minMinute = calendar.get(Calendar.MINUTE);
                minSecond = calendar.get(Calendar.SECOND);
            }
            if (bean.maxDate > 0) {
                calendar.setTimeInMillis(bean.maxDate);
                maxYear = calendar.get(Calendar.YEAR);
                maxMonth = calendar.get(Calendar.MONTH) + 1;
                maxDay = calendar.get(Calendar.DAY_OF_MONTH);
                maxHour = calendar.get(Calendar.HOUR_OF_DAY);
                maxMinute = calendar.get(Calendar.MINUTE);
                maxSecond = calendar.get(Calendar.SECOND);
            }
            DatimePicker picker = new DatimePicker((Activity) context);
            DatimeWheelLayout wheelLayout = picker.getWheelLayout();
            picker.setOnDatimePickedListener((year, month, day, hour, minute, second) -> {
                // Zero-padded: the year has four digits and every other field two, so month 3
                // becomes 03 and minute 7 becomes 07.
                bean.currentValue = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            });
            picker.getWheelLayout().setResetWhenLinkage(false, false);
            wheelLayout.setDateMode(0);
            wheelLayout.setTimeMode(1);
            wheelLayout.setDateFormatter(new UnitDateFormatter(context));
            wheelLayout.setTimeFormatter(new UnitTimeFormatter(context));
            wheelLayout.setRange(DatimeEntity.target(minYear, minMonth, minDay, minHour, minMinute, minSecond),
                    DatimeEntity.target(maxYear, maxMonth, maxDay, maxHour, maxMinute, maxSecond), DatimeEntity.now());
            wheelLayout.setCurtainEnabled(true);
            wheelLayout.setCurtainColor(0xFF317DFC);
            wheelLayout.setIndicatorEnabled(true);
            wheelLayout.setIndicatorColor(0xFF317DFC);
            // The indicator size of 2dp and the text size of 14sp are converted to pixels. When
            // density and scaled density are both 3, that gives 6 and 42 pixels.
            wheelLayout.setIndicatorSize(context.getResources().getDisplayMetrics().density * 2);
            wheelLayout.setTextColor(0xFF505C66);
            wheelLayout.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 14);
            wheelLayout.setSelectedTextColor(0xFFFFFFFF);
            picker.show();
        }
    }

    /**
     * Year-month or date picker for fill-blank items, with limits read from minDate and maxDate as
     * in the date-and-time picker. inputType chooses the wheel mode, and the stored value is
     * year-month or year-month-day, zero-padded.
     */
    private void showDatePickerDialog(FillBlankQuestionBean bean, TextView etTextView, int position) {
        if (context != null && context instanceof Activity) {
            int minYear = 1900, minMonth = 1, minDay = 1;
            int maxYear = 2099, maxMonth = 12, maxDay = 31;
            Calendar calendar = Calendar.getInstance();
            if (bean.minDate > 0) {
                calendar.setTime(new Date(bean.minDate));
                minYear = calendar.get(Calendar.YEAR);
                minMonth = calendar.get(Calendar.MONTH) + 1;
                minDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
            if (bean.maxDate > 0) {
                calendar.setTime(new Date(bean.maxDate));
                maxYear = calendar.get(Calendar.YEAR);
                maxMonth = calendar.get(Calendar.MONTH) + 1;
                maxDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
            DatePicker picker = new DatePicker((Activity) context);
            DateWheelLayout wheelLayout = picker.getWheelLayout();
            if (bean.inputType.equals("yearMonth")) {
                wheelLayout.setDateMode(1);
            } else {
                wheelLayout.setDateMode(0);
            }
            wheelLayout.setDateFormatter(new UnitDateFormatter(context));
            wheelLayout.setRange(DateEntity.target(minYear, minMonth, minDay), DateEntity.target(maxYear, maxMonth, maxDay),
                    DateEntity.today());
            wheelLayout.setCurtainEnabled(true);
            wheelLayout.setCurtainColor(0xFF317DFC);
            wheelLayout.setIndicatorEnabled(true);
            wheelLayout.setIndicatorColor(0xFF317DFC);
            wheelLayout.setIndicatorSize(context.getResources().getDisplayMetrics().density * 2);
            wheelLayout.setTextColor(0xFF505C66);
            wheelLayout.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 14);
            wheelLayout.setSelectedTextColor(0xFFFFFFFF);
            // The result format also follows inputType, so a yearMonth answer never carries a day.
            picker.setOnDatePickedListener((year, month, day) -> {
                if (bean.inputType.equals("yearMonth")) {
                    bean.currentValue = String.format("%04d-%02d", year, month);
                } else {
                    bean.currentValue = String.format("%04d-%02d-%02d", year, month, day);
                }
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            });
            picker.getWheelLayout().setResetWhenLinkage(false);
            picker.show();
        }
    }

    /**
     * Returns the positions in itemList whose id appears in tempList, in ascending order. Example:
     * ids a, b, c, d with the random ids d and b give 1 and 3.
     */
    private List<Integer> findShuffleIndexFromList(List<String> itemList, String[] tempList) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < itemList.size(); i++) {
            if (Arrays.asList(tempList).contains(itemList.get(i))) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Wraps one image or video URL in a single-item list for the preview screen, tagged with the
     * same id the caller passes as the current item.
     */
    private ArrayList<MediaInfo> buildMediaInfo(String uniqueId, String url, boolean isVideo) {
        ArrayList<MediaInfo> mediaList = new ArrayList<>();
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.setUniqueId(uniqueId);
        mediaInfo.setUrl(url);
        mediaInfo.setVideo(isVideo);
        mediaList.add(mediaInfo);
        return mediaList;
    }

    /**
     * Builds one checkbox option row: an optional image with an enlarge button, the checkbox, and
     * a clickable label and description that toggle it. An inner form is shown only when the
     * option is checked at bind time. The change listener applies the group and mutex rules to a
     * copy of the selection, stores it on the bean, validates and rebinds. The row view is
     * inflated fresh on each bind, so listeners never pile up.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    private boolean checkboxTypeInitView(View view, CheckboxQuestionBean.CheckBoxOptions checkboxOption, CheckboxQuestionBean bean, int position) {
        if (view == null || checkboxOption == null) {
            return false;
        } else {
            ImageView imgInner = null;
            FrameLayout frameLayout = view.findViewById(ResourceUtil.getId(context, "t4f_aics_options_checkbox_image_layout"));
            // Only the first image is shown. An empty URL, or no images at all, hides the image
            // area.
            if (checkboxOption.optionImages != null && checkboxOption.optionImages.size() > 0) {
                String url = checkboxOption.optionImages.get(0);
                if (!TextUtils.isEmpty(url)) {
                    frameLayout.setVisibility(View.VISIBLE);
                    imgInner = view.findViewById(ResourceUtil.getId(context, "t4f_aics_options_checkbox_image"));
                    Glide.with(context).load(url).placeholder(ResourceUtil.getMipmap(context, "t4f_aics_white_image_placeholder")).into(imgInner);
                    ImageView imgInnerEnlarge = view.findViewById(ResourceUtil.getId(context, "t4f_aics_options_checkbox_image_enlarge"));
                    imgInnerEnlarge.setOnClickListener(v -> context.startActivity(new Intent(context, ImageAndVideoPreviewActivity.class).
                            putParcelableArrayListExtra("aics_media_info_list", buildMediaInfo("2000", url, false)).
                            putExtra("aics_current_media_unique_id", "2000")));
                } else {
                    frameLayout.setVisibility(View.GONE);
                }
            } else {
                frameLayout.setVisibility(View.GONE);
            }

            // A copy of the stored selection that keeps only its String items. The listener edits
            // this copy and then assigns it as the new selection, and the next bind makes a fresh
            // copy.
            List<String> innerCurrentValueList = new ArrayList<>();
            if (bean.currentValue instanceof List) {
                for (Object item : ((List<?>) bean.currentValue)) {
                    if (item instanceof String) {
                        innerCurrentValueList.add((String) item);
                    }
                }
            }
            CheckBox checkBox = view.findViewById(ResourceUtil.getId(context, "t4f_aics_options_checkbox"));
            checkBox.setTag(checkboxOption.id);
            // The box is checked before the listener is attached, so restoring the selection does
            // not run the rules below.
            if (innerCurrentValueList.contains(checkboxOption.id)) {
                checkBox.setChecked(true);
            }
            ImageView finalImgInner = imgInner;
            if (finalImgInner != null) {
                finalImgInner.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
            }

            TextView txtOptionTitle = view.findViewById(ResourceUtil.getId(context, "t4f_aics_options_title"));
            txtOptionTitle.setMovementMethod(LinkMovementMethod.getInstance());
            txtOptionTitle.setText(Utils.getClickableHtml(checkboxOption.label, context, null));
            txtOptionTitle.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));

            TextView txtDescription = view.findViewById(ResourceUtil.getId(context, "t4f_aics_options_checkbox_description"));
            txtDescription.setVisibility(TextUtils.isEmpty(checkboxOption.optionDescription) ? View.GONE : View.VISIBLE);
            txtDescription.setMovementMethod(LinkMovementMethod.getInstance());
            if (!TextUtils.isEmpty(checkboxOption.optionDescription)) {
                txtDescription.setText(Utils.getClickableHtml(checkboxOption.optionDescription, context, null));
                txtDescription.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
            }

            LinearLayout innerQuestionLayout = view.findViewById(ResourceUtil.getId(context, "t4f_aics_inner_question_layout"));
            RadioQuestionBean.Options.OptionForm optionForm = checkboxOption.optionForm;
            // The inner form shows only when the option was already checked at bind time. A new
            // tick shows it after the rebind that the listener triggers.
            if (optionForm != null && checkBox.isChecked()) {
                innerQuestionLayout.setVisibility(View.VISIBLE);

                TextView tagIsRequired = view.findViewById(ResourceUtil.getId(context, "t4f_aics_is_must"));
                tagIsRequired.setVisibility(optionForm.isRequired ? View.VISIBLE : View.INVISIBLE);
                EditText editText = view.findViewById(ResourceUtil.getId(context, "t4f_aics_inner_question_edittext"));
                editText.setText(optionForm.currentValue);
                // Every edit is written to the form at once, unlike fill-blank fields, which
                // commit their text only on focus loss.
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        optionForm.currentValue = editText.getText().toString();
                    }
                });
                Spinner spinner = view.findViewById(ResourceUtil.getId(context, "t4f_aics_inner_question_spinner"));
                if (optionForm.type.equals(RadioQuestionBean.OptionFormType.select)) {
                    editText.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                    // Selecting an item stores its value, not its label, and the stored value is
                    // matched against the option values to restore the selection.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            optionForm.currentValue = optionForm.option.get(position).value;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    if (optionForm.option != null && optionForm.option.size() > 0) {
                        String[] items = new String[optionForm.option.size()];
                        for (int i = 0; i < optionForm.option.size(); i++) {
                            items[i] = optionForm.option.get(i).label;
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        for (int i = 0; i < optionForm.option.size(); i++) {
                            if (optionForm.option.get(i).value.equals(optionForm.currentValue)) {
                                spinner.setSelection(i);
                            }
                        }
                    } else {
                        spinner.setVisibility(View.GONE);
                    }
                } else if (optionForm.type.equals(RadioQuestionBean.OptionFormType.input)) {
                    editText.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    editText.setHint(TextUtils.isEmpty(optionForm.placeholder) ? ResourceUtil.getString(context, "t4f_aics_redemption_placeholder") : optionForm.placeholder);
                }
            } else {
                innerQuestionLayout.setVisibility(View.GONE);
            }

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                String id = (String) buttonView.getTag();
                // With option groups, tapping a selected id removes it. Otherwise, groupMutex
                // drops selected ids that belong to some group but not to the tapped option's
                // named group, and withinGroupMutex drops other selections in that same group,
                // before the tapped id is added. Example: with groups G1 (a, b) and G2 (c) and a
                // selected, groupMutex plus a tap on c gives c, while withinGroupMutex plus a tap
                // on b gives b.
                if (bean.optionGroups != null && bean.optionGroups.size() > 0) {
                    boolean isAremove = false;
                    if (innerCurrentValueList.contains(id)) {
                        isAremove = true;
                    }
                    if (isAremove) {
                        innerCurrentValueList.remove(id);
                    } else {
                        if (bean.optionGroupsSetting.groupMutex) {
                            CheckboxQuestionBean.CheckboxOptionGroup tmpOptionGroup = null;
                            for (CheckboxQuestionBean.CheckboxOptionGroup optionGroup : bean.optionGroups) {
                                // Only named groups with an id list count, so tapping an option
                                // outside them leaves other selections untouched.
                                if (optionGroup.optionIds != null && Arrays.asList(optionGroup.optionIds).contains(id) && !TextUtils.isEmpty(optionGroup.name)) {
                                    tmpOptionGroup = optionGroup;
                                    break;
                                }
                            }
                            List<String> tmpList = new ArrayList<>();
                            for (String _id : innerCurrentValueList) {
                                if (tmpOptionGroup != null && !Arrays.asList(tmpOptionGroup.optionIds).contains(_id)
                                        && bean.isOptionBelongGroup(_id)) {
                                    tmpList.add(_id);
                                }
                            }
                            innerCurrentValueList.removeAll(tmpList);
                        }
                        if (bean.optionGroupsSetting.withinGroupMutex) {
                            CheckboxQuestionBean.CheckboxOptionGroup tmpOptionGroup = null;
                            for (CheckboxQuestionBean.CheckboxOptionGroup optionGroup : bean.optionGroups) {
                                if (optionGroup.optionIds != null && Arrays.asList(optionGroup.optionIds).contains(id) && !TextUtils.isEmpty(optionGroup.name)) {
                                    tmpOptionGroup = optionGroup;
                                    break;
                                }
                            }

                            List<String> tmpList = new ArrayList<>();
                            for (String _id : innerCurrentValueList) {
                                if (tmpOptionGroup != null && Arrays.asList(tmpOptionGroup.optionIds).contains(_id)) {
                                    tmpList.add(_id);
                                }
                            }
                            innerCurrentValueList.removeAll(tmpList);
                        }
                        innerCurrentValueList.add(id);
                    }
                } else {
                    // Without groups, a mutex option stands alone. Tapping it while selected
                    // clears everything; otherwise the selection becomes that option alone.
                    // Example: with options a, b and a mutex option none, the selection a, b
                    // followed by a tap on none gives none.
                    if (checkboxOption.isOptionMutex) {
                        boolean isAremove = false;
                        if (innerCurrentValueList.contains(id)) {
                            isAremove = true;
                        }
                        if (isAremove) {
                            innerCurrentValueList.clear();
                        } else {
                            innerCurrentValueList.clear();
                            innerCurrentValueList.add(id);
                        }
                    } else {
                        // A normal option toggles, and adding it removes any selected mutex
                        // option. Example: with the selection none, a tap on a gives a.
                        boolean isAremove = false;
                        if (innerCurrentValueList.contains(id)) {
                            isAremove = true;
                        }
                        if (isAremove) {
                            innerCurrentValueList.remove(id);
                        } else {
                            List<String> tmpMutexList = new ArrayList<>();
                            for (CheckboxQuestionBean.CheckBoxOptions options : bean.options) {
                                if (options.isOptionMutex) {
                                    tmpMutexList.add(options.id);
                                }
                            }
                            for (String _id : tmpMutexList) {
                                if (innerCurrentValueList.contains(_id)) {
                                    innerCurrentValueList.remove(_id);
                                }
                            }
                            innerCurrentValueList.add(id);
                        }
                    }
                }
                // The copy becomes the stored selection, followed by validation and a refresh
                // starting at this item.
                bean.currentValue = innerCurrentValueList;
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            });
            return true;
        }
    }

    /**
     * Builds one radio option row in the same way as the checkbox row. Each option has its own
     * RadioButton in its own layout, so only one stays selected because the tapped id is stored
     * and the rebind checks only the matching option. The image, label and description each set
     * the button checked.
     */
    @SuppressLint("SetTextI18n")
    private boolean radioTypeInitView(View vRadio, RadioQuestionBean.Options option, RadioQuestionBean bean, int position) {
        if (vRadio == null || option == null) {
            return false;
        } else {
            ImageView imageView = null;
            FrameLayout frameLayout = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_options_radio_group_image_layout"));
            if (option.optionImages != null && option.optionImages.size() > 0) {
                String url = option.optionImages.get(0);
                if (!TextUtils.isEmpty(url)) {
                    frameLayout.setVisibility(View.VISIBLE);
                    imageView = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_options_radio_group_image"));
                    Glide.with(context).load(url).placeholder(ResourceUtil.getMipmap(context, "t4f_aics_white_image_placeholder")).into(imageView);
                    ImageView imageViewEnlarge = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_options_radio_group_image_enlarge"));
                    imageViewEnlarge.setOnClickListener(v -> context.startActivity(new Intent(context, ImageAndVideoPreviewActivity.class).
                            putParcelableArrayListExtra("aics_media_info_list", buildMediaInfo("1000", url, false)).
                            putExtra("aics_current_media_unique_id", "1000")));
                } else {
                    frameLayout.setVisibility(View.GONE);
                }
            } else {
                frameLayout.setVisibility(View.GONE);
            }

            RadioButton radioButton = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_options_radio_button"));
            radioButton.setTag(option.id);
            // Checked before the listener is attached, so restoring the answer does not store it
            // again.
            if (option.id.equals(bean.currentValue)) {
                radioButton.setChecked(true);
            }
            RadioButton finalRadioButton = radioButton;
            if (imageView != null) {
                imageView.setOnClickListener(v -> finalRadioButton.setChecked(true));
            }

            TextView txtOptionTitle = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_options_title"));
            txtOptionTitle.setMovementMethod(LinkMovementMethod.getInstance());
            txtOptionTitle.setText(Utils.getClickableHtml(option.label, context, null));
            txtOptionTitle.setOnClickListener(v -> finalRadioButton.setChecked(true));

            TextView txtDescription = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_options_radio_button_description"));
            txtDescription.setVisibility(TextUtils.isEmpty(option.optionDescription) ? View.GONE : View.VISIBLE);
            txtDescription.setMovementMethod(LinkMovementMethod.getInstance());
            if (!TextUtils.isEmpty(option.optionDescription)) {
                txtDescription.setText(Utils.getClickableHtml(option.optionDescription, context, null));
                txtDescription.setOnClickListener(v -> finalRadioButton.setChecked(true));
            }

            LinearLayout innerQuestionLayout = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_inner_question_layout"));
            RadioQuestionBean.Options.OptionForm optionForm = option.optionForm;
            // The inner form shows only for the option that is the stored answer.
            if (optionForm != null && radioButton.isChecked()) {
                innerQuestionLayout.setVisibility(View.VISIBLE);

                TextView tagIsRequired = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_is_must"));
                tagIsRequired.setVisibility(optionForm.isRequired ? View.VISIBLE : View.INVISIBLE);
                EditText editText = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_inner_question_edittext"));
                editText.setText(optionForm.currentValue);
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        optionForm.currentValue = editText.getText().toString();
                    }
                });
                Spinner spinner = vRadio.findViewById(ResourceUtil.getId(context, "t4f_aics_inner_question_spinner"));
                if (optionForm.type.equals(RadioQuestionBean.OptionFormType.select)) {
                    editText.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            optionForm.currentValue = optionForm.option.get(position).value;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    if (optionForm.option != null && optionForm.option.size() > 0) {
                        String[] items = new String[optionForm.option.size()];
                        for (int i = 0; i < optionForm.option.size(); i++) {
                            items[i] = optionForm.option.get(i).label;
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        for (int i = 0; i < optionForm.option.size(); i++) {
                            if (optionForm.option.get(i).value.equals(optionForm.currentValue)) {
                                spinner.setSelection(i);
                            }
                        }
                    } else {
                        spinner.setVisibility(View.GONE);
                    }
                } else if (optionForm.type.equals(RadioQuestionBean.OptionFormType.input)) {
                    editText.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    editText.setHint(TextUtils.isEmpty(optionForm.placeholder) ? ResourceUtil.getString(context, "t4f_aics_redemption_placeholder") : optionForm.placeholder);
                }
            } else {
                innerQuestionLayout.setVisibility(View.GONE);
            }

            // Each change of this button stores the button's own tag as the answer.
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                bean.currentValue = buttonView.getTag();
                bean.isCanSubmit(context);
                notifyDataChanged(position);
            });
            return true;
        }
    }

    /**
     * Counts only the items of the shown page.
     */
    @Override
    public int getItemCount() {
        return this.questions.size();
    }

    /**
     * Restores one saved page into the shown page's beans, reading JSON in the shape
     * saveCurrentPageData writes. Keys containing an underscore are split into a question id and a
     * row id. Integer values, the -3 marker, are skipped for radio, matrix and regular scale,
     * while a fill-blank takes the value as stored. A full refresh runs at the end.
     */
    @SuppressWarnings("unchecked")
    private void fillingDataNext(JSONObject currentPageJson) {
        for (QuestionnaireCommonBean bean : questions) {
            if (isNotNeedDealWithQuestionType(bean.questionType)) {
                continue;
            }
            Iterator<String> iterator = currentPageJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object data = currentPageJson.opt(key);
                String relationRowId = "";
                // Example: the key q3_r1 gives question q3 and row r1; only the first two parts
                // are used.
                if (key.contains("_")) {
                    String[] array = key.split("_");
                    key = array[0];
                    relationRowId = array[1];
                }
                if (key.equals(bean.id)) {
                    if (bean instanceof RadioQuestionBean) {
                        if (!(data instanceof Integer)) {
                            String radioValue = (String) data;
                            if (!TextUtils.isEmpty(radioValue)) {
                                // Only the first comma splits, so o2,a,b restores option o2 with
                                // form text a,b.
                                if (radioValue.contains(",")) {
                                    String optionId = radioValue.split(",")[0];
                                    bean.currentValue = optionId;
                                    String optionValue = radioValue.substring(radioValue.indexOf(",") + 1);
                                    for (RadioQuestionBean.Options options : ((RadioQuestionBean) bean).options) {
                                        if (options.id.equals(bean.currentValue)) {
                                            if (options.optionForm != null) {
                                                options.optionForm.currentValue = optionValue;
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    bean.currentValue = data;
                                }
                            }
                        }
                    } else if (bean instanceof CheckboxQuestionBean) {
                        // A checkbox answer is stored as an object. Its keys become the selection,
                        // and each non-empty value is written into the matching option's form. An
                        // empty object restores nothing.
                        if (data instanceof JSONObject) {
                            CheckboxQuestionBean checkboxQuestionBean = (CheckboxQuestionBean) bean;
                            JSONObject selectJsonObject = (JSONObject) data;
                            if (selectJsonObject.length() > 0) {
                                List<String> selectIdList = new ArrayList<>();
                                JSONObject optionsJsonObject = currentPageJson.optJSONObject(key);
                                if (optionsJsonObject != null) {
                                    Iterator<String> objectKeys = optionsJsonObject.keys();
                                    while (objectKeys.hasNext()) {
                                        String optionId = objectKeys.next();
                                        if (!TextUtils.isEmpty(optionId)) {
                                            selectIdList.add(optionId);
                                            String optionValue = selectJsonObject.optString(optionId);
                                            if (!TextUtils.isEmpty(optionValue)) {
                                                for (CheckboxQuestionBean.CheckBoxOptions options : checkboxQuestionBean.options) {
                                                    if (options.id.equals(optionId)) {
                                                        if (options.optionForm != null) {
                                                            options.optionForm.currentValue = optionValue;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    bean.currentValue = selectIdList;
                                }
                            }
                        }
                    } else if (bean instanceof MatrixScaleQuestionBean) {
                        if (!(data instanceof Integer)) {
                            for (MatrixScaleQuestionBean.Rows rows : ((MatrixScaleQuestionBean) bean).rows) {
                                if (rows != null) {
                                    if (rows.id.equals(relationRowId)) {
                                        rows.currentValue = (String) data;
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (bean instanceof FillBlankQuestionBean) {
                        bean.currentValue = data;
                    } else if (bean instanceof RegularScaleBean) {
                        if (!(data instanceof Integer)) {
                            bean.currentValue = data;
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Takes per-page answer JSON in the form getAnsweredQuestionJsonData returns and sorts the
     * page keys numerically. It then replays pages from currentIndex (restore, save, advance,
     * load) until the highest saved page, which is restored but neither saved nor left. Example:
     * the keys 2, 0, 1 sort to 0, 1, 2, so pages 0 and 1 are saved and passed and page 2 stays on
     * screen. Any exception, such as a non-numeric key or no keys at all, ends the replay
     * silently.
     */
    public void fillingDataAndJump2LastAnsweredPage(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            List<Integer> list = new ArrayList<>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                list.add(Integer.parseInt(iterator.next()));
            }
            // Sorted as numbers, so page 10 comes after page 9 rather than after page 1.
            Collections.sort(list);
            JSONObject sortedPages = new JSONObject();
            for (int page : list) {
                sortedPages.putOpt(String.valueOf(page), jsonObject.optJSONObject(String.valueOf(page)));
            }
            int maxPage = list.get(list.size() - 1);
            // Each pass restores the page at currentIndex. loadNextPage may skip hidden pages,
            // which moves currentIndex on by more than one.
            while (true) {
                JSONObject itemJsonObject = sortedPages.optJSONObject(String.valueOf(currentIndex));
                fillingDataNext(itemJsonObject);
                if (currentIndex + 1 > maxPage) {
                    break;
                }
                // Saved before advancing, so the replayed answers reach both answer objects just
                // as if the user had pressed the page button.
                saveCurrentPageData();
                currentIndex++;
                loadNextPage();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stores the title display flags, splits the question list into pages, and loads the page at
     * currentIndex. Example: title, q1, paginator, q2, q3, end gives page 0 (title, q1, paginator)
     * and page 1 (q2, q3, end). Items after the last paginator or end form one more page. The
     * start time is taken after the first page has loaded.
     */
    public void setData(List<QuestionnaireCommonBean> questions, boolean displayQuestionNumber, boolean displayQuestionTag) {
        this.displayQuestionNumber = displayQuestionNumber;
        this.displayQuestionTag = displayQuestionTag;

        if (questions != null) {
            List<QuestionnaireCommonBean> tmpList = new ArrayList<>();
            int index = 0;
            for (QuestionnaireCommonBean questionnaireCommonBean : questions) {
                // A paginator or end item closes a page and stays as that page's last item.
                if (questionnaireCommonBean.questionType.equals(QuestionnaireCommonBean.QuestionType.paginator) || questionnaireCommonBean.questionType.equals(QuestionnaireCommonBean.QuestionType.end)) {
                    tmpList.add(questionnaireCommonBean);
                    // A copy is stored because tmpList is cleared and reused for the next page.
                    this.questionMap.put(index, new ArrayList<>(tmpList));
                    tmpList.clear();
                    index++;
                } else {
                    tmpList.add(questionnaireCommonBean);
                }
            }
            if (!tmpList.isEmpty()) { // 处理末尾没有分页符为单独页的
                this.questionMap.put(index, new ArrayList<>(tmpList));
            }
        }

        this.loadNextPage();
        this.startTimestamp = System.currentTimeMillis();
    }

    /**
     * Makes the page at currentIndex the shown list, and a missing page leaves the current list in
     * place. A page with no items, or whose items other than the paginator are all hidden, is
     * skipped through next, which recurses until a page has something visible. When the following
     * page holds only the end item, this page's paginator is marked isEnd so its button submits.
     * Options are then shuffled, the listener is told, and the list refreshes.
     */
    private void loadNextPage() {
        // Fields from the previous page are forgotten, since their holders will be rebound for the
        // new page.
        this.editTextList.clear();
        if (this.questionMap == null || this.questionMap.get(currentIndex) == null) {
            return;
        }
        this.questions = this.questionMap.get(currentIndex);
        if (this.questions == null) {
            this.next();
            return;
        }
        if (this.questions.size() > 0) {
            List<QuestionnaireCommonBean> tmpList = new ArrayList<>();
            for (QuestionnaireCommonBean item : this.questions) {
                if (item.questionType.equals(QuestionnaireCommonBean.QuestionType.paginator)) {
                    continue;
                }
                tmpList.add(item);
            }
            // The flag stays true only while every item is hidden, and the first visible item
            // makes it false for good. Example: q1 hidden and q2 shown give false.
            boolean isCurrentPageHiddenAll = true;
            for (QuestionnaireCommonBean item : tmpList) {
                if (isCurrentPageHiddenAll) {
                    isCurrentPageHiddenAll = item.isHidden || this.isRelationHidden(item);
                } else {
                    isCurrentPageHiddenAll = false;
                }
            }
            if (isCurrentPageHiddenAll) {
                this.next();
                return;
            }
        } else {
            this.next();
            return;
        }

        // Looks one page ahead: if that page is only the end item, this is the last page with
        // questions.
        List<QuestionnaireCommonBean> nextBeanList = this.questionMap.get(currentIndex + 1);
        if (nextBeanList != null && nextBeanList.size() == 1) {
            if (nextBeanList.get(0).questionType.equals(QuestionnaireCommonBean.QuestionType.end)) {
                for (QuestionnaireCommonBean item : this.questions) {
                    if (item.questionType.equals(QuestionnaireCommonBean.QuestionType.paginator)) {
                        // Removed and added back, so the paginator ends up last. The break right
                        // after changing the list stops the for-each before its iterator is used
                        // again.
                        this.questions.remove(item);
                        PaginationQuestionBean questionBean = ((PaginationQuestionBean) item);
                        questionBean.isEnd = true;
                        this.questions.add(questionBean);
                        break;
                    }
                }
            }
        }
        // The shuffle runs every time a page loads.
        this.randomSort();
        // The listener hears about every load, including the first one from setData when the
        // listener was set beforehand.
        if (this.listener != null) {
            this.listener.onNextPageClick();
        }
        this.notifyDataSetChanged();
    }

    /**
     * all shuffles every option. partial shuffles only the options whose ids are listed, among the
     * positions they already hold, and leaves the others in place. Example: a, b, c, d with b and
     * d listed may become a, d, c, b.
     */
    private void radioOptionsRandomLogic(RadioQuestionBean item) {
        if (item.optionsRandom != null && item.optionsRandom.type.equals(RadioQuestionBean.OptionsRandomType.all)) { // 全部随机
            Collections.shuffle(item.options);
        } else if ((item.optionsRandom != null && item.optionsRandom.type.equals(RadioQuestionBean.OptionsRandomType.partial))
                && item.optionsRandom.randomIds != null && item.optionsRandom.randomIds.length > 0) { // 部分随机
            List<String> originalIds = new ArrayList<>();
            for (RadioQuestionBean.Options options : item.options) {
                if (options == null) {
                    continue;
                }
                originalIds.add(options.id);
            }
            List<Integer> indexList = findShuffleIndexFromList(originalIds, item.optionsRandom.randomIds);
            List<RadioQuestionBean.Options> optionsList = new ArrayList<>();
            for (int i : indexList) {
                optionsList.add(item.options.get(i));
            }
            Collections.shuffle(optionsList);
            for (int j = 0; j < indexList.size(); j++) {
                item.options.set(indexList.get(j), optionsList.get(j));
            }
        }
    }

    private void checkboxOptionsRandomLogic(CheckboxQuestionBean item) {
        if (item.optionsRandom != null && item.optionsRandom.type.equals(RadioQuestionBean.OptionsRandomType.all)) { // 全部随机
            Collections.shuffle(item.options);
        } else if ((item.optionsRandom != null && item.optionsRandom.type.equals(RadioQuestionBean.OptionsRandomType.partial))
                && item.optionsRandom.randomIds != null && item.optionsRandom.randomIds.length > 0) { // 部分随机
            List<String> originalIds = new ArrayList<>();
            for (CheckboxQuestionBean.CheckBoxOptions options : item.options) {
                if (options == null) {
                    continue;
                }
                originalIds.add(options.id);
            }
            List<Integer> indexList = findShuffleIndexFromList(originalIds, item.optionsRandom.randomIds);
            List<CheckboxQuestionBean.CheckBoxOptions> optionsList = new ArrayList<>();
            for (int i : indexList) {
                optionsList.add(item.options.get(i));
            }
            Collections.shuffle(optionsList);
            for (int j = 0; j < indexList.size(); j++) {
                item.options.set(indexList.get(j), optionsList.get(j));
            }
        }
    }

    private void matrixScaleRowsRandomLogic(MatrixScaleQuestionBean item) {
        if (item.rowRandom != null) {
            if (item.rowRandom.type.equals(RadioQuestionBean.OptionsRandomType.all)) { // 全部随机
                Collections.shuffle(item.rows);
            } else if ((item.rowRandom.type.equals(RadioQuestionBean.OptionsRandomType.partial)) && item.rowRandom.randomIds != null
                    && item.rowRandom.randomIds.length > 0) { // 部分随机
                List<String> originalIds = new ArrayList<>();
                for (MatrixScaleQuestionBean.Rows rows : item.rows) {
                    if (rows == null) {
                        continue;
                    }
                    originalIds.add(rows.id);
                }
                List<Integer> indexList = findShuffleIndexFromList(originalIds, item.rowRandom.randomIds);
                List<MatrixScaleQuestionBean.Rows> rowsList = new ArrayList<>();
                for (int i : indexList) {
                    rowsList.add(item.rows.get(i));
                }
                Collections.shuffle(rowsList);
                for (int j = 0; j < indexList.size(); j++) {
                    item.rows.set(indexList.get(j), rowsList.get(j));
                }
            }
        }
    }

    /**
     * Fills each group's options from the question's options, in their order, using the group's id
     * list. It shuffles inside a group when that group asks, then shuffles the groups when the
     * setting asks. Each option not in any group then gets its own unnamed group, added after the
     * shuffle so these always come last. Example: a, b, c with group G holding a and c gives G (a,
     * c) followed by b.
     */
    private void radioOptionGroupsLogic(RadioQuestionBean item) {
        List<RadioQuestionBean.Options> tmpList = new ArrayList<>(item.options);
        for (RadioQuestionBean.OptionGroup optionGroup : item.optionGroups) {
            if (optionGroup.options == null) {
                optionGroup.options = new ArrayList<>();
            }
            for (RadioQuestionBean.Options options : item.options) {
                if (Arrays.asList(optionGroup.optionIds).contains(options.id)) {
                    optionGroup.options.add(options);
                    tmpList.remove(options);
                }
            }
            if (optionGroup.isRandom) {
                Collections.shuffle(optionGroup.options);
            }
        }
        if (item.optionGroupsSetting.isRandom) {
            Collections.shuffle(item.optionGroups);
        }
        if (tmpList.size() > 0) {
            for (RadioQuestionBean.Options options : tmpList) {
                RadioQuestionBean.OptionGroup optionGroup = new RadioQuestionBean.OptionGroup();
                List<RadioQuestionBean.Options> _tmpList = new ArrayList<>();
                _tmpList.add(options);
                optionGroup.options = _tmpList;
                item.optionGroups.add(optionGroup);
            }
        }
    }

    /**
     * Checkbox counterpart of radioOptionGroupsLogic, with the same grouping, shuffling and
     * trailing single-option groups.
     */
    private void checkboxOptionGroupsLogic(CheckboxQuestionBean item) {
        List<CheckboxQuestionBean.CheckBoxOptions> tmpList = new ArrayList<>(item.options);
        for (CheckboxQuestionBean.CheckboxOptionGroup optionGroup : item.optionGroups) {
            if (optionGroup.options == null) {
                optionGroup.options = new ArrayList<>();
            }
            for (CheckboxQuestionBean.CheckBoxOptions options : item.options) {
                if (Arrays.asList(optionGroup.optionIds).contains(options.id)) {
                    optionGroup.options.add(options);
                    tmpList.remove(options);
                }
            }
            if (optionGroup.isRandom) {
                Collections.shuffle(optionGroup.options);
            }
        }
        if (item.optionGroupsSetting.isRandom) {
            Collections.shuffle(item.optionGroups);
        }
        if (tmpList.size() > 0) {
            for (CheckboxQuestionBean.CheckBoxOptions options : tmpList) {
                CheckboxQuestionBean.CheckboxOptionGroup optionGroup = new CheckboxQuestionBean.CheckboxOptionGroup();
                List<CheckboxQuestionBean.CheckBoxOptions> _tmpList = new ArrayList<>();
                _tmpList.add(options);
                optionGroup.options = _tmpList;
                item.optionGroups.add(optionGroup);
            }
        }
    }

    /**
     * Puts rows into their groups by rowIds and appends one unnamed group for each ungrouped row.
     * Unlike the option versions, neither the rows nor the groups are shuffled here.
     */
    private void matrixScaleOptionGroupsLogic(MatrixScaleQuestionBean item) {
        List<MatrixScaleQuestionBean.Rows> tmpList = new ArrayList<>(item.rows);
        for (MatrixScaleQuestionBean.MatrixScaleOptionGroup optionGroup : item.optionGroups) {
            if (optionGroup.rows == null) {
                optionGroup.rows = new ArrayList<>();
            }
            for (MatrixScaleQuestionBean.Rows rows : item.rows) {
                if (Arrays.asList(optionGroup.rowIds).contains(rows.id)) {
                    optionGroup.rows.add(rows);
                    tmpList.remove(rows);
                }
            }
        }
        if (tmpList.size() > 0) {
            for (MatrixScaleQuestionBean.Rows rows : tmpList) {
                MatrixScaleQuestionBean.MatrixScaleOptionGroup optionGroup = new MatrixScaleQuestionBean.MatrixScaleOptionGroup();
                List<MatrixScaleQuestionBean.Rows> _tmpList = new ArrayList<>();
                _tmpList.add(rows);
                optionGroup.rows = _tmpList;
                item.optionGroups.add(optionGroup);
            }
        }
    }

    /**
     * For radio, checkbox and matrix items on the shown page, items with groups go through the
     * group logic and all others through the random-order logic, so a grouped item ignores its
     * plain random setting.
     */
    private void randomSort() {
        for (QuestionnaireCommonBean item : this.questions) {
            if (item.questionType.equals(QuestionnaireCommonBean.QuestionType.radio) || item.questionType.equals(QuestionnaireCommonBean.QuestionType.checkbox) || item.questionType.equals(QuestionnaireCommonBean.QuestionType.matrixScale)) {
                if (item instanceof RadioQuestionBean) {
                    if (((RadioQuestionBean) item).optionGroups != null && ((RadioQuestionBean) item).optionGroups.size() > 0) {
                        this.radioOptionGroupsLogic((RadioQuestionBean) item);
                    } else {
                        this.radioOptionsRandomLogic((RadioQuestionBean) item);
                    }
                } else if (item instanceof CheckboxQuestionBean) {
                    if (((CheckboxQuestionBean) item).optionGroups != null && ((CheckboxQuestionBean) item).optionGroups.size() > 0) {
                        this.checkboxOptionGroupsLogic((CheckboxQuestionBean) item);
                    } else {
                        this.checkboxOptionsRandomLogic((CheckboxQuestionBean) item);
                    }
                } else if (item instanceof MatrixScaleQuestionBean) {
                    if (((MatrixScaleQuestionBean) item).optionGroups != null && ((MatrixScaleQuestionBean) item).optionGroups.size() > 0) {
                        this.matrixScaleOptionGroupsLogic((MatrixScaleQuestionBean) item);
                    } else {
                        this.matrixScaleRowsRandomLogic((MatrixScaleQuestionBean) item);
                    }
                }
            }
        }
    }

    /**
     * Set this before setData to receive the load callback for the first page.
     */
    public void setButtonClickListener(IQuestionnaireRecyclerButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Passed to Utils.getClickableHtml. The implementations here clear the answer for the clear
     * link in onClick and open the preview screen in onViewImage.
     */
    public interface IHtmlHrefClickListener {
        void onClick(String url);
        void onViewImage(String url);
    }

    /**
     * Host callbacks: onNextPageClick after each page load, onSubmitClick with the flat answers
     * including time_taken, and onSmoothToPosition with the index of the first failing item on the
     * shown page.
     */
    public interface IQuestionnaireRecyclerButtonClickListener {
        void onNextPageClick();
        void onSubmitClick(String submitData);
        void onSmoothToPosition(int position);
    }

}
