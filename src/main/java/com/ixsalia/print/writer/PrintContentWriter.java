package com.ixsalia.print.writer;

/**
 * 往打印内容里写常用的几种行。
 */
public interface PrintContentWriter {
    /**
     * 居中、倍高倍宽的标题。
     */
    void writeTitle(String title);
}
