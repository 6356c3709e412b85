/*
 * Converts the original-bill link of a return order to and from JSON text holding one billNumber
 * key, so a round trip keeps the number.
 */
package com.ixsalia.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退货单对应的原单信息，保存在订单头 sSpareField1，格式为 {"billNumber":"原单流水号"}
 */
public class ReturnedInfoEntity {
    /** 原单的流水号 */
    public String billNumber;

    public ReturnedInfoEntity(String billNumber) {
        this.billNumber = billNumber;
    }

    public static String toJson(ReturnedInfoEntity entity) {
        JSONObject json = new JSONObject();
        try {
            // A null number is written as an empty string, so fromJson on this output gives an
            // empty string, not null.
            json.put("billNumber", entity.billNumber == null ? "" : entity.billNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 文本无法解析时返回 null
     */
    public static ReturnedInfoEntity fromJson(String json) {
        try {
            return new ReturnedInfoEntity(new JSONObject(json).optString("billNumber", ""));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
