/*
 * Report that can build print content for a time range from rows already loaded. The mail title
 * for exported files is empty unless a report overrides it.
 */
package com.ixsalia.report.models;

import com.ixsalia.print.model.PrintContent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 可以打印的报表
 */
public interface ExportableReport {
    PrintContent.PrintContentBuilder buildPrintContent(long start, long end, ArrayList<HashMap<String, String>> rows);

    /**
     * 发送导出文件时邮件的标题
     */
    default String getExportMailTitle() {
        return "";
    }
}
