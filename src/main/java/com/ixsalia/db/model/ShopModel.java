/*
 * Base for models over T_PRODUCT that builds shop-scoped conditions and writes rows with sync
 * bookkeeping. Each condition setter goes through setProductWhere, which also clears custom
 * columns and source, so query() reads select * from T_PRODUCT. Most setters add the current shop
 * id, and many also add the active-status filter. executeUpdate turns the pending values plus the
 * sync columns into one UPDATE. save fills shop, user and sync columns before SqlModel.insert.
 * Both leave the pending values empty.
 */
package com.ixsalia.db.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 商品表（T_PRODUCT）模型的基类：店铺范围内的查询条件、带同步标记的新增和更新。
 * 商品状态 600001 上架、600002 下架、600003 删除、600004 售完。
 */
public class ShopModel extends SqlModel {
    public static final String TABLE_NAME = "T_PRODUCT";
    public static final SqlModel.Column<Long> PRODUCT_TYPE = SqlModel.Column.longColumn("nProductType");

    /** 有效商品（上架、下架） */
    private static final String ACTIVE_STATUS = " and (nProductStatus=600001 or nProductStatus=600002)";

    /** 判断商品是否重复的列：条码、名称 */
    protected final String[] keyColumns = {"sBarcode", "sProductName"};
    /** 秤码所在的列 */
    protected final String scaleCodeColumn = "nSpareField3";

    public ShopModel(Context context) {
        super(context, TABLE_NAME);
    }

    /**
     * 主键列名
     */
    public String currentId() {
        return "_id";
    }

    // region 查询条件

    private void setProductWhere(String where, String[] args) {
        // Clearing columns and source means any earlier select list or join is dropped whenever a
        // product condition is set.
        setColumns("");
        setFrom("");
        setWhere(where, args);
    }

    /**
     * 条码和名称都相同的有效商品
     */
    protected void setWhereColumns(String[] values) {
        // values must hold the barcode at index 0 and the name at index 1, matching the order of
        // keyColumns.
        setProductWhere(keyColumns[0] + "=? and " + keyColumns[1] + "=? and nShopID=?" + ACTIVE_STATUS,
                new String[]{values[0], values[1], getShopId()});
    }

    /**
     * 条码和名称都相同、但不是指定商品的有效商品
     */
    protected void setWhereColumns(String[] values, String excludeId) {
        setProductWhere(keyColumns[0] + "=? and " + keyColumns[1] + "=? and _id<>? and nShopID=?" + ACTIVE_STATUS,
                new String[]{values[0], values[1], excludeId, getShopId()});
    }

    /**
     * 条码相同的有效商品
     */
    protected void setKeyWhere(String value) {
        setProductWhere(keyColumns[0] + "=? and nShopID=?" + ACTIVE_STATUS, new String[]{value, getShopId()});
    }

    /**
     * 条码相同、但不是指定商品的有效商品
     */
    protected void setPairWhere(String value, String excludeId) {
        setProductWhere(keyColumns[0] + "=? and _id<>? and nShopID=?" + ACTIVE_STATUS,
                new String[]{value, excludeId, getShopId()});
    }

    /**
     * 秤码相同、但不是指定商品的有效商品
     */
    protected void setScaleWhere(String scaleCode, String excludeId) {
        setProductWhere(scaleCodeColumn + "=? and _id<>? and nShopID=?" + ACTIVE_STATUS,
                new String[]{scaleCode, excludeId == null ? "" : excludeId, getShopId()});
    }

    protected void setScaleCodeWhere(String scaleCode) {
        setProductWhere(scaleCodeColumn + "=? and nShopID=?" + ACTIVE_STATUS, new String[]{scaleCode, getShopId()});
    }

    /**
     * 按商品 ID，anyStatus 为 false 时只要有效商品
     */
    protected void setIdFilter(long id, boolean anyStatus) {
        // With anyStatus true only id and shop are checked, so deleted or sold-out products are
        // found too.
        setProductWhere("_id=? and nShopID=?" + (anyStatus ? "" : ACTIVE_STATUS),
                new String[]{String.valueOf(id), getShopId()});
    }

    protected void setIdWhere(long id) {
        setProductIdWhere(String.valueOf(id));
    }

    protected void setProductIdWhere(String id) {
        setProductWhere("_id=? and nShopID=?", new String[]{id, getShopId()});
    }

    /**
     * 更新的条件，为空时按主键（商品 ID、店铺 ID）
     */
    protected void setPrimaryWhere(String where, String[] args) {
        // When where is empty, the default condition has two placeholders, so args must then carry
        // the product id and the shop id in that order.
        setProductWhere(TextUtils.isEmpty(where) ? "_id=? and nShopID=?" : where, args);
    }

    // endregion

    public Cursor queryCursor() {
        return query();
    }

    /**
     * 按 ID 查询商品，anyStatus 为 true 时包括已删除、售完的商品
     */
    public Cursor queryProduct(long id, boolean anyStatus) {
        setIdFilter(id, anyStatus);
        return query();
    }

    /**
     * 待更新的一列
     */
    protected void setColumn(String column, String value) {
        putValue(column, value);
    }

    /**
     * 更新语句中标记为待同步的部分
     */
    protected String updatePrefix() {
        // Inlined into the SET list after the pending columns. A NULL nUpdateFlag becomes 2,
        // otherwise it rises by 2, and the current time in milliseconds is written as a literal.
        return " nUpdateFlag=case when nUpdateFlag is null then 2 else nUpdateFlag+2 end, nIsUpdated=0, nOperationTime="
                + System.currentTimeMillis() + " ";
    }

    /**
     * 更新前的校验，子类按需覆盖
     */
    protected boolean validateBeforeUpdate() {
        return true;
    }

    /**
     * 用待更新的列更新满足条件的商品，同时标记为待同步
     */
    public boolean executeUpdate() {
        // 校验时会执行别的查询，先记下更新的条件
        String updateWhere = getWhereClause();
        String[] updateArgs = getWhereArgs();
        if (!validateBeforeUpdate()) {
            values.clear();
            return false;
        }
        // Restores the condition saved above. Without this, the update would use whatever
        // condition validation left behind.
        setWhere(updateWhere, updateArgs);
        StringBuilder sql = new StringBuilder("update ").append(getTableName()).append(" set ");
        List<Object> args = new ArrayList<>();
        // Keys and values are appended in the same pass, so each ? lines up with its argument. For
        // pending nProductStatus 600002 and condition '_id=? and nShopID=?', the statement becomes
        // 'update T_PRODUCT set nProductStatus=?,  nUpdateFlag=..., nIsUpdated=0,
        // nOperationTime=<now>  where _id=? and nShopID=?'. Its arguments are status, id and shop,
        // in that order.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sql.append(entry.getKey()).append("=?, ");
            args.add(entry.getValue());
        }
        sql.append(updatePrefix());
        String where = getWhereClause();
        // An empty condition leaves out the WHERE clause, so every row of the table is updated.
        if (!TextUtils.isEmpty(where)) {
            sql.append(" where ").append(where);
            String[] whereArgs = getWhereArgs();
            if (whereArgs != null) {
                for (String arg : whereArgs) {
                    args.add(arg);
                }
            }
        }
        try {
            getDatabase().execSQL(sql.toString(), args.toArray());
            // True means execSQL did not throw. A condition that matches no row also returns true.
            return true;
        } catch (SQLException e) {
            Log.e("ShopModel", "update failed: " + sql, e);
            return false;
        } finally {
            values.clear();
        }
    }

    @Override
    public boolean update() {
        // Routes SqlModel's update through executeUpdate, so callers of update also get validation
        // and the sync columns.
        return executeUpdate();
    }

    /**
     * 新增商品，补齐店铺、操作员和同步字段
     */
    @Override
    public boolean save() {
        // Shop and user are filled only when missing. Operation time and nIsUpdated are always
        // overwritten, and nUpdateFlag defaults to 0.
        if (TextUtils.isEmpty(getValue("nShopID"))) {
            putValue("nShopID", getShopId());
        }
        if (TextUtils.isEmpty(getValue("nUserID"))) {
            putValue("nUserID", getUserId());
        }
        putValue("nOperationTime", String.valueOf(System.currentTimeMillis()));
        putValue("nIsUpdated", "0");
        if (TextUtils.isEmpty(getValue("nUpdateFlag"))) {
            putValue("nUpdateFlag", "0");
        }
        return insert();
    }

    /**
     * 在主线程弹出提示
     */
    protected void showMessage(final String message) {
        if (context == null) {
            return;
        }
        Runnable show = () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // Toasts must be shown on the main thread, so calls from other threads are posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
