/*
 * Stages online payment and refund documents in T_TEMP_PRODUCTDOC so that processing can resume
 * after an interruption. The constructor creates the table if needed. updateOrderStatus keeps one
 * row per order number and shop: the first call inserts it with the serialized document, and later
 * calls only update the status fields. queryJson picks the newest row by _id within a time window,
 * and queryEntity and updateEntity use it to read the stored JSON or merge into it with Gson.
 * getReturnTempOrderStatus looks refunds up through the original sale order number.
 */
package com.ixsalia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.OnlinePayTempEntity;
import com.ixsalia.entity.ReturnOrderStatus;
import com.ixsalia.rhodolite.R;

import java.util.Map;

/**
 * 线上支付、线上退款过程中暂存的单据（T_TEMP_PRODUCTDOC）：单据本身以 JSON 保存，
 * 并记录支付或退款的状态，以便中断后继续处理。
 * <p>
 * 状态 nStatus：1 支付成功，4 退款中，5 退款完成，-8 退款失败。
 */
public class TempProductdocTableModel extends BaseModel {
    public static final String TABLE_NAME = "T_TEMP_PRODUCTDOC";

    /** 没有暂存的退货单时的状态 */
    public static final int STATUS_NONE = -100;

    /**
     * Times and status are integers, while the amount is kept as text and sClassName records the
     * concrete type of the stored document.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, nUserID INTEGER, sOrderNo TEXT, "
            + "sSaleOrderNo TEXT, nEntityType INTEGER, nPayTypeID INTEGER, nPayChannel INTEGER, sAmount TEXT, "
            + "sClassName TEXT, sData TEXT, nStatus INTEGER, sStatusText TEXT, nStatusCode INTEGER, "
            + "nDateTime INTEGER, nUpdateTime INTEGER)";

    /**
     * Gson with default settings leaves null fields out and throws IllegalArgumentException for
     * NaN or infinite numbers, which updateEntity relies on.
     */
    private final Gson gson = new Gson();

    public TempProductdocTableModel(Context context) {
        super(context, TABLE_NAME);
        ensureTable(getDatabase());
    }

    /**
     * IF NOT EXISTS makes repeated calls leave an existing table as it is.
     */
    static void ensureTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * 原销售单在 [orderTime, queryTime] 内最近一次暂存的退货单状态；没有时状态为 {@link #STATUS_NONE}
     */
    public ReturnOrderStatus getReturnTempOrderStatus(String saleOrderNo, long orderTime, long queryTime) {
        // Both bounds are inclusive; the newest status update wins, with the higher _id breaking
        // ties. The times are bound as text, and SQLite compares them as numbers because nDateTime
        // has INTEGER affinity.
        Cursor cursor = getDatabase().rawQuery("SELECT nStatus, sOrderNo, nDateTime FROM " + TABLE_NAME
                        + " WHERE sSaleOrderNo = ? AND nShopID = ? AND nDateTime >= ? AND nDateTime <= ?"
                        + " ORDER BY nUpdateTime DESC, _id DESC LIMIT 1",
                new String[]{saleOrderNo, getShopId(), String.valueOf(orderTime), String.valueOf(queryTime)});
        try {
            if (cursor.moveToFirst()) {
                return new ReturnOrderStatus(cursor.getInt(0), cursor.getString(1), cursor.getLong(2));
            }
        } finally {
            cursor.close();
        }
        // STATUS_NONE comes with an empty order number and time 0, so callers always get an object
        // back.
        return new ReturnOrderStatus(STATUS_NONE, "", 0);
    }

    /**
     * 记录单据的支付或退款状态：同一单号只保存一行，首次记录时同时保存单据内容
     *
     * @param saleOrderNo 退款时为原销售单号
     */
    public boolean updateOrderStatus(OnlinePayTempEntity<?> entity, int status, int statusCode, long time,
                                     String statusText, String saleOrderNo) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("nStatus", status);
        values.put("nStatusCode", statusCode);
        values.put("sStatusText", statusText);
        values.put("nUpdateTime", time);
        // Updating first means later calls for the same order change only status, code, text and
        // update time, and keep the saved document and creation time.
        int updated = db.update(TABLE_NAME, values, "sOrderNo = ? AND nShopID = ?",
                new String[]{entity.getOrderNo(), getShopId()});
        if (updated > 0) {
            return true;
        }
        // Reached only when no row exists; the values already hold the status fields, so the new
        // row starts with them.
        Object data = entity.getEntity();
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("sOrderNo", entity.getOrderNo());
        values.put("sSaleOrderNo", saleOrderNo);
        values.put("nEntityType", entity.getEntityType());
        // The entity's first spare field is stored as the pay channel.
        values.put("nPayChannel", entity.getSpareField1());
        values.put("sAmount", entity.getAmount());
        // A creation time of 0 or less falls back to the status time, which then decides where the
        // row falls in later time-window queries.
        values.put("nDateTime", entity.getCreateTime() > 0 ? entity.getCreateTime() : time);
        // A null document still gets a row, but with no sData, so queryEntity later returns null
        // for it.
        if (data != null) {
            // The class name is stored next to the JSON; readers still choose the target type
            // themselves.
            values.put("sClassName", data.getClass().getName());
            values.put("sData", gson.toJson(data));
        }
        return db.insert(TABLE_NAME, null, values) != -1;
    }

    /**
     * 由退款结果的提示语得到状态码：1 完成，0 处理中，-1 失败，-2 其他
     */
    public int toStatusCode(String message) {
        if (message == null) {
            return -2;
        }
        // Matching uses exact equality with the app's current localized strings, so a message in
        // another language or with extra text gives -2.
        if (message.equals(RootApplication.getAppResources().getString(R.string.pos_refund_pay_complete))) {
            return 1;
        }
        if (message.equals(RootApplication.getAppResources().getString(R.string.takeout_refunding))) {
            return 0;
        }
        if (message.equals(RootApplication.getAppResources().getString(R.string.pos_refund_pay_fail))) {
            return -1;
        }
        return -2;
    }

    /**
     * 读取 [start, end] 内暂存的单据，按给定类型还原；没有或无法还原时为 null
     */
    public <T> T queryEntity(Class<T> type, String orderNo, long start, long end) {
        String json = queryJson(orderNo, start, end);
        if (json == null) {
            return null;
        }
        try {
            // Any parse failure, such as JSON that doesn't fit the type, is logged and turned into
            // null.
            return gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把改过的单据写回 [start, end] 内最近暂存的一行（queryEntity 读到的那行）：单据带有的字段替换暂存的，
     * 暂存类型的其他字段保留。没有这行，或单据含 NaN、Infinity 等无法写成 JSON 的数时不写，返回 false
     */
    public boolean updateEntity(Object entity, String orderNo, long start, long end) {
        String json = queryJson(orderNo, start, end);
        if (json == null) {
            return false;
        }
        try {
            // Merging at the JSON level keeps stored fields the given object lacks: stored
            // {"a":1,"b":2} merged with an object serializing to {"b":3} becomes {"a":1,"b":3}.
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            // Gson leaves out fields that are null in the entity, so they don't overwrite stored
            // values.
            for (Map.Entry<String, JsonElement> field : gson.toJsonTree(entity).getAsJsonObject().entrySet()) {
                data.add(field.getKey(), field.getValue());
            }
            ContentValues values = new ContentValues();
            values.put("sData", gson.toJson(data));
            // The subquery picks max(_id) under the same filters as queryJson, so the row written
            // is the one just read.
            return getDatabase().update(TABLE_NAME, values, "_id = (SELECT max(_id) FROM " + TABLE_NAME
                            + " WHERE sOrderNo = ? AND nShopID = ? AND nDateTime >= ? AND nDateTime <= ?)",
                    new String[]{orderNo, getShopId(), String.valueOf(start), String.valueOf(end)}) > 0;
        } catch (IllegalArgumentException e) {
            // Gson throws this for NaN or infinite values, and nothing is written then.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 单据的 JSON 原文，没有时为 null
     */
    @Nullable
    protected String queryJson(String orderNo, long start, long end) {
        // Newest row by _id within the inclusive window; a row whose sData is null also yields
        // null.
        Cursor cursor = getDatabase().rawQuery("SELECT sData FROM " + TABLE_NAME
                        + " WHERE sOrderNo = ? AND nShopID = ? AND nDateTime >= ? AND nDateTime <= ?"
                        + " ORDER BY _id DESC LIMIT 1",
                new String[]{orderNo, getShopId(), String.valueOf(start), String.valueOf(end)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
