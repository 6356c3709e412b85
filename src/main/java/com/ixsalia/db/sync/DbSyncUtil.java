package com.ixsalia.db.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.IxsaliaConnection;

/**
 * 记录本地数据的变更，等待同步会话上传到云端
 */
public class DbSyncUtil {
    /** 变更类型 */
    public static final int OPERATE_INSERT = 1;
    public static final int OPERATE_UPDATE = 2;
    public static final int OPERATE_DELETE = 3;

    /** 数据类型：商品，按 T_PRODUCT._id */
    public static final int DATA_PRODUCT = 1;
    /** 数据类型：挂单，按 T_ORDER.sOrderNo */
    public static final int DATA_PENDING_ORDER = 5;

    public static final DbSyncUtil instance = new DbSyncUtil();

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
        ContentValues values = new ContentValues();
        values.put("nShopID", DbCommonMethod.instance.getShopId());
        values.put("sTableName", tableOf(dataType));
        values.put("sKeyColumn", keyColumnOf(dataType));
        values.put("sKeyValue", key);
        values.put("nOperateType", operateType);
        values.put("nDataType", dataType);
        values.put("sDescription", description);
        values.put("nCreateTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        db.insert("T_SYNC_RECORD", null, values);
        SyncRegistry.notifySyncRequested();
    }

    /**
     * 商品被删除
     */
    public static void syncDeleteProduct(long productId) {
        instance.recordChange(String.valueOf(productId), OPERATE_DELETE, DATA_PRODUCT, "删除售完商品");
    }

    /**
     * 商品状态改变
     */
    public static void syncProductStatus(long productId) {
        instance.recordChange(String.valueOf(productId), OPERATE_UPDATE, DATA_PRODUCT, "修改商品状态");
    }

    static String tableOf(int dataType) {
        switch (dataType) {
            case DATA_PRODUCT:
                return "T_PRODUCT";
            case DATA_PENDING_ORDER:
                return "T_ORDER";
            default:
                throw new IllegalArgumentException("unknown data type " + dataType);
        }
    }

    static String keyColumnOf(int dataType) {
        return dataType == DATA_PENDING_ORDER ? "sOrderNo" : "_id";
    }
}
