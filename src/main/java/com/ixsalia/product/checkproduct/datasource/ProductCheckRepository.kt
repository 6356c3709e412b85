/*
 * Declares the data operations for stock checking that callers use without knowing the storage
 * behind them. These cover paged listing and searching of ProductSku by productId, check status
 * and stock difference queries, adding, changing and removing products in a check sheet by
 * checkId, and counts and last sync time. DelegatingProductCheckRepository implements it by
 * forwarding to ProductStockRepository or StockCheckRepository.
 */
package com.ixsalia.product.checkproduct.datasource

import com.ixsalia.db.entity.ProductSku

/**
 * 盘点商品数据仓库接口，屏蔽底层差异
 */
interface ProductCheckRepository {

    /**
     * 分页查找商品列表
     */
    fun listProducts(currentPageIndex: Int, pageSize: Int, productId: Long): List<ProductSku>

    /**
     * 搜索商品
     */
    fun searchProducts(filterString: String, currentPageIndex: Int, pageSize: Int, productId: Long): List<ProductSku>

    fun hasPendingCheck(productId: Long): Boolean

    /**
     * 获取当前盘点状态
     */
    fun getCheckStatus(): Pair<Boolean, Long>

    fun getStockDifference(id: Long): Pair<Boolean, Double>

    /**
     * 查找尚未盘点的商品
     */
    fun listUncheckedProducts(currentPageIndex: Int, pageSize: Int, productId: Long): List<ProductSku>

    /**
     * 把一个未盘点的商品连同盘点数量加入盘点单
     */
    fun updateProduct(product: ProductSku, checkId: Long): Boolean

    /**
     * 改盘点单中已有商品的盘点数量和原因
     */
    fun insertProduct(product: ProductSku, checkId: Long): Boolean

    /**
     * 删除商品
     */
    fun deleteProduct(product: ProductSku, checkId: Long): Boolean

    /**
     * 获取已、未盘点商品的个数
     */
    fun countProducts(checked: Boolean, productId: Long): Int

    /**
     * 获取最后一次同步盘点数据的时间
     */
    fun getLastSyncTime(): Long
}
