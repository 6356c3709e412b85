/*
 * Base for editing the current shop's rows in T_PRODUCT_EXT1. Subclasses stage values with
 * setValue, pick the target row with setUpdateId, then call update or insert, which add the time,
 * sync, shop and user fields. queryCodeId and idExists let them check for PLU and ID clashes
 * within the shop before saving.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixsalia.db.model.SqlModel;

/**
 * 商品扩展表（T_PRODUCT_EXT1）模型的基类。nSpareField1 为 PLU 码。
 */
public class ProductExtBaseModel extends SqlModel {
    public static final String TABLE_NAME = "T_PRODUCT_EXT1";

    public ProductExtBaseModel(Context context) {
        super(context, TABLE_NAME);
    }

    /**
     * A public wrapper over putValue, so callers outside the class hierarchy can stage column
     * values.
     */
    public void setValue(String column, String value) {
        putValue(column, value);
    }

    /**
     * 有待更新的字段时才可以更新
     */
    protected boolean canUpdate() {
        // Check this before calling update, because update itself adds nOperationTime and
        // nIsUpdated and would make this true.
        return hasValues();
    }

    /**
     * 更新的目标：当前店铺中的这个商品
     */
    protected void setUpdateId(String productId) {
        // The shop condition keeps the change away from another shop's row with the same product
        // ID.
        setWhere("_id=? and nShopID=?", new String[]{productId, getShopId()});
    }

    /**
     * 更新扩展信息并标记为待同步
     */
    @Override
    public boolean update() {
        // Any edit sets nIsUpdated back to 0, so the row is sent again on the next upload.
        putValue("nOperationTime", String.valueOf(System.currentTimeMillis()));
        putValue("nIsUpdated", "0");
        return super.update();
    }

    @Override
    public boolean insert() {
        // Only missing fields are filled, so a caller may insert with its own shop, user or time.
        if (TextUtils.isEmpty(getValue("nShopID"))) {
            putValue("nShopID", getShopId());
        }
        if (TextUtils.isEmpty(getValue("nUserID"))) {
            putValue("nUserID", getUserId());
        }
        if (TextUtils.isEmpty(getValue("nOperationTime"))) {
            putValue("nOperationTime", String.valueOf(System.currentTimeMillis()));
        }
        return super.insert();
    }

    /**
     * 使用该 PLU 码的商品 ID，没有时为 -1
     *
     * @param excludeId 不算在内的商品 ID，为空时不排除
     */
    protected int queryCodeId(String code, String excludeId) {
        // When several rows match, whichever row SQLite returns first wins, since no order is
        // given.
        String sql = "select _id from " + TABLE_NAME + " where nSpareField1=? and nShopID=?";
        String[] args = {code, getShopId()};
        // Example: code "1234" with excludeId "88" ignores product 88's own row, so saving product
        // 88 with its unchanged code does not count as a clash.
        if (!TextUtils.isEmpty(excludeId)) {
            sql += " and _id<>?";
            args = new String[]{code, getShopId(), excludeId};
        }
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * 当前店铺是否已有该商品 ID 的扩展信息
     *
     * @param excludeId 不算在内的商品 ID，为空时不排除
     */
    protected boolean idExists(String id, String excludeId) {
        String sql = "select 1 from " + TABLE_NAME + " where _id=? and nShopID=?";
        String[] args = {id, getShopId()};
        if (!TextUtils.isEmpty(excludeId)) {
            sql += " and _id<>?";
            args = new String[]{id, getShopId(), excludeId};
        }
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
