/*
 * Chooses a line's unit price by precedence: an attached promotion entity wins, then the member
 * price if enabled, then the regular price; AmountCalculator builds line amounts on it.
 */
package com.ixsalia.pricing;

import com.ixsalia.entity.PosActivityProductEntity;

/**
 * 商品行的销售单价（不含属性加价）
 */
public final class SalesPriceCalculator {
    private SalesPriceCalculator() {
    }

    /**
     * 参加商品促销的商品取促销后的单价（赠品取赠送价），用会员价的取会员价，否则取当前售价
     */
    public static double calculateSalesPrice(PosActivityProductEntity product) {
        if (product.getPosActivityProductPromotionEntity() != null) {
            return product.getContainProductPromotionSalesPrice();
        }
        return product.isUseMemberPrice() ? product.getMemberPrice() : product.getSalesPrice();
    }
}
