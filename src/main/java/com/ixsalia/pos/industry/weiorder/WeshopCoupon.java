/*
 * Immutable pair of a spend threshold and an amount off. MarketingPresenter builds these from the
 * server's coupon JSON and writes them back when saving.
 */
package com.ixsalia.pos.industry.weiorder;

import java.io.Serializable;

/**
 * 微店优惠券: 满 threshold 元减 discount 元
 */
public class WeshopCoupon implements Serializable {
    private double threshold;
    private double discount;

    public WeshopCoupon(double threshold, double discount) {
        this.threshold = threshold;
        this.discount = discount;
    }

    public double getThreshold() {
        return threshold;
    }

    public double getDiscount() {
        return discount;
    }
}
