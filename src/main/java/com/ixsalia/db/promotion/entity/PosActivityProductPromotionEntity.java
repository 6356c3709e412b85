package com.ixsalia.db.promotion.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物车中商品参加的商品促销（打折、特价、买赠、满额赠）
 */
public class PosActivityProductPromotionEntity implements Serializable, Cloneable {
    /** 打折 */
    public static final int TYPE_DISCOUNT = 0;
    /** 特价 */
    public static final int TYPE_DISCOUNT_PRICE = 1;
    /** 买商品赠商品 */
    public static final int TYPE_BUY_PRODUCT_GIFT = 3;
    /** 订单满额赠商品 */
    public static final int TYPE_BUY_ORDER_GIFT = 4;

    @Json(name = "promotionID")
    private long promotionID;
    @Json(name = "promotionType")
    private int promotionType;
    /** true 表示这一行是送出的赠品 */
    @Json(name = "gift")
    private boolean gift;
    /** 商品可用的优惠规则 */
    @Json(name = "discountProductInfos")
    private List<GiftAndDiscountProductInfoEntity> giftAndDiscountProductInfoEntityArrayList = new ArrayList<>();
    /** 选用的优惠规则在列表中的位置 */
    @Json(name = "discountProductInfoPosition")
    private int discountProductInfoPosition;

    public PosActivityProductPromotionEntity(long promotionID, int promotionType, boolean gift,
                                             List<GiftAndDiscountProductInfoEntity> infos) {
        this.promotionID = promotionID;
        this.promotionType = promotionType;
        this.gift = gift;
        if (infos != null) {
            this.giftAndDiscountProductInfoEntityArrayList = new ArrayList<>(infos);
        }
    }

    public long getPromotionID() {
        return promotionID;
    }

    public ArrayList<GiftAndDiscountProductInfoEntity> getGiftAndDiscountProductInfoEntityArrayList() {
        if (giftAndDiscountProductInfoEntityArrayList == null) {
            giftAndDiscountProductInfoEntityArrayList = new ArrayList<>();
        } else if (!(giftAndDiscountProductInfoEntityArrayList instanceof ArrayList)) {
            giftAndDiscountProductInfoEntityArrayList = new ArrayList<>(giftAndDiscountProductInfoEntityArrayList);
        }
        return (ArrayList<GiftAndDiscountProductInfoEntity>) giftAndDiscountProductInfoEntityArrayList;
    }

    public int getDiscountProductInfoPosition() {
        return discountProductInfoPosition;
    }

    /**
     * 选用的优惠规则；没有规则时为 null
     */
    public GiftAndDiscountProductInfoEntity getProductDiscountEntity() {
        List<GiftAndDiscountProductInfoEntity> infos = giftAndDiscountProductInfoEntityArrayList;
        if (infos == null || discountProductInfoPosition < 0 || discountProductInfoPosition >= infos.size()) {
            return null;
        }
        return infos.get(discountProductInfoPosition);
    }

    public boolean isDiscountProduct() {
        return !gift && promotionType == TYPE_DISCOUNT;
    }

    public boolean isDiscountPriceProduct() {
        return !gift && promotionType == TYPE_DISCOUNT_PRICE;
    }

    public boolean isDiscountOrDiscountPriceProduct() {
        return isDiscountProduct() || isDiscountPriceProduct();
    }

    /**
     * 买赠活动中购买的商品（不是赠品）
     */
    public boolean isBuyGiftProduct() {
        return !gift && promotionType == TYPE_BUY_PRODUCT_GIFT;
    }

    /**
     * 买商品赠送的赠品
     */
    public boolean isFormBuyProductGift() {
        return gift && promotionType == TYPE_BUY_PRODUCT_GIFT;
    }

    /**
     * 订单满额赠送的赠品
     */
    public boolean isFormBuyOrderGift() {
        return gift && promotionType == TYPE_BUY_ORDER_GIFT;
    }

    public boolean isGiftProduct() {
        return isFormBuyProductGift();
    }

    public boolean isOrderGiftProduct() {
        return isFormBuyOrderGift();
    }

    /**
     * 是否选用了一条商品优惠规则
     */
    public boolean isProductPromotion() {
        return getProductDiscountEntity() != null;
    }

    @Override
    public PosActivityProductPromotionEntity clone() throws CloneNotSupportedException {
        PosActivityProductPromotionEntity clone = (PosActivityProductPromotionEntity) super.clone();
        ArrayList<GiftAndDiscountProductInfoEntity> infos = new ArrayList<>();
        for (GiftAndDiscountProductInfoEntity info : getGiftAndDiscountProductInfoEntityArrayList()) {
            infos.add(info == null ? null : info.clone());
        }
        clone.giftAndDiscountProductInfoEntityArrayList = infos;
        return clone;
    }
}
