/*
 * Runs a customer-support chat screen. Outgoing messages are set to SENDING, serialized to JSON
 * and sent through the shared webSocketService, and each message id's callback is kept in
 * messageCallBackCacheMap. One static incoming-message listener in ConstantUtil routes each server
 * message either to the callback registered under its id, or into the shared messages list that
 * backs MessageRecyclerAdapter. Startup hides the input bar and registers that listener, then
 * after 500 ms pulls history and asks for work-order status, which decides whether chat stays open
 * or a rating must come first. Picked media and client logs are uploaded over HTTP on a thread
 * pool before their message is sent. A bottom-sheet rating dialog, in star or NPS style, rebuilds
 * its tags, text limit and submit rule for every score. Static stash fields in ConstantUtil are
 * shared with other screens and are cleared on back and after an activity result.
 */
package com.renrovan.aics.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.renrovan.aics.adapter.EmotionAdapter;
import com.renrovan.aics.adapter.MessageRecyclerAdapter;
import com.renrovan.aics.bean.EvaluationSystemBean;
import com.renrovan.aics.bean.Message;
import com.renrovan.aics.bean.NewEvaluationSystemBean;
import com.renrovan.aics.bean.UploadResultBean;
import com.renrovan.aics.emotionkeyboard.EmotionKeyboard;
import com.renrovan.aics.http.HttpPostMultipart;
import com.renrovan.aics.listener.IGetMessageListener;
import com.renrovan.aics.listener.ISendMessageListener;
import com.renrovan.aics.selecttext.SelectTextHelper;
import com.renrovan.aics.thirdtool.nps.NpsRatingBar;
import com.renrovan.aics.thirdtool.ratingbar.BaseRatingBar;
import com.renrovan.aics.ui.dialog.LoadingDialog;
import com.renrovan.aics.ui.dialog.TipsDialog;
import com.renrovan.aics.utils.AicsLog;
import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.utils.ErrorUtils;
import com.renrovan.aics.utils.ResourceUtil;
import com.renrovan.aics.utils.Utils;
import com.renrovan.aics.widget.FlowLayout;
import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.utils.ThreadPoolUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Chat activity whose list, adapter and dialogs are changed on the main thread; work on the thread
 * pool goes back through runOnUiThread before it touches the list, the adapter or toasts.
 */
public class IMActivity extends BaseActivity  {

    private static final String TAG = "aics.IMActivity";

    /**
     * Public intent-extra key for a remote diagnose-log URL; initData reads it once, removes it
     * and sends it as a file message.
     */
    public static final String LABEL_DIAGNOSE_UPLOAD_URL = "DiagnoseUploadUrl";

    /**
     * Passed to MessageRecyclerAdapter; onActivityResult only handles results that come back with
     * this request code.
     */
    private static final int IM_REQUEST_CODE = 10001;

    /**
     * Main-looper handler used only for the delayed dismissal of the thank-you dialog, so
     * onDestroy can drop its pending callback without touching other handlers.
     */
    private final Handler evaluatedDialogHandler = new Handler(Looper.getMainLooper());

    public RecyclerView messageRecyclerView;
    private int lastVisibleItemPosition = 0;
    private boolean scrollFlag = false;
    private MessageRecyclerAdapter messageRecyclerAdapter;
    /**
     * The one list shown on screen; the same instance is given to the adapter constructor and
     * pushed again through setData, so adding or removing here and then refreshing is how every
     * on-screen change is made.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Message id to reply callback, filled by sendMessage and preBuildMessage. A null callback is
     * stored for fire-and-forget sends, so get returns null and the reply is handled like an
     * unsolicited message; sending again with the same id overwrites the earlier entry.
     */
    private final Map<String, ISendMessageListener> messageCallBackCacheMap = new HashMap<>();
    /**
     * The handler this activity put in the static slot, so onDestroy clears the slot only while
     * it still holds it.
     */
    private IGetMessageListener installedMessageListener;
    private FrameLayout emotionLayout;
    private EmotionKeyboard emotionKeyboard;
    private EditText edInput;

    //底部弹窗
    private Dialog bottomDialog;
    //最多可写文字字数
    private int evaluationSystemMaxWordCount = 1000;
    //标签提示信息
    private TextView tvTagRemark;
    //评价标签
    private FlowLayout tagFlowLayout;
    /**
     * Free-text box inside the rating dialog, separate from edInput; reassigned each time the
     * dialog is built.
     */
    private EditText editText;
    //字数统计文字
    private TextView tvWordCount;
    //发送按钮
    private Button submitBtn;
    //标签list
    private List<Integer> tagList = new ArrayList<>();
    //是否重新设置过checkbox的高度
    private boolean hasResetCheckBoxHeight = false;
    //当前评价项配置
    private EvaluationSystemBean.EvaluateContentConfigs evaluateContentConfigs;
    /**
     * Container around the rating text box; hidden when the current score's config says
     * isShowInput is false.
     */
    private FrameLayout editLayout;
    //评价系统风格
    private String evaluationSystemStyle = ConstantUtil.EvaluationSystemStyle.star;
    private BaseRatingBar ratingBar;
    private NpsRatingBar npsRatingBar;
    /**
     * Last NPS seek-bar value; it is the score sent on submit in NPS style and is set both at
     * dialog build and on every progress change.
     */
    private int npsRatingScore;
    /**
     * Paging cursor for history requests. It starts at the current real time, so the first pull
     * asks for the newest messages, and visibleHistory then moves it to the first item of each
     * returned batch.
     */
    private long lastGetHistoryMessageTimestamp = Utils.getRealTimeStamp();

    private RefreshLayout refreshLayout;

    //是否拉起评价页面
    private boolean shouldPullEvaluationPage = false;

    private View inputDivideLine;
    private LinearLayout inputLayout;
    private TipsDialog tipsDialog;

    /**
     * Emoji names listed from the tgsemoji assets folder; grid position i maps to
     * emojiList.get(i), and each name is also the png file name.
     */
    private ArrayList<String> emojiList = new ArrayList<>();

    /**
     * Registered in initView, before the activity is started as the result API requires; imgPick
     * checks for null before calling launch.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia;

    /**
     * Builds the screen in a fixed order: back handling, picker registration, refresh header and
     * paging, the list, input, tips dialog, then initData. initData comes after inputLayout,
     * inputDivideLine and tipsDialog are assigned because it uses all three, and the emoji panel
     * is set up last.
     */
    @Override
    protected void initView() {
        // Back first goes to the emotion keyboard, which can consume it to close its panel; only
        // otherwise is the shared static state cleared and the page closed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 先处理自定义表情键盘的回退键
                if (emotionKeyboard != null && emotionKeyboard.interceptBackPress()) {
                    return;
                }
                // 再清理消息监听与暂存数据并关闭页面
                if (ConstantUtil.getMessageListener != null) {
                    // Clearing the static listener stops server messages from being routed into a
                    // finishing activity's list.
                    ConstantUtil.getMessageListener = null;
                }
                if (ConstantUtil.tmpStashMessageList != null) {
                    ConstantUtil.tmpStashMessageList.clear();
                }
                ConstantUtil.tmpStashFormMessageId = "";
                Utils.hideKeyboard(IMActivity.this, messageRecyclerView);
                finish();
            }
        });
        // PickMultipleVisualMedia(9) allows at most nine items; cancelling delivers an empty list,
        // which the isEmpty check turns into a no-op.
        pickMultipleMedia = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(9),
                uris -> {
                    if (!uris.isEmpty()) {
                        // 将URI转换为文件路径并包装成ImageItem列表
                        ArrayList<ImageItem> imageItems = new ArrayList<>();
                        for (Uri uri : uris) {
                            ImageItem item = new ImageItem();
                            // The resolved path can be empty for some URIs; dealImagePickComplete
                            // logs and skips such items rather than failing.
                            item.setPath(Utils.getRealPathFromURI(this, uri));
                            item.setVideo(Utils.isVideoType(this, uri));
                            imageItems.add(item);
                        }
                        // Before any media message is created, a status request asks whether the
                        // work order still allows chat. A success that says chat is closed hides
                        // input, shows the tips dialog and drops the picked files. A failed status
                        // reply still goes on with the upload.
                        sendMessage(Message.createStatusMessage(), (isSuccess, errCode, msg, curMsg) -> runOnUiThread(() -> {
                            if (isSuccess) {
                                if (curMsg.getWorkOrderInfo() != null && !curMsg.getWorkOrderInfo().isCanChat()) {
                                    setInputLayoutVisible(false);
                                    if (!tipsDialog.isShowing()) {
                                        tipsDialog.show();
                                    }
                                } else {
                                    // 处理选中的文件
                                    dealImagePickComplete(imageItems);
                                }
                            } else {
                                dealImagePickComplete(imageItems);
                            }
                        }));
                    }
                });
        setAppNameTitle();

        Intent intent = getIntent();
        // Defaults to false; when true, a closed work order goes straight to a rating request
        // instead of showing the tips dialog.
        shouldPullEvaluationPage = intent.getBooleanExtra("should_pull_evaluation_page", false);

        LinearLayout rootLayout = findViewById("tgs_aics_im_root_layout");
        loadBackgroundImage(rootLayout, false);
        addSystemUiVisibilityChangeListener(rootLayout);

        LinearLayout toNewestMessageLayout = findViewById("tgs_aics_im_to_newest_message_layout");
        // Tapping the jump bar scrolls to the last index and hides the bar; the scroll listener
        // below shows it again as soon as the list is off the bottom.
        toNewestMessageLayout.setOnClickListener(v -> {
            if (messageRecyclerView.getAdapter() != null) {
                messageRecyclerView.smoothScrollToPosition(messageRecyclerView.getAdapter().getItemCount() - 1);
            }
            toNewestMessageLayout.setVisibility(View.GONE);
        });
        refreshLayout = findViewById("tgs_aics_refresh_layout");
        // 获取Header并关闭TextTitle
        ClassicsHeader header = findViewById("tgs_aics_refresh_classic_header");
        // Turns off the last-refresh-time line in the classic header.
        header.setEnableLastTime(false);
        if (refreshLayout.getRefreshHeader() != null) {
            // Hides the header title so only the icons remain, then re-centers the arrow:
            // CENTER_IN_PARENT is added and START_OF and LEFT_OF are removed, because those rules
            // would still place it beside the hidden title.
            refreshLayout.getRefreshHeader().getView().findViewById(ClassicsHeader.ID_TEXT_TITLE).setVisibility(View.GONE);

            ImageView arrowImageView = refreshLayout.getRefreshHeader().getView().findViewById(ClassicsHeader.ID_IMAGE_ARROW);
            RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrowImageView.getLayoutParams();
            // 重置布局规则，添加剧中规则
            arrowParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // 移除其他可能影响居中的规则
            arrowParams.removeRule(RelativeLayout.START_OF);
            arrowParams.removeRule(RelativeLayout.LEFT_OF);
            // 应用新的布局参数
            arrowImageView.setLayoutParams(arrowParams);

            ImageView progressImageView = refreshLayout.getRefreshHeader().getView().findViewById(ClassicsHeader.ID_IMAGE_PROGRESS);
            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressImageView.getLayoutParams();
            // 重置布局规则，添加剧中规则
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // 移除其他可能影响居中的规则
            progressParams.removeRule(RelativeLayout.START_OF);
            progressParams.removeRule(RelativeLayout.LEFT_OF);
            // 应用新的布局参数
            progressImageView.setLayoutParams(progressParams);
        }
        // Pull-to-refresh requests the page older than lastGetHistoryMessageTimestamp. The result
        // is applied after a 1000 ms delay so the refresh animation can finish, and finishRefresh
        // runs on success and failure alike so the header never stays stuck.
        refreshLayout.setOnRefreshListener(pulledLayout -> {
            // 下面是一种网络请求完成后，如何使刷新动画播完再消失的方法
            getHistoryMessage((isSuccess, errCode, errMsg, curMsg) -> runOnUiThread(() -> {
                // Created inside runOnUiThread, so this handler is bound to the main looper.
                new Handler().postDelayed(() -> {
                    if (isSuccess) {
                        if (curMsg.getHistoryMessageList() != null && curMsg.getHistoryMessageList().size() > 0) {
                            // visibleHistory also moves the paging cursor, so it runs even when
                            // every item turns out to be hidden, and the next pull still goes
                            // further back.
                            List<Message> list = visibleHistory(curMsg.getHistoryMessageList());
                            if (!list.isEmpty()) {
                                messageRecyclerAdapter.addHistoryData(list, header.getHeight());
                            }
                        }
                    }
                    pulledLayout.finishRefresh();
                }, 1000);
            }));
        });

        messageRecyclerView = findViewById("tgs_aics_im_message_recycler_view");

        // Vertical and not reversed: index 0 is at the top and getItemCount() - 1 is the newest
        // message, which is the index every scroll-to-latest call uses.
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        messageRecyclerAdapter = new MessageRecyclerAdapter(this, messages, IM_REQUEST_CODE);
        messageRecyclerView.setAdapter(messageRecyclerAdapter);
        // canScrollVertically(1) is false only when nothing remains below, so the jump-to-newest
        // bar is hidden exactly when the list is at the bottom.
        messageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean isAtTheBottom = !recyclerView.canScrollVertically(1);
                if (isAtTheBottom) {
                    toNewestMessageLayout.setVisibility(View.GONE);
                } else {
                    toNewestMessageLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Only watches ACTION_DOWN and always returns false, so taps still reach message items
        // while the soft keyboard and emoji panel close.
        messageRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    float touchX = e.getX();
                    float touchY = e.getY();
                    // 检查触摸点是否在RecyclerView的任何一个项上
                    View childView = rv.findChildViewUnder(touchX, touchY);
                    // A tap in empty space between or below items finds no child, so the keyboard
                    // and panel stay open in that case.
                    if (childView != null) {
                        // 收起键盘和emotionKeyboard逻辑
                        Utils.hideKeyboard(IMActivity.this, rv);
                        if (emotionLayout != null && emotionLayout.isShown()) {
                            // 下滑收起动画（向下滑出隐藏）
                            TranslateAnimation slideDownAnim = buildSlideDownAnimation();
                            // Slides the panel down by its own full height over 200 ms; visibility
                            // changes only when the animation ends, so the panel stays visible
                            // while it slides.
                            emotionLayout.startAnimation(slideDownAnim);
                            slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override public void onAnimationStart(Animation animation) { }
                                @Override public void onAnimationEnd(Animation animation) {
                                    // Setting GONE at the end keeps the panel from reappearing
                                    // after the translate animation resets.
                                    emotionLayout.setVisibility(View.GONE);
                                }
                                @Override public void onAnimationRepeat(Animation animation) { }
                            });
                        }
                    }
                }
                // Never intercepts, so onTouchEvent here is never called and the RecyclerView
                // handles scrolling normally.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        // 图片选择按钮点击事件
        ImageView imgPick = findViewById("tgs_aics_im_img_pick");
        // Opens the permission check and picker flow in imgPick.
        imgPick.setOnClickListener(v -> {
            imgPick();
        });
        // 表情点击区域添加点击事件
        ImageView emoji = findViewById("tgs_aics_im_message_emoji");
        ImageView send = findViewById("tgs_aics_im_message_send");
        // Starts disabled and the text watcher below is the only thing that enables it.
        send.setEnabled(false);
        // 发送按钮点击事件
        send.setOnClickListener(v -> {
            // edInput is read from the field at click time; it is assigned a few lines below,
            // before any click can arrive.
            String text = edInput.getText().toString();
            // Whitespace-only text is ignored, matching the watcher's trimmed check.
            if (text.trim().isEmpty()) {
                return;
            }
            // sendMessage appends a CHAT message to the list before refreshUI scrolls to it; the
            // input is cleared last so the message keeps the typed text.
            sendMessage(Message.createMessageWithText(text), this::handleMessageSendResult);
            refreshUI();
            edInput.setText("");
        });
        // Bound before the EmotionKeyboard builder below needs it.
        edInput = findViewById("tgs_aics_im_message_input");
        edInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed check: "  " keeps send disabled while " a" enables it.
                if (edInput.getText().toString().trim().isEmpty()) {
                    send.setEnabled(false);
                } else {
                    send.setEnabled(true);
                }
            }
        });

        inputDivideLine = findViewById("tgs_aics_im_message_input_divider");
        inputLayout = findViewById("tgs_aics_im_message_input_layout");

        // Must run before initData, whose status handling and send-result handlers call
        // tipsDialog.
        tipsDialogConfig();

        // Landscape only: the root's bottom padding follows the keyboard height so the input stays
        // above the keyboard, and the padding from before the keyboard opened is restored when it
        // closes.
        if (ConstantUtil.isLandscape || ConstantUtil.isReverseLandscape) {
            // Single-element arrays let the layout lambda keep changing state across callbacks
            // while its captured variables stay effectively final.
            final boolean[] hasPadding = {false};
            final int[] savedPaddingBottom = {0};
            // 键盘/导航栏处理
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // Stays 0 unless a keyboard is detected, and 0 means either restore the padding or
                // do nothing.
                int keyboardHeight = 0;
                // On API 30 and later the IME insets are used directly when the keyboard is
                // reported visible.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    WindowInsets insets = rootLayout.getRootWindowInsets();
                    if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
                        Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                        keyboardHeight = imeInsets.bottom;
                        // If the IME is visible but reports a zero bottom inset, the gap below the
                        // visible frame is used instead.
                        if (keyboardHeight <= 0) {
                            android.graphics.Rect r = new android.graphics.Rect();
                            rootLayout.getWindowVisibleDisplayFrame(r);
                            int screenHeight = rootLayout.getRootView().getHeight();
                            // Example: root view height 1080 and visible frame bottom 700 give a
                            // keyboard height of 380.
                            keyboardHeight = screenHeight - r.bottom;
                        }
                    }
                } else {
                    android.graphics.Rect r = new android.graphics.Rect();
                    rootLayout.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootLayout.getRootView().getHeight();
                    int heightDiff = screenHeight - r.bottom;
                    // Below API 30 a gap only counts as a keyboard at 150 dp or more, so a
                    // navigation-bar-sized gap such as 48 dp leaves the padding alone.
                    if (heightDiff >= Utils.dp2px(150)) {
                        keyboardHeight = heightDiff;
                    }
                }
                // Runs on every global layout pass, so the padding is updated whenever the
                // keyboard height changes, not only when it opens.
                if (keyboardHeight > 0) {
                    // The original bottom padding is saved once per keyboard session; without this
                    // flag a second pass would save the keyboard padding as the original.
                    if (!hasPadding[0]) {
                        // 记录原始底部padding（第一次）
                        savedPaddingBottom[0] = rootLayout.getPaddingBottom();
                        hasPadding[0] = true;
                    }
                    // 设置根布局底部padding = 键盘高度
                    rootLayout.setPadding(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rootLayout.getPaddingRight(), keyboardHeight);
                } else if (hasPadding[0]) {
                    // 键盘关闭，恢复原始padding
                    hasPadding[0] = false;
                    // Restores the padding saved when the keyboard opened and resets the flag so
                    // the next opening saves it again.
                    rootLayout.setPadding(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rootLayout.getPaddingRight(), savedPaddingBottom[0]);
                }
            });
        }


        // Applies only when both the app's target SDK and the device are API 35 or later, and only
        // in portrait, because landscape uses the padding listener above.
        if (this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (!ConstantUtil.isLandscape && !ConstantUtil.isReverseLandscape) {
                getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                    // The input bar's bottom padding is keyboard height above the navigation bar
                    // plus 8 dp, computed as max(nav, ime) - nav + 8 dp. Example: nav 48, ime 0
                    // gives 0 + 8 dp; nav 48, ime 300 gives 252 + 8 dp.
                    Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                    // 获取系统导航栏高度
                    Insets navigationBars = insets.getInsets(WindowInsets.Type.navigationBars());
                    // 计算键盘超出导航栏的高度，再加上8dp间距
                    int bottomPadding = Math.max(navigationBars.bottom, imeInsets.bottom) - navigationBars.bottom + Utils.dp2px(8);
                    // 设置输入框布局的底部内边距
                    inputLayout.setPadding(inputLayout.getPaddingLeft(), inputLayout.getPaddingTop(), inputLayout.getPaddingRight(), bottomPadding);
                    // The insets are returned without being consumed, so child views still receive
                    // them.
                    return insets;
                });
            }
        }
        // initData only registers the listener and posts its network work 500 ms ahead, so the
        // emoji setup after it still finishes first.
        initData();
        // The list must be filled before initEmotionGrid and the bitmap map below read it.
        emojiList = Utils.getListOfAssetsCertainFolder(this, "tgsemoji");

        emotionLayout = findViewById("tgs_aics_im_emoji_layout");
        // The builder links the panel, content, input and emoji button; navigationBarHeight comes
        // from the base activity.
        emotionKeyboard = EmotionKeyboard
                .with(this)
                .setEmotionView(emotionLayout)//绑定表情面板
                .bindToContent(findViewById("tgs_aics_im_message_layout"))//绑定内容view
                .bindToEditText(edInput)//绑定输入框
                .bindToEmotionButton(emoji)//绑定表情按钮
                .setNavigationBarHeight(navigationBarHeight)
                .build();
        View deleteButton = findViewById("tgs_aics_im_emoji_delete");
        deleteButton.setOnClickListener(view -> {
            // A DEL key-down is dispatched to the input so deletion follows the EditText's own
            // backspace behaviour, including an active selection.
            edInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        });
        initEmotionGrid();
        // Decodes every emoji png into a map for SelectTextHelper. If any asset fails, the
        // exception stops the loop before putAllEmojiMap, so none of the bitmaps are registered.
        try {
            Map<String, Bitmap> map = new HashMap<>();
            for (String emojiCode: emojiList) {
                // Keys are regex-escaped tokens: the name smile becomes \[smile\], which matches
                // the literal text [smile].
                try (InputStream emojiStream = getAssets().open("tgsemoji/" + emojiCode + ".png")) {
                    map.put("\\[" + emojiCode + "\\]", BitmapFactory.decodeStream(emojiStream));
                }
            }
            SelectTextHelper.putAllEmojiMap(map);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a fresh instance on each call, so the listener set on one animation never carries
     * over to the next.
     */
    private TranslateAnimation buildSlideDownAnimation() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f);
        anim.setDuration(200);
        return anim;
    }

    private void initEmotionGrid() {
        GridView gridView = findViewById("tgs_aics_im_emoji_grid_view");
        // Only isLandscape gets 12 columns; reverse landscape and portrait keep the layout's
        // column count.
        if (ConstantUtil.isLandscape) {
            gridView.setNumColumns(12);
        }
        // Inserts the token [name] at the cursor, re-renders the whole text through
        // Utils.getEmotionContent, then puts the cursor after the token.
        gridView.setOnItemClickListener((adapterView, view, i, l) -> {
            try {
                // Returns -1 when the field has no selection, so the insert throws and the catch
                // leaves the text unchanged.
                int editTextCurPos = edInput.getSelectionStart();
                String emoji = "[" + emojiList.get(i) + "]";
                String oldText = edInput.getText().toString();
                StringBuilder stringBuilder = new StringBuilder(oldText);
                stringBuilder.insert(editTextCurPos, emoji);
                edInput.setText(Utils.getEmotionContent(this, edInput, stringBuilder.toString()));
                // Example: text "hi" with the cursor at 2 and emoji smile gives "hi[smile]" with
                // the cursor at 2 + 7 = 9.
                edInput.setSelection(editTextCurPos + emoji.length());
            } catch (Exception e) {

            }
        });
        gridView.setAdapter(new EmotionAdapter(this, emojiList));
    }

    /**
     * Builds the dialog shown when chat is closed or a rating is missing; it is created once and
     * reused by show and dismiss.
     */
    private void tipsDialogConfig() {
        tipsDialog = new TipsDialog(this);
        //设置标题
        tipsDialog.setTitle(getString("tgs_aics_force_evaluate_title"));
        //设置提示内容
        tipsDialog.setContent(getString("tgs_aics_force_evaluate_content"));
        // Left button only closes the dialog, so the input bar stays hidden.
        tipsDialog.setLeftButton(getString("tgs_aics_force_evaluate_left_btn_text"), view -> tipsDialog.dismiss());
        // Right button asks the server for a rating form; the reply decides whether the rating
        // sheet opens.
        tipsDialog.setRightButton(getString("tgs_aics_force_evaluate_right_btn_text"), view -> {
            createRatingRequestMessage();
        });
    }

    /**
     * The reply carries ratingMessageId. The matching form message is searched for in the list so
     * that a successful submit can mark it committed; when none is found the sheet still opens
     * with a null form message.
     */
    private void createRatingRequestMessage() {
        sendMessage(Message.createRatingRequestMessage(), (isSuccess, errCode, msg, curMsg) -> runOnUiThread(() -> {
            if (isSuccess) {
                Message formMsg = null;
                try {
                    // An exception while matching, for example a null messageId, is swallowed and
                    // leaves formMsg null.
                    for (Message item: messages) {
                        if (item.getMessageContent() != null && item.getMessageContent().getMessageId().equals(curMsg.getRatingMessageId())) {
                            formMsg = item;
                            break;
                        }
                    }
                } catch (Exception ignore) {

                }
                tipsDialog.dismiss();
                // Only one rating sheet may be open at a time.
                if (bottomDialog != null && bottomDialog.isShowing()) {
                    return;
                }
                showBottomDialog(formMsg);
            } else {
                if (tipsDialog.isShowing()) {
                    tipsDialog.dismiss();
                }
                // Failure is treated as an expired order: a toast is shown and the input is shown
                // again so chatting can continue.
                Utils.showToast(IMActivity.this, getString("tgs_aics_expired_tips"));
                setInputLayoutVisible(true);
            }
        }));
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space reserved, so the list height does not jump
     * when the bar is toggled.
     */
    private void setInputLayoutVisible(boolean visible) {
        if (visible) {
            inputDivideLine.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.VISIBLE);
        } else {
            inputDivideLine.setVisibility(View.INVISIBLE);
            inputLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void inputLayoutConfig() {
        // Decides the input state from the status reply. If chat is closed the bar is hidden and
        // either a rating is requested directly or the tips dialog is shown. If chat is open, or
        // the request fails, the bar is shown.
        sendMessage(Message.createStatusMessage(), (isSuccess, errCode, msg, curMsg) -> runOnUiThread(() -> {
            if (isSuccess) {
                if (curMsg.getWorkOrderInfo() != null && !curMsg.getWorkOrderInfo().isCanChat()) {
                    setInputLayoutVisible(false);
                    if (shouldPullEvaluationPage) {
                        createRatingRequestMessage();
                    } else {
                        if (!tipsDialog.isShowing()) {
                            tipsDialog.show();
                        }
                    }
                } else {
                    // Chat is still open but a rating page was asked for, so the expired tip is
                    // shown instead of a form.
                    if (shouldPullEvaluationPage) {
                        Utils.showToast(IMActivity.this, getString("tgs_aics_expired_tips"));
                    }
                    setInputLayoutVisible(true);
                }
            } else {
                setInputLayoutVisible(true);
            }
        }));
    }

    /**
     * Shared result handler for text and issue messages. NOT_RATED also locks input behind the
     * tips dialog; every result marks the local copy with the same id SENT or FAILED.
     */
    public void handleMessageSendResult(boolean isSuccess, int errCode, String msg, Message curMsg) {
        AicsLog.d(TAG, "handleMessageSendResult msg: " + msg);
        // Checked before the status update, so a NOT_RATED message is still marked FAILED below.
        if (errCode == ConstantUtil.MessageErrorCode.NOT_RATED) {
            if (!tipsDialog.isShowing()) {
                tipsDialog.show();
            }
            setInputLayoutVisible(false);
        }
        // Posted so the list and adapter are touched on the main thread even when this handler is
        // reached from another thread.
        runOnUiThread(() -> {
            for (Message item : messages) {
                // curMsg is the server reply; its id equals the sent message's id because replies
                // reach this handler by that id.
                if (item.getMessageId().equals(curMsg.getMessageId())) {
                    if (isSuccess) {
                        item.setSendStatus(Message.MessageSendStatus.SENT);
                    } else {
                        item.setSendStatus(Message.MessageSendStatus.FAILED);
                    }
                    messageRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            }
        });
    }

    private void imgPick(){
        // Storage permission is requested only up to API 32; on API 33 and later the picker is
        // launched directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        IM_REQUEST_STORAGE);
            } else {
                if (pickMultipleMedia != null) {
                    pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                            .build());
                }
            }
        } else {
            if (pickMultipleMedia != null) {
                pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                        .build());
            }
        }
    }
    private static final int IM_REQUEST_STORAGE = 10001;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Grant repeats imgPick, which now passes the permission check and opens the picker;
        // denial shows the permission tips dialog.
        if (requestCode == IM_REQUEST_STORAGE) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                imgPick();
            } else {
                Utils.showPermissionTipsDialog(this);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Turns picked files into pending messages and uploads them. Items with an empty path or over
     * 100 MB are skipped, and one toast covers all oversized items.
     */
    private void dealImagePickComplete(ArrayList<ImageItem> imageItems) {
        List<Message> uploadFileMessages = new ArrayList<>();
        boolean isFileTooLarge = false;
        for (ImageItem imageItem : imageItems) {
            String path = imageItem.getPath();
            if (TextUtils.isEmpty(path)) {
                AicsLog.w(TAG, "dealImagePickComplete: skip item with empty path, isVideo=" + imageItem.isVideo());
                continue;
            }
            File file = new File(path);
            String name = file.getName();
            // The size is taken in bytes first; sizeStr is the readable form shown in the message
            // bubble.
            long size = Utils.getFileSizeInBytes(this, file);
            String sizeStr = Utils.getFileSize(this, size);

            if (Utils.isFileSizeGreaterThan100MB(size)) {
                // 文件大小大于100M
                isFileTooLarge = true;
                // Oversized files only set the flag, so the remaining files in the same pick still
                // go through.
                continue;
            }
            Message message;
            if (imageItem.isVideo()) {
                // Remote URL fields start blank; uploadFile fills them after the file is on the
                // server.
                message = Message.createMessageWithVideo(name, sizeStr, path, "", "", "", "");
            } else {
                message = Message.createMessageWithImage(name, sizeStr, path, "", "", "", "");
            }
            // preBuildMessage adds the message as SENDING and registers this callback, but sends
            // nothing; uploadFile sends it later, and the server's reply comes back here through
            // the stored callback.
            preBuildMessage(message, (isSuccess, errCode, msg, curMsg) -> runOnUiThread(() -> {
                if (errCode == ConstantUtil.MessageErrorCode.NOT_RATED) {
                    if (!tipsDialog.isShowing()) {
                        tipsDialog.show();
                    }
                    setInputLayoutVisible(false);
                }
                for (Message item : messages) {
                    if (item.getMessageId().equals(curMsg.getMessageId())) {
                        if (isSuccess) {
                            item.setSendStatus(Message.MessageSendStatus.SENT);
                        } else {
                            item.setSendStatus(Message.MessageSendStatus.FAILED);
                        }
                        // setData pushes the whole list again rather than notifying a single item.
                        messageRecyclerAdapter.setData(messages);
                        break;
                    }
                }
            }));
            // Uploads start only after the loop, so every message is already in the list and
            // registered before any network work begins.
            uploadFileMessages.add(message);
        }
        if (isFileTooLarge) {
            Toast.makeText(this, getString("tgs_aics_pic_or_video_over_size"), Toast.LENGTH_SHORT).show();
        }
        if (uploadFileMessages.size() > 0) {
            for (Message msg : uploadFileMessages) {
                // Each message here was built with a single file, so index 0 is its local path.
                uploadFile(msg.getMessageContent().getFiles().get(0).getLocalUrl(), msg);
            }
        }
    }

    /**
     * Uploads one local media file and then sends its message over the socket. The server's reply
     * reaches the callback registered by preBuildMessage; an upload failure marks the message
     * FAILED here instead.
     */
    public void uploadFile(String localUrl, Message curMsg) {
        // A path that is already a remote URL needs no upload, so the method returns without
        // changing status.
        if (localUrl.startsWith("https:") || localUrl.startsWith("http:")) {
            return;
        }
        // Clears any earlier tip text, such as the audit-rejected tip, before a new attempt.
        curMsg.setMsg("");
        ThreadPoolUtils.getInstance().execute(() -> {
            try {
                HttpPostMultipart httpPostMultipart = new HttpPostMultipart(null);
                // The compressed copy from Utils.getCompressBitmapPath is uploaded, not the
                // original file.
                httpPostMultipart.addFilePart("file", Utils.getCompressBitmapPath(this, localUrl));
                UploadResultBean uploadResultBean = httpPostMultipart.finish();
                // On success the message stays SENDING; only the socket reply moves it to SENT or
                // FAILED.
                if (uploadResultBean.isSuccess()) {
                    Message.OriginalMessageContent.Files file = curMsg.getMessageContent().getFiles().get(0);
                    file.setThumbnailUrl(uploadResultBean.getFileThumbnailUrl());
                    file.setUrl(uploadResultBean.getFileUrl());
                    file.setThumbnailUrlCn(uploadResultBean.getFileThumbnailUrlCn());
                    file.setUrlCn(uploadResultBean.getFileUrlCn());
                    // With no socket service the message is only logged and stays SENDING, because
                    // no reply will arrive.
                    if (ConstantUtil.webSocketService != null) {
                        ConstantUtil.webSocketService.sendMsg(Message.message2JsonStr(curMsg));
                    } else {
                        AicsLog.d(TAG, "sendMessage null webSocketService");
                    }
                } else {
                    String uploadErrMsg = uploadResultBean.getMsg();
                    AicsLog.e(TAG, "upload file fail errMsg: " + uploadErrMsg);
                    runOnUiThread(() -> {
                        curMsg.setSendStatus(Message.MessageSendStatus.FAILED);
                        // An audit rejection gets a visible tip and the list scrolls to it; any
                        // other upload error shows FAILED with no tip text.
                        if (isMediaAuditCheckFailure(uploadErrMsg)) {
                            curMsg.setMsg(getString("tgs_aics_media_audit_rejected_tip"));
                            smoothScrollToMediaAuditTip(curMsg);
                        } else {
                            curMsg.setMsg("");
                        }
                        messageRecyclerAdapter.notifyDataSetChanged();
                    });
                }
            } catch (Exception e) {
                // Network or file exceptions mark the message FAILED on the main thread with no
                // tip text.
                ErrorUtils.printExceptionInfo(e);
                // 上传失败
                runOnUiThread(() -> {
                    curMsg.setSendStatus(Message.MessageSendStatus.FAILED);
                    messageRecyclerAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * 判断上传失败原因是否为媒体审核不通过
     */
    private boolean isMediaAuditCheckFailure(String errMsg) {
        // Null or empty messages are not audit failures.
        if (TextUtils.isEmpty(errMsg)) {
            return false;
        }
        // Case-insensitive substring match: "Image Check Failure: nsfw" and "image check failure"
        // both return true.
        return errMsg.toLowerCase().contains("image check failure");
    }

    private void smoothScrollToMediaAuditTip(Message targetMsg) {
        // indexOf relies on Message.equals; -1, meaning not in the list, scrolls nowhere.
        int targetIndex = messages.indexOf(targetMsg);
        if (targetIndex >= 0 && messageRecyclerView != null) {
            messageRecyclerView.smoothScrollToPosition(targetIndex);
        }
    }

    /**
     * Installs this activity's handler in the single static slot, replacing any earlier one; it
     * runs again after onActivityResult so the slot points back at this activity.
     */
    private void initGetMessageListener() {
        ConstantUtil.getMessageListener = message -> runOnUiThread(() -> {
            AicsLog.d(TAG, "IMActivity get message: " + message.getMessageType());
            // A callback under this id means the message answers something this screen sent.
            ISendMessageListener iSendMessageListener = messageCallBackCacheMap.get(message.getMessageId());
            if (iSendMessageListener != null) {
                AicsLog.d(TAG, "IMActivity get message ISendMessageListener is not null");
                // With a receipt the callback gets its success flag, error code and text; without
                // one it is called as success with code 0 and an empty message.
                if (message.getMessageReceiptBean() != null) {
                    AicsLog.d(TAG, "IMActivity get message ISendMessageListener is not null, and messageReceiptBean is not null");
                    iSendMessageListener.onResult(message.getMessageReceiptBean().isSuccess(),
                            message.getMessageReceiptBean().getErrCode(), message.getMessageReceiptBean().getErrorMsg(),
                            message);

                } else {
                    AicsLog.d(TAG, "IMActivity get message ISendMessageListener is not null, and messageReceiptBean is null");
                    iSendMessageListener.onResult(true, 0, "", message);
                }
            } else {
                AicsLog.d(TAG, "IMActivity get message ISendMessageListener is null");
                // Only messages nobody waits for change the list directly: a withdraw removes the
                // matching id, a chat message is appended, and any other type just refreshes.
                if (message.getMessageType() == Message.MessageType.CHAT_WITHDRAW) {
                    AicsLog.d(TAG, "IMActivity get message ISendMessageListener is null, and messageType is CHAT_WITHDRAW");
                    for (Message item : messages) {
                        if (item.getMessageId().equals(message.getMessageId())) {
                            // The loop breaks right after the removal, so the for-each never
                            // advances past the changed list and no
                            // ConcurrentModificationException is thrown.
                            messages.remove(item);
                            break;
                        }
                    }
                } else if (message.getMessageType() == Message.MessageType.CHAT) {
                    AicsLog.d(TAG, "IMActivity get message ISendMessageListener is null, and messageType is CHAT");
                    messages.add(message);
                }
                refreshUI();
            }
            // For every incoming type except CHAT_READ_ALL, any unread message not sent by the
            // player leads to one read-all request.
            if (message.getMessageType() != Message.MessageType.CHAT_READ_ALL) {
                List<Message> tempList = new ArrayList<>();
                for (Message item : messages) {
                    // PLAYER messages are skipped because only the other side's unread messages
                    // count.
                    if (item.getMessageSource() != Message.MessageSource.PLAYER && !item.isRead()) {
                        tempList.add(item);
                    }
                }
                if (tempList.size() > 0) {
                    sendChatReadMessage(tempList);
                }
            }
        });
        installedMessageListener = ConstantUtil.getMessageListener;
    }

    /**
     * The input stays hidden until the status check decides, and it stays hidden if the history
     * request fails, because only hideLoading runs then.
     */
    private void initData() {
        // Hidden first so nothing can be typed before the work order is known to allow chat.
        setInputLayoutVisible(false);
        // Clears state another screen may have left in the static stash.
        if (ConstantUtil.tmpStashMessageList != null) {
            ConstantUtil.tmpStashMessageList.clear();
        }
        ConstantUtil.tmpStashFormMessageId = "";
        // 先注册消息监听
        initGetMessageListener();
        // After 500 ms, history is requested first; the status check, work-order message, issue
        // text and diagnose log follow only when that request succeeds.
        new Handler().postDelayed(() -> getHistoryMessage((isSuccess, errCode, errMsg, curMsg) -> runOnUiThread(() -> {
            hideLoading();
            if (isSuccess) {
                // Only a CHAT_RECORD reply holds history; other reply types skip the merge but
                // still go on to the status check.
                if (curMsg.getMessageType() == Message.MessageType.CHAT_RECORD) {
                    if (curMsg.getHistoryMessageList() != null && curMsg.getHistoryMessageList().size() > 0) {
                        List<Message> list = visibleHistory(curMsg.getHistoryMessageList());
                        if (!list.isEmpty()) {
                            messages.addAll(list);
                            refreshUI();
                        }
                    }
                }
                inputLayoutConfig();
                // Sent with a null callback, so its reply goes through the unsolicited branch of
                // the listener.
                Message message = Message.createWorkOrderMessage();
                sendMessage(message, null);
                // 发送玩家问题消息
                Intent intent = getIntent();
                sendIssueMessageIfNeed(intent.getStringExtra("intent_key_player_issue"));
                // Extras are removed after use so another run of this code on the same intent does
                // not send them again.
                intent.removeExtra("intent_key_player_issue");
                // 诊断日志上传
                String diagnoseUploadUrl = intent != null && intent.hasExtra(LABEL_DIAGNOSE_UPLOAD_URL) ? intent.getStringExtra(LABEL_DIAGNOSE_UPLOAD_URL) : null;
                // Trimmed, so a value made only of spaces counts as absent.
                if (diagnoseUploadUrl != null)  {
                    diagnoseUploadUrl = diagnoseUploadUrl.trim();
                }
                if (diagnoseUploadUrl != null && diagnoseUploadUrl.length() > 0) {
                    intent.removeExtra(LABEL_DIAGNOSE_UPLOAD_URL);
                    sendDiagnoseLogFile(diagnoseUploadUrl);
                }

            }
        })), 500);

    }

    /**
     * The issue extra is JSON: "showMsg" is removed and becomes the visible text, and the
     * remaining fields become the file content. Example: {"showMsg":"A","order":"1"} gives text
     * "A" and content {"order":"1"}.
     */
    private void sendIssueMessageIfNeed(String payIssue) {
        if (TextUtils.isEmpty(payIssue)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(payIssue);

            // remove returns the old value or null, so one call both reads and strips the key.
            Object showMsg = jsonObject.remove("showMsg");
            // Without showMsg nothing is sent; malformed JSON lands in the catch below and is only
            // logged.
            if (showMsg == null) {
                AicsLog.d(TAG, "sendIssueMessageIfNeed failed, showMsg is null");
                return;
            }

            String fileContent = jsonObject.toString();
            Message message = Message.createMessageWithIssue(showMsg.toString(), fileContent);
            sendMessage(message, this::handleMessageSendResult);
            refreshUI();
        } catch (Exception e) {
            AicsLog.e(TAG, "sendPayIssueMessage failed, ex:" + e);
        }
    }

    /**
     * Moves the paging cursor to the first item's timestamp before filtering, so history entries
     * that are hidden still move the paging forward.
     */
    private List<Message> visibleHistory(List<Message> historyList) {
        if (historyList != null && !historyList.isEmpty()) {
            lastGetHistoryMessageTimestamp = historyList.get(0).getTimestamp();
        }
        return Message.visibleClientLogHistory(historyList);
    }

    private void getHistoryMessage(ISendMessageListener listener) {
        // Uses the current cursor, so each pull asks for history relative to the last batch
        // received.
        Message pullHistoryMessage = Message.createHistoryMessage(lastGetHistoryMessageTimestamp);
        sendMessage(pullHistoryMessage, listener);
    }
    // =============================================
    // 消息工具
    // =============================================

    /**
     * 发送已经读完的消息结构
     */
    private void sendChatReadMessage(List<Message> messageList) {
        // Fire-and-forget read-all with an empty callback; the unread counters are reset at once
        // instead of waiting for the reply.
        sendMessage(Message.createChatReadAllMessage(), (isSuccess, errCode, msg, curMsg) -> {
        });

        // Both external unread counters are pushed to 0 when they are set.
        if (ConstantUtil.unreadMessageCountListener != null) {
            ConstantUtil.unreadMessageCountListener.onResult(0);
        }
        if (ConstantUtil.gameUnreadMessageCountListener != null) {
            ConstantUtil.gameUnreadMessageCountListener.onResult(0);
        }
    }

    /**
     * Pushes the list to the adapter and scrolls to the newest item; any exception from either
     * step is swallowed.
     */
    private void refreshUI() {
        try {
            messageRecyclerAdapter.setData(messages);
            messageRecyclerView.smoothScrollToPosition(messageRecyclerAdapter.getItemCount() - 1);
        } catch (Exception ignore) {

        }
    }

    public void showBottomDialog(Message formMessage) {
        // An already committed form only gets the thank-you dialog, never a second sheet.
        if (formMessage != null && formMessage.isFormCommitted()) {
            showEvaluatedDialog();
        } else {
            // Guards against stacking sheets when several paths ask for one.
            if (bottomDialog != null && bottomDialog.isShowing()) {
                return;
            }
            bottomDialog = new Dialog(this, ResourceUtil.getStyle(this, "BottomDialog"));
            View view = LayoutInflater.from(this).inflate(getLayoutId("tgs_aics_layout_bottom_dialog"), null);
            //初始化视图
            initDialogView(view, bottomDialog, formMessage);
            bottomDialog.setContentView(view);
            // Read after setContentView, which gives the view layout params; it was inflated with
            // no parent, so it had none before.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            view.setLayoutParams(layoutParams);
            //设置Dialog从窗体底部弹出
            bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
            //点击外部可以取消弹窗
            bottomDialog.setCanceledOnTouchOutside(true);
            //设置窗体动画
            bottomDialog.getWindow().setWindowAnimations(ResourceUtil.getStyle(this, "BottomDialog_Animation"));
            // Cancelling by tapping outside goes through the same cleanup as the close button.
            bottomDialog.setOnCancelListener(dialogInterface -> bottomDialogDismiss(bottomDialog));
            bottomDialog.show();//显示对话框
        }
    }

    /**
     * Builds the rating sheet from ConstantUtil.newEvaluationSystemBean or a default bean. It
     * creates star or NPS controls, wires the text limit, tags and submit, and finally applies the
     * config for the default score.
     */
    private void initDialogView(View view, Dialog dialog, Message formMessage) {
        NewEvaluationSystemBean evaluationSystemBean;
        // The global config wins when set; otherwise a local default is built each time.
        if (ConstantUtil.newEvaluationSystemBean != null) {
            evaluationSystemBean = ConstantUtil.newEvaluationSystemBean;
        } else {
            evaluationSystemBean = NewEvaluationSystemBean.defaultNewEvaluationSystem(this);
        }
        //评价系统风格，默认star
        evaluationSystemStyle = TextUtils.isEmpty(evaluationSystemBean.getStyle()) ? ConstantUtil.EvaluationSystemStyle.star : evaluationSystemBean.getStyle();
        //评价系统
        EvaluationSystemBean evaluationSystemBeanContent = evaluationSystemBean.getEvaluationSystemConfig() == null
                ? EvaluationSystemBean.defaultEvaluationSystem(this)
                : evaluationSystemBean.getEvaluationSystemConfig();
        //关闭按钮
        view.findViewById(ResourceUtil.getId(this, "tgs_aics_close_dialog_img_layout")).setOnClickListener(v -> bottomDialogDismiss(dialog));

        //标题
        TextView tvDialogTitle = view.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_dialog_title"));
        tvDialogTitle.setText(evaluationSystemBeanContent.getTitleConfig().getTitle());
        // The default score sets the control's first position and selects the first content
        // config.
        int star = evaluationSystemBeanContent.getStarConfig().getDefaultStar();
        //评价星级
        LinearLayout evaluationSystemLayout = view.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluation_system_layout"));
        View starLayout = null;
        // The style string chooses which control layout is inflated; only star and nps are
        // handled.
        if (evaluationSystemStyle.equals(ConstantUtil.EvaluationSystemStyle.star)) {
            starLayout = LayoutInflater.from(this).inflate(getLayoutId("tgs_aics_evaluation_system_star"), null);
            ratingBar = starLayout.findViewById(ResourceUtil.getId(this, "tgs_aics_rating_bar"));
            ratingBar.setRating(star);
            // The minimum is 0 when allowZeroStar is set and 1 otherwise.
            ratingBar.setMinimumStars(evaluationSystemBeanContent.getStarConfig().isAllowZeroStar() ? 0 : 1);
            // Each rating change selects the config for the truncated score, for example 3.5 stars
            // gives 3, and rebuilds tags, limits and the submit state.
            ratingBar.setOnRatingChangeListener((ratingBarView, rating, fromUser) -> {
                //评价项
                evaluateContentConfigs = evaluationSystemBeanContent.getEvaluateContentConfigs((int) rating);
                updateEvaluationSystemConfig(evaluateContentConfigs, evaluationSystemBeanContent.getSubmitConfig().getSubmitBtnText());
            });
            TextView worstDescription = starLayout.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_worst_description"));
            TextView bestDescription = starLayout.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_best_description"));
            worstDescription.setText(evaluationSystemBeanContent.getStarConfig().getOneStarRemark());
            bestDescription.setText(evaluationSystemBeanContent.getStarConfig().getFiveStarRemark());
        } else if (evaluationSystemStyle.equals(ConstantUtil.EvaluationSystemStyle.nps)) {
            starLayout = LayoutInflater.from(this).inflate(getLayoutId("tgs_aics_evaluation_system_nps"), null);
            String oneStarRemark = evaluationSystemBeanContent.getStarConfig().getOneStarRemark();
            String fiveStarRemark = evaluationSystemBeanContent.getStarConfig().getFiveStarRemark();
            npsRatingBar = starLayout.findViewById(ResourceUtil.getId(this, "tgs_aics_nps_rating_bar"));
            // Progress and score start from the same default so submitting without moving the bar
            // sends the default.
            npsRatingBar.setProgress(star);
            npsRatingScore = star;
            TextView evaluateNpsScoreText = starLayout.findViewById(ResourceUtil.getId(this, "tgs_aics_nps_score_txt"));
            // The label shows oneStarRemark at 0, fiveStarRemark at the bar's max, and the number
            // otherwise; with max 10 and a default of 7 it shows "7".
            evaluateNpsScoreText.setText(
                    star == 0 ? oneStarRemark : star == npsRatingBar.getMax() ? fiveStarRemark :
                            String.valueOf(star)
            );
            npsRatingBar.setOnSeekBarChangeListener((seekBar, progress) -> onNpsScoreChanged(evaluateNpsScoreText, oneStarRemark, fiveStarRemark, evaluationSystemBeanContent, seekBar, progress));
            // The label offset is set in a delayed post rather than inline, giving the freshly
            // inflated bar a layout pass before getTextX is read.
            new Handler().postDelayed(() -> {
                evaluateNpsScoreText.setTranslationX(npsRatingBar.getTextX(star));
            }, 50);
            //nps评论
            TextView worstDescription = starLayout.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_nps_worst_description"));
            TextView bestDescription = starLayout.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_nps_best_description"));
            worstDescription.setText(oneStarRemark);
            bestDescription.setText(fiveStarRemark);
        }
        // The chosen control goes into the sheet's rating slot.
        evaluationSystemLayout.addView(starLayout);
        //评价项
        evaluateContentConfigs = evaluationSystemBeanContent.getEvaluateContentConfigs(star);
        //标签提示信息
        tvTagRemark = view.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_tag_remark_txt"));
        //评价标签
        tagFlowLayout = view.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_tag_flowlayout"));
        //文本
        editLayout = view.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_dialog_edittext_layout"));
        editText = view.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_dialog_edittext"));
        // Shared text watcher for the rating box: it enforces the limit, updates the counter and
        // recomputes whether submit is allowed.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A limit of 0 or less means no limit and no counter update.
                if (evaluationSystemMaxWordCount > 0) {
                    if (s.length() > evaluationSystemMaxWordCount) {
                        // Example: limit 1000 with 1200 characters pasted keeps the first 1000
                        // with the cursor at 1000; the setText call fires this watcher once more
                        // at length 1000, which does not truncate.
                        editText.setText(s.subSequence(0, evaluationSystemMaxWordCount));
                        editText.setSelection(evaluationSystemMaxWordCount);
                    }
                    // tvWordCount and submitBtn are assigned further down this method, but the
                    // watcher fires only on later edits, after both exist.
                    tvWordCount.setText(editText.getText().toString().length() + "/" + evaluationSystemMaxWordCount);
                }
                // Submit is enabled when tags are optional or at least one is checked, and text is
                // optional or non-empty; the same rule appears in the checkbox listener and in
                // updateEvaluationSystemConfig.
                if ((!evaluateContentConfigs.isRequiredTag() || tagList.size() > 0) &&
                        (!evaluateContentConfigs.isRequiredInput() || editText.getText().length() > 0)) {
                    submitBtn.setEnabled(true);
                } else {
                    submitBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //字数统计开始
        tvWordCount = view.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_dialog_word_count"));
        // The counter starts at 0 against the default score's limit and is hidden when there is no
        // config or the limit is 0 or less.
        if (evaluateContentConfigs == null) {
            tvWordCount.setVisibility(View.GONE);
        } else {
            tvWordCount.setText("0/" + evaluateContentConfigs.getInputLimit());
            tvWordCount.setVisibility(evaluateContentConfigs.getInputLimit() > 0 ? View.VISIBLE : View.GONE);
        }
        //字数统计结束
        //发送按钮
        submitBtn = view.findViewById(ResourceUtil.getId(this, "tgs_aics_evaluate_dialog_submit"));
        // Collects the score, tag ids and trimmed text, shows a loading dialog, and sends one
        // rating message.
        submitBtn.setOnClickListener(v -> {
            int rating = 0;
            if (evaluationSystemStyle.equals(ConstantUtil.EvaluationSystemStyle.star)) {
                // The star value is truncated to an int, so 4.5 stars is sent as 4.
                rating = (int) ratingBar.getRating();
            } else if (evaluationSystemStyle.equals(ConstantUtil.EvaluationSystemStyle.nps)) {
                rating = npsRatingScore;
            }
            LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            // Copies the boxed tag list into an int array in check order.
            int[] tagIds = new int[tagList.size()];
            for (int i = 0; i < tagList.size(); i++) {
                tagIds[i] = tagList.get(i);
            }
            // The sheet stays open on failure, so a retry keeps the score and text.
            sendMessage(Message.createRatingWithScore(evaluationSystemStyle, tagIds, editText.getText().toString().trim(), rating), (isSuccess, errCode, msg, curMsg) -> runOnUiThread(() -> {
                loadingDialog.dismiss();
                // On success the form is marked committed so showBottomDialog later shows only the
                // thank-you dialog, and the input bar comes back.
                if (isSuccess) {
                    if (formMessage != null) {
                        formMessage.setFormCommitted(true);
                    }
                    // The reply message is appended because sendMessage does not list RATING_SCORE
                    // messages itself.
                    messages.add(curMsg);
                    bottomDialogDismiss(dialog);
                    showEvaluatedDialog();
                    refreshUI();
                    // 评价成功，恢复输入框
                    setInputLayoutVisible(true);
                } else if (errCode == ConstantUtil.MessageErrorCode.EXPIRED) {
                    // An expired order gets the fixed tip; other errors show the reply's own text.
                    Utils.showToast(this, getString("tgs_aics_expired_tips"));
                } else {
                    Utils.showToast(this, curMsg.getMsg());
                }
            }));
        });
        // Runs last because it touches tvWordCount, editText, tagFlowLayout and submitBtn, which
        // are only all assigned at this point.
        updateEvaluationSystemConfig(evaluateContentConfigs, evaluationSystemBeanContent.getSubmitConfig().getSubmitBtnText());
    }

    /**
     * Called on every NPS progress change: stores the score, relabels and moves the text, and
     * swaps in the config for the new score.
     */
    void onNpsScoreChanged(TextView evaluateNpsScoreText, String oneStarRemark, String fiveStarRemark, EvaluationSystemBean evaluationSystemBeanContent, NpsRatingBar seekBar, int progress) {
        npsRatingScore = progress;
        // Here the top label is fixed at 10 rather than read from the bar's max.
        evaluateNpsScoreText.setText(
                progress == 0 ? oneStarRemark : progress == seekBar.getMax() ? fiveStarRemark :
                        String.valueOf(progress)
        );
        evaluateNpsScoreText.setTranslationX(npsRatingBar.getTextX(progress));
        //评价项
        evaluateContentConfigs = evaluationSystemBeanContent.getEvaluateContentConfigs(progress);
        // Reapplies tags, limits and the submit rule for the new score.
        updateEvaluationSystemConfig(evaluateContentConfigs, evaluationSystemBeanContent.getSubmitConfig().getSubmitBtnText());
    }

    //根据评价项更新评价系统
    private void updateEvaluationSystemConfig(EvaluationSystemBean.EvaluateContentConfigs evaluateContentConfigs, String submitBtnText) {
        // A null config changes only the button text; any exception from a partly built view is
        // swallowed.
        try {
            // Selections are cleared because every checkbox is recreated below.
            if (evaluateContentConfigs != null) {
                //标签
                tagList.clear();
                //最多字数
                evaluationSystemMaxWordCount = evaluateContentConfigs.getInputLimit();
                // The counter is refreshed before truncation, so when text exceeds a new lower
                // limit it first shows the over-limit length until the setText below triggers the
                // watcher.
                tvWordCount.setText(editText.getText().length() + "/" + evaluationSystemMaxWordCount);
                // Example: 300 characters with a new limit of 200 keeps the first 200 and puts the
                // cursor at 200.
                if (evaluationSystemMaxWordCount > 0 && editText.getText().length() > evaluationSystemMaxWordCount) {
                    editText.setText(editText.getText().subSequence(0, evaluationSystemMaxWordCount));
                    editText.setSelection(evaluationSystemMaxWordCount);
                }
                tvWordCount.setVisibility(evaluationSystemMaxWordCount > 0 ? View.VISIBLE : View.GONE);
                //标签提示信息
                tvTagRemark.setText(evaluateContentConfigs.getTagRemark());
                tvTagRemark.setVisibility(evaluateContentConfigs.isShowTagRemark() ? View.VISIBLE : View.GONE);
                // Old checkboxes are removed so tags from the previous score do not remain.
                tagFlowLayout.removeAllViews();
                tagFlowLayout.setVisibility(evaluateContentConfigs.isShowTags() ? View.VISIBLE : View.GONE);
                for (int i = 0; i < evaluateContentConfigs.getTags().length; i++) {
                    CheckBox checkBox = (CheckBox) LayoutInflater.from(this).inflate(getLayoutId("tgs_aics_evaluation_dialog_tag_checkbox"), null);
                    checkBox.setText(evaluateContentConfigs.getTags()[i].getTagName());
                    // The server's tag id becomes the checkbox's view id, and that id is what goes
                    // into tagList.
                    checkBox.setId(evaluateContentConfigs.getTags()[i].getTagId());
                    // Each toggle updates tagList and recomputes whether submit is allowed.
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            tagList.add(checkBox.getId());
                        } else {
                            // Integer.valueOf makes this remove by value, not by index: with [5,
                            // 3], removing id 3 drops the 3 instead of trying index 3.
                            tagList.remove(Integer.valueOf(checkBox.getId()));
                        }
                        if ((!evaluateContentConfigs.isRequiredTag() || tagList.size() > 0) &&
                                (!evaluateContentConfigs.isRequiredInput() || editText.getText().length() > 0)) {
                            submitBtn.setEnabled(true);
                        } else {
                            submitBtn.setEnabled(false);
                        }
                    });
                    tagFlowLayout.addView(checkBox);
                }
                editText.setHint(evaluateContentConfigs.getInputPrompt());
                editLayout.setVisibility(evaluateContentConfigs.isShowInput() ? View.VISIBLE : View.GONE);
                // tagList was just cleared, so a config that requires tags always starts with
                // submit disabled.
                if ((!evaluateContentConfigs.isRequiredTag() || tagList.size() > 0) &&
                        (!evaluateContentConfigs.isRequiredInput() || editText.getText().length() > 0)) {
                    submitBtn.setEnabled(true);
                } else {
                    submitBtn.setEnabled(false);
                }
            }
            // Button text is applied even when the config is null.
            submitBtn.setText(submitBtnText);
        } catch (Exception ignore) {

        }
    }

    private void bottomDialogDismiss(Dialog d) {
        if (d != null) {
            d.dismiss();
        }
        // Resets the checkbox-height flag whenever a sheet closes.
        hasResetCheckBoxHeight = false;
    }

    private void showEvaluatedDialog() {
        // A dialog shown on a finishing activity would fail, so the call does nothing then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Each call makes a new dialog; only the delayed dismissal below closes it unless it is
        // cancelled by an outside tap.
        Dialog evaluatedDialog = new Dialog(this, ResourceUtil.getStyle(this, "BottomDialog"));
        View view = LayoutInflater.from(this).inflate(getLayoutId("tgs_aics_layout_evaluate_finish_dialog"), null);
        evaluatedDialog.setContentView(view);
        // Centered with a fade, unlike the bottom rating sheet.
        evaluatedDialog.getWindow().setGravity(Gravity.CENTER);
        //点击外部可以取消弹窗
        evaluatedDialog.setCanceledOnTouchOutside(true);
        //设置窗体动画
        evaluatedDialog.getWindow().setWindowAnimations(ResourceUtil.getStyle(this, "BottomDialog_FadeAnimation"));
        evaluatedDialog.show();//显示对话框
        // Closes after 5000 ms; the check inside is needed because onDestroy drops the callback
        // but the activity may be finishing before that.
        evaluatedDialogHandler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (evaluatedDialog.isShowing()) {
                evaluatedDialog.dismiss();
            }
        }, 5000);
    }

    // =============================================
    // 消息工具
    // =============================================
    public void preBuildMessage(Message curMessage, ISendMessageListener listener) {
        // Registers a message and its callback and lists it as SENDING without transmitting it,
        // for messages that are sent later, such as after a file upload.
        curMessage.setSendStatus(Message.MessageSendStatus.SENDING);
        // 拉取历史记录的请求不加入消息列表
        if (curMessage.getMessageType() != Message.MessageType.CHAT_RECORD) {
            messages.add(curMessage);
        }
        // Registered before the send, so the reply always finds its callback.
        messageCallBackCacheMap.put(curMessage.getMessageId(), listener);
        refreshUI();
    }

    /**
     * Uploads client logs and sends a file message. Several configured paths are zipped into a
     * cache folder that is deleted afterwards; a single path is uploaded directly if it is 10 MB
     * or smaller. The log message's text shows progress and returns to a clickable retry link on
     * failure.
     */
    public void uploadClientLogFile(Message curMessage) {
        String zipFilePath;
        String folderPath = "";
        boolean isNeedClean = false;
        // The array of paths takes priority over the single logFilePath.
        if (ConstantUtil.InitParams.logFilePaths != null && ConstantUtil.InitParams.logFilePaths.length > 0) {
            // Temporary zip folder under the app cache; it is removed after the upload result when
            // finalIsNeedClean is set.
            folderPath = getCacheDir().getPath() + "/" + "aics_client_logs";
            zipFilePath = Utils.createFolderAndCompressFiles(ConstantUtil.InitParams.logFilePaths, folderPath);
            // An empty or missing zip stops before any status change and shows a toast.
            if (TextUtils.isEmpty(zipFilePath)
                    || !new File(zipFilePath).exists()) {
                //日志文件为空
                Utils.showToast(this, getString("tgs_aics_send_fail_empty_log_file_path"));
                return;
            }
            isNeedClean = true;
        } else {
            // The single-file path must be set and exist, or a toast is shown and nothing is sent.
            if (TextUtils.isEmpty(ConstantUtil.InitParams.logFilePath) || !new File(ConstantUtil.InitParams.logFilePath).exists()) {
                //日志文件路径为空
                Utils.showToast(this, getString("tgs_aics_send_fail_empty_log_file_path"));
                return;
            }
            File file = new File(ConstantUtil.InitParams.logFilePath);
            long fileSizeInBytes = Utils.getFileSizeInBytes(this, file);
            // Single files over 10 MB are refused; only the zipped route skips this size check.
            if (Utils.isFileSizeGreaterThanMB(fileSizeInBytes, 10)) {
                //文件大于10M
                Utils.showToast(this, getString("tgs_aics_send_fail_too_large_log_file_size"));
                return;
            }
            // Empty because the single file is uploaded from its own path, not from a zip.
            zipFilePath = "";
        }
        // Shows the in-progress text without a link so the upload cannot be started twice.
        updateLogFileUploadMessageContent(curMessage, "tgs_aics_sending", false);
        boolean finalIsNeedClean = isNeedClean;
        String finalFolderPath = folderPath;
        String finalZipFilePath = zipFilePath;
        // The upload runs on the thread pool; every UI change is posted back with runOnUiThread.
        ThreadPoolUtils.getInstance().execute(() -> {
            try {
                // 上传日志文件
                HttpPostMultipart httpPostMultipart = new HttpPostMultipart(null);
                // The zip is uploaded when logs were combined; otherwise the original file is.
                if (finalIsNeedClean) {
                    httpPostMultipart.addLogFilePart("file", new File(finalZipFilePath));
                } else {
                    httpPostMultipart.addLogFilePart("file", new File(ConstantUtil.InitParams.logFilePath));
                }
                // finish performs the request and returns the parsed result; exceptions go to the
                // catch below.
                UploadResultBean uploadResultBean = httpPostMultipart.finish();
                if (uploadResultBean.isSuccess()) {
                    String urlCn = uploadResultBean.getFileUrlCn();
                    // File name is the game id, an underscore and the current millis plus .txt,
                    // for example game id 12 and millis 5000 give 12_5000.txt; the uploaded CN URL
                    // becomes the link.
                    // Sent from the main thread, where the message list and the callback map are
                    // used.
                    runOnUiThread(() -> sendMessage(Message.createMessageWithFile(curMessage.getMessageId(), ConstantUtil.InitParams.gameId + "_" + System.currentTimeMillis() + ".txt", "", urlCn, "\u73a9\u5bb6\u7aef\u65e5\u5fd7"), (isSuccess, errCode, errMsg, curMsg) -> runOnUiThread(() -> {
                        if (isSuccess) {
                            // Added here because sendMessage does not list log-upload messages
                            // itself.
                            messages.add(curMsg);
                            updateLogFileUploadMessageContent(curMessage, "tgs_aics_sent", false);
                            messageRecyclerView.smoothScrollToPosition(messageRecyclerAdapter.getItemCount() - 1);
                        } else {
                            if (errCode == ConstantUtil.MessageErrorCode.EXPIRED) {
                                Utils.showToast(this, getString("tgs_aics_expired_tips"));
                            } else if (errCode == ConstantUtil.MessageErrorCode.NOT_RATED) {
                                setInputLayoutVisible(false);
                                if (!tipsDialog.isShowing()) {
                                    tipsDialog.show();
                                }
                            } else {
                                Utils.showToast(this, errMsg);
                            }
                            // Every send failure restores the clickable retry text.
                            updateLogFileUploadMessageContent(curMessage, "tgs_aics_click_to_send", true);
                        }
                    })));
                } else {
                    // The upload failed on the server side, so no file message is sent.
                    String uploadErrMsg = uploadResultBean.getMsg();
                    AicsLog.e(TAG, "uploadClientLogFile fail msg: " + uploadErrMsg);
                    runOnUiThread(() -> {
                        Utils.showToast(this, getString("tgs_aics_send_fail_try_again_later"));
                        updateLogFileUploadMessageContent(curMessage, "tgs_aics_click_to_send", true);
                    });
                }
                // Cleanup runs after both upload outcomes, while the send reply may still be on
                // its way, because only the URL is needed from here on.
                if (finalIsNeedClean) {
                    Utils.cleanupAtPath(finalFolderPath, finalZipFilePath);
                }
            } catch (Exception e) {
                // On any exception the user sees a network-error toast and the retry link comes
                // back.
                AicsLog.e(TAG, "uploadClientLogFile exception e: " + e);
                // 上传失败
                runOnUiThread(() -> {
                    Utils.showToast(this, getString("tgs_aics_network_error_retry_later"));
                    updateLogFileUploadMessageContent(curMessage, "tgs_aics_click_to_send", true);
                });
            }
        });
    }

    /**
     * 发送诊断日志文件消息
     */
    public void sendDiagnoseLogFile(String remoteUrl) {
        // Logs only the URL length, or -1 when it is null.
        AicsLog.d(TAG, "Send diagnose log file message." + (remoteUrl != null ? remoteUrl.length() : -1));

        // A text notice is sent first, then the file message, each with its own callback.
        sendMessage(Message.createMessageWithText(ResourceUtil.getString(this, "tgs_aics_diagnose_result_upload_message")),
                this::handleMessageSendResult);

        // The remote URL is passed straight through; nothing is uploaded from this device.
        sendMessage(Message.createMessageWithFile(
                        "",
                        ConstantUtil.InitParams.gameId + "_" + System.currentTimeMillis() + ".txt",
                        "",
                        remoteUrl,
                "\u7f51\u7edc\u8bca\u65ad\u65e5\u5fd7"
                ),
                (isSuccess, errCode, errMsg, curMsg) -> {
                    // Success lists the returned file message and scrolls to it; failure only
                    // shows a toast.
                    runOnUiThread(() -> runOnUiThread(() -> {
                        AicsLog.d(TAG, "Finish send diagnose log file message." + isSuccess + " " + errCode + " " + errMsg + " " + curMsg);
                        if (isSuccess) {
                            Utils.showToast(this, getString("tgs_aics_sent"));
                            messages.add(curMsg);
                            messageRecyclerAdapter.notifyDataSetChanged();
                            messageRecyclerView.smoothScrollToPosition(messageRecyclerAdapter.getItemCount() - 1);
                        } else {
                            Utils.showToast(this, getString("tgs_aics_network_error_retry_later"));
                        }
                    }));
                });
    }

    private void updateLogFileUploadMessageContent(Message curMessage, String appendContent, boolean isClickable) {
        String content;
        if (isClickable) {
            content = "<p>" + getString("tgs_aics_upload_log_and_help_us_optimize") + "</p><a href=\"aics://log_upload\">"
                    + getString(appendContent) + "</a>";
        } else {
            content = "<p>" + getString("tgs_aics_upload_log_and_help_us_optimize") + "</p><p>"
                    + getString(appendContent) + "</p>";
        }
        // Changes the message in place and redraws the whole adapter.
        curMessage.getMessageContent().setContent(content);
        messageRecyclerAdapter.notifyDataSetChanged();
    }

    public void sendMessage(Message curMessage, ISendMessageListener listener) {
        // Every send starts as SENDING; only a reply handler or upload failure changes it.
        curMessage.setSendStatus(Message.MessageSendStatus.SENDING);

        // 聊天消息加入列表（评分和日志上传消息除外）
        if (curMessage.getMessageType() == Message.MessageType.CHAT && !messages.contains(curMessage)
                && curMessage.getContentType() != Message.MessageContentType.RATING_SCORE && !Message.isLogFileUpload(curMessage.getContentType())) {
            // Only CHAT messages not already in the list are appended, excluding RATING_SCORE and
            // log-upload content; status, history, read-all and rating requests never appear as
            // bubbles.
            messages.add(curMessage);
        }

        // Overwrites any earlier callback for this id, including with null.
        messageCallBackCacheMap.put(curMessage.getMessageId(), listener);
        // Serialized with message2JsonStr and handed to the shared socket service.
        if (ConstantUtil.webSocketService != null) {
            ConstantUtil.webSocketService.sendMsg(Message.message2JsonStr(curMessage));
        } else {
            // With no service the message stays SENDING and its callback is never called.
            AicsLog.d(TAG, "sendMessage null webSocketService");
        }
    }

    /**
     * Layout name resolved by the base activity.
     */
    @Override
    protected String getViewName() {
        return "tgs_aics_activity_im";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch-down anywhere clears all text selections before the event is dispatched
        // normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (messageRecyclerAdapter != null && messageRecyclerAdapter.getSelectableTextHelperList() != null && messageRecyclerAdapter.getSelectableTextHelperList().size() > 0) {
                for (SelectTextHelper selectTextHelper : messageRecyclerAdapter.getSelectableTextHelperList()) {
                    if (selectTextHelper != null) {
                        selectTextHelper.reset();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handles the return from a screen opened with IM_REQUEST_CODE. On RESULT_OK it applies the
     * stashed form commit and stashed messages; in every case it clears the stash and reclaims the
     * static listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && null != data && requestCode == IM_REQUEST_CODE) {
            // The other screen leaves the committed form's id here; the matching message is marked
            // so a later showBottomDialog only thanks.
            String formMessageId = ConstantUtil.tmpStashFormMessageId;
            if (!TextUtils.isEmpty(formMessageId)) {
                for (Message item : messages) {
                    if (item.getMessageId().equals(formMessageId)) {
                        item.setFormCommitted(true);
                        break;
                    }
                }
            }
            // Copied before merging, because the stash is cleared a few lines below.
            List<Message> tmpMessageList = new ArrayList<>(ConstantUtil.tmpStashMessageList);
            if (tmpMessageList.size() > 0) {
                // Messages that came in while the other screen was open are marked read, then
                // appended and shown.
                sendChatReadMessage(tmpMessageList);
                messages.addAll(tmpMessageList);
                refreshUI();
            }
        }
        if (ConstantUtil.tmpStashMessageList != null) {
            ConstantUtil.tmpStashMessageList.clear();
        }
        ConstantUtil.tmpStashFormMessageId = "";
        // Re-registers so the static listener points at this activity again.
        initGetMessageListener();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending auto-dismiss so it cannot run on a destroyed activity.
        evaluatedDialogHandler.removeCallbacksAndMessages(null);
        // A finish other than back, a rotation among them, must not leave server messages routed
        // into this destroyed activity.
        if (ConstantUtil.getMessageListener == installedMessageListener) {
            ConstantUtil.getMessageListener = null;
        }
        super.onDestroy();
    }
}
