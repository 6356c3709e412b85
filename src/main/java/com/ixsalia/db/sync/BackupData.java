/*
 * Converts one shop's rows between SQLite and a JSON backup object, and writes such an object back
 * into the database. export runs one select per table, filtered by nShopID, and relies on
 * exportRows to turn each cursor row into a JSON object keyed by column name. merge walks the
 * backup's tables, asks tableColumns which columns exist locally and upserts rows inside one
 * transaction. DbSyncUtil.queryDbInfoEntity also reads order documents through exportRows, so its
 * type mapping shapes both backups and order sync data.
 */
package com.ixsalia.db.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 备份数据的格式：{"shop_id": "...", "tables": {"T_USER": [{列: 值, ...}, ...], ...}}。
 * 上传本地数据和下载后合并都用这个格式。
 */
public final class BackupData {
    private BackupData() {
    }

    /**
     * 读出某店铺在这些表中的全部行
     */
    public static JSONObject export(SQLiteDatabase db, String shopId, String[] tables) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("shop_id", shopId);
        JSONObject tablesJson = new JSONObject();
        for (String table : tables) {
            // Each table becomes one key of tablesJson, and a table with no rows for the shop
            // still gets an empty array.
            tablesJson.put(table, exportRows(db, "select * from " + table + " where nShopID=?", new String[]{shopId}));
        }
        json.put("tables", tablesJson);
        return json;
    }

    /**
     * 把查询结果的每一行转成 JSON 对象
     */
    public static JSONArray exportRows(SQLiteDatabase db, String sql, String[] args) throws JSONException {
        JSONArray rows = new JSONArray();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                // Column names become JSON keys; with select * they match the table's columns,
                // which is what merge checks against later.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The SQLite storage class picks the JSON type: integers become longs, reals
                    // become doubles and text stays a string. NULL and BLOB values hit default, so
                    // they are absent from the row rather than written as JSON null.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                rows.put(row);
            }
        } finally {
            // The cursor is closed in finally, so it is closed even when put throws.
            cursor.close();
        }
        return rows;
    }

    /**
     * 合并备份数据：本地有的表才合并，只写本地表中有的列，主键相同的行被替换。
     *
     * @return 合并的行数
     */
    public static int merge(SQLiteDatabase db, JSONObject backup) throws JSONException {
        // A backup without a tables object merges nothing and opens no transaction.
        JSONObject tables = backup.optJSONObject("tables");
        if (tables == null) {
            return 0;
        }
        int count = 0;
        // One transaction covers every table; an exception from any row skips
        // setTransactionSuccessful, so endTransaction rolls back everything written so far.
        db.beginTransaction();
        try {
            Iterator<String> names = tables.keys();
            while (names.hasNext()) {
                String table = names.next();
                // Tables unknown locally, or names with characters other than letters, digits and
                // underscore, give an empty set and are skipped before any SQL uses the name.
                Set<String> columns = tableColumns(db, table);
                if (columns.isEmpty()) {
                    continue;
                }
                // getJSONArray throws when the value is not an array, which rolls back the whole
                // merge.
                JSONArray rows = tables.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    Iterator<String> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Keys that are not local columns are dropped, so a backup carrying extra
                        // columns still merges.
                        if (!columns.contains(key)) {
                            continue;
                        }
                        Object value = row.get(key);
                        // JSON null becomes SQL NULL. Integer or Long values are stored as long,
                        // and other numbers such as 12.5 are stored as double. Anything else,
                        // including booleans and nested objects, is stored as its string form.
                        if (value == JSONObject.NULL) {
                            values.putNull(key);
                        } else if (value instanceof Integer || value instanceof Long) {
                            values.put(key, ((Number) value).longValue());
                        } else if (value instanceof Number) {
                            values.put(key, ((Number) value).doubleValue());
                        } else {
                            values.put(key, value.toString());
                        }
                    }
                    // A row that shares no column with the local table writes nothing and is not
                    // counted. Otherwise CONFLICT_REPLACE removes a row clashing on a primary or
                    // unique key before inserting, so count is rows written, not rows new.
                    if (values.size() > 0) {
                        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        count++;
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private static Set<String> tableColumns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        if (!table.matches("[A-Za-z0-9_]+")) {
            return columns;
        }
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
