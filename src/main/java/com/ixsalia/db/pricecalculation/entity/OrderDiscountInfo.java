/*
 * Holds a whole-order money-off promotion and the amount it takes off. Order reads both values
 * when it applies the reduction.
 */
package com.ixsalia.db.pricecalculation.entity;

import com.ixsalia.db.promotion.entity.PromotionEntity;

/**
 * 整单促销中的满减：从订单金额中减去的金额
 */
public class OrderDiscountInfo {
    private PromotionEntity promotion;
    private double deductAmount;

    public OrderDiscountInfo() {
    }

    public OrderDiscountInfo(PromotionEntity promotion) {
        this.promotion = promotion;
        // A negative deduct amount becomes 0, so Order skips the reduction, which needs deduct >
        // 0. The no-argument constructor leaves promotion null and deduct 0. The promotion passed
        // here must not be null.
        this.deductAmount = Math.max(0, promotion.getDeductAmount());
    }

    public PromotionEntity getPromotion() {
        return promotion;
    }

    public double getDeductAmount() {
        return deductAmount;
    }
}
