/*
 * Declares one lookup returning stock detail rows as string maps, chosen by a remote flag.
 */
package com.ixsalia.product.stock.stockdetail

import java.util.ArrayList

/**
 * 商品的库存流水，每行：nDateTime、sStockQty、sStockPrice、nStatus，以及商品现在的 pStockQty、pStockPrice
 */
interface StockDetailDataSource {
    fun loadDetails(productId: Long, remote: Boolean): ArrayList<MutableMap<String, String>>
}
