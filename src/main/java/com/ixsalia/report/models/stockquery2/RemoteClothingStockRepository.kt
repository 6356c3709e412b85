/*
 * Fetches clothing stock from the server. Page, limit and the search text are encoded into request
 * parameters and sent to the clothing stock query URL, and each parsed JSON record becomes a
 * ProductEntity with price, quantity, barcode, stock price, type and discount price. Each entity
 * also gets a ClothesSizeInfo holding its colour and size. The method returns null for an
 * unsuccessful response or for any exception, and otherwise a list that is empty when the server
 * sends no records.
 */
package com.ixsalia.report.models.stockquery2

import android.content.Context
import android.text.TextUtils

import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ServerConfig
import com.ixsalia.util.common.NumberUtil
import com.ixsalia.util.StringUtil
import com.ixsalia.util.json.JsonParser
import com.ixsalia.vip.R

/**
 * 联网库存查询
 */
class RemoteClothingStockRepository : ClothingStockQueryRepository {
    override fun search(searchText: String, isBarcodeSearch: Boolean, limit: Int, page: Int, context: Context): ArrayList<ProductEntity>? {
        val requestParams = HashMap<String, Any>()
        requestParams["page"] = page
        requestParams["limit"] = limit
        requestParams["filter1"] = searchText
        var requetser = NetworkRequester()

        val params = requetser.encodeParams(requestParams)

        val productEntityList = ArrayList<ProductEntity>()
        // Any failure, whether network, parsing or cast, is logged and null is returned, so a
        // failed query is not mistaken for an empty or partial result.
        try {
            val response = requetser.request(params, ServerConfig.ApiUrls.clothingStockQueryUrl(), 1)
            // A non-success response (no network, HTTP error) is a failed query too.
            if (!response.isSuccess) {
                return null
            } else {
                // Each record is read as a map from field name to value. Every field is cast to
                // String?, so a field that arrives as a number or another non-string type throws
                // ClassCastException, and the whole search then returns null.
                val cmmdtyGroupList = JsonParser.parse(response.body)
                for (productInfo in cmmdtyGroupList) {
                    val commdityID = StringUtil.parseLong(productInfo["_id"] as String?)
                    val commdityName = productInfo["sProductName"] as String?

                    val commdityInfo = ProductEntity.ProductEntityBuilder(commdityID, commdityName, "")
                    val salePrice = StringUtil.parseDouble(productInfo["fSalePrice"] as String?)
                    commdityInfo.price(NumberUtil.round(salePrice, 0.0))

                    // The same nStockQty field is parsed again as an Int below for the
                    // ClothesSizeInfo.
                    commdityInfo.qty(StringUtil.parseDouble(productInfo["nStockQty"] as String?))

                    commdityInfo.barcode(productInfo["sBarcode"] as String?)

                    commdityInfo.stockPrice(StringUtil.parseDouble(productInfo["fStockPrice"] as String?))

                    val productType = StringUtil.parseLong(productInfo["nProductType"] as String?)
                    commdityInfo.type(productType)

                    commdityInfo.vipPrice(StringUtil.parseDouble(productInfo["fDiscountSalePrice"] as String?))

                    val entity = commdityInfo.build()

                    val colorId = productInfo["colorID"]
                    //colorID 颜色编号
                    val parsedColorId = StringUtil.parseInt(colorId as String?)
                    //colorName 颜色名称
                    val colorName = productInfo["colorName"]
                    val colorNameStr = (colorName as String?) ?: ""
                    // A missing or empty colour name is replaced by the app's none string, and the
                    // size name below gets the same fallback.
                    val colorNameTemp = if (TextUtils.isEmpty(colorNameStr)) context.getString(R.string.none) else colorNameStr
                    val colorInfo = ColorInfo(parsedColorId, colorNameTemp, false, false)

                    //size 尺码名称
                    val sizeTemp = productInfo["size"] as String?
                    val sizeNameStr = sizeTemp ?: ""
                    val sizeName = if (TextUtils.isEmpty(sizeNameStr)) context.getString(R.string.none) else sizeNameStr
                    val sizeId = StringUtil.parseLong(productInfo["sizeID"] as String?)
                    val sizeInfo = SizeInfo(sizeName, sizeId, false, true, -1)
                    val stockQty = StringUtil.parseInt(productInfo["nStockQty"] as String?)
                    // This is the same _id as commdityID above, parsed again for the size info.
                    val productId = StringUtil.parseLong(productInfo["_id"] as String?)
                    val clothesSizeInfo = ClothesSizeInfo(colorInfo, sizeInfo, stockQty, false, productId)

                    // Each entity carries exactly one colour and size pairing, so every record
                    // becomes its own list entry.
                    entity.clothesSizeInfo = clothesSizeInfo
                    productEntityList.add(entity)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        // Reached only when the response succeeded and every record parsed, so a response with
        // zero records gives an empty list rather than null.
        return productEntityList
    }
}
