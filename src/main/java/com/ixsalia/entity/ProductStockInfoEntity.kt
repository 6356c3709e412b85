package com.ixsalia.entity

import java.io.Serializable

/**
 * Description: 商品库存信息实体类
 *
 */
data class ProductStockInfoEntity(
    val productID: Long,//当前商品ID
    val parentProductId: Long,//主商品ID
    val productQty: Double,//当前商品库存
    val parentProductQty: Double,//主商品库存
    val convertRatio: Double,//商品换算比率
    val isBigProduct: Boolean,//商品是否大商品
    var useProductQty: Double = 0.0,//当前商品消耗库存数量
    var useParentProductQty: Double = 0.0//主商品消耗库存数量
) : Serializable {


    /**
     * 商品库存充足
     *
     * @return 当前商品库存不少于消耗数量
     */
    fun isProductStockSufficient(): Boolean {
        // Equal quantities count as sufficient; parent stock, its use and convertRatio are not
        // consulted here.
        return productQty >= useProductQty
    }
}
