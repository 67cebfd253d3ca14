/*
 * Base for activities whose layout, chosen by resource name, sits inside a shared frame with
 * loading and load-error overlays. onCreate inflates the frame, inflates getViewName()'s layout
 * into its content container, looks up the overlays and then calls initView(), so subclasses can
 * find their views there. Subclasses end the loading state with hideLoading() or
 * showLoadErrorLayout().
 */
package com.t4f.aics.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.t4f.aics.utils.ResourceUtil;

/**
 * 问卷页面基类：加载中和加载失败视图包住 getViewName() 指定的布局；按名称查找视图和字符串
 */
public abstract class BaseActivity extends Activity {
    private View loadingLayout;
    private View loadErrorLayout;

    protected abstract String getViewName();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayout(this, "t4f_aics_activity_base"));
        ViewGroup content = findViewById("t4f_aics_base_content");
        // attachToRoot true adds the inflated layout straight to content.
        LayoutInflater.from(this).inflate(ResourceUtil.getLayout(this, getViewName()), content, true);
        loadingLayout = findViewById("t4f_aics_loading_layout");
        loadErrorLayout = findViewById("t4f_aics_load_error_layout");
        initView();
    }

    /**
     * Unchecked cast: the caller's expected type must match the real view, or a ClassCastException
     * occurs where the result is used.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(String idName) {
        return (T) findViewById(ResourceUtil.getId(this, idName));
    }

    /**
     * Looks the string up by resource name; a missing resource gives an empty string.
     */
    protected String getString(String resName) {
        return ResourceUtil.getString(this, resName);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * @param requestFailed true 为请求失败，false 为参数或内容有误
     */
    protected void showLoadErrorLayout(boolean requestFailed) {
        loadingLayout.setVisibility(View.GONE);
        TextView message = findViewById("t4f_aics_load_error_txt");
        message.setText(getString(requestFailed ? "t4f_aics_load_error_network" : "t4f_aics_load_error_params"));
        loadErrorLayout.setVisibility(View.VISIBLE);
    }
}
