/*
 * Maps a product type to the percent discount that a whole-order discount promotion gives it,
 * where 100 means no discount. The constructor works out the per-type discounts from the promotion
 * once. Order then calls getDiscountOf for each product line that joins the promotion. With no
 * promotion every type gets 100, and with no type map every type gets the shared discount.
 */
package com.ixsalia.db.pricecalculation.entity;

import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * 整单促销中按商品打的折扣：全场统一折扣，或只对活动中的商品分类、按各分类的折扣
 */
public class ProductDiscountInfo {
    /** 没有促销 */
    private PromotionEntity promotion;
    /** 全场统一折扣（百分比） */
    private double discount = 100;
    /** 按分类打折时各分类的折扣；为 null 时全场统一折扣 */
    private Map<Long, Double> typeDiscounts;

    public ProductDiscountInfo() {
    }

    /**
     * @param promotion 折扣促销，折扣范围为 1 时只对活动分类打折
     */
    public ProductDiscountInfo(PromotionEntity promotion) {
        this.promotion = promotion;
        this.discount = promotion.getDiscount();
        PromotionEntity.StorewideTypeEntity scope = promotion.getStorewideTypeEntity();
        // When the scope item is 1, each fitting type uses its own type discount. Otherwise a
        // non-empty fit list gives just those types the shared discount. An empty fit list leaves
        // the map null, so every type gets the shared discount.
        if (scope != null && scope.getIdOfItem() == 1L) {
            typeDiscounts = new HashMap<>();
            for (ProductTypeEntity type : promotion.getFitProductType()) {
                typeDiscounts.put(type.ID, type.getTypeDiscount());
            }
        } else if (!promotion.getFitProductType().isEmpty()) {
            // 全场折扣只用于活动中的分类
            typeDiscounts = new HashMap<>();
            for (ProductTypeEntity type : promotion.getFitProductType()) {
                typeDiscounts.put(type.ID, promotion.getDiscount());
            }
        }
    }

    public PromotionEntity getPromotion() {
        return promotion;
    }

    /**
     * 该分类商品的折扣（百分比），不打折为 100
     */
    public double getDiscountOf(long typeId) {
        if (promotion == null) {
            return 100;
        }
        if (typeDiscounts == null) {
            return discount;
        }
        Double typeDiscount = typeDiscounts.get(typeId);
        // A type missing from the map is outside the promotion and gets 100. For example, the map
        // {3: 80} gives 80 for type 3 and 100 for type 5.
        return typeDiscount == null ? 100 : typeDiscount;
    }
}
