/*
 * Builds SQL for a transaction report over product-document lines and runs it through a report
 * data source. The results become an on-screen page, a printed summary or an export sheet.
 * setReportInitValue must run first: it resets paging, opens the database when dataSource is 0,
 * and assembles the shared whereClause from transaction types, source, date range, products, users
 * and shop. getReportData then fetches one page of order numbers (or, when exporting without a
 * product filter, the whole filtered set), builds per-order detail SQL and hands it to queryRunner
 * with a ReportParams. An optional pay-mode inner join on account documents narrows queries to one
 * account, and summaries and monthly totals reuse the same where clause, while the printed totals
 * build their own date-and-shop filter.
 */
package com.ixsalia.report.models.replenishment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.print.usage.PrintUsageHelper;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.report.models.ExportableReport;
import com.ixsalia.report.models.ExportSheet;
import com.ixsalia.report.models.ReportDataProvider;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TransactionReport2 extends ReportModel2 implements ReportDataProvider, ExportableReport {
    /**
     * Each label is a static final resolved from application resources once, when the class
     * initialises, so it keeps the locale that was active at that moment.
     */
    public static final String exportDateLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_date);

    public static final String exportTimeLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_time);

    /**
     * Reads the same resource as exportTimeLabel; exportReport uses this one as the time column
     * header.
     */
    public static final String exportTimeLabelAlt

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_time);

    public static final String exportSourceLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_source);

    public static final String exportProductLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_product);

    public static final String exportAmountLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_amount);

    public static final String exportProfitLabel

      = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_export_profit);

    public static final String exportPayCashLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_cash);

    public static final String exportPayVipLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_vip);

    //会员名称
    public static final String exportVipNameLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_vip_name);

    public static final String exportVipBalanceLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_vip_balance);

    public static final String exportPayAlipayLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_alipay);

    public static final String exportPayWeixinLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_weixin);

    public static final String exportPayMeituanLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_meituan);

    public static final String exportPayDazhongLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_dazhong);

    public static final String exportPayDianpuLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_dianpu);

    public static final String exportPayCustomLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_custom);

    public static final String exportUserLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_user);

    public static final String exportBillLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_bill);

    public static final String exportTableNumLabel

      = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_export_table_num);

    public static final String exportTaxLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_tax);

    public static final String exportPointsLabel

      = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_export_points);

    public static final String exportTaxProductLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_tax_product);

    public static final String exportDiscountLabel

      = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_discount);

    public static final String exportRoundingLabel

      = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_export_rounding);

    public static final String exportRemarkLabel

      = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.remark);

    /**
     * Order-source display names, resolved per instance at construction rather than once per
     * class.
     */
    public String eatSourceLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_order_source_eat);

    public String weixinSourceLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_order_source_weixin);

    public String koubeiSourceLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_order_source_koubei);

    /**
     * Shared filter built by setReportInitValue and appended after "where" by the order-list,
     * summary and monthly-sum queries; it stays null until that method has run.
     */
    private String whereClause;

    /**
     * True when at least one product ID was given; during export it switches getReportData onto
     * the order-list path so the per-order product check applies.
     */
    private boolean hasProductFilter;
    private String productFilterSql;
    /**
     * Opened in setReportInitValue only when dataSource is 0, and read directly by
     * buildPrintContent, so printing depends on that initialisation having run.
     */
    private SQLiteDatabase database;
    private long[] productIds;
    /**
     * Kept alongside the superclass copy; buildPayJoin, getSummaryValues and setReportInitValue
     * read pay mode, range, user and guide from it.
     */
    private ReportInitValueEntity initValue;
    private String sourceFilter;
    /**
     * Holds the join from the most recent buildPayJoin call; appendAmountSum appends this field
     * instead of rebuilding it, so it reflects whichever pay mode was current at that last call.
     */
    private String payJoinSql;
    /**
     * Copied from the init value and passed to the data source as the range for detail queries.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Cleared together with the paging state on every setReportInitValue.
     */
    public String cachedSql;
    public String dateFormat;
    /** 联网导出时的合计：单数、金额、毛利 */
    public double[] exportTotals;
    /**
     * Runs the generated SQL; the count, detail, summary and monthly-total queries go through it,
     * while the print queries use database directly.
     */
    private ReportDataSource queryRunner;

    /**
     * The data source is created once per report and receives this instance along with the
     * context.
     */
    public TransactionReport2(Context context) {
        super(context);
        queryRunner = new ReportModelSwitch(this.context, this);
    }

    /**
     * Equivalent to !isExport() || hasProductFilter: on screen the report always pages by order
     * number, and an export does so only when a product filter needs the per-order check;
     * otherwise the export reads details straight from whereClause.
     */
    private boolean isOrderListMode() {
        return !isExport() || (isExport() && hasProductFilter);
    }

    /**
     * Summary query: column 0 sums quantities of type 100004 lines (the in(...) test yields 1 or
     * 0), column 1 the received amount with lines of any direction other than 300001 subtracted,
     * column 2 counts distinct orders despite its alias profit. A line receiving 30 in direction
     * 300001 and another of 10 in a different direction give an amount of 20.
     */
    private void appendProductQuery(StringBuilder sql, String select) {
        sql.append("select ")
                .append("sum(tpd.nProductQty*(tpd.nProductTransacType in(100004)) ")
                .append(") productQty")
                .append(", sum(case when tpd.nStcokDirection=300001 then tpd.fReceived else -tpd.fReceived end) amount")
                .append(",count(distinct tpd.sorderNo) profit")
                .append(" from ").append(select).append("t_productdoc  tpd").append(buildPayJoin(select))
                .append(" where ").append(whereClause);
    }

    /**
     * Returns an inner join on t_accountdoc that matches account rows by shop and order number, or
     * an empty string when no pay mode is set or its account is 0; either result is also stored in
     * payJoinSql. Being an inner join, it keeps only lines of orders that have a matching account
     * row.
     */
    private String buildPayJoin(String select) {
        if (initValue.getPayModeID() != null && (initValue.getPayModeID().accountID != 0)) {

            int nAccountID = initValue.getPayModeID().accountID;
            // Accounts 10007 and 10009 also accept rows whose nSpareField1 is 4 or 6, and a custom
            // pay type needs both the account and its own ID in nSpareField1. For 10007 this
            // yields: inner join t_accountdoc tad on (tad.nAccountID=10007 or tad.nSpareField1=4)
            // and tad.nShopID=<shop> and tad.sText=tpd.sOrderNo.
            payJoinSql = " inner join " + select + "t_accountdoc tad on "
                    + (nAccountID == 10007 ? "(tad.nAccountID=" + nAccountID + " or tad.nSpareField1="
                    + 4 + ")" :
                    nAccountID == 10009 ? "(tad.nAccountID=" + nAccountID + " or tad.nSpareField1="
                            + 6 + ")" :
                            initValue.getPayModeID().isCustomPayType() ? "tad.nAccountID=" + nAccountID + " and tad.nSpareField1="
                                    + initValue.getPayModeID().ID :
                                    "tad.nAccountID=" + nAccountID)
                    + " and tad.nShopID=" + getShopId()
                    + " and tad.sText=tpd.sOrderNo ";
        } else {
            payJoinSql = "";
        }
        return payJoinSql;
    }

    /**
     * Must be called before any query: it resets paging (pageAnchor, cachedSql, pageIndex), copies
     * products and range, and rebuilds whereClause. The source filter is read here, so
     * setSourceFilter has to be called first to take effect.
     */
    @Override
    public void setReportInitValue(ReportInitValueEntity reportInitValueEntity) {
        this.initValue = reportInitValueEntity;
        super.setReportInitValue(reportInitValueEntity);
        pageAnchor = null;
        cachedSql = null;
        pageIndex = 0;
        productIds = reportInitValueEntity.getProductIDs();
        startTime = reportInitValueEntity.getStart();
        endTime = reportInitValueEntity.getEnd();
        if (dataSource == 0) {
            try {
                database = openDatabase(startTime, endTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Later clauses all begin with " and", so the transaction-type test comes first to head
        // the chain.
        StringBuilder sql = new StringBuilder();
        sql.append(" tpd.nProductTransacType in(");
        String paySales = reportInitValueEntity.getPaySales();
        // paySales is inserted verbatim as the list inside in(...); without it only type 100004
        // lines are selected.
        if (paySales != null) {
            sql.append(paySales);
            sql.append(")");
        } else {
            sql.append("100004)");
        }
        if (!StringUtil.isEmpty(sourceFilter)) {
            sql.append(" and tpd.nSpareField2 in(");
            sql.append(sourceFilter);
            sql.append(")");
        }
        long start = reportInitValueEntity.getStart();
        long end = reportInitValueEntity.getEnd();
        // A range is added when either bound is positive: start 0 and end 500 give nDateTime >=0
        // and nDateTime<=500, while both at 0 leave dates unrestricted.
        if (start > 0 || end > 0) {
            sql.append(" and tpd.nDateTime >=")
                    .append(start)
                    .append(" and tpd.nDateTime<=")
                    .append(end);
        }
        // For IDs {3, 7}, the where clause gets "(tpd.nProductID=3 or tpd.nProductID=7)".
        // productFilterSql becomes "sum(tpd.nProductID=3)>0 and sum(tpd.nProductID=7)>0", which
        // appendOrderList uses as a HAVING clause over the lines of each order.
        // productFilterSql is only rebuilt for two or more IDs, and only read in that case.
        if (productIds == null) {
            hasProductFilter = false;
        } else {
            int sizeCount = productIds.length;
            // An empty array counts as no filter, the same as null.
            hasProductFilter = sizeCount > 0;
            if (hasProductFilter) {
                sql.append(" and (tpd.nProductID=").append(productIds[0]);
                for (int i = 1; i < sizeCount; i++) {
                    sql.append(" or tpd.nProductID=" + productIds[i]);
                }
                sql.append(")");
                if (sizeCount > 1) {
                    StringBuilder sb = new StringBuilder(" sum(tpd.nProductID=" + productIds[0] + ")>0");
                    for (int i = 1; i < sizeCount; i++) {
                        sb.append(" and sum(tpd.nProductID=")
                                .append(productIds[i])
                                .append(")>0");
                    }
                    productFilterSql = sb.toString();
                }
            }
        }
        long userID = reportInitValueEntity.getUserID();
        // User and guide filters apply only to IDs above 1, so 0 and 1 both mean all users.
        if (userID > 1) {
            sql.append(" and tpd.nUserID=")
                    .append(userID);
        }
        long guideUserID = initValue.getGuideUserID();
        if (guideUserID > 1) {
            // The guide ID is compared as a quoted string against sSpareField5.
            sql.append(" and tpd.sSpareField5='")
                    .append(guideUserID)
                    .append("'");
        }
        // Every where clause ends with the shop, a deletion flag that is null or not 1, and
        // nPhysicalInventoryID 5; the trailing space lets appendOrderList append "group by"
        // directly after it.
        whereClause = sql.append(" and tpd.nShopID=").append(getShopId())
                .append(" and (tpd.nDeletionFlag is null or tpd.nDeletionFlag!=1) ")
                .append("and tpd.nPhysicalInventoryID = 5 ")
                .toString();
        ToastUtil.log("查询条件：" + whereClause);
    }

    @Override
    public ArrayList<HashMap<String, String>> getReportData() {
        // First query: at most one page of order numbers (getLimitSql), newest first; the data
        // source returns how many it found and a string that is placed inside in(...).
        String sql = buildOrderNoSql();
        Pair<Integer, String> pair = queryRunner.getCountAndIds(sql);
        int count = pair.first;
        long time = System.currentTimeMillis();
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        boolean isOrderList = isOrderListMode();
        boolean getHasMore = false;
        String where;
        if (isOrderList) {
            if (!isExport()) {
                // A full page implies there may be more: with a page size of 50, finding 50 orders
                // sets hasNextPage true and finding 49 sets it false.
                getHasMore = count >= getPageSize();
                setHasNextPage(getHasMore);
            }
            where = "tpd.sOrderNo in(" + pair.second + ")";
        } else {
            if (!isExport()) {
                setHasNextPage(getHasMore);
            }
            where = whereClause;
        }
        // When no orders are found, the detail query is skipped and an empty list is returned.
        if (count > 0) {
            sql = buildDetailSql(where);
            queryRunner.setSql(sql);
            ReportParams params = new ReportParams();
            params.isExport = isExport();
            // The count passed is the number of order numbers, not the number of detail rows.
            params.count = pair.first;
            params.startTime = startTime;
            params.endTime = endTime;
            data = queryRunner.buildReport(params, initValue);
            ToastUtil.log("获取数据一共耗时：" + (System.currentTimeMillis() - time));
        }
        return data;
    }

    private String buildDetailSql(String where) {
        StringBuilder sql = new StringBuilder();
        String shopId = getShopId();
        appendOrderDetail(where, shopId, sql, "");
        sql.append("  order by dateTime desc");
        ToastUtil.log("最终查询的SQL语句：" + sql);
        return sql.toString();
    }

    /**
     * Order-number query for one page; its order by relies on the dateTime alias defined in
     * appendOrderList.
     */
    private String buildOrderNoSql() {
        StringBuilder sql = new StringBuilder();
        appendOrderList(sql, "");
        sql.append(" order by dateTime desc ");
        sql.append(getLimitSql());
        ToastUtil.log("查询前50个单据号的SQL语句：" + sql);
        return sql.toString();
    }

    /**
     * Moves to the day after the last day of the month at the same time of day, then steps back
     * one second.
     */
    public long getMonthEnd(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));
        // For a timestamp on day 12 of a 30-day month at 10:30:00, this sets day 30, adds a day to
        // reach day 1 of the next month, then subtracts a second, giving day 1 at 10:29:59; only a
        // midnight input gives the last second of the month.
        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.add(Calendar.DATE, 1);
        int second = -1;
        cal.add(Calendar.SECOND, second);
        date = cal.getTime().getTime() - 0L;
        return date;
    }

    /**
     * Keeps the time of day and moves only to day 1, so a midnight input yields the first instant
     * of the month.
     */
    public long getMonthStart(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));
        cal.set(Calendar.DATE, 1);
        date = cal.getTime().getTime();
        return date;
    }

    /**
     * Quantities written as 1 followed by a point and zeros ("1.0", "1.00") get no suffix; "1"
     * without a point and "2.0" both get " X" plus the formatted quantity.
     */
    public String formatQtySuffix(String productQty) {
        if (productQty.matches("1\\.0+")) {
            return "";
        }
        return " X" + ToastUtil.formatQuantity(context, productQty, false);
    }

    /**
     * Maps account IDs to labels, for example 10001 to cash, 10007 to the Alipay label and 10009
     * to the Weixin label; any unlisted ID, including null, yields the literal "未知".
     */
    public String getPayModeName(String payModeType) {
        if ("10001".equals(payModeType)) {
            return exportPayCashLabel;
        } else if ("10006".equals(payModeType)) {
            return exportPayVipLabel;
        } else if ("10007".equals(payModeType)) {
            return exportPayAlipayLabel;
        } else if ("10010".equals(payModeType)) {
            return exportPayMeituanLabel;
        } else if ("10011".equals(payModeType)) {
            return exportPayDazhongLabel;
        } else if ("10008".equals(payModeType)) {
            return exportPayDianpuLabel;
        } else if ("10009".equals(payModeType)) {
            return exportPayWeixinLabel;
        } else if ("10013".equals(payModeType)) {
            return exportPayCustomLabel;
        } else {
            return "未知";
        }
    }

    /**
     * Although it takes a single day, the range spans the whole month containing it: a day parsed
     * to midnight gives a start of day 1 at 00:00:00 and an end on the last day at 23:59:59. An
     * unparsable day returns three "0" strings without querying. This range is ANDed with
     * whereClause, which may carry its own range from the init value, so only the overlap counts.
     */
    public String[] getTotalsForDate(String day) {
        String queryingSql;
        SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormatPattern());
        try {
            long now = dateFormat.parse(day).getTime();
            long start = getMonthStart(now);
            long end = getMonthEnd(now);
            StringBuilder sql = new StringBuilder();
            appendAmountSum(start, end, sql, "");
            queryingSql = sql.toString();
            ToastUtil.log("手动查询该天总金额的SQL语句:" + queryingSql);
        } catch (ParseException e) {
            e.printStackTrace();
            return new String[]{"0", "0", "0"};
        }
        return queryRunner.getTotals(queryingSql);
    }

    /**
     * Read only when setReportInitValue builds whereClause, where the value is inserted verbatim
     * into nSpareField2 in(...).
     */
    public void setSourceFilter(String source) {
        this.sourceFilter = source;
    }

    @Override
    protected double[] getSummaryValues() {
        String sql;
        String select = "";
        StringBuilder builder = new StringBuilder();
        appendProductQuery(builder, select);
        sql = builder.toString();
        ReportParams params = new ReportParams();
        params.isExport = isExport();
        params.pageIndex = pageIndex;
        params.startTime = initValue.getStart();
        params.endTime = initValue.getEnd();
        params.userId = initValue.getUserID();
        params.pageSize = String.valueOf(getPageSize());
        return queryRunner.getSummaryValues(sql, params, initValue);
    }

    /**
     * Per-product tax rows: product amount from fSpareField4 and tax from fAmount, both negated
     * for lines not in direction 300001, over type 100060 lines joined to t_tax by product ID and
     * grouped by product. The where argument must itself begin with " where", as the one from
     * buildPrintContent does.
     */
    private void appendTaxSelect(String where, StringBuilder sql) {
        sql.append("select ")
                .append("t_tax.sName sName,t_tax.fValue fValue")
                .append(",sum(case when tpd.nStcokDirection=300001 then tpd.fSpareField4 else -tpd.fSpareField4 end) amountOfProduct")
                .append(",sum(case when tpd.nStcokDirection=300001 then tpd.fAmount else -tpd.fAmount end) amountOfTax ")
                .append(",tpd.nProductID nProductID")
                .append(" from ")
                .append("t_productdoc tpd ")
                .append(" left join t_tax on tpd.nProductID=t_tax._id ")
                .append(where)
                .append(" and tpd.nProductTransacType =100060")
                .append(" group by tpd.nProductID");
    }

    @Override
    @NonNull
    public String getExportMailTitle() {
        return context.getString(R.string.pos_report_export_mail_title_replenishment);
    }

    /**
     * With two or more products, lines are grouped by order and the HAVING filter keeps an order
     * only if every selected product appears in it: for products 3 and 7, an order with lines for
     * both passes, while one with only 3 does not. With zero or one product, whereClause alone
     * selects the orders.
     */
    private void appendOrderList(StringBuilder sql, String select) {
        if (productIds != null && productIds.length > 1) {
            sql.append("select tpd.sOrderNo sOrderNO, group_concat(tpd.nProductID) productIDs,tpd.nDateTime dateTime from ").append(select).append("t_productdoc tpd").append(buildPayJoin(select))
                    .append(" where ").append(whereClause)
                    .append(" group by tpd.sOrderNo having ").append(productFilterSql);
        } else {
            sql.append("select distinct tpd.sOrderNo sOrderNO,tpd.nDateTime dateTime from ").append(select).append("t_productdoc tpd").append(buildPayJoin(select))
                    .append(" where ").append(whereClause).append("group by sOrderNo ");
        }
    }

    /**
     * Builds one row per order: product names, quantities and transaction types as ',,'-joined
     * lists, the signed amount, profit, source (0 when unset) and the preferential amount; exports
     * add account, recharge, member, user, point, tax, service-charge, rounding and discount
     * columns.
     */
    private void appendOrderDetail(String where, String shopId, StringBuilder sql, String select) {
        String separator;
        // SQLite takes the separator as the second argument of group_concat, while other engines
        // use the SEPARATOR keyword; both join with ',,', so callers can split the lists on that
        // string.
        if (LQKConfiguration.getInstance().isSqlite()) {
            separator = ",',,'";
        } else {
            separator = " SEPARATOR ',,'";
        }
        // Profit rounds each line amount to RootApplication.dbVersion decimal places, nudged
        // 0.00001 away from zero, then subtracts fStockAmount; with 2 places, an amount of 1.005
        // becomes round(1.00501, 2) = 1.01.
        sql.append(" select tpd.sOrderNo orderNo,")
                .append("group_concat(ifnull(t_product.sProductName,tpd.sProductName)").append(separator).append(") productNames")
                .append(",group_concat(tpd.nProductQty").append(separator).append(") qty")
                .append(",sum(case when tpd.fAmount>0 then round(tpd.fAmount+0.00001," + RootApplication.dbVersion
                        + " ) else round(tpd.fAmount-0.00001," + RootApplication.dbVersion + ") end-tpd.fStockAmount) profit")
                .append(",sum(case when nStcokDirection=300001 then tpd.fReceived else -tpd.fReceived end) amounts")
                .append(",tpd.nDateTime dateTime")
                .append(",group_concat(tpd.nProductTransacType").append(separator).append(") productTransacTypes")
                .append(",ifnull(tpd.nSpareField2,0) source")
                .append(",sum(ifnull(tpd.fSpareField2,0)) preferentialAmount ");
        // bpartnerNewAmount takes the smallest recharge balance when the lowest line type of the
        // order is 100004, and the largest otherwise.
        if (isExport()) {
            /*******************查询账户和充值信息*************************/
            sql.append(",account.accountIDs accountIDs,account.accountAmounts accountAmounts")
                    .append(",case when min(nProductTransacType)=100004"
                            + " then minNewAmount else maxNewAmount end bpartnerNewAmount,t_bpartner.sNumber bpartnerNumber,t_user.sUserPhone userPhone")
                    .append(",tpd.sSpareField1 billNumber")
                    .append(",tpd.nPhysicalInventoryID tableNum")
                    .append(",tpd.sHeaderText sHeaderText")
                    .append(",sum((case when nStcokDirection=300001 then tpd.fAmount else -tpd.fAmount end)*(tpd.nProductTransacType=100045 and tpd.sProductName='Points deduction')) point")
                    .append(",sum((case when nStcokDirection=300001 then tpd.fAmount else -tpd.fAmount end)*(tpd.nProductTransacType=100060)) tax ")
                    .append(",sum((case when nStcokDirection=300001 then tpd.fAmount else -tpd.fAmount end)*(tpd.nProductTransacType=100068 )) serviceCharge")
                    .append(",sum((case when nStcokDirection=300001 then tpd.fAmount else -tpd.fAmount end)*(tpd.nProductTransacType=100045 and tpd.nProductID=101)) amountRounding")
                    .append(",sum((case when nStcokDirection=300001 then tpd.fSpareField2 else -tpd.fSpareField2 end)) discount");

        }
        // Product names come from t_product when the product of the line exists in this shop;
        // otherwise ifnull falls back to the name stored on the line.
        sql.append(" from ").append(select).append("t_productdoc tpd left join t_product on t_product.nShopID=")
                .append(shopId).append(" and tpd.nProductID=t_product._id ");
        if (isExport()) {
            // Account and recharge rows are grouped per order (sText) before joining, so each
            // order matches at most one row from each subquery; account amounts are signed by
            // nMoneyDirection.
            sql.append(" left join (select sText,group_concat(nAccountID ").append(separator)
                    .append(") accountIDs")
                    .append(",group_concat(fAccountAmount*nMoneyDirection ").append(separator).append(" ) accountAmounts from ")
                    .append(select).append("t_accountdoc")
                    .append(" where nShopID=").append(shopId)
                    .append(" group by sText")
                    .append(") account on account.sText=tpd.sOrderNo ");
            //充值信息
            sql.append("left join ")
                    .append("(select nBpartnerID,min(fNewAmount) minNewAmount,max(fNewAmount) maxNewAmount")
                    .append(",sText from ")
                    .append(select).append("t_bpartner_chargedoc group by sText) bc on bc.sText=tpd.sOrderNo ")
                    .append(" left join ")
                    .append(" t_bpartner ")
                    .append(" on t_bpartner.nShopID=").append(shopId)
                    .append(" and t_bpartner._id=tpd.nBpartnerID ")
                    .append("left join t_user on t_user.nShopID=").append(shopId)
                    .append(" and t_user._id=tpd.nUserID");
        }
        // In list mode the order numbers were already narrowed by the pay join in appendOrderList,
        // so the join is added here only when details are read straight from whereClause.
        if (!isOrderListMode()) {
            sql.append(buildPayJoin(select));
        }

        // Type 100004 is enforced again here, so lines of other types in the where argument are
        // left out of the detail rows.
        sql.append(" where ").append(where)
                .append(" and tpd.nShopID=").append(shopId)
                .append(" and tpd.nProductTransacType in(100004)")
                .append(" group by orderNo");

    }

    /**
     * Monthly totals: sum0 is the signed amount, count1 counts distinct orders, and sum2 is the
     * signed fSpareField2; the join comes from payJoinSql rather than a fresh buildPayJoin call.
     */
    private void appendAmountSum(long start, long end, StringBuilder sql, String str) {
        sql.append("select sum(case when tpd.nStcokDirection=300001 then tpd.fAmount else -tpd.fAmount end) sum0,")
                .append("count(distinct tpd.sOrderNo) count1")
                .append(",sum(case when tpd.nStcokDirection=300001 then ifnull(tpd.fSpareField2,0) else -ifnull(tpd.fSpareField2,0) end) sum2 ")
                .append("from ")
                .append(str)
                .append("t_productdoc tpd")
                .append(payJoinSql)
                .append(" where tpd.nDateTime>=").append(start)
                .append(" and tpd.nDateTime<=").append(end)
                .append(" and ").append(whereClause);
    }

    @Override
    public PrintContent.PrintContentBuilder buildPrintContent(long start, long end, ArrayList<HashMap<String, String>> result) {
        PrintContent.PrintContentBuilder contentBuilder = new PrintContent.PrintContentBuilder();
        PrintUsageHelper writer = new PrintUsageHelper(contentBuilder);
        writer.printTitle(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_title_transaction));
        writer.printDivider('-');
        {
            // The label column takes 45% of the printer width and the value column the rest: a
            // width of 32 gives 14 and 18.
            int totalWidth = writer.getWidth();
            int lableWidth = (int) (totalWidth * 0.45);
            writer.setColumnWidths(new int[]{lableWidth, totalWidth - lableWidth});
        }
        Time time = new Time();
        // android.text.format.Time.format takes a strftime-style pattern.
        String dayFormat = ReportModel2.getPrintTimeFormat();
        time.set(start);
        writer.printRow(context.getString(R.string.pos_print_time_begin), time.format(dayFormat));
        time.set(end);
        writer.printRow(context.getString(R.string.pos_print_time_end), time.format(dayFormat));
        writer.printDivider('-');

        // Begins with " where" itself because both select builders append it directly after the
        // table name.
        String where = ToastUtil.concat(
                " where tpd.nDateTime >=", start,
                " and tpd.nDateTime<=", end,
                " and tpd.nShopID=", getShopId(),
                " and (tpd.nDeletionFlag is null or tpd.nDeletionFlag!=1) "
        );

        StringBuilder sqlRound = new StringBuilder();
        StringBuilder sqlTax = new StringBuilder();
        sqlRound.append("select sum(rounding) as rounding,sum(amount) as amount,sum(crossSales) as crossSales,")
                .append("sum(tax) as tax,sum(serviceCharge) as serviceCharge from(");
        sqlTax.append("select  sName,fValue,sum(amountOfProduct) amountOfProduct,sum(amountOfTax) amountOfTax,nProductID from(");

        appendRoundingSelect(where, sqlRound);
        appendTaxSelect(where, sqlTax);
        sqlRound.append(")");
        sqlTax.append(") group by nProductID");
        // The outer select sums over an aggregate inner select, so the query returns a single row;
        // moveToNext moves onto it.
        Cursor cursor = database.rawQuery(sqlRound.toString(), null);
        cursor.moveToNext();
        double rounding = cursor.getDouble(cursor.getColumnIndex("rounding"));
        double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        double crossSales = cursor.getDouble(cursor.getColumnIndex("crossSales"));
        double tax = cursor.getDouble(cursor.getColumnIndex("tax"));
        // Sales Amount subtracts tax and rounding from the received amount, and Discount is the
        // received amount minus rounding minus crossSales: with crossSales 100, amount 92 and
        // rounding 0, Discount prints -8.
        double saleAmount = amount - tax - rounding;
        cursor.close();
        writer.printRow("Cross Sales", ToastUtil.formatAmount(crossSales));
        writer.printRow("Discount", ToastUtil.formatAmount(amount - rounding - crossSales));
        // The Rounding row appears when the value is non-zero, or when rounding is enabled in
        // configuration even if the value is zero.
        if (!ToastUtil.isZero(rounding) || LQKConfiguration.getInstance().isRoundingEnabled()) {
            writer.printRow("Rounding", ToastUtil.formatAmount(rounding));
        }
        // Font size 3 applies only to the Amount row; size 0 is set back before the remaining
        // rows.
        writer.setFontSize(3);
        writer.printRow("Amount", ToastUtil.formatAmount(amount));
        writer.setFontSize(0);
        writer.printDivider('-');
        writer.printRow("Tax", ToastUtil.formatAmount(tax));
        writer.printRow("Sales Amount", ToastUtil.formatAmount(saleAmount));
        cursor = database.rawQuery(sqlTax.toString(), null);
        if (cursor.getCount() > 0) {
            int totalWidth = writer.getWidth();
            // Three tax columns take 40%, 30% and the remainder of the width: 32 gives 12, 9 and
            // 11.
            writer.setColumnWidths(new int[]{(int) (totalWidth * 0.4), (int) (totalWidth * 0.3), totalWidth - (int) (totalWidth * 0.4) - (int) (totalWidth * 0.3)});
            writer.printLine("");
            writer.printRow(new String[]{
                    context.getString(com.ixsalia.rhodolite.R.string.pos_report_tax_item_name),
                    context.getString(com.ixsalia.rhodolite.R.string.pos_report_tax_item_amountOfProduct),
                    context.getString(com.ixsalia.rhodolite.R.string.pos_report_tax_item_amountOfTax)
            });
            writer.printDivider('-');
            // Columns are read by position from the outer select: 0 name, 1 rate, 2 product
            // amount, 3 tax; a rate of 6.0 prints as name=6.0%.
            while (cursor.moveToNext()) {
                writer.printRow(new String[]{
                        cursor.getString(0) + "=" + cursor.getDouble(1) + "%",
                        ToastUtil.formatNumber(cursor.getDouble(2), true, false),
                        ToastUtil.formatNumber(cursor.getDouble(3), true, false)
                });
            }
        }
        cursor.close();
        return contentBuilder;
    }

    /**
     * Inner select of the rounding query: rounding counts only type 100045 lines for product 101,
     * crossSales skips 100045 lines and multiplies fSpareField1 by quantity, and tax and
     * serviceCharge take fAmount of types 100060 and 100068, each negated for lines not in
     * direction 300001.
     */
    private void appendRoundingSelect(String where, StringBuilder sql) {
        sql.append("select ")
                .append("sum(case when tpd.nProductTransacType!=100045 or tpd.nProductID!=101"
                        + " then 0 when tpd.nStcokDirection=300001 then tpd.fReceived else -tpd.fReceived end) rounding,")
                .append("sum(case when tpd.nStcokDirection=300001 then tpd.fReceived else -tpd.fReceived end) amount,")
                .append("sum(case when tpd.nProductTransacType=100045"
                        + " then 0 when tpd.nStcokDirection=300001 then tpd.fSpareField1*tpd.nProductQty else -tpd.fSpareField1*tpd.nProductQty end) crossSales,")
                .append("sum(case when tpd.nProductTransacType!=100060"
                        + " then 0 when tpd.nStcokDirection=300001 then tpd.fAmount else -tpd.fAmount end) tax ,")
                .append("sum(case when tpd.nProductTransacType!=100068"
                        + " then 0 when tpd.nStcokDirection=300001 then tpd.fAmount else -tpd.fAmount end) serviceCharge ")
                .append("from ")
                .append("t_productdoc tpd ")
                .append(where).append(" and tpd.nProductTransacType in(100004)");
    }

    @Override
    public String exportReport(ArrayList<HashMap<String, String>> data, long start, long end, long lUserId, long[] productIDs, PayTypeEntity payType, String sUserName, String productName) {

        String fileName;
        try {
            setExportFileName(start, end, context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_title_replenishment));
            ReportInitValueEntity.Builder initValueBuilder = new ReportInitValueEntity.Builder(start, end);
            initValueBuilder.withUserID(lUserId);
            initValueBuilder.withProductIDs(productIDs);
            initValueBuilder.withPayMode(payType);
            setReportInitValue(initValueBuilder.build());
            data = getAllReportData();
            ArrayList<ExportSheet.Entry> occasions = new ArrayList<>();

            occasions.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_time), formatTimeRange(start, end)));
            occasions.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_user), sUserName));
            occasions.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_product), productName));
            ArrayList<ExportSheet.Entry> summary = new ArrayList<>();
            // Summary indices as on the screen: 2 is the order count, 1 the amount (all of it paid), 0 the quantity.
            summary.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_bigText_sumOrderCount), ToastUtil.formatNumber(context, getSumValue()[2], true)));
            summary.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_head_sum), ToastUtil.formatMoney(context, getSumValue()[1], true)));
            summary.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.ui_201406_stream_report_sum_pay), ToastUtil.formatMoney(context, getSumValue()[1], true)));
            ArrayList<String> headers = new ArrayList<>();
            // Bill number, rounding, tax and the Alipay and Weixin columns appear only when their
            // resource or configuration switch is on, so the column count depends on build and
            // settings.
            if (context.getResources().getBoolean(com.ixsalia.vip.R.bool.has_bill_number)) {
                headers.add(exportBillLabel);
            }
            headers.add(exportTimeLabelAlt);
            headers.add(exportProductLabel);
            headers.add(exportDiscountLabel);
            if (LQKConfiguration.getInstance().isRoundingEnabled()) {
                headers.add(exportRoundingLabel);
            }
            headers.add(exportAmountLabel);
            if (context.getResources().getBoolean(R.bool.is_taxOpen)) {
                headers.add(exportTaxProductLabel);
                headers.add(exportTaxLabel);
            }
            headers.add(exportPayCashLabel);
            if (context.getResources().getBoolean(R.bool.pos_switch_alipay)) {
                headers.add(exportPayAlipayLabel);
            }
            if (context.getResources().getBoolean(R.bool.pos_switch_wechar)) {
                headers.add(exportPayWeixinLabel);
            }
            headers.add(exportPayCustomLabel);
            headers.add(exportRemarkLabel);
            headers.add(exportUserLabel);
            // The order of headers fixes the column order of the sheet.
            String[] values = new String[headers.size()];
            headers.toArray(values);
            ExportSheet exportData = new ExportSheet(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_title_replenishment), context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_title_replenishment), occasions, summary, data, null, values);
            fileName = export(exportData);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is only logged, and its message is returned in place of a file name,
            // so a caller gets a string either way.
            fileName = e.getMessage();
        }
        return fileName;
    }
}
