/*
 * Picks, in list order, the first order-wide promotion that gives a discount and the first that
 * gives a fixed deduction. The two choices are independent, so one promotion can supply both.
 */
package com.ixsalia.db.calculation;

import com.ixsalia.db.pricecalculation.entity.OrderDiscountInfo;
import com.ixsalia.db.pricecalculation.entity.ProductDiscountInfo;
import com.ixsalia.db.promotion.entity.PromotionEntity;

import java.util.List;

/**
 * 从选中的整单促销得出订单的折扣和满减
 */
public final class PromotionCalculator {
    private PromotionCalculator() {
    }

    /**
     * 第一个打折（折扣低于 100）的促销给出的商品折扣，没有时不打折
     */
    public static ProductDiscountInfo getProductDiscountInfo(List<PromotionEntity> promotions) {
        if (promotions != null) {
            for (PromotionEntity promotion : promotions) {
                // Null entries are skipped, and a discount of 100 or more counts as none, so the
                // list [100, 90] picks the second promotion.
                if (promotion != null && promotion.getDiscount() < 100) {
                    return new ProductDiscountInfo(promotion);
                }
            }
        }
        return new ProductDiscountInfo();
    }

    /**
     * 第一个有满减金额的促销给出的满减，没有时不减
     */
    public static OrderDiscountInfo getOrderDiscountInfo(List<PromotionEntity> promotions) {
        if (promotions != null) {
            for (PromotionEntity promotion : promotions) {
                // Deductions of zero or less are skipped, so the list [0, 10, 20] yields the
                // promotion with 10.
                if (promotion != null && promotion.getDeductAmount() > 0) {
                    return new OrderDiscountInfo(promotion);
                }
            }
        }
        return new OrderDiscountInfo();
    }
}
