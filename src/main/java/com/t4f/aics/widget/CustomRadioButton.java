/*
 * Has only the Context constructor, so it is created in code rather than inflated from XML.
 */
package com.t4f.aics.widget;

import android.content.Context;
import android.widget.RadioButton;

/**
 * 量表数字选项的单选按钮，在代码中创建并设置样式
 */
public class CustomRadioButton extends RadioButton {
    public CustomRadioButton(Context context) {
        super(context);
    }
}
