/*
 * Chooses a report implementation from the global query mode and forwards every
 * ProductReportSource call to it. The implementation is created on the first call that needs it,
 * then kept and reused for all later calls.
 */
package com.ixsalia.report.models.dispatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportParams;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 根据配置选择具体的报表实现，并把调用转发给它
 */
public class ReportDataRouter implements ProductReportSource {

    private Context context;
    private ReportSettings settings;
    private ProductReportSource delegate;

    public ReportDataRouter(Context context, ReportSettings reportType) {
        this.context = context;
        settings = reportType;
    }

    public ProductReportSource getDelegate() {
        // Query mode 0 selects the local SQLite report and any other value selects the network
        // report. Once one is built, a later change to the query mode does not switch this router
        // to the other one.
        if(delegate == null){
            if (LQKConfiguration.getInstance().getQueryMode() == 0) {
                delegate = new SqliteProductReport(context, settings);
            }
            else {
                delegate = new NetworkProductReport(context, settings);
            }
        }
        return delegate;
    }

    @Override
    public void setReportKey(String key) {
        getDelegate().setReportKey(key);
    }

    @Override
    public void setDatabase(SQLiteDatabase db) {
        getDelegate().setDatabase(db);
    }

    @Override
    public ArrayList<HashMap<String, String>> queryReport(ReportParams params, ReportInitValueEntity paramsEntity) {
        return getDelegate().queryReport(params, paramsEntity);
    }
}
