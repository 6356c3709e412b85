/*
 * Builds the JSON detail text that PromotionStore parses from sText, using the keys it reads.
 * Calls chain on one JSONObject, and getText serializes its current state, so it can be called
 * after any mix of additions.
 */
package com.ixsalia.db.promotion.entity;

import com.ixsalia.db.entity.BundleDiscountEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 促销活动的明细（保存在 T_PROMOTION.sText，PromotionStore 按此读取）：单品促销的商品规则
 * {"products":[{"productID","promotionType","discount","bundleDiscounts":[{"quantity","discount"}]}]}，
 * 满额赠的赠品 {"giftProduct":{"productIds":[...],"giftNum"}}
 */
public class PromotionDetailQuery {
    private final JSONObject detail = new JSONObject();

    /** 单品促销：商品按 discount% 出售，买够数量时按各档折扣 */
    public PromotionDetailQuery addProductDiscount(long productId, double discount, List<BundleDiscountEntity> bundleDiscounts) {
        // bundleDiscounts must not be null; an empty list writes an empty tiers array. A
        // non-finite quantity or discount makes org.json throw, and that exception is rethrown
        // unchecked.
        try {
            JSONArray tiers = new JSONArray();
            for (BundleDiscountEntity tier : bundleDiscounts) {
                tiers.put(new JSONObject().put("quantity", tier.getQuantity()).put("discount", tier.getDiscount()));
            }
            JSONArray products = detail.optJSONArray("products");
            if (products == null) {
                products = new JSONArray();
                detail.put("products", products);
            }
            // Each call appends another product with type 0, which PromotionStore reads as a
            // discount rule.
            products.put(new JSONObject().put("productID", productId).put("promotionType", 0).put("discount", discount)
                    .put("bundleDiscounts", tiers));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** 满额赠：每单赠送 giftNum 件该商品 */
    public PromotionDetailQuery setGiftProduct(long productId, double giftNum) {
        try {
            // Replaces any earlier gift product, so only one product id is ever written.
            detail.put("giftProduct", new JSONObject().put("productIds", new JSONArray().put(productId)).put("giftNum", giftNum));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public String getText() {
        return detail.toString();
    }
}
