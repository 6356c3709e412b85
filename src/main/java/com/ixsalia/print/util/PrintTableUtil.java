/*
 * Lays out receipt text by printer cell width: characters below 0x80 and halfwidth katakana take
 * one cell, everything else takes two. addRow wraps each cell with wrap, pads every wrapped line
 * with pad, and joins the columns into left-aligned lines on the builder. The class also holds a
 * main-thread handler. runOnMainThread runs a task inline when already on the main thread, while
 * runOnUiThread, postOnMainThread and post always queue it.
 */
package com.ixsalia.print.util;

import android.os.Handler;
import android.os.Looper;

import com.ixsalia.print.model.PrintContent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * 打印排版工具：按打印机的字符宽度（中文占两格）把文字排成列，并提供切回主线程的方法。
 */
public final class PrintTableUtil {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private PrintTableUtil() {
    }

    /**
     * 在主线程执行；已在主线程时直接执行。
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    /**
     * 总是投递到主线程的消息队列，在当前消息处理完之后执行。
     */
    public static void runOnUiThread(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    /**
     * 投递到主线程的消息队列，同 runOnUiThread。
     */
    public static void postOnMainThread(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    /**
     * 按指定编码取字节；编码不被支持时退回平台默认编码。
     */
    public static byte[] getBytes(String text, String encoding) {
        if (text == null) {
            return new byte[0];
        }
        // Falls back instead of failing, so a bad encoding name still yields bytes, just in
        // another charset.
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes(Charset.defaultCharset());
        }
    }

    /**
     * 打印宽度：ASCII 和半角字符占 1 格，中文等全角字符占 2 格。
     */
    public static int getTextLength(String text) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += charWidth(text.charAt(i));
        }
        return length;
    }

    /**
     * 同 getTextLength：打印时占的格数。
     */
    public static int measureWidth(String text) {
        return getTextLength(text);
    }

    private static int charWidth(char c) {
        // 0x20-0x7E 为 ASCII 可见字符，0xFF61-0xFF9F 为半角片假名
        if (c < 0x80 || (c >= 0xFF61 && c <= 0xFF9F)) {
            return 1;
        }
        return 2;
    }

    /**
     * 把一行表格写进打印内容。每列按 widths 的格数对齐（0 左，1 中，2 右），
     * 放不下的文字在本列内换行。style 的 1 位为倍高，2 位为倍宽（3 为倍高倍宽）。
     */
    public static void addRow(PrintContent.PrintContentBuilder builder, int[] widths, int[] aligns, String[] cells, int style) {
        // 倍宽时每个字占两倍格数，列宽按一半计算
        int scale = (style & 2) != 0 ? 2 : 1;
        // The first pass wraps every cell and finds the tallest one, which sets how many printed
        // lines the row takes.
        String[][] wrapped = new String[cells.length][];
        int lines = 1;
        for (int i = 0; i < cells.length; i++) {
            // Integer division floored at 1; example: widths {16, 8} with style 3 become {8, 4}.
            int width = Math.max(1, widths[i] / scale);
            wrapped[i] = wrap(cells[i] == null ? "" : cells[i], width);
            lines = Math.max(lines, wrapped[i].length);
        }
        for (int line = 0; line < lines; line++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cells.length; i++) {
                int width = Math.max(1, widths[i] / scale);
                // Cells that run out of lines contribute blank padding, so later columns stay
                // aligned.
                String text = line < wrapped[i].length ? wrapped[i][line] : "";
                // Missing align entries default to left, but widths must have at least as many
                // entries as cells.
                int align = i < aligns.length ? aligns[i] : PrintContent.ALIGN_LEFT;
                sb.append(pad(text, width, align));
            }
            // Trailing padding is trimmed so a short last column sends no spaces, and the line
            // goes in left-aligned because alignment is already built into the text.
            builder.addText(trimRight(sb.toString()), style, PrintContent.ALIGN_LEFT);
        }
    }

    /**
     * 把文字补空格到指定格数。
     */
    public static String pad(String text, int width, int align) {
        int space = width - getTextLength(text);
        // Text at or over the width comes back unchanged and is not truncated.
        if (space <= 0) {
            return text;
        }
        switch (align) {
            case PrintContent.ALIGN_CENTER:
                // Odd space puts the extra cell on the right: "12" in 5 cells gets 1 space before
                // and 2 after.
                return spaces(space / 2) + text + spaces(space - space / 2);
            case PrintContent.ALIGN_RIGHT:
                return spaces(space) + text;
            default:
                return text + spaces(space);
        }
    }

    /**
     * 按格数断行，中文不会被拆开。
     */
    public static String[] wrap(String text, int width) {
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int w = charWidth(c);
            // A break happens only when the line already holds something, so each line gets at
            // least one character even if that character is wider than width; "可口可乐" at width 4
            // becomes "可口" and "可乐".
            if (used + w > width && current.length() > 0) {
                lines.add(current.toString());
                current.setLength(0);
                used = 0;
            }
            current.append(c);
            used += w;
        }
        if (current.length() > 0 || lines.isEmpty()) {
            lines.add(current.toString());
        }
        return lines.toArray(new String[0]);
    }

    /**
     * 由若干个相同字符组成的分隔线。
     */
    public static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static String spaces(int count) {
        return repeat(' ', count);
    }

    private static String trimRight(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.substring(0, end);
    }
}
