package com.ixsalia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

    /**
     * 有网络且已连上
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 与 isNetworkConnected 相同
     */
    public static boolean isConnected(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * 有可用的网络 (可能正在连接)
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    /**
     * 写法是 IPv4 地址：四段 1 到 3 位数字，用点隔开
     */
    public static boolean isIpFormatValid(String ip) {
        return ip != null && ip.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /**
     * 合法的 IPv4 地址：写法正确且每段在 0 到 255 之间
     */
    public static boolean isValidIp(String ip) {
        if (!isIpFormatValid(ip)) {
            return false;
        }
        for (String part : ip.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * 能否使用网络传输服务（下载交易、常规数据和商品图片）：需要连上网络
     */
    public static boolean isNetworkServiceEnabled(Context context) {
        return isNetworkConnected(context);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
