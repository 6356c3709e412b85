/*
 * Reads a product's stock detail rows from the local database through ProductDao, ignoring the
 * remote flag, and closes the DAO before returning.
 */
package com.ixsalia.product.stock.stockdetail

import android.content.Context
import com.ixsalia.db.model.ProductDao
import java.util.ArrayList

class LocalStockDetailRepository(private val cntext: Context) : StockDetailDataSource {
    override fun loadDetails(productId: Long, remote: Boolean): ArrayList<MutableMap<String, String>> {
        val dao = ProductDao(cntext)
        val dataList = dao.queryStockDetails(productId)
        dao.close()
        return dataList
    }
}
