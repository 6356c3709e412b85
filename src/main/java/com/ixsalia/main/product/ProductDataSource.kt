/*
 * Reads one product of the current shop by its numeric id and builds a ProductEntity from it, or
 * returns null.
 */
package com.ixsalia.main.product

import android.content.Context
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.model.SqlModel

/**
 * 按商品 ID 读取一个商品（当前店铺），用于显示库存数量
 */
class ProductDataSource(context: Context) : SqlModel(context, "T_PRODUCT") {

    /**
     * @param productId 商品 ID；不是数字或没有这个商品时返回 null
     */
    fun getProductByIndex(productId: String): ProductEntity? {
        // Surrounding spaces are dropped, so " 42 " reads as 42, while "abc" returns null before
        // any query runs.
        val id = productId.trim().toLongOrNull() ?: return null
        val cursor = database.rawQuery(
            "select _id, sProductName, sProductDescription, ifnull(fSalePrice, 0), ifnull(nStockQty, 0), " +
                    "ifnull(nProductStatus, 600001), ifnull(nProductType, 500000), ifnull(sBarcode, '') " +
                    "from T_PRODUCT where _id = ? and nShopID = ?",
            arrayOf(id.toString(), shopId)
        )
        cursor.use {
            if (!it.moveToFirst()) {
                return null
            }
            // Columns are read by position, so the select list order must match these constructor
            // arguments; null columns have already fallen back to the ifnull defaults.
            return ProductEntity(
                it.getLong(0), it.getString(1), it.getString(2), it.getDouble(3), it.getDouble(4),
                it.getInt(5), it.getLong(6), "", 0.0, it.getString(7), 0.0
            )
        }
    }
}
