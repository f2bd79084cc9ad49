/*
 * Both ends count as inside; a null date or start throws NullPointerException.
 */
package kd.tmc.cff.business.utils;

import java.util.Date;

/**
 * 日期区间判断
 */
public class DateRangeUtils {

    /** 日期是否在区间内（含首尾） */
    public static boolean inRange(Date start, Date end, Date date) {
        return !date.before(start) && !date.after(end);
    }
}
