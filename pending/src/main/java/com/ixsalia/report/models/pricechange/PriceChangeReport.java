/*
 * Builds the price-change report: detail rows grouped by day, overall totals, per-day totals and a
 * file export. setInitValues has to run first, because it resets paging and grouping state, opens
 * the database and builds whereClause, and every SQL builder here reuses that clause.
 * getDetailRows pages through order numbers and then asks the data source for the detail rows of
 * those orders. The data source reads and updates the public lastDate and totals fields while it
 * builds rows. The header constants are both column titles and row map keys.
 */
package com.ixsalia.report.models.pricechange;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.report.models.ExportSheet;
import com.ixsalia.report.models.ReportDataProvider;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 改价统计
 */
public class PriceChangeReport extends ReportModel2 implements ReportDataProvider {
    /**
     * Opened for the current start/end range on every setInitValues, and given to the data source
     * only when dataMode is 0.
     */
    private SQLiteDatabase database;

    /**
     * Localized header texts that also serve as keys in each row map, so data sources and the
     * export must use these same constants.
     */
    public static final String DATE_HEADER = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_date);
    public static final String TIME_HEADER = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_time);

    static {
        RootApplication.getInstance().getString(R.string.pos_report_transaction_export_source);
    }

    public static final String PRODUCT_HEADER = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_product);
    public static final String AMOUNT_HEADER = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_amount);

    /**
     * Created in the constructor as a PriceChangeLocalSource; every query goes through it.
     */
    private PriceChangeDataSource dataSource;

    public PriceChangeReport(@NonNull Context context) {
        super(context);
        this.dataSource = new PriceChangeLocalSource(context, this);
    }

    private long startTime;
    private long endTime;

    @Override
    public void setInitValues(ReportInitValueEntity iInitValues) {
        super.setInitValues(iInitValues);
        totals = null;
        lastDate = null;
        currentPage = 0;
        startTime = iInitValues.getStart();
        endTime = iInitValues.getEnd();
        try {
            database = openDatabase(startTime, endTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dataMode == 0) {
            dataSource.onDatabaseReady(database);
        }
        buildWhereClause(iInitValues);
    }

    /**
     * Date of the most recent day header. It is shared with the data source so rows from a later
     * page that continue the same day join the existing group.
     */
    public String lastDate;//从getDetailRows()中获得最后一条记录的最后一天，以便生成汇总行
    /**
     * Quantities matching "1." followed by zeros, such as "1.0" or "1.00", become an empty string
     * so single items show no count. "1" does not match and is formatted like "2.0".
     */
    public String formatQuantity(String nProductQty) {
        String trimmed = nProductQty;
        if (nProductQty.matches("1\\.0+")) {//如果是1相关的数字，就不显示了。
            trimmed = "";
        } else {
            trimmed = "" + ToastUtil.formatNumber(context, nProductQty, false);
        }
        return trimmed;
    }

    private String whereClause;

    /**
     * Keeps only the four price-change transaction types. The date range is added only when either
     * bound is positive, and the user filter only when the user ID is above 1. It drops deleted
     * rows and rows whose fSpareField3 lies within 0.000001 of zero. The result is stored in
     * whereClause for the other builders.
     */
    private String buildWhereClause(ReportInitValueEntity param) {
        StringBuilder tmpWhere = new StringBuilder();
        tmpWhere.append(" nProductTransacType in(100001,100015,100045,100047)");
        if ((param.getStart() > 0) || (param.getEnd() > 0)) {
            tmpWhere.append(" and nDateTime >= ").append(param.getStart()).append(" and nDateTime <= ").append(param.getEnd());
        }
        //根据用户ID过滤记录
        if (param.getUserID() > 1) {
            tmpWhere.append(" and nUserID = ").append(param.getUserID()).append("");
        }
        tmpWhere.append("").append(getShopID());
        tmpWhere.append(" and (nDeletionFlag is null or nDeletionFlag != 1) ");//排除已删除的记录
        tmpWhere.append(" and (fSpareField3 > 0.000001 or fSpareField3 < -0.000001) ");
        return (whereClause = tmpWhere.toString());
    }

    /**
     * orderNo must already hold the quoted list plus the closing parenthesis, since
     * appendDetailSelect only opens "in(". The having clause drops orders whose summed amount is
     * effectively zero, and rows come newest first.
     */
    private String buildDetailSql(String orderNo) {
        String shopID = getShopID();
        StringBuilder sql = new StringBuilder();
        appendDetailSelect(orderNo, shopID, sql, "");
        sql.append(" having (amount > 0.000001 or amount < -0.000001) order by dateTime desc ");

        ToastUtil.debugLog("最终查询的SQL语句：" + sql);
        return sql.toString();
    }

    /**
     * One page of distinct order numbers under whereClause, newest first, with the page's limit
     * clause appended.
     */
    private String buildOrderNoSql() {
        StringBuilder sql = new StringBuilder();
        appendOrderList(sql, "");
        sql.append(" order by dateTime desc");
        sql.append(getLimitClause());

        ToastUtil.debugLog("查询前50个单据号的SQL语句：" + sql);
        return sql.toString();
    }

    @Override
    public ArrayList<HashMap<String, String>> getDetailRows() {
        if (isOnline() && LQKConfiguration.getInstance().getServerSubscription() != 0L) {
            ReportParams params = new ReportParams();
            params.isOnline = isOnline();
            params.start = initValues.getStart();
            params.end = initValues.getEnd();
            params.userID = initValues.getUserID();
            params.pageSize = String.valueOf(getPageSize());
            return dataSource.queryOrderList(params, initValues);
        } else {
            int pageIndex = currentPage;

            String orderArraySql = buildOrderNoSql();
            Pair<Integer, String> pair = dataSource.queryOrderNoList(orderArraySql, initValues, pageIndex, getPageSize());
            int length = pair.first;

            if (!isOnline()) {
                // A full page means more may follow. Example: with a page size of 50, 50 orders
                // set hasMore to true and 12 set it to false.
                setHasMore(length >= getPageSize());
            }
            // Adds the ")" that closes the "in(" opened in appendDetailSelect.
            String orderArray = "" + pair.second + ")";

            if (length > 0) {
                // The local source receives the detail SQL here before queryOrderList runs it.
                dataSource.reset(buildDetailSql(orderArray));
                ReportParams params = new ReportParams();
                params.isOnline = isOnline();
                params.orderCount = pair.first;
                params.orderNos = pair.second;
                params.pageIndex = pageIndex;
                params.start = initValues.getStart();
                params.end = initValues.getEnd();
                params.userID = initValues.getUserID();
                params.pageSize = String.valueOf(getPageSize());
                return dataSource.queryOrderList(params, initValues);
            } else {
                return new ArrayList<HashMap<String, String>>();
            }
        }
    }

    @Override
    protected double[] computeTotals() {
        // Allocated before the query so queryDiscountTotal can write slots 0 and 1 in place.
        totals = new double[2];

        StringBuilder totalCountSql = new StringBuilder();
        appendTotalCount(totalCountSql);

        ToastUtil.debugLog("" + totalCountSql);
        ReportParams params = new ReportParams();
        params.isOnline = isOnline();
        params.pageIndex = currentPage;
        params.start = initValues.getStart();
        params.end = initValues.getEnd();
        params.userID = initValues.getUserID();
        params.pageSize = String.valueOf(getPageSize());
        return dataSource.queryDiscountTotal(totalCountSql.toString(), params, initValues);
    }

    /**
     * 查询某天的订单数和销售金额
     *
     * @param day 格式化的日期
     * @return 长度为2的数组，第0位数销售金额，第1位是对应的订单数
     */
    public String[] getDailyTotal(String day) {
        SimpleDateFormat formatter = new SimpleDateFormat(getDatePattern());
        try {
            long dayTime = formatter.parse(day).getTime();

            long nowTime = dayTime + 86399999L;
            StringBuilder dailyTotalSql = new StringBuilder();
            // appendSumByDate also appends whereClause, so when whereClause has a date range, the
            // effective range is the overlap of this day and the report range.
            appendSumByDate(dayTime, nowTime, dailyTotalSql, "");

            ToastUtil.debugLog("手动查询该天总金额的SQL语句:" + dailyTotalSql);
            long begin = System.currentTimeMillis();
            // Day bounds with the report's current user, so the daily total uses the same user
            // filter as the detail rows.
            ReportInitValueEntity params = new ReportInitValueEntity(dayTime, nowTime);
            params.setUserID(initValues.getUserID());
            String[] totalArray = dataSource.queryTotals(dailyTotalSql.toString(), params);
            ToastUtil.debugLog("手动查询该天总金额的SQL语句的时间:" + (System.currentTimeMillis() - begin));
            return totalArray;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new String[]{"0", "0"};
    }

    @Override
    @NonNull
    public String getMailTitle() {
        return context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_mail_title_price_change);
    }

    /**
     * Rows with nStcokDirection 300002 add fSpareField3 and all others subtract it; the orders are
     * counted distinctly. dbName is prefixed to the table name.
     */
    private void appendSumByDate(long dayTime, long nowTime, StringBuilder dailyTotalSql, String dbName) {
        dailyTotalSql.append("select sum(case when nStcokDirection=300002 then fSpareField3 else -fSpareField3 end) amount,count(distinct sOrderNo) orderCount ");
        dailyTotalSql.append(" from ").append(dbName).append("t_productdoc ");
        dailyTotalSql.append(" where t_productdoc.nDateTime>=").append(dayTime).append(" and t_productdoc.nDateTime<=").append(nowTime);
        dailyTotalSql.append(" and ").append(whereClause);
    }

    /**
     * Groups the detail rows by order number and joins names, quantities and transaction types
     * with ",," so that data sources can split them. SQLite and MySQL need different group_concat
     * syntax for that separator. filed and sumfiled come from nSpareField2 and the summed
     * nSpareField4.
     */
    private void appendDetailSelect(String orderArray, String shopID, StringBuilder sql, String dbName) {
        String delimiter;
        if (LQKConfiguration.getInstance().isStandalone()) {//SQLite 与 MySQL 的 group_concat 分隔符写法不同
            delimiter = ",',,'";
        } else {
            delimiter = " SEPARATOR ',,'";
        }
        sql.append("select tpd.sOrderNo orderNo");
        sql.append(",group_concat(ifnull(t_product.sProductName,tpd.sProductName)").append(delimiter).append(") productNames");//商品名称
        sql.append(",group_concat(tpd.nProductQty").append(delimiter).append(") qtys");//商品数量
        sql.append(",sum(tpd.fSpareField3) amount,tpd.nDateTime dateTime");//总金额
        sql.append(",group_concat(tpd.nProductTransacType").append(delimiter).append(") productTransacTypes");
        sql.append(",ifnull(tpd.nSpareField2,0) filed ");
        sql.append(", sum(ifnull(tpd.nSpareField4,0)) sumfiled ");

        sql.append(" from ").append(dbName).append("t_productdoc tpd");
        sql.append(" left join t_product on t_product.nShopID=").append(shopID);
        sql.append(" and tpd.nProductID=t_product._id ");
        sql.append(" where tpd.sOrderNo in(").append(orderArray).append(" and tpd.nShopID=").append(shopID);
        sql.append(" and tpd.nProductTransacType in(100001,100015,100045,100047)");
        sql.append(" group by tpd.sOrderNo");
    }

    private void appendOrderList(StringBuilder orderArraySql, String dbName) {
        orderArraySql.append("select distinct sOrderNo  orderNo ").
                append(",nDateTime dateTime").
                append(" from ").append(dbName).append("t_productdoc").
                append(" where ").append(whereClause).
                append(" group by orderNo ");
    }

    /**
     * Same signed sum as appendSumByDate, under the full whereClause, giving the order count as
     * count0 and the amount as sum0.
     */
    private void appendTotalCount(StringBuilder totalCountSql) {
        totalCountSql.append("select count(distinct sOrderNo) count0,sum(case when nStcokDirection=300002 then fSpareField3 else -fSpareField3 end) sum0");
        totalCountSql.append(" from ").append("t_productdoc where ").append(whereClause);
    }

    @Nullable
    @Override
    public String exportReport(ArrayList<HashMap<String, String>> data, long startdate, long enddate, long userId, long[] productIds, PayTypeEntity payType, String hint, String businessHours) {
        String fileName = null;
        try {
            initExport(startdate, enddate, context.getString(com.ixsalia.rhodolite.R.string.report_price_change_title));
            final ReportInitValueEntity.Builder builder = new ReportInitValueEntity.Builder(startdate, enddate);
            builder.withUserID(userId);
            builder.withProductIDs(productIds);
            builder.withPayMode(payType);
            setInitValues(builder.build());
            ArrayList<HashMap<String, String>> list = getAllDetailRows();
            ArrayList<ExportSheet.Entry> screenItems = new ArrayList<>();
            screenItems.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_time), formatTimeRange(startdate, enddate)));
            screenItems.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_user), hint));
            ArrayList<ExportSheet.Entry> subtotalInfo = new ArrayList<>();
            subtotalInfo.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_bigText_sumOrderCount), ToastUtil.formatNumber(context, Double.valueOf(getTotals()[0]), true)));
            subtotalInfo.add(new ExportSheet.Entry(context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_bigtext_discount_amount), ToastUtil.formatNumber(context, Double.valueOf(getTotals()[1]), true)));
            ArrayList<String> listHeaders = new ArrayList<>();
            listHeaders.add(TIME_HEADER);
            listHeaders.add(PRODUCT_HEADER);
            listHeaders.add(AMOUNT_HEADER);
            String[] eachHeader = new String[listHeaders.size()];
            listHeaders.toArray(eachHeader);
            final ExportSheet exportSheet = new ExportSheet(context.getString(com.ixsalia.rhodolite.R.string.report_price_change_title), context.getString(com.ixsalia.rhodolite.R.string.report_price_change_title), screenItems, subtotalInfo, list, DATE_HEADER, eachHeader);
            fileName = exportToFile(exportSheet);
        } catch (Exception e) {
            e.printStackTrace();
            fileName = e.getMessage();
        }
        return fileName;
    }
}
