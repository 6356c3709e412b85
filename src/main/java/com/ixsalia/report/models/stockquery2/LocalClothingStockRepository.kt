/*
 * Searches stock in the local database through RetailProductBusinessModel. The model's search
 * condition is combined with LIKE matches on barcode and product name, and the model is closed
 * afterwards whether or not the query throws. Empty search text skips the query and returns an
 * empty list, and an exception from the query propagates after the close.
 */
package com.ixsalia.report.models.stockquery2

import android.content.Context
import android.text.TextUtils

import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.product.models.RetailProductBusinessModel

/**
 * 本地库存查询
 */
class LocalClothingStockRepository : ClothingStockQueryRepository {
    override fun search(searchText: String, isBarcodeSearch: Boolean, limit: Int, page: Int, context: Context): ArrayList<ProductEntity>? {
        val productBusinessModel = RetailProductBusinessModel(context)
        var list: ArrayList<ProductEntity> = arrayListOf()

        try {
            if (!TextUtils.isEmpty(searchText)) {// 如果搜索关键词不为空
                val conditionAndCategorySql = productBusinessModel.buildSearchCondition(searchText, isBarcodeSearch)
                // 关键词中的单引号需转义后再拼接
                val escapedText = searchText.replace("'", "''")
                // The condition's first part is OR-ed with both LIKE clauses inside one
                // parenthesised AND term. For example, text ab gives "or tp.sBarcode like '%ab%'
                // or tp.sProductName like '%ab%'", and the rows are grouped per tp._id. The
                // condition's second part is passed separately.
                list = productBusinessModel.queryClothStockList(limit, page, " and ( " + conditionAndCategorySql.first + " or  tp.sBarcode like '%" + escapedText + "%'  or  tp.sProductName like '%" + escapedText + "%' ) group by tp._id \n",
                        conditionAndCategorySql.second)
            }
        } finally {
            // Runs on both a normal return and an exception, so the model is released either way.
            productBusinessModel.close()
        }
        return list
    }
}
