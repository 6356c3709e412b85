/*
 * Implements ProductCheckRepository on local models: each call opens a fresh
 * ProductInventoryCheckModel, PosOrderModel or StockChangeLogger with the stored context, runs one
 * query, closes the model and returns the result. Only the context is held between calls, so
 * callers need no open or close step. hasPendingCheck is the only method that chains two models.
 */
package com.ixsalia.product.checkproduct.inventory

import android.content.Context
import com.ixsalia.db.chaininventory.PosOrderModel
import com.ixsalia.db.chaininventory.ProductInventoryCheckModel
import com.ixsalia.db.chaininventory.StockChangeLogger
import com.ixsalia.db.entity.ProductSku
import com.ixsalia.product.checkproduct.datasource.ProductCheckRepository

class ProductStockRepository(private val context: Context) : ProductCheckRepository {

    override fun hasPendingCheck(orderId: Long): Boolean {
        // Closes the check model before opening the order model, and asks about pending orders
        // only when confirmInventory succeeds; otherwise the answer is false.
        val result = ProductInventoryCheckModel(context).run {
            val result = confirmInventory(orderId)
            close()
            if (result) {
                PosOrderModel(context).run {
                    val hasPendCheck = this.hasPendingOrder(orderId)
                    this.close()
                    hasPendCheck
                }
            } else {
                false
            }
        }
        return result
    }

    override fun getCheckStatus(): Pair<Boolean, Long> {
        return PosOrderModel(context).run {
            // The same timestamp is passed to isCheckActive and returned, so callers see the exact
            // time the check was judged against.
            val currentTimeMillis = System.currentTimeMillis()
            this.isCheckActive(currentTimeMillis)
                .also { this.close() } to currentTimeMillis
        }
    }

    override fun getStockDifference(orderId: Long): Pair<Boolean, Double> {
        return StockChangeLogger(context).run {
            // The first element is always true; only the summed difference comes from the logger.
            true to this.sumDifference(orderId).also { this.close() }
        }
    }

    override fun deleteProduct(productEntity: ProductSku, orderId: Long): Boolean {
        return ProductInventoryCheckModel(context).run {
            // Deletion is done by marking the record's status through markStatusUpdated; orderId
            // is not passed on.
            this.markStatusUpdated(productEntity).also { this.close() }
        }
    }

    override fun updateProduct(productEntity: ProductSku, orderId: Long): Boolean {
        return ProductInventoryCheckModel(context).run {
            // Only this write forwards orderId, to insertStockRecord; insertProduct below calls
            // updateStockRecord without it.
            this.insertStockRecord(productEntity, orderId).also { this.close() }
        }
    }

    override fun insertProduct(productEntity: ProductSku, orderId: Long): Boolean {
        return ProductInventoryCheckModel(context).run {
            this.updateStockRecord(productEntity).also { this.close() }
        }
    }

    override fun getLastSyncTime(): Long {
        return PosOrderModel(context).run {
            this.lastSyncTime().also { this.close() }
        }
    }

    override fun countProducts(checkedOnly: Boolean, orderId: Long): Int {
        return ProductInventoryCheckModel(context).run {
            this.countProducts(checkedOnly, orderId).also { this.close() }
        }
    }

    override fun searchProducts(filter: String, pageSize: Int, pageIndex: Int, orderId: Long): List<ProductSku> {
        return ProductInventoryCheckModel(context).run {
            this.searchProducts(filter, pageSize, pageIndex, orderId).also { this.close() }
        }
    }


    /**
     * Unchecked listing uses queryProductList, while listProducts uses queryCheckDetails; both
     * page by pageSize and pageIndex.
     */
    override fun listUncheckedProducts(pageSize: Int, pageIndex: Int, orderId: Long): List<ProductSku> {
        return ProductInventoryCheckModel(context).run {
            this.queryProductList(pageSize, pageIndex, orderId).also { this.close() }
        }
    }

    override fun listProducts(pageSize: Int, pageIndex: Int, orderId: Long): List<ProductSku> {
        return ProductInventoryCheckModel(context).run {
            this.queryCheckDetails(pageSize, pageIndex, orderId).also { this.close() }
        }
    }

}
