/*
 * Builds the date choices for business-day report filters: the last seven calendar days, counted
 * back from local midnight today. getShiftDateData returns three parallel arrays with the same
 * indexing, index 0 being today. They hold a label, a start and end in milliseconds, and both ends
 * formatted with the caller's pattern.
 */
package com.ixsalia.models;

import android.content.Context;
import android.text.format.Time;

/**
 * 报表按营业日筛选时的日期数据：最近 7 个营业日（含今天），每个营业日从 0 点到 24 点
 */
public class ShiftDateModel extends BaseModel {
    private static final int DAYS = 7;

    public ShiftDateModel(Context context) {
        super(context);
    }

    /**
     * @param format {@link Time#format(String)} 的格式
     * @return [0] 对话框中显示的营业日，[1] 每个营业日的起止毫秒，[2] 起止时间按 format 格式化的文字；
     * 今天在最前
     */
    public Object[] getShiftDateData(String format) {
        String[] labels = new String[DAYS];
        long[][] ranges = new long[DAYS][2];
        String[][] texts = new String[DAYS][2];
        Time time = new Time();
        time.setToNow();
        // Clearing the time of day gives local midnight today, from which every range is counted.
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        long dayStart = time.toMillis(false);
        for (int i = 0; i < DAYS; i++) {
            // Example: for i = 1, start is dayStart - 86,400,000 and end is start + 86,399,999,
            // the last millisecond before today's midnight, so ranges don't overlap.
            long start = dayStart - i * 24L * 3600 * 1000;
            long end = start + 24L * 3600 * 1000 - 1;
            ranges[i][0] = start;
            ranges[i][1] = end;
            Time t = new Time();
            t.set(start);
            // Labels always use year-month-day, whatever the format argument.
            labels[i] = t.format("%Y-%m-%d");
            texts[i][0] = t.format(format);
            t.set(end);
            texts[i][1] = t.format(format);
        }
        return new Object[]{labels, ranges, texts};
    }
}
