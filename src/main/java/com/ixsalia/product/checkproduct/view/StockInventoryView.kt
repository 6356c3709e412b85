package com.ixsalia.product.checkproduct.view

import com.ixsalia.db.entity.ProductSku

/**
 * 库存盘点页面：StockInventoryPresenter 在主线程调用
 */
interface StockInventoryView {

    /** 打开一个商品的盘点框（搜索到的商品） */
    fun showStockInventoryDialog(stockInventoryProductEntity: ProductSku)

    /** 没有盘点单时显示"新建盘点单" */
    fun setCreateInventoryOrderButtonVisibility(visible: Int)

    fun emptyQueryText()

    /** 首次加载 */
    fun showLoadingView()

    fun hideLoadingView()

    /** 提交等耗时操作 */
    fun showDataLoadingView()

    fun hideDataLoadingView()

    fun showLoadDataFailView()

    /** 第一页 */
    fun setNewData(list: List<ProductSku>)

    /** 下一页 */
    fun addDataAll(list: List<ProductSku>)

    /** complete: 没有下一页了 */
    fun loadComplete(complete: Boolean)

    /** 当前页签 (已盘点/未盘点) 的商品数 */
    fun setCountTotalProductNum(number: Int)

    /** 重新统计并加载第一页 */
    fun refresh()

    /** 第 position 个商品离开了当前列表 */
    fun remove(position: Int)

    /** 第 position 个商品的盘点数量变了 */
    fun update(position: Int)

    /** 盘点单已提交，库存已改为盘点数量 */
    fun successSubmit()

    fun showMsg(resID: Int)
}
