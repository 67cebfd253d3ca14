/*
 * Shows a date dialog at the bottom of the screen around a DateWheelLayout. On confirm, it hands
 * the wheel's selected year, month and day to the listener.
 */
package com.t4f.aics.thirdtool.datapicker;

import android.app.Activity;

import com.t4f.aics.thirdtool.datapicker.widget.DateWheelLayout;

/**
 * 日期选择对话框
 */
public class DatePicker extends PickerDialog {
    public interface OnDatePickedListener {
        void onDatePicked(int year, int month, int day);
    }

    private final DateWheelLayout wheelLayout;
    private OnDatePickedListener listener;

    public DatePicker(Activity activity) {
        this(activity, new DateWheelLayout(activity));
    }

    /**
     * The same wheel instance is both the dialog content and this field, so values read on confirm
     * come from the wheel on screen.
     */
    private DatePicker(Activity activity, DateWheelLayout wheelLayout) {
        super(activity, wheelLayout);
        this.wheelLayout = wheelLayout;
    }

    public DateWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        this.listener = listener;
    }

    @Override
    void onConfirm() {
        // With no listener set, confirming only closes the dialog.
        if (listener != null) {
            listener.onDatePicked(wheelLayout.getSelectedYear(), wheelLayout.getSelectedMonth(), wheelLayout.getSelectedDay());
        }
    }
}
