/*
 * Routes a stock detail load to the remote or local source according to the remote flag. Each
 * source is built lazily on first use and then reused for later calls.
 */
package com.ixsalia.product.stock.stockdetail

import android.content.Context
import java.util.ArrayList

class StockRepository(val cntext: Context) : StockDetailDataSource {

    private val remoteRepository: StockDetailDataSource by lazy { RemoteStockDetailRepository(cntext = cntext) }
    private val localRepository: StockDetailDataSource by lazy { LocalStockDetailRepository(cntext = cntext) }

    fun selectRepository(remote: Boolean): StockDetailDataSource {
        return if (remote) remoteRepository else localRepository
    }

    override fun loadDetails(productId: Long, remote: Boolean): ArrayList<MutableMap<String, String>> {
        val dataSource = selectRepository(remote)
        return dataSource.loadDetails(productId, remote)
    }
}
