/*
 * Holds one order header row, with its fields mapped by Moshi through the @Json names. It is built
 * empty and then filled field by field through setters. setBaseInfo fills shop, user and platform
 * in one call. setCreateTime is the only way the row gets a non-zero id. docType, warehouseId,
 * deletionFlag, updateFlag and isUpdated have no setters, so objects built here keep them at 0.
 */
package com.ixsalia.db.entity;

import com.squareup.moshi.Json;

/**
 * 订单头（t_productdoc_header）：订单金额、会员、流水号、备注、促销信息
 */
public class ProductDocHeaderEntity {
    @Json(name = "_id")
    private long id;
    @Json(name = "nShopID")
    private long shopId;
    @Json(name = "nUserID")
    private long userId;
    @Json(name = "sOrderNo")
    private String orderNo;
    /** 下单时间 */
    @Json(name = "nDateTime")
    private long orderTime;
    @Json(name = "nProductTransacType")
    private long docType;
    @Json(name = "nWarehouseID")
    private long warehouseId;
    @Json(name = "nBPartnerID")
    private long vipId;
    @Json(name = "sBPartnerName")
    private String vipName;
    @Json(name = "sBPartnerMobile")
    private String vipPhone;
    /** 应收 */
    @Json(name = "fAmount")
    private double sumAmount;
    /** 实收 */
    @Json(name = "fReceived")
    private double receivedAmount;
    /** 实收减去服务费、配送费等商品以外的费用 */
    @Json(name = "fTotalAmount")
    private double netAmount;
    @Json(name = "fRoundingAmount")
    private double roundingAmount;
    /** 订单来源 */
    @Json(name = "nOrderType")
    private String orderSource;
    /** 流水号 */
    @Json(name = "sFlowNo")
    private String billNumber;
    @Json(name = "nDeletionFlag")
    private long deletionFlag;
    /** 备注 JSON：{"orderRemark": ...} */
    @Json(name = "sText")
    private String remark;
    /** 退货单对应的原单，见 com.ixsalia.entity.ReturnedInfoEntity */
    @Json(name = "sSpareField1")
    private String returnedInfo;
    /** 订单的促销信息，见 com.ixsalia.entity.OrderPromotionInfoEntity */
    @Json(name = "sSpareField2")
    private String promotionInfo;
    @Json(name = "nSpareField1")
    private long spareId1;
    @Json(name = "nSpareField2")
    private long spareId2;
    @Json(name = "nUpdateFlag")
    private long updateFlag;
    @Json(name = "nIsUpdated")
    private long isUpdated;
    /** 单据生成时间 */
    @Json(name = "nOperationTime")
    private long createTime;
    @Json(name = "sPlatform")
    private String platform;

    /**
     * Every field starts at its default, 0 or null, until a setter runs. An unset header has id 0.
     */
    public ProductDocHeaderEntity() {
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        // The row id always equals the creation time after this call, e.g. createTime 1234 gives
        // id 1234. No other method here changes id.
        this.id = createTime;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setOrderTime(long orderTime) {
        this.orderTime = orderTime;
    }

    public void setSpareId1(long spareId1) {
        this.spareId1 = spareId1;
    }

    public void setSpareId2(long spareId2) {
        this.spareId2 = spareId2;
    }

    public void setVipId(long vipId) {
        this.vipId = vipId;
    }

    public void setVipName(String vipName) {
        this.vipName = vipName;
    }

    public void setVipPhone(String vipPhone) {
        this.vipPhone = vipPhone;
    }

    public void setSumAmount(double sumAmount) {
        this.sumAmount = sumAmount;
    }

    public void setReceivedAmount(double receivedAmount) {
        this.receivedAmount = receivedAmount;
    }

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }

    public void setRoundingAmount(double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public void setOrderSource(String orderSource) {
        this.orderSource = orderSource;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void setPromotionInfo(String promotionInfo) {
        this.promotionInfo = promotionInfo;
    }

    public void setRemark(String remark) {
        // Expects the whole remark JSON text, such as {"orderRemark": ...}; the text is stored as
        // given, not wrapped.
        this.remark = remark;
    }

    public void setReturnedInfo(String returnedInfo) {
        this.returnedInfo = returnedInfo;
    }

    /**
     * 店铺、用户和平台信息
     */
    public void setBaseInfo(long shopId, long userId, String platform) {
        // Sets only these three fields. Amounts, member data and ids are left as they were.
        this.shopId = shopId;
        this.userId = userId;
        this.platform = platform;
    }
}
