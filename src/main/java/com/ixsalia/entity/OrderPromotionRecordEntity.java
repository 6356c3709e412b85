/*
 * Mutable record of an order's promotions that Moshi fills from JSON by the names on its fields.
 * Fields missing from the JSON keep their defaults: 0 for the amounts, 100 for the discount and an
 * empty product list.
 */
package com.ixsalia.entity;

import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单的促销记录，读自订单头的促销信息（由 {@link OrderPromotionInfoEntity} 写入，键相同）
 */
public class OrderPromotionRecordEntity {
    /** 整单促销的优惠金额 */
    @Json(name = "orderSumPromotionAmount")
    public double orderSumPromotionAmount;
    /** 商品促销的优惠金额 */
    @Json(name = "productSumPromotionAmount")
    public double productSumPromotionAmount;
    @Json(name = "productSumSalesVolume")
    public double productSumSalesVolume;
    @Json(name = "productSumExtraCoupon")
    public double productSumExtraCoupon;
    /** 整单促销 */
    @Json(name = "promotionEntity")
    public PromotionEntity promotionEntity;
    /** 整单折扣的金额 */
    @Json(name = "orderReduceAmount")
    public double orderReduceAmount;
    /** 整单折扣（百分比） */
    @Json(name = "orderReduceDiscount")
    public double orderReduceDiscount = 100;
    /** 各商品行的商品促销 */
    @Json(name = "productPromotionRecords")
    private List<ProductPromotionRecordEntity> productPromotionRecords = new ArrayList<>();

    public OrderPromotionRecordEntity() {
    }

    public ArrayList<ProductPromotionRecordEntity> getProductPromotionRecords() {
        // The JSON can carry an explicit null for the list, which replaces the default, so the
        // getter checks for it and returns a new empty list.
        if (productPromotionRecords == null) {
            return new ArrayList<>();
        }
        // Returns a copy, so adding to or removing from the result does not change the record.
        return new ArrayList<>(productPromotionRecords);
    }
}
