/*
 * Keeps the terminal number in its own private SharedPreferences file and builds the terminal part
 * of bill numbers from it. That part appears only when bill-number mode is on and a non-empty
 * number is saved.
 */
package com.ixsalia.setting;

import android.content.Context;
import android.content.Intent;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;

/**
 * 终端编号：开启单据编号模式时，本机的单号带上终端编号，多台收银机的单号不会重复。
 */
public final class TerminalNoUtil {
    private static final String PREFERENCES = "terminal_no";
    private static final String KEY_TERMINAL_NO = "terminal_no";

    private TerminalNoUtil() {
    }

    /** 没有设置时为 null */
    public static String getTerminalNo() {
        return RootApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_TERMINAL_NO, null);
    }

    public static void saveTerminalNo(String terminalNo) {
        // apply() writes to disk in the background, but the next getTerminalNo() already sees the
        // new value.
        RootApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_TERMINAL_NO, terminalNo).apply();
    }

    /**
     * 单号的终端部分："-" 加终端编号；没有开启单据编号模式或没有终端编号时为空串
     */
    public static String getBillNumberPart() {
        // With the mode on and A1 saved the part is "-A1"; with the mode off it is empty whatever
        // is saved.
        String terminalNo = getTerminalNo();
        return LQKConfiguration.getInstance().isBillNumberModeEnabled() && terminalNo != null && !terminalNo.isEmpty()
                ? "-" + terminalNo : "";
    }

    /** 单据编号模式改变后，收银界面重新载入 */
    public static void onBillNumberModeChanged() {
        RootApplication.getInstance().sendBroadcast(new Intent("pos_activity_change_data_all"));
    }
}
