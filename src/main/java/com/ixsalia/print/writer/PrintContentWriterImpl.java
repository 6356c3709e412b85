/*
 * Writes a title into the builder given at construction as one centered text line, with the
 * double-height and double-width flags combined by bitwise OR.
 */
package com.ixsalia.print.writer;

import com.ixsalia.print.model.PrintContent;

/**
 * 写到 PrintContent.PrintContentBuilder 里。
 */
public class PrintContentWriterImpl implements PrintContentWriter {
    private final PrintContent.PrintContentBuilder builder;

    public PrintContentWriterImpl(PrintContent.PrintContentBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void writeTitle(String title) {
        builder.addText(title, PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH, PrintContent.ALIGN_CENTER);
    }
}
