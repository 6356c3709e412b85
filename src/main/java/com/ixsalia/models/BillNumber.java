/*
 * Builds a number from today's date and a per-shop counter kept in shared preferences, under date_
 * and sequence_ keys suffixed with the shop id. The method is synchronized, so two callers in one
 * process never read the same counter.
 */
package com.ixsalia.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalia.basic.RootApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 流水号：当天日期加四位当天序号，如 202401050007。序号按店铺保存，每天从 1 开始。
 */
public final class BillNumber {
    private static final String PREFERENCES = "bill_number";
    private static final String KEY_DATE = "date_";
    private static final String KEY_SEQUENCE = "sequence_";

    private BillNumber() {
    }

    /**
     * 生成下一个流水号
     */
    public static synchronized String generate() {
        Context context = RootApplication.getInstance();
        String shopId = String.valueOf(RootApplication.getDbHelper().getShopId());
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // A stored date other than today, or no stored date, restarts at 1. If today's stored
        // sequence is 2, the next number ends in "0003".
        int sequence = today.equals(preferences.getString(KEY_DATE + shopId, ""))
                ? preferences.getInt(KEY_SEQUENCE + shopId, 0) + 1
                : 1;
        // commit writes synchronously, so the next call sees the new pair. Past 9999 the format
        // widens to five digits.
        preferences.edit()
                .putString(KEY_DATE + shopId, today)
                .putInt(KEY_SEQUENCE + shopId, sequence)
                .commit();
        return today + String.format(Locale.US, "%04d", sequence);
    }
}
