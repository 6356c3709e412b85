package com.ixsalia.main.view

/**
 * 显示一个商品读取到的数据（编辑商品时的当前库存）
 */
interface ProductView {
    /**
     * @param loadedProduct 已格式化的库存数量
     */
    fun setCurrentQty(loadedProduct: String)
}
