/*
 * Chooses a ProductReport implementation on first use and forwards every call to it. Stock mode 0
 * from LQKConfiguration selects the local-database version, and any other value selects the
 * network version.
 */
package com.ixsalia.report.models.productreport;

import android.content.Context;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.report.models.ReportKeys;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductReportSwitch implements ProductReport {
    private ReportKeys reportModel;
    private ProductReport delegate;
    private Context context;

    public ProductReportSwitch(Context context, ReportKeys reportModel) {
        this.reportModel = reportModel;
        this.context = context;
    }

    public ProductReport getDelegate() {
        // The choice is cached in delegate, so a change of stock mode after the first call has no
        // effect on this instance.
        if (null == delegate) {
            if (LQKConfiguration.getInstance().getStockMode() == 0) {
                delegate = new LocalProductReport(context, reportModel);
            } else {
                delegate = new NetworkProductReport(context, reportModel);
            }
        }
        return delegate;
    }

    @Override
    public double[] querySummary(String sql) {
        return getDelegate().querySummary(sql);
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRecords(String sql, boolean sort) {
        return getDelegate().queryRecords(sql, sort);
    }

    @Override
    public ArrayList<ProductEntity> queryProducts(String searchKey, int pageSize, int currentPage) {
        return getDelegate().queryProducts(searchKey, pageSize, currentPage);
    }
}
