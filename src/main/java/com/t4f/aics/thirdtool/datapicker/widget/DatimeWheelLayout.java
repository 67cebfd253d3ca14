/*
 * Extends the date wheels with hour, minute and second wheels appended on the right. Only the date
 * wheels are range-linked; the time wheels span their full 0..23 and 0..59. getSelected() instead
 * compares the whole six-part selection with start and end and returns that bound when the
 * selection falls outside it.
 */
package com.t4f.aics.thirdtool.datapicker.widget;

import android.content.Context;
import android.widget.NumberPicker;

import com.t4f.aics.thirdtool.datapicker.entity.DatimeEntity;
import com.t4f.aics.thirdtool.datapicker.impl.UnitTimeFormatter;

/**
 * 年月日加时分秒滚轮。时间模式 1 为 24 小时制带秒，0 为不带秒。选中值限制在范围内。
 */
public class DatimeWheelLayout extends DateWheelLayout {
    public static final int MODE_HOUR_24_NO_SECOND = 0;
    public static final int MODE_HOUR_24_HAS_SECOND = 1;

    private final NumberPicker hourWheel;
    private final NumberPicker minuteWheel;
    private final NumberPicker secondWheel;
    /**
     * Kept apart from the parent's private date bounds, which setRange also updates from the date
     * parts.
     */
    private DatimeEntity start = DatimeEntity.target(1900, 1, 1, 0, 0, 0);
    private DatimeEntity end = DatimeEntity.target(2099, 12, 31, 23, 59, 59);

    public DatimeWheelLayout(Context context) {
        super(context);
        hourWheel = addWheel(context);
        minuteWheel = addWheel(context);
        secondWheel = addWheel(context);
        // The minimum stays at NumberPicker's default of 0.
        hourWheel.setMaxValue(23);
        minuteWheel.setMaxValue(59);
        secondWheel.setMaxValue(59);
    }

    /**
     * Any mode other than MODE_HOUR_24_HAS_SECOND hides the seconds wheel, but its value still
     * feeds getSelected().
     */
    public void setTimeMode(int mode) {
        secondWheel.setVisibility(mode == MODE_HOUR_24_HAS_SECOND ? VISIBLE : GONE);
    }

    public void setTimeFormatter(UnitTimeFormatter formatter) {
        hourWheel.setFormatter(formatter::formatHour);
        minuteWheel.setFormatter(formatter::formatMinute);
        secondWheel.setFormatter(formatter::formatSecond);
    }

    /**
     * The time wheels have no linkage, so only dateReset takes effect.
     */
    public void setResetWhenLinkage(boolean dateReset, boolean timeReset) {
        setResetWhenLinkage(dateReset);
    }

    public void setRange(DatimeEntity start, DatimeEntity end, DatimeEntity defaultValue) {
        this.start = start;
        this.end = end;
        // The date part goes through the parent's clamping. The time values are set as given, so
        // an out-of-range combination is only corrected in getSelected().
        setRange(start.date, end.date, defaultValue.date);
        hourWheel.setValue(defaultValue.hour);
        minuteWheel.setValue(defaultValue.minute);
        secondWheel.setValue(defaultValue.second);
    }

    /**
     * Packs the parts as decimal digit pairs so numeric order matches chronological order while
     * each part after year stays below 100: key(1, 2, 3, 4, 5, 6) is 10203040506. 100L keeps the
     * maths in long, since a four-digit year pushes the result past int range.
     */
    private static long key(int year, int month, int day, int hour, int minute, int second) {
        return ((((year * 100L + month) * 100L + day) * 100L + hour) * 100L + minute) * 100L + second;
    }

    /**
     * 选中的日期时间（年、月、日、时、分、秒），超出范围时取最近的一端
     */
    public int[] getSelected() {
        int[] selected = {getSelectedYear(), getSelectedMonth(), getSelectedDay(),
                hourWheel.getValue(), minuteWheel.getValue(), secondWheel.getValue()};
        long value = key(selected[0], selected[1], selected[2], selected[3], selected[4], selected[5]);
        // A selection outside the range is replaced as a whole by the bound's six values rather
        // than clamped field by field.
        DatimeEntity bound = value < key(start.date.year, start.date.month, start.date.day, start.hour, start.minute, start.second) ? start
                : value > key(end.date.year, end.date.month, end.date.day, end.hour, end.minute, end.second) ? end : null;
        if (bound != null) {
            selected = new int[] {bound.date.year, bound.date.month, bound.date.day, bound.hour, bound.minute, bound.second};
        }
        return selected;
    }
}
