/*
 * Finds, for an order number in the current shop, the origin order number and operation time kept
 * in the product document extension table. The query is built as a string, with the order number
 * escaped and the shop id taken from ShopSession, then read through rawQuery.
 */
package com.ixsalia.report.interactor.changepayment

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.ixsalia.db.base.BaseUseCase
import com.ixsalia.db.base.DaoTraits
import com.ixsalia.util.Optional
import com.ixsalia.usecase.result.Result2

class GetOriginOrderNoUseCase(override val database: SQLiteDatabase) : BaseUseCase<GetOriginOrderNoUseCase.OrderNoRequest, Result2<Optional<Pair<String, Long>>>>(), DaoTraits, ShopSession {

    override fun execute(requestValues: OrderNoRequest): Result2<Optional<Pair<String, Long>>> {
        val sql = StringBuilder()
                .append("SELECT ext.sSpareField5 originNo, ext.nOperationTime nOperationTime")
                .append(" from ").append("t_productdoc doc")
                .append(" LEFT JOIN ").append("T_PRODUCTDOC_EXT1 ext ")
                .append(" ON doc._id = ext.nProductDocID ")
                .append(" WHERE doc.sOrderNo = " + DatabaseUtils.sqlEscapeString(requestValues.orderNo) + " ")
                .append(" AND doc.nShopID = " + shopId + " ")
                .append(" ORDER BY doc._id ")

        return rawQuery { sql.toString() }.use {
            it.first {
                val orderNo = it.nullableString("originNo")
                // A null or empty originNo, as when the LEFT JOIN finds no extension row, yields
                // an empty Optional instead of a pair.
                Result2(
                        if (orderNo != null && !TextUtils.isEmpty(orderNo))
                            Optional.of(orderNo to it.long("nOperationTime"))
                        else Optional.empty()
                )
            }
        }
    }

    class OrderNoRequest(val orderNo: String, orderTime: String) : BaseUseCase.Request
}
