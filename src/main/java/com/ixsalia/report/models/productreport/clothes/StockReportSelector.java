/*
 * Chooses the stock report source once, on the first query, from the configured data source mode.
 * It forwards all three queries to that source unchanged, and the chosen source shares this
 * selector's context and CheckChangeReport.
 */
package com.ixsalia.report.models.productreport.clothes;

import android.content.Context;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.report.models.CheckChangeReport;

import java.util.ArrayList;
import java.util.HashMap;

public class StockReportSelector implements StockReportSource {

    private CheckChangeReport reportModel;
    private StockReportSource delegate;
    private Context context;

    public StockReportSelector(Context context, CheckChangeReport reportModel) {
        this.reportModel = reportModel;
        this.context = context;
    }

    /**
     * Mode 0 selects ClothesProductReport and any other mode selects NetworkStockReport. The
     * choice is cached for the lifetime of this instance.
     */
    public StockReportSource getDelegate() {
        if (delegate == null) {
            if (LQKConfiguration.getInstance().getDataSourceMode() == 0) {
                delegate = new ClothesProductReport(context, reportModel);
            } else {
                delegate = new NetworkStockReport(context, reportModel);
            }
        }
        return delegate;
    }

    @Override
    public double[] queryStockSummary(String strHQL) {
        return getDelegate().queryStockSummary(strHQL);
    }

    @Override
    public ArrayList<HashMap<String, String>> queryStockRecords(String strHQL, boolean isGetAll) {
        return getDelegate().queryStockRecords(strHQL, isGetAll);
    }

    @Override
    public ArrayList<ProductEntity> queryProducts(String filter_product, int mStockExchange, int nStockOut) {
        return getDelegate().queryProducts(filter_product, mStockExchange, nStockOut);
    }
}
