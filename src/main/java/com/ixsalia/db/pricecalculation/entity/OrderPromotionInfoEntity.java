/*
 * Immutable record of one whole-order promotion result, either a category discount or a money-off
 * reduction. Each record carries its amount including tax and the part of that amount without tax.
 * Order builds one record per discounted product type with that type's discount percent, and one
 * record with type 0 and discount 100 for the reduction. OrderPrice subtracts each promotionAmount
 * from the line total. productTypeId has no getter and appears only in toString.
 */
package com.ixsalia.db.pricecalculation.entity;

/**
 * 一项整单优惠：某一商品分类的折扣优惠或满减优惠
 */
public class OrderPromotionInfoEntity {
    private final long promotionId;
    private final String promotionName;
    /** 分类折扣时为商品分类，满减时为 0 */
    private final long productTypeId;
    /** 折扣（百分比），满减为 100 */
    private final double discount;
    /** 优惠金额（含税） */
    private final double promotionAmount;
    /** 优惠金额中不含税的部分 */
    private final double promotionNotIncludeTaxAmount;

    /**
     * Order passes amounts that are already rounded to two places. The constructor does not check
     * or round them.
     */
    public OrderPromotionInfoEntity(long promotionId, String promotionName, long productTypeId, double discount,
                                    double promotionAmount, double promotionNotIncludeTaxAmount) {
        this.promotionId = promotionId;
        this.promotionName = promotionName;
        this.productTypeId = productTypeId;
        this.discount = discount;
        this.promotionAmount = promotionAmount;
        this.promotionNotIncludeTaxAmount = promotionNotIncludeTaxAmount;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public double getDiscount() {
        return discount;
    }

    public double getPromotionAmount() {
        return promotionAmount;
    }

    public double getPromotionNotIncludeTaxAmount() {
        return promotionNotIncludeTaxAmount;
    }

    @Override
    public String toString() {
        return "OrderPromotionInfoEntity{promotionId=" + promotionId + ", productTypeId=" + productTypeId
                + ", discount=" + discount + ", promotionAmount=" + promotionAmount
                + ", promotionNotIncludeTaxAmount=" + promotionNotIncludeTaxAmount + '}';
    }
}
