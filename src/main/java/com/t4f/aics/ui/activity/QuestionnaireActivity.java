/*
 * Shows a questionnaire to the player, lets them answer it through QuestionnaireRecyclerAdapter,
 * and submits the answers. The ids read from the intent in initView are shared by the fetch, the
 * submit and the draft storage, and the draft is keyed by questionnaireId and distributeId. The
 * questionnaire is fetched only after the server address is known, and questionnaireVersion is set
 * only when the fetched questionnaire can be answered. A draft of the answers is saved on back
 * press and offered again on the next open. It is cleared after a successful submit or when the
 * player chooses to restart, and isSubmittedAnsweredQuestion stops a draft from being saved again
 * after a submit.
 */
package com.t4f.aics.ui.activity;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.t4f.aics.adapter.QuestionnaireRecyclerAdapter;
import com.t4f.aics.bean.questionnaire.QuestionnaireBean;
import com.t4f.aics.http.HttpApi;
import com.t4f.aics.ui.dialog.LoadingDialog;
import com.t4f.aics.ui.dialog.TipsDialog;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.Utils;
import com.ypx.imagepicker.utils.CommonUtil;

/**
 * 问卷页面
 * 包含：
 * 1. 展示问卷内容
 * 2. 填写问卷内容
 * 3. 提交问卷信息
 * */
public class QuestionnaireActivity extends BaseActivity {
    /** 问卷id **/
    private String questionnaireId;
    /** 问卷版本号 **/
    private String questionnaireVersion;
    /** 问卷分发id **/
    private String distributeId;
    /** 用户游戏区服id **/
    private String serverId;
    /** 当前游戏角色id **/
    private String playerId;
    /** 当前游戏角色所在区id **/
    private String regionId;
    /** 问卷过期错误状态码 **/
    public static final String SUBMIT_EXPIRATION = "time is out";
    /** 每个角色只能提交一次问卷状态码 **/
    public static final String SUBMIT_HAS_SUBMITTED = "player has commit questionnaire";
    /** 问卷基础信息对象 **/
    private QuestionnaireBean questionnaireBean;
    /** 配置错误或加载失败的容器 **/
    private LinearLayout configErrorLayout;
    /** 显示错误信息的控件 **/
    private TextView txtConfigErrorMsg;
    /** 显示错误码信息的控件 **/
    private TextView txtConfigErrorCode;
    /** 问卷提交成功容器 **/
    private LinearLayout submitSuccessLayout;
    /** 根容器 **/
    private RecyclerView questionnaireRecyclerView;
    /** 问卷的的适配器 **/
    private QuestionnaireRecyclerAdapter questionnaireRecyclerAdapter;
    /** 是否提交了问卷的答案 **/
    private boolean isSubmittedAnsweredQuestion = false;
    /** 透出外部进入问卷页面的key键 **/
    public static final String QUESTIONNAIRE_ID = "t4f_aics_questionnaire_id";
    /**
     * Intent extra keys for opening this screen. QUESTIONNAIRE_ID and DISTRIBUTE_ID are required.
     * The server, player and region ids are optional and fall back to "" when missing or empty.
     */
    public static final String DISTRIBUTE_ID = "t4f_aics_distribute_id";
    public static final String SERVER_ID = "t4f_aics_server_id";
    public static final String PLAYER_ID = "t4f_aics_player_id";
    public static final String REGION_ID = "t4f_aics_region_id";

    @Override
    protected String getViewName() {
        return "t4f_aics_activity_questionnaire";
    }

    /**
     * Order matters here. The required ids are checked before any view is looked up, the adapter
     * is attached before the data request starts, and the request runs last so its callback can
     * fill the adapter.
     */
    @Override
    protected void initView() {
        // 设置安全区域
        CommonUtil.setSafeArea(findViewById("t4f_aics_questionnaire_root_layout"), ConstantUtil.isLandscape);
        // 获取外部传入的参数
        questionnaireId = getIntent().getStringExtra(QUESTIONNAIRE_ID);
        distributeId = getIntent().getStringExtra(DISTRIBUTE_ID);
        // 如果没有传入问卷id或者问卷分发id，则显示错误信息
        if (TextUtils.isEmpty(questionnaireId) || TextUtils.isEmpty(distributeId)) {
            // On this early return the error views below are never looked up and no request is
            // made, so showError must not be reached from this path.
            showLoadErrorLayout(false);
            return;
        }
        // 如果有传入游戏区服id或者游戏角色id，则取值，如果没有传入，则定义""
        serverId = TextUtils.isEmpty(getIntent().getStringExtra(SERVER_ID)) ? "" : getIntent().getStringExtra(SERVER_ID);
        playerId = TextUtils.isEmpty(getIntent().getStringExtra(PLAYER_ID)) ? "" : getIntent().getStringExtra(PLAYER_ID);
        regionId = TextUtils.isEmpty(getIntent().getStringExtra(REGION_ID)) ? "" : getIntent().getStringExtra(REGION_ID);
        // 初始化控件
        configErrorLayout = findViewById("t4f_aics_questionnaire_config_error_layout");
        txtConfigErrorMsg = findViewById("t4f_aics_questionnaire_config_error_msg");
        txtConfigErrorCode = findViewById("t4f_aics_questionnaire_config_error_code");
        submitSuccessLayout = findViewById("t4f_aics_questionnaire_submit_success_layout");
        TextView timerTxt = findViewById("t4f_aics_paginator_max_time_txt");
        questionnaireRecyclerView = findViewById("t4f_aics_questionnaire_root_recycler_view");
        questionnaireRecyclerView.setItemAnimator(null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        questionnaireRecyclerView.setLayoutManager(linearLayoutManager);
        // questionnaireBean is still null at this point. The questions reach the adapter later
        // through setData, once the fetch succeeds.
        questionnaireRecyclerAdapter = new QuestionnaireRecyclerAdapter(this, questionnaireBean, timerTxt);
        questionnaireRecyclerAdapter.setButtonClickListener(new QuestionnaireRecyclerAdapter.IQuestionnaireRecyclerButtonClickListener() {
            @Override
            public void onSubmitClick(String resultJson) {
                // The dialog is dismissed first in the response callback, whatever the outcome.
                final LoadingDialog loadingDialog = new LoadingDialog(QuestionnaireActivity.this);
                loadingDialog.show();
                // The response is handled inside runOnUiThread because the code touches views and
                // dialogs.
                HttpApi.getInstance().submitQuestionnaireData(QuestionnaireActivity.this, distributeId, questionnaireId, questionnaireVersion, serverId, playerId, regionId, resultJson, baseBean -> runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    if (baseBean != null) {
                        // The listener gets true for every non-null response, including one where
                        // the server rejects the submit. A null response never reaches the
                        // listener.
                        if (ConstantUtil.questionnaireSubmitListener != null)ConstantUtil.questionnaireSubmitListener.onResult(true);
                        if (baseBean.isSuccess()) {
                            submitSuccessLayout.setVisibility(View.VISIBLE);
                            // Set after the draft is cleared so that onBackPressed does not write
                            // the submitted answers back as a draft.
                            isSubmittedAnsweredQuestion = true;
                            // 清除已经填写的答案数据
                            Utils.saveQuestionnaireAnsweredQuestionData(QuestionnaireActivity.this, "", questionnaireId, distributeId);
                        }else {
                            // The server message picks the screen. For example, "time is out"
                            // shows the expired error with the come-earlier hint, "player has
                            // commit questionnaire" shows the already-submitted error, and any
                            // other text is shown as a toast.
                            String msg = baseBean.getMsg();
                            if (msg.equals(SUBMIT_EXPIRATION)) {
                                showError("t4f_aics_questionnaire_config_error_expired", getString("t4f_aics_questionnaire_come_earlier_next_time"));
                            }else if (msg.equals(SUBMIT_HAS_SUBMITTED)) {
                                showError("t4f_aics_questionnaire_config_error_has_submit", getString("t4f_aics_questionnaire_each_role_only_one_reward"));
                            }else {
                                Utils.showToast(QuestionnaireActivity.this, msg);
                            }
                        }
                    }else {
                        Utils.showToast(QuestionnaireActivity.this, "Questionnaire submit fail, please try again later.");
                    }
                }));
            }

            @Override
            public void onNextPageClick() {
                // Jumps to the last item, then 10 ms later through a Handler scrolls back to
                // position 0.
                if (null != questionnaireRecyclerView) {
                    questionnaireRecyclerView.scrollToPosition(questionnaireRecyclerAdapter.getItemCount()-1);
                    new Handler().postDelayed(() -> questionnaireRecyclerView.scrollToPosition(0),10);
                }
            }

            @Override
            public void onSmoothToPosition(int position) {
                if (null != questionnaireRecyclerView) {
                    questionnaireRecyclerView.smoothScrollToPosition(position);
                }
            }
        });
        questionnaireRecyclerView.setAdapter(questionnaireRecyclerAdapter);
        // 如果没有赋值过aics请求地址，则先请求aics地址
        if (TextUtils.isEmpty(ConstantUtil.InitParams.aicsUrl)) {
            // The lookup result is ignored, so the questionnaire is requested once the address
            // lookup calls back, whether or not an address was found.
            com.t4f.aics.utils.CommonUtil.getAicsServerAddress(baseBean -> runOnUiThread(this::getQuestionnaireData));
        }else {
            getQuestionnaireData();
        }
    }

    /**
     * Fetches the questionnaire and picks one outcome. The outcomes are a fresh form, a prompt to
     * resume a saved draft, a cannot-answer error, or a request error. A null response shows the
     * default error with code 1000, and a failed response shows the server's error code.
     */
    private void getQuestionnaireData() {
        // 获取问卷信息
        HttpApi.getInstance().getQuestionnaireData(this, questionnaireId, distributeId, baseBean -> runOnUiThread(() -> {
            hideLoading();
            if (baseBean != null) {
                if (baseBean.isSuccess()) {
                    // A successful response that is not a QuestionnaireBean leaves the screen
                    // showing nothing further.
                    if (baseBean instanceof QuestionnaireBean) {
                        questionnaireBean = (QuestionnaireBean) baseBean;
                        if (questionnaireBean.canAnswer) {
                            // This is the only place the version is set, and the submit request
                            // sends it.
                            questionnaireVersion = questionnaireBean.questionnaireVersion;
                            // 可以回答问题
                            // 获取该问卷之前是否保存过答案
                            String data = Utils.getQuestionnaireAnsweredQuestionData(QuestionnaireActivity.this, questionnaireId, distributeId);
                            // An empty saved value means no draft, including the "" written after
                            // a submit or restart.
                            if (TextUtils.isEmpty(data)) {
                                // 该问卷没有保存过答案
                                questionnaireRecyclerAdapter.setData(questionnaireBean.questions, questionnaireBean.displayQuestionNumber, questionnaireBean.displayQuestionTag);
                            }else {
                                // 该问卷保存过答案，询问是否继续之前的作答
                                showDialog(data);
                            }
                        }else {
                            String reason = "";
                            String key = "t4f_aics_questionnaire_config_default_error";
                            // Reason "1" maps to expired and "2" to already submitted. Any other
                            // reason keeps the default error key with an empty second line.
                            if (questionnaireBean.cannotAnswerReason.equals("1")) {
                                key = "t4f_aics_questionnaire_config_error_expired";
                                reason = getString("t4f_aics_questionnaire_come_earlier_next_time");
                            }else if (questionnaireBean.cannotAnswerReason.equals("2")) {
                                key = "t4f_aics_questionnaire_config_error_has_submit";
                                reason = getString("t4f_aics_questionnaire_each_role_only_one_reward");
                            }
                            // 不能回答问题
                            showError(key, reason);
                        }
                    }
                }  else {
                    // 请求问卷信息接口返回失败
                    showError("t4f_aics_questionnaire_config_default_error", String.format(getString("t4f_aics_questionnaire_error_code"), baseBean.getErrorCode()));
                }
            }else {
                // 请求问卷信息接口数据为null
                showError("t4f_aics_questionnaire_config_default_error", String.format(getString("t4f_aics_questionnaire_error_code"), 1000));
            }
        }));
    }

    /**
     * Offers to resume the saved draft. Both buttons load the questions first. The right button
     * then fills them from json and jumps to the last answered page, which needs the items to be
     * set already.
     */
    private void showDialog(String json) {
        final TipsDialog tipsDialog = new TipsDialog(this);
        tipsDialog.setTitle("");
        tipsDialog.setContent(getString("t4f_aics_questionnaire_continue_answer_questions_tip"));
        // Restart clears the stored draft before loading an empty form, so the old answers are not
        // offered again on the next open.
        tipsDialog.setLeftButton(getString("t4f_aics_questionnaire_restart_answer"), v -> {
            tipsDialog.dismiss();
            // 重新填写之前清除已经填写的答案数据
            Utils.saveQuestionnaireAnsweredQuestionData(QuestionnaireActivity.this, "", questionnaireId, distributeId);
            questionnaireRecyclerAdapter.setData(questionnaireBean.questions, questionnaireBean.displayQuestionNumber, questionnaireBean.displayQuestionTag);
        });
        tipsDialog.setRightButton(getString("t4f_aics_questionnaire_continue_answer"), v -> {
            tipsDialog.dismiss();
            questionnaireRecyclerAdapter.setData(questionnaireBean.questions, questionnaireBean.displayQuestionNumber, questionnaireBean.displayQuestionTag);
            questionnaireRecyclerAdapter.fillingDataAndJump2LastAnsweredPage(json);
        });
        tipsDialog.show();
    }

    /**
     * 显示不能填写或者能填写但发生错误的提示
     * */
    private void showError(String key, String codeMsg) {
        // key names a string resource to look up, while codeMsg is shown as given.
        txtConfigErrorMsg.setText(getString(key));
        txtConfigErrorCode.setText(codeMsg);
        configErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the adapter's countdown timer and, if nothing was submitted, stores the current
     * answers as a draft. Any exception is swallowed, so the screen still closes.
     */
    @Override
    public void onBackPressed() {
        try {
            if (null != questionnaireRecyclerAdapter) {
                questionnaireRecyclerAdapter.releaseCountDownTimer();
                if (!isSubmittedAnsweredQuestion) {
                    questionnaireRecyclerAdapter.clearAllEditTextFocus();
                    // For example, backing out on page 0 with every answer empty saves nothing,
                    // and leaves any earlier stored draft as it was.
                    if (questionnaireRecyclerAdapter.getCurrentPageNo() == 0 && questionnaireRecyclerAdapter.isCurrentPageAllNullCurrentValue()) {
                        // 首页的时候，所有答案为空，不管
                    } else {
                        // The current page is written into the adapter first, so the JSON read on
                        // the next line includes it.
                        questionnaireRecyclerAdapter.publicSaveCurrentPageData();
                        Utils.saveQuestionnaireAnsweredQuestionData(this, questionnaireRecyclerAdapter.getAnsweredQuestionJsonData(), questionnaireId, distributeId);
                    }
                }
            }
        } catch (Exception ignored) {

        }
        // Placed outside the try so the activity closes even if saving the draft throws.
        super.onBackPressed();
    }
}
