/*
 * Schedules and cancels a daily wake-up broadcast to UpdateReceiver at an hour and minute read
 * from the database. scheduleDailyUpdate finds the next occurrence and registers a repeating
 * alarm. cancelDailyUpdate builds an identical PendingIntent, with the same target and request
 * code 0, so AlarmManager can match it and remove it.
 */
package com.ixsalia.product;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixsalia.basic.RootApplication;

import java.util.Calendar;
import java.util.TimeZone;

public class DailyUpdateAlarm
{
    /**
     * Reads index 0 as the hour and index 1 as the minute, so getUpdateTime must return at least
     * two values.
     */
    private static Calendar getScheduledTime()
    {
        int resultArray[] = RootApplication.getDbHelper().getUpdateTime();
        int hrs = resultArray[0];
        int min = resultArray[1];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The zone is set after the instant and before the fields, so a stored 9:30 becomes 09:30
        // GMT+8 on today's GMT+8 date, whatever the device zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.set(Calendar.HOUR_OF_DAY, hrs); calendar.set(Calendar.MINUTE,min);
        calendar.set(Calendar.SECOND,0); calendar.set(Calendar.MILLISECOND,0);
        return calendar;
    }

    public static void scheduleDailyUpdate(Context context)
    {
        long currTime = System.currentTimeMillis();
        long rtcTime = getScheduledTime().getTimeInMillis();
        // Start tomorrow when today's update time has already passed
        if (rtcTime < currTime)
            rtcTime += AlarmManager.INTERVAL_DAY;
        if (rtcTime >= currTime)
        {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, UpdateReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, alarmIntent, 0);
            // Each later firing comes exactly INTERVAL_DAY after the first trigger.
            alarmMgr.setRepeating(
                    AlarmManager.RTC_WAKEUP, rtcTime, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }


    public static void cancelDailyUpdate(Context context)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, UpdateReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        alarmMgr.cancel(pendingIntent);
    }

}
