/*
 * Implements ProductCheckRepository by forwarding every call, with its arguments unchanged, to one
 * backing repository. That backend is built lazily from LQKConfiguration on first use. After the
 * first call the choice is fixed for this object's lifetime, so a later change to the
 * configuration does not switch backends. The Context given at construction is handed to whichever
 * backend is created.
 */
package com.ixsalia.product.checkproduct.repository.delegate

import android.content.Context
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.entity.ProductSku
import com.ixsalia.product.checkproduct.datasource.ProductCheckRepository
import com.ixsalia.product.checkproduct.inventory.ProductStockRepository
import com.ixsalia.product.checkproduct.inventory.StockCheckRepository

/**
 * 代理选择ProductStockRepository或者StockCheckRepository
 */
class DelegatingProductCheckRepository(private val context: Context): ProductCheckRepository {

    /**
     * Null until resolveDelegate first runs, then holds the chosen backend; it is never cleared.
     */
    private var delegate: ProductCheckRepository? = null

    /**
     * Each override resolves the backend before forwarding, so whichever method is called first
     * triggers its construction.
     */
    override fun listProducts(currentPageIndex: Int, pageSize: Int, productId: Long): List<ProductSku> {
        return resolveDelegate().listProducts(currentPageIndex, pageSize, productId)
    }

    override fun searchProducts(filterString: String, currentPageIndex: Int, pageSize: Int, productId: Long): List<ProductSku> {
        return resolveDelegate().searchProducts(filterString, currentPageIndex, pageSize, productId)
    }

    override fun hasPendingCheck(productId: Long): Boolean {
        return resolveDelegate().hasPendingCheck(productId)
    }

    override fun getCheckStatus(): Pair<Boolean, Long> {
        return resolveDelegate().getCheckStatus()
    }

    override fun getStockDifference(id: Long): Pair<Boolean, Double> {
        return resolveDelegate().getStockDifference(id)
    }

    override fun listUncheckedProducts(currentPageIndex: Int, pageSize: Int, productId: Long): List<ProductSku> {
        return resolveDelegate().listUncheckedProducts(currentPageIndex, pageSize, productId)
    }

    override fun updateProduct(product: ProductSku, checkId: Long): Boolean {
        return resolveDelegate().updateProduct(product, checkId)
    }

    override fun insertProduct(product: ProductSku, checkId: Long): Boolean {
        return resolveDelegate().insertProduct(product, checkId)
    }

    override fun deleteProduct(product: ProductSku, checkId: Long): Boolean {
        return resolveDelegate().deleteProduct(product, checkId)
    }

    override fun countProducts(checked: Boolean, productId: Long): Int {
        return resolveDelegate().countProducts(checked, productId)
    }

    override fun getLastSyncTime(): Long {
        return resolveDelegate().getLastSyncTime()
    }

    /**
     * Returns the cached backend when present; otherwise reads `network` once, builds and caches
     * the backend. For example, 0 gives ProductStockRepository, while 1 or any other value gives
     * StockCheckRepository.
     */
    private fun resolveDelegate(): ProductCheckRepository {
        if (delegate != null) {
            return delegate!!
        }

        val lqkConfiguration = LQKConfiguration.getInstance()
        // 配置值为0时使用ProductStockRepository，否则使用StockCheckRepository
        delegate = if (lqkConfiguration.network == 0) {
            ProductStockRepository(context)
        } else {
            StockCheckRepository(context)
        }

        return delegate!!
    }
}
