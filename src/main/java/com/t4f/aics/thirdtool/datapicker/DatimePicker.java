/*
 * Shows a date-and-time dialog at the bottom of the screen around a DatimeWheelLayout. On confirm,
 * it passes the wheel's six selected values to the listener.
 */
package com.t4f.aics.thirdtool.datapicker;

import android.app.Activity;

import com.t4f.aics.thirdtool.datapicker.widget.DatimeWheelLayout;

/**
 * 日期时间选择对话框
 */
public class DatimePicker extends PickerDialog {
    public interface OnDatimePickedListener {
        void onDatimePicked(int year, int month, int day, int hour, int minute, int second);
    }

    private final DatimeWheelLayout wheelLayout;
    private OnDatimePickedListener listener;

    public DatimePicker(Activity activity) {
        this(activity, new DatimeWheelLayout(activity));
    }

    /**
     * The same wheel instance is both the dialog content and this field, so getSelected reads the
     * wheel on screen.
     */
    private DatimePicker(Activity activity, DatimeWheelLayout wheelLayout) {
        super(activity, wheelLayout);
        this.wheelLayout = wheelLayout;
    }

    public DatimeWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public void setOnDatimePickedListener(OnDatimePickedListener listener) {
        this.listener = listener;
    }

    @Override
    void onConfirm() {
        if (listener != null) {
            // getSelected is read as six values in the order year, month, day, hour, minute,
            // second. A shorter array throws.
            int[] v = wheelLayout.getSelected();
            listener.onDatimePicked(v[0], v[1], v[2], v[3], v[4], v[5]);
        }
    }
}
