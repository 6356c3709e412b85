package com.ixsalia.print.usage;

import com.ixsalia.print.model.PrintContent;

/**
 * 用 PrintContent.PrintContentBuilder 拼通用的打印内容。
 */
public class PrintUsageHelper implements PrintContentForCommonUsage {
    private final PrintContent.PrintContentBuilder builder;

    public PrintUsageHelper() {
        this(new PrintContent.PrintContentBuilder());
    }

    public PrintUsageHelper(PrintContent.PrintContentBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void addText(String text, int style, int align) {
        builder.addText(text, style, align);
    }

    @Override
    public void addLine(String text) {
        builder.addLine(text);
    }
}
