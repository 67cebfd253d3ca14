/*
 * An immutable year, month and day with months numbered from 1, built through target or today.
 */
package com.t4f.aics.thirdtool.datapicker.entity;

import java.util.Calendar;

/**
 * 日期，月份从 1 开始
 */
public class DateEntity {
    public final int year;
    public final int month;
    public final int day;

    private DateEntity(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static DateEntity target(int year, int month, int day) {
        return new DateEntity(year, month, day);
    }

    public static DateEntity today() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, so 1 is added to match this class.
        return target(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** yyyyMMdd as one number, for comparing dates */
    public long key() {
        // Long math keeps the key ordered like the date. Year 12, month 3, day 7 gives 120307.
        // Month and day must stay below 100 for the order to hold.
        return year * 10000L + month * 100L + day;
    }
}
