/*
 * Data source that runs report SQL. setSql stores the query, buildReport returns its rows as maps
 * of column to display text, and getSummaryValues runs a separate totals statement and returns its
 * first row.
 */
package com.ixsalia.report.models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按 SQL 读取报表数据的数据源（本地数据库或云端）
 */
public interface ReportModel {
    /**
     * setSql 给出的语句的结果，每行为 列名 -> 显示的文字
     */
    ArrayList<HashMap<String, String>> buildReport(ReportParams params, ReportInitValueEntity reportInitValueEntity);

    /**
     * 执行合计语句，返回第一行的各列
     */
    double[] getSummaryValues(String sql, ReportParams params, ReportInitValueEntity reportInitValueEntity);

    void setSql(String sql);
}
