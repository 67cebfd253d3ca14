/*
 * Shows one FAQ entry as HTML in a WebView and lets the user send a single solved or unsolved
 * rating for it. The entry id comes from the "url" intent extra. initView sets up the back
 * handler, a receiver that redraws the background on the game-name broadcast, and the WebView,
 * then calls initData. initData resolves the server address when aicsUrl is empty, starts the
 * websocket service if none exists, and requests the detail. While the screen is open, chat
 * messages are kept in a shared static stash through ConstantUtil.getMessageListener.
 */
package com.renrovan.aics.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.activity.OnBackPressedCallback;

import com.renrovan.aics.bean.FAQDetailBean;
import com.renrovan.aics.bean.Message;
import com.renrovan.aics.http.HttpApi;
import com.renrovan.aics.utils.CommonUtil;
import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.utils.Utils;

public class FAQDetailActivity extends BaseActivity{

    private WebView richTextView;

    private RadioButton solvedBtn;
    private RadioButton unsolvedBtn;

    private String faqId;
    private String feedbackType;
    private static final String FEEDBACK_TYPE_SOLVED = "solved";
    private static final String FEEDBACK_TYPE_UNSOLVED = "unsolved";
    private final Intent callbackData = new Intent();
    private boolean hasSubmitFeedback = false;
    private GameNameReceiver gameNameReceiver;
    private LinearLayout rootLayout;

    @Override
    protected void initView() {
        // Teardown runs in a fixed order. Exceptions from stopping the service or unregistering
        // are swallowed, so WebView cleanup, setResult and finish always run. The receiver is
        // unregistered on the application context because that is where it was registered.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    stopWebSocketService();
                    if (gameNameReceiver != null) {
                        getApplicationContext().unregisterReceiver(gameNameReceiver);
                        gameNameReceiver = null;
                    }
                } catch (Exception ignore) {
                }
                // A blank page is loaded and history and cache are cleared before destroy. The
                // field is then nulled so the destroyed view is not reused.
                if (richTextView != null) {
                    richTextView.loadUrl("about:blank"); // 清空之前的页面
                    richTextView.clearHistory();       // 清除历史记录
                    richTextView.clearCache(true);     // 清除缓存
                    richTextView.destroy();           // 释放WebView资源
                    richTextView = null;
                }
                setResult(Activity.RESULT_OK, callbackData);
                finish();
            }
        });

        // Installs the stash listener before any loading starts, so messages that arrive during
        // the fetch are captured.
        initGetMessageListener();

        rootLayout = findViewById("tgs_aics_faq_detail_root_layout");
        loadBackgroundImage(rootLayout, true);

        IntentFilter gameNameIntentFilter = new IntentFilter();
        gameNameIntentFilter.addAction("tgs_aics_game_name_update");
        gameNameReceiver = new GameNameReceiver();
        // From Android 14, receivers registered at runtime must declare whether they are exported.
        // RECEIVER_NOT_EXPORTED limits this one to broadcasts from the app itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getApplicationContext().registerReceiver(gameNameReceiver, gameNameIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(gameNameReceiver, gameNameIntentFilter);
        }

        richTextView = findViewById("tgs_aics_faqdetail_richtext");
        webViewConfig(richTextView);

        findViewById("tgs_aics_faq_detail_contact_us").setOnClickListener(v -> {
            startActivity(new Intent(this, IMActivity.class));
        });

        solvedBtn = findViewById("tgs_aics_faqdetail_solved_btn");
        unsolvedBtn = findViewById("tgs_aics_faqdetail_unsolved_btn");

        solvedBtn.setOnClickListener(v -> submitFeedback(FEEDBACK_TYPE_SOLVED));

        unsolvedBtn.setOnClickListener(v -> submitFeedback(FEEDBACK_TYPE_UNSOLVED));

        initData();

        setTitle(getString("tgs_aics_faq_detail_title"));
    }

    private void webViewConfig(WebView richTextView) {
        if (richTextView == null) return;
        richTextView.setBackgroundColor(Color.TRANSPARENT);
        // Returning true consumes long presses, which stops the WebView's text-selection handling.
        richTextView.setOnLongClickListener(v -> true);
        richTextView.setWebViewClient(new WebViewClient() {

            // Links inside the FAQ content are handled by the app instead of the WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is passed to handleUrlAction. Returning true means the WebView never
                // navigates away from the FAQ content.
                handleUrlAction(url, "", false);
                return true;
            }
        });
    }


    /**
     * Only the first tap sends a rating, and the flag is set without waiting for the response. For
     * example, tapping solved sends "solved" and records it. A later tap on unsolved then
     * re-checks solved, unchecks unsolved and shows a toast instead of sending anything.
     */
    private void submitFeedback(String feedbackType) {
        if (hasSubmitFeedback) {
            if (this.feedbackType.equals(FEEDBACK_TYPE_SOLVED)) {
                solvedBtn.setChecked(true);
                unsolvedBtn.setChecked(false);
            } else if (this.feedbackType.equals(FEEDBACK_TYPE_UNSOLVED)) {
                solvedBtn.setChecked(false);
                unsolvedBtn.setChecked(true);
            }

            Utils.showToast(this, getString("tgs_aics_faq_detail_has_submit_feedback"));
            return;
        }
        hasSubmitFeedback = true;
        HttpApi.getInstance().faqDetailTap(faqId, feedbackType);
        this.feedbackType = feedbackType;
    }


    private void initGetMessageListener() {
        // Replaces whatever listener is in the shared static slot. A withdraw removes the stashed
        // message with the same id. Returning right after remove stops iterating over the list it
        // just changed.
        ConstantUtil.getMessageListener = message -> {
            if (message.getMessageType() == Message.MessageType.CHAT_WITHDRAW) {
                for (Message stashMessage : ConstantUtil.tmpStashMessageList) {
                    if (stashMessage.getMessageId().equals(message.getMessageId())) {
                        ConstantUtil.tmpStashMessageList.remove(stashMessage);
                        return;
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.CHAT) {
                ConstantUtil.tmpStashMessageList.add(message);
            }
        };
    }

    private void initData() {
        if (TextUtils.isEmpty(ConstantUtil.InitParams.aicsUrl)) {
            // The address lookup calls back off the UI thread, so the result is moved onto it
            // before views are touched.
            CommonUtil.getAicsServerAddress(bean -> runOnUiThread(() -> {
                if (bean.isSuccess()) {
                    if (ConstantUtil.webSocketService == null) {
                        initWebSocket();
                    }
                    getFaqDetailData();
                } else {
                    showLoadErrorLayout(true);
                }
            }));
        } else {
            if (ConstantUtil.webSocketService == null) {
                initWebSocket();
            }
            getFaqDetailData();
        }
    }

    private void initWebSocket() {
        initWebSocketService();
    }


    private void track() {
        HttpApi.getInstance().faqDetailTap(faqId, "tap");
    }

    private void getFaqDetailData() {
        String url = getIntent().getStringExtra("url");
        // faqId is set before track() so the tap event and any later rating carry this entry's id.
        faqId = getUrlParamId(url);
        track();
        HttpApi.getInstance().getFAQDetailData(faqId, bean -> runOnUiThread(() -> {
            try {
                if (bean != null && bean.isSuccess()) {
                    if (bean instanceof FAQDetailBean) {
                        FAQDetailBean faqDetailBean = (FAQDetailBean) bean;
                        String content = faqDetailBean.getContent();

                        if (!TextUtils.isEmpty(content)) {
                            // The trailing break adds space after the content. The title is placed
                            // unescaped in a bold 16px paragraph, and paragraph margins are reset
                            // to zero.
                            content = content + "<br/>";
                            String html = "<!DOCTYPE html><html><head><style>p { margin: 0; }</style></head><body><p style=\"font-size:16px;\"><b>" + faqDetailBean.getTitle() + "</b></p><br/>" + content + "</body></html>";
                            hideLoading();
                            // A null base URL means relative links in the content have no origin
                            // to resolve against.
                            richTextView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                        } else {
                            hideLoading();
                            // A successful response with empty content shows the error layout with
                            // false, whereas a failed request uses true.
                            showLoadErrorLayout(false);
                        }
                    } else {
                        // A successful bean of another type only hides the loading view.
                        hideLoading();
                    }
                } else {
                    hideLoading();
                    showLoadErrorLayout(true);
                }
            } catch (Exception e) {
                // Any exception while building or loading the page just hides the loading view.
                hideLoading();
            }
        }));
    }


    @Override
    public void reloadData(View view) {
        super.reloadData(view);
        // Reruns the full initData path, so the server address is fetched again if it is still
        // empty, and the socket is started only if it is still missing.
        showLoading();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listener slot is static and shared, so this screen's listener is installed again
        // whenever a launched activity returns a result.
        initGetMessageListener();
    }

    @Override
    protected String getViewName() {
        return "tgs_aics_activity_faqdetail";
    }

    @Override
    protected void onDestroy() {
        // Any finish other than back, a rotation among them, must unregister the receiver too.
        if (gameNameReceiver != null) {
            getApplicationContext().unregisterReceiver(gameNameReceiver);
            gameNameReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Fires only for the "tgs_aics_game_name_update" action and redraws the root background the
     * same way initView does.
     */
    class GameNameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBackgroundImage(rootLayout, true);
        }
    }
}
