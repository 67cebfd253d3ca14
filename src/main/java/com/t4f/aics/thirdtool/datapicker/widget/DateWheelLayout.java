/*
 * Lays out year, month and day NumberPicker wheels side by side and links their ranges so only
 * dates between start and end can be picked. A change on the year or month wheel calls linkage(),
 * which recomputes the month range from the year, then the day range from year, month and the real
 * month length. setRange sets the bounds and selection, with reset turned off so the default date
 * survives the linkage passes. The styling setters loop over every child wheel, including wheels a
 * subclass adds through addWheel.
 */
package com.t4f.aics.thirdtool.datapicker.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.t4f.aics.thirdtool.datapicker.entity.DateEntity;
import com.t4f.aics.thirdtool.datapicker.impl.UnitDateFormatter;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 年、月、日三个联动滚轮，只能选在范围内的日期。模式 0 为年月日，1 为年月。
 */
public class DateWheelLayout extends LinearLayout {
    public static final int MODE_YEAR_MONTH_DAY = 0;
    public static final int MODE_YEAR_MONTH = 1;

    /**
     * Added in this order, so they appear left to right as year, month, day.
     */
    final NumberPicker yearWheel;
    final NumberPicker monthWheel;
    final NumberPicker dayWheel;
    /**
     * Current selectable bounds, inclusive on both ends; replaced by setRange.
     */
    private DateEntity start = DateEntity.target(1900, 1, 1);
    private DateEntity end = DateEntity.target(2099, 12, 31);
    /**
     * When true, each range recompute in linkage() moves the month or day wheel to its new
     * minimum; when false, the old value is clamped into the new range.
     */
    private boolean resetWhenLinkage = true;
    /**
     * Background colour applied when the curtain is enabled.
     */
    private int curtainColor = 0x22317DFC;
    /**
     * Read only by setIndicatorSize, which sets the divider height to 0 while this is false.
     */
    private boolean indicatorEnabled = true;

    public DateWheelLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearWheel = addWheel(context);
        monthWheel = addWheel(context);
        dayWheel = addWheel(context);
        // Only year and month changes relink, because a day change cannot alter any other wheel's
        // range.
        yearWheel.setOnValueChangedListener((picker, oldValue, newValue) -> linkage());
        monthWheel.setOnValueChangedListener((picker, oldValue, newValue) -> linkage());
        // Applies the default bounds and selects today, clamped into them.
        setRange(start, end, DateEntity.today());
    }

    /**
     * Equal layout weight makes all visible wheels share the width. Blocking descendant focus
     * keeps the inner edit field from taking focus, so values change only by scrolling.
     */
    NumberPicker addWheel(Context context) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    /**
     * Any mode other than MODE_YEAR_MONTH shows the day wheel. Hiding it keeps its value, so
     * getSelectedDay still returns the linked day.
     */
    public void setDateMode(int mode) {
        dayWheel.setVisibility(mode == MODE_YEAR_MONTH ? GONE : VISIBLE);
    }

    /**
     * Each wheel shows the formatter's text for its int value; the values read back stay plain
     * numbers.
     */
    public void setDateFormatter(UnitDateFormatter formatter) {
        yearWheel.setFormatter(formatter::formatYear);
        monthWheel.setFormatter(formatter::formatMonth);
        dayWheel.setFormatter(formatter::formatDay);
    }

    /**
     * 可选范围和默认选中的日期；默认日期超出范围时选最近的一端
     */
    public void setRange(DateEntity start, DateEntity end, DateEntity defaultValue) {
        this.start = start;
        this.end = end;
        // Clamps the default as a whole by comparing keys: below start's key selects start
        // exactly, above end's key selects end.
        DateEntity value = defaultValue.key() < start.key() ? start : defaultValue.key() > end.key() ? end : defaultValue;
        yearWheel.setMinValue(start.year);
        yearWheel.setMaxValue(end.year);
        yearWheel.setValue(value.year);
        // Reset is forced off so the setValue choices are kept. The first linkage() fixes the
        // month range for the chosen year before the month is set, and the second fixes the day
        // range for that year and month before the day is set.
        boolean reset = resetWhenLinkage;
        resetWhenLinkage = false;
        linkage();
        monthWheel.setValue(value.month);
        linkage();
        dayWheel.setValue(value.day);
        // Restores the caller's reset setting afterwards.
        resetWhenLinkage = reset;
    }

    /**
     * 年或月变化后重算月和日的范围；开启重置时选回范围内的第一个值
     */
    void linkage() {
        // Example: with start at year S, month 3, day 15, selecting year S gives months 3..12, and
        // in month 3 the days run 15..31.
        int year = yearWheel.getValue();
        int minMonth = year == start.year ? start.month : 1;
        int maxMonth = year == end.year ? end.month : 12;
        setWheelRange(monthWheel, minMonth, maxMonth);
        int month = monthWheel.getValue();
        // Uses the month value just settled by setWheelRange. Calendar months are zero-based,
        // hence month - 1; GregorianCalendar gives February 29 days in a leap year and 28
        // otherwise.
        int daysInMonth = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        int minDay = year == start.year && month == start.month ? start.day : 1;
        // Math.min keeps an end day beyond the month length inside the month.
        int maxDay = year == end.year && month == end.month ? Math.min(end.day, daysInMonth) : daysInMonth;
        setWheelRange(dayWheel, minDay, maxDay);
    }

    /**
     * Reads the value before changing the bounds. Math.min(min, max) keeps the minimum from
     * passing the maximum. Example without reset: value 31 with a new range of 1..30 becomes 30.
     */
    void setWheelRange(NumberPicker wheel, int min, int max) {
        int value = wheel.getValue();
        wheel.setMinValue(Math.min(min, max));
        wheel.setMaxValue(max);
        wheel.setValue(resetWhenLinkage ? min : Math.max(min, Math.min(max, value)));
    }

    public void setResetWhenLinkage(boolean resetWhenLinkage) {
        this.resetWhenLinkage = resetWhenLinkage;
    }

    /**
     * Returns the raw wheel value, which linkage keeps inside the current range.
     */
    public int getSelectedYear() {
        return yearWheel.getValue();
    }

    public int getSelectedMonth() {
        return monthWheel.getValue();
    }

    public int getSelectedDay() {
        return dayWheel.getValue();
    }

    /**
     * 选中行的底色
     */
    public void setCurtainEnabled(boolean enabled) {
        // The curtain is the background of the whole layout, behind all wheels.
        setBackgroundColor(enabled ? curtainColor : Color.TRANSPARENT);
    }

    public void setCurtainColor(int color) {
        // Keeps the RGB bits and forces alpha to 0x22, so 0xFF336699 becomes 0x22336699. Calling
        // this also shows the curtain.
        curtainColor = (color & 0x00FFFFFF) | 0x22000000;
        setBackgroundColor(curtainColor);
    }

    /**
     * 选中行上下的分隔线
     */
    public void setIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
    }

    /**
     * NumberPicker 没有分隔线颜色和选中文字颜色的设置，这两项保持系统样式
     */
    public void setIndicatorColor(int color) {
    }

    /**
     * NumberPicker's setSelectionDividerHeight, setTextColor and setTextSize exist from API level
     * 29. The size is rounded to whole pixels.
     */
    public void setIndicatorSize(float size) {
        for (int i = 0; i < getChildCount(); i++) {
            ((NumberPicker) getChildAt(i)).setSelectionDividerHeight(indicatorEnabled ? Math.round(size) : 0);
        }
    }

    public void setTextColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            ((NumberPicker) getChildAt(i)).setTextColor(color);
        }
    }

    /**
     * NumberPicker.setTextSize takes the value in pixels.
     */
    public void setTextSize(float size) {
        for (int i = 0; i < getChildCount(); i++) {
            ((NumberPicker) getChildAt(i)).setTextSize(size);
        }
    }

    public void setSelectedTextColor(int color) {
    }
}
