/*
 * Holds one printout as an ordered list of typed items: text lines, images, paper feed, cut, or
 * raw printer bytes that are sent unchanged. The builder appends items in call order, and build
 * returns the builder's own content object rather than a copy. Printer treats content made only of
 * raw items differently from content with any other item: raw-only content is written item by item
 * with its waits, and other content is encoded and written as a whole. The copy count is kept at
 * one or more.
 */
package com.ixsalia.print.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一份打印内容：按顺序排列的文字行、图片、走纸、切纸，或已经编好的打印机指令（如 TSPL 标签）。
 * 文字等由 PrintEncoder 编成 ESC/POS 指令；指令项原样发送。
 */
public class PrintContent {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    // 文字样式，可组合
    public static final int STYLE_NORMAL = 0;
    /**
     * Styles are bit flags, so 3 means double height plus double width, and 7 adds bold to both.
     */
    public static final int STYLE_DOUBLE_HEIGHT = 1;
    public static final int STYLE_DOUBLE_WIDTH = 2;
    public static final int STYLE_BOLD = 4;

    public static final int ITEM_TEXT = 0;
    public static final int ITEM_RAW = 1;
    public static final int ITEM_IMAGE = 2;
    public static final int ITEM_FEED = 3;
    public static final int ITEM_CUT = 4;

    /**
     * Filled only through add and the builder. getItems exposes a read-only view of it.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private int copies = 1;

    public PrintContent() {
    }

    /**
     * 追加一段已编好的打印机指令。发送前等待 delayBefore 毫秒，发送后等待 delayAfter 毫秒（0 为不等）。
     */
    public void add(byte[] data, int delayBefore, int delayAfter) {
        Item item = new Item(ITEM_RAW);
        item.data = data;
        item.delayBefore = delayBefore;
        item.delayAfter = delayAfter;
        items.add(item);
    }

    public List<Item> getItems() {
        // The wrapper is a live view, so items added later through the builder appear in it.
        return Collections.unmodifiableList(items);
    }

    public int getCopies() {
        return copies;
    }

    /**
     * 全部由指令项组成（或为空）时，不需要 ESC/POS 初始化。
     */
    public boolean isRawOnly() {
        // A single text, image, feed or cut item sends the whole content through the encoder, raw
        // items in it included.
        for (Item item : items) {
            if (item.type != ITEM_RAW) {
                return false;
            }
        }
        return true;
    }

    /**
     * 内容里的纯文本，每行一条，用于日志和失败记录的展示。
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            if (item.type == ITEM_TEXT) {
                // Images, feeds, cuts and raw bytes leave no trace here, so raw-only content gives
                // an empty string.
                sb.append(item.text).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Fields are set only inside this file, and which ones matter depends on type. Text uses text,
     * style and align. Image uses bitmap and align. Feed uses lines. Raw uses data and the two
     * delays.
     */
    public static final class Item {
        private final int type;
        private String text;
        private int style;
        private int align;
        private byte[] data;
        private Bitmap bitmap;
        private int lines;
        private int delayBefore;
        private int delayAfter;

        /**
         * Private, so items come only from add and the builder.
         */
        private Item(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public int getStyle() {
            return style;
        }

        public int getAlign() {
            return align;
        }

        public byte[] getData() {
            return data;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getLines() {
            return lines;
        }

        public int getDelayBefore() {
            return delayBefore;
        }

        public int getDelayAfter() {
            return delayAfter;
        }
    }

    /**
     * 逐行拼小票、厨打单。
     */
    public static class PrintContentBuilder {
        /**
         * Each builder wraps one content from the start. Items go straight into it, and build
         * hands back that same object.
         */
        private final PrintContent content = new PrintContent();

        /**
         * 一行文字，style 为 STYLE_* 的组合。
         */
        public PrintContentBuilder addText(String text, int style, int align) {
            Item item = new Item(ITEM_TEXT);
            // A null text still produces an item, as a blank line, so getText never appends null.
            item.text = text == null ? "" : text;
            item.style = style;
            item.align = align;
            content.items.add(item);
            return this;
        }

        /**
         * 普通样式、左对齐的一行。
         */
        public PrintContentBuilder addLine(String text) {
            return addText(text, STYLE_NORMAL, ALIGN_LEFT);
        }

        public PrintContentBuilder addImage(Bitmap bitmap, int align) {
            Item item = new Item(ITEM_IMAGE);
            item.bitmap = bitmap;
            item.align = align;
            content.items.add(item);
            return this;
        }

        public PrintContentBuilder feed(int lines) {
            Item item = new Item(ITEM_FEED);
            item.lines = lines;
            content.items.add(item);
            return this;
        }

        public PrintContentBuilder cut() {
            content.items.add(new Item(ITEM_CUT));
            return this;
        }

        /**
         * 钱箱脉冲（ESC p 0 25 250：接在打印机钱箱口 2 脚上的钱箱弹开）。
         */
        public PrintContentBuilder addOpenCashBox() {
            // Added as a raw item, so content holding only this pulse is sent as-is without text
            // encoding.
            content.add(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}, 0, 0);
            return this;
        }

        /**
         * 一维条码（ESC/POS GS k）。type 为 "128"（CODE128，B 字符集）；height 条高（点），width 模块宽（2-6），
         * hri 条码文字的位置（0 不打，1 上，2 下，3 上下）。
         */
        public PrintContentBuilder addBarcode(String data, String type, int height, int width, int hri) {
            // The "{B" prefix selects code set B inside GS k format 73. Example: data "123" gives
            // the five code bytes {B123.
            byte[] code = ("{B" + data).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            // Twelve header bytes plus one length byte, then the code. For "123" that is 13 + 5 =
            // 18 bytes.
            byte[] bytes = new byte[13 + code.length];
            // GS h sets the bar height, GS w the module width and GS H the text position, then GS
            // k with format 73 (CODE128) starts the barcode.
            byte[] head = {0x1D, 'h', (byte) height, 0x1D, 'w', (byte) width, 0x1D, 'H', (byte) hri, 0x1D, 'k', 73};
            System.arraycopy(head, 0, bytes, 0, head.length);
            // The length is a single byte, so the "{B" prefix and the data together must fit in
            // 255 bytes.
            bytes[12] = (byte) code.length;
            System.arraycopy(code, 0, bytes, 13, code.length);
            // Stored as one raw item with no waits before or after.
            content.add(bytes, 0, 0);
            return this;
        }

        /**
         * 内容末尾是否弹钱箱、是否切纸。
         */
        public PrintContentBuilder setOptions(boolean openCashBox, boolean cut) {
            // Items are appended where the call happens, so setOptions belongs after the last
            // line, and the pulse comes before the cut.
            if (openCashBox) {
                addOpenCashBox();
            }
            if (cut) {
                cut();
            }
            return this;
        }

        public PrintContentBuilder setCopies(int copies) {
            // Zero or negative counts become one copy. For example, setCopies(0) prints once.
            content.copies = Math.max(1, copies);
            return this;
        }

        public PrintContent build() {
            return content;
        }
    }

    /**
     * 同 PrintContentBuilder。
     */
    public static final class Builder extends PrintContentBuilder {
    }
}
