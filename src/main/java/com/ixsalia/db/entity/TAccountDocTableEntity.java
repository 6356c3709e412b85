/*
 * Builds one payment row in a fixed state. The constructor derives transaction type and money
 * direction from isSale, zeroes the deletion and sync flags, and stamps the operation time. Fields
 * are final with no getters, so every value is fixed at construction under a @Json name that
 * matches a table column.
 */
package com.ixsalia.db.entity;

import com.squareup.moshi.Json;

/**
 * 收款流水（t_accountdoc）：一笔结算中一种支付方式一行，sText 为订单号
 */
public class TAccountDocTableEntity {
    @Json(name = "_id")
    private final long id;
    @Json(name = "nShopID")
    private final long shopId;
    @Json(name = "nUserID")
    private final long userId;
    @Json(name = "sText")
    private final String orderNo;
    /** 支付方式 */
    @Json(name = "nAccountID")
    private final long accountId;
    @Json(name = "sAccountName")
    private final String accountName;
    @Json(name = "fAccountAmount")
    private final double accountAmount;
    /** 800001 收款，800002 退款（见 AccountDocModel） */
    @Json(name = "nAccountTransacType")
    private final long transacType;
    /** 1 收入，-1 支出 */
    @Json(name = "nMoneyDirection")
    private final long moneyDirection;
    @Json(name = "nDeletionFlag")
    private final long deletionFlag;
    @Json(name = "nBPartnerID")
    private final long vipId;
    @Json(name = "nDateTime")
    private final long dateTime;
    @Json(name = "nUpdateFlag")
    private final long updateFlag;
    @Json(name = "nIsUpdated")
    private final long isUpdated;
    @Json(name = "nOperationTime")
    private final long operationTime;
    @Json(name = "sPlatform")
    private final String platform;
    /** 支付通道 */
    @Json(name = "nSpareField1")
    private final long payChannel;
    /** 流水号 */
    @Json(name = "sSpareField1")
    private final String billNumber;

    /**
     * vipId, billNumber and the other caller values are stored as given; zero or null is not
     * replaced.
     */
    public TAccountDocTableEntity(long id, long shopId, long userId, String orderNo, long accountId, String accountName,
                                  double accountAmount, boolean isSale, long vipId, long dateTime, String platform,
                                  long payChannel, String billNumber) {
        this.id = id;
        this.shopId = shopId;
        this.userId = userId;
        this.orderNo = orderNo;
        this.accountId = accountId;
        this.accountName = accountName;
        this.accountAmount = accountAmount;
        // isSale picks both codes together, so type and direction always agree; for example false
        // gives 800002 and -1.
        this.transacType = isSale ? 800001L : 800002L;
        this.moneyDirection = isSale ? 1L : -1L;
        // New rows start not deleted, with both sync flags at 0.
        this.deletionFlag = 0;
        this.vipId = vipId;
        this.dateTime = dateTime;
        this.updateFlag = 0;
        this.isUpdated = 0;
        // Operation time is the moment of construction, separate from dateTime, which the caller
        // supplies.
        this.operationTime = System.currentTimeMillis();
        this.platform = platform;
        this.payChannel = payChannel;
        this.billNumber = billNumber;
    }
}
