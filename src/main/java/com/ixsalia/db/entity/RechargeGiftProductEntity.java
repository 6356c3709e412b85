/*
 * Immutable pair of a gift amount and a gift product for a member recharge, built only through
 * Builder. Chain the two setters, then build() copies the current values into final fields.
 */
package com.ixsalia.db.entity;

/**
 * 会员充值赠送的商品和赠送数量
 */
public class RechargeGiftProductEntity {
    private final double giftAmount;
    private final ProductEntity giftProduct;

    private RechargeGiftProductEntity(Builder builder) {
        this.giftAmount = builder.giftAmount;
        this.giftProduct = builder.giftProduct;
    }

    public double getGiftAmount() {
        return giftAmount;
    }

    public ProductEntity getGiftProduct() {
        return giftProduct;
    }

    /**
     * Unset values stay 0.0 and null. build() checks nothing and can be called repeatedly, giving
     * a separate instance each time.
     */
    public static class Builder {
        private double giftAmount;
        private ProductEntity giftProduct;

        public Builder setGiftAmount(double giftAmount) {
            this.giftAmount = giftAmount;
            return this;
        }

        public Builder setGiftProduct(ProductEntity giftProduct) {
            this.giftProduct = giftProduct;
            return this;
        }

        public RechargeGiftProductEntity build() {
            return new RechargeGiftProductEntity(this);
        }
    }
}
