/*
 * Static helpers for money arithmetic, number parsing and formatting, order numbers, URL and
 * barcode checks, and finding the top screen. There are also many thin aliases that forward to
 * ToastUtil, ParseUtil and AppLogger. The formatting overloads end in formatDecimal, which rounds
 * half up with BigDecimal and prints with a DecimalFormat using US symbols. Overloads without a
 * digit count pass RootApplication.dbVersion as the number of decimals.
 */
package com.ixsalia.util;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.WrapperListAdapter;

import androidx.annotation.StringRes;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.message.request.MessageRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 金额计算与格式化、单号生成等公用方法。
 */
public class CommonUtil {
    /** 小于这个值的差额按 0 处理 */
    private static final double ZERO_EPSILON = 0.000001;

    private CommonUtil() {
    }

    /**
     * 生成单号：销售单 "XS"、退货单 "XSTH"，加上店铺 id 和精确到毫秒的时间，
     * 例如 XS-1001-20240101120000123。
     */
    public static String createOrderNo(boolean isSaleOrder, Date date) {
        return createOrderNo(isSaleOrder ? "XS" : "XSTH", date);
    }

    /** 单号：prefix-店铺id-精确到毫秒的时间，例如 SH-1001-20240101120000123 */
    public static String createOrderNo(String prefix, Date date) {
        String shopId = RootApplication.getDbHelper().getShopId();
        // A new SimpleDateFormat is made per call because that class is not thread-safe. Locale.US
        // keeps the time digits ASCII whatever the device locale.
        return prefix + "-" + shopId + "-" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(date);
    }

    public static void log(String msg) {
        AppLogger.log(msg);
    }

    /** 精确乘法 */
    public static double multiply(double a, double b) {
        // BigDecimal.valueOf uses each double's shortest decimal text, so 0.1 times 3 gives 0.3
        // rather than 0.30000000000000004.
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * 除法，保留 10 位小数。除数为 0 时返回 0。
     */
    public static double divide(double a, double b) {
        // Uses the epsilon test, so a divisor such as 0.0000001 also counts as zero.
        if (isZero(b)) {
            return 0;
        }
        // Ten decimals rounded half up: 1 divided by 3 gives 0.3333333333.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 10, RoundingMode.HALF_UP).doubleValue();
    }

    public static boolean isZero(double value) {
        // Below 0.000001 in absolute value counts as zero: 0.0000005 and -0.0000005 are zero, but
        // 0.000001 is not.
        return Math.abs(value) < ZERO_EPSILON;
    }

    /**
     * 是不是数（可带小数，如 "12"、"12.50"）
     */
    public static boolean isNumeric(String text) {
        // Digits with an optional fraction only, so "12.", ".5", "-1" and "1e3" are all rejected.
        return text != null && text.matches("\\d+(\\.\\d+)?");
    }

    /**
     * 四舍五入到 digits 位小数并格式化，小数点固定为 '.'。
     *
     * @param trimZeros 去掉小数末尾的 0（12.50 -> 12.5，12.00 -> 12）
     * @param grouping  整数部分每三位加逗号（1,234.5）
     */
    public static String formatDecimal(double value, boolean trimZeros, boolean grouping, int digits) {
        // A negative digit count is treated as 0.
        int scale = Math.max(digits, 0);
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
        if (rounded.signum() == 0) {
            // 避免 -0
            rounded = BigDecimal.ZERO.setScale(scale);
        }
        // US symbols fix the point and the grouping comma whatever the device locale. The pattern
        // "#,##0" groups thousands and "0" does not.
        DecimalFormat format = new DecimalFormat(grouping ? "#,##0" : "0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(scale);
        // With trimZeros the minimum is 0, so 12.50 at 2 digits prints as 12.5; without it, it
        // prints as 12.50.
        format.setMinimumFractionDigits(trimZeros ? 0 : scale);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(rounded);
    }

    /**
     * 复制列表（元素本身不复制），修改副本不影响原列表。
     */
    public static <T> ArrayList<T> copyList(List<T> list) {
        // null stays null instead of becoming an empty list.
        return list == null ? null : new ArrayList<>(list);
    }

    // region 各处调用的写法不同，都在这里

    public static void logDebug(String msg) {
        AppLogger.debug("CommonUtil", msg);
    }

    public static void println(Object msg) {
        AppLogger.print(msg);
    }

    public static void showToast(String text) {
        ToastUtil.showToast(text);
    }

    public static void showToast(@StringRes int textId) {
        ToastUtil.show(textId);
    }

    /** 解析不了时为 0 */
    public static double parseDouble(CharSequence text) {
        // A null CharSequence is passed on as a null String.
        return ParseUtil.parseDouble(text == null ? null : text.toString());
    }

    public static double parseDouble(String text) {
        return ParseUtil.parseDouble(text);
    }

    /** 解析不了时为 0 */
    public static long parseLong(String text) {
        return ParseUtil.parseLong(text);
    }

    public static double toDouble(String text) {
        return ParseUtil.parseDouble(text);
    }

    /** 按应用的金额小数位数四舍五入并格式化 */
    /** 数字文字，去掉小数末尾的 0 */
    public static String formatNumber(double value) {
        // Trims zeros, adds no grouping, and uses the default digit count.
        return formatNumber(value, true, false);
    }

    /** 数字输入限制（同 ToastUtil.setNumberInputFilter） */
    public static void setNumberInputFilter(android.widget.EditText editText, int integerDigits, int decimalDigits) {
        ToastUtil.setNumberInputFilter(editText, integerDigits, decimalDigits);
    }

    public static String formatNumber(double value, boolean trimZeros, boolean grouping) {
        // dbVersion is passed as the number of decimal places.
        return formatDecimal(value, trimZeros, grouping, RootApplication.dbVersion);
    }

    public static String formatNumber(double value, boolean trimZeros, boolean grouping, int digits) {
        return formatDecimal(value, trimZeros, grouping, digits);
    }

    /** 整数（Long、Integer）不带小数，其余按应用的金额小数位数；value 为 null 时按 0 */
    public static String formatNumber(Context context, Number value, boolean trimZeros, boolean grouping) {
        // Long and Integer always print with no decimals and trimmed zeros, whatever trimZeros
        // says. Other Number types, such as Short or BigDecimal, use the default digit count.
        if (value instanceof Long || value instanceof Integer) {
            return formatDecimal(value.doubleValue(), true, grouping, 0);
        }
        return formatNumber(value == null ? 0 : value.doubleValue(), trimZeros, grouping);
    }

    /** 价格文字：应用的金额小数位数，去掉末尾的 0 */
    public static String formatPrice(double price) {
        return formatDecimal(price, true, false, RootApplication.dbVersion);
    }

    /** 列表控件当前的适配器（有表头、表尾时取被包装的那个） */
    public static BaseAdapter getAdapter(AdapterView<?> view) {
        Adapter adapter = view.getAdapter();
        // ListView wraps its adapter when headers or footers are present; unwrapping returns the
        // adapter that was set. Anything that is not a BaseAdapter gives null.
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
    }

    public static boolean isEnterKey(int keyCode) {
        return ToastUtil.isEnterKey(keyCode);
    }

    public static void moveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /** 以 http:// 或 https:// 开头的网址 */
    public static boolean isUrl(String text) {
        // Both checks must pass: WEB_URL also accepts a bare host name, which the scheme test then
        // rejects.
        return text != null && Patterns.WEB_URL.matcher(text).matches()
                && (text.startsWith("http://") || text.startsWith("https://"));
    }

    /**
     * 无码商品输入的是售价（收银界面把它当作条码框的内容取出）：数字，至多一个小数点。
     */
    public static boolean isValidBarcode(String barcode) {
        // A point may lead or trail: "12", "12.", "12.5" and ".5" pass, while "." and "1.2.3"
        // fail.
        return barcode != null && barcode.matches("\\d+(\\.\\d*)?|\\.\\d+");
    }

    /** 名为 className 的页面是否在本应用的最上层（正在显示） */
    public static boolean isTopActivity(Activity activity, String className) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        Activity top = null;
        synchronized (RootApplication.activities) {
            // Walks from the end of the list and takes the last entry that is neither null nor
            // finishing as the top screen.
            for (int i = RootApplication.activities.size() - 1; i >= 0; i--) {
                Activity candidate = RootApplication.activities.get(i);
                if (candidate != null && !candidate.isFinishing()) {
                    top = candidate;
                    break;
                }
            }
        }
        // Compares full class names, so className must include the package.
        return top != null && top.getClass().getName().equals(className);
    }

    /**
     * 在线 / 离线模式切换之后调用：记一条同步日志，并重新开始消息轮询，让它按新的模式请求。
     */
    public static void onOnlineModeChanged() {
        TrackLogger.INSTANCE.trackSyncLogUnconditional("OnlineMode",
                "online=" + LQKConfiguration.getInstance().isOnlineMode());
        MessageRequest request = RootApplication.getInstance().getMessageRequest();
        if (request != null) {
            request.stopRequest();
            request.startRequest();
        }
    }

    /**
     * 扫码收款可以跳过（还没有开通在线收款，只是体验）。
     */
    public static boolean isSkipEnabled() {
        return ToastUtil.isExperienceEnabled();
    }

    // endregion

    /** 按应用的金额小数位数，去掉末尾的 0，不加千分位 */
    /**
     * 金额文字（如 "12.5"）按应用的金额小数位数显示，整数部分每三位加逗号
     */
    public static String formatAmount(String amount) {
        // Keeps trailing zeros and groups thousands: "1234.5" with a digit count of 2 gives
        // "1,234.50".
        return formatDecimal(parseDouble(amount), false, true, RootApplication.dbVersion);
    }

    public static String formatDecimal(double value) {
        // Trims zeros with no grouping, the same output as formatPrice.
        return formatDecimal(value, true, false, RootApplication.dbVersion);
    }

    /** 金额文字按 digits 位小数，同 {@link #formatDecimal(double, boolean, boolean, int)} */
    public static String formatAmount(String amount, boolean trimZeros, boolean grouping, int digits) {
        return formatDecimal(parseDouble(amount), trimZeros, grouping, digits);
    }

    public static String formatAmount(double amount, boolean trimZeros, boolean grouping, int digits) {
        return formatDecimal(amount, trimZeros, grouping, digits);
    }

    /** 金额前加货币符号 */
    public static String formatAmount(Context context, double amount, boolean trimZeros) {
        return ToastUtil.formatAmount(context, amount, trimZeros, false);
    }

    public static boolean contains(String text, String[] texts) {
        return ToastUtil.contains(text, texts);
    }

    /** Excel 数字格子的值，不是数字时为 0 */
    public static double formatCell(String value) {
        // Only parses the text into a number; no formatting happens.
        return parseDouble(value);
    }
}
