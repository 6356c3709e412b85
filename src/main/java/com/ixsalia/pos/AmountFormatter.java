/*
 * Formats money amounts for the cashier screens and reports whether a camera is available for
 * scanning. Number formatting goes through CommonUtil with the app's dbVersion. The String
 * overload parses the text first and falls back to the raw text. The four scan checks all reduce
 * to one package manager feature query on the application instance.
 */
package com.ixsalia.pos;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.CommonUtil;

/**
 * 收银界面的金额显示和摄像头扫码开关
 * <p>
 * 金额按应用的小数位数显示, 不加千分位; 摄像头扫码只在设备有摄像头时提供
 * (扫到的条码由 BarcodeScannerActivity 存入偏好设置, 回到页面时取出)。
 */
public class AmountFormatter {

    private AmountFormatter() {
    }

    /**
     * 金额, 例如 12.5 显示为 "12.50"
     */
    public static String format(double amount) {
        return CommonUtil.formatDecimal(amount, false, false, RootApplication.dbVersion);
    }

    /**
     * 数据库里保存的金额文字, 空值显示为空, 解析不了的原样显示
     */
    public static String format(String amount) {
        // Null and empty text both return an empty string without parsing.
        if (TextUtils.isEmpty(amount)) {
            return "";
        }
        try {
            // Surrounding spaces are trimmed before parsing, so " 12.5 " formats like 12.5. Text
            // such as "abc" comes back unchanged.
            return format(Double.parseDouble(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * 设备有摄像头, 可以用摄像头扫码
     */
    public static boolean isCameraScanSupported() {
        Context context = RootApplication.getInstance();
        // If the application instance is not yet available, scanning is reported as unsupported.
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** 同 {@link #isCameraScanSupported()} */
    public static boolean isScanAvailable() {
        return isCameraScanSupported();
    }

    /** 同 {@link #isCameraScanSupported()} */
    public static boolean isScanEnabled() {
        return isCameraScanSupported();
    }

    /** 同 {@link #isCameraScanSupported()} */
    public static boolean isEnabled() {
        return isCameraScanSupported();
    }
}
