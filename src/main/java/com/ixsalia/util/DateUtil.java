/*
 * Formats and parses dates for display, mostly with a new SimpleDateFormat per call whose pattern
 * is passed in or read from string resources. formatRelativeDay ties the rest together: it finds
 * the start of today and of this year by formatting the current time to a coarse pattern and
 * parsing it back. It then picks a today, yesterday, day-month or full-date rendering by which
 * window a millisecond timestamp falls in. Month arithmetic goes through Calendar, and failed
 * parses are printed and turned into 0 or -1 instead of being thrown.
 */
package com.ixsalia.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.infrastructure.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 用 format 在当前线程的格式显示日期
     */
    public static String format(Date date, ThreadLocal<SimpleDateFormat> format) {
        // SimpleDateFormat holds mutable state, so the caller supplies one per thread through the
        // ThreadLocal instead of sharing a single instance.
        return format.get().format(date);
    }

    public static String formatCurrent(String strDateFormat) {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat(strDateFormat, Locale.getDefault());
        return format.format(date);
    }

    public static String formatLocalDayMonth(long millis) {
        return formatMillis(millis, RootApplication.getInstance().getResources().getString(R.string.pos_pos_SimpleDateFormatDDMM));
    }

    public static String formatLocalDate(String ts) {
        return formatTimestamp(ts, RootApplication.getInstance().getResources().getString(R.string.pos_pos_SimpleDateFormat));
    }

    public static String formatTimestamp(String dateString, String pattern) {
        return formatMillis(ToastUtil.parseLong(dateString), pattern);
    }

    public static long startOfDayMillis() {
        Date nowTime = new Date();

        long beginTime = 0;
        // Formatting now to a date-only string and parsing it back drops the time of day, giving
        // local midnight; if parsing fails the result stays 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
        String nowDay = sdf.format(nowTime);
        try {
            beginTime = sdf.parse(nowDay).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return beginTime;
    }

    public static String formatTimestampPattern(String ts, String pattern) {
        return formatTimestamp(ts, pattern);
    }

    public static String formatTime(long time) {
        // The leading space lets this be appended straight after the today or yesterday label.
        return formatMillis(time, " HH:mm");
    }

    public static String formatMillis(long time, String pattern) {
        // A new formatter per call uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(time));
    }

    public static int monthsBetween(String beginTime, String endTime, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date beginDate = null, endDate = null;
        try {
            beginDate = sdf.parse(beginTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            endDate = sdf.parse(endTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If either string fails to parse, the result is 0 instead of an exception.
        if (beginDate == null || endDate == null) {
            return 0;
        }
        int beginYear = beginDate.getYear();
        int beginMonth = beginDate.getMonth();
        int endYear = endDate.getYear();
        int endMonth = endDate.getMonth();

        int beginDay = beginDate.getDate();
        int endDay = endDate.getDate();

        int count = 0;
        // Counts whole months only, and only when begin is earlier: 31 Jan to 15 Mar is 2 by year
        // and month, minus 1 because day 15 comes before day 31, giving 1. Begin on or after end
        // gives 0.
        if (beginDate.getTime() < endDate.getTime()) {
            count = (endYear - beginYear) * 12 + (endMonth - beginMonth);
            if (endDay < beginDay) {
                count--;
            }
        }
        return count;
    }

    public static String formatDayFromMillis(String payTime) {
        // Null or empty input gives an empty string; non-numeric text makes Long.parseLong throw.
        if (TextUtils.isEmpty(payTime))
            return "";

        return new SimpleDateFormat(RootApplication.getInstance()
                .getString(R.string.pos_en_SimpleDateFormatDay)).format(new Date(Long.parseLong((payTime))));
    }

    public static long monthStart(String date, String format, int addMonths) {
        long r = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date d = sdf.parse(date);
            r = addMonthsToFirstDay(d, format, addMonths);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * @param d         the date to start from
     * @param addMonths -1 is last month 0 is this month 1 is next month
     * @return the time of the first day of the shifted month, or -1 on failure
     */
    public static long addMonthsToFirstDay(Date d, String format, int addMonths) {
        long r = -1;
        try {
            Calendar calendar = Calendar.getInstance(); //用Calendar.getInstance()方法取得一个Calendar对象
            calendar.setTime(d); //将Calendar的时间设置为你所指定的时间
            // add clamps to the target month's length, so 31 Jan plus one month lands at the end
            // of February before the day is set to 1. The time of day from d is kept: 15 Mar 10:30
            // with -1 gives 1 Feb 10:30.
            calendar.add(calendar.MONTH, addMonths);  //加上 addMonths 个月
            calendar.set(calendar.DAY_OF_MONTH, 1);   //设置为当月第一天
            r = calendar.getTime().getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    public static long startOfYearMillis() {
        Date nowTime = new Date();

        long beginTime = 0;
        // Same round trip as the day start, but the year-only pattern yields midnight on 1
        // January; 0 on parse failure.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String nowDay = sdf.format(nowTime);
        try {
            beginTime = sdf.parse(nowDay).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return beginTime;
    }

    public static String formatRelativeDay(String ts, Context context) {

        long todayStart = startOfDayMillis();

        long tomorrowStart = todayStart + 1000 * 60 * 60 * 24;

        // ts must be decimal epoch milliseconds; other text makes Long.valueOf throw.
        long time = Long.valueOf(ts);

        if (time >= todayStart
                && time < tomorrowStart) {
            return context.getString(R.string.pos_today) + formatTime(time);
        }

        // Times at or after tomorrow's start get the full date instead of a relative label.
        if (time >= tomorrowStart) {
            //next day
            return formatLocalDate(ts);
        }

        long yesterdayStart = todayStart - 1000 * 60 * 60 * 24;

        if (time >= yesterdayStart
                && time < todayStart) {
            return context.getString(R.string.pos_yesterday) + formatTime(time);
        }

        long yearStart = startOfYearMillis();

        // Times earlier this year but before yesterday show day and month only. On 1 January,
        // yearStart lies after yesterdayStart, so this window is empty and older times fall
        // through to the full date.
        if (time >= yearStart
                && time < yesterdayStart) {
            return formatLocalDayMonth(time);
        }

        if (time < yearStart) {
            return formatLocalDate(ts);
        }
        return null;
    }

    public static long makeTimeMillis(int year, int month, int day, int hourOfDay, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // month is zero-based as in Calendar, and the milliseconds field keeps the current
        // instant's value because set does not clear it.
        calendar.set(year, month, day, hourOfDay, minute, second);
        return calendar.getTimeInMillis();
    }

    public static String getDayLabel(Class<?> clazz) {
        if (clazz == Time.class) {
            return RootApplication.getInstance().getResources().getString(R.string.pos_pos_SimpleDFDay);
        } else {
            return RootApplication.getInstance().getString(R.string.pos_pos_SimpleDateFormatDay);
        }
    }

    public static boolean isTimeBefore(int firstHour, int firstMinute, int hour, int minute) {
        // Compares minutes since midnight and is strict: 9:30 against 10:00 is 570 < 600, so true,
        // while equal times give false.
        return (firstHour * 60 + firstMinute) < (hour * 60 + minute);
    }
}
