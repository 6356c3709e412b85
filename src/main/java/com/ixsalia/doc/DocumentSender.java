/*
 * Uploads all local rows of one order as a single JSON payload through DbApplication.syncOnline.
 * The rows come from the order header, product, product extension, receipt and member charge
 * tables. In each table, rows are selected by the column listed in ORDER_TABLES plus nShopID equal
 * to sessionKey, so sessionKey must be the shop id as stored. Only after syncOnline reports
 * success are the same rows set to nIsUpdated = 1. On failure the method logs and leaves the rows
 * unchanged.
 */
package com.ixsalia.doc;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixsalia.db.DbApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.sync.BackupData;
import com.ixsalia.db.sync.OnlineSyncRespond;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把一张已结算订单的单据（订单头、商品流水、收款、会员流水）实时提交到云端，成功后标记为已上传
 */
public class DocumentSender {
    /**
     * This is the single shared instance; the private constructor prevents others.
     */
    public static final DocumentSender instance = new DocumentSender();

    /** 订单的单据所在的表及其订单号列 */
    private static final String[][] ORDER_TABLES = {
            {"T_PRODUCTDOC_HEADER", "sOrderNo"},
            {"T_PRODUCTDOC", "sOrderNo"},
            {"T_PRODUCTDOC_EXT1", "sSpareField6"},
            {"T_ACCOUNTDOC", "sText"},
            {"T_BPARTNER_CHARGEDOC", "sText"},
    };

    private DocumentSender() {
    }

    /**
     * @param tableNumber 桌号，没有时为 null
     * @param retryAgain  网络异常时再试一次
     * @param sessionKey  店铺标识（店铺 ID）
     * @param sessionToken 设备标识
     * @return 云端是否接收
     */
    public boolean send(String orderNo, String tableNumber, boolean retryAgain, String sessionKey, String sessionToken)
            throws JSONException {
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        JSONObject tables = new JSONObject();
        for (String[] table : ORDER_TABLES) {
            // Table and column names come only from ORDER_TABLES, and only the order number and
            // shop id are bound. Each table's rows go under the table's own name.
            tables.put(table[0], BackupData.exportRows(db, "select * from " + table[0] + " where " + table[1]
                    + "=? and nShopID=?", new String[]{orderNo, sessionKey}));
        }
        JSONObject data = new JSONObject();
        data.put("shop_id", sessionKey);
        data.put("device_id", sessionToken);
        data.put("order_no", orderNo);
        data.put("table_number", tableNumber == null ? JSONObject.NULL : tableNumber);
        data.put("tables", tables);
        // retryAgain is passed through unchanged to syncOnline.
        OnlineSyncRespond respond = DbApplication.getInstance().syncOnline(data.toString(), retryAgain);
        if (!respond.isSuccess()) {
            Log.w("DocumentSender", "order " + orderNo + " not sent: " + respond);
            return false;
        }
        ContentValues uploaded = new ContentValues();
        uploaded.put("nIsUpdated", 1);
        for (String[] table : ORDER_TABLES) {
            db.update(table[0], uploaded, table[1] + "=? and nShopID=?", new String[]{orderNo, sessionKey});
        }
        return true;
    }
}
