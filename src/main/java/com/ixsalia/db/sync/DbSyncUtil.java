/*
 * Queues local changes for cloud upload and assembles the sync data of one settled order. Each
 * recording helper funnels into recordChange, which maps the data type to a table and key column,
 * inserts a T_SYNC_RECORD row with nIsUpdated 0 for the current shop, then calls
 * SyncRegistry.notifySyncRequested. queryDbInfoEntity instead reads the document rows of an order,
 * and of its linked order if given, through BackupData.exportRows and wraps them in a
 * DbInfoEntity. Work goes through the shared instance and the app-wide database connection.
 */
package com.ixsalia.db.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.entity.DbInfoEntity;
import com.ixsalia.db.entity.DbTableInfoEntity;
import com.ixsalia.db.util.DbInfoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录本地数据的变更，等待同步会话上传到云端
 */
public class DbSyncUtil {
    /** 变更类型 */
    public static final int OPERATE_INSERT = 1;
    /**
     * DbSyncQuery.build uses these same values for its derived operation type.
     */
    public static final int OPERATE_UPDATE = 2;
    public static final int OPERATE_DELETE = 3;

    /** 数据类型：商品，按 T_PRODUCT._id */
    public static final int DATA_PRODUCT = 1;
    /** 数据类型：挂单，按 T_ORDER.sOrderNo */
    public static final int DATA_PENDING_ORDER = 5;
    /** 数据类型：字典（商品分类等），按 T_STRING._id */
    public static final int DATA_STRING = 7;

    public static final DbSyncUtil instance = new DbSyncUtil();
    /** 调用方按 Kotlin object 的写法 {@code DbSyncUtil.INSTANCE} 取实例 */
    public static final DbSyncUtil INSTANCE = instance;
    /** 调用方按 Kotlin 伴生对象的写法 {@code DbSyncUtil.Companion} 取实例 */
    public static final DbSyncUtil Companion = instance;

    /** 一张订单的单据所在的表及其订单号列 */
    private static final String[][] ORDER_TABLES = {
            {"T_PRODUCTDOC", "sOrderNo"},
            {"T_PRODUCTDOC_HEADER", "sOrderNo"},
            {"T_PRODUCTDOC_EXT1", "sSpareField6"},
            {"T_ACCOUNTDOC", "sText"},
            {"T_BPARTNER_CHARGEDOC", "sText"},
    };

    private DbSyncUtil() {
    }

    /**
     * 记下一条变更并通知同步
     *
     * @param key         变更数据的键（商品 ID、订单号等）
     * @param operateType {@link #OPERATE_INSERT}、{@link #OPERATE_UPDATE}、{@link #OPERATE_DELETE}
     * @param dataType    {@link #DATA_PRODUCT}、{@link #DATA_PENDING_ORDER}
     * @param description 变更说明
     */
    public void recordChange(String key, int operateType, int dataType, String description) {
        // tableOf runs while the values are built, so an unknown dataType throws
        // IllegalArgumentException before any row is inserted or any sync is requested.
        ContentValues values = new ContentValues();
        values.put("nShopID", DbCommonMethod.instance.getShopId());
        values.put("sTableName", tableOf(dataType));
        values.put("sKeyColumn", keyColumnOf(dataType));
        values.put("sKeyValue", key);
        values.put("nOperateType", operateType);
        values.put("nDataType", dataType);
        values.put("sDescription", description);
        // The creation time is in epoch milliseconds; nIsUpdated 0 is the not-yet-uploaded state
        // that SyncHelper.markUploaded later sets to 1 on order tables.
        values.put("nCreateTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        db.insert("T_SYNC_RECORD", null, values);
        // The notification is sent only after the insert call has returned.
        SyncRegistry.notifySyncRequested();
    }

    /**
     * 商品被删除
     */
    public static void syncDeleteProduct(long productId) {
        // The key is the product id as decimal text, so 42 becomes '42', matching the _id key
        // column from keyColumnOf.
        instance.recordChange(String.valueOf(productId), OPERATE_DELETE, DATA_PRODUCT, "删除售完商品");
    }

    /**
     * 商品状态改变
     */
    public static void syncProductStatus(long productId) {
        instance.recordChange(String.valueOf(productId), OPERATE_UPDATE, DATA_PRODUCT, "修改商品状态");
    }

    /**
     * 记下一条变更，没有指明变更类型的按修改记
     */
    public void addSyncLog(long key, String description, int dataType) {
        // The caller's dataType must be one that tableOf knows, or recordChange throws.
        recordChange(String.valueOf(key), OPERATE_UPDATE, dataType, description);
    }

    /**
     * 店铺字典（T_STRING，如自定义支付方式）的一条变更
     */
    public void addSyncRecord(long id, int operateType, String description) {
        recordChange(String.valueOf(id), operateType, DATA_STRING, description);
    }

    /**
     * 商品资料改变（如上下架）
     */
    public void markProductChanged(long productId) {
        recordChange(String.valueOf(productId), OPERATE_UPDATE, DATA_PRODUCT, "修改商品");
    }

    /**
     * 同 {@link #markProductChanged(long)}
     */
    public void syncProduct(long productId) {
        markProductChanged(productId);
    }

    /**
     * 由本地单据生成一张订单的同步数据
     *
     * @param orderNo               订单号
     * @param selfConversionOrderNo 同时结算的关联订单号，没有时为空
     */
    public DbInfoEntity createDbInfoEntity(String orderNo, String selfConversionOrderNo) {
        return queryDbInfoEntity(orderNo, selfConversionOrderNo);
    }

    /**
     * 读取一张订单（及关联订单）已写入本地的全部单据，组成同步数据
     */
    public DbInfoEntity queryDbInfoEntity(String orderNo, String selfConversionOrderNo) {
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        String shopId = DbCommonMethod.instance.getShopId();
        List<DbTableInfoEntity> tables = new ArrayList<>();
        StringBuilder accounts = new StringBuilder();
        List<String> orderNos = new ArrayList<>();
        orderNos.add(orderNo);
        // The linked order is read only when it has non-blank text, so null, '' and '  ' all read
        // just the main order.
        if (selfConversionOrderNo != null && !selfConversionOrderNo.trim().isEmpty()) {
            orderNos.add(selfConversionOrderNo);
        }
        try {
            for (String no : orderNos) {
                // Each document table is queried by its own order-number column (T_ACCOUNTDOC by
                // sText, for example) and is always restricted to the current shop.
                for (String[] table : ORDER_TABLES) {
                    JSONArray rows = BackupData.exportRows(db, "select * from " + table[0] + " where " + table[1]
                            + " = ? and nShopID = ?", new String[]{no, shopId});
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        // A missing or 0 nUpdateFlag makes the record an INSERT, and any other
                        // value an UPDATE; the row's _id, or 0 when absent, becomes the record id.
                        int operateType = row.optLong("nUpdateFlag", 0) == 0 ? OPERATE_INSERT : OPERATE_UPDATE;
                        tables.add(new DbTableInfoEntity(row.optLong("_id"), table[0], row, operateType,
                                true, true, true));
                        // Only account document rows add to the description, one 'name: amount ;'
                        // entry each across both orders; two payments give something like 'Cash:
                        // 10.0 ;Card: 5.0 ;'.
                        if ("T_ACCOUNTDOC".equals(table[0])) {
                            accounts.append(row.optString("sAccountName")).append(": ")
                                    .append(row.optString("fAccountAmount")).append(" ;");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // JSON failures are rethrown unchecked, so callers handle no checked exception.
            throw new IllegalStateException(e);
        }
        // All records go into one entity with data type 1 and operation INSERT, whatever each
        // record's own operation is; the description starts with the main order number.
        DbInfoEntity entity = new DbInfoEntity(DbInfoEntity.buildData(tables, false), 1, OPERATE_INSERT,
                "结算订单:" + orderNo + "\n" + accounts, DbInfoUtil.getExtraInfo());
        entity.setOrderNo(orderNo);
        entity.setSelfConversionOrderNo(selfConversionOrderNo);
        return entity;
    }

    /**
     * Unknown data types throw here, which is what stops recordChange before it writes anything.
     */
    static String tableOf(int dataType) {
        switch (dataType) {
            case DATA_PRODUCT:
                return "T_PRODUCT";
            case DATA_PENDING_ORDER:
                return "T_ORDER";
            case DATA_STRING:
                return "T_STRING";
            default:
                throw new IllegalArgumentException("unknown data type " + dataType);
        }
    }

    /**
     * Pending orders are keyed by order number; every other type is keyed by _id.
     */
    static String keyColumnOf(int dataType) {
        return dataType == DATA_PENDING_ORDER ? "sOrderNo" : "_id";
    }
}
