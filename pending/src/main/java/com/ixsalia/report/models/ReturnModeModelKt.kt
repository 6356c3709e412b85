/*
 * Lists sales orders for a report page from the product-document tables in SQLite, one map of
 * display strings per order. initValue must run first: it opens the database for the chosen range
 * and builds the order-number query once, from the keyword, date floor, product filter and user
 * filter, leaving a trailing %s for the page limit. queryOrderList then runs that query and quotes
 * the returned order numbers into an IN list. It fetches per-order totals and item lists with
 * buildOrderDetailSql and formats each row for display. setSearchKeyword and resetToMonthStart
 * only take effect on the next initValue call.
 */
package com.ixsalia.report.models

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.format.Time
import com.ixsalia.basic.RootApplication
import com.ixsalia.rhodolite.R
import com.ixsalia.util.StringUtil
import com.ixsalia.util.ToastUtil
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap

/**
 * 已退货
 */
class ReturnModeModelKt(context: Context) : ReportModel2(context) {

    /**
     * Null or empty means no keyword filter; it is read only when initValue builds the query.
     */
    private var searchKeyword: String? = null

    /**
     * 反查订单号
     */
    private val queryOrderNosSql = StringBuilder()

    /**
     * Joins the values inside each group_concat and is used again as the split pattern when
     * queryOrderList reads those lists back.
     */
    private val separator = ",,"

    /**
     * 接下来查询全部订单的数据
     */
    private fun buildOrderDetailSql(orderNos: String, extOrderNos: String): StringBuilder {
        // 每段 SQL 前后各补一个空格
        fun StringBuilder.plus(text: String): StringBuilder = append(" $text ")

        // Both inner branches return every document column plus an order number. The first matches
        // sOrderNo directly, and the second matches T_PRODUCTDOC_EXT1.sSpareField4, so documents
        // linked through the extension table fall into the same group. Only positive quantities
        // and rows not flagged deleted count.
        return StringBuilder().apply {
            plus("select nDateTime,nPhysicalInventoryID,_orderNo,sum(amount) amount,productNames,productQtys, productTransacTypes,nSpareField2,sSpareField3,fSpareField5,billNo from(")
            plus("SELECT")
            plus("  fulldoc.nDateTime,")
            plus("  fulldoc.nPhysicalInventoryID,")
            plus("  fulldoc._orderNo,")

            // Direction 300002 adds the received value and any other direction subtracts it, e.g.
            // 50 under 300002 and 20 under another direction gives amount 30.
            plus("  sum(CASE WHEN fulldoc.nStcokDirection = 300002")
            plus("    THEN fulldoc.fReceived")
            plus("      ELSE -fulldoc.fReceived END)                                                amount,")

            // Names, quantities and types are concatenated per order with separator, and
            // queryOrderList pairs the entries by position. The name falls back to the document's
            // own when no t_product row matches.
            plus("  group_concat(ifnull(t_product.sProductName, fulldoc.sProductName), '$separator')   productNames,")
            plus("  group_concat(fulldoc.nProductQty, '$separator')                                    productQtys,")
            plus("  group_concat(fulldoc.nProductTransacType, '$separator')                            productTransacTypes,")

            plus("  fulldoc.nSpareField2,")
            plus("  fulldoc.sSpareField3,")
            //“单号”
            plus("  fulldoc.sSpareField1 billNo,")
            plus("  fulldoc.fSpareField5")
            plus("FROM (")
            plus("       SELECT")
            plus("         doc.sOrderNo _orderNo,")
            plus("         doc.*")
            plus("       FROM T_PRODUCTDOC doc")
            plus("       WHERE sOrderNo IN (").plus(orderNos).plus(") AND nProductQty > 0")
            plus("       AND (doc.nDeletionFlag ISNULL OR doc.nDeletionFlag != 1)")
            plus("       UNION ALL ")
            plus("       SELECT")
            plus("         ext.sSpareField4,")
            plus("         doc.*")
            plus("       FROM T_PRODUCTDOC doc")
            plus("         LEFT JOIN T_PRODUCTDOC_EXT1 ext ON ext.nProductDocID = doc._id")
            plus("       WHERE ext.sSpareField4 IN (").plus(extOrderNos).plus(")")
            plus("       AND nProductQty > 0")
            plus("       AND (doc.nDeletionFlag ISNULL OR doc.nDeletionFlag != 1)")
            plus("     ) fulldoc")
            plus("  LEFT JOIN t_product ON t_product._id = fulldoc.nProductID")
            plus("")
            // The inner grouping already gives one row per order, so the outer GROUP BY keeps one
            // row per order and adds the newest-first sort.
            plus("GROUP BY fulldoc._orderNo")
            plus(")")
            plus("  GROUP BY  _orderNo ORDER BY nDateTime DESC")
        }
    }

    /**
     * Returns empty for a quantity of one written as 1.0, 1.00 and so on, and otherwise " X" plus
     * the formatted quantity. For example, "2.0" gives " X" + formatQuantity("2.0"), while "-1.0"
     * and "1" do not match the pattern and get a suffix.
     */
    private fun formatQtySuffix(s: String) = if (s.matches("1\\.0+".toRegex())) "" else " X" + ToastUtil.formatQuantity(s)

    override fun getDefaultValues() = doubleArrayOf()
    override fun initValue(initValueEntity: ReportInitValueEntity) {
        try {
            // A failure here is only printed, so database keeps whatever it held before and
            // queryOrderList uses that.
            database = openDatabase(initValueEntity.start, initValueEntity.end)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 每段 SQL 前后各补一个空格
        fun StringBuilder.plus(text: String): StringBuilder = append(" $text ")

        // New criteria restart paging, and the builder is cleared so that repeated calls do not
        // append a second query.
        pageNo = 0
        queryOrderNosSql.delete(0, queryOrderNosSql.length)
        // The start is raised to monthStartMillis when that is later; at its default of 0 the
        // range start applies as given. Only the first union branch uses this range.
        val dateRangePart = "doc.nDateTime >= ${maxOf(initValueEntity.start, monthStartMillis)} AND doc.nDateTime<= ${initValueEntity.end} AND "
        // A keyword of only spaces passes the empty check and trims to nothing, so each LIKE
        // becomes '%%' and matches any non-null value.
        val singleReceiptDetail = searchKeyword?.takeIf(String::isNotEmpty)?.let { searchKeyword ->
            // 单引号按 SQL 转义，% 按 String.format 转义
            val keyword = searchKeyword.trim().replace("'", "''").replace("%", "%%")
            "(doc.nPhysicalInventoryID LIKE '%%$keyword%%' OR doc.sSpareField3 LIKE '%%$keyword%%' or doc.sSpareField1 like '%%$keyword%%' ) AND "
        }
        // Builds an OR chain over the selected product IDs, e.g. IDs 5 and 7 give "(doc.nProductID
        // = 5 or doc.nProductID = 5 or doc.nProductID = 7) AND ". A null or empty list means no
        // product filter.
        val productPart = if (initValueEntity.productIDs?.isNotEmpty() == true)
            StringBuilder().apply {
                plus("(doc.nProductID = ${initValueEntity.productIDs!![0]} ")
                for (productID in initValueEntity.productIDs!!) {
                    plus(" or doc.nProductID = $productID")
                }
                plus(") AND ")
            }.toString()
        else
            null
        // User IDs of 1 or less add no user filter.
        val shopPart = if (initValueEntity.userID > 1) {
            "doc.nUserID = ${initValueEntity.userID} AND "
        } else {
            null
        }

        // Each optional part ends with AND, so a part that is absent becomes empty text without
        // breaking the fixed conditions after it.
        queryOrderNosSql.run {
            plus("select sum(isEnable) isEnable,orderNo,types,sum(sumOfQty) sumOfQty from(")
            plus("SELECT")
            // enabled is 1 for directly dated documents and 0 for extension-linked ones, so
            // isEnable counts the dated rows of an order.
            plus("  sum(enabled)    isEnable,")
            plus("  orderNo,")
            plus("  group_concat(productTransacType) types,")
            // Net quantity: types 100001 and 100047 add and 100015 subtracts. For example, a sale
            // of 3 with a 100015 row of 3 nets 0, and the HAVING below drops that order.
            plus("  sum(CASE WHEN productTransacType in (100001,100047) THEN productQty ")
            plus("    WHEN productTransacType = 100015 THEN -productQty")
            plus("    ELSE 0 END)        sumOfQty ")
            plus("FROM (")
            plus("  SELECT")
            plus("    1                       enabled,")
            plus("    doc.sOrderNo            orderNo,")
            plus("    doc.nProductTransacType productTransacType,")
            plus("    doc.nProductQty         productQty")
            plus("  FROM T_PRODUCTDOC doc")
            plus("  WHERE $dateRangePart ${singleReceiptDetail ?: ""} ${productPart ?: ""} ")
            plus("        ${shopPart ?: ""} ")
            plus("        doc.nProductTransacType IN (100001, 100015,100047) AND")
            plus("        doc.nSpareField2 IN (0,5,6, 7, 8, 9, 11, 15) AND")
            plus("        doc.nShopID = $shopId AND")
            plus("        ifnull(doc.nDeletionFlag, 0) != 1")
            plus("  UNION ALL")
            // This branch has no date range, so an order only passes isEnable >= 1 if the dated
            // branch also gave it a row.
            plus("  SELECT")
            plus("    0,")
            plus("    ext.sSpareField4,")
            plus("    doc.nProductTransacType,")
            plus("    doc.nProductQty")
            plus("  FROM T_PRODUCTDOC doc")
            plus("    INNER JOIN T_PRODUCTDOC_EXT1 ext ON doc._id = ext.nProductDocID")
            plus("  WHERE ${singleReceiptDetail ?: ""} ${productPart ?: ""} ${shopPart ?: ""} ")
            plus("        doc.nProductTransacType IN (100001, 100015,100047) AND")
            plus("        doc.nSpareField2 IN (0,5,6,  7, 8, 9, 11 , 15) AND")
            plus("        doc.nShopID = $shopId AND")
            plus("        ifnull(doc.nDeletionFlag, 0) != 1")
            plus(") ")
            plus("GROUP BY orderNo")
            // A net quantity within 0.000001 of zero counts as zero, and '%%100001%%' becomes
            // '%100001%' after formatting.
            plus("HAVING types LIKE '%%100001%%' AND (sumOfQty > 0.000001 OR sumOfQty < -0.000001) ") //只要是最终有销售的订单号
            plus("AND isEnable >= 1 ")//只要正向销售的是启用单据
            plus(")")
            // Grouping the already grouped rows again keeps one row per order.
            plus(" group by orderNo")
            plus("HAVING types LIKE '%%100001%%' AND (sumOfQty > 0.000001 OR sumOfQty < -0.000001) ") //只要是最终有销售的订单号
            plus("AND isEnable >= 1 ")//只要正向销售的是启用单据
            plus("ORDER BY orderNo")
            plus("DESC")
            // Placeholder replaced by limitClause in queryOrderList, which is why every literal %
            // in this query is written doubled.
            plus("%s")
        }
    }


    /**
     * Both labels are read once, when the model is created.
     */
    private val tableNoLabel = context.getString(R.string.tablet_no)
    private val emptyTableNo = context.getString(R.string.tablet_no_no)
    public override fun queryOrderList(): ArrayList<HashMap<String, String>> {
        val datalist = ArrayList<HashMap<String, String>>()
        // Relies on initValue having run; database!! throws if no database was ever opened.
        val cursor = database!!.rawQuery(String.format(queryOrderNosSql.toString(), limitClause), null)
        var mapCursor: Cursor?
        //如果数据量小于一页的数量,则不返回下一页按钮
        val coun = cursor.count
        // A page shorter than pageSize is treated as the last one; a full page sets hasMore even
        // if no rows follow.
        if (coun < pageSize) {
            setHasMore(false)
        } else {
            setHasMore(true)
        }
        if (coun > 0) {
            //生成sql需要的orderNo字符串
            val orderNo = StringBuilder()
            while (cursor.moveToNext()) {
                // Builds ",'A','B'", and deleteCharAt(0) below removes the leading comma to give
                // "'A','B'".
                orderNo.append(",'").append(cursor.getString(1)).append("'")
            }
            orderNo.deleteCharAt(0)
            //获取数据信息
            mapCursor = database!!.rawQuery(buildOrderDetailSql(orderNo.toString(), orderNo.toString()).toString(), null)
            var first = true
            var idIndex = -1
            var timeIndex = -1
            var productNamesIndex = -1
            var productQtysIndex = -1
            var orderNoIndex = -1
            var billNo = -1
            var productTransacTypesIndex = -1
            var customerCounts = -1
            var amount = -1

            //写入每条数据的信息
            val datePattern = dateTimePattern()
            val mtime = Time()
            val fmt = SimpleDateFormat(datePattern)
            while (mapCursor.moveToNext()) {
                val map = HashMap<String, String>()
                try {
                    // Column indexes are looked up on the first row only and reused for the rest,
                    // since every row has the same columns.
                    if (first) {
                        first = false
                        timeIndex = mapCursor.getColumnIndex("nDateTime")
                        idIndex = mapCursor.getColumnIndex("nPhysicalInventoryID")
                        orderNoIndex = mapCursor.getColumnIndex("_orderNo")
                        billNo = mapCursor.getColumnIndex("billNo")
                        productNamesIndex = mapCursor.getColumnIndex("productNames")
                        productQtysIndex = mapCursor.getColumnIndex("productQtys")
                        mapCursor.getColumnIndex("sSpareField3")
                        productTransacTypesIndex = mapCursor.getColumnIndex("productTransacTypes")
                        customerCounts = mapCursor.getColumnIndex("nSpareField2")
                        amount = mapCursor.getColumnIndex("amount")
                    }
                    val time = mapCursor.getLong(timeIndex)
                    mtime.set(time)
                    // normalize returns the time in milliseconds, which fmt formats as a date.
                    val temp = mtime.normalize(false)
                    val strDate = fmt.format(temp)

                    // Expects the pattern to put a space between date and time; the date half goes
                    // through formatDatePart and the time half is kept as is.
                    val dateTime = strDate.split(" ".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
                    map["dateTime"] = formatDatePart(dateTime[0]) + " " + dateTime[1]
                    map["ORDERTIME"] = time.toString()

                    val billNoStr = mapCursor.getString(billNo)
                    // No bill number gives an empty string; otherwise the printed label comes
                    // before the number.
                    if (StringUtil.isNull(billNoStr)) {
                        map["billNo"] = ""
                    } else {
                        map["billNo"] = String.format("%s %s", mContext.getString(com.ixsalia.db.R.string.print_content_bill_number), billNoStr)
                    }


                    val llTable = mapCursor.getString(idIndex)
                    mapCursor.getInt(customerCounts)

                    // Uses nPhysicalInventoryID after the table label, or the no-table text when
                    // it is null or empty.
                    if (!llTable.isNullOrEmpty()) {
                        map["tableNumber"] = String.format("%s %s", tableNoLabel, llTable)
                    } else {
                        map["tableNumber"] = emptyTableNo
                    }

                    map["orderNo"] = mapCursor.getString(orderNoIndex)

                    // Without the name or quantity column the row is skipped and never added.
                    if (productNamesIndex == -1 || productQtysIndex == -1) {
                        continue
                    }
                    val products = mapCursor.getString(productNamesIndex).split(separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val qtySplit = mapCursor.getString(productQtysIndex).split(separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val types = mapCursor.getString(productTransacTypesIndex).split(separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A count mismatch shows a fixed error text instead of the item list.
                    if (products.size != qtySplit.size) {
                        map["products"] = "商品数据异常"
                    } else {
                        val value = StringBuilder()
                        for (i in products.indices) {
                            // For example, names "Tea,,Cake", quantities "1.0,,2.0" and types
                            // "100001,,100015" give "Tea/Cake X" plus the formatted "-2.0". Types
                            // other than these three are left out.
                            if (types[i] == "100001" || types[i] == "100047") {
                                value.append("/").append(products[i]).append(formatQtySuffix(qtySplit[i]))
                            } else if (types[i] == "100015") {
                                value.append("/").append(products[i]).append(formatQtySuffix("-" + qtySplit[i]))
                            }
                        }
                        // Drops the leading slash; the text stays empty when no item had a listed
                        // type.
                        if (value.isNotEmpty()) {
                            value.deleteCharAt(0)
                        }
                        map["products"] = value.toString()
                    }

                    // The signed amount from the detail query, prefixed with the app's currency
                    // symbol.
                    map["accounts"] = RootApplication.getCurrencySymbol() + ToastUtil.formatAmount(mapCursor.getDouble(amount))

                    //add to list
                    datalist.add(map)
                } catch (e: Exception) {
                    // A failed row is skipped and reading goes on with the next one. Rows
                    // already added are still returned.
                    e.printStackTrace()
                    continue
                }

            }
            //释放mapCursor
            mapCursor!!.close()
        }
        // Closed on every path, including when no orders were found.
        cursor.close()


        return datalist
    }

    /**
     * Only stored; it takes effect at the next initValue.
     */
    fun setSearchKeyword(searchKeyword: String?) {
        this.searchKeyword = searchKeyword
    }

    /**
     * Stays 0 until resetToMonthStart runs, which leaves the range start unchanged.
     */
    private var monthStartMillis: Long = 0

    /**
     * 将起始时间设为前一天的0点
     */
    fun resetToMonthStart() {
        // Sets the time to 00:00 of the previous day. normalize rolls a monthDay of 0 back, so on
        // the 1st of a month this gives the last day of the month before. The result is used as a
        // lower bound at the next initValue.
        val time = Time()
        time.setToNow()
        time.set(0, 0, 0, time.monthDay - 1, time.month, time.year)
        val normalize = time.normalize(false)
        monthStartMillis = normalize
    }

    /**
     * Set by initValue and read by queryOrderList.
     */
    private var database: SQLiteDatabase? = null


}
