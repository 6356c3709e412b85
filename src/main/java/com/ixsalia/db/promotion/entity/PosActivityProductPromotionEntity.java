/*
 * Records, for one cart line, the product promotion it takes part in: the candidate rules, which
 * one is chosen by index, and flags saying whether the line is a bought item or a gift and what
 * kind of pricing applies. The constructor derives the flags from the promotion type, and
 * setDiscountProductInfoPosition re-derives them from the chosen rule's type. The setters let the
 * cart switch flags off later. Several is* accessors combine a raw flag with productPromotion or
 * gift, so clearing productPromotion hides the discount and special-price flags without changing
 * them. The Builder produces gift lines and sets the order-gift marker.
 */
package com.ixsalia.db.promotion.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物车中商品参加的商品促销（打折、特价、买赠、满额赠）。
 * 商品可用的优惠规则在 {@link #getGiftAndDiscountProductInfoEntityArrayList()} 中，选用的规则由位置给出；
 * 各项标记在创建时按促销类型设定，之后可由购物车改变（例如使用会员价时关闭商品优惠）。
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
    /** 这一行是送出的赠品 */
    @Json(name = "gift")
    private boolean gift;
    /** 赠品来自订单满额赠 */
    @Json(name = "orderGift")
    private boolean orderGift;
    /** 商品使用商品优惠 */
    @Json(name = "productPromotion")
    private boolean productPromotion;
    /**
     * Raw flag; it is read through isDiscountProduct, which also requires productPromotion.
     */
    @Json(name = "discountProduct")
    private boolean discountProduct;
    @Json(name = "discountPriceProduct")
    private boolean discountPriceProduct;
    @Json(name = "buyGiftProduct")
    private boolean buyGiftProduct;
    /** 收银员放弃了这个商品的优惠 */
    @Json(name = "hasIgnorePromotion")
    private boolean hasIgnorePromotion;
    /** 商品可用的优惠规则 */
    @Json(name = "discountProductInfos")
    private List<GiftAndDiscountProductInfoEntity> giftAndDiscountProductInfoEntityArrayList = new ArrayList<>();
    /** 选用的优惠规则在列表中的位置 */
    @Json(name = "discountProductInfoPosition")
    private int discountProductInfoPosition;

    /**
     * The rule list is copied, and every type flag is false on a gift line. productPromotion is
     * true only for a non-gift line with at least one rule, and the position starts at 0, so a
     * non-empty list selects its first rule.
     */
    public PosActivityProductPromotionEntity(long promotionID, int promotionType, boolean gift,
                                             List<GiftAndDiscountProductInfoEntity> infos) {
        this.promotionID = promotionID;
        this.promotionType = promotionType;
        this.gift = gift;
        if (infos != null) {
            this.giftAndDiscountProductInfoEntityArrayList = new ArrayList<>(infos);
        }
        this.productPromotion = !gift && !this.giftAndDiscountProductInfoEntityArrayList.isEmpty();
        // Flags follow the promotion's type here, not the first rule's type;
        // setDiscountProductInfoPosition brings them in line with the chosen rule.
        this.discountProduct = !gift && promotionType == TYPE_DISCOUNT;
        this.discountPriceProduct = !gift && promotionType == TYPE_DISCOUNT_PRICE;
        this.buyGiftProduct = !gift && promotionType == TYPE_BUY_PRODUCT_GIFT;
    }

    public long getPromotionID() {
        return promotionID;
    }

    public void setPromotionID(long promotionID) {
        this.promotionID = promotionID;
    }

    public int getPromotionType() {
        return promotionType;
    }

    /**
     * A null field becomes an empty list, and a List of another class is replaced by an ArrayList
     * copy. Either way the returned list is the field itself, so changes to it change this entity.
     */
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
     * 选用第 position 条优惠规则，并按它的类型设定打折、特价标记
     */
    public void setDiscountProductInfoPosition(int position) {
        // An out-of-range position is stored as given; getProductDiscountEntity then returns null
        // and the flags keep their old values. Example: choosing a rule of type 1 sets the
        // special-price flag and clears the discount and buy-and-get flags.
        this.discountProductInfoPosition = position;
        GiftAndDiscountProductInfoEntity info = getProductDiscountEntity();
        // A gift line keeps all its flags as they are, whichever rule is chosen.
        if (info != null && !gift) {
            productPromotion = true;
            discountProduct = info.getPromotionType() == TYPE_DISCOUNT;
            discountPriceProduct = info.getPromotionType() == TYPE_DISCOUNT_PRICE;
            buyGiftProduct = info.isBuyGiftProduct();
        }
    }

    /**
     * 选用的优惠规则；没有规则时为 null
     */
    public GiftAndDiscountProductInfoEntity getProductDiscountEntity() {
        // Reads the field directly, so a null list gives null here instead of being replaced.
        List<GiftAndDiscountProductInfoEntity> infos = giftAndDiscountProductInfoEntityArrayList;
        if (infos == null || discountProductInfoPosition < 0 || discountProductInfoPosition >= infos.size()) {
            return null;
        }
        return infos.get(discountProductInfoPosition);
    }

    public boolean isDiscountProduct() {
        return productPromotion && discountProduct;
    }

    public void setDiscountProduct(boolean discountProduct) {
        this.discountProduct = discountProduct;
    }

    public boolean isDiscountPriceProduct() {
        return productPromotion && discountPriceProduct;
    }

    public void setDiscountPriceProduct(boolean discountPriceProduct) {
        this.discountPriceProduct = discountPriceProduct;
    }

    public boolean isDiscountOrDiscountPriceProduct() {
        return isDiscountProduct() || isDiscountPriceProduct();
    }

    /**
     * 买赠活动中购买的商品（不是赠品）
     */
    public boolean isBuyGiftProduct() {
        // A gift line is never reported as a bought buy-and-get item, even if the raw flag is set.
        return !gift && buyGiftProduct;
    }

    public void setBuyGiftProduct(boolean buyGiftProduct) {
        this.buyGiftProduct = buyGiftProduct;
    }

    /**
     * 只有买赠规则，没有打折或特价可选
     */
    public boolean isOnlyBuyGift() {
        // Example: rules of types 3 and 3 give true, 3 and 0 give false, and no rules gives false.
        List<GiftAndDiscountProductInfoEntity> infos = getGiftAndDiscountProductInfoEntityArrayList();
        if (infos.isEmpty()) {
            return false;
        }
        for (GiftAndDiscountProductInfoEntity info : infos) {
            if (!info.isBuyGiftProduct()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 买商品赠送的赠品
     */
    public boolean isFormBuyProductGift() {
        return gift && !orderGift;
    }

    /**
     * 订单满额赠送的赠品
     */
    public boolean isFormBuyOrderGift() {
        return gift && orderGift;
    }

    /**
     * True only for gifts from a buy-and-get promotion; order gifts are reported by
     * isOrderGiftProduct instead.
     */
    public boolean isGiftProduct() {
        return isFormBuyProductGift();
    }

    /**
     * Changes only the gift marker; the flags derived at construction stay as they were.
     */
    public void setGiftProduct(boolean gift) {
        this.gift = gift;
    }

    public boolean isOrderGiftProduct() {
        return isFormBuyOrderGift();
    }

    /**
     * 是否使用商品优惠（选用了一条优惠规则且没有被关闭）
     */
    public boolean isProductPromotion() {
        // Both checks are needed: the cart can clear productPromotion, and an out-of-range
        // position leaves no chosen rule.
        return productPromotion && getProductDiscountEntity() != null;
    }

    public void setProductPromotion(boolean productPromotion) {
        this.productPromotion = productPromotion;
    }

    public boolean isHasIgnorePromotion() {
        return hasIgnorePromotion;
    }

    public void setHasIgnorePromotion(boolean hasIgnorePromotion) {
        this.hasIgnorePromotion = hasIgnorePromotion;
    }

    @Override
    public PosActivityProductPromotionEntity clone() throws CloneNotSupportedException {
        // super.clone copies the scalar fields; the rule list is then rebuilt with each rule
        // cloned, so edits to the clone's rules and their tier lists do not reach the original.
        // Null entries stay null.
        PosActivityProductPromotionEntity clone = (PosActivityProductPromotionEntity) super.clone();
        ArrayList<GiftAndDiscountProductInfoEntity> infos = new ArrayList<>();
        for (GiftAndDiscountProductInfoEntity info : getGiftAndDiscountProductInfoEntityArrayList()) {
            infos.add(info == null ? null : info.clone());
        }
        clone.giftAndDiscountProductInfoEntityArrayList = infos;
        return clone;
    }

    /**
     * 生成赠品行的商品促销
     */
    public static class Builder {
        private long promotionID;
        /**
         * The type defaults to buy-and-get (3). setOrderGift(true) switches it to 4, and
         * setOrderGift(false) leaves whatever type was set before.
         */
        private int promotionType = TYPE_BUY_PRODUCT_GIFT;
        private boolean gift;
        private boolean orderGift;
        private boolean productPromotion;
        private final List<GiftAndDiscountProductInfoEntity> infos = new ArrayList<>();

        public Builder setPromotionID(long promotionID) {
            this.promotionID = promotionID;
            return this;
        }

        public Builder setGiftAndDiscountProductInfoList(List<GiftAndDiscountProductInfoEntity> infos) {
            this.infos.clear();
            if (infos != null) {
                this.infos.addAll(infos);
            }
            return this;
        }

        public Builder setGiftProduct(boolean gift) {
            this.gift = gift;
            return this;
        }

        public Builder setProductPromotion(boolean productPromotion) {
            this.productPromotion = productPromotion;
            return this;
        }

        /**
         * 赠品来自订单满额赠
         */
        public Builder setOrderGift(boolean orderGift) {
            this.orderGift = orderGift;
            if (orderGift) {
                promotionType = TYPE_BUY_ORDER_GIFT;
            }
            return this;
        }

        public PosActivityProductPromotionEntity build() {
            // The constructor derives productPromotion from gift and the rule list, but the value
            // is then overwritten with the builder's, which is false unless setProductPromotion
            // was called.
            PosActivityProductPromotionEntity entity = new PosActivityProductPromotionEntity(promotionID, promotionType,
                    gift, infos);
            entity.orderGift = orderGift;
            entity.productPromotion = productPromotion;
            return entity;
        }
    }
}
