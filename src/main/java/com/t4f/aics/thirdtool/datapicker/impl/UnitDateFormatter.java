/*
 * Builds year, month and day wheel labels by appending a unit string to the plain number. The unit
 * is read once from string resources by name, and a missing resource gives an empty unit, so the
 * label is just the number.
 */
package com.t4f.aics.thirdtool.datapicker.impl;

import android.content.Context;

import com.t4f.aics.utils.ResourceUtil;

/**
 * 年月日滚轮的文字：数字加上本地化的单位
 */
public class UnitDateFormatter {
    private final String yearUnit;
    private final String monthUnit;
    private final String dayUnit;

    public UnitDateFormatter(Context context) {
        yearUnit = ResourceUtil.getString(context, "t4f_aics_picker_unit_year");
        monthUnit = ResourceUtil.getString(context, "t4f_aics_picker_unit_month");
        dayUnit = ResourceUtil.getString(context, "t4f_aics_picker_unit_day");
    }

    /**
     * There is no zero padding: month 3 gives "3" followed by the month unit.
     */
    public String formatYear(int year) {
        return year + yearUnit;
    }

    public String formatMonth(int month) {
        return month + monthUnit;
    }

    public String formatDay(int day) {
        return day + dayUnit;
    }
}
