/*
 * Computes commissions locally. Each call creates a RetailProductBusinessModel, asks it for the
 * employee commissions for the range and rules, and closes it before returning the list.
 */
package com.ixsalia.report.models.commission;

import android.content.Context;

import com.ixsalia.commission.CommissionRuleInfo;
import com.ixsalia.commission.EmployeeCommissionReportEntity;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.report.models.ReportInitValueEntity;

import java.util.List;

public class RetailCommissionSource implements CommissionReportSource {

    public Context context;

    public RetailCommissionSource(Context context) {
        this.context = context;
    }

    @Override
    public List<EmployeeCommissionReportEntity> queryCommissions(ReportInitValueEntity reportInitValueEntity, List<CommissionRuleInfo> ruleInfoList) {
        // The model is opened per call and closed right after the query, so no handle outlives the
        // call.
        RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(context);
        List<EmployeeCommissionReportEntity> employeeList = retailProductBusinessModel.queryEmployeeCommissions(reportInitValueEntity, ruleInfoList);
        retailProductBusinessModel.close();
        return employeeList;
    }
}
