/*
 * Finds local changes that have stayed unuploaded longer than MISSED_AFTER_MILLIS (10 × 60 × 1000
 * ms, ten minutes). From them it builds a JSON export of their current rows grouped by table, plus
 * a short text of tables and keys. reportMissedRecords sends that text to the server. The two
 * methods share no state, so the caller passes the description and shop id along itself.
 */
package com.ixsalia.syncrecord.check;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.sync.BackupData;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 漏传数据检查
 * <p>
 * 本地变更记下 (T_SYNC_RECORD) 超过 {@link #MISSED_AFTER_MILLIS} 仍未上传的, 算作漏传。
 */
public class MissedRecordChecker {

    /** 变更记下后这么久还没上传算漏传 */
    static final long MISSED_AFTER_MILLIS = 10 * 60 * 1000L;

    private MissedRecordChecker() {
    }

    /**
     * @return first: 漏传的数据, 表名 → 该表漏传的行 (JSON 数组), 没有漏传时为空对象;
     * second: 漏传记录的说明, 每张表一段 "表名:键,键", 以 ";" 分隔
     */
    public static Pair<JSONObject, String> findMissedRecords() throws JSONException {
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        String shopId = RootApplication.getDbHelper().getShopId();
        // With the clock at 1,000,000 ms the cutoff is 400,000, and only changes recorded strictly
        // before it count.
        long before = System.currentTimeMillis() - MISSED_AFTER_MILLIS;
        // 表名 → (键列, 键值 → 说明)
        Map<String, Map<String, String>> keysByTable = new LinkedHashMap<>();
        // Only one key column is kept per table; if a table's records name different columns, the
        // last one read wins.
        Map<String, String> keyColumns = new HashMap<>();
        try (Cursor cursor = db.rawQuery("select sTableName, sKeyColumn, sKeyValue, sDescription from T_SYNC_RECORD "
                + "where nShopID=? and nIsUpdated=0 and nCreateTime<? order by _id", new String[]{shopId, String.valueOf(before)})) {
            while (cursor.moveToNext()) {
                String table = cursor.getString(0);
                keyColumns.put(table, cursor.getString(1));
                Map<String, String> keys = keysByTable.get(table);
                if (keys == null) {
                    keys = new LinkedHashMap<>();
                    keysByTable.put(table, keys);
                }
                // LinkedHashMaps keep tables and keys in first-seen _id order. Repeated changes to
                // the same key collapse into one entry, so each row is exported once.
                keys.put(cursor.getString(2), cursor.getString(3));
            }
        }
        JSONObject missed = new JSONObject();
        StringBuilder description = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> entry : keysByTable.entrySet()) {
            String table = entry.getKey();
            JSONArray rows = new JSONArray();
            for (String key : entry.getValue().keySet()) {
                JSONArray found = BackupData.exportRows(db, "select * from " + table + " where "
                        + keyColumns.get(table) + "=? and nShopID=?", new String[]{key, shopId});
                // A key whose row no longer exists adds nothing to rows but still appears in the
                // description.
                for (int i = 0; i < found.length(); i++) {
                    rows.put(found.get(i));
                }
            }
            missed.put(table, rows);
            // For example, T_A keys 1 and 2 plus T_B key 7 give "T_A:1,2;T_B:7". With nothing
            // missed, the JSON is {} and the text is empty.
            if (description.length() > 0) {
                description.append(';');
            }
            description.append(table).append(':').append(TextUtils.join(",", entry.getValue().keySet()));
        }
        return new Pair<>(missed, description.toString());
    }

    /**
     * 把漏传记录的说明报给服务器 (表单 POST {@link ApiUrls#getMissedRecordReportUrl()}: 公共参数加 shop_id, records)
     *
     * @return 服务器已收到
     */
    public static boolean reportMissedRecords(String records, String shopId) {
        Map<String, Object> params = new HashMap<>();
        params.put("records", records);
        NetworkRequester requester = new NetworkRequester();
        Map<String, String> form = requester.buildParams(params);
        // shop_id goes into the form after buildParams, so unlike records it does not pass through
        // it.
        form.put("shop_id", shopId);
        NetworkResponse3 response = requester.request(form, ApiUrls.getMissedRecordReportUrl(), 1);
        return response.isSuccess();
    }
}
