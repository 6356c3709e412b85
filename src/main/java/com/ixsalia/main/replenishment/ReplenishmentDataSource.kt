/*
 * Supplies the colours of a parent product and, for one colour, its sizes; firstColor is nullable.
 */
package com.ixsalia.main.replenishment

import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.product.SizeSelectEntity
import com.ixsalia.product.ColorSelectEntity

interface ReplenishmentDataSource {
    fun getColors(parentId: Long): ArrayList<ColorSelectEntity>
    fun getSizesForColor(parentId: Long, color: ColorSelectEntity, firstColor: ProductEntity?): ArrayList<SizeSelectEntity>
}
