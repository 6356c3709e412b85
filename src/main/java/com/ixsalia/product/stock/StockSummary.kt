/*
 * Holds three stock figures as strings, defaulting to zero. Equality compares all three, and the
 * hash combines them in the same order, so equal summaries hash alike.
 */
package com.ixsalia.product.stock

class StockSummary(val stockQty: String = "0", val stockPrice: String = "0.0", val salePrice: String = "0.0") {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is StockSummary) return false

        if (stockQty != other.stockQty) return false
        if (stockPrice != other.stockPrice) return false
        if (salePrice != other.salePrice) return false

        return true
    }

    override fun hashCode(): Int {
        var result = stockQty.hashCode()
        // Multiplying by 31 before adding each field makes the hash depend on field order.
        result = 31 * result + stockPrice.hashCode()
        result = 31 * result + salePrice.hashCode()
        return result
    }

    override fun toString(): String {
        return "StockTotalInfoEntity(nStockQty=$stockQty, fStockPrice=$stockPrice, fSalePrice=$salePrice)"
    }
}
