/*
 * Declares separate loads of one product's stock details, remote and local.
 */
package com.ixsalia.product.stock.stockdetail

/**
 * 商品库存明细：服务器上的和本地的库存流水分别加载，交给 StockDetailView 的左右两个表格
 */
interface StockDetailContract {
    fun loadRemoteDetails(productId: Long)

    fun loadLocalDetails(productId: Long)
}
