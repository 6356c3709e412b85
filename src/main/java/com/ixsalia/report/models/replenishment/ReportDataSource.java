/*
 * Adds two raw-SQL helpers to ReportModel: one for a formatted totals triple, one that counts rows
 * and quotes their ids.
 */
package com.ixsalia.report.models.replenishment;

import android.util.Pair;

import com.ixsalia.report.models.ReportModel;

public interface ReportDataSource extends ReportModel {

    /**
     * 执行汇总SQL，返回格式化后的金额、数量和第三列金额
     */
    String[] getTotals(String payModeId);

    /**
     * 执行SQL，返回结果行数以及用逗号分隔、带单引号的第一列值
     */
    Pair<Integer, String> getCountAndIds(String queryUserModeSql);
}
