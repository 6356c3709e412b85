package com.ixsalia.db.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * 捆绑折扣的一档：同一活动的商品合计买到 quantity 件时打 discount 折（百分比）。
 * 排序时数量大的档在前，购物车取第一个已达到的档。
 */
public class BundleDiscountEntity implements Serializable, Comparable<BundleDiscountEntity> {
    @Json(name = "quantity")
    private final double quantity;
    @Json(name = "discount")
    private final double discount;

    public BundleDiscountEntity(double quantity, double discount) {
        this.quantity = quantity;
        this.discount = discount;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getDiscount() {
        return discount;
    }

    @Override
    public int compareTo(BundleDiscountEntity other) {
        return Double.compare(other.quantity, quantity);
    }
}
