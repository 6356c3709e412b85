package com.ixsalia.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleOwner;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.BaseModel;
import com.ixsalia.track.TrackManager;
import com.ixsalia.track.util.DebugUtil;
import com.ixsalia.util.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 收银端公用方法：提示、金额格式化与解析、页面日志、服务启动等。
 * 金额按应用设置的小数位数（RootApplication.dbVersion）处理。
 */
public class ToastUtil {
    private static final String TAG = "ToastUtil";
    /** 入库保存的金额保留的小数位 */
    private static final int STORAGE_DIGITS = 5;

    /** 当前在前台的页面，提示优先显示在它上面 */
    private static WeakReference<Activity> boundActivity = new WeakReference<>(null);
    /** 最近一次重新上传单据时处理的商品折扣差（百分点，负数为打折） */
    private static volatile double discountRate;

    private ToastUtil() {
    }

    // region 提示

    /**
     * 页面回到前台时调用，之后的提示显示在这个页面上。
     */
    public static void bindContext(Activity activity) {
        boundActivity = new WeakReference<>(activity);
    }

    public static void showToast(CharSequence text) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(toastContext(), text);
    }

    public static void show(@StringRes int textId) {
        Context context = toastContext();
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, context.getText(textId));
    }

    private static Context toastContext() {
        Activity activity = boundActivity.get();
        if (activity != null && !isActivityFinishing(activity)) {
            return activity;
        }
        return RootApplication.getInstance();
    }

    // endregion

    // region 页面与服务

    /** 页面为 null、正在结束或已销毁 */
    public static boolean isActivityFinishing(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * 启动服务。Android 8.0 起后台不能直接 startService，这时改为前台服务启动。
     */
    public static void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                throw e;
            }
        }
    }

    /**
     * 建立通知渠道（Android 8.0 起需要），渠道 id 和名称都是 channelName。
     */
    public static void createNotificationChannel(Context context, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    // endregion

    // region 日志

    public static void logLifecycle(Activity activity) {
        String state = activity instanceof LifecycleOwner
                ? ((LifecycleOwner) activity).getLifecycle().getCurrentState().name() : "";
        AppLogger.debug("Lifecycle", activity.getClass().getSimpleName() + " " + state);
    }

    public static void logFinish(Activity activity) {
        AppLogger.debug("Lifecycle", activity.getClass().getSimpleName() + " finish");
    }

    public static void logClick(View view) {
        AppLogger.debug("Click", view.getClass().getSimpleName() + " id=" + view.getId());
    }

    public static void logDebug(Object msg) {
        AppLogger.log(msg);
    }

    /**
     * 问题报告：收件人、主题、内容和附件名记为 "Report" 埋点，随操作日志上传。
     *
     * @param attachment 附件，可以为 null
     */
    public static void sendReport(String[] recipients, String subject, String body, File attachment) {
        try {
            JSONObject param = new JSONObject();
            param.put("to", new JSONArray(java.util.Arrays.asList(recipients)));
            param.put("subject", subject);
            param.put("body", body);
            if (attachment != null) {
                param.put("attachment", attachment.getAbsolutePath());
            }
            TrackManager.INSTANCE.track("Report", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
        }
    }

    // endregion

    // region 金额

    public static boolean isZero(double value) {
        return CommonUtil.isZero(value);
    }

    /**
     * 差额小于当前小数位最小单位的一半，显示出来就是 0。
     */
    public static boolean isNearZero(double value) {
        return Math.abs(value) < 0.5 * Math.pow(10, -RootApplication.dbVersion);
    }

    public static double multiply(double a, double b) {
        return CommonUtil.multiply(a, b);
    }

    /**
     * 按应用小数位数格式化，去掉末尾的 0，不加千分位。
     */
    public static String format(Object number) {
        return formatDecimal(number, true, false);
    }

    /**
     * @param number    数字或数字文字；不是数字时按 0
     * @param trimZeros 去掉小数末尾的 0
     * @param grouping  加千分位逗号
     */
    public static String formatDecimal(Object number, boolean trimZeros, boolean grouping) {
        return CommonUtil.formatDecimal(toDouble(number), trimZeros, grouping, RootApplication.dbVersion);
    }

    /**
     * 带货币符号的金额，加千分位，例如 "¥1,234.50"。
     *
     * @param trimZeros 去掉小数末尾的 0
     */
    public static String formatMoney(Context context, double amount, boolean trimZeros) {
        return RootApplication.getCurrencySymbol() + CommonUtil.formatDecimal(amount, trimZeros, true, RootApplication.dbVersion);
    }

    /**
     * 入库保存用的金额文字：最多 5 位小数，去掉末尾的 0，不加千分位。
     */
    public static String toAmountString(double amount) {
        return CommonUtil.formatDecimal(amount, true, false, STORAGE_DIGITS);
    }

    public static void setDiscountRate(double rate) {
        discountRate = rate;
    }

    /**
     * 解析显示用的金额文字：去掉千分位逗号、货币符号和空白。解析不了时为 0。
     */
    public static double parseAmount(String text) {
        if (text == null) {
            return 0;
        }
        String symbol = RootApplication.getCurrencySymbol();
        String plain = text.replace(",", "");
        if (symbol != null && !symbol.isEmpty()) {
            plain = plain.replace(symbol, "");
        }
        return parseDouble(plain);
    }

    // endregion

    // region 解析

    /** 解析不了时为 0 */
    public static double parseDouble(CharSequence text) {
        return ParseUtil.parseDouble(text == null ? null : text.toString());
    }

    /** 解析不了时为 0；带小数的取整数部分 */
    public static long parseLong(String text) {
        return ParseUtil.parseLong(text);
    }

    /** 解析不了时为 0；带小数的取整数部分 */
    public static int parseInt(String text) {
        return (int) ParseUtil.parseLong(text);
    }

    /**
     * 开关值：true / false 或数字（"1"、"1.0"），其余为 0。
     */
    public static int parseFlag(String text) {
        if (text == null) {
            return 0;
        }
        String trimmed = text.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return 1;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return 0;
        }
        return (int) ParseUtil.parseDouble(trimmed);
    }

    private static double toDouble(Object number) {
        if (number instanceof Number) {
            return ((Number) number).doubleValue();
        }
        return number == null ? 0 : ParseUtil.parseDouble(number.toString());
    }

    // endregion

    // region 其它

    public static boolean isChineseLocale(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * 根据员工 id 取操作员名称；查不到时返回 id 本身。
     */
    public static String formatCurrency(String operatorUserId, Context context) {
        SQLiteDatabase database = BaseModel.database;
        if (database == null) {
            return operatorUserId;
        }
        try (Cursor cursor = database.rawQuery("SELECT sUserName FROM T_USER WHERE _id = ? AND nShopID = ?",
                new String[]{operatorUserId, DbCommonMethod.instance.getShopId()})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return operatorUserId;
    }

    // endregion
}
