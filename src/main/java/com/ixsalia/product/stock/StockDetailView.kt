/*
 * Callbacks through which the activity receives remote and local stock rows.
 */
package com.ixsalia.product.stock

interface StockDetailView {
    fun addRemoteData(map: java.util.ArrayList<Map<String, String>>)
    fun addLocalData(map: java.util.ArrayList<Map<String, String>>)
}
