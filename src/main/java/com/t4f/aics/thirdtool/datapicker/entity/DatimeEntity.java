/*
 * An immutable date plus hour, minute and second, with the date held as a DateEntity.
 */
package com.t4f.aics.thirdtool.datapicker.entity;

import java.util.Calendar;

/**
 * 日期加时间
 */
public class DatimeEntity {
    public final DateEntity date;
    public final int hour;
    public final int minute;
    public final int second;

    private DatimeEntity(DateEntity date, int hour, int minute, int second) {
        this.date = date;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public static DatimeEntity target(int year, int month, int day, int hour, int minute, int second) {
        // The month numbering follows DateEntity and starts at 1.
        return new DatimeEntity(DateEntity.target(year, month, day), hour, minute, second);
    }

    public static DatimeEntity now() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY gives the hour from 0 to 23, not a 12-hour value.
        return new DatimeEntity(DateEntity.today(), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }
}
