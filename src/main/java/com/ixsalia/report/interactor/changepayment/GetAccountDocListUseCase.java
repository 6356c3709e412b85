/*
 * Lists the payments already recorded against an order. It reads rows from T_ACCOUNTDOC in the
 * per-account database, limited to sText equal to the keyword, transaction type 800001, money
 * direction 1, non-deleted rows and the current shop. Each row becomes a PayTypeItem that carries
 * a direction and an amount. Any exception is printed and turned into an empty list, so the
 * returned result always holds a non-null list.
 */
package com.ixsalia.report.interactor.changepayment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.BaseUseCase;
import com.ixsalia.db.base.DatabaseOpener;
import com.ixsalia.util.Optional;
import com.ixsalia.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 获取当前订单已经支付的支付方式
 */
public class GetAccountDocListUseCase extends BaseUseCase<GetAccountDocListUseCase.AccountDocQuery, GetAccountDocListUseCase.AccountDocListResult> {

    @Override
    public AccountDocListResult execute(AccountDocQuery param) {
        try {
            long status = StringUtil.parseLong(param.account);
            SQLiteDatabase database = new DatabaseOpener(status, status).open();
            String textSelection = " WHERE sText = ? ";
            String shopSelection = " AND nShopID = " + RootApplication.getDbHelper().getShopId() + " ";
            List<PayTypeItem> items = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(
                    "SELECT      nAccountID,"
                            + "      sAccountName,"
                            + "      nMoneyDirection,"
                            + "      fAccountAmount,"
                            + "      nSpareField1 FROM   T_ACCOUNTDOC" + textSelection
                            + " AND nAccountTransacType = 800001 "
                            + " AND nMoneyDirection = 1 "
                            + " AND (nDeletionFlag IS NULL OR nDeletionFlag != 1) "
                            + shopSelection,
                    new String[]{param.keyword})) {
                // Column mapping: 0 is the account id, 4 (nSpareField1) is the detail id, 1 is the
                // name, 2 is the direction and 3 is the amount. If ofWithAmount rejects a row, the
                // exception is caught below and the whole list is dropped.
                while (cursor.moveToNext()) {
                    items.add(PayTypeItem.ofWithAmount(
                            cursor.getInt(0),
                            Optional.of(cursor.getLong(4)),
                            cursor.getString(1),
                            Optional.of(cursor.getLong(2)),
                            Optional.of(cursor.getDouble(3))));
                }
                // An empty result returns the immutable Collections.emptyList; a non-empty result
                // returns the mutable ArrayList built above.
                if (items.isEmpty()) {
                    return new AccountDocListResult(Collections.emptyList());
                }
                return new AccountDocListResult(items);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new AccountDocListResult(Collections.emptyList());
    }

    public static class AccountDocListResult implements BaseUseCase.Response {

        public List<PayTypeItem> accountDocs;

        public AccountDocListResult(List<PayTypeItem> accountDocs) {
            this.accountDocs = accountDocs;
        }
    }

    public static class AccountDocQuery implements Request {

        public String keyword;
        public String account;

        public AccountDocQuery(String keyword, String account) {
            this.keyword = keyword;
            this.account = account;
        }
    }


}
