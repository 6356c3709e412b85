/*
 * Holds one member transaction row read back from the database. fromCursor is the only way to
 * create an instance: it copies each column by name into a field whose @Json name repeats that
 * column name. setBaseInfo then stamps shop and platform onto the row. Missing or NULL columns
 * become 0, 0.0 or null through three small readers, so a cursor that lacks some columns still
 * yields an entity.
 */
package com.ixsalia.db.entity;

import android.database.Cursor;

import com.squareup.moshi.Json;

/**
 * 会员交易流水（t_bpartner_chargedoc）的一行：消费、积分抵扣、首次消费赠送等
 */
public class TBpartnerChargeDocTableEntity {
    @Json(name = "_id")
    private long id;
    @Json(name = "nShopID")
    private long shopId;
    @Json(name = "nUserID")
    private long userId;
    @Json(name = "nBPartnerID")
    private long vipId;
    @Json(name = "sBPartnerNumber")
    private String vipNumber;
    @Json(name = "sBPartnerMobile")
    private String vipMobile;
    @Json(name = "sBPartnerName")
    private String vipName;
    /** 370005 消费，370008 积分抵扣，370016 首次消费赠送 */
    @Json(name = "nChargeType")
    private long chargeType;
    @Json(name = "fOldAmount")
    private double oldAmount;
    @Json(name = "fChargeAmount")
    private double chargeAmount;
    @Json(name = "fNewAmount")
    private double newAmount;
    @Json(name = "fReceived")
    private double received;
    @Json(name = "nDateTime")
    private long dateTime;
    /** 订单号 */
    @Json(name = "sText")
    private String text;
    @Json(name = "nWarehouseID")
    private long warehouseId;
    @Json(name = "nUpdateFlag")
    private long updateFlag;
    @Json(name = "nIsUpdated")
    private long isUpdated;
    @Json(name = "nOperationTime")
    private long operationTime;
    @Json(name = "sPlatform")
    private String platform;
    @Json(name = "sSpareField5")
    private String sourceType;
    /** 积分变动 */
    @Json(name = "nSpareField1")
    private long points;
    /** 支付方式 */
    @Json(name = "nSpareField2")
    private long payType;
    /** 支付通道 */
    @Json(name = "nSpareField3")
    private long payChannel;
    /** 交易前的可用赠送金额 */
    @Json(name = "fSpareField2")
    private double giftAmountBefore;
    /** 交易后的积分 */
    @Json(name = "fSpareField3")
    private double pointAfter;
    /** 交易后的可用赠送金额 */
    @Json(name = "fSpareField4")
    private double giftAmountAfter;
    /** 赠送金额的变动 */
    @Json(name = "fSpareField5")
    private double giftAmountChange;

    /**
     * Private, so instances come only from fromCursor. Fields stay non-final because fromCursor
     * assigns them after construction.
     */
    private TBpartnerChargeDocTableEntity() {
    }

    /**
     * 由刚写入的行读出
     */
    public static TBpartnerChargeDocTableEntity fromCursor(Cursor cursor) {
        // Each assignment looks its column up by name, so the order of columns in the cursor does
        // not matter.
        TBpartnerChargeDocTableEntity entity = new TBpartnerChargeDocTableEntity();
        entity.id = getLong(cursor, "_id");
        entity.shopId = getLong(cursor, "nShopID");
        entity.userId = getLong(cursor, "nUserID");
        entity.vipId = getLong(cursor, "nBPartnerID");
        entity.vipNumber = getString(cursor, "sBPartnerNumber");
        entity.vipMobile = getString(cursor, "sBPartnerMobile");
        entity.vipName = getString(cursor, "sBPartnerName");
        entity.chargeType = getLong(cursor, "nChargeType");
        entity.oldAmount = getDouble(cursor, "fOldAmount");
        entity.chargeAmount = getDouble(cursor, "fChargeAmount");
        entity.newAmount = getDouble(cursor, "fNewAmount");
        entity.received = getDouble(cursor, "fReceived");
        entity.dateTime = getLong(cursor, "nDateTime");
        entity.text = getString(cursor, "sText");
        entity.warehouseId = getLong(cursor, "nWarehouseID");
        entity.updateFlag = getLong(cursor, "nUpdateFlag");
        entity.isUpdated = getLong(cursor, "nIsUpdated");
        entity.operationTime = getLong(cursor, "nOperationTime");
        entity.platform = getString(cursor, "sPlatform");
        // Spare columns carry the values described on their fields: text in sSpareField5, integers
        // in nSpareField1 to 3, and amounts in fSpareField2 to 5.
        entity.sourceType = getString(cursor, "sSpareField5");
        entity.points = getLong(cursor, "nSpareField1");
        entity.payType = getLong(cursor, "nSpareField2");
        entity.payChannel = getLong(cursor, "nSpareField3");
        entity.giftAmountBefore = getDouble(cursor, "fSpareField2");
        entity.pointAfter = getDouble(cursor, "fSpareField3");
        entity.giftAmountAfter = getDouble(cursor, "fSpareField4");
        entity.giftAmountChange = getDouble(cursor, "fSpareField5");
        return entity;
    }

    /**
     * 店铺和平台信息；行里已有操作员时不改
     */
    public void setBaseInfo(long shopId, long userId, String platform) {
        this.shopId = shopId;
        // Only a missing or non-positive operator is replaced: a row holding userId 0 takes the
        // argument, while a row holding 12 keeps 12. Shop and platform are always overwritten.
        if (this.userId <= 0) {
            this.userId = userId;
        }
        this.platform = platform;
    }

    /**
     * getColumnIndex returns -1 when the cursor lacks the column. That case and a NULL value both
     * give 0, so callers cannot tell them from a stored zero.
     */
    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }

    /**
     * Same rule as getLong: an absent or NULL column gives 0.0.
     */
    private static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0.0 : cursor.getDouble(index);
    }

    /**
     * An absent or NULL column gives null here, unlike the numeric readers, so string fields must
     * be null-checked.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
