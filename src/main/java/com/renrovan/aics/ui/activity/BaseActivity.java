/*
 * Base for the support screens. onCreate inflates a shared frame, puts the subclass layout named
 * by getViewName into its content area, finds the title, loading and error views, shows the
 * loading state, and only then calls initView. Views, layouts and strings are resolved by resource
 * name at runtime. The class also routes in-page links to the FAQ detail screen or a browser,
 * picks a background by the server's game name, and keeps landscape fullscreen. It starts, binds,
 * unbinds and stops WebSocketService, publishing the bound instance in
 * ConstantUtil.webSocketService.
 */
package com.renrovan.aics.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.renrovan.aics.log.ClientLogUploadContext;
import com.renrovan.aics.utils.AicsLog;
import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.utils.ResourceUtil;
import com.renrovan.aics.websocket.WebSocketService;

import java.util.Locale;

/**
 * 客服页面基类：标题栏、加载中和加载失败视图包住 getViewName() 指定的布局；
 * 按名称查找视图和字符串；启动和绑定 WebSocketService。
 */
public abstract class BaseActivity extends ComponentActivity {
    private static final String TAG = "aics.BaseActivity";
    /**
     * 聊天页面以此请求码打开子页面，子页面返回 RESULT_OK 后合并暂存的消息
     */
    public static final int REQUEST_CODE_URL_ACTION = 10001;

    /**
     * Pixel height of the system navigation bar from the platform dimension, or 0 when the
     * platform defines none.
     */
    protected int navigationBarHeight;
    private View loadingLayout;
    private View loadErrorLayout;
    private TextView titleText;
    private ServiceConnection webSocketConnection;

    protected abstract void initView();

    protected abstract String getViewName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("tgs_aics_activity_base"));
        ViewGroup content = findViewById("tgs_aics_base_content");
        // The subclass layout is attached before the base views are looked up and before initView
        // runs, so initView can find both.
        LayoutInflater.from(this).inflate(getLayoutId(getViewName()), content, true);
        loadingLayout = findViewById("tgs_aics_loading_layout");
        loadErrorLayout = findViewById("tgs_aics_load_error_layout");
        titleText = findViewById("tgs_aics_title_txt");
        // The back arrow goes through the back dispatcher, so registered back callbacks still run.
        findViewById("tgs_aics_title_back").setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        int navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        navigationBarHeight = navigationBarId > 0 ? getResources().getDimensionPixelSize(navigationBarId) : 0;
        // Every page starts in the loading state. The page leaves it only through hideLoading or
        // showLoadErrorLayout.
        showLoading();
        initView();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(String idName) {
        return (T) findViewById(ResourceUtil.getId(this, idName));
    }

    public String getString(String resName) {
        return ResourceUtil.getString(this, resName);
    }

    public int getLayoutId(String layoutName) {
        // getIdentifier returns 0 when no layout has that name.
        return getResources().getIdentifier(layoutName, "layout", getPackageName());
    }

    public void showLoading() {
        loadErrorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * @param requestFailed true 为网络请求失败（可重试），false 为没有内容
     */
    public void showLoadErrorLayout(boolean requestFailed) {
        // Hides loading so the error view replaces it rather than appearing on top of it.
        loadingLayout.setVisibility(View.GONE);
        TextView message = findViewById("tgs_aics_load_error_txt");
        message.setText(getString(requestFailed ? "tgs_aics_network_error" : "tgs_aics_no_content"));
        // The retry button is shown only for a failed request, not for the no-content case.
        findViewById("tgs_aics_load_error_retry").setVisibility(requestFailed ? View.VISIBLE : View.GONE);
        loadErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 加载失败视图中“重试”按钮的 onClick
     */
    public void reloadData(View view) {
        // In this class, only the error view is hidden.
        loadErrorLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // titleText is null until onCreate has looked it up, so title changes before that only
        // reach the superclass.
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * 标题显示服务端下发的游戏名，没有时显示应用名
     */
    public void setAppNameTitle() {
        setTitle(TextUtils.isEmpty(ConstantUtil.gameNameFromServer)
                ? getApplicationInfo().loadLabel(getPackageManager()) : ConstantUtil.gameNameFromServer);
    }

    /**
     * 背景：按服务端下发的游戏名找 tgs_aics_bg_<游戏名>，没有时用 FAQ 或聊天页面的默认背景
     */
    public void loadBackgroundImage(View root, boolean isFaq) {
        // Lower-cases the name and replaces every character outside a-z and 0-9 with an
        // underscore. "Star Land!" becomes "star_land_", which is looked up as
        // tgs_aics_bg_star_land_.
        String game = ConstantUtil.gameNameFromServer == null ? "" : ConstantUtil.gameNameFromServer.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
        int id = ResourceUtil.getDrawable(this, "tgs_aics_bg_" + game);
        // Falls back when there is no game name or no drawable with the built name.
        if (game.isEmpty() || id == 0) {
            id = ResourceUtil.getDrawable(this, isFaq ? "tgs_aics_faq_bg" : "tgs_aics_im_bg");
        }
        root.setBackgroundResource(id);
    }

    /**
     * 横屏全屏时，系统栏被唤出后重新隐藏
     */
    @SuppressWarnings("deprecation")
    public void addSystemUiVisibilityChangeListener(View view) {
        view.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Acts only when the fullscreen flag was cleared in either landscape orientation. In
            // portrait, system bars stay once shown.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && (ConstantUtil.isLandscape || ConstantUtil.isReverseLandscape)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });
    }

    /**
     * 页面内链接：FAQ 链接打开 FAQ 详情（forResult 时记下表单消息并等待返回），网页链接交给浏览器
     */
    public void handleUrlAction(String url, String formMessageId, boolean forResult) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if ("aics".equals(uri.getScheme()) && "faq".equals(uri.getHost())) {
            Intent intent = new Intent(this, FAQDetailActivity.class).putExtra("url", url);
            if (forResult) {
                // Stored globally before the activity starts, so the result handling knows which
                // form message the FAQ was opened from.
                ConstantUtil.tmpStashFormMessageId = formMessageId;
                startActivityForResult(intent, REQUEST_CODE_URL_ACTION);
            } else {
                startActivity(intent);
            }
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            AicsLog.w(TAG, "handleUrlAction: unsupported url " + url);
        }
    }

    /**
     * 链接中的 id 参数，没有时取路径最后一段
     */
    public String getUrlParamId(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        if (TextUtils.isEmpty(id)) {
            id = uri.getLastPathSegment();
        }
        return id == null ? "" : id;
    }

    /**
     * 按当前初始化参数更新连接上下文，启动并绑定 WebSocketService；绑定后记入 ConstantUtil.webSocketService
     */
    public void initWebSocketService() {
        // Refreshes the context first, so the service sees current parameters when it connects.
        ClientLogUploadContext.refresh(this);
        Intent intent = new Intent(this, WebSocketService.class);
        // Started as well as bound, so the service keeps running after this activity unbinds until
        // stopService is called.
        startService(intent);
        webSocketConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                WebSocketService webSocketService = ((WebSocketService.JWebSocketClientBinder) service).getService();
                ConstantUtil.webSocketService = webSocketService;
                // Runs each time this activity's binding connects.
                webSocketService.ensureSocketInitialized();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this only when the service connection is lost unexpectedly. A
                // normal unbind does not clear the field.
                ConstantUtil.webSocketService = null;
            }
        };
        bindService(intent, webSocketConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopWebSocketService() {
        if (webSocketConnection != null) {
            // The null check keeps a second call, or a call before initWebSocketService, from
            // unbinding again, which would throw.
            unbindService(webSocketConnection);
            webSocketConnection = null;
        }
        stopService(new Intent(this, WebSocketService.class));
    }
}
