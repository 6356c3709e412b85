/*
 * Builds TSPL label commands as CRLF-terminated strings, plus the BITMAP command, which is
 * returned as bytes because its pixel data is binary. A label is formed by concatenating begin,
 * size, gap, direction, reset, the content commands and print in the order the caller chooses. The
 * class only formats commands and does no I/O.
 */
package com.ixsalia.print.model.tspl;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;

/**
 * TSPL 标签打印指令。除位图外都返回以 CRLF 结尾的指令文本，由调用方按打印机编码取字节。
 * 坐标单位为点（203 dpi 下 8 点 = 1 mm）。
 */
public final class TsplCommands {

    private TsplCommands() {
    }

    /**
     * 一张标签的开头：空行结束打印机缓冲里可能残留的半条指令。
     */
    public static String begin() {
        return "\r\n";
    }

    /**
     * 标签尺寸，单位 mm。
     */
    public static String size(int width, int height) {
        return "SIZE " + width + " mm," + height + " mm\r\n";
    }

    /**
     * 间隙纸的间隙高度 m 与偏移 n，单位 mm；0,0 表示连续纸。
     */
    public static String gap(int m, int n) {
        return "GAP " + m + " mm," + n + " mm\r\n";
    }

    /**
     * 打印方向：0 正向，1 旋转 180 度。
     */
    public static String direction(int direction) {
        return "DIRECTION " + direction + "\r\n";
    }

    /**
     * 清空打印机的图像缓冲。
     */
    public static String reset() {
        return "CLS\r\n";
    }

    /**
     * 打印浓度 0-15。
     */
    public static String density(int density) {
        return "DENSITY " + density + "\r\n";
    }

    /**
     * 打印 m 组标签，每组 n 份。
     */
    public static String print(int m, int n) {
        // For example, print(1, 3) yields PRINT 1,3, which prints the current image three times.
        return "PRINT " + m + "," + n + "\r\n";
    }

    /**
     * 文字。font 为打印机字体名（如 "TSS24.BF2"），xM、yM 为横向、纵向放大倍数。
     */
    public static String text(int x, int y, String font, int rotation, int xM, int yM, String content) {
        // Only content is escaped. For example, text(10, 20, "TSS24.BF2", 0, 1, 1, "A\"B") gives
        // TEXT 10,20,"TSS24.BF2",0,1,1,"A\["]B" followed by CRLF.
        return "TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xM + "," + yM + ",\""
                + escape(content) + "\"\r\n";
    }

    /**
     * 一维条码。type 为条码类型（如 "128"），readable 为 1 时在条码下方打印可读文字，
     * narrow、wide 为窄条、宽条的点数。
     */
    public static String barcode(int x, int y, String type, int height, int readable, int rotation,
                                 int narrow, int wide, String content) {
        return "BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + readable + ","
                + rotation + "," + narrow + "," + wide + ",\"" + escape(content) + "\"\r\n";
    }

    /**
     * BITMAP 指令及其点阵数据。每行按 8 点一字节，位为 0 的点打印（黑），为 1 的点不打印；
     * 灰度低于 128 的像素视为黑。
     */
    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        // The header ends with a comma and the raw bit rows follow directly; nothing here
        // terminates the data with CRLF.
        byte[] header = ("BITMAP " + x + "," + y + "," + widthBytes + "," + height + "," + mode + ",")
                .getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[widthBytes * height];
        // 先全部置 1（白），再清掉黑点对应的位
        java.util.Arrays.fill(data, (byte) 0xFF);
        int[] row = new int[width];
        for (int j = 0; j < height; j++) {
            bitmap.getPixels(row, 0, width, 0, j, width, 1);
            for (int i = 0; i < width; i++) {
                if (isDark(row[i])) {
                    // Clears bit (0x80 >> i % 8) in byte i / 8 of the row. For example, pixel 10
                    // clears 0x20 in the row's second byte.
                    data[j * widthBytes + i / 8] &= (byte) ~(0x80 >> (i % 8));
                }
            }
        }
        byte[] result = new byte[header.length + data.length];
        System.arraycopy(header, 0, result, 0, header.length);
        System.arraycopy(data, 0, result, header.length, data.length);
        return result;
    }

    /**
     * Uses the same threshold as the ESC/POS raster: at least half opaque and luma below 128.
     * Transparent pixels count as white.
     */
    static boolean isDark(int pixel) {
        if (Color.alpha(pixel) < 128) {
            return false;
        }
        int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return gray < 128;
    }

    /**
     * TSPL 字符串里的双引号写作 \["]。
     */
    private static String escape(String content) {
        // Null content becomes an empty string, so text and barcode do not emit the word null.
        return content == null ? "" : content.replace("\"", "\\[\"]");
    }
}
