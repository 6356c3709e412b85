/*
 * Picks a report source on first use, the local SQL-backed source or the cloud SalesDetailReport,
 * depending on whether the configured shop ID is 0. Every ReportDataSource call is then forwarded
 * to that choice, and both sources receive the same context and helper.
 */
package com.ixsalia.report.models.orders;

import android.content.Context;
import android.util.Pair;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportParams;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionDataSource implements ReportDataSource {
    private Context context;
    private TransactionReport2 helper;

    public TransactionDataSource(Context context, TransactionReport2 helper) {
        this.context = context;
        this.helper = helper;
    }

    /**
     * Created lazily and then kept for this object's lifetime, so a later change of shop ID does
     * not switch the source.
     */
    private ReportDataSource delegate;

    public ReportDataSource getDelegate() {
        if (delegate == null) {
            // Shop ID 0 selects the SQL source; any other ID selects the cloud source.
            if (LQKConfiguration.getInstance().getShopId() == 0) {
                delegate = new SqlReportDataSource(context, helper);
            } else {
                delegate = new SalesDetailReport(context, helper);
            }
        }
        return delegate;
    }

    @Override
    public String[] queryTotals(String aOrderBy, ReportParams params) {
        return getDelegate().queryTotals(aOrderBy, params);
    }

    @Override
    public ArrayList<HashMap<String, String>> loadOrderReport(ReportParams params, ReportInitValueEntity initValue) {
        return getDelegate().loadOrderReport(params, initValue);
    }

    @Override
    public double[] queryAmounts(String sql, ReportParams params, ReportInitValueEntity initValue) {
        return getDelegate().queryAmounts(sql, params, initValue);
    }

    @Override
    public void reset(String aOrderBy) {
        getDelegate().reset(aOrderBy);
    }

    @Override
    public Pair<Integer, String> queryIdList(String sql, ReportParams params) {
        return getDelegate().queryIdList(sql, params);
    }

}
