/*
 * Forwards every ReportDataSource call to a delegate chosen from the configured data source type.
 * Type 0 yields the local cursor-backed source and any other value yields the server-backed
 * source. The delegate is created on first use and then reused, so the type is read once per
 * selector and later configuration changes do not switch sources.
 */
package com.ixsalia.report.models.source;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportParams;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 指导数据源，根据不同的策略，分发到不同的数据源进行处理
 */
class DataSourceSelector  implements ReportDataSource {

    private Context context;
    private ReportConfig pager;
    private ReportDataSource delegate;

    public DataSourceSelector(Context context, ReportConfig pager) {
        this.context = context;
        this.pager = pager;
    }

    /**
     * 根据数据情况，选择不同的数据源
     * @return  ReportDataSource的实现类
     */
    public ReportDataSource getDelegate() {
        if (delegate == null) {
            if (LQKConfiguration.getInstance().getDataSourceType() == 0) {
                delegate = new CursorDataSource(context, pager);
            } else {
                delegate = new ServerDataSource(context, pager);
            }
        }
        return delegate;
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows(ReportParams params, ReportInitValueEntity initValues) {
        return getDelegate().queryRows(params, initValues);
    }

    @Override
    public void setSqlPrefix(String sqlPrefix) {
        // Both setters also reach the server-backed source, where they have no effect.
        getDelegate().setSqlPrefix(sqlPrefix);
    }

    @Override
    public void setDatabase(SQLiteDatabase database) {
        getDelegate().setDatabase(database);
    }
}
