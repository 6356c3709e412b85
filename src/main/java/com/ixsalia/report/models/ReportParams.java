/*
 * Carries one report query's options: export flag, paging, document count, time range and user id.
 */
package com.ixsalia.report.models;

/**
 * 一次报表查询的参数
 */
public class ReportParams {
    /** 导出（读取全部数据和明细列） */
    public boolean isExport;
    public int pageIndex;
    public String pageSize;
    /** 单据数 */
    public int count;
    public long startTime;
    public long endTime;
    public long userId;
}
