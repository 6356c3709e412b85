/*
 * Report that loads its own rows instead of paging SQL. onFilterChanged reloads them,
 * buildExportRows hands them out, and the default exportReport passes them to exportExcel, so
 * onFilterChanged must run before an export to give current data.
 */
package com.ixsalia.report.models;

import com.ixsalia.db.entity.PayTypeEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 自己读取数据的报表（如员工提成报表）：筛选条件改变时读取，导出和打印用它读到的行
 */
public interface ReportDataSource extends ReportDataProvider, ExportableReport {
    /** 按新的筛选条件读取 */
    void onFilterChanged(ReportInitValueEntity filter);

    /** 导出的各行（列名 -> 值） */
    ArrayList<HashMap<String, String>> buildExportRows();

    /** 没有数据时导出的行 */
    ArrayList<HashMap<String, String>> emptyRows();

    /**
     * 写成 Excel 文件
     *
     * @return 成功时为 null，否则为失败原因
     */
    String exportExcel(ArrayList<HashMap<String, String>> rows, long start, long end, long now, long[] currentUserId,
                       PayTypeEntity payTypeEntity, String refund, String userName);

    boolean isExportable();

    /** 没有数据时的合计 */
    double[] getEmptyTotals();

    /** 导出按钮：读到的行（没有时为 emptyRows）写成 Excel */
    @Override
    default String exportReport(ArrayList<HashMap<String, String>> data, long startTime, long endTime, long userId,
                                long[] productIds, PayTypeEntity payMode, String payType, String statisticsName) {
        // A report that cannot export returns null, the same value that means success.
        if (!isExportable()) {
            return null;
        }
        ArrayList<HashMap<String, String>> rows = buildExportRows();
        // An empty result is replaced by emptyRows so the file still has content. The export time
        // is the current time, the single userId is wrapped in an array, refund is passed as null,
        // and the payType text (the employee name filter) goes in as userName.
        return exportExcel(rows.isEmpty() ? emptyRows() : rows, startTime, endTime, System.currentTimeMillis(),
                new long[]{userId}, payMode, null, payType);
    }
}
