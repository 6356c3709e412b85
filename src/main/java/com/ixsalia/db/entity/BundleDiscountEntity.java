/*
 * One bundle tier. quantity and discount are read from JSON by their Moshi names. level is
 * transient, so it is 0 after deserialization and is set only by the three-argument constructor.
 */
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

    /** 档位（促销设置中的第几档，同件数），不保存 */
    private transient int level;

    public BundleDiscountEntity(double quantity, double discount) {
        this.quantity = quantity;
        this.discount = discount;
    }

    /** 促销设置中的一档：第 level 档，买 quantity 件打 discount 折 */
    public BundleDiscountEntity(int level, int quantity, double discount) {
        // The int quantity widens to double.
        this(quantity, discount);
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getDiscount() {
        return discount;
    }

    @Override
    public int compareTo(BundleDiscountEntity other) {
        // The arguments are reversed so larger quantities sort first. For example, tiers of 5 and
        // 3 sort as [5, 3], and a cart of 4 skips 5 and takes 3. Equal quantities compare as 0
        // whatever their discounts.
        return Double.compare(other.quantity, quantity);
    }
}
