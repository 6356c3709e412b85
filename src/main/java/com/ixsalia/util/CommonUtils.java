/*
 * Static helpers for the login and checkout screens. Most methods only forward to ToastUtil,
 * NetworkUtil, CommonUtil or AppLogger. Two hold their own logic: isInBackground looks for this
 * process in the ActivityManager process list, and isDataReady reads two stock flags from the
 * LQKConfiguration singleton. No state is kept between calls.
 */
package com.ixsalia.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.annotation.StringRes;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.util.log.AppLogger;

import java.util.List;

/**
 * 登录、收银页面用的公用判断。
 */
public class CommonUtils {

    private CommonUtils() {
    }

    public static boolean hasNetwork(Context context) {
        // Uses isNetworkAvailable, not isNetworkConnected, so a network that is still connecting
        // already counts as present.
        return NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * 扫码枪每次扫完以回车结束，回车键（含小键盘回车）视为扫码键。
     */
    public static boolean isScanKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    public static void startService(Context context, Intent intent) {
        ToastUtil.startService(context, intent);
    }

    /** 本应用的进程不在前台 */
    public static boolean isInBackground(Context context) {
        // When the manager or its process list is missing, the method answers true, so callers
        // then treat the app as hidden.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        int pid = Process.myPid();
        // Processes are matched by pid. If this process is not in the list, the loop ends and the
        // method returns true.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                // Only IMPORTANCE_FOREGROUND counts as foreground. Any lower importance, such as a
                // visible but unfocused process, returns true.
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    /**
     * 库存数据已升级完毕、没有正在进行的迁移，可以进入收银。
     */
    public static boolean isDataReady() {
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        // Both flags must agree. For example, upgraded true with migrating true still gives false,
        // as does upgraded false with migrating false.
        return configuration.isStockUpgraded() && !configuration.isStockMigrating();
    }

    public static void showToast(@StringRes int textId) {
        ToastUtil.show(textId);
    }

    public static void debugLog(String tag, Object msg) {
        AppLogger.debug(tag, msg);
    }

    public static boolean isEnterKey(int keyCode) {
        return ToastUtil.isEnterKey(keyCode);
    }

    /** 同 ToastUtil.isExperienceEnabled() */
    public static boolean isExperienceEnabled() {
        return ToastUtil.isExperienceEnabled();
    }

    /** 数字输入：整数部分最多 integerDigits 位、小数最多 decimalDigits 位（同 ToastUtil.limitDecimalInput） */
    public static void limitInputLength(EditText editText, int integerDigits, int decimalDigits) {
        ToastUtil.limitDecimalInput(editText, integerDigits, decimalDigits);
    }

    /** 数字文字按应用小数位数写出（同 ToastUtil.formatDecimal） */
    public static String formatString(String number, boolean trimZeros, boolean grouping) {
        return ToastUtil.formatDecimal(number, trimZeros, grouping);
    }

    /** 数字按 digits 位小数写出（同 CommonUtil.formatDecimal） */
    public static String formatDouble(double number, boolean trimZeros, boolean grouping, int digits) {
        return CommonUtil.formatDecimal(number, trimZeros, grouping, digits);
    }

    /** 全选输入框的文字，输入框为 null 时不做什么 */
    public static void selectAll(EditText editText) {
        // The null check is made only here, before the call is forwarded.
        if (editText != null) {
            ToastUtil.selectAll(editText);
        }
    }
}
