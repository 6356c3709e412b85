/*
 * Declares the data steps for restocking one style: loading its colours and sizes, merging
 * already-chosen products into them, and turning selected sizes into products.
 */
package com.ixsalia.main.replenishment

import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.product.ColorSelectEntity
import com.ixsalia.product.SizeSelectEntity

/**
 * 补货选择颜色尺码时的数据操作：读取一个款的颜色和尺码，并和已选的商品合并
 */
interface ReplenishmentTag {
    /** 已选数量大于 0 的尺码，转成补货商品 */
    fun collectSelectedProducts(): ArrayList<PosActivityProductEntity>

    /**
     * The dialog passes the parent id here.
     */
    fun loadColors(productId: Long)

    /**
     * The dialog passes the product of the first-type colour entry as entity.
     */
    fun loadProductSizes(productId: Long, color: ColorSelectEntity, entity: ProductEntity?)

    /** 把已选的数量和价格合并进读取到的尺码 */
    fun mergeProductSizes(color: Long, productSizeEntities: ArrayList<SizeSelectEntity>)

    /** 把已选但没有读取到的颜色加入颜色列表 */
    fun mergeColors(id: Long, productEntities: ArrayList<ColorSelectEntity>)

    /** 按颜色和尺码分组记下已选的商品 */
    fun groupSelectedProducts(productEntity: ArrayList<PosActivityProductEntity>, parentProductId: Long)
}
