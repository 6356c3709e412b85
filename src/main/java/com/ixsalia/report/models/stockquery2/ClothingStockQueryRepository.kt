package com.ixsalia.report.models.stockquery2

import android.content.Context

import com.ixsalia.db.entity.ProductEntity

/**
 * 服装库存查询
 */
interface ClothingStockQueryRepository {

    /**
     * page and limit drive paging. null when the query failed.
     */
    fun search(searchText: String, isBarcodeSearch: Boolean, limit: Int, page: Int, context: Context): ArrayList<ProductEntity>?
}
