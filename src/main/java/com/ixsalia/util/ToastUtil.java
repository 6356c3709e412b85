/*
 * Static helpers for the cashier screens: toasts, amount and number formatting and parsing,
 * input-field handling, logging and tracking, plus a few database, device and server checks.
 * Toasts called without a context get one through toastContext, which prefers a weakly held page
 * bound by bindContext, init or prepareContext and otherwise uses the application; most of the
 * many alias methods funnel into a handful of showToast calls. Amount formatting reads the digit
 * count from RootApplication.dbVersion on each call and hands the text work to CommonUtil, while
 * parsing strips commas and the currency symbol before ParseUtil. Database helpers read
 * BaseModel.database directly and return a fallback when it is null; upgradeNetworkMode and
 * checkServerConnection do network work and are meant for a background thread.
 */
package com.ixsalia.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleOwner;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.db.base.BaseModel;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.TrackManager;
import com.ixsalia.track.util.DebugUtil;
import com.ixsalia.util.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 收银端公用方法：提示、金额格式化与解析、页面日志、服务启动等。
 * 金额按应用设置的小数位数（RootApplication.dbVersion）处理。
 */
public class ToastUtil {
    private static final String TAG = "ToastUtil";
    /** 入库保存的金额保留的小数位 */
    private static final int STORAGE_DIGITS = 5;
    /**
     * Preferences file and key that persist the one-time rapid-payment hint flag, so the
     * shown-once state survives app restarts.
     */
    private static final String HINT_PREFERENCES = "ui_hints";
    private static final String KEY_RAPID_HINT_SHOWN = "rapid_hint_shown";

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
        // Replaces any earlier binding even if that page is still open; the weak reference lets a
        // closed page be garbage-collected instead of being held by this static field.
        boundActivity = new WeakReference<>(activity);
    }

    /**
     * Shows on the bound page while it is usable, otherwise on the application, as chosen by
     * toastContext.
     */
    public static void showToast(CharSequence text) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(toastContext(), text);
    }

    public static void show(@StringRes int textId) {
        // The resource text is resolved with the same context the toast uses, so it follows that
        // page's language configuration.
        Context context = toastContext();
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, context.getText(textId));
    }

    private static Context toastContext() {
        // A page that is finishing or destroyed is passed over, so a toast is still shown through
        // the application after the bound page closes.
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
        // Null counts as finishing, so callers can pass a page reference that may already be
        // cleared; isDestroyed also catches pages torn down without finish().
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * 启动服务。Android 8.0 起后台不能直接 startService，这时改为前台服务启动。
     */
    public static void startService(Context context, Intent intent) {
        // A plain start is tried first; from Android 8.0 it throws IllegalStateException while the
        // app is in the background, and only then is the service started as a foreground service,
        // which obliges it to call startForeground soon after. Below 8.0 the exception is rethrown
        // unchanged.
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
        // Channels exist only from Android 8.0; creating a channel whose id already exists does
        // not add a second one, so this can run on each start. Low importance shows notifications
        // without sound.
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
        // Only pages that implement LifecycleOwner report a state such as RESUMED; other pages log
        // an empty state after the class name.
        String state = activity instanceof LifecycleOwner
                ? ((LifecycleOwner) activity).getLifecycle().getCurrentState().name() : "";
        AppLogger.debug("Lifecycle", activity.getClass().getSimpleName() + " " + state);
    }

    public static void logFinish(Activity activity) {
        AppLogger.debug("Lifecycle", activity.getClass().getSimpleName() + " finish");
    }

    public static void logClick(View view) {
        // A view without an id logs View.NO_ID, which is -1.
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
        // Only the attachment's absolute path is recorded, not its contents. A JSONException is
        // logged through DebugUtil and the report is dropped without rethrowing.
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
        // The threshold is half a unit of the last shown decimal place: with
        // RootApplication.dbVersion 2 it is 0.005, so 0.004 counts as zero and 0.006 does not.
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
        // The digit count is read at call time, so a changed RootApplication.dbVersion applies
        // from the next call.
        return CommonUtil.formatDecimal(toDouble(number), trimZeros, grouping, RootApplication.dbVersion);
    }

    /**
     * 带货币符号的金额，加千分位，例如 "¥1,234.50"。
     *
     * @param trimZeros 去掉小数末尾的 0
     */
    public static String formatMoney(Context context, double amount, boolean trimZeros) {
        // Unlike the Object overload below, the currency symbol is prepended whether or not
        // context is null, and grouping is always on.
        return RootApplication.getCurrencySymbol() + CommonUtil.formatDecimal(amount, trimZeros, true, RootApplication.dbVersion);
    }

    /**
     * 金额文字，同 formatAmount(context, ...)：context 不为 null 时前面加货币符号。
     *
     * @param number    数字或数字文字；不是数字时按 0
     * @param trimZeros 去掉小数末尾的 0
     * @param grouping  加千分位逗号
     */
    public static String formatMoney(Context context, Object number, boolean trimZeros, boolean grouping) {
        return formatAmount(context, toDouble(number), trimZeros, grouping);
    }

    /**
     * 入库保存用的金额文字：最多 5 位小数，去掉末尾的 0，不加千分位。
     */
    public static String toAmountString(double amount) {
        // Uses the fixed STORAGE_DIGITS instead of the display digit count, so stored values keep
        // more decimal places than are shown.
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
        // Commas are removed first, then every occurrence of the currency symbol; with symbol ¥,
        // "¥1,234.50" becomes "1234.50" and parses to 1234.5. A null or empty symbol skips the
        // second replace.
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
        // Any CharSequence, such as an EditText's Editable, is turned into a String before
        // parsing; null is passed on as null.
        return ParseUtil.parseDouble(text == null ? null : text.toString());
    }

    /** 选中的商品分类：没有记下选中的分类时为默认分类 */
    public static String getSelectedTypeId() {
        return String.valueOf(ProductTypeDao.DEFAULT_TYPE_ID);
    }

    /** 解析不了时为 0；带小数的取整数部分 */
    public static long parseLong(String text) {
        return ParseUtil.parseLong(text);
    }

    /** 解析不了时为 0；带小数的取整数部分 */
    public static int parseInt(String text) {
        // The long is narrowed to int, so values outside the int range wrap around instead of
        // being clamped.
        return (int) ParseUtil.parseLong(text);
    }

    /**
     * 开关值：true / false 或数字（"1"、"1.0"），其余为 0。
     */
    public static int parseFlag(String text) {
        if (text == null) {
            return 0;
        }
        // Text is trimmed before matching, so " TRUE " gives 1. Numbers are truncated toward zero
        // by the cast: "1.0" gives 1, "0.9" gives 0, "2.7" gives 2.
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
        // Numbers skip text parsing, so an Integer or BigDecimal keeps its value without a round
        // trip through text.
        if (number instanceof Number) {
            return ((Number) number).doubleValue();
        }
        // Null gives 0 without parsing; any other object is parsed from its toString().
        return number == null ? 0 : ParseUtil.parseDouble(number.toString());
    }

    // endregion

    // region 其它

    public static boolean isChineseLocale(Context context) {
        // Only the language code is compared, so both zh_CN and zh_TW return true.
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * 根据员工 id 取操作员名称；查不到时返回 id 本身。
     */
    public static String formatCurrency(String operatorUserId, Context context) {
        // Looks up T_USER by id within the current shop; the id itself comes back when the
        // database is not open, no row matches, or the name column is NULL. The cursor is closed
        // by try-with-resources.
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

    // region 提示（各处调用写法不同，都在这里）

    public static void showToast(@StringRes int textId) {
        // Same path as show(int): the bound page is used, not a caller-supplied context.
        show(textId);
    }

    public static void showToast(Context context, @StringRes int textId) {
        // Context overloads bypass the bound page and show on exactly the context given.
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, textId);
    }

    public static void showToast(Context context, CharSequence text) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, text);
    }

    public static void show(CharSequence text) {
        showToast(text);
    }

    /**
     * Ends in show(int); nothing here chooses a short duration, so the length is whatever the
     * shared toast helper uses.
     */
    public static void showShort(@StringRes int textId) {
        showToast(textId);
    }

    public static void show(Context context, @StringRes int textId) {
        showToast(context, textId);
    }

    /**
     * This and the next four resource aliases all end in show(int) and so use the bound page.
     */
    public static void showResToast(@StringRes int textId) {
        show(textId);
    }

    public static void showStringRes(@StringRes int textId) {
        show(textId);
    }

    public static void showTextRes(@StringRes int textId) {
        show(textId);
    }

    public static void showToastRes(@StringRes int textId) {
        show(textId);
    }

    public static void showToastResource(@StringRes int textId) {
        show(textId);
    }

    /**
     * showText, showToastText, showTextToast and the one-argument showMessage all end in
     * showToast(CharSequence).
     */
    public static void showText(CharSequence text) {
        showToast(text);
    }

    public static void showToastText(String text) {
        showToast(text);
    }

    public static void showTextToast(CharSequence text) {
        showToast(text);
    }

    public static void showMessage(String text) {
        showToast(text);
    }

    /**
     * This form, like showResMessage, showTextWithContext and showContextToast, passes the given
     * context straight to the shared toast helper.
     */
    public static void showMessage(Context context, String text) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, text);
    }

    /** 对象的文字（null 时不提示） */
    public static void showObject(Object value) {
        // Null shows nothing, instead of the text "null" that String.valueOf would produce.
        if (value != null) {
            showToast(String.valueOf(value));
        }
    }

    public static void showResMessage(Context context, @StringRes int textId) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, textId);
    }

    public static void showTextWithContext(Context context, CharSequence text) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, text);
    }

    public static void showContextToast(Context context, @StringRes int textId) {
        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(context, textId);
    }

    /** 只在调试版提示，同时写日志 */
    public static void debugToast(String text) {
        // The message is logged in every build; the toast appears only when the installed app is
        // marked debuggable.
        AppLogger.debug(TAG, text);
        if (isDebuggable()) {
            showToast(text);
        }
    }

    /** 调试日志 */
    public static void showDebug(String text) {
        AppLogger.debug(TAG, text);
    }

    public static void debug(String text) {
        AppLogger.debug(TAG, text);
    }

    private static boolean isDebuggable() {
        // Reads FLAG_DEBUGGABLE from the running app's ApplicationInfo, so the result reflects the
        // installed package.
        return (RootApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // endregion

    // region 日志

    public static void log(String msg) {
        AppLogger.log(msg);
    }

    public static void log(String tag, String msg) {
        AppLogger.log(tag, msg);
    }

    public static void println(Object msg) {
        AppLogger.print(msg);
    }

    // endregion

    // region 页面

    /** 应用开始使用提示前调用：还没有前台页面时提示显示在应用上 */
    public static void init(Context context) {
        // Binds only when no page is held and the context is an Activity; an existing binding is
        // kept, and an application context leaves toasts on the application. A held page that has
        // been garbage-collected also counts as none.
        if (boundActivity.get() == null && context instanceof Activity) {
            bindContext((Activity) context);
        }
    }

    /** 列表等控件刷新前调用，之后的提示显示在这个页面上 */
    public static void prepareContext(Activity activity) {
        // Unlike init, this replaces the current binding every time.
        bindContext(activity);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // isActivityDestroyed, isActivityGone and isActivityInvalid are the same check: null,
        // finishing or destroyed.
        return isActivityFinishing(activity);
    }

    public static boolean isActivityGone(Activity activity) {
        return isActivityFinishing(activity);
    }

    public static boolean isActivityInvalid(Activity activity) {
        return isActivityFinishing(activity);
    }

    // endregion

    // region 输入

    public static void hideKeyboard(Context context, View view) {
        // A null view returns before the input method service is fetched.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            hideKeyboard(view.getContext(), view);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        // A null context falls back to the view's own context; if both are null, hideKeyboard
        // returns early on the null view.
        hideKeyboard(context == null && view != null ? view.getContext() : context, view);
    }

    /** 输入框（可输入的控件）取得焦点并弹出软键盘 */
    public static void showSoftInput(Context context, View view) {
        if (view == null) {
            return;
        }
        // Focus is requested first because the input method serves the focused view; SHOW_IMPLICIT
        // marks the request as not directly asked for by the user, so the system may decline it.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboard(Context context, EditText editText) {
        showSoftInput(context, editText);
    }

    /** 回车键（主键盘和数字小键盘） */
    public static boolean isEnterKey(int keyCode) {
        // Both the main Enter key and the numeric keypad Enter key count, so either one confirms
        // input.
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /** 确认键：回车或方向键中间的确认键 */
    public static boolean isConfirmKey(int keyCode) {
        return isEnterKey(keyCode) || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    public static void performClick(View view) {
        // Skipped when the view or an ancestor is hidden, or the view is disabled, so a key
        // shortcut cannot trigger a control the user cannot see or use.
        if (view != null && view.isShown() && view.isEnabled()) {
            view.performClick();
        }
    }

    public static void selectAll(EditText editText) {
        // Focus comes first so the selection is visible and the next keystroke replaces the whole
        // text.
        editText.requestFocus();
        editText.selectAll();
    }

    public static void selectEnd(EditText editText) {
        // Puts the cursor after the last character with nothing selected.
        editText.setSelection(editText.getText().length());
    }

    /** 输入有误：标出错误并选中全部内容，方便重新输入 */
    public static void highlightError(EditText editText) {
        // Shows the error icon and message, then selects everything so typing replaces the wrong
        // value.
        editText.setError(editText.getContext().getString(R.string.ui_input_error));
        selectAll(editText);
    }

    public static void markError(EditText editText) {
        highlightError(editText);
    }

    /**
     * 数字输入限制：整数部分最多 integerDigits 位、小数最多 decimalDigits 位（0 时只能输入整数）。
     */
    public static void limitDecimalInput(EditText editText, int integerDigits, int decimalDigits) {
        // setFilters replaces every filter already on the field, so a length filter or any other
        // filter set earlier is removed.
        editText.setFilters(new InputFilter[]{numberFilter(integerDigits, decimalDigits)});
    }

    /** 同 limitDecimalInput */
    public static void setDecimalFilter(EditText editText, int integerDigits, int decimalDigits) {
        limitDecimalInput(editText, integerDigits, decimalDigits);
    }

    public static void setNumberInputFilter(EditText editText, int integerDigits, int decimalDigits) {
        limitDecimalInput(editText, integerDigits, decimalDigits);
    }

    private static InputFilter numberFilter(final int integerDigits, final int decimalDigits) {
        // With integerDigits 6 and decimalDigits 2 the pattern accepts "", "12", "12.", ".5" and
        // "123456.78" but rejects "1234567", "12.345" and "-1"; with decimalDigits 0 no point is
        // accepted, and a minus sign never is.
        final String pattern = decimalDigits > 0
                ? "\\d{0," + integerDigits + "}(\\.\\d{0," + decimalDigits + "})?"
                : "\\d{0," + integerDigits + "}";
        return (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) -> {
            // Builds the text as it would read after the edit: kept prefix, inserted characters,
            // kept suffix. Returning null accepts the edit; returning "" drops the inserted
            // characters, so a plain insertion that breaks the pattern leaves the old text as it
            // was.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            return result.matches(pattern) ? null : "";
        };
    }

    // endregion

    // region 数字

    public static double add(double a, double b) {
        // BigDecimal.valueOf works from each double's shortest decimal text, so 0.1 + 0.2 gives
        // 0.3 instead of 0.30000000000000004.
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    /** 四舍五入到金额小数位数 */
    public static double round(double value) {
        // valueOf uses the double's decimal text, so with two digits 2.675 rounds up to 2.68,
        // where its exact binary value would round down. A negative digit setting is treated as 0
        // digits.
        return BigDecimal.valueOf(value).setScale(Math.max(RootApplication.dbVersion, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /** 金额文字，保留全部小数位，如 "12.50" */
    public static String formatAmount(double amount) {
        return CommonUtil.formatDecimal(amount, false, false, RootApplication.dbVersion);
    }

    /** 金额文字，保留 digits 位小数 */
    public static String formatAmount(double amount, int digits) {
        // Unlike formatDecimal(double, int), trailing zeros are kept.
        return CommonUtil.formatDecimal(amount, false, false, digits);
    }

    public static String amountToString(double amount) {
        return formatAmount(amount);
    }

    /** 价格文字，去掉末尾的 0 */
    public static String formatPrice(double price) {
        // Same digit count as formatAmount(double), but trailing zeros are removed.
        return CommonUtil.formatDecimal(price, true, false, RootApplication.dbVersion);
    }

    /** 数量文字：最多 3 位小数，去掉末尾的 0，如 2、1.5 */
    public static String formatQuantity(double quantity) {
        // The three-digit limit is fixed and does not follow RootApplication.dbVersion.
        return CommonUtil.formatDecimal(quantity, true, false, 3);
    }

    /**
     * buildString and formatQty are further names for formatQuantity(double).
     */
    public static String buildString(double quantity) {
        return formatQuantity(quantity);
    }

    public static String formatQty(double quantity) {
        return formatQuantity(quantity);
    }

    /**
     * formatNumber overloads without a digits argument use the app digit count through
     * formatDecimal; those with digits pass it straight to CommonUtil.
     */
    public static String formatNumber(double number) {
        return formatDecimal(number, true, false);
    }

    public static String formatNumber(double number, boolean trimZeros, boolean grouping) {
        return formatDecimal(number, trimZeros, grouping);
    }

    public static String formatNumber(double number, boolean trimZeros, boolean grouping, int digits) {
        return CommonUtil.formatDecimal(number, trimZeros, grouping, digits);
    }

    public static String formatNumber(String number, boolean trimZeros, boolean grouping) {
        return formatDecimal(number, trimZeros, grouping);
    }

    public static String formatNumber(String number, boolean trimZeros, boolean grouping, int digits) {
        return CommonUtil.formatDecimal(toDouble(number), trimZeros, grouping, digits);
    }

    public static String formatNumber(Context context, double number, boolean trimZeros) {
        return formatDecimal(number, trimZeros, false);
    }

    public static String formatNumber(Context context, String number, boolean trimZeros) {
        return formatDecimal(number, trimZeros, false);
    }

    /**
     * 金额文字，按应用小数位数。context 不为 null 时前面加货币符号。
     */
    public static String formatAmount(Context context, double amount, boolean trimZeros, boolean grouping) {
        // The context only decides whether the symbol is added; its resources are not read.
        String text = CommonUtil.formatDecimal(amount, trimZeros, grouping, RootApplication.dbVersion);
        return context == null ? text : RootApplication.getCurrencySymbol() + text;
    }

    /** 同 formatAmount(null, amount, trimZeros, grouping)，不加货币符号 */
    public static String formatAmount(double amount, boolean trimZeros, boolean grouping) {
        return formatAmount(null, amount, trimZeros, grouping);
    }

    /** 金额按 digits 位小数 */
    public static String formatAmount(double amount, boolean trimZeros, boolean grouping, int digits) {
        return CommonUtil.formatDecimal(amount, trimZeros, grouping, digits);
    }

    public static String formatAmount(String amount, boolean trimZeros, boolean grouping, int digits) {
        return CommonUtil.formatDecimal(toDouble(amount), trimZeros, grouping, digits);
    }

    /** 金额文字（如条码里的金额）的显示，规则同 formatAmount(context, ...) */
    public static String formatAmountText(Context context, String amount, boolean trimZeros, boolean grouping) {
        return formatAmount(context, toDouble(amount), trimZeros, grouping);
    }

    /**
     * 数字文字，不加货币符号：isAmount 时按金额的小数位数，否则按数量（最多 3 位小数，去掉末尾的 0）
     */
    public static String formatAmount(Context context, String number, boolean isAmount) {
        // Besides the digit count, the branches differ in trimming: the amount branch passes
        // trimZeros false, the quantity branch true.
        return isAmount ? formatDecimal(number, false, false) : formatQuantity(toDouble(number));
    }

    /** 列表的适配器；列表加了表头或表尾时，取被包在里面的那个 */
    public static android.widget.BaseAdapter getBaseAdapter(android.widget.AdapterView<?> view) {
        // A list with header or footer views wraps its adapter in HeaderViewListAdapter, so the
        // inner adapter is unwrapped first. A null adapter returns null; an adapter that is not a
        // BaseAdapter makes the cast throw ClassCastException.
        android.widget.Adapter adapter = view.getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (android.widget.BaseAdapter) adapter;
    }

    /** 同 formatDecimal(number, digits) */
    public static String formatNumber(double number, int digits) {
        return formatDecimal(number, digits);
    }

    /** 整数文字，解析不了时为 defaultValue */
    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            // Integer.parseInt is strict: " 12 " gives 12 after trim, but "1.5" or "1,000" give
            // defaultValue. Null text fails at trim and is caught as a NullPointerException.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /** 同 parseNumber */
    public static double parsePrice(CharSequence text) {
        return parseNumber(text);
    }

    /** 还没有编码（0 或负数） */
    public static boolean isEmptyCode(int code) {
        return code <= 0;
    }

    /** 最多 digits 位小数，去掉末尾的 0 */
    public static String formatNumber(Object number, boolean trimZeros, boolean grouping, int digits) {
        return formatNumber(String.valueOf(number), trimZeros, grouping, digits);
    }

    /**
     * 查询参数用逗号连接
     */
    public static String joinParams(String[] params) {
        // String.join writes a null element as "null"; an empty array gives an empty string.
        return String.join(",", params);
    }

    /** 同 StringUtil#formatDate */
    public static String formatDateTime(boolean dateOnly, java.util.Date date) {
        return StringUtil.formatDate(dateOnly, date);
    }

    public static boolean contains(String text, String[] texts) {
        // Compares with equals, so a null text matches a null element; a null array gives false.
        return texts != null && java.util.Arrays.asList(texts).contains(text);
    }

    public static void log(Object msg) {
        // Null becomes the text "null" before it is logged.
        log(String.valueOf(msg));
    }

    /** 数量文字，grouping 时整数部分每三位加逗号 */
    public static String formatQuantity(Context context, String quantity, boolean grouping) {
        // Trims trailing zeros and uses the app digit count through formatNumber, not the
        // three-digit limit of formatQuantity(double).
        return formatNumber(quantity, true, grouping);
    }

    /** 报表中的单数旁显示优惠金额 */
    public static boolean isShowDiscount() {
        return com.ixsalia.db.LQKConfiguration.getInstance().isReportDiscountShown();
    }

    public static String formatDecimal(double number, int digits) {
        // Trailing zeros are trimmed and no grouping is added.
        return CommonUtil.formatDecimal(number, true, false, digits);
    }

    /** 解析数字文字（可带千分位和货币符号），解析不了时为 0 */
    public static double parseNumber(CharSequence text) {
        // CharSequence input is turned into a String so both overloads share parseAmount's comma
        // and currency-symbol stripping.
        return text == null ? 0 : parseAmount(text.toString());
    }

    public static double parseNumber(String text) {
        return parseAmount(text);
    }

    public static long toLong(String text) {
        return ParseUtil.parseLong(text);
    }

    /** 两个金额文字比较大小：a 小于、等于、大于 b 时为负数、0、正数 */
    public static int compareAmount(String a, String b) {
        // Both sides go through parseAmount, so "1,000" and "1000" compare equal.
        return Double.compare(parseAmount(a), parseAmount(b));
    }

    /** 文字是数字 0（如 "0"、"00"、"0.0"），同 isZeroNumber(text, true) */
    public static boolean isZero(String text) {
        return isZeroNumber(text, true);
    }

    public static boolean isNegative(String number) {
        // "-0" parses to negative zero, which is not less than 0, so it does not count as
        // negative.
        return parseAmount(number) < 0;
    }

    /**
     * 文字是数字 0（如 "0"、"00"、"0.0"）。
     *
     * @param trim 先去掉首尾空白
     */
    public static boolean isZeroNumber(String text, boolean trim) {
        if (text == null) {
            return false;
        }
        String value = trim ? text.trim() : text;
        // The pattern allows only digits with one optional point, so "0." counts as zero, while
        // "-0", "+0" and "" fail to match and give false; the match also means Double.parseDouble
        // cannot throw here. With trim false, surrounding spaces give false.
        return value.matches("\\d+(\\.\\d*)?") && CommonUtil.isZero(Double.parseDouble(value));
    }

    /** 全部是数字（至少一位） */
    public static boolean isNumeric(String text) {
        // Here \d matches only ASCII 0 to 9, so signs, points, spaces and the empty string all
        // give false.
        return text != null && text.matches("\\d+");
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /** 金额文字取相反数：有负号时去掉，没有时加在最前面 */
    public static String negateAmountString(String amount) {
        // Removes only the first minus sign wherever it sits: "¥-5" becomes "¥5", "5" becomes
        // "-5", and "¥5" becomes "-¥5". Null and empty text come back unchanged.
        if (TextUtils.isEmpty(amount)) {
            return amount;
        }
        String trimmed = amount.trim();
        int minus = trimmed.indexOf('-');
        if (minus >= 0) {
            return trimmed.substring(0, minus) + trimmed.substring(minus + 1);
        }
        return "-" + trimmed;
    }

    // endregion

    // region 文字

    /** HTML 格式的文字转成带样式的文字 */
    public static CharSequence toDisplayText(String html) {
        // Null returns an empty string rather than styled text.
        return html == null ? "" : Html.fromHtml(html);
    }

    public static String concat(Object... parts) {
        // Each part is appended in its String.valueOf form, so a null part adds "null".
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static boolean contains(View view, View[] views) {
        if (views != null) {
            // Compares by identity, not equals; a null array gives false.
            for (View item : views) {
                if (item == view) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 列表写成 JSON 数组文字 */
    public static String toJson(List<? extends Map<String, String>> rows) {
        JSONArray array = new JSONArray();
        if (rows != null) {
            for (Map<String, String> row : rows) {
                // A null row becomes an empty JSON object, and a null list gives "[]".
                array.put(new JSONObject(row == null ? new HashMap<String, String>() : row));
            }
        }
        return array.toString();
    }

    /** 今天的日期，如 "20240101" */
    public static String getToday() {
        // Locale.US keeps the digits ASCII whatever the device language; the date follows the
        // device's default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    // endregion

    // region 单号与店铺

    /** 单号：prefix-店铺id-精确到毫秒的时间 */
    public static String createOrderNo(String prefix, Date date) {
        return CommonUtil.createOrderNo(prefix, date);
    }

    /** 销售单 "XS"、退货单 "XSTH" 的单号 */
    public static String createOrderNo(boolean isSaleOrder, Date date) {
        return CommonUtil.createOrderNo(isSaleOrder, date);
    }

    /**
     * Same call as createOrderNo(boolean, Date).
     */
    public static String generateOrderNo(boolean isSaleOrder, Date date) {
        return CommonUtil.createOrderNo(isSaleOrder, date);
    }

    /** 当前店铺 id */
    public static String getStoreId() {
        return RootApplication.getDbHelper().getShopId();
    }

    /** 店铺 id 可用：是数字且不是未登录时的 "-1" */
    public static boolean isStoreIdValid(String storeId) {
        // Only ASCII digits pass, so "-1" fails through isNumeric; only "0" itself is excluded, so
        // "00" passes.
        return isNumeric(storeId) && !"0".equals(storeId);
    }

    /** 写进单号的店铺 id：左边补 0 到至少 6 位，没有店铺时为 "000000" */
    public static String formatShopId(String shopId) {
        // Null or non-numeric input becomes "0", and the loop adds one zero for each missing
        // digit: "123" becomes "000123", while ids of six or more digits come back unchanged.
        String id = isNumeric(shopId) ? shopId : "0";
        StringBuilder sb = new StringBuilder();
        for (int i = id.length(); i < 6; i++) {
            sb.append('0');
        }
        return sb.append(id).toString();
    }

    /**
     * 新建商品默认放入的分类：店铺有默认分类（id 500000）时为它的 id，否则为空。
     */
    public static String getDefaultProductTypeId() {
        SQLiteDatabase database = BaseModel.database;
        if (database == null) {
            return "";
        }
        // Matches only a product-type row with the default id in the current shop; a NULL
        // sIsActive counts as active and only 'N' excludes it. An empty result means the database
        // is not open or no such row exists.
        try (Cursor cursor = database.rawQuery("SELECT _id FROM T_STRING WHERE nShopID = ? AND nFieldType = ? AND _id = ?"
                        + " AND (sIsActive IS NULL OR sIsActive <> 'N')",
                new String[]{getStoreId(), String.valueOf(ProductTypeDao.FIELD_TYPE_PRODUCT_TYPE),
                        String.valueOf(ProductTypeDao.DEFAULT_TYPE_ID)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    public static String getDefaultTypeId() {
        return getDefaultProductTypeId();
    }

    public static boolean hasDefaultProductType(String typeId) {
        // Pairs with getDefaultProductTypeId, whose empty result means there is no default type.
        return !TextUtils.isEmpty(typeId);
    }

    /**
     * 插着的 U 盘（可移除的存储）的根目录
     *
     * @param mountedOnly 只列出已挂载（可读写）的
     */
    public static java.util.ArrayList<String> getUdiskPaths(Context context, boolean mountedOnly) {
        // StorageVolume.getDirectory needs Android 11 (API 30). Volumes with no directory are
        // skipped; with mountedOnly false, removable volumes in any state are listed as long as
        // they report a directory.
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        android.os.storage.StorageManager manager = context.getSystemService(android.os.storage.StorageManager.class);
        for (android.os.storage.StorageVolume volume : manager.getStorageVolumes()) {
            if (volume.isRemovable() && volume.getDirectory() != null
                    && (!mountedOnly || android.os.Environment.MEDIA_MOUNTED.equals(volume.getState()))) {
                paths.add(volume.getDirectory().getPath());
            }
        }
        return paths;
    }

    /** 当前员工对商品的新增、编辑、删除权限（权限码 90009、90010、90011） */
    public static ProductPermissionEntity getProductPermission() {
        // The checker is released in finally, so it is freed even when reading the flags or
        // building the entity throws.
        PermissionChecker checker = new PermissionChecker(RootApplication.getInstance());
        try {
            Boolean[] flags = checker.getPermissionFlags();
            return new ProductPermissionEntity(flags[9], flags[10], flags[11]);
        } finally {
            checker.release();
        }
    }

    // endregion

    // region 设备与功能

    public static boolean isNfcSupported() {
        // A null default adapter means the device has no NFC hardware; an adapter that is switched
        // off still counts as supported.
        return NfcAdapter.getDefaultAdapter(RootApplication.getInstance()) != null;
    }

    /** 钱箱已打开：提示并记一条操作日志 */
    public static void notifyCashBoxOpened() {
        // The toast comes before tracking, so a JSON failure only loses the track entry, and that
        // failure is logged through DebugUtil.
        show(R.string.ui_cash_box_opened);
        try {
            JSONObject param = new JSONObject();
            param.put("time", System.currentTimeMillis());
            TrackManager.INSTANCE.track("OpenCashBox", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
        }
    }

    /**
     * 快速收款的功能提示每台设备只显示一次：第一次调用返回 true 并记下，之后都返回 false。
     */
    public static boolean shouldShowRapidHint() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later call in the same process already sees true.
        SharedPreferences preferences = RootApplication.getInstance().getSharedPreferences(HINT_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(KEY_RAPID_HINT_SHOWN, false)) {
            return false;
        }
        preferences.edit().putBoolean(KEY_RAPID_HINT_SHOWN, true).apply();
        return true;
    }

    /** 还没有开通在线收款（没有收款方式可用）时显示“体验扫码收款”入口 */
    public static boolean isExperienceEnabled() {
        // isExperienceEnabled and needsMobilePaySetup return the same value, both negating
        // isOnlinePayOpened.
        return !RootApplication.getDbHelper().isOnlinePayOpened();
    }

    /** 收款前需要先开通移动支付账户 */
    public static boolean needsMobilePaySetup() {
        return !RootApplication.getDbHelper().isOnlinePayOpened();
    }

    /** 特殊支付方式需要每次重新开启：已开启时用过一次后关闭 */
    public static boolean isSpecialPayRestricted() {
        return RootApplication.getPreferences().isSpecialPayEnabled();
    }

    /**
     * 把本机库存上传到云端，改为联网库存模式。服务器返回 {"result": true} 时成功。在后台线程调用。
     */
    public static boolean upgradeNetworkMode() {
        // Rows are read for the current shop, with a NULL stock taken as 0; a row whose JSON fails
        // to build is logged and skipped. If the database is not open, an empty stock array is
        // still sent.
        JSONArray stock = new JSONArray();
        SQLiteDatabase database = BaseModel.database;
        if (database != null) {
            try (Cursor cursor = database.rawQuery("SELECT _id, ifnull(nStockQty, 0) FROM T_PRODUCT WHERE nShopID = ?",
                    new String[]{getStoreId()})) {
                while (cursor.moveToNext()) {
                    try {
                        JSONObject item = new JSONObject();
                        item.put("product_id", cursor.getLong(0));
                        item.put("stock_qty", cursor.getDouble(1));
                        stock.put(item);
                    } catch (JSONException e) {
                        DebugUtil.logException(e);
                    }
                }
            }
        }
        // The stock list travels as a single JSON text value under "stock".
        Map<String, Object> params = new HashMap<>();
        params.put("network_mode", 1);
        params.put("stock", stock.toString());
        NetworkRequester requester = new NetworkRequester();
        return requester.send(requester.buildParams(params), ApiUrls.getStockUpgradeUrl(), 1).isSuccess();
    }

    // endregion

    /**
     * 能连上云端（接口服务器有应答），在后台线程调用
     */
    public static boolean checkServerConnection() {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL(com.ixsalia.pos.config.server.AppPaths.INSTANCE.getBaseUrl()).openConnection();
            // Connecting and reading each wait at most 5 seconds, so an unresponsive server can
            // hold the caller for about 10 seconds.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                // Any HTTP status counts as reachable, including 404 or 500; getResponseCode gives
                // -1 when the reply is not valid HTTP, which yields false. A malformed URL or a
                // network failure is an IOException and also yields false.
                return connection.getResponseCode() > 0;
            } finally {
                // disconnect runs in finally, so the connection is released whether or not a code
                // was read.
                connection.disconnect();
            }
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * 改成本价方式时云端可以重算库存成本（能连上云端），在后台线程调用
     */
    public static boolean isStockInventoryAvailable() {
        // Only connectivity is checked; nothing about inventory or costs is queried.
        return checkServerConnection();
    }
}
