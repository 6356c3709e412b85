/*
 * Immutable snapshot of an order's promotion totals, built with the nested Builder and written by
 * Moshi under the JSON names on its fields. The names match those of OrderPromotionRecordEntity,
 * so JSON written from this class can be read back as a record. There, orderDiscountAmount arrives
 * as orderReduceAmount and discount arrives as orderReduceDiscount. The class has no getters, so
 * these values are read under the JSON names.
 */
package com.ixsalia.entity;

import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * 结算时写入订单头的促销信息，键与 {@link OrderPromotionRecordEntity} 相同
 */
public class OrderPromotionInfoEntity {
    @Json(name = "orderSumPromotionAmount")
    private final double orderPromotionAmount;
    @Json(name = "productSumPromotionAmount")
    private final double productPromotionAmount;
    @Json(name = "productSumSalesVolume")
    private final double productSumSalesVolume;
    @Json(name = "productSumExtraCoupon")
    private final double productSumExtraCoupon;
    @Json(name = "promotionEntity")
    private final PromotionEntity orderPromotionEntity;
    @Json(name = "orderReduceAmount")
    private final double orderDiscountAmount;
    @Json(name = "orderReduceDiscount")
    private final double discount;
    @Json(name = "productPromotionRecords")
    private final List<ProductPromotionRecordEntity> productPromotionRecords;

    private OrderPromotionInfoEntity(Builder builder) {
        this.orderPromotionAmount = builder.orderPromotionAmount;
        this.productPromotionAmount = builder.productPromotionAmount;
        this.productSumSalesVolume = builder.productSumSalesVolume;
        this.productSumExtraCoupon = builder.productSumExtraCoupon;
        this.orderPromotionEntity = builder.orderPromotionEntity;
        this.orderDiscountAmount = builder.orderDiscountAmount;
        this.discount = builder.discount;
        // The builder's list is copied, so later builder calls do not change an entity that was
        // already built.
        this.productPromotionRecords = new ArrayList<>(builder.productPromotionRecords);
    }

    public static class Builder {
        private double orderPromotionAmount;
        private double productPromotionAmount;
        private double productSumSalesVolume;
        private double productSumExtraCoupon;
        private PromotionEntity orderPromotionEntity;
        private double orderDiscountAmount;
        /**
         * The default of 100 matches the default of orderReduceDiscount in
         * OrderPromotionRecordEntity, so leaving it unset writes the same value that a fresh
         * record holds.
         */
        private double discount = 100;
        private final List<ProductPromotionRecordEntity> productPromotionRecords = new ArrayList<>();

        public Builder() {
        }

        public Builder setOrderPromotionAmount(double orderPromotionAmount) {
            this.orderPromotionAmount = orderPromotionAmount;
            return this;
        }

        public Builder setProductPromotionAmount(double productPromotionAmount) {
            this.productPromotionAmount = productPromotionAmount;
            return this;
        }

        public Builder setProductSumSalesVolume(double productSumSalesVolume) {
            this.productSumSalesVolume = productSumSalesVolume;
            return this;
        }

        public Builder setProductSumExtraCoupon(double productSumExtraCoupon) {
            this.productSumExtraCoupon = productSumExtraCoupon;
            return this;
        }

        public Builder setOrderPromotionEntity(PromotionEntity orderPromotionEntity) {
            this.orderPromotionEntity = orderPromotionEntity;
            return this;
        }

        public Builder setOrderDiscountAmount(double orderDiscountAmount) {
            this.orderDiscountAmount = orderDiscountAmount;
            return this;
        }

        public Builder setDiscount(double discount) {
            this.discount = discount;
            return this;
        }

        public Builder setProductPromotionRecords(List<ProductPromotionRecordEntity> records) {
            // This replaces the list rather than appending to it. Calling the method twice keeps
            // only the second list, and null leaves the list empty.
            this.productPromotionRecords.clear();
            if (records != null) {
                // The records are copied into the builder's own list, so later changes to the
                // caller's list have no effect.
                this.productPromotionRecords.addAll(records);
            }
            return this;
        }

        /**
         * Each call gives a separate entity with its own copy of the records, so one builder can
         * build several entities.
         */
        public OrderPromotionInfoEntity build() {
            return new OrderPromotionInfoEntity(this);
        }
    }
}
