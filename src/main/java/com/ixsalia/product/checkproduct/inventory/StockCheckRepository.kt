/*
 * Backs the store stock-count screens with server calls. Each method builds a parameter map,
 * passes it through NetworkRequester.buildParams and request, and turns the reply into ProductSku
 * lists, counts, flags or IDs. getCheckStatus opens a count order and returns its millisecond ID.
 * The list and search methods page through counted, uncounted or matching products for a
 * relatedID, and insertProduct, updateProduct and deleteProduct change single entries of that
 * count. The read methods catch exceptions and fall back to empty lists, 0 or false, while the
 * write methods, getCheckStatus and getLastSyncTime let request exceptions reach the caller.
 */
package com.ixsalia.product.checkproduct.inventory

import android.content.Context
import android.text.TextUtils
import com.ixsalia.db.chaininventory.PosOrderModel
import com.ixsalia.db.chaininventory.ProductInventoryCheckModel
import com.ixsalia.db.chaininventory.ProductModel
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.ProductSku
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.network.LqkNetWorkException
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ServerConfig
import com.ixsalia.product.checkproduct.datasource.ProductCheckRepository
import com.ixsalia.util.ToastUtil
import com.ixsalia.util.json.JsonParser
import com.ixsalia.vip.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * 门店盘点数据来源
 */
internal class StockCheckRepository(private val mContext: Context) : ProductCheckRepository {

    /**
     * Asks the server for one page of products matching filter and maps each row to a ProductSku.
     * On a failed reply the server message is toasted and an empty list returned. An exception,
     * such as a missing productName or productBarcode hitting !!, stops the loop and returns the
     * rows mapped before it, because productList is filled in place.
     */
    override fun searchProducts(filter: String, pageSize: Int, page: Int, relatedID: Long): List<ProductSku> {

        val paras = HashMap<String, Any?>()
        val productList = ArrayList<ProductSku>()
        paras["page"] = page
        paras["limit"] = pageSize
        paras["relatedID"] = relatedID
        paras["filter"] = filter
        val networkRequester = NetworkRequester()
        try {
            val lqkResponse = networkRequester.request(networkRequester.buildParams(paras as Map<*, *>), ServerConfig.ApiUrls.inventoryProductSearchUrl(), 1)
            if (lqkResponse.isSuccess) {
                // The cast is not checked element by element, so every row is assumed to map its
                // keys to string values.
                val data = JsonParser.parseList(lqkResponse.message) as List<Map<String, String?>>
                val size = data.size
                for (i in 0 until size) {
                    val colorValue = ToastUtil.parseInt(data[i]["colorValue"])
                    val colorID = ToastUtil.parseLong(data[i]["colorID"])
                    var colorName: String? = data[i]["colorName"]
                    // The reply can carry the literal text "null", which is folded into the empty
                    // case. That way "null", an absent key and an empty string all show the
                    // R.string.none label: "null" becomes "", then the label. TextUtils.isEmpty
                    // treats null as empty too, which is why colorName!! below cannot fail.
                    if (colorName == "null") {
                        colorName = ""
                    }
                    if (TextUtils.isEmpty(colorName)) {
                        colorName = mContext.getString(R.string.none)
                    }
                    val colorEntity = ColorInfo(colorValue, colorName!!, false, true, colorID)
                    var sizeName: String? = data[i]["sizeValue"]
                    if (sizeName == "null") {
                        sizeName = ""
                    }
                    val sizeID = ToastUtil.parseLong(data[i]["sizeID"])
                    if (TextUtils.isEmpty(sizeName)) {
                        sizeName = mContext.getString(R.string.none)
                    }
                    val sizeEntity = SizeInfo(sizeName!!, sizeID, false, true)
                    // An entry is enabled only when the row belongs to the requested relatedID.
                    // For example, relatedID 12 with nRelatedID "12" gives an enabled entry, while
                    // nRelatedID "7" gives a disabled one.
                    val entityEnable = ToastUtil.parseLong(data[i]["nRelatedID"]) == relatedID
                    // The product ID is carried in createTime and orderDetailID in id.
                    // insertProduct and updateProduct send createTime back as nProductID and
                    // deleteProduct sends id, so these mappings must stay in step with those
                    // methods.
                    val productEntity = ProductSku.Builder()
                            .setEnabled(entityEnable)
                            .setCreateTime(ToastUtil.parseLong(data[i]["productID"]))
                            .setName(data[i]["productName"]!!)
                            .setBarcode(data[i]["productBarcode"]!!)
                            .setQuantity(ToastUtil.parseDouble(data[i]["oldStockQuantity"]))
                            .setPurchasePrice(ToastUtil.parseDouble(data[i]["fQuantity"]))
                            .setCount(ToastUtil.parseInt(data[i]["nInventoryReason"]))
                            .setId(ToastUtil.parseLong(data[i]["orderDetailID"]))
                            .setColor(colorEntity)
                            .setSize(sizeEntity)
                            .build()
                    productList.add(productEntity)
                }
            } else {
                ToastUtil.showToast(lqkResponse.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return productList
    }


    /**
     * Pages through the products not yet counted for relatedID and maps rows the same way as
     * searchProducts. Entries are always built disabled and, unlike the other lists, set no id or
     * count, only the stock quantity.
     */
    override fun listUncheckedProducts(pageSize: Int, page: Int, relatedID: Long):
            List<ProductSku> {
        val productCheckModel = ProductInventoryCheckModel(mContext)
        productCheckModel.productListSql(pageSize, page)
        productCheckModel.close()
        val productEntities: MutableList<ProductSku> = ArrayList()
        // 分页查询商品信息
        val paras = HashMap<String, Any?>()
        paras["page"] = page
        paras["limit"] = pageSize
        paras["relatedID"] = relatedID
        val networkRequester = NetworkRequester()
        try {
            val lqkResponse = networkRequester.request(networkRequester.buildParams(paras as Map<*, *>), ServerConfig.ApiUrls.uncheckedProductListUrl(), 1)
            if (lqkResponse.isSuccess) {
                val data = JsonParser.parseList(lqkResponse.message) as List<Map<String, String?>>
                val size = data.size
                for (i in 0 until size) {
                    val colorValue = ToastUtil.parseInt(data[i]["colorValue"])
                    val colorID = ToastUtil.parseLong(data[i]["colorID"])
                    var colorName: String? = data[i]["colorName"]
                    if (colorName == "null") {
                        colorName = ""
                    }
                    if (TextUtils.isEmpty(colorName)) {
                        colorName = mContext.getString(R.string.none)
                    }
                    val colorEntity = ColorInfo(colorValue, colorName!!, false, true, colorID)
                    val sizeValue = data[i]["sizeValue"]
                    // Same "null"-to-empty folding as the color name, written as one expression,
                    // so isEmpty below turns it into the none label.
                    var sizeName: String? = if (sizeValue == "null") "" else sizeValue
                    val sizeID = ToastUtil.parseLong(data[i]["sizeID"])
                    if (TextUtils.isEmpty(sizeName)) {
                        sizeName = mContext.getString(R.string.none)
                    }
                    val sizeEntity = SizeInfo(sizeName!!, sizeID, false, true)
                    val productEntity: ProductSku = ProductSku.Builder()
                            .setEnabled(false)
                            .setCreateTime(ToastUtil.parseLong(data[i]["productID"]))
                            .setName(data[i]["productName"]!!)
                            .setBarcode(data[i]["productBarcode"]!!)
                            .setColor(colorEntity)
                            .setSize(sizeEntity)
                            .setQuantity(ToastUtil.parseDouble(data[i]["oldStockQuantity"]))
                            .build()
                    productEntities.add(productEntity)
                }
            } else {
                ToastUtil.showToast(lqkResponse.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return productEntities
    }

    /**
     * Removes one counted entry by its id (the orderDetailID or _id read by searchProducts and
     * listProducts) within relatedID. It returns true on success and false after a toast. The
     * request is not wrapped in try, so its exceptions reach the caller.
     */
    override fun deleteProduct(productEntity: ProductSku, relatedID: Long): Boolean {
        val paras = HashMap<String, Any?>()
        paras["id"] = productEntity.id
        paras["nRelatedID"] = relatedID
        val networkRequester = NetworkRequester()
        val lqkResponse = networkRequester.buildParams(paras as Map<*, *>)
        val success: Boolean
        val reponse = networkRequester.request(lqkResponse, ServerConfig.ApiUrls.deleteInventoryProductUrl(), 1)
        if (reponse.isSuccess) {
            success = true
        } else {
            success = false
            // Code 400001 is raised as LqkNetWorkException carrying the localized
            // already-submitted message and the server text as cause. No toast is shown in that
            // case because the throw comes first.
            if (reponse.code == 400001) {
                throw LqkNetWorkException(400001, mContext.getString(com.ixsalia.rhodolite.R.string.stock_inventory_dealing_with_failures_order_already_submitted), Throwable(reponse.message))
            }
            ToastUtil.showToast(reponse.message)
        }


        return success
    }

    /**
     * Returns (true, nStockQty) when the server answers with a map, otherwise (false, 0.0). A
     * failed reply, a null parse result or an exception all keep the default, so the flag tells a
     * real zero apart from no answer.
     */
    override fun getStockDifference(productID: Long): Pair<Boolean, Double> {
        var stockDifference = Pair(false, 0.0)
        val paras = HashMap<String, Any?>()
        ProductModel(mContext).close()
        paras["productID"] = productID
        val networkRequester = NetworkRequester()
        try {
            val lqkResponse = networkRequester.request(networkRequester.buildParams(paras as Map<*, *>),
                    ServerConfig.ApiUrls.productStockUrl(), 1)
            if (lqkResponse.isSuccess) {
                val data = JsonParser.parseMap(lqkResponse.message)
                data?.let {
                    // A missing nStockQty reaches parseDouble as null, and the pair is still
                    // marked true.
                    val stockDifferenceValue = ToastUtil.parseDouble(data["nStockQty"]?.toString())
                    stockDifference = Pair(true, stockDifferenceValue)
                }
            } else {
                ToastUtil.showToast(lqkResponse.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return stockDifference
    }

    /**
     * Pages through the products already counted for relatedID. Every entry is enabled and takes
     * its id from _id, which deleteProduct later sends back.
     */
    override fun listProducts(pageSize: Int, page: Int, relatedID: Long): List<ProductSku> {
        val productListModel = ProductInventoryCheckModel(mContext)
        productListModel.productCheckSql(pageSize, page)
        productListModel.close()
        val productEntities: MutableList<ProductSku> = ArrayList()
        // 分页查询商品信息
        val paras = HashMap<String, Any?>()
        paras["page"] = page
        paras["limit"] = pageSize
        paras["relatedID"] = relatedID
        val networkRequester = NetworkRequester()
        try {
            val lqkResponse = networkRequester.request(networkRequester.buildParams(paras as Map<*, *>), ServerConfig.ApiUrls.checkedProductListUrl(), 1)
            if (lqkResponse.isSuccess) {
                val data = JsonParser.parseList(lqkResponse.message) as List<Map<String, String?>>
                for (i in data.indices) {
                    val colorValue = ToastUtil.parseInt(data[i]["colorValue"])
                    val colorID = ToastUtil.parseLong(data[i]["colorID"])
                    var colorName: String? = data[i]["colorName"]
                    if (colorName == "null") {
                        colorName = ""
                    }
                    if (TextUtils.isEmpty(colorName)) {
                        colorName = mContext.getString(R.string.none)
                    }
                    val colorEntity = ColorInfo(colorValue, colorName!!, false, true, colorID)
                    var sizeName: String? = data[i]["sizeValue"]
                    if (sizeName == "null") {
                        sizeName = ""
                    }
                    val sizeID = ToastUtil.parseLong(data[i]["sizeID"])
                    if (TextUtils.isEmpty(sizeName)) {
                        sizeName = mContext.getString(R.string.none)
                    }
                    val sizeEntity = SizeInfo(sizeName!!, sizeID, false, true)
                    val productEntity = ProductSku.Builder()
                            .setEnabled(true)
                            .setCreateTime(ToastUtil.parseLong(data[i]["productID"]))
                            .setName(data[i]["productName"]!!)
                            .setBarcode(data[i]["productBarcode"]!!)
                            .setQuantity(ToastUtil.parseDouble(data[i]["oldStockQuantity"]))
                            .setId(ToastUtil.parseLong(data[i]["_id"]!!))
                            .setPurchasePrice(ToastUtil.parseDouble(data[i]["fQuantity"]!!))
                            .setCount(ToastUtil.parseInt(data[i]["nInventoryReason"]))
                            .setColor(colorEntity)
                            .setSize(sizeEntity)
                            .build()
                    productEntities.add(productEntity)
                }
            } else {
                ToastUtil.showToast(lqkResponse.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return productEntities
    }

    /**
     * Sends the edited entry, keyed by createTime as nProductID, within relatedID. It returns true
     * on success and false after a toast, throws LqkNetWorkException on code 400001 and lets any
     * exception from the request reach the caller.
     */
    override fun updateProduct(productEntity: ProductSku, relatedID: Long): Boolean {
        val paras = HashMap<String, Any?>()
        paras["nProductID"] = productEntity.createTime
        paras["sProductName"] = productEntity.name
        paras["nInventoryReason"] = productEntity.count
        paras["fStockQuantity"] = productEntity.unitPrice
        paras["quantity"] = productEntity.quantity
        paras["nRelatedID"] = relatedID
        val networkRequester = NetworkRequester()
        val lqkResponse = networkRequester.buildParams(paras as Map<*, *>)
        val success: Boolean
        val reponse = networkRequester.request(lqkResponse, ServerConfig.ApiUrls.updateInventoryProductUrl(), 1)
        if (reponse.isSuccess) {
            success = true
        } else {
            success = false
            if (reponse.code == 400001) {
                throw LqkNetWorkException(400001, mContext.getString(com.ixsalia.rhodolite.R.string.stock_inventory_dealing_with_failures_order_already_submitted), Throwable(reponse.message))
            }
            ToastUtil.showToast(reponse.message)
        }
        return success
    }

    /**
     * Opens a new count order whose orderID is the current time in milliseconds and whose orderNo
     * is built from "PD" and the same instant. It returns (success, that time); for example,
     * curTime 5000 gives (true, 5000) on success. The time is returned on failure too, so callers
     * must check the flag before using it as an order ID.
     */
    override fun getCheckStatus(): Pair<Boolean, Long> {
        var status = false
        val curTime = System.currentTimeMillis()
        val orderNO = ToastUtil.createOrderNo("PD", Date(curTime))
        val paras = HashMap<String, Any?>()
        paras["orderNo"] = orderNO
        paras["orderID"] = curTime
        val networkRequester = NetworkRequester()
        val lqkResponse = networkRequester.request(networkRequester.buildParams(paras as Map<*, *>), ServerConfig.ApiUrls.createInventoryOrderUrl(), 1)
        if (lqkResponse.isSuccess) {
            status = true
        } else {
            // Code 400002 is raised as LqkNetWorkException with the localized already-created
            // message instead of being toasted. Any other failure toasts and returns false with
            // the time.
            if (lqkResponse.code == 400002) {
                throw LqkNetWorkException(400002, mContext.getString(com.ixsalia.rhodolite.R.string.stock_inventory_dealing_with_failures_order_already_created), Throwable(lqkResponse.message))
            }
            ToastUtil.showToast(lqkResponse.message)
        }
        return Pair(status, curTime)
    }

    /**
     * Posts orderID together with the SQL text and arguments taken from ProductInventoryCheckModel
     * to the URL from submitInventoryOrderUrl. It returns true only on a successful reply, and
     * false after a toast or on any exception.
     */
    override fun hasPendingCheck(orderID: Long): Boolean {
        val productInventoryCheckModel = ProductInventoryCheckModel(mContext)
        val paras = HashMap<String, Any?>()
        paras["inventoryOrderID"] = orderID
        paras["sql"] = productInventoryCheckModel.checkItemSql()
        // The arguments are sent as a JSON array string. The model is closed only after both the
        // SQL and its arguments have been read from it.
        paras["paras"] = JSONArray(productInventoryCheckModel.checkItemArgs(orderID)).toString()
        productInventoryCheckModel.close()
        val networkRequester = NetworkRequester()
        var isProductsExist: Boolean
        try {
            val reponse = networkRequester.request(networkRequester.buildParams(paras as Map<*, *>), ServerConfig.ApiUrls.submitInventoryOrderUrl(), 1)
            if (reponse.isSuccess) {
                isProductsExist = true
            } else {
                isProductsExist = false
                ToastUtil.showToast(reponse.message)
            }
        } catch (e: Exception) {
            isProductsExist = false
            e.printStackTrace()
        }
        return isProductsExist
    }

    /**
     * 商品入库
     *
     * @param productEntity 商品信息
     * @param relatedID     关联id
     * @return 添加是否成功
     */
    override fun insertProduct(productEntity: ProductSku, relatedID: Long): Boolean {
        // Unlike updateProduct, the entry's id is sent as well. Otherwise the parameters, the
        // return value and the 400001 handling match updateProduct, and request exceptions
        // likewise reach the caller.
        val paras = HashMap<String, Any?>()
        paras["id"] = productEntity.id
        paras["nProductID"] = productEntity.createTime
        paras["sProductName"] = productEntity.name
        paras["nInventoryReason"] = productEntity.count
        paras["fStockQuantity"] = productEntity.unitPrice
        paras["quantity"] = productEntity.quantity
        paras["nRelatedID"] = relatedID
        val networkRequester = NetworkRequester()
        val lqkResponse = networkRequester.buildParams(paras as Map<*, *>)
        val success: Boolean
        val reponse = networkRequester.request(lqkResponse, ServerConfig.ApiUrls.insertInventoryProductUrl(), 1)
        if (reponse.isSuccess) {
            success = true
        } else {
            success = false
            if (reponse.code == 400001) {
                throw LqkNetWorkException(400001, mContext.getString(com.ixsalia.rhodolite.R.string.stock_inventory_dealing_with_failures_order_already_submitted), Throwable(reponse.message))
            }
            ToastUtil.showToast(reponse.message)
        }
        return success
    }

    /**
     * Chooses the checked or unchecked count URL and reads "count" from a JSON object reply. It
     * returns 0 after a toast on a failed reply. It also returns 0 when the reply is not an object
     * or lacks "count", because JSONObject or getString then throws JSONException, which is
     * caught.
     */
    override fun countProducts(checked: Boolean, relatedID: Long): Int {
        val productListModel = ProductInventoryCheckModel(mContext)
        val paras = HashMap<String, Any?>()
        paras["relatedID"] = relatedID
        productListModel.close()
        val networkRequester = NetworkRequester()
        try {
            val url: String = if (checked) ServerConfig.ApiUrls.checkedProductCountUrl() else ServerConfig.ApiUrls.uncheckedProductCountUrl()
            val lqkResponse = networkRequester.request(networkRequester.buildParams(paras as Map<*, *>), url, 1)
            if (lqkResponse.isSuccess) {
                val data = JSONObject(lqkResponse.message)
                return ToastUtil.parseInt(data.getString("count"))
            } else {
                ToastUtil.showToast(lqkResponse.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Asks for order IDs filtered by orderType 0 and orderStatus 0 and returns the first one. It
     * returns 0 when the array is empty or its first item is blank: optString(0) yields "" for an
     * empty array, so an empty reply gives 0.
     */
    override fun getLastSyncTime(): Long {
        val posOrderModel = PosOrderModel(mContext)
        val paras = HashMap<String, Any?>()
        paras["orderType"] = 0 // 指定订单类型为0
        paras["orderStatus"] = 0 // 指定订单状态为0
        posOrderModel.close()
        val networkRequester = NetworkRequester()
        val lqkResponse = networkRequester.request(networkRequester.buildParams(paras as Map<*, *>),
                ServerConfig.ApiUrls.inventoryOrderIdUrl(), 1)
        // require throws IllegalArgumentException on a failed reply. Its message block runs only
        // then, so the toast appears just before the throw. Exceptions from request or from
        // JSONArray on a non-array reply are not caught here either.
        require(lqkResponse.isSuccess) {
            ToastUtil.showToast(lqkResponse.message)
            "must lqkResponse isSuccess, and to get orderID"
        }
        val data = JSONArray(lqkResponse.message)
        val orderID = data.optString(0)
        return if (TextUtils.isEmpty(orderID)) 0 else ToastUtil.parseLong(orderID)
    }
}
