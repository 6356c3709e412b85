/*
 * Supplies colors and sizes by forwarding both calls to a ReplenishmentColorProvider. The provider
 * is created on first use and then reused for as long as this object lives.
 */
package com.ixsalia.main.replenishment

import android.content.Context
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.product.ColorSelectEntity
import com.ixsalia.product.SizeSelectEntity

/**
 * [ReplenishmentDataSource] 数据提供。
 */
class ReplenishmentDataSource2(private val context: Context) : ReplenishmentDataSource {

    private var delegate: ReplenishmentDataSource? = null

    /**
     * 获取产品的'款'色
     */
    override fun getColors(productId: Long): ArrayList<ColorSelectEntity> {
        return dataSource.getColors(productId)
    }

    /**
     * 获取'款'色下的尺寸
     *
     * @param color 款色 [ColorSelectEntity]
     * @param product [ProductEntity]
     */
    override fun getSizesForColor(productId: Long, color: ColorSelectEntity, product: ProductEntity?): ArrayList<SizeSelectEntity> {
        return dataSource.getSizesForColor(productId, color, product)
    }

    /**
     * Builds the provider the first time either method runs, so nothing is created until a color
     * or size is requested.
     */
    private val dataSource: ReplenishmentDataSource
        get() {
            if (null == delegate) {
                delegate = ReplenishmentColorProvider(context)
            }
            return delegate!!
        }
}
