/*
 * Fetches a product's stock detail rows from the server and returns them as a list of string maps.
 * Every failure path returns an empty list instead.
 */
package com.ixsalia.product.stock.stockdetail

import android.content.Context
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ServerConfig
import com.ixsalia.util.json.JsonParser
import java.util.ArrayList
import java.util.HashMap

class RemoteStockDetailRepository(cntext: Context) : StockDetailDataSource {

    override fun loadDetails(productId: Long, remote: Boolean): ArrayList<MutableMap<String, String>> {
        val dataList = ArrayList<MutableMap<String, String>>()
        val params = HashMap<String, Any>()
        params["productID"] = productId
        val requester = NetworkRequester()
        try {
            // The request runs on the calling thread; the presenter calls it from the io
            // scheduler.
            val response = requester.request(requester.buildParams(params), ServerConfig.ApiUrls.stockDetailUrl(), 1)
            if (response.isSuccess()) {
                val jsonObject = JsonParser.parseToMap<Any>(response.getMessage())
                // Only a non-null, non-empty response object with a "data" key is read. A missing
                // or empty list leaves the result empty.
                if (jsonObject != null && !jsonObject.isEmpty() && jsonObject.containsKey("data")) {
                    val stockList = JsonParser.parseList<MutableMap<String, String>>(jsonObject["data"])
                    if (stockList != null && !stockList.isEmpty()) {
                        dataList.addAll(stockList)
                    }
                }
            } else {
                // On an unsuccessful response the server message is shown as a toast.
                com.ixsalia.util.ToastUtil.showToast(response.getMessage())
            }
        } catch (e: Exception) {
            // Any exception from the request or parsing is only printed.
            e.printStackTrace()
        }

        return dataList
    }
}
