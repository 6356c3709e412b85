/*
 * Contract for stock-change reporting: a numeric summary, the change records as string maps, and a
 * product lookup.
 */
package com.ixsalia.report.models.productreport.clothes;

import com.ixsalia.db.entity.ProductEntity;

import java.util.ArrayList;
import java.util.HashMap;

public interface StockReportSource {
    //查询库存变化的统计
    double[] queryStockSummary(String strHQL);

    //查询库存变化的明细
    ArrayList<HashMap<String, String>> queryStockRecords(String strHQL, boolean isGetAll);

    //查询商品
    ArrayList<ProductEntity> queryProducts(String filter_product, int mStockExchange, int nStockOut);
}
