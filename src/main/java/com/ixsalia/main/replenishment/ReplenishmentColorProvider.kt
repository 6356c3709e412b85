/*
 * Builds the color and size pick lists for replenishing a parent product from the products stored
 * under that parent. Each call opens its own RetailProductBusinessModel and queries it with the
 * type value read from DbCommonMethod. It turns each product row into a selection entity, appends
 * one extra entry of the first type at the end, and closes the model before returning.
 * getSizesForColor takes a ColorSelectEntity and a ProductEntity from the caller.
 */
package com.ixsalia.main.replenishment

import android.content.Context

import com.ixsalia.db.DbCommonMethod
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.product.ColorSelectEntity
import com.ixsalia.product.SizeSelectEntity
import com.ixsalia.product.models.RetailProductBusinessModel

import java.util.ArrayList

class ReplenishmentColorProvider(private val context: Context): ReplenishmentDataSource {
    override fun getColors(parentId: Long): ArrayList<ColorSelectEntity> {
        // 先去数据库 库存界面的颜色
        val retailProductBusinessModel = RetailProductBusinessModel(context)
        val productMultiItemListFromSuspectedPLUS = retailProductBusinessModel.getProductsByType(parentId, DbCommonMethod.getValue("tp"))
        val colorList = ArrayList<ColorSelectEntity>()
        // map is used here only for its side effect. Each stored product adds one default-type
        // entry with that product's color, so three products give three color entries before the
        // trailing entry.
        productMultiItemListFromSuspectedPLUS.map {
            colorList.add(
                ColorSelectEntity(
                    ColorSelectEntity.defaultType(),
                    parentId,
                    it.productEntity.clothesSizeInfo.color
                )
            )
        }
        // 添加增加颜色默认项
        colorList.add(
            ColorSelectEntity(ColorSelectEntity.firstType(), parentId, ColorInfo()).also {
                // The default entry borrows the first product's entity, if there is one.
                productMultiItemListFromSuspectedPLUS.firstOrNull()?.let { first -> it.productEntity = first.productEntity }
            }
        )
        retailProductBusinessModel.close()
        return colorList
    }

    override fun getSizesForColor(parentId: Long, color: ColorSelectEntity, entity: ProductEntity?): ArrayList<SizeSelectEntity> {
        val retailProductBusinessModel = RetailProductBusinessModel(context)
        // 获取颜色下对应的所有尺码
        val productMultiItemListFromSuspectedPLUS = retailProductBusinessModel.getProductsByColor(parentId, color.colorInfo.id ,DbCommonMethod.getValue("tp"))
        val sizeList = ArrayList<SizeSelectEntity>()
        // Each match becomes a second-type entry keyed by its product ID. Its stock price is
        // passed for both price arguments, and its entity is attached.
        productMultiItemListFromSuspectedPLUS.map {
            sizeList.add(
                SizeSelectEntity(
                    SizeSelectEntity.secondType(),
                    it.productEntity.ID,
                    parentId,
                    color,
                    it.productEntity.clothesSizeInfo.size,
                    it.productEntity.stockPrice,
                    it.productEntity.stockPrice
                ).also { size ->
                    size.productEntity = it.productEntity
                })
        }
        // The trailing first-type entry has ID 0 and an empty SizeInfo. Its entity is built from
        // the caller's entity, which must not be null or !! throws. Quantity and member price are
        // then set to zero and the size info is cleared, so the entry starts with nothing of its
        // own.
        sizeList.add(
            SizeSelectEntity(
                SizeSelectEntity.firstType(),
                0,
                parentId,
                color,
                SizeInfo()
            ).also { size ->
                size.productEntity = ProductEntity(entity!!, 0)
                size.productEntity!!.quantity = 0.0
                size.productEntity!!.quantity = 0.0
                size.productEntity!!.memberPrice = 0.0
                size.productEntity!!.clothesSizeInfo = null
            }
        )
        retailProductBusinessModel.close()

        return sizeList
    }
}
