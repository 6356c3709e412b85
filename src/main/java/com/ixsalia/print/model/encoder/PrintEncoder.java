/*
 * Turns a PrintContent into ESC/POS bytes. toBytes prefixes an init sequence unless the content is
 * raw-only, then appends encode for each item in order. Text items set alignment, size and bold,
 * print one GB18030 line and then reset those styles. Images become a GS v 0 raster scaled to fit
 * the printer's paper width.
 */
package com.ixsalia.print.model.encoder;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.util.ByteArrayBuffer;
import com.ixsalia.print.util.PrintTableUtil;

/**
 * 把打印内容编成 ESC/POS 指令，中文按 GB18030 编码。指令项原样写入。
 */
public class PrintEncoder {
    public static final String ENCODING = "GB18030";

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte FS = 0x1C;

    /**
     * 一份内容（一联）的完整指令：初始化、逐项内容；切纸由内容里的切纸项决定。
     */
    public byte[] toBytes(PrintContent content, PrinterInfo printer) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(4 * 1024);
        // Raw-only content is sent with no init, so its own commands control the printer state.
        if (!content.isRawOnly()) {
            // ESC @ 初始化，FS & 进入汉字模式
            buffer.append(new byte[]{ESC, '@', FS, '&'});
        }
        for (PrintContent.Item item : content.getItems()) {
            buffer.append(encode(item, printer));
        }
        return buffer.toByteArray();
    }

    public byte[] encode(PrintContent.Item item, PrinterInfo printer) {
        switch (item.getType()) {
            case PrintContent.ITEM_RAW:
                // Returned as is, with no checking or escaping.
                return item.getData();
            case PrintContent.ITEM_TEXT:
                return encodeText(item);
            case PrintContent.ITEM_IMAGE:
                return encodeImage(item, printer);
            case PrintContent.ITEM_FEED:
                // ESC d takes a single byte, so the line count is clamped to 0..255. For example,
                // 300 feeds 255 lines and -2 feeds none.
                return new byte[]{ESC, 'd', (byte) Math.max(0, Math.min(255, item.getLines()))};
            case PrintContent.ITEM_CUT:
                // GS V 66 n：走纸 n 点后半切
                return new byte[]{GS, 'V', 66, 0};
            default:
                return new byte[0];
        }
    }

    private byte[] encodeText(PrintContent.Item item) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(64);
        int style = item.getStyle();
        int size = 0;
        // GS ! holds the width multiplier in the high nibble and the height multiplier in the low
        // nibble, so double width plus double height gives 0x11.
        if ((style & PrintContent.STYLE_DOUBLE_WIDTH) != 0) {
            size |= 0x10;
        }
        if ((style & PrintContent.STYLE_DOUBLE_HEIGHT) != 0) {
            size |= 0x01;
        }
        // The align value is sent unchecked as the ESC a parameter.
        buffer.append(new byte[]{ESC, 'a', (byte) item.getAlign()});
        buffer.append(new byte[]{GS, '!', (byte) size});
        buffer.append(new byte[]{ESC, 'E', (byte) ((style & PrintContent.STYLE_BOLD) != 0 ? 1 : 0)});
        buffer.append(PrintTableUtil.getBytes(item.getText(), ENCODING));
        buffer.append(new byte[]{'\n'});
        // 恢复默认样式，不影响下一行
        buffer.append(new byte[]{GS, '!', 0, ESC, 'E', 0, ESC, 'a', 0});
        return buffer.toByteArray();
    }

    /**
     * GS v 0 光栅位图，位为 1 的点打印。宽度超过纸宽时按比例缩小。
     */
    private byte[] encodeImage(PrintContent.Item item, PrinterInfo printer) {
        Bitmap bitmap = item.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return new byte[0];
        }
        // 58 mm 纸可打 384 点，80 mm 纸 576 点
        int maxWidth = printer != null && printer.getPaperWidth() >= 80 ? 576 : 384;
        if (bitmap.getWidth() > maxWidth) {
            // The height is scaled by the same ratio using integer math and kept at least 1 row.
            // For example, 800x300 on 58 mm paper becomes 384x144.
            int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes. A width of 385 needs 49 bytes per row, and the spare
        // bits stay 0 so they do not print.
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[widthBytes * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int p = row[x];
                // Integer luma with weights 0.299, 0.587 and 0.114. A pixel prints only if it is
                // at least half opaque and darker than mid gray, so transparent areas stay blank.
                int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && gray < 128) {
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        ByteArrayBuffer buffer = new ByteArrayBuffer(data.length + 16);
        buffer.append(new byte[]{ESC, 'a', (byte) item.getAlign()});
        // Width in bytes and height in dots are sent as little-endian 16-bit pairs after mode 0.
        buffer.append(new byte[]{GS, 'v', '0', 0,
                (byte) (widthBytes & 0xFF), (byte) ((widthBytes >> 8) & 0xFF),
                (byte) (height & 0xFF), (byte) ((height >> 8) & 0xFF)});
        buffer.append(data);
        // The newline ends the image, and alignment returns to left for the items that follow.
        buffer.append(new byte[]{'\n', ESC, 'a', 0});
        return buffer.toByteArray();
    }
}
