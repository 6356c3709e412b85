package com.ixsalia.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 把若干段文字按格式拼成 HTML，每段用各自的颜色显示。
 */
public class HtmlFormatter {

    private HtmlFormatter() {
    }

    /**
     * 颜色。toString() 是 HTML 可用的 "#RRGGBB"。
     */
    public static final class ColorSpanSpec {
        private final int color;

        private ColorSpanSpec(int color) {
            this.color = color;
        }

        public static ColorSpanSpec of(int color) {
            return new ColorSpanSpec(color);
        }

        /** 同 of */
        public static ColorSpanSpec ofColor(int color) {
            return of(color);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
        }
    }

    /**
     * @param format 含 %s 的 HTML 格式，如 "%s:%s&lt;br&gt;%s"
     * @param texts  依次填入 %s 的文字，会做 HTML 转义
     * @param colors 与 texts 按下标一一对应的颜色；缺少或为 null 时该段不设颜色
     */
    public static Spanned format(String format, String[] texts, ColorSpanSpec[] colors) {
        Object[] parts = new Object[texts.length];
        for (int i = 0; i < texts.length; i++) {
            String escaped = TextUtils.htmlEncode(texts[i] == null ? "" : texts[i]);
            ColorSpanSpec color = colors != null && i < colors.length ? colors[i] : null;
            parts[i] = color == null ? escaped : "<font color=\"" + color + "\">" + escaped + "</font>";
        }
        return Html.fromHtml(String.format(format, parts));
    }
}
