/*
 * Builds the shop's transaction-flow report by turning a ReportInitValueEntity into SQL over
 * t_productdoc, optionally joined to t_accountdoc by order number, and passing that SQL with a
 * ReportParams to its data source for rows, totals and summaries. applyInitValue must run first:
 * it stores the filter, drops cached results, restarts paging, may open the database and builds
 * filterSql, which the page, detail and daily-total queries reuse. queryRows works in two steps,
 * first fetching a page of order numbers and then the grouped detail rows of those orders, while
 * getSummaryValues, getDailyTotals and buildPrintContent aggregate over the same tables.
 * exportReport reapplies a filter built from its arguments, gathers all rows and summary figures
 * and writes them as one sheet to two targets. Sync reports can skip SQL building altogether, and
 * their order rows gain payment, member and fee columns.
 */
package com.ixsalia.report.models.orders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.PosPreferenceManager;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.print.format.ReportPrintFormatter;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.report.models.ExportSheet;
import com.ixsalia.report.models.ReportDataProvider;
import com.ixsalia.report.models.ReportExportable;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carries filter state between calls: applyInitValue fills the fields below and every query
 * builder reads them, so an instance always reflects the filter applied most recently.
 */
public class TransactionReport2 extends ReportModel2 implements ReportDataProvider, ReportExportable {
    /**
     * 导出报表用的列名。
     */
    public static final String LABEL_DATE = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_date),
            LABEL_TIME = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_time),
            LABEL_SOURCE = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_source),
            LABEL_PRODUCT_PREFIX = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_product) + "_",
            LABEL_PRODUCT = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_product),
            LABEL_AMOUNT = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_amount),
            LABEL_PROFIT = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_export_profit),
            LABEL_COMMENTS = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.sc_commentsTxt),
            LABEL_PAY_CASH = RootApplication.getInstance()
                    .getString(R.string.pos_report_transaction_export_pay_cash),
            LABEL_PAY_VIP = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_vip),
            LABEL_VIP_NAME = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_vip_name),
            LABEL_VIP_BALANCE = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_vip_balance),
            LABEL_PAY_ALIPAY = RootApplication.getInstance()
                    .getString(R.string.pos_report_transaction_export_pay_alipay),
            LABEL_PAY_WEIXIN = RootApplication.getInstance()
                    .getString(R.string.pos_report_transaction_export_pay_weixin),
            LABEL_PAY_SWEEP_CODE = RootApplication.getInstance().getString(com.ixsalia.vip.R.string.pos_sweep_code_payment),
            LABEL_PAY_UNION = RootApplication.getInstance().getString(com.ixsalia.eleme.R.string.pos_pay_union),
            LABEL_PAY_MEITUAN = RootApplication.getInstance()
                    .getString(R.string.pos_report_transaction_export_pay_meituan),
            LABEL_PAY_DAZHONG = RootApplication.getInstance()
                    .getString(R.string.pos_report_transaction_export_pay_dazhong),
            LABEL_PAY_DIANPU = RootApplication.getInstance()
                    .getString(R.string.pos_report_transaction_export_pay_dianpu),
            LABEL_PAY_CUSTOM = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_pay_custom),
            LABEL_USER = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_user),
            LABEL_GUIDER = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_shopping_guider),
            LABEL_BILL = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_bill),
            LABEL_TABLE_NUM = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_export_table_num),
            LABEL_TAX = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_tax),
            LABEL_POINTS = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_export_points),
            LABEL_TAX_PRODUCT = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_tax_product),
            LABEL_DISCOUNT = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_discount),
            LABEL_ROUNDING = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_export_rounding);
    /**
     * Order-source display names, read from resources each time an instance is created rather than
     * once per class.
     */
    public String orderSourceEat = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_order_source_eat);
    public String orderSourceWeixin = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_order_source_weixin);
    public String orderSourceKoubei = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_order_source_koubei);
    /**
     * Created in the constructor with this report passed in; every row, total and summary query
     * here goes through it, except buildPrintContent, which uses the database field.
     */
    private final ReportDataSource dataSource;
    /**
     * 临时计算使用的筛选条件。
     */
    private String filterSql;
    /**
     * Last join produced by buildAccountJoinSql, either empty or an inner join to t_accountdoc;
     * appendDailyTotalSql reads this field instead of rebuilding it, so it carries whichever join
     * the most recent query built.
     */
    private String accountJoinSql;
    /**
     * Copied from the init value in applyInitValue; when both are zero no time condition is added
     * to filterSql.
     */
    private long startTime = 0, endTime = 0;
    /**
     * Set by applyInitValue; queryRows, getSummaryValues, getDailyTotals and buildAccountJoinSql
     * dereference it, so applyInitValue has to run before any of them.
     */
    private ReportInitValueEntity initValue;
    /**
     * Having clause that keeps only orders containing every selected product; assigned only when
     * more than one product ID is given, and read only under that same condition.
     */
    private String productIdsLikeSql;
    /**
     * Reset to null by applyInitValue together with cachedResult and the page index.
     */
    public String cachedOrderIdSql;
    /**
     * Comma-separated list placed verbatim inside tpd.nSpareField2 in(...); it is read when
     * applyInitValue or buildFilterClause runs, so setSourceIds must come before applyInitValue
     * for filterSql to include it.
     */
    private String sourceIds;

    /**
     * 导出时是否加入毛利。
     */
    private boolean useProfit;
    /**
     * Taken from the init value; null or an empty array both mean no product filter.
     */
    private long[] productIds;

    /**
     * 是否限定了商品。
     */
    private boolean hasProductFilter;

    /**
     * Opened in applyInitValue only when databaseType is 0; buildPrintContent queries it directly
     * rather than through the data source.
     */
    private SQLiteDatabase database;

    public TransactionReport2(Context context) {
        super(context);
        dataSource = new TransactionDataSource(this.context, this);
    }

    /**
     * True for every local report, and for a sync report only when products are filtered. When
     * true, queryRows narrows the detail query to an explicit order-number list; when false,
     * filterSql itself is the detail condition and appendOrderListSql adds the account join.
     */
    private boolean usesOrderIdFilter() {
        return !isSyncReport() || (isSyncReport() && hasProductFilter);
    }

    /**
     * Builds the summary query: net quantity, signed received amount and profit over rows matching
     * buildFilterClause. Comparisons such as (type in(100001,100047)) evaluate to 1 or 0 and act
     * as selectors, so a type 100015 row of quantity 2 adds -2 to productQty while a sale of 3
     * adds 3. The amount is fReceived when nStcokDirection is 300002 and its negation otherwise.
     */
    private void appendProfitSql(StringBuilder sqlBuilder, String tpdTablePostfix) {
        sqlBuilder.append("select sum(tpd.nProductQty*(tpd.nProductTransacType in(100001,100047)) ");
        sqlBuilder.append("-tpd.nProductQty*(tpd.nProductTransacType=100015)) productQty");
        sqlBuilder.append(", sum(case when tpd.nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end) amount");
        // Profit per row is rounded fAmount minus fStockAmount, added for types 100001 and 100047
        // and subtracted for 100015; the 0.0001 offset is added before rounding for sales and
        // subtracted for returns, and round takes RootApplication.dbVersion as its digit count.
        sqlBuilder.append(",sum((round(tpd.fAmount+0.0001," + RootApplication.dbVersion + ")-tpd.fStockAmount)*(tpd.nProductTransacType in(100001,100047))");
        sqlBuilder.append("-(round(tpd.fAmount-0.0001," + RootApplication.dbVersion + ")-tpd.fStockAmount)*(tpd.nProductTransacType=100015 )) profit");
        sqlBuilder.append(" from ");
        sqlBuilder.append(tpdTablePostfix);
        sqlBuilder.append("t_productdoc  tpd");
        // The join has to sit between the table alias and where; with no pay mode chosen it
        // appends nothing.
        sqlBuilder.append(buildAccountJoinSql(tpdTablePostfix));
        sqlBuilder.append(" where ").append(buildFilterClause(initValue, tpdTablePostfix));
    }

    /**
     * Wraps appendOrderListSql with the current shop and no table prefix, then orders the grouped
     * orders newest first; whereCondition must be a bare condition without the where keyword.
     */
    private String buildOrderDetailSql(String whereCondition) {
        String nShopID = getShopID();
        StringBuilder sqlBuilder = new StringBuilder();
        appendOrderListSql(whereCondition, nShopID, sqlBuilder, "");
        sqlBuilder.append("  order by dateTime desc");
        ToastUtil.logDebug("最终查询的SQL语句：" + sqlBuilder);
        return sqlBuilder.toString();
    }

    /**
     * Returns an inner join keeping only product rows whose order number equals tad.sText of a
     * matching account row in this shop, and also stores it in accountJoinSql. With no pay mode,
     * or account ID 0, the result is empty and the enclosing query is not narrowed by payment.
     */
    private String buildAccountJoinSql(String tpdTablePostfix) {
        if (initValue.getPayModeID() == null
                || initValue.getPayModeID().accountID == 0) {
            accountJoinSql = "";
        } else {
            final int nAccountID = initValue.getPayModeID().accountID;
            String sCondition;
            // Accounts 10007 and 10009 also match account rows whose nSpareField1 is 4 or 6
            // respectively; for example 10009 yields (tad.nAccountID=10009 or tad.nSpareField1=6).
            if (nAccountID == 10007) {
                sCondition = "(tad.nAccountID=" + nAccountID
                        + " or tad.nSpareField1=4"
                        + ")";
            } else if (nAccountID == 10009) {
                sCondition = "(tad.nAccountID=" + nAccountID
                        + " or tad.nSpareField1=6"
                        + ")";
            } else if (initValue.getPayModeID().isCustomPayType()) {
                sCondition = "tad.nAccountID=" + nAccountID + " and tad.nSpareField1=" + initValue.getPayModeID().ID;
            } else {
                sCondition = "tad.nAccountID=" + nAccountID;
            }
            // The text begins and ends with a space so callers can insert it straight after the
            // alias and before where.
            accountJoinSql = " inner join " + tpdTablePostfix + "t_accountdoc tad on " + sCondition
                    + " and tad.nShopID=" + getShopID()
                    + " and tad.sText=tpd.sOrderNo ";
        }
        return accountJoinSql;
    }

    /**
     * Selects the order numbers for the current page: appendOrderFilter lists one row per matching
     * order with its time, sorted newest first, and the text returned by orderIdSuffix closes the
     * statement.
     */
    private String buildFirst50OrderSql() {
        StringBuilder sqlBuilder = new StringBuilder();
        appendOrderFilter(sqlBuilder, "");
        sqlBuilder.append(" order by dateTime desc ");
        sqlBuilder.append(orderIdSuffix());
        ToastUtil.logDebug("查询前50个单据号的SQL语句：" + sqlBuilder);
        return sqlBuilder.toString();
    }

    /**
     * Stores the filter and rebuilds all derived state: cached results and the cached order list
     * are dropped and the page index returns to 0, so the next queryRows starts at the first page.
     * It then assembles filterSql from transaction types, sources, time range, products, cashier,
     * guide and shop.
     */
    @Override
    public void applyInitValue(ReportInitValueEntity initValue) {
        this.initValue = initValue;
        super.applyInitValue(initValue);

        cachedResult = null;
        cachedOrderIdSql = null;
        pageIndex = 0;

        productIds = initValue.getProductIDs();

        startTime = initValue.getStart();
        endTime = initValue.getEnd();

        // A failure to open is printed and leaves the field unchanged.
        if (databaseType == 0) {
            try {
                database = openDatabase(startTime, endTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" tpd.nProductTransacType in(");
        String paySales = initValue.getPaySales();
        // Without explicit sale types, a default set of six transaction types is used; a supplied
        // paySales string goes inside in(...) as given, so it must already be a comma-separated
        // list.
        if (paySales == null) {
            sqlBuilder.append("100001,100015,100045,100060,100066,100047)");
        } else {
            sqlBuilder.append(paySales);
            sqlBuilder.append(")");
        }
        if (!StringUtil.isEmpty(sourceIds)) {
            sqlBuilder.append(" and tpd.nSpareField2 in(");
            sqlBuilder.append(sourceIds);
            sqlBuilder.append(")");
        }

        // Either bound being positive adds both bounds; start 0 and end 5000 gives tpd.nDateTime
        // >=0 and tpd.nDateTime<=5000.
        if (startTime > 0 || endTime > 0) {
            sqlBuilder.append(" and tpd.nDateTime >=");
            sqlBuilder.append(startTime);
            sqlBuilder.append(" and tpd.nDateTime<=");
            sqlBuilder.append(endTime);
        }

        //region 商品ID集
        if (productIds == null) {
            this.hasProductFilter = false;
        } else {
            // Each selected product becomes an OR term, so rows of other products in the same
            // order are dropped; IDs 3 and 8 give and (tpd.nProductID=3 or tpd.nProductID=8).
            int nLength = productIds.length;
            this.hasProductFilter = nLength > 0;
            if (hasProductFilter) {
                sqlBuilder.append(" and (tpd.nProductID=");
                sqlBuilder.append(productIds[0]);
                for (int i = 1; i < nLength; i++) {
                    sqlBuilder.append(" or tpd.nProductID=" + productIds[i]);
                }
                sqlBuilder.append(")");

                // A single product needs no having clause, since the OR condition already keeps
                // only that product's rows.
                if (nLength > 1) {
                    // For IDs 3 and 8 this gives " sum(tpd.nProductID=3)>0 and
                    // sum(tpd.nProductID=8)>0".
                    StringBuilder like = new StringBuilder(" sum(tpd.nProductID=" + productIds[0] + ")>0");
                    for (int i = 1; i < nLength; i++) {
                        like.append(" and sum(tpd.nProductID=");
                        like.append(productIds[i]);
                        like.append(")>0");
                    }
                    productIdsLikeSql = like.toString();
                }
            }
        }
        //endregion

        long userID = initValue.getUserID();
        // IDs of 0 or 1 add no cashier condition; the guide filter below uses the same threshold
        // and compares sSpareField5 with the ID as a quoted string.
        if (userID > 1) {
            sqlBuilder.append(" and tpd.nUserID=");
            sqlBuilder.append(userID);
        }

        long guideUserID = initValue.getGuideUserID();
        if (guideUserID > 1) {
            sqlBuilder.append(" and tpd.sSpareField5='");
            sqlBuilder.append(guideUserID);
            sqlBuilder.append("'");
        }

        // Every filter ends with the shop and a deletion check that treats null as not deleted;
        // the trailing space lets callers append further clauses without adding one.
        sqlBuilder.append(" and tpd.nShopID=").append(getShopID()).append(" and (tpd.nDeletionFlag is null or tpd.nDeletionFlag!=1) ");
        filterSql = sqlBuilder.toString();
        ToastUtil.logDebug("查询条件：" + filterSql);
    }

    /**
     * Returns this so it can be chained with setSourceIds.
     */
    public TransactionReport2 setUseProfit(boolean useProfit) {
        this.useProfit = useProfit;
        return this;
    }

    /**
     * Loads one page of rows. Sync reports with a non-zero data source type skip SQL building and
     * let the data source load rows from the params alone. Otherwise it first runs the page query
     * for a count and a list of order numbers, then builds a detail query grouping product rows
     * per order and passes it to the data source with that count and list.
     */
    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        ReportParams params = new ReportParams();
        // 获取报表分页
        params.pageIndex = pageIndex;
        params.startTime = initValue.getStart();
        params.endTime = initValue.getEnd();
        params.userID = initValue.getUserID();
        params.pageSize = String.valueOf(getPageSize());
        params.paySales = initValue.getPaySales();
        params.accountID = initValue.getPayModeID() == null ? 0 : initValue.getPayModeID().accountID;
        params.guideUserID = initValue.getGuideUserID();
        params.productIDs = initValue.getProductIDs();
        //region 同步交易流水
        if (isSyncReport() && PosPreferenceManager.getInstance().getReportDataSourceType() != 0) {
            params.syncReport = isSyncReport();
            return dataSource.loadRows(params, initValue);
        }
        //endregion

        String first50OrderSql = buildFirst50OrderSql();
        Pair<Integer, String> first50OrderPair = dataSource.queryIdList(first50OrderSql, params);
        // first holds how many orders the page query returned and second the order numbers in a
        // form placed directly inside in(...).
        int recordNumber = first50OrderPair.first;
        long start1 = System.currentTimeMillis();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        String sql;
        // Here the detail condition is only the order-number list, so every product row of those
        // orders is loaded, not just rows of the selected products. With a page size of 50, 50
        // returned orders mark that more may follow and 37 mark the end.
        if (usesOrderIdFilter()) {
            if (!isSyncReport()) {
                // 满一页时可能还有更多数据
                setHasMoreData(recordNumber >= getPageSize());
            }
            sql = "tpd." + "sOrderNo in(" + first50OrderPair.second + ")";
        } else {
            // Reached only for sync reports without a product filter, so filterSql, together with
            // the account join added in appendOrderListSql, is the detail condition.
            if (!isSyncReport()) {
                setHasMoreData(false);
            }
            sql = filterSql;
        }
        // With no matching orders the detail query is skipped and an empty list is returned.
        if (recordNumber > 0) {
            String sqlOrderDetail = buildOrderDetailSql(sql);
            dataSource.setOrderDetailSql(sqlOrderDetail);
            params.syncReport = isSyncReport();
            params.recordCount = first50OrderPair.first;
            params.orderNos = first50OrderPair.second;
            rows = dataSource.loadRows(params, initValue);
            ToastUtil.logDebug("获取数据一共耗时：" + (System.currentTimeMillis() - start1));
        }
        return rows;
    }

    //region 导出报表
    public String formatQuantity(String qty) {
        if (qty.matches("1\\.0+")) {
            return "";
        } else {
            return " X" + ToastUtil.formatNumber(context, qty, false);
        }
    }

    /**
     * Maps an account ID in text form to its payment column label, for example 10001 to
     * LABEL_PAY_CASH and 10013 to LABEL_PAY_CUSTOM; any other value, including null, returns the
     * literal 未知.
     */
    public String payTypeLabel(String pay) {
        if ("10001".equals(pay)) {
            return LABEL_PAY_CASH;
        } else if ("10006".equals(pay)) {
            return LABEL_PAY_VIP;
        } else if ("10007".equals(pay)) {
            return LABEL_PAY_ALIPAY;
        } else if ("10010".equals(pay)) {
            return LABEL_PAY_MEITUAN;
        } else if ("10011".equals(pay)) {
            return LABEL_PAY_DAZHONG;
        } else if ("10008".equals(pay)) {
            return LABEL_PAY_DIANPU;
        } else if ("10009".equals(pay)) {
            return LABEL_PAY_WEIXIN;
        } else if ("10022".equals(pay)) {
            return LABEL_PAY_SWEEP_CODE;
        } else if ("10023".equals(pay)) {
            return LABEL_PAY_UNION;
        } else if ("10013".equals(pay)) {
            return LABEL_PAY_CUSTOM;
        } else
            return "未知";
    }

    /**
     * Totals for the day that starts at dateStr, parsed with getDateFormatPattern(). end is start
     * plus 86,400,000 ms minus 1, so a start of 1,000,000 gives an end of 87,399,999 with both
     * bounds inclusive. The result is the data source's answer to the query from
     * appendDailyTotalSql; a date that fails to parse yields three zeros.
     */
    public String[] getDailyTotals(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(getDateFormatPattern());
        try {
            long start = sdf.parse(dateStr).getTime();
            long end = start + 86400000 - 1;

            StringBuilder sqlBuilder = new StringBuilder();
            appendDailyTotalSql(start, end, sqlBuilder, "");

            ToastUtil.logDebug("手动查询该天总金额的SQL语句:" + sqlBuilder);

            ReportParams params = new ReportParams();
            // Only the fields below are set; paySales, account, product and order-list fields keep
            // their ReportParams defaults.
            params.syncReport = isSyncReport();
            // 获取报表分页
            params.pageIndex = pageIndex;
            params.startTime = start;
            params.endTime = end;
            params.userID = initValue.getUserID();
            params.pageSize = String.valueOf(getPageSize());
            params.guideUserID = initValue.getGuideUserID();
            return dataSource.queryTotals(sqlBuilder.toString(), params);
        } catch (ParseException e) {
            e.printStackTrace();
            return new String[]{"0", "0", "0"};
        }
    }

    /**
     * Takes effect only when applyInitValue or buildFilterClause next reads the field; returns
     * this for chaining.
     */
    public TransactionReport2 setSourceIds(String sourceIds) {
        this.sourceIds = sourceIds;
        return this;
    }

    /**
     * Runs the query from appendProfitSql, whose columns are net quantity, signed amount and
     * profit, through the data source; unlike queryRows it narrows by whole orders through
     * buildFilterClause.
     */
    @Override
    protected double[] getSummaryValues() {
        StringBuilder sqlBuilder = new StringBuilder();
        appendProfitSql(sqlBuilder, "");
        ReportParams params = new ReportParams();
        params.syncReport = isSyncReport();
        // 获取报表分页
        params.pageIndex = pageIndex;
        params.startTime = initValue.getStart();
        params.endTime = initValue.getEnd();
        params.userID = initValue.getUserID();
        params.pageSize = String.valueOf(getPageSize());
        return dataSource.querySummary(sqlBuilder.toString(), params, initValue);
    }

    /**
     * Tax lines of type 100060 carry the tax's ID in nProductID, which joins t_tax._id for the
     * name and rate; the signed fSpareField4 and fAmount are summed per ID as amountOfProduct and
     * amountOfTax. whereCondition must already begin with where, since it follows the join
     * directly, and must be complete so the appended and clause fits.
     */
    private void appendTaxSql(String whereCondition, StringBuilder taxSqlBuilder) {
        taxSqlBuilder.append("select ");
        taxSqlBuilder.append("t_tax.sName sName,t_tax.fValue fValue");
        taxSqlBuilder.append(",sum(case when tpd.nStcokDirection=300002 then tpd.fSpareField4 else -tpd.fSpareField4 end) amountOfProduct");
        taxSqlBuilder.append(",sum(case when tpd.nStcokDirection=300002 then tpd.fAmount else -tpd.fAmount end) amountOfTax ");
        taxSqlBuilder.append(",tpd.nProductID nProductID");
        taxSqlBuilder.append(" from ");
        taxSqlBuilder.append("t_productdoc tpd ");
        taxSqlBuilder.append(" left join t_tax on tpd.nProductID=t_tax._id ");
        taxSqlBuilder.append(whereCondition);
        taxSqlBuilder.append(" and tpd.nProductTransacType =100060");
        taxSqlBuilder.append(" group by tpd.nProductID");
    }

    @Override
    @NonNull
    public String getMailTitle() {
        return context.getString(R.string.pos_report_export_mail_title_transaction);
    }

    /**
     * Builds the same filter as applyInitValue, with one difference: a product filter keeps every
     * row of any order containing at least one selected product, through a subquery of order
     * numbers in the same shop and time range, instead of only the selected products' rows.
     * Product IDs come from the productIds field, not from the argument, and hasProductFilter is
     * updated from them.
     */
    @NonNull
    private StringBuilder buildFilterClause(ReportInitValueEntity initValue, String tpdTablePostfix) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" tpd.nProductTransacType in(");
        String paySales = initValue.getPaySales();
        if (paySales == null) {
            sqlBuilder.append("100001,100015,100045,100060,100066,100047)");
        } else {
            sqlBuilder.append(paySales);
            sqlBuilder.append(")");
        }
        if (!StringUtil.isEmpty(sourceIds)) {
            sqlBuilder.append(" and tpd.nSpareField2 in(");
            sqlBuilder.append(sourceIds);
            sqlBuilder.append(")");
        }

        long start = initValue.getStart();
        long end = initValue.getEnd();
        if (start > 0 || end > 0) {
            sqlBuilder.append(" and tpd.nDateTime >=");
            sqlBuilder.append(start);
            sqlBuilder.append(" and tpd.nDateTime<=");
            sqlBuilder.append(end);
        }

        //region 商品ID集
        if (productIds == null) {
            this.hasProductFilter = false;
        } else {
            int nLength = productIds.length;
            this.hasProductFilter = nLength > 0;
            if (hasProductFilter) {
                // For IDs 3 and 8 the subquery ends with AND (nProductID =3 or nProductID=8 ), so
                // the profit sums cover whole orders, including their other products;
                // tpdTablePostfix prefixes the inner table name too.
                sqlBuilder.append("  and tpd.sOrderNo in ( select distinct sOrderNo from ");
                sqlBuilder.append(tpdTablePostfix);
                sqlBuilder.append("t_productdoc where nShopID = ");
                sqlBuilder.append(getShopID());
                sqlBuilder.append(" and nDateTime >= ");
                sqlBuilder.append(start);
                sqlBuilder.append(" and nDateTime<=");
                sqlBuilder.append(end);
                sqlBuilder.append(" AND (nProductID =");
                sqlBuilder.append(productIds[0]);
                for (int i = 1; i < nLength; i++) {
                    sqlBuilder.append(" or nProductID=" + productIds[i]);
                }
                sqlBuilder.append(" ) AND (nDeletionFlag is null  OR nDeletionFlag!=1) )");
            }
        }
        //endregion

        long userID = initValue.getUserID();
        if (userID > 1) {
            sqlBuilder.append(" and tpd.nUserID=");
            sqlBuilder.append(userID);
        }

        long guideUserID = initValue.getGuideUserID();
        if (guideUserID > 1) {
            sqlBuilder.append(" and tpd.sSpareField5='");
            sqlBuilder.append(guideUserID);
            sqlBuilder.append("'");
        }

        sqlBuilder.append(" and tpd.nShopID=").append(getShopID()).append(" and (tpd.nDeletionFlag is null or tpd.nDeletionFlag!=1) ");
        return sqlBuilder;
    }

    /**
     * Lists matching orders as sOrderNO with their nDateTime, one row per order, for the page
     * query. filterSql already keeps only the selected products' rows, so productIDs gathers just
     * those IDs.
     */
    private void appendOrderFilter(StringBuilder sqlBuilder, String tpdTablePostfix) {
        // With several products, the having clause keeps only orders that contain every selected
        // ID. productIdsLikeSql is built in applyInitValue under the same length check.
        if (productIds != null && productIds.length > 1) {
            sqlBuilder.append(
                    "select tpd.sOrderNo sOrderNO, group_concat(tpd.nProductID) productIDs,tpd.nDateTime dateTime from ");
            sqlBuilder.append(tpdTablePostfix);
            sqlBuilder.append("t_productdoc tpd");
            sqlBuilder.append(buildAccountJoinSql(tpdTablePostfix));
            sqlBuilder.append(" where ");
            sqlBuilder.append(filterSql);
            sqlBuilder.append(" group by tpd.sOrderNo having ");
            sqlBuilder.append(productIdsLikeSql);
        } else {
            sqlBuilder.append(
                    "select distinct tpd.sOrderNo sOrderNO,tpd.nDateTime dateTime from ");
            sqlBuilder.append(tpdTablePostfix);
            sqlBuilder.append("t_productdoc tpd");
            sqlBuilder.append(buildAccountJoinSql(tpdTablePostfix));
            sqlBuilder.append(" where ");
            sqlBuilder.append(filterSql);
            // No space is needed before group by because filterSql ends with one.
            sqlBuilder.append("group by sOrderNo ");
        }
    }

    /**
     * Builds the per-order detail query: one row per order number with product names, quantities
     * and transaction types joined by ',,', plus profit, signed amount, time, source and
     * preferential amount. Names prefer t_product's current name and fall back to the one stored
     * on the row. Sync reports also get payment accounts with signed amounts, member balance and
     * number, cashier and guide phones, bill and table numbers, and points, tax, service charge,
     * rounding and discount sums.
     */
    private void appendOrderListSql(String whereCondition, String nShopID,
                                    StringBuilder sqlBuilder, String tpdTablePostfix) {
        //region select tpd.sOrderNo orderNo...
        // SQLite 与 MySQL 的 group_concat 分隔符写法不同
        String useSeparatorGroupConcat =
                PosPreferenceManager.getInstance().isUsingSQLite() ? ",',,'" : " SEPARATOR ',,'";

        sqlBuilder.append(" select tpd.sOrderNo orderNo,");
        sqlBuilder.append("group_concat(ifnull(t_product.sProductName,tpd.sProductName)");
        sqlBuilder.append(useSeparatorGroupConcat);
        sqlBuilder.append(") productNames");
        sqlBuilder.append(",group_concat(tpd.nProductQty");
        sqlBuilder.append(useSeparatorGroupConcat);
        sqlBuilder.append(") qty");
        // Here the offset direction depends on the sign of fAmount, using 0.00001, and
        // fStockAmount is subtracted on every row whatever its transaction type.
        sqlBuilder.append(",sum(case when tpd.fAmount>0 then round(tpd.fAmount+0.00001,"
                + RootApplication.dbVersion + " ) else round(tpd.fAmount-0.00001," + RootApplication.dbVersion + ") end-tpd.fStockAmount) profit");
        sqlBuilder.append(",sum(case when nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end) amounts");
        sqlBuilder.append(",tpd.nDateTime dateTime");
        sqlBuilder.append(",group_concat(tpd.nProductTransacType");
        sqlBuilder.append(useSeparatorGroupConcat);
        sqlBuilder.append(") productTransacTypes");
        sqlBuilder.append(",ifnull(tpd.nSpareField2,0) source");
        sqlBuilder.append(",sum(ifnull(tpd.fSpareField2,0)) preferentialAmount ");
        if (isSyncReport()) {
            // The member balance after the order is the smallest fNewAmount of the order's charge
            // rows when the order's lowest transaction type is 100001, otherwise the largest.
            sqlBuilder.append(",account.accountIDs accountIDs,account.accountAmounts accountAmounts,case when min(nProductTransacType)=");
            sqlBuilder.append("100001");
            sqlBuilder.append(" then minNewAmount else maxNewAmount end bpartnerNewAmount,t_bpartner.sNumber bpartnerNumber,t_user.sUserPhone userPhone");
            sqlBuilder.append(",tpd.sSpareField1 billNumber");
            sqlBuilder.append(",tpd.nPhysicalInventoryID tableNum");
            // Each comparison yields 1 or 0, so each sum keeps the signed received amount of one
            // kind of row: points are type 100045 rows named Points deduction, tax is 100060,
            // service charge 100068, and rounding is type 100045 with product ID 101.
            sqlBuilder.append(",sum((case when nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end)*(tpd.nProductTransacType=100045 and tpd.sProductName='Points deduction')) point");
            sqlBuilder.append(",sum((case when nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end)*(tpd.nProductTransacType=100060)) tax ");
            sqlBuilder.append(",sum((case when nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end)*(tpd.nProductTransacType=100068 )) serviceCharge");
            sqlBuilder.append(",sum((case when nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end)*(tpd.nProductTransacType=100045 and tpd.nProductID=101)) amountRounding");
            sqlBuilder.append(",sum((case when nStcokDirection=300002 then tpd.fSpareField2 else -tpd.fSpareField2 end)) discount");
            //导购员 用sSpareField5表示
            sqlBuilder.append(", (select sUserPhone from t_user where _id = tpd.sSpareField5 and nShopID = ");
            sqlBuilder.append(nShopID);
            sqlBuilder.append(" ) guiderPhone ");
        }
        sqlBuilder.append(" from ");
        sqlBuilder.append(tpdTablePostfix);
        sqlBuilder.append("t_productdoc tpd left join t_product on t_product.nShopID=");
        sqlBuilder.append(nShopID);
        sqlBuilder.append(" and tpd.nProductID=t_product._id ");
        if (isSyncReport()) {
            // Account rows are grouped per sText, the order number, before the left join, so each
            // order gains one row and product rows are not multiplied; accountIDs and
            // accountAmounts list its entries ',,'-separated, amounts signed by nMoneyDirection.
            sqlBuilder.append(" left join (select sText,group_concat(nAccountID ");
            sqlBuilder.append(useSeparatorGroupConcat);
            sqlBuilder.append(") accountIDs");
            sqlBuilder.append(",group_concat(fAccountAmount*nMoneyDirection ");
            sqlBuilder.append(useSeparatorGroupConcat);
            sqlBuilder.append(" ) accountAmounts from ");
            sqlBuilder.append(tpdTablePostfix);
            sqlBuilder.append("t_accountdoc");
            sqlBuilder.append(" where nShopID=");
            sqlBuilder.append(nShopID);
            sqlBuilder.append(" group by sText) account on account.sText=tpd.sOrderNo ");
            // Member charge rows are likewise grouped per order number, keeping nBpartnerID and
            // the minimum and maximum fNewAmount.
            sqlBuilder.append("left join (select nBpartnerID,min(fNewAmount) minNewAmount,max(fNewAmount) maxNewAmount");
            sqlBuilder.append(",sText from ");
            sqlBuilder.append(tpdTablePostfix);
            sqlBuilder.append("t_bpartner_chargedoc where nShopID= ");
            sqlBuilder.append(nShopID);
            sqlBuilder.append(" group by sText) bc on bc.sText=tpd.sOrderNo ");
            sqlBuilder.append(" left join  t_bpartner  on t_bpartner.nShopID=");
            sqlBuilder.append(nShopID);
            sqlBuilder.append(" and t_bpartner._id=tpd.nBpartnerID ");
            sqlBuilder.append("left join t_user on t_user.nShopID=");
            sqlBuilder.append(nShopID);
            sqlBuilder.append(" and t_user._id=tpd.nUserID");
        }
        //endregion

        if (!usesOrderIdFilter()) {
            sqlBuilder.append(buildAccountJoinSql(tpdTablePostfix));
        }
        //region where orderIdIn ...
        sqlBuilder.append(" where ");
        sqlBuilder.append(whereCondition);
        sqlBuilder.append(" and tpd.nShopID=");
        sqlBuilder.append(nShopID);
        // This fixed type list applies on top of whereCondition, so a paySales choice can only
        // narrow it, and rows with product ID 7 never appear in the detail.
        sqlBuilder.append(" and tpd.nProductTransacType in(");
        sqlBuilder.append("100001,100015,100045,100060,100066,100047");
        sqlBuilder.append(") and tpd.nProductID != 7 ");
        sqlBuilder.append(" group by orderNo");
        //endregion
    }

    /**
     * Builds the day total: sum0 is the signed received amount, count1 the number of distinct
     * orders and sum2 the profit computed as in appendProfitSql. The day bounds come before
     * filterSql, which may carry the report's own time range, so only rows inside both ranges
     * count; the join is the accountJoinSql field as last built.
     */
    private void appendDailyTotalSql(long start, long end, StringBuilder sqlBuilder, String tpdTablePostfix) {
        sqlBuilder.append(
                "select sum(case when tpd.nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end) sum0,");
        sqlBuilder.append("count(distinct tpd.sOrderNo) count1");
        sqlBuilder.append(",sum((round(tpd.fAmount+0.0001," + RootApplication.dbVersion + ")-tpd.fStockAmount)*(tpd.nProductTransacType in(100001,100047))");
        sqlBuilder.append("-(round(tpd.fAmount-0.0001," + RootApplication.dbVersion + ")-tpd.fStockAmount)*(tpd.nProductTransacType=100015 )) sum2");
        sqlBuilder.append(" from ");
        sqlBuilder.append(tpdTablePostfix);
        sqlBuilder.append("t_productdoc tpd");
        sqlBuilder.append(accountJoinSql);
        sqlBuilder.append(" where tpd.nDateTime>=");
        sqlBuilder.append(start);
        sqlBuilder.append(" and tpd.nDateTime<=");
        sqlBuilder.append(end);
        sqlBuilder.append(" and ");
        sqlBuilder.append(filterSql);
    }

    /**
     * Builds a printable summary for the given range from the database field opened by
     * applyInitValue: begin and end times, cross sales, discount, optional rounding, the amount in
     * wide type, tax, net sales and a per-tax table. It filters only by time, shop and deletion
     * flag, not by the report's other filters.
     */
    @Override
    public PrintContent.PrintContentBuilder buildPrintContent(long startTime, long endTime, ArrayList<HashMap<String, String>> rows) {
        PrintContent.PrintContentBuilder printContentBuilder = new PrintContent.PrintContentBuilder();
        ReportPrintFormatter
                amountReportItem = new ReportPrintFormatter(printContentBuilder);

        amountReportItem.appendTitle(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_title_transaction));
        amountReportItem.appendDivider('-');
        int nSpaceLen = PrintTableUtil.getCharCount(amountReportItem.getWidth());
        // The first column gets 45% of the line's character count and the second the rest; a
        // 32-character line gives 14 and 18.
        int nColWidth = (int) (0.45 * nSpaceLen);
        amountReportItem.setColumnWidths(new int[]{nColWidth, nSpaceLen - nColWidth});

        Time date = new Time();

        String sTimeFormat = getTimeFormatPattern();
        date.set(startTime);
        amountReportItem.appendKeyValue(context.getString(R.string.pos_print_time_begin), date.format(sTimeFormat));

        date.set(endTime);
        amountReportItem.appendKeyValue(context.getString(R.string.pos_print_time_end), date.format(sTimeFormat));
        amountReportItem.appendDivider('-');
        // This condition starts with where, as appendSummarySql and appendTaxSql require, and ends
        // with a space so an and clause can follow.
        String sWhereCondition = ToastUtil.concat(" where tpd.nDateTime >=", startTime, " and tpd.nDateTime<=", endTime, " and tpd.nShopID=", getShopID(), " and (tpd.nDeletionFlag is null or tpd.nDeletionFlag!=1) ");
        StringBuilder sqlBuilder = new StringBuilder();
        StringBuilder sqlTaxBuilder = new StringBuilder();
        // The inner aggregate yields one row and the outer select sums it again under the same
        // names; the tax query's outer layer regroups by nProductID.
        sqlBuilder.append("select sum(rounding) as rounding,sum(amount) as amount,sum(crossSales) as crossSales");
        sqlBuilder.append(",sum(tax) as tax,sum(serviceCharge) as serviceCharge from(");
        sqlTaxBuilder.append("select " +
                " sName,fValue,sum(amountOfProduct) amountOfProduct,sum(amountOfTax) amountOfTax,nProductID from(");
        appendSummarySql(sWhereCondition, sqlBuilder);
        appendTaxSql(sWhereCondition, sqlTaxBuilder);
        sqlBuilder.append(")");
        sqlTaxBuilder.append(") group by nProductID");

        Cursor cursor = database.rawQuery(sqlBuilder.toString(), null);
        // The aggregate without group by yields one row, so a single moveToNext positions the
        // cursor on it.
        cursor.moveToNext();
        double rounding = cursor.getDouble(cursor.getColumnIndex("rounding"));
        double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        double crossSales = cursor.getDouble(cursor.getColumnIndex("crossSales"));
        double tax = cursor.getDouble(cursor.getColumnIndex("tax"));
        // Net sales exclude tax and rounding: amount 100, tax 8 and rounding -0.5 give 92.5, and
        // with cross sales of 110 the discount line shows 100 - (-0.5) - 110 = -9.5.
        double salesAmount = amount - tax - rounding;
        cursor.close();
        //region Print amounts
        amountReportItem.appendKeyValue("Cross Sales", ToastUtil.formatAmount(crossSales));
        amountReportItem.appendKeyValue("Discount", ToastUtil.formatAmount(amount - rounding - crossSales));
        if (!ToastUtil.isZero(rounding) || PosPreferenceManager.getInstance().isRoundingEnabled())// 有抹零 或者　 抹零开关打开
            amountReportItem.appendKeyValue("Rounding", ToastUtil.formatAmount(rounding));
        amountReportItem.setFontSize(3);// 加宽字号
        amountReportItem.appendKeyValue("Amount", ToastUtil.formatAmount(amount));
        amountReportItem.setFontSize(0);// 字号恢复常规
        amountReportItem.appendDivider('-');
        amountReportItem.appendKeyValue("Tax", ToastUtil.formatAmount(tax));
        amountReportItem.appendKeyValue("Sales Amount", ToastUtil.formatAmount(salesAmount));

        Cursor cursorTax = database.rawQuery(sqlTaxBuilder.toString(), null);
        if (cursorTax.getColumnCount() > 0) {
            // The tax table uses three columns of 40%, 30% and the rest; a 32-character line gives
            // 12, 9 and 11.
            nColWidth = (int) (0.4 * nSpaceLen);
            int nColWidth2 = (int) (nSpaceLen * 0.3);
            amountReportItem.setColumnWidths(new int[]{nColWidth, nColWidth2, nSpaceLen - nColWidth - nColWidth2});
            amountReportItem.appendLine("");
            String[] colTax = new String[]{
                    context.getString(com.ixsalia.rhodolite.R.string.pos_report_tax_item_name),
                    context.getString(com.ixsalia.rhodolite.R.string.pos_report_tax_item_amountOfProduct),
                    context.getString(com.ixsalia.rhodolite.R.string.pos_report_tax_item_amountOfTax)};
            amountReportItem.appendColumns(colTax);
            amountReportItem.appendDivider('-');
            while (cursorTax.moveToNext()) {
                String sname = cursorTax.getString(cursorTax.getColumnIndex("sName"));
                double sfValue = cursorTax.getDouble(cursorTax.getColumnIndex("fValue"));
                double samountOfProduct = cursorTax.getDouble(cursorTax.getColumnIndex("amountOfProduct"));
                double samountOfTax = cursorTax.getDouble(cursorTax.getColumnIndex("amountOfTax"));
                // The rate is appended to the tax name as a Java double, so a name VAT with fValue
                // 8 prints as VAT=8.0%.
                String[] item = new String[]{sname + "=" + sfValue + "%",
                        ToastUtil.formatDouble(Double.valueOf(samountOfProduct), true, false),
                        ToastUtil.formatDouble(Double.valueOf(samountOfTax), true, false)};
                amountReportItem.appendColumns(item);
            }
        }
        cursorTax.close();
        //endregion
        return printContentBuilder;
    }

    /**
     * Each column sums the signed value of one kind of row and zero for others: rounding is
     * received on type 100045 product 101, amount is all received, crossSales is fSpareField1
     * times quantity except type 100045, tax and serviceCharge are fAmount of 100060 and 100068.
     * whereCondition must begin with where; the type list then keeps 100001, 100015, 100045 and
     * 100060.
     */
    private void appendSummarySql(String whereCondition, StringBuilder sqlBuilder) {
        sqlBuilder.append("select ");
        sqlBuilder.append("sum(case when tpd.nProductTransacType!=100045 "
                + "or tpd.nProductID!=101 "
                + "then 0 when tpd.nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end) rounding,");

        sqlBuilder.append(
                "sum(case when tpd.nStcokDirection=300002 then tpd.fReceived else -tpd.fReceived end) amount,");
        sqlBuilder.append("sum(case when tpd.nProductTransacType=100045 then 0 when tpd.nStcokDirection=300002 then tpd.fSpareField1*tpd.nProductQty else -tpd.fSpareField1*tpd.nProductQty end) crossSales,");
        sqlBuilder.append("sum(case when tpd.nProductTransacType!=100060 then 0 when tpd.nStcokDirection=300002 then tpd.fAmount else -tpd.fAmount end) tax ,");
        sqlBuilder.append("sum(case when tpd.nProductTransacType!=100068 then 0 when tpd.nStcokDirection=300002 then tpd.fAmount else -tpd.fAmount end) serviceCharge ");

        sqlBuilder.append("from ");
        sqlBuilder.append("t_productdoc tpd ");

        sqlBuilder.append(whereCondition);
        sqlBuilder.append(" and tpd.nProductTransacType in(");
        sqlBuilder.append("100001,100015,100045,100060");
        sqlBuilder.append(")");
    }

    /**
     * Exports the whole report: applyInitValue runs with a new init value built from the
     * arguments, replacing this model's current filters and paging, then all rows and the summary
     * are collected and one sheet goes to both export targets. Headlines show summary entries 0
     * and 1, and with useProfit also entry 2 and ToastUtil.formatPercentage of entries 1 and 2.
     * Returns the second file name when written, else the first; any exception returns its message
     * instead.
     */
    @Override
    public String exportReport(ArrayList<HashMap<String, String>> rows, long startTime, long endTime, long userId, long[] productIDs, PayTypeEntity payModeID, String sUserName, String sProductNames) {
        try {
            initExportFileName(startTime, endTime,
                    context.getString(R.string.pos_report_export_filename_transaction),
                    context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_filename_transaction_split));

            // 获取配置行数据。
            ReportInitValueEntity.Builder initValueBuilder = new ReportInitValueEntity.Builder(startTime, endTime);
            initValueBuilder.withUserID(userId);
            initValueBuilder.withProductIDs(productIDs);
            initValueBuilder.withPayMode(payModeID);
            ReportInitValueEntity exportInitValue = initValueBuilder.build();
            applyInitValue(exportInitValue);

            ArrayList<HashMap<String, String>> exportRows = queryAllRows();

            ArrayList<ExportSheet.Entry> exportSetup = new ArrayList<>();
            exportSetup.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_time), formatTimeRange(startTime, endTime)));
            exportSetup.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_user), sUserName));
            exportSetup.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_product), sProductNames));
            // 获取页眉大字信息。
            ArrayList<ExportSheet.Entry> exportBigText = new ArrayList<>();
            exportBigText.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_bigText_sumOrderCount), ToastUtil.formatMoney(context, Double.valueOf(getSummary()[0]), true)));
            exportBigText.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_bigtext_turnover), ToastUtil.formatMoney(context, Double.valueOf(getSummary()[1]), true)));
            if (useProfit) {
                exportBigText.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_bigText_sumProfit), ToastUtil.formatMoney(context, Double.valueOf(getSummary()[2]), true)));
                exportBigText.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_bigText_sumProfitPercentage), ToastUtil.formatPercentage(getSummary()[1], getSummary()[2]) + "%"));
            }
            // 获取表头信息。
            ArrayList<String> exportTableHead = new ArrayList<>();
            // The header set depends on the bill-number, tax and payment-switch resources and on
            // the rounding preference, so its length varies with build and settings.
            if (context.getResources().getBoolean(com.ixsalia.vip.R.bool.has_bill_number))
                exportTableHead.add(LABEL_BILL);
            exportTableHead.add(LABEL_TIME);
            exportTableHead.add(LABEL_SOURCE);
            exportTableHead.add(LABEL_TABLE_NUM);
            exportTableHead.add(LABEL_PRODUCT);
            exportTableHead.add(LABEL_DISCOUNT);
            exportTableHead.add(LABEL_POINTS);
            if (PosPreferenceManager.getInstance().isRoundingEnabled())//如果设置了 抹零 就显示出来
                exportTableHead.add(LABEL_ROUNDING);
            exportTableHead.add(LABEL_AMOUNT);
            if (context.getResources().getBoolean(R.bool.is_taxOpen)){
                exportTableHead.add(LABEL_TAX_PRODUCT);
                exportTableHead.add(LABEL_TAX);
            }
            exportTableHead.add(LABEL_PAY_CASH);
            exportTableHead.add(LABEL_PAY_VIP);
            exportTableHead.add(LABEL_VIP_NAME);
            exportTableHead.add(LABEL_VIP_BALANCE);
            if (context.getResources().getBoolean(R.bool.pos_switch_alipay))
                exportTableHead.add(LABEL_PAY_ALIPAY);
            if (context.getResources().getBoolean(R.bool.pos_switch_wechar)) {
                exportTableHead.add(LABEL_PAY_WEIXIN);
                exportTableHead.add(LABEL_PAY_SWEEP_CODE);
                exportTableHead.add(LABEL_PAY_UNION);
            }
            if (context.getResources().getBoolean(R.bool.pos_switch_meituandazhongdianping)) {
                exportTableHead.add(LABEL_PAY_MEITUAN);
                exportTableHead.add(LABEL_PAY_DAZHONG);
            }
            exportTableHead.add(LABEL_PAY_DIANPU);
            exportTableHead.add(LABEL_PAY_CUSTOM);
            exportTableHead.add(LABEL_USER);
            exportTableHead.add(LABEL_GUIDER);
            exportTableHead.add(LABEL_COMMENTS);
            String[] exportTableHeadS = new String[exportTableHead.size()];
            exportTableHead.toArray(exportTableHeadS);

            // Headers go in as an array, with LABEL_DATE passed separately; the same sheet is
            // written twice below.
            ExportSheet sheetData = new ExportSheet(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_title_transaction), context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_title_transaction), exportSetup, exportBigText, exportRows, LABEL_DATE, exportTableHeadS);
            String filename1 = writeExportFile(sheetData, getExportTargets()[0], false);
            String filename2 = writeExportFile(sheetData, getExportTargets()[1], true);
            return filename2 != null ? filename2 : filename1;
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    //endregion
}
