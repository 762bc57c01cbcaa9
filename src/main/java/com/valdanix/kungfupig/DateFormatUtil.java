/*
 * Formats and parses date strings with SimpleDateFormat patterns and builds relative labels such
 * as a count of seconds, minutes, hours or days ago. Those labels append suffixes held in static
 * fields. The fields start empty and are filled by initDateFormatString, so until it is called the
 * dateFormat methods return bare numbers. Each method creates its own SimpleDateFormat with the
 * default locale and time zone, so no formatter instance is shared between calls.
 */
package com.valdanix.kungfupig;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatUtil {
    public static final String DATE_FORAMT = "yyyy.MM.dd";
    public static final String DATE_FORAMT_KOR = "yyyy년 MM월 dd일";
    public static final String DATE_FORAMT_AP = "yyyy.MM.dd a hh:mm";
    /**
     * Compact timestamp of 14 digits, year through second, with a 24-hour clock; getCurrentTime
     * and the outGap overload of dateFormat use it.
     */
    public static final String DATE_FORAMT2 = "yyyyMMddHHmmss";
    public static final String DATE_FORAMT_AP_KOR = "yyyy년 M월 d일 a h시 m분";
    public static final String DATE_FORAMT_AP2 = "MM.dd HH:mm";

    /**
     * Suffixes appended to numeric counts by both dateFormat overloads.
     */
    static String _secondBefore = "";
    static String _minBefore = "";
    static String _hourBefore = "";
    static String _dayBefore = "";


    public static void initDateFormatString(String secondBefore, String minBefore,
                                            String hourBefore, String dayBefore) {
        _secondBefore = secondBefore;
        _minBefore = minBefore;
        _hourBefore = hourBefore;
        _dayBefore = dayBefore;
    }


    public static String dateToString(String format, Date date) {
        // A null date yields an empty string instead of an exception.
        if (date == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }


    /**
     * Returns null both for null input and for text that does not match the format; a parse
     * failure is printed, not thrown.
     */
    public static Date StringToDate(String format, String date) {
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date newDate = null;
        try {
            newDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }


    public static String dateToString(Context context, int formatResId, Date date) {
        if (date == null) return "";
        String format = context.getResources().getString(formatResId);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }


    /**
     * Picks a label by whole 24-hour periods elapsed. More than 30 gives an absolute date in the
     * given pattern, 1 to 30 gives a day count, and 0 or less gives seconds, minutes or hours. A
     * null date returns an empty string.
     */
    public static String dateFormat(Date date, String dateFormat) {
        String result = "";
        if (date != null) {
            Date curDate = new Date();
            long gap = (curDate.getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
            if (gap > 30) {
                result = DateFormatUtil.dateToString(dateFormat, date);
            } else if (gap > 0) {
                // today 0h:0m:0s
                Calendar current = Calendar.getInstance();
                // Setting AM_PM to AM and HOUR to 0 moves the calendar to local midnight at the
                // start of today.
                current.set(Calendar.AM_PM, Calendar.AM);
                current.set(Calendar.HOUR, 0);
                current.set(Calendar.MINUTE, 0);
                current.set(Calendar.SECOND, 0);
                current.set(Calendar.MILLISECOND, 0);

                // Counts days from the date to today's midnight and rounds any partial day up.
                // Example: at 10:00 a date 38 hours earlier gives a first gap of 1. Midnight is 28
                // hours after the date, which is 1 day plus 4 hours, so the label says 2 days.
                long time = (current.getTime().getTime() - date.getTime());
                gap = time / (1000 * 60 * 60 * 24);
                if (time % (1000 * 60 * 60 * 24) > 0)
                    gap++;
                result = gap + _dayBefore;
            } else {
                gap = (curDate.getTime() - date.getTime()) / 1000;

                // A date at or after now gives zero or negative seconds, which are clamped to 1.
                // Any future date, even one days ahead, therefore reads as one second.
                if (gap <= 0) gap = 1;

                if (gap < 60) {
                    result = gap + _secondBefore;
                } else {
                    if (gap < 3600) {
                        // Example: 150 seconds gives 150/60 = 2 minutes, and 7200 seconds gives
                        // 7200/3600 = 2 hours.
                        result = (gap / 60) + _minBefore;
                    } else {
                        result = (gap / 3600) + _hourBefore;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Uses the same bands as the other overload, but counts raw 24-hour periods without rounding
     * to midnight, and formats old dates with DATE_FORAMT2. The date must be non-null, and outGap
     * needs at least one element to receive the truncated day gap.
     */
    public static String dateFormat(Date date, int[] outGap) {
        Date curDate = new Date();
        long gap = (curDate.getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
        String result = "";
        // Written before any branch, so it holds 0 within a day and a negative value for dates
        // more than a day ahead.
        outGap[0] = (int) gap;
        if (gap > 30) {
            result = DateFormatUtil.dateToString(DATE_FORAMT2, date);
        } else if (gap > 0) {
            result = gap + _dayBefore;
        } else {
            gap = (curDate.getTime() - date.getTime()) / 1000;

            if (gap <= 0) gap = 1;

            if (gap < 60) {
                result = gap + _secondBefore;
            } else {
                if (gap < 3600) {
                    result = (gap / 60) + _minBefore;
                } else {
                    result = (gap / 3600) + _hourBefore;
                }
            }
        }
        return result;
    }


    public static String getCurrentTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat(DATE_FORAMT2);
        return sdfNow.format(date);
    }


    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }


    /**
     * Formats the time elapsed since an epoch-millisecond value as HH:MM:SS, with future times
     * clamped to 00:00:00. Hours do not wrap at 24: 90061 seconds gives 25:01:01.
     */
    public static String passedTime(long time) {
        long now = System.currentTimeMillis();
        long passedTime = (now - time) / 1000;

        if (passedTime < 0) passedTime = 0;

        return String.format("%02d:%02d:%02d", passedTime / 3600, (passedTime % 3600) / 60, (passedTime % 3600) % 60);
    }


    /**
     * Counts the current day as day 1. A time earlier today gives 1, a time a full day ago gives
     * 2, and a future time beyond a day gives 0 because the gap is forced to -1. If parsing fails,
     * the null date's exception is swallowed and the result is 1.
     */
    public static long passedDays(String dateFormat, String time) {
        Date date = StringToDate(dateFormat, time);

        long gap = 0;

        try {
            Date curDate = new Date();
            gap = (curDate.getTime() - date.getTime()) / (1000 * 60 * 60 * 24);

            if (gap < 0) gap = -1;
        } catch (Exception e) {
        }

        return 1 + gap;
    }

    /**
     * Re-formats a date string from the given pattern into month.day and 24-hour time; it returns
     * null for null or unparseable input.
     */
    public static String StringToDateString(String format, String date) {
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date newDate = null;
        String retStr = null;
        try {
            newDate = sdf.parse(date);

            SimpleDateFormat newSDF = new SimpleDateFormat(DATE_FORAMT_AP2);
            retStr = newSDF.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retStr;
    }

    /**
     * Works like StringToDateString but outputs DATE_FORAMT_AP, which has the year and a 12-hour
     * clock with an AM/PM marker.
     */
    public static String KoreanStringToDateString(String format, String date) {
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date newDate = null;
        String retStr = null;
        try {
            newDate = sdf.parse(date);

            SimpleDateFormat newSDF = new SimpleDateFormat(DATE_FORAMT_AP);
            retStr = newSDF.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retStr;
    }

    /**
     * True only when the parsed time is strictly before now; null or unparseable input gives
     * false.
     */
    public static boolean isOvertime(String format, String date) {
        Date setDate = StringToDate(format, date);
        Date curDate = new Date();

        if (setDate != null && curDate != null) {
            if (setDate.compareTo(curDate) < 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * curM is compared with Calendar.MONTH, so it is zero-based, with 0 for January. A date on the
     * given day shows only "a h:mm", and every other date uses "MM.dd a h:mm". Null input returns
     * null and a parse failure returns an empty string.
     */
    public static String getTimeString(String format, String date, int curY, int curM, int curD) {
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date newDate = null;
        String retStr = null;
        try {
            newDate = sdf.parse(date);
            retStr = sdf.format(newDate);
            // The preceding format call sets this calendar to newDate, so its fields are the
            // parsed date's fields in the default time zone.
            Calendar cal = sdf.getCalendar();

            if (cal.get(Calendar.YEAR) == curY
                    && cal.get(Calendar.MONTH) == curM
                    && cal.get(Calendar.DAY_OF_MONTH) == curD) {
                SimpleDateFormat newSDF = new SimpleDateFormat("a h:mm");
                retStr = newSDF.format(newDate);
            } else if (cal.get(Calendar.YEAR) == curY
                    && cal.get(Calendar.MONTH) == curM) {
                SimpleDateFormat newSDF = new SimpleDateFormat("MM.dd a h:mm");
                retStr = newSDF.format(newDate);
            } else if (cal.get(Calendar.YEAR) == curY) {
                SimpleDateFormat newSDF = new SimpleDateFormat("MM.dd a h:mm");
                retStr = newSDF.format(newDate);
            } else {
                SimpleDateFormat newSDF = new SimpleDateFormat("MM.dd a h:mm");
                retStr = newSDF.format(newDate);
            }
        } catch (ParseException e) {
            retStr = "";
            e.printStackTrace();
        }
        return retStr;
    }
}
