package com.ixsalia.pos.model;

import android.content.ContentValues;
import android.content.Context;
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
import com.ixsalia.pending.PendingOrder;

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
        SQLiteDatabase db = getDatabase();
        String orderNo = null;
        Cursor latest = db.rawQuery("select sOrderNo from T_ORDER where sTableNumbers=? and nShopID=? and sIsActive='Y' "
                + "order by nDateTime desc, _id desc limit 1", new String[]{tableNumbers, getShopIdStr()});
        try {
            if (latest.moveToFirst()) {
                orderNo = latest.getString(0);
            }
        } finally {
            latest.close();
        }
        if (orderNo == null) {
            return null;
        }
        PendingOrder order = new PendingOrder();
        Cursor cursor = db.rawQuery("select * from T_ORDER where sOrderNo=? and nShopID=? and sIsActive='Y' order by _id",
                new String[]{orderNo, getShopIdStr()});
        try {
            boolean first = true;
            while (cursor.moveToNext()) {
                if (first) {
                    first = false;
                    readHeader(cursor, order.editingOrder);
                }
                OrderDetailRow row = new OrderDetailRow();
                SqlModel.readRecord(cursor, row);
                order.orderProducts.add(toProduct(row));
            }
        } finally {
            cursor.close();
        }
        return order;
    }

    private static void readHeader(Cursor cursor, EditingOrder header) {
        header.orderNo = cursor.getString(cursor.getColumnIndex("sOrderNo"));
        header.tableNumbers = cursor.getString(cursor.getColumnIndex("sTableNumbers"));
        header.name = cursor.getString(cursor.getColumnIndex("sOrderName"));
        header.shopId = cursor.getLong(cursor.getColumnIndex("nShopID"));
        header.operatorUserId = cursor.getLong(cursor.getColumnIndex("nUserID"));
        header.typeCode = cursor.getLong(cursor.getColumnIndex("nOrderType"));
        header.sourceCode = cursor.getLong(cursor.getColumnIndex("nOrderSource"));
        header.date = new Date(cursor.getLong(cursor.getColumnIndex("nDateTime")));
    }

    private static OrderProduct toProduct(OrderDetailRow row) {
        OrderProduct product = new OrderProduct();
        String orderId = row.getField(ORDER_ID).getValue();
        product.orderId = TextUtils.isEmpty(orderId) ? null : Long.valueOf(orderId);
        product.productId = valueOf(row.getField(PRODUCT_ID).getValue());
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
        long groupId = System.currentTimeMillis();
        Long orderId = null;
        Map<String, Double> existingQuantity = new HashMap<>();
        for (OrderProduct product : existing) {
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
            double remaining = product.quantity - (sent == null ? 0.0 : sent);
            existingQuantity.put(key, Math.max(0.0, (sent == null ? 0.0 : sent) - product.quantity));
            if (remaining <= 0) {
                continue;
            }
            OrderProduct added;
            try {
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
        return product.productId + "\n" + product.name;
    }

    /**
     * 把这次下单的商品追加到挂单中。挂单的抬头取已有的行，没有时取 group 的订单抬头。
     */
    public void saveOrderGroup(OrderGroup group) {
        if (group.products.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (OrderProduct product : group.products) {
                ContentValues values = headerValues(db, product.orderId, group.order);
                OrderDetailRow row = new OrderDetailRow();
                product.writeFields(row);
                values.putAll(row.toContentValues());
                values.put("nDateTime", now);
                values.put("nOperationTime", now);
                values.put("nIsUpdated", 0);
                values.put("sIsActive", "Y");
                values.put("sRemark", product.remark);
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ContentValues headerValues(SQLiteDatabase db, Long orderId, EditingOrder order) {
        ContentValues values = new ContentValues();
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
        return useDefault ? defaultGranted : codes.contains(code);
    }
}
