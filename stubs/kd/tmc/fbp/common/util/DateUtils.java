/*
 * Stand-in for the shared treasury library's date helpers.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today, at midnight: the date the setting cff.today gives (yyyy-MM-dd), else the machine's. */
    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        String today = System.getProperty("cff.today");
        if (today != null) {
            calendar.setTime(java.sql.Date.valueOf(today));
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Now, to the millisecond. */
    public static Date getCurrentTime() {
        return new Date();
    }

    /** The date the given number of days before. */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /** The date the given number of months before. */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /** The date the given number of years after. */
    public static Date getNextYear(Date date, int years) {
        return getLastYear(date, -years);
    }

    /** The date as text in the pattern, such as yyyyMMdd. */
    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The first day of the date's month. */
    public static Date getMinMonthDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The last day (Sunday) of the date's week, a week running Monday to Sunday. */
    public static Date getMaxWeekDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, (8 - calendar.get(Calendar.DAY_OF_WEEK)) % 7);
        return calendar.getTime();
    }

    /** The date a text gives in the pattern; text after the date (such as a time) is ignored. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The date the given number of years before. */
    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    /** The date moved by the amount of the calendar field (days, months, years). */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
