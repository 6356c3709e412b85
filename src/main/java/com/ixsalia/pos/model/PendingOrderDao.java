/*
 * Stores pending orders in T_ORDER as one row per product. Each row repeats the order header
 * columns (number, name, table, type, source, user, order id) and keeps per-product extras as JSON
 * in sText. save writes a new order in one transaction, records a sync change and broadcasts. The
 * get and query methods rebuild an order from its active rows, taking the header from the first
 * row. To add items to an existing order, buildOrderGroup or createOrderGroup work out what is
 * new, saveOrderGroup appends those rows and updateOrder refreshes the header. getPermission reads
 * T_USER_PERMISSION separately.
 */
package com.ixsalia.pos.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixsalia.db.chaininventory.OrderDetailTable;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.entity.PermissionEntity;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.order.entity.OrderGroup;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.util.common.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 挂单（T_ORDER）的读写，以及员工操作权限（T_USER_PERMISSION）的读取
 */
public class PendingOrderDao extends OrderDetailTable {

    public PendingOrderDao(Context context) {
        super(context);
    }

    /**
     * 桌台上最近一张未结的挂单，没有时为 null
     */
    public PendingOrder queryPendingOrder(String tableNumbers) {
        String orderNo = null;
        // The newest order by nDateTime wins, and the larger _id breaks ties between orders with
        // the same time; only the order number is read here.
        Cursor latest = getDatabase().rawQuery("select sOrderNo from T_ORDER where sTableNumbers=? and nShopID=? and sIsActive='Y' "
                + "order by nDateTime desc, _id desc limit 1", new String[]{tableNumbers, getShopIdStr()});
        try {
            if (latest.moveToFirst()) {
                orderNo = latest.getString(0);
            }
        } finally {
            latest.close();
        }
        // The rows are then reloaded by number, so every active row of that order is returned,
        // including rows with another table value.
        return orderNo == null ? null : getPendingOrder(orderNo);
    }

    /**
     * 同 {@link #queryPendingOrder(String)}
     */
    public PendingOrder queryByTableNumbers(String tableNumbers) {
        return queryPendingOrder(tableNumbers);
    }

    /**
     * 按订单号读取一张未结的挂单，没有时为 null
     */
    public PendingOrder getPendingOrder(String orderNo) {
        if (orderNo == null) {
            return null;
        }
        PendingOrder order = new PendingOrder();
        // Ordering by _id makes the first row the earliest inserted one and keeps products in
        // insertion order.
        Cursor cursor = getDatabase().rawQuery("select * from T_ORDER where sOrderNo=? and nShopID=? and sIsActive='Y' order by _id",
                new String[]{orderNo, getShopIdStr()});
        try {
            boolean first = true;
            while (cursor.moveToNext()) {
                if (first) {
                    first = false;
                    // The header comes only from the first row; header columns on later rows are
                    // ignored.
                    readHeader(cursor, order.editingOrder);
                }
                OrderDetailRow row = new OrderDetailRow();
                // readRecord fills the row from the cursor's columns before toProduct converts it.
                SqlModel.readRecord(cursor, row);
                OrderProduct product = toProduct(row);
                // Must follow toProduct, because readExtra derives amount, salesVolumes and
                // originalPrice from the price and quantity set there.
                readExtra(cursor, product);
                order.orderProducts.add(product);
            }
            // No rows means no such active order. Returning null inside try still closes the
            // cursor through finally.
            if (first) {
                return null;
            }
        } finally {
            cursor.close();
        }
        return order;
    }

    /**
     * 按挂单编号（nOrderID）读取一张未结的挂单，没有时为 null
     */
    public PendingOrder getOrder(Long id) {
        if (id == null) {
            return null;
        }
        // Only the number of the earliest matching row is used, and the order is then loaded by
        // that number.
        Cursor cursor = getDatabase().rawQuery("select sOrderNo from T_ORDER where nOrderID=? and nShopID=? and sIsActive='Y' "
                + "order by _id limit 1", new String[]{String.valueOf(id), getShopIdStr()});
        try {
            return cursor.moveToFirst() ? getPendingOrder(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存一张新挂单：每个商品一行。订单号取 order.orderNumber（或 orderNo），都为空时用 time 生成。
     *
     * @param time 挂单时间，也作为挂单编号
     * @return 全部写入成功
     */
    public boolean save(PendingOrder pendingOrder, long time) {
        EditingOrder header = pendingOrder.editingOrder;
        // The order number comes from orderNumber, then orderNo, then the time. With both empty
        // and time 5000, the number is "5000".
        String orderNo = !TextUtils.isEmpty(header.orderNumber) ? header.orderNumber
                : !TextUtils.isEmpty(header.orderNo) ? header.orderNo : String.valueOf(time);
        // All three number fields get the same value, so code reading any of them sees the same
        // number.
        header.orderNo = orderNo;
        header.orderNumber = orderNo;
        header.orderId = orderNo;
        if (header.id == null) {
            // A missing id defaults to the time, so nOrderID then equals the generated time.
            header.id = time;
        }
        if (header.date == null) {
            // Falls back to createTime and then to the time itself; rowValues stores this date as
            // nDateTime.
            header.date = header.createTime != null ? header.createTime : new Date(time);
        }
        OrderGroup group = new OrderGroup(header, time);
        for (OrderProduct product : pendingOrder.orderProducts) {
            // The caller's products are changed in place to point at this order and group.
            product.orderId = header.id;
            product.groupId = time;
            group.products.add(product);
        }
        SQLiteDatabase db = getDatabase();
        // All rows go in one transaction. If an insert returns -1, the early return skips
        // setTransactionSuccessful, so endTransaction rolls back every row and no sync record or
        // broadcast happens.
        db.beginTransaction();
        try {
            for (OrderProduct product : group.products) {
                if (db.insert(TABLE_NAME, null, rowValues(product, header, time)) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Recorded only after a committed write, keyed by the order number.
        DbSyncUtil.instance.recordChange(orderNo, DbSyncUtil.OPERATE_INSERT, DbSyncUtil.DATA_PENDING_ORDER, "挂单");
        // 收银界面更新挂单数量
        context.sendBroadcast(new Intent("pos_activity_change_data_takeorderscount").setPackage(context.getPackageName()));
        return true;
    }

    /**
     * 取出编辑的挂单再次保存时追加的一组商品：收银台的商品减去挂单（按 bundle 抬头的挂单编号读取）里已有的，
     * 再加上取出后删掉的挂单商品（数量为负的行）
     *
     * @param deleted 取出后删掉的挂单商品
     */
    public OrderGroup createOrderGroup(PendingOrder bundle, List<OrderProduct> deleted) {
        // When no stored order matches the id, nothing is subtracted and every bundle product
        // counts as new.
        PendingOrder stored = getOrder(bundle.editingOrder.id);
        OrderGroup group = buildOrderGroup(bundle, stored == null ? new ArrayList<>() : stored.orderProducts);
        for (OrderProduct product : deleted) {
            // Deleted items are not matched against stored quantities. They are added with their
            // own quantity, the bundle's order id and the group's id.
            normalize(product);
            product.orderId = bundle.editingOrder.id;
            product.groupId = group.groupId;
            group.products.add(product);
        }
        return group;
    }

    /**
     * 挂单追加了商品后更新挂单抬头（名称、备注、操作时间）
     *
     * @param group 追加的一组商品
     * @param order 数据库中的挂单
     * @return 有行被更新
     */
    public boolean updateOrder(OrderGroup group, PendingOrder order) {
        String orderNo = order.editingOrder.orderNo;
        // Without an order number there is no row to match, so nothing is updated.
        if (orderNo == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // The name is written only when the group carries one, so a null name keeps the stored
        // name.
        if (group.order != null && group.order.name != null) {
            values.put("sOrderName", group.order.name);
        }
        values.put("nOperationTime", System.currentTimeMillis());
        // nIsUpdated goes back to 0 on every update, as it does on every insert in this class.
        values.put("nIsUpdated", 0);
        // Updates every active row of the order, because each row repeats the header.
        boolean updated = getDatabase().update(TABLE_NAME, values, "sOrderNo=? and nShopID=? and sIsActive='Y'",
                new String[]{orderNo, getShopIdStr()}) > 0;
        if (updated) {
            DbSyncUtil.instance.recordChange(orderNo, DbSyncUtil.OPERATE_UPDATE, DbSyncUtil.DATA_PENDING_ORDER, "修改挂单");
        }
        return updated;
    }

    /**
     * Fills each header field and its synonym from the same column. orderId and orderNumber come
     * from sOrderNo, createTime from nDateTime, and userId, status and orderType from the user,
     * type and source columns. Code reading either name therefore sees the stored value.
     */
    private static void readHeader(Cursor cursor, EditingOrder header) {
        header.orderNo = cursor.getString(cursor.getColumnIndex("sOrderNo"));
        header.tableNumbers = cursor.getString(cursor.getColumnIndex("sTableNumbers"));
        header.name = cursor.getString(cursor.getColumnIndex("sOrderName"));
        header.shopId = cursor.getLong(cursor.getColumnIndex("nShopID"));
        header.operatorUserId = cursor.getLong(cursor.getColumnIndex("nUserID"));
        header.typeCode = cursor.getLong(cursor.getColumnIndex("nOrderType"));
        header.sourceCode = cursor.getLong(cursor.getColumnIndex("nOrderSource"));
        header.date = new Date(cursor.getLong(cursor.getColumnIndex("nDateTime")));
        // A null nOrderID stays null instead of becoming 0.
        header.id = cursor.isNull(cursor.getColumnIndex("nOrderID")) ? null : cursor.getLong(cursor.getColumnIndex("nOrderID"));
        header.orderId = header.orderNo;
        header.orderNumber = header.orderNo;
        header.createTime = header.date;
        header.userId = header.operatorUserId;
        header.status = header.typeCode;
        header.orderType = header.sourceCode;
        header.remark = cursor.getString(cursor.getColumnIndex("sRemark"));
        header.tradeKey = cursor.getString(cursor.getColumnIndex("sSpareField3"));
    }

    /**
     * 收银界面挂单时带上的商品资料，保存在 sText 中
     */
    private static void readExtra(Cursor cursor, OrderProduct product) {
        String text = cursor.getString(cursor.getColumnIndex("sText"));
        // These defaults are set before parsing, so they hold when sText is empty or invalid. For
        // example, price 8, quantity 3 and oldPrice 0 give amount 24 and originalPrice 8.
        product.salesVolumes = product.quantity;
        product.originalPrice = product.oldPrice != 0 ? product.oldPrice : product.price;
        product.typeId = product.categoryId;
        product.amount = product.price * product.quantity;
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            JSONObject extra = new JSONObject(text);
            // A missing memberPrice falls back to the row's price.
            product.memberPrice = extra.optDouble("memberPrice", product.price);
            product.originalPrice = extra.optDouble("originalPrice", product.originalPrice);
            product.name2 = extra.optString("name2", "");
            product.barcode = extra.optString("barcode", "");
            product.stockQuantity = extra.optDouble("stockQuantity", 0);
            product.category = extra.optInt("category", 0);
            product.dateTime = extra.optLong("dateTime", 0);
            product.oid = extra.optLong("oid", 0);
            product.deleteAll = extra.optBoolean("deleteAll", false);
            product.productParentId = extra.optLong("productParentId", 0);
            product.parentId = product.productParentId;
            product.spareField1 = extra.optString("spareField1", null);
            if (extra.has("itemNo")) {
                product.itemNo = extra.getLong("itemNo");
            }
            // With originalPrice 10, quantity 3 and amount 24, originalAmount is 30 and
            // discountAmount is 6; the discount never goes below 0.
            product.originalAmount = product.originalPrice * product.quantity;
            product.discountAmount = Math.max(0, product.originalAmount - product.amount);
            String sizeInfo = extra.optString("clothesSizeInfo", "");
            if (!TextUtils.isEmpty(sizeInfo)) {
                product.clothesSizeInfo = JsonUtil.INSTANCE.fromJson(sizeInfo, ClothesSizeInfo.class);
                product.sizeInfo = product.clothesSizeInfo;
            }
            JSONArray taxes = extra.optJSONArray("taxes");
            if (taxes != null) {
                ArrayList<TaxEntity> taxList = new ArrayList<>();
                for (int i = 0; i < taxes.length(); i++) {
                    JSONObject tax = taxes.getJSONObject(i);
                    // getLong throws when a tax has no id, which ends parsing at that point.
                    taxList.add(new TaxEntity(tax.getLong("id"), tax.optString("name"), tax.optDouble("value"),
                            tax.optInt("type")));
                }
                product.taxList = taxList;
                product.taxes = new ArrayList<>(taxList);
            }
        } catch (JSONException e) {
            // On a parse error, fields set before it keep their parsed values and the rest keep
            // the defaults set above.
            e.printStackTrace();
        }
    }

    /**
     * 挂单的一行：商品、抬头，以及收银界面的商品资料（sText）
     */
    private ContentValues rowValues(OrderProduct product, EditingOrder header, long time) {
        // Normalizing first lets writeFields see quantity, oldPrice, categoryId and the other row
        // fields even when only the cashier-side synonyms were filled.
        normalize(product);
        OrderDetailRow row = new OrderDetailRow();
        product.writeFields(row);
        ContentValues values = row.toContentValues();
        values.put("nShopID", getShopIdStr());
        values.put("sOrderNo", header.orderNo);
        values.put("sOrderName", header.name);
        values.put("sTableNumbers", header.tableNumbers);
        // Each header column prefers the stored-order field and falls back to its synonym. The
        // user id falls back once more, to getUserId.
        values.put("nOrderType", header.typeCode != null ? header.typeCode : header.status);
        values.put("nOrderSource", header.sourceCode != null ? header.sourceCode : header.orderType);
        Long userId = header.operatorUserId != null ? header.operatorUserId : header.userId;
        values.put("nUserID", userId != null ? String.valueOf(userId) : getUserId());
        values.put("nOrderID", header.id);
        // The order date, not the save time, is stored as nDateTime, so queryPendingOrder sorts by
        // when the order was made; nOperationTime records the save.
        values.put("nDateTime", header.date != null ? header.date.getTime() : time);
        values.put("nOperationTime", time);
        values.put("nIsUpdated", 0);
        values.put("sIsActive", "Y");
        values.put("sRemark", product.remark);
        values.put("sSpareField3", header.tradeKey);
        values.put("sText", extraJson(product));
        return values;
    }

    /**
     * 收银界面的商品资料只填了自己的字段（销售数量、原售价、分类、规格、税）时，补上挂单行使用的同义字段
     */
    private static void normalize(OrderProduct product) {
        // Each step copies only when the target is zero or null and the source is set, so a value
        // already present is never overwritten.
        if (product.quantity == 0 && product.salesVolumes != 0) {
            product.quantity = product.salesVolumes;
        }
        if (product.oldPrice == 0 && product.originalPrice != 0) {
            product.oldPrice = product.originalPrice;
        }
        if (product.categoryId == 0 && product.typeId != 0) {
            product.categoryId = product.typeId;
        }
        if (product.parentId == 0 && product.productParentId != 0) {
            product.parentId = product.productParentId;
        }
        if (product.sizeInfo == null && product.clothesSizeInfo != null) {
            product.sizeInfo = product.clothesSizeInfo;
        }
        // Expects product.taxes to be non-null. taxList is copied only into an empty list, so
        // taxes are not doubled.
        if (product.taxes.isEmpty() && product.taxList != null) {
            product.taxes.addAll(product.taxList);
        }
    }

    /**
     * Writes the keys that readExtra reads back. taxes is always written, as an empty array when
     * the product has none.
     */
    private static String extraJson(OrderProduct product) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("memberPrice", product.memberPrice);
            // Prefers originalPrice and falls back to oldPrice, the reverse direction of
            // normalize.
            extra.put("originalPrice", product.originalPrice != 0 ? product.originalPrice : product.oldPrice);
            extra.put("name2", product.name2 == null ? "" : product.name2);
            extra.put("barcode", product.barcode == null ? "" : product.barcode);
            extra.put("stockQuantity", product.stockQuantity);
            extra.put("category", product.category);
            extra.put("dateTime", product.dateTime);
            extra.put("oid", product.oid);
            extra.put("deleteAll", product.deleteAll);
            extra.put("productParentId", product.productParentId != 0 ? product.productParentId : product.parentId);
            if (product.spareField1 != null) {
                extra.put("spareField1", product.spareField1);
            }
            if (product.itemNo != null) {
                extra.put("itemNo", product.itemNo);
            }
            ClothesSizeInfo sizeInfo = product.clothesSizeInfo != null ? product.clothesSizeInfo : product.sizeInfo;
            if (sizeInfo != null) {
                extra.put("clothesSizeInfo", JsonUtil.INSTANCE.toJson(sizeInfo));
            }
            JSONArray taxes = new JSONArray();
            for (TaxEntity tax : product.taxes) {
                taxes.put(new JSONObject().put("id", tax.getId()).put("name", tax.getsName())
                        .put("value", tax.getfValue()).put("type", tax.getnType()));
            }
            extra.put("taxes", taxes);
            return extra.toString();
        } catch (JSONException e) {
            // JSONObject.put rejects NaN and infinite numbers with JSONException. That surfaces
            // here as an unchecked exception, which leaves an enclosing write transaction
            // uncommitted.
            throw new IllegalStateException(e);
        }
    }

    private static OrderProduct toProduct(OrderDetailRow row) {
        OrderProduct product = new OrderProduct();
        // An empty or null ORDER_ID value becomes a null orderId; other missing numbers become 0
        // through valueOf.
        String orderId = row.getField(ORDER_ID).getValue();
        product.orderId = TextUtils.isEmpty(orderId) ? null : Long.valueOf(orderId);
        product.productId = valueOf(row.getField(PRODUCT_ID).getValue());
        // A null name becomes an empty string.
        product.name = row.getField(PRODUCT_NAME).getValue() == null ? "" : row.getField(PRODUCT_NAME).getValue();
        product.price = valueOf(row.getField(PRICE).getValue());
        product.costPrice = valueOf(row.getField(COST_PRICE).getValue());
        product.quantity = valueOf(row.getField(QUANTITY).getValue());
        product.checked = "Y".equals(row.getField(CHECKED).getValue());
        product.sortNo = valueOf(row.getField(SORT_NO).getValue());
        product.actualPrice = row.getField(ACTUAL_PRICE).getValue();
        product.finalPrice = row.getField(FINAL_PRICE).getValue();
        product.serialNo = row.getField(SERIAL_NO).getValue();
        product.discount = valueOf(row.getField(DISCOUNT).getValue());
        product.categoryId = valueOf(row.getField(CATEGORY_ID).getValue());
        product.remark = row.getField(REMARK).getValue();
        return product;
    }

    /**
     * These overloads turn null column values into zero so they can be assigned to the primitive
     * product fields.
     */
    private static long valueOf(Long value) {
        return value == null ? 0L : value;
    }

    private static double valueOf(Double value) {
        return value == null ? 0.0 : value;
    }

    /**
     * 这次要下单的商品：bundle 中的商品减去挂单里已有的数量，只留下新增的部分
     *
     * @param existing 挂单中已有的商品
     */
    public OrderGroup buildOrderGroup(PendingOrder bundle, List<OrderProduct> existing) {
        // One timestamp serves as the group id and, when no existing row has an order id, as the
        // order id too.
        long groupId = System.currentTimeMillis();
        Long orderId = null;
        Map<String, Double> existingQuantity = new HashMap<>();
        // Bundle products are normalized in place so their quantity is set before the comparison.
        for (OrderProduct product : bundle.orderProducts) {
            normalize(product);
        }
        // Existing quantities are summed per product key, so two stored rows of one product count
        // together.
        for (OrderProduct product : existing) {
            normalize(product);
            if (orderId == null && product.orderId != null) {
                orderId = product.orderId;
            }
            String key = productKey(product);
            Double quantity = existingQuantity.get(key);
            existingQuantity.put(key, (quantity == null ? 0.0 : quantity) + product.quantity);
        }
        if (orderId == null) {
            orderId = groupId;
        }
        OrderGroup group = new OrderGroup(bundle.editingOrder, groupId);
        for (OrderProduct product : bundle.orderProducts) {
            String key = productKey(product);
            Double sent = existingQuantity.get(key);
            // Each bundle line uses up the pool for its key. With 2 stored and lines of 5 and 1,
            // the first line adds 3 and leaves 0, and the second adds 1. With 5 stored and lines
            // of 2 and 4, the first adds nothing and leaves 3, and the second adds 1.
            double remaining = product.quantity - (sent == null ? 0.0 : sent);
            existingQuantity.put(key, Math.max(0.0, (sent == null ? 0.0 : sent) - product.quantity));
            if (remaining <= 0) {
                continue;
            }
            OrderProduct added;
            try {
                // A clone is added so the bundle's own product keeps its full quantity.
                added = product.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
            added.quantity = remaining;
            added.orderId = orderId;
            added.groupId = groupId;
            group.products.add(added);
        }
        return group;
    }

    private static String productKey(OrderProduct product) {
        // The newline separator keeps id 1 with name "2x" apart from id 12 with name "x".
        return product.productId + "\n" + product.name;
    }

    /**
     * 把这次下单的商品追加到挂单中。挂单的抬头取已有的行，没有时取 group 的订单抬头。
     */
    public void saveOrderGroup(OrderGroup group) {
        // An empty group writes nothing and opens no transaction.
        if (group.products.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (OrderProduct product : group.products) {
                normalize(product);
                // Header columns come from the earliest row with this product's order id, or from
                // group.order when there is none. Row values are added afterwards, so a column set
                // by both takes the row's value.
                ContentValues values = headerValues(db, product.orderId, group.order);
                OrderDetailRow row = new OrderDetailRow();
                product.writeFields(row);
                values.putAll(row.toContentValues());
                // Appended rows get the current time as nDateTime, whereas save uses the order
                // date.
                values.put("nDateTime", now);
                values.put("nOperationTime", now);
                values.put("nIsUpdated", 0);
                values.put("sIsActive", "Y");
                values.put("sRemark", product.remark);
                values.put("nOrderID", product.orderId);
                values.put("sText", extraJson(product));
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ContentValues headerValues(SQLiteDatabase db, Long orderId, EditingOrder order) {
        ContentValues values = new ContentValues();
        // Matches rows whatever their sIsActive value, and takes the earliest by _id.
        Cursor cursor = db.rawQuery("select sOrderNo, sOrderName, sTableNumbers, nOrderType, nOrderSource, nUserID "
                        + "from T_ORDER where nOrderID=? and nShopID=? order by _id limit 1",
                new String[]{String.valueOf(orderId), getShopIdStr()});
        try {
            if (cursor.moveToFirst()) {
                values.put("sOrderNo", cursor.getString(0));
                values.put("sOrderName", cursor.getString(1));
                values.put("sTableNumbers", cursor.getString(2));
                values.put("nOrderType", cursor.getLong(3));
                values.put("nOrderSource", cursor.getLong(4));
                values.put("nUserID", cursor.getLong(5));
            } else {
                values.put("sOrderNo", order.orderNo);
                values.put("sOrderName", order.name);
                values.put("sTableNumbers", order.tableNumbers);
                values.put("nOrderType", order.typeCode);
                values.put("nOrderSource", order.sourceCode);
                values.put("nUserID", order.operatorUserId);
            }
        } finally {
            cursor.close();
        }
        // nShopID is always the current shop, whichever branch filled the other columns.
        values.put("nShopID", getShopIdStr());
        return values;
    }

    /**
     * 员工的操作权限。权限码 90001 收银、90002 打印、90005 结账、90008 打折、90009/90010/90011 商品新建/修改/删除、
     * 90038..90041 后增的权限。
     *
     * @param defaultGranted 员工没有任何权限记录时，各权限是否默认授予
     */
    public PermissionEntity getPermission(String userId, String shopId, boolean defaultGranted) {
        // Codes are collected in a set, so duplicate permission rows count once.
        Set<String> codes = new HashSet<>();
        Cursor cursor = getDatabase().rawQuery("select sPermissionCode from T_USER_PERMISSION where nUserID=? and nShopID=?",
                new String[]{userId, shopId});
        try {
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // Defaults apply only when the user has no permission rows at all. For example, a user
        // holding only 90001 gets that permission and no other, whatever defaultGranted is.
        boolean useDefault = codes.isEmpty();
        return new PermissionEntity(
                granted(codes, "90001", useDefault, defaultGranted),
                granted(codes, "90002", useDefault, defaultGranted),
                granted(codes, "90005", useDefault, defaultGranted),
                new ProductPermissionEntity(
                        granted(codes, "90009", useDefault, defaultGranted),
                        granted(codes, "90010", useDefault, defaultGranted),
                        granted(codes, "90011", useDefault, defaultGranted)),
                granted(codes, "90008", useDefault, defaultGranted),
                granted(codes, "90038", useDefault, defaultGranted),
                granted(codes, "90039", useDefault, defaultGranted),
                granted(codes, "90040", useDefault, defaultGranted));
    }

    private static boolean granted(Set<String> codes, String code, boolean useDefault, boolean defaultGranted) {
        // With defaults in force, every permission takes defaultGranted; otherwise only the listed
        // codes are granted.
        return useDefault ? defaultGranted : codes.contains(code);
    }
}
