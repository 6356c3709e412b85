/*
 * Classifies an order into one of four codes by running checks in a fixed order, where the first
 * hit wins: an origin order number found by GetOriginOrderNoUseCase, then a shift-time comparison,
 * then the order's source, then its recorded payments. The order rows and payment rows are read
 * from a per-account database opened by DatabaseOpener with the parsed account number as both
 * arguments. Shift rows are read from the shared connection. An empty Optional means no check
 * matched. Because getOrderSource throws when the order row is missing, an unknown order surfaces
 * as an exception only after the first two checks have passed.
 */
package com.ixsalia.report.interactor.changepayment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.BaseUseCase;
import com.ixsalia.db.base.DatabaseOpener;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.usecase.result.Result2;
import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.Optional;
import com.ixsalia.util.StringUtil;

import java.util.List;

/**
 * 订单判定，返回值：
 * 1.订单存在原始单号
 * 2.最新交班时间不早于订单时间
 * 3.订单来源为 1、2、3
 * 4.订单来源为 0、7、14、15 且含有指定的支付方式
 */
public class CheckOrderStatusUseCase extends BaseUseCase<CheckOrderStatusUseCase.OrderStatusParam, Result2<Optional<Integer>>> {

    /**
     * Runs at construction time, so the shared database is taken when this use case is created.
     */
    GetOriginOrderNoUseCase originOrderNoUseCase = new GetOriginOrderNoUseCase(getWritableDb());
    /**
     * The order number is passed as the keyword, so payments are matched where T_ACCOUNTDOC.sText
     * equals the order number.
     */
    GetAccountDocListUseCase accountDocUseCase = new GetAccountDocListUseCase();

    // 最新交班时间不早于订单时间时返回 true
    private boolean hasShiftClosedAfterOrder(OrderStatusParam param) throws Exception {
        long orderTime,shiftTime;
        // MAX yields the latest non-deleted shift end time for the shop; with no shifts, the
        // column is NULL and reads back as 0, so the comparison below gives false.
        String pShiftSql="SELECT MAX(nShiftEndTime) FROM T_SHIFT " +
                "WHERE (nDeletionFlag ISNULL OR nDeletionFlag != 1) AND " +
                "nShopID = ?";
        String shopID = RootApplication.getDbHelper().getShopId();
        String[] arguments = {shopID};
        long status = StringUtil.parseLong(param.account);
        SQLiteDatabase shopDatabase = new DatabaseOpener(status, status).open();
        try (Cursor cursorShift = getWritableDb().rawQuery(pShiftSql, arguments);
            Cursor cursorOrderDate= shopDatabase.rawQuery(
                    "select nDateTime  "
                            + " from "
                            + "t_productdoc "
                            + " WHERE sOrderNo  = ?"
                            + " AND (nDeletionFlag IS NULL OR nDeletionFlag != 1) AND nShopID = "
                            + shopID,
                    new String[]{param.orderNo});){
            // Both cursors must have a row, so an order missing from t_productdoc yields false
            // rather than an error.
            if (cursorShift.moveToNext()&&cursorOrderDate.moveToNext()) {
                shiftTime=cursorShift.getLong(0);
                orderTime=cursorOrderDate.getLong(0);
                boolean result=true;
                // The comparison is inclusive. For example, shift 1000 with order 900 gives true,
                // shift 1000 with order 1000 gives true, and shift 1000 with order 1100 gives
                // false.
                if(shiftTime<orderTime){
                    // 账单时间比最新交班时间晚
                    result=false;
                }
                return result;
            }
            return false;
        }
    }

    @Override
    public Result2<Optional<Integer>> execute(OrderStatusParam param) throws Exception {
        // Any non-empty origin-order result short-circuits with code 1, before any shift or source
        // query runs.
        Optional<kotlin.Pair<String, Long>> orignOrderNo = originOrderNoUseCase.execute(new GetOriginOrderNoUseCase.OrderNoRequest(param
                .orderNo,
                param.account)).value;
        if (!orignOrderNo.isEmpty()) {
            return new Result2<>(Optional.of(1));
        }

        if (hasShiftClosedAfterOrder(param)) {
            return new Result2<>(Optional.of(2));
        }

        // Throws if the order has no t_productdoc row, so codes 3 and 4 are only reached for
        // orders that exist in the per-account database.
        int orderSource = getOrderSource(param);
        // Fetched before the switch, so the payment query also runs for sources 1 to 3, where its
        // result is not used.
        List<PayTypeItem> payAccountDocs = accountDocUseCase.execute(new GetAccountDocListUseCase.AccountDocQuery(
                param.orderNo, param.account))
                .accountDocs;

        switch (orderSource) {
            case 1:
            case 2:
            case 3:
                return new Result2<>(Optional.of(3));

            case 0:
            case 7:
            case 14:
            case 15:
                // The first payment that matches decides the result. For example, account 10007
                // with detail 1 matches, while account 10007 with detail 2 does not. detailId is
                // always present for items built by GetAccountDocListUseCase, so get() does not
                // fail here.
                PayTypeItem accountDoc = CollectionUtil.findFirst(payAccountDocs, item -> {
                    if (item.accountId == 10014L) {
                        return true;
                    }
                    if (item.accountId == 10007L && (item.detailId.get() == 0L || item.detailId.get() == 1L)) {
                        return true;
                    }
                    if (item.accountId == 10009L && (item.detailId.get() == 5L || item.detailId.get() == 8L)) {
                        return true;
                    }
                    return false;
                });
                if (null != accountDoc) {
                    return new Result2<>(Optional.of(4));
                }

        }
        // Reached for any source outside the listed cases, and for sources 0, 7, 14 and 15 when no
        // payment matched.
        return new Result2<>(Optional.empty());
    }

    /**
     * Returns nSpareField2 of the first non-deleted row for the order number in the current shop.
     */
    private int getOrderSource(OrderStatusParam param) throws Exception {
        String shopIdSelection = RootApplication.getDbHelper().getShopId();
        long status = StringUtil.parseLong(param.account);
        SQLiteDatabase database = new DatabaseOpener(status, status).open();
        try (Cursor cursor = database.rawQuery(
                "select nSpareField2 "
                        + "  from "
                        + "t_productdoc "
                        + " WHERE sOrderNo  = ?" +
                        " AND (nDeletionFlag IS NULL OR nDeletionFlag != 1) AND nShopID = "
                        + shopIdSelection,
                new String[]{param.orderNo})) {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        throw new Exception("Oops");
    }

    /**
     * Shared database, used both by the origin-order lookup and by the shift query.
     */
    private SQLiteDatabase getWritableDb() {
        return IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
    }

    public static class OrderStatusParam implements Request {

        String orderNo;
        String account;

        public OrderStatusParam(String orderNo, String account) {
            this.orderNo = orderNo;
            this.account = account;
        }
    }
}
