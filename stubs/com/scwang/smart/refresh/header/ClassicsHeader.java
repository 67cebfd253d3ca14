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
        ImageView arrow = new ImageView(context);
        arrow.setId(ID_IMAGE_ARROW);
        arrow.setImageResource(android.R.drawable.arrow_down_float);
        LayoutParams arrowParams = new LayoutParams(size, size);
        arrowParams.addRule(START_OF, ID_TEXT_TITLE);
        arrowParams.addRule(LEFT_OF, ID_TEXT_TITLE);
        arrowParams.addRule(CENTER_VERTICAL);
        addView(arrow, arrowParams);
        ImageView progress = new ImageView(context);
        progress.setId(ID_IMAGE_PROGRESS);
        progress.setImageResource(android.R.drawable.ic_popup_sync);
        LayoutParams progressParams = new LayoutParams(size, size);
        progressParams.addRule(START_OF, ID_TEXT_TITLE);
        progressParams.addRule(LEFT_OF, ID_TEXT_TITLE);
        progressParams.addRule(CENTER_VERTICAL);
        addView(progress, progressParams);
    }

    public ClassicsHeader setEnableLastTime(boolean enable) {
        return this;
    }

    @Override
    public View getView() {
        return this;
    }
}
