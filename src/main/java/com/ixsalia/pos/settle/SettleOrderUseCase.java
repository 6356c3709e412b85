/*
 * Rebuilds a settled order's receipt detail for reprinting from the database chosen by the order
 * time. It reads the item lines, then the header, payments, member and cashier, and then derives
 * the receive and discount totals. readItems must run first because it returns the member id and
 * sets a fallback time and remark, and readHeader may then replace that time. Every query is
 * limited to the shop id from the application's database helper. The cursor helpers turn an absent
 * column or a NULL into null or 0.
 */
package com.ixsalia.pos.settle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.BaseUseCase;
import com.ixsalia.db.base.DatabaseOpener;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.usecase.result.Result2;
import com.ixsalia.util.StringUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * 读出一张已结账订单的小票明细 (补打小票用)
 * <p>
 * 商品行取自 T_PRODUCTDOC (销售 100001 和退货 100002, 不含已删除的行),
 * 收款取自 T_ACCOUNTDOC (sText 为订单号), 会员取自 T_BPARTNER, 收银员取自 T_USER。
 */
public class SettleOrderUseCase extends BaseUseCase<SettleOrderUseCase.SettleOrderRequest, Result2<SettleOrderDetail>> {

    /** 销售 */
    private static final int TRANSACT_SALE = 100001;
    /** 退货 */
    private static final int TRANSACT_RETURN = 100002;

    @Override
    public Result2<SettleOrderDetail> execute(SettleOrderRequest request) throws Exception {
        // The order time in milliseconds, parsed from the account text, both selects the database
        // and serves as the last fallback for the receipt time.
        long orderTime = StringUtil.parseLong(request.account);
        SQLiteDatabase db = new DatabaseOpener(orderTime, orderTime).open();
        String shopId = RootApplication.getDbHelper().getShopId();

        SettleOrderDetail detail = new SettleOrderDetail();
        detail.orderNo = request.orderNo;
        // Every detail built here is marked as a reprint.
        detail.isReprint = true;
        detail.tableNumber = request.tableNumber;
        // A non-empty table name from the open-table info replaces the plain table number.
        if (request.openTableInfo != null && !TextUtils.isEmpty(request.openTableInfo.tableName)) {
            detail.tableNumber = request.openTableInfo.tableName;
        }

        // The header is read after the lines, so a positive header time replaces the time taken
        // from the first line.
        long memberId = readItems(db, shopId, detail);
        readHeader(db, shopId, detail);
        readPayments(db, shopId, detail);
        // The request time is used only when neither the lines nor the header gave a positive
        // time; if it is 0 or less, time stays null.
        if (detail.time == null && orderTime > 0) {
            detail.time = new Date(orderTime);
        }
        if (memberId > 0) {
            readMember(db, shopId, memberId, detail);
        }
        detail.operatorUserID = String.valueOf(request.userID);
        detail.operator = readUserName(db, shopId, request.userID);

        // 应收为订单合计, 实收为各支付方式之和 (没有收款记录时同应收)
        detail.shouldReceive = request.total;
        double received = 0;
        for (PosActivityPayTypeItem item : detail.payTypeList) {
            received += item.amount;
        }
        // For example, payments of 30 and 20 give an actualReceive of 50 whatever the total is,
        // and with no payment rows actualReceive equals the total.
        detail.actualReceive = detail.payTypeList.isEmpty() ? request.total : received;
        // For example, lines worth 120 with a total of 100 give a discountAmount of 20 and a
        // discount of 100 / 120 × 100 ≈ 83.33. When amount does not exceed the total, the defaults
        // 0 and 100 remain.
        if (detail.amount > detail.shouldReceive) {
            detail.discountAmount = detail.amount - detail.shouldReceive;
            detail.discount = detail.amount > 0 ? detail.shouldReceive / detail.amount * 100 : 100;
        }
        return new Result2<>(detail);
    }

    /**
     * 商品行, 返回订单上的会员 ID (没有为 0)
     */
    private long readItems(SQLiteDatabase db, String shopId, SettleOrderDetail detail) {
        // The first line with a non-zero nBPartnerID decides the member, and 0 means the order has
        // no member.
        long memberId = 0;
        double amount = 0;
        double quantity = 0;
        // Lines with a NULL deletion flag are kept while flag 1 is excluded, and ordering by _id
        // keeps the lines in the order they were entered.
        try (Cursor cursor = db.rawQuery("select * from T_PRODUCTDOC where sOrderNo=? and nShopID=? "
                        + "and (nDeletionFlag is null or nDeletionFlag != 1) and nProductTransacType in (?, ?) order by _id",
                new String[]{detail.orderNo, shopId, String.valueOf(TRANSACT_SALE), String.valueOf(TRANSACT_RETURN)})) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> item = new HashMap<>();
                double qty = getDouble(cursor, "nProductQty");
                double price = getDouble(cursor, "fPrice");
                // fAmount takes the stored received amount of the line, while the order amount
                // below sums qty × price, so the order amount is before line discounts.
                double lineAmount = getDouble(cursor, "fReceived");
                double discount = getDouble(cursor, "fDiscount");
                item.put("nProductID", getLong(cursor, "nProductID"));
                item.put("sProductName", getString(cursor, "sProductName"));
                item.put("nProductQty", qty);
                item.put("fPrice", price);
                item.put("fOriginalPrice", price);
                item.put("fAmount", lineAmount);
                // Only values strictly between 0 and 100 add the key; for example 85 is added,
                // while 100 and a missing value (read as 0) are not.
                if (discount > 0 && discount < 100) {
                    item.put("productDiscount", discount);
                }
                detail.items.add(item);
                // One return line marks the whole order as a return.
                if (getInt(cursor, "nProductTransacType") == TRANSACT_RETURN) {
                    detail.isReturn = true;
                }
                // For example, lines of 2 × 5.0 and 1 × 3.0 give an amount of 13 and a volume of
                // 3, and return lines are added the same way with their stored quantity.
                amount += qty * price;
                quantity += qty;
                if (memberId == 0) {
                    memberId = getLong(cursor, "nBPartnerID");
                }
                if (detail.time == null && getLong(cursor, "nDateTime") > 0) {
                    detail.time = new Date(getLong(cursor, "nDateTime"));
                }
                // The remark comes from the first line whose sHeaderText is not empty.
                if (TextUtils.isEmpty(detail.orderRemark)) {
                    detail.orderRemark = getString(cursor, "sHeaderText");
                }
            }
        }
        detail.amount = amount;
        detail.productSumSalesVolume = quantity;
        return memberId;
    }

    /**
     * 订单头: 流水号、时间、抹零
     */
    private void readHeader(SQLiteDatabase db, String shopId, SettleOrderDetail detail) {
        // Only the first matching header row is used; with no row, the bill number falls back to
        // the order number below.
        try (Cursor cursor = db.rawQuery("select * from T_PRODUCTDOC_HEADER where sOrderNo=? and nShopID=? limit 1",
                new String[]{detail.orderNo, shopId})) {
            if (cursor.moveToFirst()) {
                detail.billNumber = getString(cursor, "sFlowNo");
                detail.rounding = getDouble(cursor, "fRoundingAmount");
                if (getLong(cursor, "nDateTime") > 0) {
                    detail.time = new Date(getLong(cursor, "nDateTime"));
                }
            }
        }
        if (TextUtils.isEmpty(detail.billNumber)) {
            detail.billNumber = detail.orderNo;
        }
    }

    private void readPayments(SQLiteDatabase db, String shopId, SettleOrderDetail detail) {
        try (Cursor cursor = db.rawQuery("select * from T_ACCOUNTDOC where sText=? and nShopID=? "
                        + "and (nDeletionFlag is null or nDeletionFlag != 1) order by _id",
                new String[]{detail.orderNo, shopId})) {
            while (cursor.moveToNext()) {
                detail.payTypeList.add(new PosActivityPayTypeItem((int) getLong(cursor, "nAccountID"),
                        getDouble(cursor, "fAccountAmount"), getString(cursor, "sAccountName"), 0));
            }
        }
    }

    private void readMember(SQLiteDatabase db, String shopId, long memberId, SettleOrderDetail detail) {
        try (Cursor cursor = db.rawQuery("select * from T_BPARTNER where _id=? and nShopID=?",
                new String[]{String.valueOf(memberId), shopId})) {
            if (cursor.moveToFirst()) {
                // Points are read as a double and truncated to a long, so 12.9 becomes 12.
                VipEntity vip = new VipEntity(memberId, getString(cursor, "sNumber"), getString(cursor, "sName"),
                        getString(cursor, "sContactMobilePhone"), getDouble(cursor, "fAmount"), (long) getDouble(cursor, "fPoints"));
                detail.vipEntity = vip;
                detail.point = vip.point;
                // The display name prefers the name, then the phone, then the card number, which
                // may itself be null.
                detail.ownerName = !TextUtils.isEmpty(vip.name) ? vip.name
                        : !TextUtils.isEmpty(vip.phone) ? vip.phone : vip.card;
            }
        }
    }

    private String readUserName(SQLiteDatabase db, String shopId, int userId) {
        try (Cursor cursor = db.rawQuery("select sUserName from T_USER where _id=? and nShopID=?",
                new String[]{String.valueOf(userId), shopId})) {
            // Returns null when no user row matches.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex gives -1 for an absent column, so absent and NULL both read as null here,
        // and as 0 in the number helpers.
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static int getInt(Cursor cursor, String column) {
        // The long is narrowed by a cast, so values outside the int range wrap.
        return (int) getLong(cursor, column);
    }

    private static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getDouble(index);
    }

    /**
     * 补打请求
     */
    public static class SettleOrderRequest implements BaseUseCase.Request {
        final String orderNo;
        /** 订单时间 (毫秒) 的文字, 用来打开保存该时间数据的数据库 */
        final String account;
        /** 订单合计 (应收) */
        final double total;
        final int userID;
        final int orderSource;
        final String tableNumber;
        final OpenTableInfo openTableInfo;

        public SettleOrderRequest(String orderNo, String account, double total, int userID,
                                  int orderSource, String tableNumber, OpenTableInfo openTableInfo) {
            this.orderNo = orderNo;
            this.account = account;
            this.total = total;
            this.userID = userID;
            this.orderSource = orderSource;
            this.tableNumber = tableNumber;
            this.openTableInfo = openTableInfo;
        }

        /**
         * 开台点餐的桌台信息
         */
        public static class OpenTableInfo {
            final String tableName;
            /** 就餐人数 */
            final String actualPerson;

            public OpenTableInfo(String tableName, String actualPerson) {
                this.tableName = tableName;
                this.actualPerson = actualPerson;
            }
        }
    }
}
