/*
 * Holds one extension row for a product document line, with its fields mapped to columns by Moshi
 * through the @Json names. The constructor uses recordId as both the row id and the product
 * document id. It stamps dateTime and operationTime with one current time. orderNo is the only
 * field that can be set afterwards; updateFlag and isUpdated stay 0.
 */
package com.ixsalia.db.entity;

import com.squareup.moshi.Json;

/**
 * 商品流水扩展（t_productdoc_ext1）：与同 id 的商品流水行对应，记录原价、折扣、税等明细
 */
public class ProductDocExtEntity {
    @Json(name = "_id")
    private long recordId;
    @Json(name = "nProductDocID")
    private long productDocId;
    @Json(name = "nShopID")
    private long shopId;
    @Json(name = "nUserID")
    private long userId;
    /** 1 商品明细，2 费用的税 */
    @Json(name = "nExtendType")
    private long extendType;
    @Json(name = "nDateTime")
    private long dateTime;
    /** 商品明细 JSON：fOrigPrice、fAttributeAmount、productDiscount、changePriceAmount、fActualAmount */
    @Json(name = "sText")
    private String text;
    /** 税的明细 JSON 数组：[{"taxID","taxName","taxValue","amountOfTax"}] */
    @Json(name = "sSpareField1")
    private String taxInfo;
    @Json(name = "sSpareField2")
    private String billNumber;
    /** 订单号 */
    @Json(name = "sSpareField6")
    private String orderNo;
    @Json(name = "nUpdateFlag")
    private long updateFlag;
    @Json(name = "nIsUpdated")
    private long isUpdated;
    @Json(name = "nOperationTime")
    private long operationTime;
    @Json(name = "sPlatform")
    private String platform;

    public ProductDocExtEntity(long recordId, long extendType, long shopId, long userId, String platform,
                               String text, String taxInfo, String billNumber) {
        this.recordId = recordId;
        // The extension row shares its id with the product document line it extends, so the two
        // are joined by the same number.
        this.productDocId = recordId;
        this.extendType = extendType;
        this.shopId = shopId;
        this.userId = userId;
        this.platform = platform;
        this.text = text;
        this.taxInfo = taxInfo;
        this.billNumber = billNumber;
        // The clock is read once and the value is copied, so both time fields always hold the same
        // millisecond value.
        this.dateTime = System.currentTimeMillis();
        this.operationTime = this.dateTime;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
