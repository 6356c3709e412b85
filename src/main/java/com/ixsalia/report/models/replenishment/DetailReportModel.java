/*
 * Builds a transaction detail report from rows that a remote query service returns for a stored
 * SQL string. buildReport posts the SQL, turns each order into a row map and inserts a month
 * header row before the first order of each new month; the header later receives that month's
 * amount, profit, discount and order count. Month tracking, the last header date and the export
 * totals live in fields of the shared TransactionReport2 helper, so they carry over between calls.
 * getTotals, getCountAndIds and getSummaryValues each post their own SQL and read aggregate
 * columns. setSql must run before buildReport.
 */
package com.ixsalia.report.models.replenishment;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.logger.LogMessage;
import com.ixsalia.util.logger.LqkLogHelper;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DetailReportModel implements ReportDataSource {

    /**
     * Used only to load the month and year label strings for header rows.
     */
    private Context context;
    /**
     * Shared helper that formats values and keeps month, date and export-total state that
     * buildReport reads and writes.
     */
    private TransactionReport2 reportHelper;
    /**
     * Set through setSql and posted by buildReport; if it was never set, the request carries a
     * null "sql" value.
     */
    private String sql;

    public DetailReportModel(Context context, TransactionReport2 reportHelper) {
        this.context = context;
        this.reportHelper = reportHelper;
    }

    /**
     * Any failure after the request is built is rethrown as a RuntimeException, so callers get
     * either the full list or an exception; a failed response or an unparseable body returns an
     * empty list instead.
     */
    @Override
    public ArrayList<HashMap<String, String>> buildReport(ReportParams params, ReportInitValueEntity reportInitValueEntity) {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        HashMap<String, Object> hashMapTotal = new HashMap<>();
        hashMapTotal.put("sql", sql);
        NetworkRequester requester = new NetworkRequester();
        try {
            Map<String, String> params3Map = requester.buildParams(hashMapTotal);
            NetworkResponse3 response3 = requester.post(params3Map, ApiUrls.getQueryUrl(), 1);
            if (!response3.isSuccess()) {
                return data;
            }
            // A null parse result means the body is not a list, so the raw response data is shown
            // as a toast.
            ArrayList<Map<String, String>> data3 = JsonParser.parseList((Object) response3.getData());
            if (data3 == null) {
                ToastUtil.showToast(response3.getData());
                return data;
            }
            // Running sums for the month header currently open; they are reset and seeded with the
            // first row of each new month.
            double monthAmountSum = 0.0;
            double monthProfitSum = 0.0;
            double monthPreferentialSum = 0.0;
            int monthChildCountSum = 0;
            // Totals over all rows, filled only when exporting and later copied into
            // reportHelper.exportTotals.
            double allMonthAmountSum = 0;
            double allMonthProfitSum = 0;
            Time time = new Time();
            // Header row of the month being summed; it stays null until the first month change.
            HashMap<String, String> monthTotalHashMap = null;
            // Export mode adds payment, member, tax and discount columns to each row and collects
            // the overall totals.
            boolean isExportCsv = params.isExport;
            for (Map<String, String> data3Map : data3) {
                HashMap<String, String> temp = new HashMap<>();
                temp.put("orderNo", data3Map.get("orderNo"));//订单号
                String productName = data3Map.get("productNames");
                String productCount = data3Map.get("qty");
                // 多个值以 ",," 分隔
                String[] tempQtys = productCount.split(",,");
                // When names are empty, an array of nulls with the same length as the quantities
                // keeps tempNames[i] in range.
                String[] tempNames = TextUtils.isEmpty(productName) ? new String[tempQtys.length] : productName.split(",,");
                String productNameCount = "";
                String[] tempTransactionTypes = data3Map.get("productTransacTypes").split(",,");
                String productTransacType = null;
                int mNameCount = 0;
                // If the type or name arrays are shorter than the quantity array, the index
                // throws; the exception is logged and the row keeps whatever product text it had
                // built so far.
                try {
                    for (int i = 0; i < tempQtys.length; i++) {
                        // Only items with one of these four transaction type codes appear in the
                        // product text, and the first match fixes the sign rule for the whole
                        // order.
                        if ("100004".equals(tempTransactionTypes[i])
                                || "100066".equals(tempTransactionTypes[i])
                                || "100005".equals(tempTransactionTypes[i])
                                || "100047".equals(tempTransactionTypes[i])) {
                            if (productTransacType == null) {
                                productTransacType = tempTransactionTypes[i];
                            }
                            // Quantities containing "-" are left out of the text but can still set
                            // productTransacType. Example: item A with quantity 2 and item B with
                            // quantity 1 give "A" + suffix(2) + "/" + "B" + suffix(1).
                            if (!tempQtys[i].contains("-")) {
                                if (mNameCount > 0) {
                                    productNameCount += "/";
                                }
                                mNameCount += 1;
                                productNameCount += tempNames[i] + reportHelper.formatQtySuffix(tempQtys[i]);
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        LqkLogHelper.log(new LogMessage(TransactionReport2.class.getName(), "getData", "0",
                        "交易明报表异常版本" + LQKVersion.getVersionName() + "\r\n"
                        + "【手机号】：" + RootApplication.getPreferences().getUserPhone() + "<br/>"
                        + "【订单号】：" + temp.get("orderNo") + "<br/> 【商品名字字符串】" + productName + "<br/> 【商品数量字符串】" + data3Map.get("qty") + "<br/>"), LqkLogHelper.LogResultType.UNKNOWN, LqkLogHelper.LogTopicType.CRASH);
                    } catch (Exception logException) {
                        logException.printStackTrace();
                    }
                }
                temp.put(TransactionReport2.exportProductLabel, productNameCount); // 商品数量

                double productProfit = ToastUtil.parseDouble(data3Map.get("profit"));//毛利
                double amounts = ToastUtil.parseDouble(data3Map.get("amounts"));//营业额
                double preferentialAmount = ToastUtil.parseDouble(data3Map.get("preferentialAmount"));//优惠金额
                // For orders whose first matched type is 100005, profit is negated, and
                // amountRounding is negated below.
                if ("100005".equals(productTransacType)) {
                    productProfit *= -1;
                }
                temp.put(TransactionReport2.exportAmountLabel, reportHelper.formatAmount(amounts));
                temp.put(TransactionReport2.exportProfitLabel, reportHelper.formatAmount(productProfit));

                if (isExportCsv) {
                    allMonthAmountSum += amounts;
                    allMonthProfitSum += productProfit;
                }
                long datetime = ToastUtil.parseLong(data3Map.get("dateTime"));
                time.set(datetime);
                // The pattern has to contain a space, because the next lines split the result into
                // a date part at index 0 and a time part at index 1.
                String orderDateTime = time.format(ReportModel2.getDateTimePattern());

                String[] dateArr = orderDateTime.split(" ");
                String orderDate = dateArr[0];
                temp.put("orderTime", String.valueOf(datetime));
                temp.put(TransactionReport2.exportTimeLabel, dateArr[1]);
                int source = ToastUtil.parseInt(data3Map.get("source"));
                temp.put("sourceCode", source + "");
                if (isExportCsv) {
                    String accountIDs = data3Map.get("accountIDs");     //支付方式
                    String accountAmountTemps = data3Map.get("accountAmounts"); //支付金额
                    double session_point = 0;
                    // Points are optional in the response and default to 0.
                    if (data3Map.containsKey("point")) {
                        session_point = ToastUtil.parseDouble(data3Map.get("point"));     //会员积分
                    }
                    double tax = ToastUtil.parseDouble(data3Map.get("tax"));       //税额
                    double amountRounding = ToastUtil.parseDouble(data3Map.get("amountRounding"));       //抹零去零金额
                    if ("100005".equals(productTransacType)) {
                        amountRounding *= -1;
                    }
                    temp.put(TransactionReport2.exportPointsLabel, reportHelper.formatAmount(session_point));
                    if (accountIDs != null && accountAmountTemps != null) {
                        String[] accountIDArrays = accountIDs.split(",,");
                        String[] accountAmountArrays = accountAmountTemps.split(",,");
                        // Pairs IDs with amounts up to the shorter array. Each payment mode name
                        // becomes its own column, so two IDs that map to the same name leave only
                        // the later amount.
                        for (int i = 0; i < accountIDArrays.length && i < accountAmountArrays.length; i++) {
                            //转换为报表的方式
                            temp.put(reportHelper.getPayModeName(accountIDArrays[i]), reportHelper.formatAmountText(accountAmountArrays[i]));
                        }
                    }
                    temp.put(TransactionReport2.exportVipBalanceLabel, data3Map.get("bpartnerNewAmount"));//会员剩余金额
                    temp.put(TransactionReport2.exportVipNameLabel, data3Map.get("bpartnerNumber"));//会员卡号
                    temp.put(TransactionReport2.exportUserLabel, data3Map.get("userPhone"));//会员手机号

                    //顶部
                    temp.put(TransactionReport2.exportRemarkLabel, data3Map.get("sHeaderText"));
                    temp.put(TransactionReport2.exportTimeLabelAlt, orderDateTime);

                    //底部
                    temp.put(TransactionReport2.exportBillLabel, data3Map.get("billNumber"));
                    temp.put(TransactionReport2.exportTableNumLabel, data3Map.get("tableNum"));
                    //计算产品销售合计
                    temp.put(TransactionReport2.exportTaxProductLabel, reportHelper.formatAmount(amounts - tax - amountRounding - session_point));//产品销售合计
                    temp.put(TransactionReport2.exportTaxLabel, reportHelper.formatAmount(tax));//税额
                    double session_discount = ToastUtil.parseDouble(data3Map.get("discount"));
                    // Example: rounding 0.5, points 2, discount 3 give 5.5, which is stored as
                    // -5.5.
                    double discountTotal = amountRounding + session_point + session_discount;//折扣/优惠
                    temp.put(TransactionReport2.exportDiscountLabel, reportHelper.formatAmount(-discountTotal));//折扣/优惠
                    temp.put(TransactionReport2.exportRoundingLabel, reportHelper.formatAmount(amountRounding));//抹零去零
                    //订单状态

                    if (source == 0) {
                        temp.put(TransactionReport2.exportSourceLabel, reportHelper.eatSourceLabel);
                    } else if (source == 1) {
                        temp.put(TransactionReport2.exportSourceLabel, reportHelper.weixinSourceLabel);
                    } else if (source == 3) {
                        temp.put(TransactionReport2.exportSourceLabel, reportHelper.koubeiSourceLabel);
                    }
                }
                // Only the 1-based month number is compared with reportHelper.currentMonth, which
                // is kept from earlier calls. If it already matches the first row's month, no
                // header opens, and those rows count toward no monthly total because
                // monthTotalHashMap is still null.
                if (String.valueOf(time.month + 1).equals(reportHelper.currentMonth)) {
                    HashMap<String, String> hashMapData = monthTotalHashMap;
                    if (hashMapData != null) {
                        monthAmountSum += amounts;
                        monthProfitSum += productProfit;
                        ++monthChildCountSum;
                        monthPreferentialSum += preferentialAmount;
                    }
                } else {
                    // A month change adds a header row ahead of the current order row. The header
                    // shows "M month", or "Y year M month" when the order is not in the current
                    // year.
                    HashMap<String, String> newMonthTotalHashMap = new HashMap<>();
                    time.set(datetime);
                    newMonthTotalHashMap.put(TransactionReport2.exportDateLabel, orderDate);
                    newMonthTotalHashMap.put(TransactionReport2.exportTimeLabel, reportHelper.formatDateLabel(orderDate));

                    if (isSameYear(time.toMillis(false))) {
                        newMonthTotalHashMap.put(TransactionReport2.exportProductLabel, String.format("%d %s", time.month + 1, context.getString(R.string.pos_report_month)));//日期
                    } else {
                        newMonthTotalHashMap.put(TransactionReport2.exportProductLabel, String.format("%d %s %d %s", time.year, context.getString(R.string.pos_report_year), time.month + 1, context.getString(R.string.pos_report_month)));//日期
                    }
                    ReportModel2.markHeaderRow(newMonthTotalHashMap);
                    //去除虚线
                    newMonthTotalHashMap.put("hideLine", "true");
                    temp.put("hideLine", "true");
                    data.add(newMonthTotalHashMap);
                    reportHelper.currentMonth = String.valueOf(time.month + 1);
                    reportHelper.dateFormat = orderDate;
                    // Closes the previous month's header with its finished sums before the sums
                    // restart from this order's values and a count of 1.
                    if (monthTotalHashMap != null) {
                        monthTotalHashMap.put(TransactionReport2.exportAmountLabel, reportHelper.formatAmount(monthAmountSum));
                        monthTotalHashMap.put(TransactionReport2.exportProfitLabel, reportHelper.formatAmount(monthProfitSum));
                        monthTotalHashMap.put("preferentialAmount", reportHelper.formatAmount(monthPreferentialSum));
                        monthTotalHashMap.put("childCount", monthChildCountSum + "");
                    }
                    monthTotalHashMap = newMonthTotalHashMap;
                    monthAmountSum = amounts;
                    monthProfitSum = productProfit;
                    monthPreferentialSum = preferentialAmount;
                    monthChildCountSum = 1;
                }
                data.add(temp);
            }
            // The last month's header is filled here, since no further month change will close it.
            if (monthTotalHashMap != null) {
                if (reportHelper.shouldQueryTotals() && !isExportCsv) {
                    // Totals for reportHelper.dateFormat, the date of the last header opened, are
                    // written to amount, childCount and preferentialAmount from indexes 0, 1 and
                    // 2; this branch leaves the profit column unset.
                    String[] day = reportHelper.getTotalsForDate(reportHelper.dateFormat);
                    monthTotalHashMap.put(TransactionReport2.exportAmountLabel, day[0]);
                    monthTotalHashMap.put("childCount", day[1]);
                    monthTotalHashMap.put("preferentialAmount", day[2]);
                } else {
                    monthTotalHashMap.put(TransactionReport2.exportAmountLabel, reportHelper.formatAmount(monthAmountSum));
                    monthTotalHashMap.put(TransactionReport2.exportProfitLabel, reportHelper.formatAmount(monthProfitSum));
                    monthTotalHashMap.put("preferentialAmount", reportHelper.formatAmount(monthPreferentialSum));
                    monthTotalHashMap.put("childCount", monthChildCountSum + "");
                }
            }
            if (isExportCsv) {
                // Index 0 holds the row count from params, index 1 the summed amount and index 2
                // the summed profit.
                reportHelper.exportTotals = new double[3];
                reportHelper.exportTotals[0] = params.count;
                reportHelper.exportTotals[1] = allMonthAmountSum;
                reportHelper.exportTotals[2] = allMonthProfitSum;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return data;
    }

    /**
     * Returns amount, count and profit read from sum0, count1 and sum2 of the first result row. On
     * a failed response, an empty list or an exception, the defaults "0" are returned; errors are
     * printed, not thrown.
     */
    @Override
    public String[] getTotals(String sql) {
        HashMap<String, Object> hashMapTotal = new HashMap<>();
        hashMapTotal.put("sql", sql);
        NetworkRequester requester = new NetworkRequester();
        String amount = "0";
        String count = "0";
        String profit = "0";
        try {
            Map<String, String> params3Map = requester.buildParams(hashMapTotal);
            NetworkResponse3 response3 = requester.post(params3Map, ApiUrls.getQueryUrl(), 1);
            if (response3.isSuccess()) {
                ArrayList<Map<String, String>> data3 = JsonParser.parseList((Object) response3.getData());
                if (data3 != null) {
                    Map<String, String> total = data3.get(0);
                    amount = reportHelper.formatAmountText(total.get("sum0"));
                    count = total.get("count1");
                    profit = reportHelper.formatAmountText(total.get("sum2"));
                }
            } else {
                ToastUtil.showToast(response3.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[]{amount, count, profit};
    }

    @Override
    public Pair<Integer, String> getCountAndIds(String sql) {
        HashMap<String, Object> hashMapTotal = new HashMap<>();
        hashMapTotal.put("sql", sql);
        NetworkRequester requester = new NetworkRequester();
        int itemSize = 0;
        ArrayList<Map<String, String>> tempMaps;
        StringBuilder orderNumberStringBuilder = new StringBuilder();
        try {
            Map<String, String> params3Map = requester.buildParams(hashMapTotal);
            NetworkResponse3 response3 = requester.post(params3Map, ApiUrls.getQueryUrl(), 1);
            if (response3.isSuccess()) {
                tempMaps = JsonParser.parseList((Object) response3.getData());
                if (tempMaps != null) {
                    itemSize = tempMaps.size();
                    for (int index = 0; index < tempMaps.size(); index++) {
                        Map<String, String> temp = tempMaps.get(index);
                        // Doubling single quotes keeps each value a single SQL literal. Example:
                        // A1 and O'B give 'A1','O''B'.
                        String orderNo = String.valueOf(temp.get("sOrderNO")).replace("'", "''");
                        if (index == 0) {
                            orderNumberStringBuilder.append("'").append(orderNo).append("'");
                        } else {
                            orderNumberStringBuilder.append(",'").append(orderNo).append("'");
                        }
                    }
                }
            } else {
                ToastUtil.showToast(response3.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Pair<>(itemSize, orderNumberStringBuilder.toString());
    }


    /**
     * Compares calendar years in the device's default time zone, so the result depends on that
     * zone near New Year.
     */
    public boolean isSameYear(long dateTime) {
        // 当前年份
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        // 获取传入时间戳的年份
        cal.setTime(new Date(dateTime));
        int y2 = cal.get(Calendar.YEAR);

        return y == y2;
    }

    @Override
    public double[] getSummaryValues(String sql, ReportParams params, ReportInitValueEntity reportInitValueEntity) {
        double[] productStats = new double[4];
        HashMap<String, Object> hashMapTotal = new HashMap<>();
        hashMapTotal.put("sql", sql);
        NetworkRequester requester = new NetworkRequester();
        try {
            Map<String, String> params3Map = requester.buildParams(hashMapTotal);
            NetworkResponse3 response3 = requester.post(params3Map, ApiUrls.getQueryUrl(), 1);
            if (response3.isSuccess()) {
                ArrayList<Map<String, String>> data3 = JsonParser.parseList((Object) response3.getData());
                if (data3 != null) {
                    Map<String, String> total = data3.get(0);
                    productStats[0] = ToastUtil.parseDouble(total.get("productQty"));
                    productStats[1] = ToastUtil.parseDouble(total.get("amount"));
                    productStats[2] = ToastUtil.parseDouble(total.get("profit"));
                    productStats[3] = 0;
                }
            } else {
                ToastUtil.showToast(response3.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productStats;
    }

    @Override
    public void setSql(String sql) {
        this.sql = sql;
    }

}
