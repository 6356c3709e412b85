/*
 * Static-only utility: write builds one timestamped, HTML-escaped paragraph line and appends it to
 * every file named by HttpLogUtil's log paths under the app's httplog directory. The method is
 * synchronized, so lines from parallel calls in this process are not interleaved within a file.
 */
package com.ixsalia.log.http;

import android.text.Html;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.network.util.HttpLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把接口请求日志追加到 HTML 日志文件：应用文件目录 httplog/ 下，HttpLogUtil.logPaths 中的每个路径一份，
 * 每条一行，带时间。
 */
public class HttpLogWriter {
    private static final String DIR = "httplog";

    private HttpLogWriter() {
    }

    public static synchronized void write(String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Escaping keeps characters such as < in the message from breaking the HTML file.
        String line = "<p>" + time + " " + Html.escapeHtml(message) + "</p>\n";
        File root = new File(RootApplication.getInstance().getFilesDir(), DIR);
        for (String path : HttpLogUtil.Companion.getLogPaths()) {
            File file = new File(root, path);
            File parent = file.getParentFile();
            // If the folder cannot be created, that path is skipped and the remaining paths are
            // still written.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                continue;
            }
            // Opened in append mode; an IOException on one file is printed and the loop goes on to
            // the next path.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                writer.write(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
