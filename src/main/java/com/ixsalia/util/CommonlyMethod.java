/*
 * Turns numbers into text for labels and receipts. Most methods call CommonUtil.formatDecimal and
 * pass RootApplication.dbVersion as the digit count, while weights always use 3. The price and
 * weight methods use the Context argument only as a switch: when it is non-null they add the
 * currency symbol or "kg", and it is never read. Parsing, input filters, permissions, keyboard,
 * toasts and logging are forwarded to ToastUtil and AppLogger.
 */
package com.ixsalia.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.StringRes;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.util.log.AppLogger;

/**
 * 标签、小票上的数字格式化。
 */
public class CommonlyMethod {

    private CommonlyMethod() {
    }

    /**
     * 金额，按应用小数位数。
     *
     * @param trimZeros 去掉小数末尾的 0
     * @param grouping  加千分位逗号
     */
    public static String formatMoney(double amount, boolean trimZeros, boolean grouping) {
        // RootApplication.dbVersion is passed in the position of the digit count, so changing it
        // changes the decimals of every amount and price formatted here.
        return CommonUtil.formatDecimal(amount, trimZeros, grouping, RootApplication.dbVersion);
    }

    /**
     * 价格，按应用小数位数。context 不为 null 时前面加货币符号。
     */
    public static String formatPrice(Context context, double price, boolean trimZeros, boolean grouping) {
        String text = CommonUtil.formatDecimal(price, trimZeros, grouping, RootApplication.dbVersion);
        // The symbol comes from RootApplication and is put directly in front of the number with no
        // space; nothing is taken from context.
        return context == null ? text : RootApplication.getCurrencySymbol() + text;
    }

    /** 固定 digits 位小数，如重量 1.500 */
    public static String formatDouble(double value, int digits) {
        // Trimming and grouping are both off, so the result always keeps exactly the digits
        // requested.
        return CommonUtil.formatDecimal(value, false, false, digits);
    }

    /** 价格，按应用小数位数，去掉末尾的 0，不带货币符号 */
    public static String formatPrice(double price) {
        // Passes a null context so that no currency symbol is added, and asks for trimming without
        // grouping.
        return formatPrice(null, price, true, false);
    }

    /** 金额，按应用小数位数 */
    public static String formatAmount(double amount, boolean trimZeros, boolean grouping) {
        // Gives the same result as formatMoney with the same arguments.
        return formatMoney(amount, trimZeros, grouping);
    }

    /**
     * 重量文字（公斤，3 位小数）。context 不为 null 时后面加单位 “kg”。
     */
    public static String formatWeight(Context context, String weight, boolean trimZeros, boolean grouping) {
        // The 3 decimal places are fixed and do not follow dbVersion. The unit is added with no
        // space, for example "1.500kg".
        String text = CommonUtil.formatDecimal(ParseUtil.parseDouble(weight), trimZeros, grouping, 3);
        return context == null ? text : text + "kg";
    }

    /** 金额文字按应用小数位数四舍五入后的文字，如两位小数时 "0.125" -> "0.13" */
    public static String formatRounded(String amount) {
        // Trimming and grouping are both false, so only rounding to the app's digit count is
        // applied.
        return CommonUtil.formatDecimal(ParseUtil.parseDouble(amount), false, false, RootApplication.dbVersion);
    }

    /** 解析金额文字（可带千分位和货币符号），解析不了时为 0 */
    public static double parseAmount(String text) {
        return ToastUtil.parseAmount(text);
    }

    /** 金额输入框：整数部分最多 integerDigits 位，小数最多 decimalDigits 位 */
    public static void setDecimalFilter(EditText editText, int integerDigits, int decimalDigits) {
        ToastUtil.limitDecimalInput(editText, integerDigits, decimalDigits);
    }

    public static ProductPermissionEntity getProductPermissions() {
        return ToastUtil.getProductPermission();
    }

    public static void hideKeyboard(Activity activity, View view) {
        ToastUtil.hideKeyboard(activity, view);
    }

    public static void showToast(@StringRes int textId) {
        ToastUtil.show(textId);
    }

    public static void showToast(CharSequence text) {
        ToastUtil.showToast(text);
    }

    public static void log(String msg) {
        AppLogger.log(msg);
    }
}
