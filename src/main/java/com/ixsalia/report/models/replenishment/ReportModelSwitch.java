/*
 * Picks one report data source on first use and forwards every ReportDataSource call to it. A
 * configured data source type of 0 selects the SQLite source, and any other value selects
 * DetailReportModel.
 */
package com.ixsalia.report.models.replenishment;

import android.content.Context;
import android.util.Pair;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportParams;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportModelSwitch implements ReportDataSource {

    private ReportDataSource model;
    private Context context;
    private TransactionReport2 reportHelper;

    public ReportModelSwitch(Context context, TransactionReport2 reportHelper) {
        this.context = context;
        this.reportHelper = reportHelper;
    }

    public ReportDataSource getModel() {
        // The choice is cached, so a later configuration change has no effect on this instance. It
        // also means setSql and buildReport always reach the same model.
        if (model == null) {
            LQKConfiguration configuration = LQKConfiguration.getInstance();
            if (configuration.getDataSourceType() == 0) {
                model = new SqliteReportDataSource(context, reportHelper);
            } else {
                model = new DetailReportModel(context, reportHelper);
            }
        }
        return model;
    }

    @Override
    public String[] getTotals(String sql) {
        return getModel().getTotals(sql);
    }

    @Override
    public Pair<Integer, String> getCountAndIds(String sql) {
        return getModel().getCountAndIds(sql);
    }

    @Override
    public ArrayList<HashMap<String, String>> buildReport(ReportParams params, ReportInitValueEntity reportInitValueEntity) {
        return getModel().buildReport(params, reportInitValueEntity);
    }

    @Override
    public double[] getSummaryValues(String sql, ReportParams params, ReportInitValueEntity reportInitValueEntity) {
        return getModel().getSummaryValues(sql, params, reportInitValueEntity);
    }

    @Override
    public void setSql(String sql) {
        // The SQL is stored on the chosen model, so it must be set through this switch before
        // buildReport.
        getModel().setSql(sql);
    }
}
