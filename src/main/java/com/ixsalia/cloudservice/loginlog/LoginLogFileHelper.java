/*
 * Turns a list of login log entries into a UTF-8 text file for upload. The file starts with a
 * header of account, device and app version, then a blank line, then one tab-separated line per
 * entry in list order. The class keeps no state and cannot be instantiated.
 */
package com.ixsalia.cloudservice.loginlog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.ixsalia.db.loginlog.LoginLogEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 把登录日志写成上传用的文本文件
 */
public final class LoginLogFileHelper {
    private LoginLogFileHelper() {
    }

    /**
     * 在 dir 中写一个日志文件：开头是账号、设备和版本，之后每条记录一行
     */
    public static File writeLogFile(Context context, File dir, String account, List<LoginLogEntry> rows) throws IOException {
        // Missing parent directories are created too. If the directory can be neither found nor
        // created, the IOException stops the write before any file is opened.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String fileTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // For account "a.b@c" at 14:05:09 the name ends "login_log_a_b_c_<yyyyMMdd>_140509.log".
        // The same account in the same second gives the same name, and FileOutputStream truncates
        // that file.
        File file = new File(dir, "login_log_" + sanitizeForFileName(account) + "_" + fileTime + ".log");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write("account: " + (TextUtils.isEmpty(account) ? "--" : account) + "\n");
            writer.write("device: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")\n");
            writer.write("app: " + getVersionName(context) + "\n");
            writer.write("\n");
            for (LoginLogEntry row : rows) {
                // Columns are time with milliseconds, elapsed, event, stage, status and content.
                // Try-with-resources closes the writer even if a write fails.
                writer.write(timeFormat.format(new Date(row.getTimestamp())) + "\t"
                        + row.getElapsed() + "\t"
                        + row.getEvent() + "\t"
                        + row.getStage() + "\t"
                        + row.getStatus() + "\t"
                        + row.getContent() + "\n");
            }
        }
        return file;
    }

    /**
     * 只保留字母、数字、下划线和连字符，其它字符换成下划线；空值为 "unknown"
     */
    public static String sanitizeForFileName(String text) {
        // Null and empty both give "unknown". Each non-ASCII character, such as a Chinese
        // character, becomes one underscore.
        if (TextUtils.isEmpty(text)) {
            return "unknown";
        }
        return text.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "--";
        }
    }
}
