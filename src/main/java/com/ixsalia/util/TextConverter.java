package com.ixsalia.util;

/**
 * 条码库中商品名称的规范化：全角字母、数字、符号和全角空格转成半角，连续空白合成一个空格，去掉首尾空白。
 * 例如 "ＡＢＣ　１２３  牛奶" -> "ABC 123 牛奶"。
 */
public class TextConverter {

    public String convert(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u3000') {
                c = ' ';
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                c = (char) (c - 0xFEE0);
            }
            sb.append(c);
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
}
