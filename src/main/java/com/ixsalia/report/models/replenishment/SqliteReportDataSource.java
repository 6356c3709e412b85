/*
 * Runs report SQL against a local SQLite database and turns each order row into a string map. It
 * inserts a month header row, carrying that month's sums, whenever an order's month differs from
 * the last month seen. setSql must be called before buildReport, which reads the query stored
 * there. The TransactionReport2 config supplies the database, labels, pay-mode names and number
 * formatting. buildReport also writes the config's currentMonth and dateFormat fields, so that
 * state carries over between calls. The remaining methods each run a SQL string given by the
 * caller and read columns by fixed position.
 */
package com.ixsalia.report.models.replenishment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.logger.LogMessage;
import com.ixsalia.util.logger.LqkLogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SqliteReportDataSource implements ReportDataSource {

    private Context context;
    private TransactionReport2 config;//报表条件对象
    private String sqlQuery;//数据库查询语句
    private SQLiteDatabase database;//数据库对象

    /**
     * The database reference is read from the config once, here, so every later query runs on that
     * same database.
     */
    public SqliteReportDataSource(Context context, TransactionReport2 config) {
        this.context = context;
        this.config = config;
        this.database = config.getDatabase();
    }

    @Override
    public ArrayList<HashMap<String, String>> buildReport(ReportParams params, ReportInitValueEntity paramsEntity) {
        ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();//准备对象
        final Time ts = new Time();
        // The export flag also acts as the detail switch. Only in export mode are the payment,
        // member, tax and source columns read, and the final totals query is skipped.
        boolean isDetail = params.isExport;
        final Cursor c = database.rawQuery(sqlQuery, null);//打开游标
        HashMap<String, String> lastRow = null;//当前月份的表头行
        boolean first = true;
        int count = 0;
        int countIdx = -1;
        int productNamesIdx = -1;
        int qtyIdx = -1;
        double totalAmount = 0d;
        double totalProfix = 0d;
        double totalPreferentialAmount = 0d;
        int idProductTransacTypes = -1;
        int idProfit = -1;
        int idAmount = -1;
        int idTime = -1;
        int idSource = -1;
        int idPreferentialAmount = -1;
        int idPayMode = -1;
        int idPayCash = -1;
        int idVipBalance = -1;
        int idVipName = -1;
        int idUserPhone = -1;
        int idRemark = -1;
        int idBillNumber = -1;
        int idTableNum = -1;
        int idPoint = -1;
        int idTax = -1;
        int idRounding = -1;

        int idDiscount = -1;
        try {
            while (c.moveToNext()) {
                //处理查询结果
                if (first) {
                    countIdx = c.getColumnIndex("orderNo");
                    productNamesIdx = c.getColumnIndex("productNames");
                    qtyIdx = c.getColumnIndex("qty");
                    idProfit = c.getColumnIndex("profit");
                    idAmount = c.getColumnIndex("amounts");
                    idTime = c.getColumnIndex("dateTime");
                    idProductTransacTypes = c.getColumnIndex("productTransacTypes");
                    idSource = c.getColumnIndex("source");
                    idPreferentialAmount = c.getColumnIndex("preferentialAmount");
                    if (isDetail) {
                        idPayMode = c.getColumnIndex("accountIDs");
                        idPayCash = c.getColumnIndex("accountAmounts");
                        idVipBalance = c.getColumnIndex("bpartnerNewAmount");
                        idVipName = c.getColumnIndex("bpartnerNumber");
                        idUserPhone = c.getColumnIndex("userPhone");
                        idRemark = c.getColumnIndex("sHeaderText");
                        idBillNumber = c.getColumnIndex("billNumber");
                        idTableNum = c.getColumnIndex("tableNum");
                        idPoint = c.getColumnIndex("point");
                        idTax = c.getColumnIndex("tax");
                        idRounding = c.getColumnIndex("amountRounding");
                        idDiscount = c.getColumnIndex("discount");
                    }
                    first = false;
                }
                HashMap<String, String> rn = new HashMap<String, String>();
                rn.put("orderNo", c.getString(countIdx));
                String productNames = c.getString(productNamesIdx);
                String qtyStr = c.getString(qtyIdx);
                String[] productNameArrays = null;
                // Names, quantities and transaction types are parallel lists joined by ",,", so
                // index i in each list refers to the same item. The quantity list sets the loop
                // length. When names are empty, a null-filled array of that length is used
                // instead.
                String[] qtyArrays = qtyStr.split(",,");
                if (TextUtils.isEmpty(productNames)) {
                    productNameArrays = new String[qtyArrays.length];
                } else {
                    productNameArrays = productNames.split(",,");
                }
                String productTransacType = c.getString(idProductTransacTypes);
                String[] productTransacTypesArray = productTransacType.split(",,");
                StringBuilder sb = new StringBuilder();

                String tempTransacType = null;
                try {
                    int n = 0;
                    for (int i = 0; i < qtyArrays.length; i++) {
                        // Only items of these four types are added to the product label. The first
                        // matching type is kept in tempTransacType and later decides the sign
                        // flips. Items whose quantity contains '-' are left out, and '/' separates
                        // the kept items. For example, qty "2,,-1", names "A,,B" and a matching
                        // type on both items give "A" followed by the suffix for 2.
                        if ("100004".equals(productTransacTypesArray[i]) || "100066".equals(productTransacTypesArray[i]) || "100005".equals(productTransacTypesArray[i]) || "100047".equals(productTransacTypesArray[i])) {
                            if (tempTransacType == null) {
                                tempTransacType = productTransacTypesArray[i];
                            }
                            if (!qtyArrays[i].contains("-")) {
                                if (n > 0) {
                                    sb.append("/");
                                }
                                n++;
                                sb.append(productNameArrays[i]);
                                sb.append(config.formatQtySuffix(qtyArrays[i]));
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        LqkLogHelper.log(
                                new LogMessage(
                                        TransactionReport2.class.getName(),
                                        "getData",
                                        "0",
                                        "交易明报表异常版本" + LQKVersion.getVersionName() +
                                                "\r\n" + "【手机号】：" + RootApplication.getPreferences().getUserPhone() +
                                                "<br/>" + "【订单号】：" + rn.get("orderNo") +
                                                "<br/>" + " 【商品名字字符串】" + productNames +
                                                "<br/>" + " 【商品数量字符串】" + c.getString(qtyIdx) +
                                                "<br/>"), LqkLogHelper.LogResultType.UNKNOWN, LqkLogHelper.LogTopicType.CRASH);
                    } catch ( Exception e1) {
                        // If logging itself fails, only the stack trace is printed, so one bad row
                        // never stops the report.
                        e1.printStackTrace();
                    }
                }

                rn.put(TransactionReport2.exportProductLabel, sb.toString());

                double profit = c.getDouble(idProfit);
                double amount = c.getDouble(idAmount);
                double preferentialAmount = c.getDouble(idPreferentialAmount);
                // For type 100005 the profit is negated, so a stored 12.5 becomes -12.5. The
                // negated value is also the one added to the month sums.
                if ("100005".equals(tempTransacType)) {
                    profit = profit * -1;
                }

                rn.put(TransactionReport2.exportAmountLabel, config.formatAmount(amount));
                rn.put(TransactionReport2.exportProfitLabel, config.formatAmount(profit));

                long time = c.getLong(idTime);
                ts.set(time);
                // ts keeps this order's time, and its month field drives the grouping below. The
                // formatted text is split on spaces: dt[0] is the date used for month rows and
                // dt[1] is shown as the order time, so the pattern must produce a space.
                String date_time = ts.format(ReportModel2.getDateTimePattern());
                String[] dt = date_time.split(" ");
                String date = dt[0];
                rn.put("orderTime", time + "");
                rn.put(TransactionReport2.exportTimeLabel, dt[1]);

                int source = c.getInt(idSource);
                rn.put("sourceCode", source + "");

                if (isDetail) {
                    String payMode = c.getString(idPayMode);
                    String payCash = c.getString(idPayCash);
                    // Points default to 0 when the point column is absent; the other detail
                    // columns are read without such a check.
                    double point = 0;
                    if (idPoint >= 0) {
                        point = c.getDouble(idPoint);
                    }
                    double tax = c.getDouble(idTax);
                    double rounding = c.getDouble(idRounding);
                    if ("100005".equals(tempTransacType)) {
                        rounding = rounding * -1;
                    }
                    rn.put(TransactionReport2.exportPointsLabel, config.formatAmount(point));
                    // Pay modes and their amounts are parallel ",," lists. Each mode's display
                    // name becomes a key holding its amount, and entries beyond the shorter list
                    // are ignored. Two modes that map to the same name overwrite each other.
                    if (payMode != null && payCash != null) {
                        String[] payModes = payMode.split(",,");
                        String[] payCashes = payCash.split(",,");
                        for (int i = 0; i < payModes.length && i < payCashes.length; i++) {
                            rn.put(config.getPayModeName(payModes[i]), config.formatAmountText(payCashes[i]));
                        }
                    }
                    rn.put(TransactionReport2.exportVipBalanceLabel, c.getString(idVipBalance));
                    rn.put(TransactionReport2.exportVipNameLabel, c.getString(idVipName));
                    rn.put(TransactionReport2.exportUserLabel, c.getString(idUserPhone));
                    rn.put(TransactionReport2.exportRemarkLabel, c.getString(idRemark));
                    rn.put(TransactionReport2.exportTimeLabelAlt, date_time);
                    rn.put(TransactionReport2.exportBillLabel, c.getString(idBillNumber));
                    rn.put(TransactionReport2.exportTableNumLabel, c.getString(idTableNum));

                    // Pre-tax product amount = amount − tax − rounding − points. For example, 100
                    // − 6 − 0.2 − 3 = 90.8. Rounding here has already been negated for type
                    // 100005.
                    rn.put(TransactionReport2.exportTaxProductLabel, config.formatAmount(amount - tax - rounding - point));
                    rn.put(TransactionReport2.exportTaxLabel, config.formatAmount(tax));
                    // The displayed discount is the discount column plus points and rounding,
                    // shown negated. For example, discount 5, points 3 and rounding 0.2 give -8.2.
                    double discount = c.getDouble(idDiscount) + (point + rounding);
                    rn.put(TransactionReport2.exportDiscountLabel, config.formatAmount(-discount));
                    rn.put(TransactionReport2.exportRoundingLabel, config.formatAmount(rounding));

                    // Source codes other than 0, 1 and 3 get no source label, but the raw code is
                    // always stored under sourceCode.
                    if (source == 0) {
                        rn.put(TransactionReport2.exportSourceLabel, config.eatSourceLabel);
                    } else if (source == 1) {
                        rn.put(TransactionReport2.exportSourceLabel, config.weixinSourceLabel);
                    } else if (source == 3) {
                        rn.put(TransactionReport2.exportSourceLabel, config.koubeiSourceLabel);
                    }
                }
                // 同一月份的订单累加到该月的表头行，换月时新建表头行
                if (String.valueOf(ts.month + 1).equals(config.currentMonth)) {
                    if (lastRow != null) {
                        totalAmount += amount;
                        totalProfix += profit;
                        totalPreferentialAmount += preferentialAmount;
                        count++;
                    }
                } else {
                    // The header row holds the order's date, the date formatted by the config, and
                    // a product label made of the month number plus the localized month word.
                    // markHeaderRow flags it as a header.
                    HashMap<String, String> monthRow = new HashMap<String, String>();
                    ts.set(time);
                    monthRow.put(TransactionReport2.exportDateLabel, date);
                    monthRow.put(TransactionReport2.exportTimeLabel, config.formatDateLabel(date));
                    monthRow.put(TransactionReport2.exportProductLabel, String.format("%d %s", ts.month + 1, context.getString(R.string.pos_report_month)));
                    ReportModel2.markHeaderRow(monthRow);

                    monthRow.put("hideLine", "true");
                    // hideLine is set on both the new header and the first order under it.
                    rn.put("hideLine", "true");

                    al.add(monthRow);

                    // The new month and the date of its first order are saved in the config. That
                    // date is what the totals query at the end uses for the last month.
                    config.currentMonth = String.valueOf(ts.month + 1);
                    config.dateFormat = date;

                    // Closing the previous month: its header receives the formatted sums and the
                    // child count.
                    if (lastRow != null) {
                        lastRow.put(TransactionReport2.exportAmountLabel, config.formatAmount(totalAmount));
                        lastRow.put(TransactionReport2.exportProfitLabel, config.formatAmount(totalProfix));
                        lastRow.put("preferentialAmount", config.formatAmount(totalPreferentialAmount));
                        lastRow.put("childCount", count + "");
                    }

                    lastRow = monthRow;
                    // The sums restart from this order, so the count begins at 1 and the order is
                    // not added twice.
                    totalAmount = amount;
                    totalProfix = profit;
                    totalPreferentialAmount = preferentialAmount;
                    count = 1;
                }
                al.add(rn);
            }
        } finally {
            // The cursor is closed even if row processing throws.
            c.close();//关闭游标
        }

        // An empty cursor leaves lastRow null and returns an empty list. For the last month, when
        // the config asks for queried totals outside export mode, the header takes amount, count
        // and preferential amount from totals positions 0, 1 and 2, and its profit is left unset.
        // Otherwise it takes the running sums.
        if (lastRow != null) {
            if (config.shouldQueryTotals() && !isDetail) {
                String[] totals = config.getTotalsForDate(config.dateFormat);
                lastRow.put(TransactionReport2.exportAmountLabel, totals[0]);
                lastRow.put("childCount", totals[1]);
                lastRow.put("preferentialAmount", totals[2]);
            } else {
                lastRow.put(TransactionReport2.exportAmountLabel, config.formatAmount(totalAmount));
                lastRow.put(TransactionReport2.exportProfitLabel, config.formatAmount(totalProfix));
                lastRow.put("preferentialAmount", config.formatAmount(totalPreferentialAmount));
                lastRow.put("childCount", count + "");
            }
        }
        return al;
    }

    /**
     * Runs the given string as SQL and reads the first row. Columns 0 and 2 are formatted as
     * amounts and column 1 is read as an integer count. The logged time covers only the move to
     * the first row, after rawQuery has already returned.
     */
    @Override
    public String[] getTotals(String payModeId) {
        Cursor c = database.rawQuery(payModeId, null);
        long sumPayModeTime = System.currentTimeMillis();
        c.moveToFirst();

        ToastUtil.log("手动查询该天总金额的SQL语句的时间:" + (System.currentTimeMillis() - sumPayModeTime));

        String payCash = config.formatAmount(c.getDouble(0));
        String pronums = c.getInt(1) + "";
        String income = config.formatAmount(c.getDouble(2));
        c.close();
        return new String[]{payCash, pronums, income};
    }

    @Override
    public Pair<Integer, String> getCountAndIds(String queryUserModeSql) {
        Cursor c = database.rawQuery(queryUserModeSql, null);
        int count = c.getCount();
        StringBuilder ids = new StringBuilder();
        if (c.moveToFirst()) {
            ids.append("'").append(c.getString(0)).append("'");
            while (c.moveToNext()) {
                ids.append(",'").append(c.getString(0)).append("'");
            }
        }
        c.close();
        return new Pair<Integer, String>(count, ids.toString());
    }

    @Override
    public double[] getSummaryValues(String staffId, ReportParams paramsEntity, ReportInitValueEntity reportInitValueEntity) {
        double[] values = new double[4];
        Cursor c = database.rawQuery(staffId, null);
        if (c.moveToFirst()) {
            values[0] = c.getDouble(0);
            values[1] = c.getDouble(1);
            values[2] = c.getDouble(2);
            values[3] = 0;
        }
        c.close();
        return values;
    }


    @Override
    public void setSql(String sql) {
        sqlQuery = sql;
    }
}
