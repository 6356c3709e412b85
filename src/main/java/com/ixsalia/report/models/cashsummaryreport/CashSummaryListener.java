package com.ixsalia.report.models.cashsummaryreport;

import com.ixsalia.report.models.CashSummaryItem;

import java.util.ArrayList;

/**
 * 收银汇总的界面：模型要求读取时由它交给 {@link CashSummaryLoader}，读完后收到各收款方式和合计
 */
public interface CashSummaryListener {
    void loadCashSummary();

    /**
     * @param cashSummaryItems 各收款方式
     * @param sumCount         合计：单数、营业额、收入
     */
    void onLoadCashSummaryDetail(ArrayList<CashSummaryItem> cashSummaryItems, double[] sumCount, CashSummaryDetail model);
}
