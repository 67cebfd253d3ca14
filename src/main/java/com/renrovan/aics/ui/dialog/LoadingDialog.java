/*
 * A non-cancelable dialog showing only a spinning progress indicator, so the back button cannot
 * dismiss it while work is pending.
 */
package com.renrovan.aics.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 提交等待中的转圈对话框
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
