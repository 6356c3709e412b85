/*
 * The gift of a spend-threshold promotion: the allowed product ids and the quantity per gift, read
 * from JSON by their Moshi names.
 */
package com.ixsalia.db.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * 满额赠活动的赠品：可选的赠品商品和每次赠送的数量
 */
public class GiftProductConfig implements Serializable {
    @Json(name = "productIds")
    private final long[] productIds;
    @Json(name = "giftNum")
    private final double giftNum;

    public GiftProductConfig(long[] productIds, double giftNum) {
        // The ids are copied in, so the caller's array cannot change them later; null becomes an
        // empty array.
        this.productIds = productIds == null ? new long[0] : productIds.clone();
        this.giftNum = giftNum;
    }

    public long[] getProductIds() {
        // A copy is returned, so a caller cannot change the stored ids.
        return productIds.clone();
    }

    public double getGiftNum() {
        return giftNum;
    }
}
