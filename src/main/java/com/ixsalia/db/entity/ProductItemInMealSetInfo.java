/*
 * Groups the products offered in one choice of a meal set together with how many must be picked.
 * The arrays are kept as the references passed in, and all three fields are final, so the object
 * cannot be pointed at other arrays.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;

/**
 * 套餐中的一组可选单品：从 productIDs 中选出 selectCount 件（可以重复选同一件）
 */
public class ProductItemInMealSetInfo implements Serializable {
    public final long[] productIDs;
    public final String[] productNames;
    public final int selectCount;

    public ProductItemInMealSetInfo(long[] productIDs, String[] productNames, int selectCount) {
        this.productIDs = productIDs;
        this.productNames = productNames;
        this.selectCount = selectCount;
    }
}
