/*
 * Reuses the shared loading dialog unchanged, adding no behaviour of its own.
 */
package com.t4f.aics.ui.dialog;

import android.content.Context;

/**
 * 提交问卷时的加载对话框，与客服页面的相同
 */
public class LoadingDialog extends com.renrovan.aics.ui.dialog.LoadingDialog {
    public LoadingDialog(Context context) {
        super(context);
    }
}
