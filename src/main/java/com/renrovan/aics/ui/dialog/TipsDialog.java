/*
 * A dialog with a title, a body and two buttons, with its layout and views looked up by resource
 * name in the host app's package. Callers set texts and click handlers after construction. The
 * button listeners do not dismiss the dialog on their own, so a handler has to call dismiss to
 * close it.
 */
package com.renrovan.aics.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renrovan.aics.utils.ResourceUtil;

/**
 * 标题、内容和左右两个按钮的提示对话框
 */
public class TipsDialog extends Dialog {
    private final TextView title;
    private final TextView content;
    private final TextView leftButton;
    private final TextView rightButton;

    public TipsDialog(Context context) {
        super(context);
        setContentView(context.getResources().getIdentifier("tgs_aics_layout_tips_dialog", "layout", context.getPackageName()));
        title = findViewById(ResourceUtil.getId(context, "tgs_aics_tips_dialog_title"));
        content = findViewById(ResourceUtil.getId(context, "tgs_aics_tips_dialog_content"));
        leftButton = findViewById(ResourceUtil.getId(context, "tgs_aics_tips_dialog_left_btn"));
        rightButton = findViewById(ResourceUtil.getId(context, "tgs_aics_tips_dialog_right_btn"));
    }

    /**
     * A String argument selects this overload, which sets the title view. The inherited
     * setTitle(CharSequence) sets the window title instead.
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void setLeftButton(String text, View.OnClickListener listener) {
        leftButton.setText(text);
        leftButton.setOnClickListener(listener);
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        rightButton.setText(text);
        rightButton.setOnClickListener(listener);
    }
}
