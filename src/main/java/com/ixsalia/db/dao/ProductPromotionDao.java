/*
 * Sets the discount sale price of the chosen products of the current shop to a percentage of their
 * sale price, with one update per product id.
 */
package com.ixsalia.db.dao;

import android.content.Context;

import com.ixsalia.db.model.SqlModel;

/**
 * 商品的折扣价（T_PRODUCT.fDiscountSalePrice）
 */
public class ProductPromotionDao extends SqlModel {

    public ProductPromotionDao(Context context) {
        super(context, "T_PRODUCT");
    }

    /**
     * 这些商品的折扣价设为售价的 discount%
     */
    public boolean applyDiscount(long[] productIds, double discount) {
        for (long productId : productIds) {
            // Rounded to 2 decimals; for example, sale price 20 with discount 85 gives 17.00.
            // nIsUpdated is reset to 0 on each changed row, and ids of other shops match no row.
            getDatabase().execSQL("update T_PRODUCT set fDiscountSalePrice = round(fSalePrice * ? / 100, 2), nIsUpdated = 0 "
                    + "where _id = ? and nShopID = ?", new Object[]{discount, productId, getShopId()});
        }
        // Returns true however many rows matched; an empty array updates nothing.
        return true;
    }
}
