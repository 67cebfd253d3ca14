/*
 * Builds hour, minute and second wheel labels: the number zero-padded to at least two digits, then
 * a unit string. The unit is read once from string resources by name and is empty when that
 * resource is missing.
 */
package com.t4f.aics.thirdtool.datapicker.impl;

import android.content.Context;

import com.t4f.aics.utils.ResourceUtil;

/**
 * 时分秒滚轮的文字：两位数字加上本地化的单位
 */
public class UnitTimeFormatter {
    private final String hourUnit;
    private final String minuteUnit;
    private final String secondUnit;

    public UnitTimeFormatter(Context context) {
        hourUnit = ResourceUtil.getString(context, "t4f_aics_picker_unit_hour");
        minuteUnit = ResourceUtil.getString(context, "t4f_aics_picker_unit_minute");
        secondUnit = ResourceUtil.getString(context, "t4f_aics_picker_unit_second");
    }

    public String formatHour(int hour) {
        // %02d turns 7 into "07" and leaves 23 as "23".
        return String.format("%02d", hour) + hourUnit;
    }

    public String formatMinute(int minute) {
        return String.format("%02d", minute) + minuteUnit;
    }

    public String formatSecond(int second) {
        return String.format("%02d", second) + secondUnit;
    }
}
