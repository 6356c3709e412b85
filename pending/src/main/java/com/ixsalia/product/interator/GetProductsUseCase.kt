/*
 * Loads the products of one shop and one product type from SQLite and turns each row into a
 * ProductEntity or, for meal-set rows, a MealSetEntity. executeUseCase routes the request to
 * executeByType. executeByType rewrites the caller's sort order, runs one raw query that
 * left-joins T_PRODUCT with T_PRODUCT_EXT1, and maps the cursor into a ProductsResult. The shop id
 * and the sort-by-field preference are read from RootApplication's preference manager on every
 * call, so a change there applies to the next query.
 */
package com.ixsalia.product.interator

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.DaoTraits
import com.ixsalia.domain.usecase.UseCase
import com.ixsalia.db.entity.MealSetEntity
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.util.StringUtil
import javax.activation.UnsupportedDataTypeException

class GetProductsUseCase(override val database: SQLiteDatabase) :
    UseCase<GetProductsUseCase.ProductRequest, GetProductsUseCase.ProductsResult>(), DaoTraits {


    override fun executeUseCase(request: ProductRequest): ProductsResult {
        // Only ProductTypeRequest is handled; any other ProductRequest subtype ends in
        // UnsupportedDataTypeException.
        return when (request) {
            is ProductRequest.ProductTypeRequest -> {
                executeByType(request)
            }
            else -> throw UnsupportedDataTypeException()
        }
    }

    private fun executeByType(request: ProductRequest.ProductTypeRequest): ProductsResult {
        // The lambda returns the SQL text. Its WHERE clause limits rows to the current shop, the
        // requested type, the two listed status codes and nFoodCategory 0 or 2, so the mapping
        // below only ever sees those two categories.
        return rawQuery {
            var order = request.order
            // Qualify the sort columns with the product table alias
            if (order.contains("_id") || order.contains("nSpareField4") || order.contains("LOWER(sText)")) {
                // Column names get the pro. prefix so they stay unambiguous across the join; for
                // example "_id DESC" becomes "pro._id DESC".
                order = order.replace("_id", "pro._id").replace("nSpareField4", "pro.nSpareField4")
                // LOWER(sText) becomes LOWER(pro.sSpareField5) when the preference asks to sort by
                // that field, else LOWER(pro.sText).
                order = order.replace(
                    "LOWER(sText)", if (RootApplication.getIxsaliaPreferenceManager().isSortBySpareField5()) {
                        "LOWER(pro.sSpareField5)"
                    } else {
                        "LOWER(pro.sText)"
                    }
                )
            } else {
                // Any other order that StringUtil.isNull does not reject gets the prefix once at
                // the front, so "fSalePrice DESC" becomes "pro.fSalePrice DESC"; otherwise the
                // sort falls back to pro._id.
                if (!StringUtil.isNull(order)) order = "pro.$order"
                else order = "pro._id"
            }
            "SELECT pro._id id,pro.sProductName,pro.fSalePrice,pro.nStockQty,pro.nProductStatus,pro.nProductType,pro.sProductNumber," +
                    "pro.fDiscountSalePrice,pro.nFoodCategory,pro.sSpareField3,pro.sSpareField5,pro.fStockPrice,ext.sSpareField2 priceType " +
                    "FROM T_PRODUCT pro LEFT JOIN T_PRODUCT_EXT1 ext ON pro._id = ext._id " +
                    "WHERE pro.nShopID=" + RootApplication.getIxsaliaPreferenceManager().shopId + " " +
                    "AND pro.nProductType=" + request.productType + " " +
                    "AND (pro.nProductStatus=600001 OR pro.nProductStatus=600002) " +
                    "AND (pro.nFoodCategory=0 OR pro.nFoodCategory=2) " +
                    "ORDER BY " + order + " "
        }.use { cursor ->
            cursor.yieldList(true) { c ->
                if (c.long("nFoodCategory") == 2L) {
                    // Category 2 rows become meal sets only when sSpareField3 holds at least three
                    // characters; a null or shorter value maps the row to null.
                    val sSpareField3 = c.nullableString("sSpareField3")
                    if (sSpareField3 != null && sSpareField3.length >= 3) {
                        MealSetEntity(
                            c.long("id"),
                            c.string("sProductName"),
                            c.nullableString("sSpareField5"),
                            c.double("fSalePrice"),
                            c.long("nProductStatus").toInt(),
                            c.long("nProductType"),
                            c.double("fDiscountSalePrice"),
                            sSpareField3
                        ).apply {
                            // priceType comes from the joined ext.sSpareField2, read with "0" as
                            // the default and parsed by StringUtil.parseInt.
                            priceType = c.string("priceType", "0").let { StringUtil.parseInt(it) }
                        }
                    } else null
                } else {
                    // Category 0 rows become plain products. Stock quantity defaults to 0.0, and
                    // the last two constructor arguments are fixed at an empty string and 0.0.
                    ProductEntity(
                        c.long("id"),
                        c.string("sProductName"),
                        c.nullableString("sSpareField5"),
                        c.double("fSalePrice"),
                        c.double("nStockQty", 0.0),
                        c.long("nProductStatus").toInt(),
                        c.long("nProductType"),
                        c.nullableString("sProductNumber"),
                        c.double("fDiscountSalePrice"),
                        "",
                        0.0
                    ).apply {
                        Log.d("priceStringType", c.string("priceType", "0").let { StringUtil.parseInt(it) }.toString())
                        Log.d("priceStringType", c.string("priceType", "0"))
                        // Stock price and price type are assigned on the built object, with
                        // stockPrice falling back to 0.0.
                        stockPrice = c.double("fStockPrice", 0.0)
                        priceType = c.string("priceType", "0").let { StringUtil.parseInt(it) }
                    }
                }
            }
        }.let { ProductsResult(it) }
    }


    /**
     * Sealed, so the when in executeUseCase can match on request kinds. ProductTypeRequest carries
     * the type to filter on and an ORDER BY fragment that executeByType prefixes.
     */
    sealed class ProductRequest : UseCase.Request {

        class ProductTypeRequest(val productType: Long, val order: String) : ProductRequest()
    }


    /**
     * Meal-set rows share this list with plain products, so callers tell them apart by runtime
     * type.
     */
    class ProductsResult(val products: List<ProductEntity>) : UseCase.Response
}
