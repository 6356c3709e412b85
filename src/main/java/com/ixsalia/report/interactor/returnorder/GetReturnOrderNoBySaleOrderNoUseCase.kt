/*
 * Looks up the order number of a product document whose extension row stores the given sales order
 * number in sSpareField4, limited to the current shop, and returns the first match wrapped in
 * Result2.
 */
package com.ixsalia.report.interactor.returnorder

import android.database.sqlite.SQLiteDatabase

import com.ixsalia.db.base.BaseUseCase
import com.ixsalia.db.base.DaoTraits
import com.ixsalia.usecase.result.Result2
import com.ixsalia.report.interactor.changepayment.ShopSession

/**
 * 根据销售单号查询退货单号
 */
class GetReturnOrderNoBySaleOrderNoUseCase(override val database: SQLiteDatabase)
    : BaseUseCase<GetReturnOrderNoBySaleOrderNoUseCase.RequestValues, Result2<String>>(), DaoTraits, ShopSession {

    override fun execute(requestValues: RequestValues): Result2<String> {
        val builder = StringBuilder()
        // The extension table is joined on nProductDocID so the filter can reach sSpareField4, and
        // DISTINCT collapses repeated order numbers when several extension rows point at one
        // document.
        builder.append("SELECT DISTINCT doc.sOrderNo orderNo FROM T_PRODUCTDOC doc INNER JOIN T_PRODUCTDOC_EXT1 ext ON ext.nProductDocID = doc._id ")
        // 单号中的单引号需转义后再拼接
        builder.append(" WHERE ext.sSpareField4 = '${requestValues.salesOrderNo.replace("'", "''")}' AND doc.nShopId = $shopId")
        val orderNo = queryCursor { builder.toString() }.use {
            it.readFirst { readString("orderNo") }
        }
        return Result2(orderNo)
    }

    /**
     * @param salesOrderNo          销售单号
     */
    class RequestValues(val salesOrderNo: String, unused: Long) : BaseUseCase.Request
}
