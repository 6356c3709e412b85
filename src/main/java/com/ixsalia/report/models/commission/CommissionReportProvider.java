/*
 * Chooses the commission data source once and caches it: a standalone setup uses
 * RetailCommissionSource, and any other setup uses ServerCommissionSource. queryCommissions
 * forwards each request to that cached source.
 */
package com.ixsalia.report.models.commission;

import android.content.Context;

import com.ixsalia.commission.CommissionRuleInfo;
import com.ixsalia.commission.EmployeeCommissionReportEntity;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.report.models.ReportInitValueEntity;

import java.util.List;

public class CommissionReportProvider implements CommissionReportSource {

    private Context context;
    private CommissionReportSource delegate;

    public CommissionReportProvider(Context context) {
        this.context = context;
    }

    /**
     * The choice is made on first use and kept, so a later change to the standalone setting does
     * not switch sources.
     */
    public CommissionReportSource getDelegate() {
        if (delegate == null) {
            if (LQKConfiguration.getInstance().isStandalone()) {
                delegate = new RetailCommissionSource(context);
            } else {
                delegate = new ServerCommissionSource(context);
            }
        }
        return delegate;
    }

    @Override
    public List<EmployeeCommissionReportEntity> queryCommissions(ReportInitValueEntity reportInitValueEntity, List<CommissionRuleInfo> ruleInfoList) {
        return getDelegate().queryCommissions(reportInitValueEntity, ruleInfoList);
    }
}
