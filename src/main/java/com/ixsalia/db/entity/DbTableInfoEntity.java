/*
 * One record queued for sync: its table, key, operation type, three flags and column values.
 * toJson turns it into one item of the array that DbInfoEntity.buildData builds. toJson is
 * package-private, so only classes in this package produce that form.
 */
package com.ixsalia.db.entity;

import org.json.JSONObject;

/**
 * 需要同步的一条表记录
 */
public class DbTableInfoEntity {
    /** 记录的主键 _id */
    private final long id;
    private final String tableName;
    /** 记录的各列，键为列名 */
    private final JSONObject data;
    /** 操作类型：1 新增，2 修改，3 删除 */
    private final int operateType;
    /**
     * Each flag is copied under its own name into the JSON item; this class gives the flags no
     * further meaning.
     */
    private final boolean needSync;
    private final boolean needUpload;
    private final boolean needBackup;

    public DbTableInfoEntity(long id, String tableName, JSONObject data, int operateType,
                             boolean needSync, boolean needUpload, boolean needBackup) {
        this.id = id;
        this.tableName = tableName;
        this.data = data;
        this.operateType = operateType;
        this.needSync = needSync;
        this.needUpload = needUpload;
        this.needBackup = needBackup;
    }

    /**
     * Returns the stored object itself, so changes to it appear in later toJson output.
     */
    public JSONObject getData() {
        return data;
    }

    /**
     * 同步数据中的一项：{"tableName", "id", "operateType", "needSync", "needUpload", "needBackup", "data"}
     *
     * @param withData 为 false 时不带记录内容，只标明是哪条记录
     */
    JSONObject toJson(boolean withData) throws org.json.JSONException {
        JSONObject json = new JSONObject();
        json.put("tableName", tableName);
        json.put("id", id);
        json.put("operateType", operateType);
        json.put("needSync", needSync);
        json.put("needUpload", needUpload);
        json.put("needBackup", needBackup);
        // Without data, the item still identifies the record by table and id.
        if (withData) {
            // If data is null, JSONObject.put leaves no "data" key, and DbInfoEntity.getOrderNo
            // then skips the record.
            json.put("data", data);
        }
        return json;
    }
}
