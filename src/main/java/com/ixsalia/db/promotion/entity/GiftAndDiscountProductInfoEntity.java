/*
 * Holds one per-product rule of a product promotion: its kind (discount, special price or
 * buy-and-get), the numbers for that kind, the promotion's remaining gift quantity and its bundle
 * tiers. PromotionStore fills these through the Builder from promotion JSON. They are offered as
 * choices through ISelectItemEntity, where the item id is the promotion id and the text is the
 * promotion name plus a short rule label. The Moshi @Json names fix the serialized keys, so a
 * field can be renamed without changing the serialized form as long as its annotation keeps the
 * key.
 */
package com.ixsalia.db.promotion.entity;

import com.ixsalia.db.entity.BundleDiscountEntity;
import com.ixsalia.db.inface.ISelectItemEntity;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 商品促销中一个商品的优惠规则：打折、特价、买赠，或满额赠的赠品
 */
public class GiftAndDiscountProductInfoEntity implements Serializable, Cloneable, ISelectItemEntity {
    @Json(name = "productID")
    private long productID;
    @Json(name = "promotionID")
    private long promotionID;
    @Json(name = "promotionName")
    private String promotionName = "";
    /** 0 打折，1 特价，3 买商品赠商品 */
    @Json(name = "promotionType")
    private int promotionType;
    /** 折扣（百分比） */
    @Json(name = "promotionDiscount")
    private double promotionDiscount = 100;
    /** 特价 */
    @Json(name = "promotionDiscountPrice")
    private double promotionDiscountPrice;
    /** 买赠：每买这么多件 */
    @Json(name = "buyNum")
    private double buyNum;
    /** 买赠：送这么多件 */
    @Json(name = "giftNum")
    private double giftNum;
    /** 赠品的总数量 */
    @Json(name = "giftTotalNum")
    private double giftTotalNum;
    /** 捆绑折扣：买到一定数量时的折扣 */
    @Json(name = "bundleDiscounts")
    private ArrayList<BundleDiscountEntity> bundleDiscountEntities = new ArrayList<>();

    /**
     * Sets only part of the state; promotion id, name, buy and gift counts and tiers keep their
     * field defaults unless the Builder assigns them after this call.
     */
    public GiftAndDiscountProductInfoEntity(long productID, int promotionType, double promotionDiscount,
                                            double promotionDiscountPrice, double giftTotalNum) {
        this.productID = productID;
        this.promotionType = promotionType;
        this.promotionDiscount = promotionDiscount;
        this.promotionDiscountPrice = promotionDiscountPrice;
        this.giftTotalNum = giftTotalNum;
    }

    public long getProductID() {
        return productID;
    }

    public long getPromotionID() {
        return promotionID;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public int getPromotionType() {
        return promotionType;
    }

    public double getPromotionDiscount() {
        return promotionDiscount;
    }

    public void setPromotionDiscount(double promotionDiscount) {
        this.promotionDiscount = promotionDiscount;
    }

    public double getPromotionDiscountPrice() {
        return promotionDiscountPrice;
    }

    public double getBuyNum() {
        return buyNum;
    }

    public double getGiftNum() {
        return giftNum;
    }

    public double getGiftTotalNum() {
        return giftTotalNum;
    }

    /**
     * Replaces a null list with an empty one so callers can iterate without a null check; the list
     * returned is the live field.
     */
    public ArrayList<BundleDiscountEntity> getBundleDiscountEntities() {
        if (bundleDiscountEntities == null) {
            bundleDiscountEntities = new ArrayList<>();
        }
        return bundleDiscountEntities;
    }

    /**
     * Compares against the type constants in PosActivityProductPromotionEntity (0, 1, 3); any
     * other type, such as 4, matches none of the three checks.
     */
    public boolean isDiscountProduct() {
        return promotionType == PosActivityProductPromotionEntity.TYPE_DISCOUNT;
    }

    public boolean isDiscountPriceProduct() {
        return promotionType == PosActivityProductPromotionEntity.TYPE_DISCOUNT_PRICE;
    }

    public boolean isBuyGiftProduct() {
        return promotionType == PosActivityProductPromotionEntity.TYPE_BUY_PRODUCT_GIFT;
    }

    /**
     * Selection identifies a rule by its promotion, so rules for different products in one
     * promotion share an id.
     */
    @Override
    public long getIdOfItem() {
        return promotionID;
    }

    /**
     * 促销名称和规则，例如 "周末特惠 8折"、"新品 特价12.00"、"买2送1"
     */
    @Override
    public CharSequence getTextOfDialogItem() {
        // The discount is stored as a percentage and shown in tenths, so 85 gives 8.5 and the
        // label "8.5折". An unrecognised type gives an empty rule, and then only the name is shown.
        String rule;
        if (isDiscountProduct()) {
            rule = format(promotionDiscount / 10) + "折";
        } else if (isDiscountPriceProduct()) {
            rule = "特价" + String.format(Locale.US, "%.2f", promotionDiscountPrice);
        } else if (isBuyGiftProduct()) {
            rule = "买" + format(buyNum) + "送" + format(giftNum);
        } else {
            rule = "";
        }
        // A null or empty name leaves just the rule text, with no leading space.
        return promotionName == null || promotionName.isEmpty() ? rule : promotionName + " " + rule;
    }

    @Override
    public CharSequence getTextOfTextView() {
        return getTextOfDialogItem();
    }

    private static String format(double value) {
        // Whole numbers print without a decimal part (2.0 as "2"); others use Double.toString (1.5
        // as "1.5").
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    @Override
    public GiftAndDiscountProductInfoEntity clone() throws CloneNotSupportedException {
        // super.clone copies the fields, and the tier list is then copied so that adding or
        // removing tiers on the clone leaves the original's list alone; the BundleDiscountEntity
        // objects themselves are shared.
        GiftAndDiscountProductInfoEntity clone = (GiftAndDiscountProductInfoEntity) super.clone();
        clone.bundleDiscountEntities = new ArrayList<>(getBundleDiscountEntities());
        return clone;
    }

    /**
     * 生成一条优惠规则
     */
    public static class Builder {
        private long productID;
        private long promotionID;
        private String promotionName = "";
        /**
         * The type defaults to buy-and-get (3) when setPromotionType is not called, unlike the
         * entity field, which starts at 0.
         */
        private int promotionType = PosActivityProductPromotionEntity.TYPE_BUY_PRODUCT_GIFT;
        private double promotionDiscount = 100;
        private double promotionDiscountPrice;
        private double buyNum;
        private double giftNum;
        private double giftTotalNum;
        private final List<BundleDiscountEntity> bundleDiscounts = new ArrayList<>();

        public Builder setProductID(long productID) {
            this.productID = productID;
            return this;
        }

        public Builder setPromotionID(long promotionID) {
            this.promotionID = promotionID;
            return this;
        }

        public Builder setPromotionName(String promotionName) {
            // A null name is stored as an empty string.
            this.promotionName = promotionName == null ? "" : promotionName;
            return this;
        }

        public Builder setPromotionType(int promotionType) {
            this.promotionType = promotionType;
            return this;
        }

        public Builder setPromotionDiscount(double promotionDiscount) {
            this.promotionDiscount = promotionDiscount;
            return this;
        }

        public Builder setPromotionDiscountPrice(double promotionDiscountPrice) {
            this.promotionDiscountPrice = promotionDiscountPrice;
            return this;
        }

        public Builder setBuyNum(double buyNum) {
            this.buyNum = buyNum;
            return this;
        }

        public Builder setGiftNum(double giftNum) {
            this.giftNum = giftNum;
            return this;
        }

        public Builder setGiftTotalNum(double giftTotalNum) {
            this.giftTotalNum = giftTotalNum;
            return this;
        }

        public Builder setBundleDiscounts(List<BundleDiscountEntity> bundleDiscounts) {
            // Replaces rather than appends; a null argument leaves the tier list empty.
            this.bundleDiscounts.clear();
            if (bundleDiscounts != null) {
                this.bundleDiscounts.addAll(bundleDiscounts);
            }
            return this;
        }

        public GiftAndDiscountProductInfoEntity build() {
            GiftAndDiscountProductInfoEntity entity = new GiftAndDiscountProductInfoEntity(productID, promotionType,
                    promotionDiscount, promotionDiscountPrice, giftTotalNum);
            entity.promotionID = promotionID;
            entity.promotionName = promotionName;
            entity.buyNum = buyNum;
            entity.giftNum = giftNum;
            // The entity gets its own copy of the tier list, so later builder calls do not alter
            // entities already built.
            entity.bundleDiscountEntities = new ArrayList<>(bundleDiscounts);
            return entity;
        }
    }
}
