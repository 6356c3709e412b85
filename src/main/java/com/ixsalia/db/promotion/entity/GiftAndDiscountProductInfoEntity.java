package com.ixsalia.db.promotion.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * 商品促销中一个商品的优惠规则：打折、特价或买赠
 */
public class GiftAndDiscountProductInfoEntity implements Serializable, Cloneable {
    @Json(name = "productID")
    private long productID;
    /** 0 打折，1 特价，3 买商品赠商品 */
    @Json(name = "promotionType")
    private int promotionType;
    /** 折扣（百分比） */
    @Json(name = "promotionDiscount")
    private double promotionDiscount = 100;
    /** 特价 */
    @Json(name = "promotionDiscountPrice")
    private double promotionDiscountPrice;
    /** 赠品的总数量 */
    @Json(name = "giftTotalNum")
    private double giftTotalNum;

    public GiftAndDiscountProductInfoEntity(long productID, int promotionType, double promotionDiscount,
                                            double promotionDiscountPrice, double giftTotalNum) {
        this.productID = productID;
        this.promotionType = promotionType;
        this.promotionDiscount = promotionDiscount;
        this.promotionDiscountPrice = promotionDiscountPrice;
        this.giftTotalNum = giftTotalNum;
    }

    public double getPromotionDiscount() {
        return promotionDiscount;
    }

    public double getPromotionDiscountPrice() {
        return promotionDiscountPrice;
    }

    public double getGiftTotalNum() {
        return giftTotalNum;
    }

    public boolean isDiscountPriceProduct() {
        return promotionType == PosActivityProductPromotionEntity.TYPE_DISCOUNT_PRICE;
    }

    public boolean isBuyGiftProduct() {
        return promotionType == PosActivityProductPromotionEntity.TYPE_BUY_PRODUCT_GIFT;
    }

    @Override
    public GiftAndDiscountProductInfoEntity clone() throws CloneNotSupportedException {
        return (GiftAndDiscountProductInfoEntity) super.clone();
    }
}
