/*
 * Builds the JSON body of a live sync request. Builder collects table rows from SqlModel.Row or
 * SqlModel.Record objects and wraps each in a record carrying table name, id, operation and three
 * need flags set to true. build serialises the records together with the shop and account fields.
 * Records accumulate across addRecords calls and build does not clear them, so a second build
 * includes everything added so far.
 */
package com.ixsalia.db.sync;

import com.ixsalia.db.model.SqlModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 实时同步的请求：若干表记录（每条带操作类型）和店铺、账号信息，由 {@link Builder#build()} 生成提交的 JSON。
 * 每条记录的格式与 DbTableInfoEntity 相同：{"tableName", "id", "operateType", "needSync", "needUpload",
 * "needBackup", "data"}。
 */
public final class OnlineSyncRequest {
    /** 操作类型：新增 */
    public static final int OPERATE_INSERT = 1;
    /** 操作类型：修改 */
    public static final int OPERATE_UPDATE = 2;
    /** 操作类型：删除 */
    public static final int OPERATE_DELETE = 3;

    private OnlineSyncRequest() {
    }

    public static class Builder {
        /**
         * Records keep insertion order, and records with the same id are not merged.
         */
        private final List<JSONObject> records = new ArrayList<>();
        /**
         * Zero until setShopId is called.
         */
        private long shopId;
        /**
         * The string fields start empty and the setters turn null into empty, so each of these
         * keys is present in build's output.
         */
        private String userId = "";
        private String companyId = "";
        private String token = "";
        private String deviceId = "";
        private String userName = "";
        private String password = "";

        /**
         * 加入表记录
         *
         * @param rows        {@link SqlModel.Row} 或 {@link SqlModel.Record}
         * @param operateType {@link #OPERATE_INSERT}、{@link #OPERATE_UPDATE}、{@link #OPERATE_DELETE}
         */
        public Builder addRecords(Collection<?> rows, int operateType) {
            // A null collection adds nothing; a null element matches neither type and throws.
            if (rows == null) {
                return this;
            }
            for (Object row : rows) {
                String tableName;
                JSONObject data;
                if (row instanceof SqlModel.Row) {
                    tableName = ((SqlModel.Row) row).getTableName();
                    data = ((SqlModel.Row) row).toJson();
                } else if (row instanceof SqlModel.Record) {
                    tableName = ((SqlModel.Record) row).getTableName();
                    data = ((SqlModel.Record) row).toJson();
                } else {
                    // An unsupported element throws midway, and records from earlier elements of
                    // the same collection stay in the list.
                    throw new IllegalArgumentException("not a table row: " + row);
                }
                records.add(toRecord(tableName, data, operateType));
            }
            return this;
        }

        /**
         * 同 {@link #addRecords(Collection, int)}
         */
        public Builder addRows(Collection<?> rows, int operateType) {
            return addRecords(rows, operateType);
        }

        private static JSONObject toRecord(String tableName, JSONObject data, int operateType) {
            JSONObject record = new JSONObject();
            try {
                record.put("tableName", tableName);
                // opt returns null when data has no _id, and putting null would drop the key, so
                // JSONObject.NULL is written to keep 'id' present.
                record.put("id", data.opt("_id") == null ? JSONObject.NULL : data.opt("_id"));
                record.put("operateType", operateType);
                record.put("needSync", true);
                record.put("needUpload", true);
                record.put("needBackup", true);
                record.put("data", data);
            } catch (JSONException e) {
                // The checked exception is rethrown unchecked, so the builder chain needs no try
                // block.
                throw new IllegalStateException(e);
            }
            return record;
        }

        /**
         * 已加入的记录
         */
        public List<JSONObject> getRecords() {
            // Read-only view that still reflects records added later.
            return Collections.unmodifiableList(records);
        }

        public Builder setShopId(long shopId) {
            this.shopId = shopId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId == null ? "" : userId;
            return this;
        }

        public Builder setCompanyId(String companyId) {
            this.companyId = companyId == null ? "" : companyId;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token == null ? "" : token;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName == null ? "" : userName;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password == null ? "" : password;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId == null ? "" : deviceId;
            return this;
        }

        /**
         * 提交的 JSON：{"shop_id", "user_id", "company_id", "token", "device_id", "username", "password", "records": [...]}
         */
        public String build() {
            JSONObject json = new JSONObject();
            try {
                json.put("shop_id", shopId);
                json.put("user_id", userId);
                json.put("company_id", companyId);
                json.put("token", token);
                json.put("device_id", deviceId);
                json.put("username", userName);
                json.put("password", password);
                // The array wraps the records in insertion order.
                json.put("records", new JSONArray(records));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json.toString();
        }
    }
}
