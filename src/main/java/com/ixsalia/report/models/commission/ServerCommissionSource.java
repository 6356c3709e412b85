/*
 * Fetches each employee's order count and sales total for the range from the server, then pairs
 * every row with the commission rules. A rule applies when it is enabled, the current time falls
 * inside its validity window, and its staff list contains the employee's ID. Each applicable
 * pairing adds one entry with a commission from CommissionRuleManager. The collected list is
 * sorted by commission, highest first, even when the request failed and the list is empty.
 */
package com.ixsalia.report.models.commission;

import android.content.Context;

import com.ixsalia.commission.ApplicableStaff;
import com.ixsalia.commission.CommissionRuleInfo;
import com.ixsalia.commission.EmployeeCommissionReportEntity;
import com.ixsalia.commission.CommissionRuleManager;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerCommissionSource implements CommissionReportSource {


    public ServerCommissionSource(Context context) {

    }

    @Override
    public List<EmployeeCommissionReportEntity> queryCommissions(ReportInitValueEntity reportInitValueEntity, List<CommissionRuleInfo> ruleInfoList) {
        HashMap<String, Object> paramMap = new HashMap<>();
        List<EmployeeCommissionReportEntity> employees = new ArrayList<EmployeeCommissionReportEntity>();
        paramMap.put("start", reportInitValueEntity.getStart());
        paramMap.put("end", reportInitValueEntity.getEnd());
        paramMap.put("employeeID", reportInitValueEntity.getUserID());
        NetworkRequester requester = new NetworkRequester();
        try {
            NetworkResponse3 res = requester.request(requester.buildParams(paramMap), ServerConfig.ApiUrls.getCommissionReportUrl(), 1);
            if (res.isSuccess()) {
                // Each row carries ORDER_COUNT, SALE_AMOUNT, EMPLOYEE_ID and sUserName. An
                // exception anywhere in the loop keeps the entries added so far.
                ArrayList<Map<String, String>> orders = JsonParser.parseList((Object) res.getBody());
                for (int i = 0; i < orders.size(); i++) {
                    String orderCount = orders.get(i).get("ORDER_COUNT");
                    double saleAmount = ToastUtil.parseDouble(orders.get(i).get("SALE_AMOUNT"));
                    long employeeID = ToastUtil.parseLong(orders.get(i).get("EMPLOYEE_ID"));
                    String employeeName = orders.get(i).get("sUserName");

                    // One employee can yield several entries. Example: employee 7 listed in two
                    // active rules gets two rows, one per rule name.
                    for (CommissionRuleInfo ruleInfo : ruleInfoList) {
                        if (!ruleInfo.getEnable()) {
                            continue;
                        }
                        // Validity is checked against the current time, not the report's start and
                        // end.
                        long now = System.currentTimeMillis();
                        if (now < ruleInfo.getValidateTime().getStartTime() || now > ruleInfo.getValidateTime().getEndTime()) {
                            continue;
                        }
                        String ruleName = ruleInfo.getRuleName();
                        List<ApplicableStaff> applicableStaffs = ruleInfo.getApplicableStaffs().getStaffs();
                        for (ApplicableStaff applicableStaff : applicableStaffs) {
                            if (applicableStaff.getId() == employeeID) {
                                // Each entry carries its own init values: the report range, with
                                // the staff ID set as the guide user.
                                ReportInitValueEntity commissionReportInitValueEntity =
                                        new ReportInitValueEntity(reportInitValueEntity.getStart(), reportInitValueEntity.getEnd());
                                commissionReportInitValueEntity.setGuideUserID(applicableStaff.getId());
                                EmployeeCommissionReportEntity employee =
                                        new EmployeeCommissionReportEntity(employeeName, applicableStaff.getPhone(),
                                                ruleName, orderCount, String.valueOf(saleAmount),
                                                CommissionRuleManager.calculateCommission(saleAmount, ruleInfo),
                                                commissionReportInitValueEntity
                                        );
                                employees.add(employee);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 按提成金额从高到低排序
        Collections.sort(employees, (employee1, employee2) ->
                Double.compare(Double.parseDouble(employee2.getCommissionAmount()), Double.parseDouble(employee1.getCommissionAmount())));
        return employees;
    }
}
