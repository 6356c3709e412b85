/*
 * Declares one query that turns a report range and a list of commission rules into per-employee
 * commission rows.
 */
package com.ixsalia.report.models.commission;

import com.ixsalia.commission.CommissionRuleInfo;
import com.ixsalia.commission.EmployeeCommissionReportEntity;
import com.ixsalia.report.models.ReportInitValueEntity;

import java.util.List;

/**
 * 报表
 */
public interface CommissionReportSource {


    List<EmployeeCommissionReportEntity> queryCommissions(ReportInitValueEntity reportInitValueEntity, List<CommissionRuleInfo> ruleInfoList);

}
