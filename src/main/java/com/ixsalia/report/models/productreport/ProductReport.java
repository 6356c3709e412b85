/*
 * Source of stock-change report data: summary totals and detail rows from SQL text, plus a paged
 * product search by key.
 */
package com.ixsalia.report.models.productreport;

import com.ixsalia.db.entity.ProductEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 库存变化报表的数据：本地数据库或云端
 */
public interface ProductReport {
    /**
     * 合计：期初库存、期末库存、入库、出库、销售
     */
    double[] querySummary(String sql);

    /**
     * 明细，sign 为 true 时数量带 +/- 号
     */
    ArrayList<HashMap<String, String>> queryRecords(String sql, boolean sign);

    ArrayList<ProductEntity> queryProducts(String searchKey, int pageSize, int currentPage);
}
