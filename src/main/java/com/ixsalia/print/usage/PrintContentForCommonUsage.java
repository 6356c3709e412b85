package com.ixsalia.print.usage;

/**
 * 通用的打印内容拼写：逐行加文字。
 */
public interface PrintContentForCommonUsage {
    /**
     * @param style PrintContent.STYLE_* 的组合（1 倍高，2 倍宽，4 加粗）
     * @param align PrintContent.ALIGN_*（0 左，1 中，2 右）
     */
    void addText(String text, int style, int align);

    /**
     * 普通样式、左对齐的一行。
     */
    void addLine(String text);
}
