/*
 * Builds print content through one PrintContentBuilder. Plain text and lines pass straight
 * through, while titles, dividers and table rows use the current line width, column widths,
 * alignments and style. These settings are plain mutable fields that affect only the calls made
 * after they are set. addRow scales the column widths to fill the line; printRow passes them
 * unchanged.
 */
package com.ixsalia.print.usage;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.util.PrintTableUtil;

/**
 * 用 PrintContent.PrintContentBuilder 拼通用的打印内容；报表按纸宽拼标题、分隔线和两列或多列的表格行。
 */
public class PrintUsageHelper implements PrintContentForCommonUsage {
    private final PrintContent.PrintContentBuilder builder;
    /** 每行格数：58 mm 纸 32，80 mm 纸 48 */
    private int width = 32;
    /**
     * The default of two 16-cell columns fills the default 32-cell line.
     */
    private int[] columnWidths = {16, 16};
    /**
     * Empty by default; addRow hands it to PrintTableUtil unchanged.
     */
    private int[] columnAlignments = {};
    /** 0 各列左对齐，3 最后一列右对齐 */
    private int align;
    private int style = PrintContent.STYLE_NORMAL;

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

    /**
     * @param paperWidth 纸宽（毫米）
     */
    public void setWidth(int paperWidth) {
        // Any width of 80 mm or more gives 48 cells; any other width, such as 58, gives 32.
        width = paperWidth >= 80 ? 48 : 32;
    }

    /** 每行格数 */
    public int getWidth() {
        return width;
    }

    public void setColumnWidths(int[] columnWidths) {
        this.columnWidths = columnWidths;
    }

    /** addRow 各列的对齐（PrintContent.ALIGN_*） */
    public void setColumnAlignments(int[] columnAlignments) {
        this.columnAlignments = columnAlignments;
    }

    /**
     * 一行表格：给出的各列按 setColumnWidths 的比例分满整行，对齐由 setColumnAlignments 给出
     */
    public void addRow(String... cells) {
        // columnWidths must have at least cells.length entries; only the first cells.length are
        // used as weights.
        int total = 0;
        for (int i = 0; i < cells.length; i++) {
            total += columnWidths[i];
        }
        int[] widths = new int[cells.length];
        int acc = 0;
        for (int i = 0; i < cells.length; i++) {
            // Each column gets the difference between the rounded-down cumulative positions, so
            // the widths always add up to the full line. Example: width 32 with weights {1,1,1}
            // gives 10, 21 - 10 = 11 and 32 - 21 = 11.
            int prev = width * acc / total;
            acc += columnWidths[i];
            widths[i] = width * acc / total - prev;
        }
        PrintTableUtil.addRow(builder, widths, columnAlignments, cells, style);
    }

    public void setAlign(int align) {
        this.align = align;
    }

    /** 表格行的字体：PrintContent.STYLE_* 的组合 */
    public void setFontSize(int style) {
        this.style = style;
    }

    /** 居中加粗的标题 */
    public void printTitle(String title) {
        builder.addText(title, PrintContent.STYLE_BOLD, PrintContent.ALIGN_CENTER);
    }

    /** 整行的分隔线 */
    public void printDivider(char c) {
        builder.addLine(PrintTableUtil.repeat(c, width));
    }

    /** 一行表格，各列宽度由 setColumnWidths 给出 */
    public void printRow(String... cells) {
        int[] aligns = new int[cells.length];
        // Only the value 3 changes alignment, and only the last cell is right-aligned; any other
        // value leaves every cell at 0, which is left.
        if (align == 3) {
            aligns[cells.length - 1] = PrintContent.ALIGN_RIGHT;
        }
        // Unlike addRow, the widths are not scaled, so columns may be wider or narrower than the
        // line.
        PrintTableUtil.addRow(builder, columnWidths, aligns, cells, style);
    }

    /** 同 printTitle */
    public void addTitle(String title) {
        printTitle(title);
    }

    /** 同 printDivider */
    public void addSeparator(char c) {
        printDivider(c);
    }
    public void addBlankLines(int count) {
        for (int i = 0; i < count; i++) {
            // Each blank line is an empty line added to the builder.
            builder.addLine("");
        }
    }

    public void printLine(String text) {
        builder.addLine(text);
    }
}
