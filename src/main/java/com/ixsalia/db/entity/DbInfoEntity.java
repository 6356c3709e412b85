/*
 * Wraps one sync upload: a JSON string of table records built by buildData from DbTableInfoEntity
 * items, plus type, operation, description and extra info. These fields are fixed at construction;
 * only the two order numbers can change. getOrderNo returns a number set through setOrderNo, or
 * else scans the stored JSON for the first order-related record. That scan needs the data to
 * follow buildData's shape, with "tableName" and "data" keys.
 */
package com.ixsalia.db.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 一次需要同步到云端的数据：若干表记录及其说明
 */
public class DbInfoEntity {
    /** 表记录的 JSON 数组，见 {@link #buildData(List, boolean)} */
    private final String data;
    /** 数据类型：1 单据 */
    private final int dataType;
    /** 操作类型：1 新增 */
    private final int operateType;
    /** 说明，如 "结算订单:xxx" */
    private final String description;
    /** 设备、版本等附加信息 */
    private final String extraInfo;
    /** 订单号；为空时从同步数据中的订单头、商品流水或收款流水读取 */
    private String orderNo;
    /** 同时结算的关联订单号 */
    private String selfConversionOrderNo = "";

    public DbInfoEntity(String data, int dataType, int operateType, String description, String extraInfo) {
        this.data = data;
        this.dataType = dataType;
        this.operateType = operateType;
        this.description = description;
        this.extraInfo = extraInfo;
    }

    /**
     * 把表记录组成同步数据，例如
     * [{"tableName":"T_ACCOUNTDOC","id":1,"operateType":1,"needSync":true,"needUpload":true,"needBackup":true,"data":{...}}]
     *
     * @param onlyKeys 为 true 时只带表名和主键，不带记录内容
     */
    public static String buildData(List<DbTableInfoEntity> tables, boolean onlyKeys) {
        // A null list yields "[]".
        JSONArray array = new JSONArray();
        if (tables != null) {
            for (DbTableInfoEntity table : tables) {
                try {
                    // onlyKeys is inverted into toJson's withData, so true drops each "data"
                    // object. A table whose toJson throws is only logged and left out, so the
                    // array can be shorter than the list.
                    array.put(table.toJson(!onlyKeys));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array.toString();
    }

    public String getData() {
        return data;
    }

    public int getDataType() {
        return dataType;
    }

    public int getOperateType() {
        return operateType;
    }

    public String getDescription() {
        return description;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * 订单号，同步数据中没有订单单据时为空串
     */
    public String getOrderNo() {
        // An explicitly set number wins, even an empty string; only null triggers parsing.
        if (orderNo != null) {
            return orderNo;
        }
        try {
            // Parsed again on every call; nothing is cached.
            JSONArray records = new JSONArray(data);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                JSONObject row = record.optJSONObject("data");
                // Records built with onlyKeys have no "data" object and are skipped, so such data
                // yields "".
                if (row == null) {
                    continue;
                }
                String table = record.optString("tableName");
                // The first matching record decides. Header and goods records give sOrderNo, and
                // an account record gives sText; for example,
                // [{"tableName":"T_ACCOUNTDOC","data":{"sText":"A1"}}] returns "A1". optString
                // gives "" when the column is absent.
                if ("T_PRODUCTDOC_HEADER".equalsIgnoreCase(table) || "T_PRODUCTDOC".equalsIgnoreCase(table)) {
                    return row.optString("sOrderNo");
                }
                if ("T_ACCOUNTDOC".equalsIgnoreCase(table)) {
                    return row.optString("sText");
                }
            }
        } catch (JSONException e) {
            // Data that cannot be parsed is treated as holding no order.
            return "";
        }
        return "";
    }

    public String getSelfConversionOrderNo() {
        return selfConversionOrderNo;
    }

    public void setSelfConversionOrderNo(String selfConversionOrderNo) {
        // null is stored as "", so the getter never returns null.
        this.selfConversionOrderNo = selfConversionOrderNo == null ? "" : selfConversionOrderNo;
    }

    @Override
    public String toString() {
        // Includes the whole data string, which can be long.
        return "DbInfoEntity{dataType=" + dataType
                + ", operateType=" + operateType
                + ", description='" + description + '\''
                + ", extraInfo='" + extraInfo + '\''
                + ", data=" + data
                + '}';
    }
}
