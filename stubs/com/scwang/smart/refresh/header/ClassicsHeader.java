/*
 * Stand-in for SmartRefreshLayout's ClassicsHeader: a title, an arrow and a progress image side by
 * side, with the library's view ids.
 */
package com.scwang.smart.refresh.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.api.RefreshHeader;

public class ClassicsHeader extends RelativeLayout implements RefreshHeader {
    public static final int ID_TEXT_TITLE = 0x0100_0001;
    public static final int ID_IMAGE_ARROW = 0x0100_0002;
    public static final int ID_IMAGE_PROGRESS = 0x0100_0003;

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = Math.round(20 * getResources().getDisplayMetrics().density);
        setMinimumHeight(Math.round(60 * getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
        TextView title = new TextView(context);
        title.setId(ID_TEXT_TITLE);
        title.setText("Pull to load more");
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(title, titleParams);
        addIcon(context, ID_IMAGE_ARROW, android.R.drawable.arrow_down_float, size);
        addIcon(context, ID_IMAGE_PROGRESS, android.R.drawable.ic_popup_sync, size);
    }

    private void addIcon(Context context, int id, int drawable, int size) {
        ImageView icon = new ImageView(context);
        icon.setId(id);
        icon.setImageResource(drawable);
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(START_OF, ID_TEXT_TITLE);
        params.addRule(LEFT_OF, ID_TEXT_TITLE);
        params.addRule(CENTER_VERTICAL);
        addView(icon, params);
    }

    public ClassicsHeader setEnableLastTime(boolean enable) {
        return this;
    }

    @Override
    public View getView() {
        return this;
    }
}
