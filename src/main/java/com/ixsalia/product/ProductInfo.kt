/*
 * Carries one product's display and pricing values as nullable strings and flags, plus a unit id
 * and a list of specification entities. Being a data class, its equals and hashCode come from all
 * twelve constructor properties.
 */
package com.ixsalia.product

import com.ixsalia.db.entity.ProductEntity

data class ProductInfo(
    val productId: String?,
    val productName: String?,
    val typeId: String?,
    val price: String?,
    val qty: String?,
    val code: String?,
    val allowWeight: Boolean?,
    val memberPrice: String?,
    val productName2: String?,
    val hasWriteOffOfEquityPlatform: Boolean?,
    val unitId: Long,
    val specificationEntities: ArrayList<ProductEntity>?
) {
    /**
     * The text uses the label ProductInfoEntity and the spellings productID, typeID and unitID,
     * which differ from the property names.
     */
    override fun toString(): String {
        return "ProductInfoEntity(" +
                "productID=$productId, " +
                "productName=$productName, " +
                "typeID=$typeId, " +
                "price=$price, " +
                "qty=$qty, " +
                "code=$code, " +
                "isAllowWeight=$allowWeight, " +
                "memberPrice=$memberPrice, " +
                "productName2=$productName2, " +
                "hasWriteOffOfEquityPlatform=$hasWriteOffOfEquityPlatform, " +
                "unitID=$unitId, " +
                "specificationEntities=$specificationEntities" +
                ")"
    }
}
