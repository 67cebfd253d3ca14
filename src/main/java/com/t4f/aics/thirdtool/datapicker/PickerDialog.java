/*
 * Builds the shared picker dialog: a white vertical panel with a row of two equal-width buttons
 * above the given wheel view, anchored to the bottom of the window. Subclasses supply onConfirm,
 * which runs when the confirm button is pressed.
 */
package com.t4f.aics.thirdtool.datapicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.t4f.aics.utils.ResourceUtil;

/**
 * 底部弹出的选择对话框：滚轮和取消、确定按钮
 */
abstract class PickerDialog extends Dialog {
    PickerDialog(Activity activity, View wheelLayout) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        LinearLayout buttons = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setText(ResourceUtil.getString(activity, "t4f_aics_picker_cancel"));
        // Cancel only closes the dialog and never calls onConfirm.
        cancel.setOnClickListener(v -> dismiss());
        Button ok = new Button(activity);
        ok.setText(ResourceUtil.getString(activity, "t4f_aics_picker_ok"));
        ok.setOnClickListener(v -> {
            // The dialog is dismissed before onConfirm runs, so the listener sees it already
            // closing.
            dismiss();
            onConfirm();
        });
        // A width of 0 with weight 1 splits the row evenly between the two buttons.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        root.addView(wheelLayout);
        setContentView(root);
        // getWindow can return null, so the gravity is set only when a window exists.
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    abstract void onConfirm();
}
