/*
 * Describes one sheet for ReportModel2.export. The writer puts the title first, then topRows and
 * bottomRows as label and value cells, then a header taken from columns, then one line per data
 * map, looked up by column name. The nested Row subclass adds nothing to Entry.
 */
package com.ixsalia.report.models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 导出的一张表：名称、标题、筛选条件、合计、各行（列名 -> 值）和要导出的列
 */
public class ExportSheet {
    /** 一行 "名称 值" */
    public static class Entry {
        public final String label;
        public final String value;

        public Entry(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /** 同 {@link Entry} */
    public static class Row extends Entry {
        public Row(String label, String value) {
            super(label, value);
        }
    }

    public final String sheetName;
    public final String title;
    /**
     * Must be non-null, like bottomRows, because export iterates both without a check.
     */
    public final ArrayList<? extends Entry> topRows;
    public final ArrayList<? extends Entry> bottomRows;
    public final ArrayList<HashMap<String, String>> data;
    public final String[] numericColumns;
    /**
     * Each name is both the header text and the key read from every data map, so rows must use
     * these exact strings as keys.
     */
    public final String[] columns;

    public ExportSheet(String sheetName, String title, ArrayList<? extends Entry> topRows, ArrayList<? extends Entry> bottomRows,
                       ArrayList<HashMap<String, String>> data, String[] numericColumns, String[] columns) {
        this.sheetName = sheetName;
        this.title = title;
        this.topRows = topRows;
        this.bottomRows = bottomRows;
        // Null data becomes an empty list, so the exported sheet then has a header but no data
        // lines.
        this.data = data == null ? new ArrayList<>() : data;
        this.numericColumns = numericColumns;
        this.columns = columns;
    }
}
