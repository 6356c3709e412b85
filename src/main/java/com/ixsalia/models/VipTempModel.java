/*
 * Extends the staged-document table with a lookup of staged settlement documents and with
 * appending to and saving the operation log of T_ONLINE_PAY rows. Log writes go through writeLog,
 * which chooses the database from recordTime. setRecordTime must therefore be called with the
 * record's accounting time first, or the value 0 is used. addTransactionLog adds one entry to the
 * JSON array log of each matching row.
 */
package com.ixsalia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ixsalia.main.PosActivitySettementEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线充值、在线收款暂存的单据（见 {@link TempProductdocTableModel}），以及在线支付记录（T_ONLINE_PAY）的操作日志：
 * JSON 数组，每项为 {time, isClick, info}，isClick 为 true 时是商家手动的操作
 */
public class VipTempModel extends TempProductdocTableModel {
    /** 记录的记账时间，用来选择数据库 */
    private long recordTime;

    public VipTempModel(Context context) {
        super(context);
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    /**
     * [start, end] 内暂存的结算单的订单号；没有时为 null
     */
    @Nullable
    public String querySettlementRecord(String orderNo, long start, long end) {
        // Only rows whose stored document class, as written to sClassName by updateOrderStatus, is
        // PosActivitySettementEntity count. The result is the order number itself, so a non-null
        // value only means such a row exists.
        Cursor cursor = getDatabase(start, end).rawQuery("SELECT sOrderNo FROM " + TABLE_NAME
                        + " WHERE sOrderNo = ? AND nShopID = ? AND sClassName = ? AND nDateTime >= ? AND nDateTime <= ?"
                        + " ORDER BY _id DESC LIMIT 1",
                new String[]{orderNo, getShopId(), PosActivitySettementEntity.class.getName(), String.valueOf(start), String.valueOf(end)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 在订单 [start, end] 内的支付记录的操作日志后面加一项查询结果
     */
    public void addTransactionLog(String orderNo, String code, String message, long start, long end) {
        // Every T_ONLINE_PAY row of the order in the window is updated, each with its own new
        // entry.
        Cursor cursor = getDatabase(start, end).rawQuery("SELECT _id, sOperationLog FROM T_ONLINE_PAY WHERE sOrderNo = ? AND nShopID = ?"
                        + " AND nDateTime >= ? AND nDateTime <= ?",
                new String[]{orderNo, getShopId(), String.valueOf(start), String.valueOf(end)});
        try {
            while (cursor.moveToNext()) {
                // An empty or null log starts a new array.
                JSONArray log = TextUtils.isEmpty(cursor.getString(1)) ? new JSONArray() : new JSONArray(cursor.getString(1));
                // Entries added here have isClick false and also carry the code.
                log.put(new JSONObject().put("time", System.currentTimeMillis()).put("isClick", false)
                        .put("code", code).put("info", message));
                // No status filter is passed, so rows are updated whatever their status.
                writeLog(log.toString(), cursor.getLong(0), null);
            }
        } catch (JSONException e) {
            // A malformed stored log ends the loop, and the rows after it get no entry.
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存支付记录 recordId 的操作日志
     *
     * @param statuses 记录须在这些状态中（逗号分隔），如 "1,7"
     */
    public boolean updateOperationLog(String operationLog, long recordId, String statuses) {
        // For example "1,7" allows only rows with status 1 or 7; writeLog trims spaces around each
        // part.
        return writeLog(operationLog, recordId, statuses.split(","));
    }

    private boolean writeLog(String operationLog, long recordId, @Nullable String[] statuses) {
        ContentValues values = new ContentValues();
        values.put("sOperationLog", operationLog);
        StringBuilder where = new StringBuilder("_id = ? AND nShopID = ?");
        // Two fixed arguments plus one per status.
        String[] args = new String[2 + (statuses == null ? 0 : statuses.length)];
        args[0] = String.valueOf(recordId);
        args[1] = getShopId();
        if (statuses != null) {
            where.append(" AND nStatus IN (");
            for (int i = 0; i < statuses.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                // Example: statuses {"1"," 7"} give "_id = ? AND nShopID = ? AND nStatus IN (?,?)"
                // with the arguments recordId, shop id, "1", "7".
                args[2 + i] = statuses[i].trim();
            }
            where.append(")");
        }
        // Returns false when no row matched the id, shop and statuses.
        return getDatabase(recordTime, recordTime).update("T_ONLINE_PAY", values, where.toString(), args) > 0;
    }
}
