/*
 * Forwards stock searches to a local or a remote repository. The choice is made from
 * LQKConfiguration's stock query mode on the first search and is then cached in delegate, so a
 * later mode change does not affect this instance.
 */
package com.ixsalia.report.models.stockquery2

import android.content.Context

import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.LQKConfiguration

/**
 * 按配置选择本地或联网库存查询
 */
class ClothingStockRepositoryProxy : ClothingStockQueryRepository {
    /**
     * Stays null until the repository getter first runs.
     */
    private var delegate: ClothingStockQueryRepository? = null
    val repository: ClothingStockQueryRepository
        get() {
            if (delegate == null) {
                val lqkConfiguration = LQKConfiguration.getInstance()
                // 模式为 0 时查询本地，否则联网查询
                delegate = if (lqkConfiguration.getStockQueryMode() == 0) {
                    LocalClothingStockRepository()
                } else {
                    RemoteClothingStockRepository()
                }
            }
            return delegate as ClothingStockQueryRepository
        }

    override fun search(searchText: String, isBarcodeSearch: Boolean, limit: Int, page: Int, context: Context): ArrayList<ProductEntity>? {
        return repository.search(searchText, isBarcodeSearch, limit, page, context)
    }
}
