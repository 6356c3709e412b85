/*
 * Looks up nBPartnerID on the first non-deleted T_PRODUCTDOC row that has the given order number
 * in the current shop, using the per-account database. A missing row, a stored 0 or any exception
 * all produce an empty Optional, so callers cannot tell these cases apart.
 */
package com.ixsalia.report.interactor.changepayment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.BaseUseCase;
import com.ixsalia.db.base.DatabaseOpener;
import com.ixsalia.usecase.result.Result2;
import com.ixsalia.util.Optional;
import com.ixsalia.util.StringUtil;

/**
 * 根据orderNo查询订单的nBPartnerID
 */
public class GetOrderPartnerIdUseCase extends BaseUseCase<GetOrderPartnerIdUseCase.OrderPartnerParam, Result2<Optional<Long>>> {

    @Override
    public Result2<Optional<Long>> execute(OrderPartnerParam param) {
        long status = StringUtil.parseLong(param.shopAccount);
        try {
            String orderNoSelection = " WHERE sOrderNo = ? ";
            String shopIdSelection = " AND nShopID = " + RootApplication.getDbHelper().getShopId();
            try (Cursor cursor = openDatabase(status).rawQuery(
                    "SELECT      nBPartnerID  FROM   T_PRODUCTDOC"
                            + orderNoSelection + " AND (nDeletionFlag IS NULL OR nDeletionFlag != 1) " + shopIdSelection,
                    new String[]{param.orderNo})) {
                if (cursor.moveToNext()) {
                    long nBPartnerID = cursor.getLong(0);
                    // A stored 0 is treated the same as no partner; only non-zero ids are
                    // returned.
                    if (0 != nBPartnerID) {
                        return new Result2<>(Optional.of(nBPartnerID));
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Result2<>(Optional.empty());
    }
    /**
     * The parsed account number is passed as both constructor arguments, as in the other use cases
     * in this package.
     */
    private SQLiteDatabase openDatabase(long status) throws Exception {
        return new DatabaseOpener(status, status).open();
    }


    public static class OrderPartnerParam implements Request {

        public String orderNo;
        public String shopAccount;

        public OrderPartnerParam(String orderNo, String shopAccount) {
            this.orderNo = orderNo;
            this.shopAccount = shopAccount;
        }
    }
}
