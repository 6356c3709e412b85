/*
 * Builds the cash summary from three grouped SQLite queries into a map keyed by pay type, then
 * splits that map into a turnover list and a receipts list, cached under statistic types 1 and 2.
 * The screen sets the init value, the show type and the listener. setListener registers this model
 * with CashSummaryLoader, which runs loadSummary off the main thread and hands the result back.
 * Each call to loadSummary overwrites every total field, and the getters read whatever the last
 * call left. getReportData and exportReport use the same load for export rows and the receipts
 * total.
 */
package com.ixsalia.report.models.cashsummaryreport;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.report.models.CashSummaryItem;
import com.ixsalia.report.models.ExportSheet;
import com.ixsalia.report.models.ReportDataProvider;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.orders.CashSummaryDetailEntity;
import com.ixsalia.rhodolite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 收银汇总单：一段时间内按收款方式汇总的收入。
 * 销售收款和退款来自收款流水（T_ACCOUNTDOC，800001 收入、800002 退款），会员充值来自会员流水
 * （T_BPARTNER_CHARGEDOC，370004，nSpareField2 为收款方式），单数、商品数量和订单来源来自商品流水。
 * 统计类型 1 为营业额（销售减退货），2 为收款金额（另加充值）。收银类型 1 只统计消费，2 只统计充值；
 * 顾客类型 1 只统计会员的订单，2 只统计非会员的订单。
 */
public class CashSummaryDetail extends ReportModel2 implements ReportDataProvider {
    /**
     * Pay type whose rows also feed the member consumption and return totals, and which is left
     * out of totalReceipts.
     */
    private static final long PAY_MEMBER = 10006;

    /** 各订单来源的销售额，键为来源代码 */
    public final HashMap<Integer, CashSummaryOrderEntity> orderSourceSumMap = new HashMap<>();
    private CashSummaryListener listener;
    /**
     * Picks the cached list that getCachedItems and loadSummary return: 1 is turnover and 2 is
     * receipts. Any other value yields null.
     */
    private int showType = 1;
    /** 各统计类型已读出的收款方式 */
    private final HashMap<Integer, ArrayList<CashSummaryItem>> cachedItems = new HashMap<>();
    private double saleQuantity;
    private int saleOrderCount;
    private double saleAmount;
    private double returnAmount;
    private double memberChargeAmount;
    private double memberChargeGiftAmount;
    private double memberConsumptionAmount;
    private double memberReturnAmount;
    private double totalReceipts;
    /**
     * Receipts list from the last load, kept whatever showType is.
     */
    private final ArrayList<CashSummaryItem> receivingItems = new ArrayList<>();

    /**
     * @param isShift 为交接班统计（只统计本班）
     */
    public CashSummaryDetail(Context context, boolean isShift) {
        super(context);
    }

    public void setListener(CashSummaryListener listener) {
        this.listener = listener;
        // Registering replaces any model stored earlier for this listener, so the loader reads the
        // model attached last.
        CashSummaryLoader.register(listener, this);
    }

    public void setInitValue(ReportInitValueEntity initValue) {
        setReportInitValue(initValue);
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    /** 当前统计类型已读出的收款方式，没有时为 null */
    public ArrayList<CashSummaryItem> getCachedItems() {
        return cachedItems.get(showType);
    }

    public void clearData() {
        cachedItems.clear();
    }

    /**
     * 由界面交给 {@link CashSummaryLoader} 在后台读取
     */
    public void loadData() {
        // Requires setListener first; the listener decides how the load is scheduled.
        listener.loadCashSummary();
    }

    public long getBeginTime() {
        return initValue.getStart();
    }

    public long getEndTime() {
        return initValue.getEnd();
    }

    /** 只统计充值时没有营业额和收款金额之分 */
    public boolean isStatisticTypeVisible() {
        // Returns true while no init value is set. It returns false only for cashier type 2, where
        // no sales are read and only charge amounts remain.
        return initValue == null || initValue.getCashierType() != 2;
    }

    /**
     * 读取（在后台线程）
     */
    CashSummaryDetailEntity loadSummary() {
        String shopId = getShopId();
        String start = String.valueOf(initValue.getStart());
        String end = String.valueOf(initValue.getEnd());
        long userId = initValue.getUserID();
        int cashierType = initValue.getCashierType();
        // Client type 1 keeps rows that have a partner id, 2 keeps rows without one, and any other
        // value adds nothing. A user id of 0 or less means all operators.
        String clientFilter = initValue.getClientType() == 1 ? " and ifnull(nBPartnerID,0)>0"
                : initValue.getClientType() == 2 ? " and ifnull(nBPartnerID,0)=0" : "";
        String userFilter = userId > 0 ? " and nUserID=" + userId : "";
        // Kept in insertion order, so account pay types come first in nAccountID order and
        // charge-only pay types follow.
        LinkedHashMap<Long, CashSummaryItem> items = new LinkedHashMap<>();
        // All totals are recomputed from zero on each call; the charge block and querySales reset
        // their own fields the same way.
        saleAmount = returnAmount = memberConsumptionAmount = memberReturnAmount = 0;
        // Cashier type 2 skips sales entirely, which leaves these totals at zero.
        if (cashierType != 2) {
            try (Cursor cursor = getDatabase().rawQuery("select nAccountID, sAccountName,"
                            + " sum(case when nAccountTransacType=800001 then abs(fAccountAmount) else 0 end),"
                            + " sum(case when nAccountTransacType=800002 then abs(fAccountAmount) else 0 end)"
                            + " from T_ACCOUNTDOC where nShopID=? and nDateTime>=? and nDateTime<=?"
                            + " and (nDeletionFlag is null or nDeletionFlag<>1) and nAccountTransacType in (800001, 800002)"
                            + userFilter + clientFilter + " group by nAccountID order by nAccountID",
                    new String[]{shopId, start, end})) {
                while (cursor.moveToNext()) {
                    CashSummaryItem item = item(items, cursor.getLong(0), cursor.getString(1));
                    // Each nAccountID appears once in the grouped result, so the item's amounts
                    // equal this row's and each pay type is added to the running totals once.
                    item.saleAmount += cursor.getDouble(2);
                    item.returnAmount += cursor.getDouble(3);
                    saleAmount += item.saleAmount;
                    returnAmount += item.returnAmount;
                    if (item.payTypeId == PAY_MEMBER) {
                        memberConsumptionAmount += item.saleAmount;
                        memberReturnAmount += item.returnAmount;
                    }
                }
            }
        }
        memberChargeAmount = memberChargeGiftAmount = 0;
        int chargeCount = 0;
        // Charges are skipped for cashier type 1. chargeCount feeds the first sum only when the
        // cashier type is 2.
        if (cashierType != 1) {
            // Charge rows are filtered by shop, time range and operator only. A null pay type is
            // grouped as 10001, and the gift part is the charged amount minus the amount received.
            try (Cursor cursor = getDatabase().rawQuery("select ifnull(nSpareField2,10001), sum(ifnull(fReceived,0)),"
                            + " sum(ifnull(fChargeAmount,0)-ifnull(fReceived,0)), count(*)"
                            + " from T_BPARTNER_CHARGEDOC where nShopID=? and nDateTime>=? and nDateTime<=? and nChargeType=370004"
                            + userFilter + " group by ifnull(nSpareField2,10001)",
                    new String[]{shopId, start, end})) {
                while (cursor.moveToNext()) {
                    // A pay type already seen among the account rows keeps its account name and
                    // gains a charge amount; otherwise it is created under the charge label.
                    CashSummaryItem item = item(items, cursor.getLong(0), context.getString(R.string.report_cash_summary_charge));
                    item.chargeAmount += cursor.getDouble(1);
                    memberChargeAmount += cursor.getDouble(1);
                    memberChargeGiftAmount += cursor.getDouble(2);
                    chargeCount += cursor.getInt(3);
                }
            }
        }
        // Resets and fills the order count, quantity and source map, using the same operator and
        // client filters as the account query.
        querySales(shopId, start, end, userFilter + clientFilter, cashierType);
        totalReceipts = 0;
        ArrayList<CashSummaryItem> turnover = new ArrayList<>();
        ArrayList<CashSummaryItem> receipts = new ArrayList<>();
        // Example: sale 100, return 20 and charge 50 give consumption 80 and received 130, minus
        // any card return amount.
        for (CashSummaryItem item : items.values()) {
            double consumption = item.saleAmount - item.returnAmount;
            double received = consumption + item.chargeAmount - item.cardReturnAmount;
            if (item.payTypeId != PAY_MEMBER) {
                totalReceipts += received;
            }
            // Charge-only pay types have no turnover, so they appear only in the receipts list.
            if (item.saleAmount != 0 || item.returnAmount != 0) {
                turnover.add(copy(item, consumption));
            }
            receipts.add(copy(item, received));
        }
        // Both lists are cached together; loadSummary returns the one chosen by showType.
        cachedItems.put(1, turnover);
        cachedItems.put(2, receipts);
        receivingItems.clear();
        receivingItems.addAll(receipts);
        // The sums are the order count (the charge count for cashier type 2), the turnover, and
        // the turnover plus charges. For example, sales 500, returns 50 and charges 200 give 450
        // and 650.
        double[] sums = {cashierType == 2 ? chargeCount : saleOrderCount, saleAmount - returnAmount,
                saleAmount - returnAmount + memberChargeAmount};
        return new CashSummaryDetailEntity(getCachedItems(), sums, this);
    }

    /**
     * 销售单数、商品数量和各订单来源的销售额
     */
    private void querySales(String shopId, String start, String end, String filter, int cashierType) {
        // Reset first so that cashier type 2 reports zero orders, zero quantity and an empty
        // source map.
        saleQuantity = 0;
        saleOrderCount = 0;
        orderSourceSumMap.clear();
        if (cashierType == 2) {
            return;
        }
        String[] sourceNames = context.getResources().getStringArray(R.array.report_order_sources);
        // Only sale transactions (type 100001) count. A null source code is grouped as 0, and
        // distinct order numbers are counted within each source.
        try (Cursor cursor = getDatabase().rawQuery("select ifnull(nSpareField2,0), count(distinct sOrderNo),"
                        + " sum(nProductQty), sum(fAmount) from T_PRODUCTDOC where nShopID=? and nDateTime>=? and nDateTime<=?"
                        + " and (nDeletionFlag is null or nDeletionFlag<>1) and nProductTransacType=100001" + filter
                        + " group by ifnull(nSpareField2,0)",
                new String[]{shopId, start, end})) {
            while (cursor.moveToNext()) {
                int source = cursor.getInt(0);
                saleOrderCount += cursor.getInt(1);
                saleQuantity += cursor.getDouble(2);
                // Source codes index the localized name array. A code outside it is shown as its
                // number; for example, 7 with three names becomes "7".
                String name = source >= 0 && source < sourceNames.length ? sourceNames[source] : String.valueOf(source);
                orderSourceSumMap.put(source, new CashSummaryOrderEntity(source, name, String.valueOf(source), false, cursor.getDouble(3)));
            }
        }
    }

    /**
     * Returns the existing item or creates one. The name is set only on creation, and the sort
     * index is the id modulo 10000, so 10006 gives 6.
     */
    private static CashSummaryItem item(LinkedHashMap<Long, CashSummaryItem> items, long payTypeId, String name) {
        CashSummaryItem item = items.get(payTypeId);
        if (item == null) {
            item = new CashSummaryItem(payTypeId, name, (int) (payTypeId % 10000));
            items.put(payTypeId, item);
        }
        return item;
    }

    /**
     * Fresh object, so the cached lists hold no items from the working map; amount is stored as
     * already formatted text.
     */
    private CashSummaryItem copy(CashSummaryItem item, double amount) {
        CashSummaryItem copy = new CashSummaryItem(item.payTypeId, item.name, item.sortIndex);
        copy.saleAmount = item.saleAmount;
        copy.returnAmount = item.returnAmount;
        copy.chargeAmount = item.chargeAmount;
        copy.cardReturnAmount = item.cardReturnAmount;
        copy.amount = formatAmount(amount);
        return copy;
    }

    @Override
    public ArrayList<HashMap<String, String>> getReportData() {
        // Runs the whole load synchronously on the calling thread and overwrites the cached lists
        // and totals, then turns the showType list into rows.
        return buildExportData(loadSummary().getItem());
    }

    public double getSaleQuantity() {
        return saleQuantity;
    }

    public double getSaleOrderCount() {
        return saleOrderCount;
    }

    public double getSaleAmount() {
        // Net turnover from the last load: sales minus returns.
        return saleAmount - returnAmount;
    }

    public List<CashSummaryItem> getReceivingItems() {
        return receivingItems;
    }

    public double getMemberChargeAmount() {
        return memberChargeAmount;
    }

    public double getMemberChargeGiftAmount() {
        return memberChargeGiftAmount;
    }

    public double getMemberConsumptionAmount() {
        return memberConsumptionAmount;
    }

    public double getMemberReturnAmount() {
        return memberReturnAmount;
    }

    /** 实收合计（不含会员余额支付） */
    public double getTotalReceipts() {
        return totalReceipts;
    }

    /**
     * 导出的行：收款方式、合计、销售、退货、充值
     */
    public ArrayList<HashMap<String, String>> buildExportData(ArrayList<CashSummaryItem> items) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // The column names come from a resource array that must hold at least five entries;
        // exportReport passes the same array as headers.
        String[] columns = context.getResources().getStringArray(R.array.report_cash_summary_columns);
        for (CashSummaryItem item : items) {
            HashMap<String, String> row = new HashMap<>();
            row.put(columns[0], item.name);
            // amount was already formatted in copy, while the other three values are formatted
            // here.
            row.put(columns[1], item.amount);
            row.put(columns[2], formatAmount(item.saleAmount));
            row.put(columns[3], formatAmount(item.returnAmount));
            row.put(columns[4], formatAmount(item.chargeAmount));
            rows.add(row);
        }
        return rows;
    }

    @Override
    public String exportReport(ArrayList<HashMap<String, String>> data, long startTime, long endTime, long userId,
                               long[] productIds, PayTypeEntity payMode, String payType, String statisticsName) {
        String title = context.getString(R.string.pos_report_cashsummary);
        setExportFileName(startTime, endTime, title);
        ArrayList<ExportSheet.Entry> criteria = new ArrayList<>();
        criteria.add(new ExportSheet.Entry(context.getString(com.ixsalia.db.R.string.pos_report_export_screen_time), formatTimeRange(startTime, endTime)));
        criteria.add(new ExportSheet.Entry(context.getString(com.ixsalia.db.R.string.pos_report_export_screen_user), payType));
        ArrayList<ExportSheet.Entry> summary = new ArrayList<>();
        // Reads totalReceipts as the most recent loadSummary left it.
        summary.add(new ExportSheet.Entry(context.getString(com.ixsalia.db.R.string.total_receipts), formatAmount(totalReceipts)));
        return export(new ExportSheet(title, title, criteria, summary, data, null,
                context.getResources().getStringArray(R.array.report_cash_summary_columns)));
    }
}
