/*
 * Reuses the shared tips dialog unchanged, adding no behaviour of its own.
 */
package com.t4f.aics.ui.dialog;

import android.content.Context;

/**
 * 标题、内容和左右按钮的提示对话框，与客服页面的相同
 */
public class TipsDialog extends com.renrovan.aics.ui.dialog.TipsDialog {
    public TipsDialog(Context context) {
        super(context);
    }
}
