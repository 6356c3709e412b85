package com.ixsalia.report.models;

import com.ixsalia.db.entity.PayTypeEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 可以导出为 Excel 的报表
 */
public interface ReportDataProvider {
    /**
     * 按筛选条件读取全部数据并写成 Excel 文件
     *
     * @param data          界面上的数据（各报表按需要重新读取）
     * @param payType       筛选的员工名称
     * @param statisticsName 筛选的商品名称
     * @return 成功时为 null，否则为失败原因
     */
    String exportReport(ArrayList<HashMap<String, String>> data, long startTime, long endTime, long userId,
                        long[] productIds, PayTypeEntity payMode, String payType, String statisticsName);
}
