/*
 * One mutable row of the product ledger, filled through setters and copied with copyTemplate so
 * shared values are set once and then varied per line. Only a few fields have getters. Some
 * setters touch more than their own field: setShopId also sets the warehouse, and setSpareText and
 * setOriginalPrice write the same column, so the later call wins.
 */
package com.ixsalia.db.entity;

import com.squareup.moshi.Json;

/**
 * 商品流水（t_productdoc）的一行：商品、属性、原料、税、服务费及其他费用。
 * JSON 的键即表的列名，同步和写库用同一套数据。
 */
public class TProductDocEntity implements Cloneable {
    @Json(name = "_id")
    private long recordId;
    @Json(name = "nShopID")
    private long shopId;
    @Json(name = "nUserID")
    private long userId;
    @Json(name = "sOrderNo")
    private String orderNo;
    /** 交易类型：100001 销售，100015 退货，100044 属性，100045 其他费用，100047 促销赠品，100060 税，100066 退菜，100068 服务费 */
    @Json(name = "nProductTransacType")
    private long docType;
    @Json(name = "nProductID")
    private long productId;
    @Json(name = "sProductName")
    private String productName;
    @Json(name = "nProductQty")
    private double quantity;
    @Json(name = "fPrice")
    private double price;
    @Json(name = "fAmount")
    private double amount;
    /** 实收金额 */
    @Json(name = "fReceived")
    private double actualAmount;
    /**
     * Starts at 100 rather than 0, so a row whose discount is never set carries 100.
     */
    @Json(name = "fDiscount")
    private double discount = 100;
    /** 成本金额 */
    @Json(name = "fStockAmount")
    private double stockAmount;
    @Json(name = "nDateTime")
    private long dateTime;
    @Json(name = "nDeletionFlag")
    private long deletionFlag;
    /** 库存方向：300001 入库，300002 出库 */
    @Json(name = "nStcokDirection")
    private long stockFlag;
    /** 变化前的库存（库存变化记录读它）；不是本店商品的行为空 */
    @Json(name = "nStockQty")
    private Double stockQty;
    @Json(name = "sItemNo")
    private String itemNo;
    @Json(name = "nWarehouseID")
    private long warehouseId;
    @Json(name = "nBPartnerID")
    private long vipId;
    /** 附加信息，如券的信息 */
    @Json(name = "sText")
    private String text;
    /**
     * updateFlag, isUpdated and deletionFlag have no setter; they stay 0 unless filled when the
     * object is deserialized.
     */
    @Json(name = "nUpdateFlag")
    private long updateFlag;
    @Json(name = "nIsUpdated")
    private long isUpdated;
    /**
     * Only the caller sets operationTime; unlike the account row, nothing here stamps the current
     * time.
     */
    @Json(name = "nOperationTime")
    private long operationTime;
    @Json(name = "sPlatform")
    private String platform;
    /** 流水号 */
    @Json(name = "sSpareField1")
    private String billNumber;
    /** 导购的用户 id */
    @Json(name = "sSpareField5")
    private String guiderId;
    /** 商品行为原价；税行为价外税额 */
    @Json(name = "fSpareField1")
    private double originalPrice;
    /** 成本单价 */
    @Json(name = "fSpareField2")
    private double stockPrice;
    /** 整单优惠，只记在第一个商品行 */
    @Json(name = "fSpareField3")
    private double orderDiscount;
    /** 税行的计税商品金额 */
    @Json(name = "fSpareField4")
    private double amountOfProductList;
    @Json(name = "fSpareField6")
    private double preferentialAmount;
    @Json(name = "nSpareField1")
    private long orderSource;
    @Json(name = "nSpareField4")
    private long category;
    /** 行的类别，如扣减原料 100051 */
    @Json(name = "nSpareField5")
    private long itemType;
    /** 是否改过价：1 是 */
    @Json(name = "nSpareField6")
    private long priceChanged;
    /** 其他费用行：1 为附加费用（配送费、餐具费、折扣、抹零、券），0 为服务费 */
    @Json(name = "nSpareField7")
    private long extraFlag;
    /** 单据状态：400001 正常 */
    @Json(name = "nSpareField8")
    private long docStatus;

    /**
     * Field initializers, such as the discount of 100, run through this constructor for every new
     * instance.
     */
    public TProductDocEntity() {
    }

    /**
     * 以本行为模板复制一行
     */
    public TProductDocEntity copyTemplate() {
        // Object.clone gives a field-by-field copy. Every field is a primitive, String or Double,
        // so the copy can be changed without touching the template.
        try {
            return (TProductDocEntity) clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable. It is wrapped so that
            // callers need not catch a checked exception.
            throw new IllegalStateException(e);
        }
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setShopId(long shopId) {
        // There is no separate warehouse setter, so once this runs the row's warehouse always
        // equals its shop.
        this.shopId = shopId;
        this.warehouseId = shopId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public long getDocType() {
        return docType;
    }

    /**
     * The type decides how other columns are read, as the field comments say; for example, it
     * decides whether fSpareField1 holds an original price or an added tax.
     */
    public void setDocType(long docType) {
        this.docType = docType;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        // Fractional quantities are stored as given, with no sign or range check.
        this.quantity = quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setAmount(double amount) {
        // Amount and actual amount are set independently; nothing here derives either from price
        // times quantity.
        this.amount = amount;
    }

    public void setActualAmount(double actualAmount) {
        this.actualAmount = actualAmount;
    }

    public void setDiscount(double discount) {
        // Discount is stored as given; setting it does not recompute amount or actualAmount.
        this.discount = discount;
    }

    public void setStockAmount(double stockAmount) {
        this.stockAmount = stockAmount;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public long getStockFlag() {
        return stockFlag;
    }

    public void setStockFlag(long stockFlag) {
        this.stockFlag = stockFlag;
    }

    /**
     * Takes a boxed Double so that null can be passed for rows that hold no stock level.
     */
    public void setStockQty(Double stockQty) {
        this.stockQty = stockQty;
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public void setVipId(long vipId) {
        this.vipId = vipId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setOperationTime(long operationTime) {
        this.operationTime = operationTime;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void setGuiderId(String guiderId) {
        this.guiderId = guiderId;
    }

    /**
     * Writes the same field as setSpareText; whichever is called last is what the row keeps.
     */
    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    /**
     * 税行的价外税额，与商品行的原价同列
     */
    public void setSpareText(double addedTax) {
        this.originalPrice = addedTax;
    }

    public void setStockPrice(double stockPrice) {
        this.stockPrice = stockPrice;
    }

    public void setOrderDiscount(double orderDiscount) {
        this.orderDiscount = orderDiscount;
    }

    public void setAmountOfProductList(double amountOfProductList) {
        this.amountOfProductList = amountOfProductList;
    }

    public void setPreferentialAmount(double preferentialAmount) {
        this.preferentialAmount = preferentialAmount;
    }

    public void setOrderSource(long orderSource) {
        this.orderSource = orderSource;
    }

    /**
     * Takes an int, which widens into the long field.
     */
    public void setCategory(int category) {
        this.category = category;
    }

    public long getItemType() {
        return itemType;
    }

    public void setItemType(long itemType) {
        this.itemType = itemType;
    }

    public void setPriceChanged(long priceChanged) {
        this.priceChanged = priceChanged;
    }

    public void setExtraFlag(long extraFlag) {
        this.extraFlag = extraFlag;
    }

    public void setDocStatus(long docStatus) {
        this.docStatus = docStatus;
    }
}
