/*
 * Reads settled orders from the shop's product line, header and account tables. queryOrders lists
 * them, and loadProductDoc turns one order's lines into a ProductDocEntity for display or returns.
 * The link methods tie a return to its sale through the header's sSpareField3. deleteOrder adds
 * sold quantities back to stock and then removes or flags the order's rows in one transaction.
 * Every SQL statement written here filters by the current shop id; the deletion flag is checked in
 * most of them, but not in findOriginOrder or the header read in loadProductDoc.
 */
package com.ixsalia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.ixsalia.pos.model.ProductDocQuery2;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.rhodolite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 已结算订单的查询：订单列表、订单的商品流水和收款记录、销售单与退货单的关联，以及删除订单。
 * <p>
 * 退货单的订单头 sSpareField3 记录原销售单号；退货单号以 "XSTH" 开头。
 */
public class OrderQueryModel extends BaseModel {
    /** 销售 */
    public static final int TYPE_SALE = 100001;
    /** 退货 */
    public static final int TYPE_RETURN = 100015;
    /** 销售单中的退菜行 */
    public static final int TYPE_RETURN_IN_SALE = 100066;
    /** 其他费用和优惠 */
    public static final int TYPE_EXTRA = 100045;
    /** 税 */
    public static final int TYPE_TAX = 100060;

    /**
     * Spaces on both ends let it sit between "AND" and the next keyword; a NULL flag counts as not
     * deleted.
     */
    private static final String NOT_DELETED = " (nDeletionFlag IS NULL OR nDeletionFlag <> 1) ";

    public OrderQueryModel(Context context) {
        super(context, "T_PRODUCTDOC_HEADER");
    }

    /**
     * 一张订单的概要，用于订单列表
     */
    public static class OrderSummary {
        public String orderNo;
        public long orderTime;
        public String billNumber;
        public double receivedAmount;
        public String memberName;
        /** 原销售单号，销售单为 null */
        @Nullable
        public String originOrderNo;

        /**
         * Numbers starting with "XSTH" count as returns even when no origin is recorded.
         */
        public boolean isReturnOrder() {
            return originOrderNo != null || (orderNo != null && orderNo.startsWith("XSTH"));
        }
    }

    /**
     * [start, end] 内的订单，按时间倒序。keyword 非空时按订单号或流水号模糊查找，
     * originOrderNo 非空时只查该销售单的退货单。
     */
    public List<OrderSummary> queryOrders(long start, long end, @Nullable String keyword, @Nullable String originOrderNo) {
        // 订单取自商品流水（修改支付方式后原单的流水被删除，新单号的流水没有订单头），
        // 流水号、会员、原销售单取自订单头；没有订单头时实收为流水之和
        StringBuilder sql = new StringBuilder("SELECT d.sOrderNo, min(d.nDateTime) orderTime, h.sFlowNo,"
                + " CASE WHEN h.sOrderNo IS NULL THEN sum(d.fReceived) ELSE h.fReceived END, h.sBPartnerName, h.sSpareField3"
                + " FROM T_PRODUCTDOC d LEFT JOIN T_PRODUCTDOC_HEADER h ON h.sOrderNo = d.sOrderNo AND h.nShopID = d.nShopID"
                + " WHERE d.nShopID = ? AND d.nDateTime >= ? AND d.nDateTime <= ? AND (d.nDeletionFlag IS NULL OR d.nDeletionFlag <> 1)");
        // Arguments follow placeholder order: shop, start, end, then the keyword twice if given,
        // then the origin.
        ArrayList<String> args = new ArrayList<>();
        args.add(getShopId());
        args.add(String.valueOf(start));
        args.add(String.valueOf(end));
        if (!TextUtils.isEmpty(keyword)) {
            sql.append(" AND (d.sOrderNo LIKE ? OR h.sFlowNo LIKE ?)");
            args.add("%" + keyword + "%");
            args.add("%" + keyword + "%");
        }
        // This tests a header column, so orders without a header drop out whenever an origin is
        // given.
        if (!TextUtils.isEmpty(originOrderNo)) {
            sql.append(" AND h.sSpareField3 = ?");
            args.add(originOrderNo);
        }
        // Grouping merges an order's lines, and the earliest line time becomes the sort key.
        sql.append(" GROUP BY d.sOrderNo ORDER BY orderTime DESC");
        ArrayList<OrderSummary> orders = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                OrderSummary order = new OrderSummary();
                order.orderNo = cursor.getString(0);
                order.orderTime = cursor.getLong(1);
                order.billNumber = cursor.getString(2);
                order.receivedAmount = cursor.getDouble(3);
                order.memberName = cursor.getString(4);
                // An empty origin becomes null, so isReturnOrder falls back to the "XSTH" prefix.
                order.originOrderNo = TextUtils.isEmpty(cursor.getString(5)) ? null : cursor.getString(5);
                orders.add(order);
            }
        } finally {
            cursor.close();
        }
        return orders;
    }

    /**
     * 订单是否已有退货单
     */
    public boolean isOriginOrder(String orderNo, String orderTime) {
        // True when findReturnOrders finds at least one non-deleted header naming this order as
        // its origin.
        return !findReturnOrders(orderNo).isEmpty();
    }

    /**
     * 本地是否有该订单的商品流水
     */
    public boolean hasOrder(String orderNo) {
        // Only non-deleted lines count, so an order flagged as deleted reports false.
        Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM T_PRODUCTDOC WHERE sOrderNo = ? AND nShopID = ? AND"
                + NOT_DELETED + "LIMIT 1", new String[]{orderNo, getShopId()});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * 销售单的退货单：first 为退货单号，second 为下单时间
     */
    public List<Pair<String, String>> findReturnOrders(String orderNo) {
        ArrayList<Pair<String, String>> orders = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("SELECT sOrderNo, nDateTime FROM T_PRODUCTDOC_HEADER WHERE sSpareField3 = ?"
                + " AND nShopID = ? AND" + NOT_DELETED + "ORDER BY nDateTime", new String[]{orderNo, getShopId()});
        try {
            while (cursor.moveToNext()) {
                orders.add(Pair.create(cursor.getString(0), String.valueOf(cursor.getLong(1))));
            }
        } finally {
            cursor.close();
        }
        return orders;
    }

    /**
     * 退货单对应的原销售单：first 为单号，second 为下单时间；不是退货单或原单不在本地时为 null
     */
    @Nullable
    public Pair<String, String> findOriginOrder(String returnOrderNo) {
        // Two lookups: the return's header gives the origin number, then the origin's header gives
        // its time. A missing header at either step gives null.
        String originOrderNo = null;
        Cursor cursor = getDatabase().rawQuery("SELECT sSpareField3 FROM T_PRODUCTDOC_HEADER WHERE sOrderNo = ? AND nShopID = ? LIMIT 1",
                new String[]{returnOrderNo, getShopId()});
        try {
            if (cursor.moveToFirst()) {
                originOrderNo = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (TextUtils.isEmpty(originOrderNo)) {
            return null;
        }
        cursor = getDatabase().rawQuery("SELECT nDateTime FROM T_PRODUCTDOC_HEADER WHERE sOrderNo = ? AND nShopID = ? LIMIT 1",
                new String[]{originOrderNo, getShopId()});
        try {
            return cursor.moveToFirst() ? Pair.create(originOrderNo, String.valueOf(cursor.getLong(0))) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 记录退货单对应的原销售单（退货单订单头的 sSpareField3）
     */
    public boolean linkReturnOrder(String returnOrderNo, String originOrderNo) {
        ContentValues values = new ContentValues();
        values.put("sSpareField3", originOrderNo);
        // False when no header row matched, and the return then stays unlinked.
        return getDatabase().update("T_PRODUCTDOC_HEADER", values, "sOrderNo = ? AND nShopID = ?",
                new String[]{returnOrderNo, getShopId()}) > 0;
    }

    /**
     * 订单的商品流水。withReturns 为 true 时把各退货单的商品按行号作为退货行（100015）并入，
     * 这样每行的数量为剩余可退数量。没有流水时返回 null。
     */
    @Nullable
    public ProductDocEntity loadProductDoc(String orderNo, boolean withReturns) {
        // The header is optional. Without one, the time and source type stay 0, the bill number
        // stays "" and the member and origin stay null.
        Cursor header = getDatabase().rawQuery("SELECT nDateTime, nOrderType, sFlowNo, sBPartnerName, sSpareField3, sText"
                        + " FROM T_PRODUCTDOC_HEADER WHERE sOrderNo = ? AND nShopID = ? LIMIT 1",
                new String[]{orderNo, getShopId()});
        long orderTime = 0;
        int sourceType = 0;
        String billNumber = "";
        String originOrderNo = null;
        String memberName = null;
        try {
            if (header.moveToFirst()) {
                orderTime = header.getLong(0);
                sourceType = header.getInt(1);
                billNumber = header.getString(2);
                memberName = header.getString(3);
                originOrderNo = header.getString(4);
            }
        } finally {
            header.close();
        }
        List<Line> lines = loadLines(orderNo);
        // No non-deleted lines means no document, even when a header exists.
        if (lines.isEmpty()) {
            return null;
        }
        // Falls back to the time of the first line by _id.
        if (orderTime == 0) {
            orderTime = lines.get(0).dateTime;
        }
        // Same rule as OrderSummary.isReturnOrder.
        boolean isReturnOrder = !TextUtils.isEmpty(originOrderNo) || orderNo.startsWith("XSTH");
        int docType = isReturnOrder ? TYPE_RETURN : TYPE_SALE;
        ProductDocEntity doc = new ProductDocEntity(orderNo, docType, orderTime, sourceType, "", memberName, billNumber, null);
        doc.tag = orderNo;
        for (Line line : lines) {
            // On a return order every line is passed as TYPE_RETURN and not positive; on a sale
            // each line keeps its own type and is positive.
            addLine(doc, line, isReturnOrder ? TYPE_RETURN : line.type, !isReturnOrder);
        }
        if (isReturnOrder) {
            // 退货单关联到原销售单，不能再退
            doc.useItemPrice = true;
            doc.isLocked = true;
        } else if (withReturns) {
            // Returns are added oldest first. Only their sale and return lines are merged, each as
            // a negative return line, so their extras and taxes are left out.
            for (Pair<String, String> returnOrder : findReturnOrders(orderNo)) {
                for (Line line : loadLines(returnOrder.first)) {
                    if (line.type == TYPE_SALE || line.type == TYPE_RETURN) {
                        addLine(doc, line, TYPE_RETURN, false);
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Absolute values are taken so the sign comes only from positive. A stored amount of -12.5
     * gives a signed amount of 12.5 when positive and -12.5 when not.
     */
    private void addLine(ProductDocEntity doc, Line line, int type, boolean positive) {
        double amount = Math.abs(line.amount);
        double price = Math.abs(line.price);
        double quantity = Math.abs(line.quantity);
        int flag = positive ? 1 : -1;
        // Switches on the stored line type, not on the type argument. Extras, taxes and in-sale
        // return lines are therefore built the same way in sales and returns; only other lines use
        // type and positive.
        switch (line.type) {
            // An extra keeps its signed amount with quantity 1; mode 1 marks amounts of 0 or more
            // and mode 2 negatives, so -5 gives mode 2 with absolute amount 5.
            case TYPE_EXTRA:
                // 金额为正是附加费用（加），为负是优惠（减）
                doc.addItem(TYPE_EXTRA, true, line.productId, line.name, "", 1, line.amount, amount,
                        line.amount >= 0 ? 1 : 2, line.itemNo, 0, 0, line.id, 0, null, 100, 2, "");
                break;
            case TYPE_TAX:
                // A tax row carries the base from fSpareField4 and the tax itself as the line
                // amount.
                doc.addItem(TYPE_TAX, true, 0, line.name, "", 0, 0, 0, line.amountOfProductList,
                        line.itemNo, 0, 0, line.id, line.amount, null, 100, 2, "");
                break;
            case TYPE_RETURN_IN_SALE:
                // Quantity and amount keep their stored signs here; only the price is made
                // absolute.
                doc.addItem(TYPE_RETURN_IN_SALE, true, line.productId, line.name, "", line.quantity, price,
                        line.amount, 0, line.itemNo, 0, 3, line.id, line.amount, sizeInfo(line.productId), line.discount, 2, line.barcode);
                break;
            default:
                doc.addItem(type, positive, line.productId, line.name, "", quantity, price, amount, 0,
                        line.itemNo, 0, 3, line.id, flag * amount, sizeInfo(line.productId), line.discount, 2, line.barcode);
                break;
        }
    }

    /**
     * 商品的颜色尺码（服装版的明细每行都显示），商品没有颜色尺码时都为“无”
     */
    private ClothesSizeInfo sizeInfo(long productId) {
        // Opens one query object per call and closes it in finally; loadProductDoc calls this once
        // for each product line.
        ProductDocQuery2 query = new ProductDocQuery2(context);
        try {
            ClothesSizeInfo info = query.readClothesSizeInfo(productId, getDatabase());
            // Without size info the line gets an empty color and a size named by the "none"
            // string.
            return info != null ? info : new ClothesSizeInfo(new ColorInfo(), new SizeInfo(context.getString(R.string.none), -1, false, true, -1));
        } finally {
            query.close();
        }
    }

    /**
     * 一行商品流水
     */
    private static class Line {
        long id;
        int type;
        long productId;
        String name;
        double quantity;
        double price;
        double amount;
        double discount;
        int itemNo;
        long dateTime;
        double amountOfProductList;
        String barcode;
    }

    private List<Line> loadLines(String orderNo) {
        ArrayList<Line> lines = new ArrayList<>();
        // Lines whose nSpareField5 is 100051 are left out, as are deleted ones. Missing quantity,
        // price, amount and base default to 0, and discount to 100. The barcode comes from a
        // matching product row.
        Cursor cursor = getDatabase().rawQuery("SELECT d._id, d.nProductTransacType, d.nProductID, d.sProductName,"
                        + " ifnull(d.nProductQty, 0), ifnull(d.fPrice, 0), ifnull(d.fAmount, 0), ifnull(d.fDiscount, 100),"
                        + " d.sItemNo, d.nDateTime, ifnull(d.fSpareField4, 0), p.sBarcode"
                        + " FROM T_PRODUCTDOC d LEFT JOIN T_PRODUCT p ON p._id = d.nProductID AND p.nShopID = d.nShopID"
                        + " WHERE d.sOrderNo = ? AND d.nShopID = ? AND (d.nDeletionFlag IS NULL OR d.nDeletionFlag <> 1)"
                        + " AND (d.nSpareField5 IS NULL OR d.nSpareField5 <> 100051) ORDER BY d._id",
                new String[]{orderNo, getShopId()});
        try {
            while (cursor.moveToNext()) {
                Line line = new Line();
                line.id = cursor.getLong(0);
                line.type = cursor.getInt(1);
                line.productId = cursor.getLong(2);
                line.name = cursor.getString(3);
                line.quantity = cursor.getDouble(4);
                line.price = cursor.getDouble(5);
                line.amount = cursor.getDouble(6);
                line.discount = cursor.getDouble(7);
                line.itemNo = parseItemNo(cursor.getString(8));
                line.dateTime = cursor.getLong(9);
                line.amountOfProductList = cursor.getDouble(10);
                // A line whose product row is missing gets an empty barcode.
                line.barcode = cursor.isNull(11) ? "" : cursor.getString(11);
                lines.add(line);
            }
        } finally {
            cursor.close();
        }
        return lines;
    }

    /**
     * Null or non-numeric item numbers such as "A1" become 0; "007" gives 7.
     */
    private static int parseItemNo(String itemNo) {
        try {
            return Integer.parseInt(itemNo);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 订单的收款记录（每种支付方式一行）：nAccountID、sAccountName、fAccountAmount、nMoneyDirection、
     * nSpareField1（支付通道）、sSpareField2（附加信息，如团购券）
     */
    public Cursor queryPayRecords(String orderNo) {
        // Rows are matched by sText holding the order number. A missing amount reads as 0,
        // direction as 1 and channel as 0.
        return getDatabase().rawQuery("SELECT nAccountID, sAccountName, ifnull(fAccountAmount, 0), ifnull(nMoneyDirection, 1),"
                        + " ifnull(nSpareField1, 0), sSpareField2 FROM T_ACCOUNTDOC WHERE sText = ? AND nShopID = ? AND"
                        + NOT_DELETED + "ORDER BY _id",
                new String[]{orderNo, getShopId()});
    }

    /**
     * 删除订单。physical 为 true 时删除订单的全部记录，否则只标记删除（nDeletionFlag = 1）等待同步。
     * 售出的商品数量加回库存。在一个事务中完成。
     */
    public boolean deleteOrder(String orderNo, boolean physical) {
        SQLiteDatabase db = getDatabase();
        String shopId = getShopId();
        String[] args = new String[]{orderNo, shopId};
        // Everything up to setTransactionSuccessful commits together. Any exception returns false,
        // and endTransaction then rolls back both the stock change and the deletion.
        db.beginTransaction();
        try {
            // 先按商品恢复库存：销售出库的数量加回
            Cursor cursor = db.rawQuery("SELECT nProductID, sum(ifnull(nProductQty, 0)) FROM T_PRODUCTDOC"
                    + " WHERE sOrderNo = ? AND nShopID = ? AND nProductTransacType IN (100001, 100066) AND"
                    + NOT_DELETED + "GROUP BY nProductID", args);
            try {
                while (cursor.moveToNext()) {
                    // Also sets nIsUpdated to 0 on the product, the same flag the soft delete
                    // below clears.
                    db.execSQL("UPDATE T_PRODUCT SET nStockQty = ifnull(nStockQty, 0) + ?, nIsUpdated = 0"
                                    + " WHERE _id = ? AND nShopID = ?",
                            new Object[]{cursor.getDouble(1), cursor.getLong(0), shopId});
                }
            } finally {
                cursor.close();
            }
            // Stock is restored in both modes before the rows change.
            if (physical) {
                // The physical delete removes every row of the order, flagged or not; account rows
                // are matched by sText.
                db.delete("T_PRODUCTDOC", "sOrderNo = ? AND nShopID = ?", args);
                db.delete("T_PRODUCTDOC_HEADER", "sOrderNo = ? AND nShopID = ?", args);
                db.delete("T_ACCOUNTDOC", "sText = ? AND nShopID = ?", args);
            } else {
                // The soft delete sets the flag, clears nIsUpdated and stamps the operation time
                // on all three tables, so the queries that test NOT_DELETED skip these rows.
                ContentValues values = new ContentValues();
                values.put("nDeletionFlag", 1);
                values.put("nIsUpdated", 0);
                values.put("nOperationTime", System.currentTimeMillis());
                db.update("T_PRODUCTDOC", values, "sOrderNo = ? AND nShopID = ?", args);
                db.update("T_PRODUCTDOC_HEADER", values, "sOrderNo = ? AND nShopID = ?", args);
                db.update("T_ACCOUNTDOC", values, "sText = ? AND nShopID = ?", args);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }
}
