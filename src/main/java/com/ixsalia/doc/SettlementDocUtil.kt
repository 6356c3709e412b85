/*
 * Stateless helpers that turn a settlement into document rows and side records. Product and
 * material rows start from createProductDocTemplate and are cloned with copyTemplate before their
 * per-row fields are set. Extension rows pair with document rows through the same record id. Other
 * helpers read and change stock and material alarms, keep one T_ONLINE_PAY row per order and
 * status, and derive prices, discounts and ratios. All database work uses the connection passed
 * in, and every query, update and delete filters by nShopID.
 */
package com.ixsalia.doc

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.ixsalia.db.entity.MaterialEntity
import com.ixsalia.db.entity.OnlinePayTempEntity
import com.ixsalia.db.entity.ProductAttributeRuleEntity
import com.ixsalia.db.entity.ProductDocExtEntity
import com.ixsalia.db.entity.TProductDocEntity
import com.ixsalia.db.entity.TaxInSettementEntity
import com.ixsalia.db.promotion.entity.PromotionEntity
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.main.PosActivitySettementEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 结算生成单据时用到的查询、计算和单据行的构造
 */
object SettlementDocUtil {
    /** 库存方向：入库 */
    private const val STOCK_IN = 300001L

    /** 库存方向：出库 */
    private const val STOCK_OUT = 300002L

    /** 单据状态：正常 */
    private const val DOC_STATUS_NORMAL = 400001L

    /** 流水扩展的类型：商品明细 */
    private const val EXT_TYPE_PRODUCT = 1L

    /** 流水扩展的类型：费用的税 */
    private const val EXT_TYPE_CHARGE_TAX = 2L

    /** 在线支付状态文本的最大长度 */
    private const val MAX_STATUS_TEXT_LENGTH = 200

    // region 原料

    /**
     * 订单中各商品配方的原料，键为商品 id；没有配方的商品不在结果中
     */
    fun getMaterialMap(
        productList: ArrayList<PosActivityProductEntity>,
        shopId: Long,
        connection: SQLiteDatabase
    ): HashMap<Long, ArrayList<MaterialEntity>> {
        val result = HashMap<Long, ArrayList<MaterialEntity>>()
        // The LinkedHashSet drops repeated product ids, so a product that appears on several lines
        // is queried once, in first-seen order.
        val productIds = LinkedHashSet<Long>()
        for (product in productList) {
            productIds.add(product.getID())
        }
        for (productId in productIds) {
            connection.rawQuery(
                "SELECT m.nMaterialID, p.sProductName, m.fQuantity FROM T_PRODUCT_MATERIAL m "
                    + "LEFT JOIN T_PRODUCT p ON p._id = m.nMaterialID AND p.nShopID = m.nShopID "
                    + "WHERE m.nShopID = ? AND m.nProductID = ? AND m.sIsActive = 'Y'",
                arrayOf(shopId.toString(), productId.toString())
            ).use { cursor ->
                val materials = ArrayList<MaterialEntity>()
                while (cursor.moveToNext()) {
                    // The LEFT JOIN keeps a recipe line whose material has no T_PRODUCT row; that
                    // material's name then reads as empty.
                    materials.add(MaterialEntity(cursor.getLong(0), cursor.getString(1) ?: "", cursor.getDouble(2)))
                }
                // Products with no active recipe lines are left out, so a missing key means the
                // product has no materials.
                if (materials.isNotEmpty()) {
                    result[productId] = materials
                }
            }
        }
        return result
    }

    /**
     * 原料扣减的单据行：每种原料一行，数量为 配方用量 × quantity（退货时 quantity 为负）
     *
     * @param productDocExts 不为 null 时为每行补一条流水扩展
     */
    fun createMaterialItems(
        materials: ArrayList<MaterialEntity>,
        quantity: Double,
        itemType: Long,
        settementEntity: PosActivitySettementEntity,
        productDocExts: ArrayList<ProductDocExtEntity>?,
        shopId: Long,
        template: TProductDocEntity
    ): ArrayList<TProductDocEntity> {
        val docs = ArrayList<TProductDocEntity>()
        for (material in materials) {
            val doc = template.copyTemplate()
            // Each material row asks the settlement for its record id, and the matching extension
            // below reuses that id.
            val recordID = settementEntity.getRecordID()
            doc.setRecordId(recordID)
            doc.setShopId(shopId)
            doc.setDocType(itemType)
            doc.setItemType(itemType)
            doc.setProductId(material.materialId)
            doc.setProductName(material.name)
            // Recipe quantity times line quantity: 0.2 per item with 3 sold gives 0.6, and a
            // return of -3 gives -0.6.
            doc.setQuantity(material.quantity * quantity)
            doc.setPrice(0.0)
            doc.setAmount(0.0)
            // 原料总是按出库方向记，退货时数量为负即加回库存
            doc.setStockFlag(STOCK_OUT)
            doc.setDocStatus(DOC_STATUS_NORMAL)
            docs.add(doc)
            // The extension has user id 0, an empty platform, an empty info object and an empty
            // tax list, plus the settlement's bill number.
            productDocExts?.add(
                ProductDocExtEntity(recordID, EXT_TYPE_PRODUCT, shopId, 0L, "", "{}", "[]", settementEntity.billNumber)
            )
        }
        return docs
    }

    /**
     * 是否有库存不超过预警值的原料（t_product.nFoodCategory 为 1，预警值在 fSpareField1）
     */
    fun checkMaterialStockAlarm(shopId: Long, connection: SQLiteDatabase): Boolean {
        // Null stock and null alarm values both read as 0, so an active material with neither set
        // counts, since 0 <= 0. Stock 5 with alarm 5 also counts.
        connection.rawQuery(
            "SELECT count(*) FROM T_PRODUCT WHERE nShopID = ? AND nFoodCategory = 1 AND nProductStatus = 600001 "
                + "AND ifnull(nStockQty, 0) <= ifnull(fSpareField1, 0)",
            arrayOf(shopId.toString())
        ).use { cursor ->
            return cursor.moveToFirst() && cursor.getLong(0) > 0
        }
    }

    // endregion

    // region 库存

    /**
     * 商品库存加上 quantity（出库时为负）
     */
    fun updateProductStock(productId: Long, quantity: Double, shopId: Long, connection: SQLiteDatabase) {
        // The addition happens in SQL, with null stock treated as 0, so null plus -2 stores -2.
        // Nothing changes when the product row is missing.
        connection.execSQL(
            "UPDATE T_PRODUCT SET nStockQty = ifnull(nStockQty, 0) + ? WHERE _id = ? AND nShopID = ?",
            arrayOf<Any>(quantity, productId, shopId)
        )
    }

    /**
     * 记录商品库存最近一次变动的时间和操作员
     */
    fun updateStockTime(productId: Long, time: Long, shopId: Long, userId: Long, connection: SQLiteDatabase) {
        // Only the time and user change here; the quantity is written by updateProductStock.
        connection.execSQL(
            "UPDATE T_PRODUCT SET nOperationTime = ?, nUserID = ? WHERE _id = ? AND nShopID = ?",
            arrayOf<Any>(time, userId, productId, shopId)
        )
    }

    // endregion

    // region 在线支付

    /**
     * 订单已记录的在线支付
     */
    fun getOnlinePayRecords(
        orderNo: String,
        shopId: Long,
        connection: SQLiteDatabase
    ): ArrayList<OnlinePayTempEntity<PosActivitySettementEntity>> {
        val records = ArrayList<OnlinePayTempEntity<PosActivitySettementEntity>>()
        // Rows come back in _id order. The amount is read as text, and nPayChannel goes into
        // spareField1, which updateOnlinePayStatus writes back to nPayChannel.
        connection.rawQuery(
            "SELECT sOrderNo, fAmount, nPayChannel, nCreateTime FROM T_ONLINE_PAY WHERE sOrderNo = ? AND nShopID = ? ORDER BY _id",
            arrayOf(orderNo, shopId.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val builder = OnlinePayTempEntity.Builder<PosActivitySettementEntity>()
                builder.setOrderNo(cursor.getString(0))
                builder.setAmount(cursor.getString(1))
                builder.setSpareField1(cursor.getLong(2))
                builder.setCreateTime(cursor.getLong(3))
                records.add(builder.build())
            }
        }
        return records
    }

    /**
     * 单据已生成，删除订单的在线支付记录
     */
    fun clearOnlinePayRecords(orderNo: String, shopId: Long, connection: SQLiteDatabase) {
        // Removes the order's rows for every status.
        connection.delete("T_ONLINE_PAY", "sOrderNo = ? AND nShopID = ?", arrayOf(orderNo, shopId.toString()))
    }

    /**
     * 订单有该状态的在线支付记录时返回该状态，否则返回 0
     */
    fun getOnlinePayStatus(orderNo: String, status: Int, shopId: Long, connection: SQLiteDatabase): Int {
        // When a row exists, the result is the requested status itself, so it can only be that
        // status or 0.
        connection.rawQuery(
            "SELECT nStatus FROM T_ONLINE_PAY WHERE sOrderNo = ? AND nShopID = ? AND nStatus = ? LIMIT 1",
            arrayOf(orderNo, shopId.toString(), status.toString())
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * 记录订单在线支付的状态：同一订单同一状态只有一条，再次记录时更新文本和时间
     */
    fun updateOnlinePayStatus(
        tempEntity: OnlinePayTempEntity<PosActivitySettementEntity>,
        status: Int,
        statusText: String,
        time: Long,
        userId: Long,
        shopId: Long,
        extra: String,
        connection: SQLiteDatabase
    ) {
        val values = ContentValues()
        values.put("nShopID", shopId)
        values.put("nUserID", userId)
        values.put("sOrderNo", tempEntity.orderNo)
        values.put("fAmount", tempEntity.amount)
        values.put("nPayChannel", tempEntity.spareField1)
        values.put("nEntityType", tempEntity.entityType)
        values.put("nPayment", tempEntity.payment)
        values.put("sTotalAmount", tempEntity.totalAmount)
        values.put("nStatus", status)
        values.put("sStatusText", statusText)
        values.put("nCreateTime", tempEntity.createTime)
        values.put("nDateTime", time)
        values.put("sPlatform", extra)
        // The update is tried first, keyed on order, shop and status, and a row is inserted only
        // when none matched. Recording the same status twice therefore leaves one row with the
        // newer text and time.
        val updated = connection.update(
            "T_ONLINE_PAY", values, "sOrderNo = ? AND nShopID = ? AND nStatus = ?",
            arrayOf(tempEntity.orderNo, shopId.toString(), status.toString())
        )
        if (updated == 0) {
            connection.insert("T_ONLINE_PAY", null, values)
        }
    }

    /**
     * 状态文本去掉首尾空白，过长时截断
     */
    fun formatStatusText(statusText: String?): String {
        // Null becomes empty. Trimming happens before the length check, so a 250-character text is
        // cut to its first 200 characters.
        val text = statusText?.trim() ?: ""
        return if (text.length > MAX_STATUS_TEXT_LENGTH) text.substring(0, MAX_STATUS_TEXT_LENGTH) else text
    }

    // endregion

    // region 单据行

    /**
     * 订单中各单据行共有的内容：订单号、时间、店铺、操作员、会员、流水号、库存方向
     */
    fun createProductDocTemplate(
        settementEntity: PosActivitySettementEntity,
        shopId: Long,
        userId: Long,
        extra: String
    ): TProductDocEntity {
        // Every row cloned from this template shares the settlement's order number, date, member
        // and bill number. The operation time is the moment the template was created.
        val template = TProductDocEntity()
        template.setOrderNo(settementEntity.orderNo)
        template.setDateTime(settementEntity.getDateTime())
        template.setShopId(shopId)
        template.setUserId(userId)
        template.setPlatform(extra)
        template.setOperationTime(System.currentTimeMillis())
        template.setVipId(settementEntity.vipEntity?.ID ?: 0L)
        template.setBillNumber(settementEntity.billNumber)
        // Sales move stock out and returns move it in; createMaterialItems overrides this to out.
        template.setStockFlag(if (settementEntity.isSaleOrder) STOCK_OUT else STOCK_IN)
        // 100 means no discount, matching the 100 checks in getDiscountedPrice.
        template.setDiscount(100.0)
        return template
    }

    /**
     * 商品以外的金额行（服务费、配送费、餐具费、折扣、抹零、券）
     *
     * @param baseAmount 不含税的金额，记在原价列
     * @param docType    交易类型
     * @param isExtra    是否附加费用行（服务费为 false）
     * @param priceFlag  金额计入订单的方式：1 加，2 减，0 不计
     * @param index      行的编号，记在商品 id 列，如 1 服务费、2 配送费、3 餐具费、4 折扣、7 抹零、8 券
     * @param info       附加信息，如券的信息
     */
    fun createOtherItem(
        template: TProductDocEntity,
        name: String,
        baseAmount: Double,
        amount: Double,
        recordID: Long,
        docType: String,
        isExtra: Boolean,
        priceFlag: Int,
        index: Long,
        info: String? = null
    ): TProductDocEntity {
        val doc = template.copyTemplate()
        doc.setRecordId(recordID)
        // docType must parse as a number, or toLong throws NumberFormatException.
        doc.setDocType(docType.toLong())
        doc.setProductId(index)
        doc.setProductName(name)
        doc.setQuantity(1.0)
        // The price column carries priceFlag, not a price: 1.0 for add, 2.0 for subtract and 0.0
        // for not counted.
        doc.setPrice(priceFlag.toDouble())
        // Amount and actual amount hold the given amount, while the original price column holds
        // the tax-free base.
        doc.setAmount(amount)
        doc.setActualAmount(amount)
        doc.setOriginalPrice(baseAmount)
        doc.setExtraFlag(if (isExtra) 1L else 0L)
        doc.setDocStatus(DOC_STATUS_NORMAL)
        // Without info, the text copied from the template is kept.
        if (info != null) {
            doc.setText(info)
        }
        return doc
    }

    /**
     * 费用行的流水扩展，记录费用所含的税
     */
    fun createProductDocExt(
        recordID: Long,
        taxes: HashMap<Long, TaxInSettementEntity>?,
        settingEntity: DatabaseSession
    ): ProductDocExtEntity {
        // Null taxes give an empty JSON array, and map values are written in HashMap iteration
        // order.
        val taxArray = JSONArray()
        if (taxes != null) {
            for (tax in taxes.values) {
                val json = JSONObject()
                json.put("taxID", tax.taxID)
                json.put("taxName", tax.taxName)
                json.put("taxValue", tax.taxValue)
                json.put("amountOfTax", tax.amountOfTax)
                json.put("amountOfProductList", tax.amountOfProductList)
                taxArray.put(json)
            }
        }
        // Charge extensions use type 2, an empty info object and no bill number.
        // SettlementDocEntity fills in the order number later.
        return ProductDocExtEntity(
            recordID, EXT_TYPE_CHARGE_TAX, settingEntity.shopId, settingEntity.userId, settingEntity.extra,
            "{}", taxArray.toString(), null
        )
    }

    /**
     * 商品行的流水扩展：原价、属性加价、折扣、改价金额、按实收比例折算的金额和商品的税
     */
    fun createProductDocExt(
        product: PosActivityProductEntity,
        recordID: Long,
        productDiscount: Double,
        amountOfNoTax: Double,
        billNumber: String?,
        amountRatio: Double,
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession
    ): ProductDocExtEntity {
        val info = JSONObject()
        info.put("fOrigPrice", product.getPrice())
        info.put("fAttributeAmount", product.productAttributeAmount)
        info.put("productDiscount", productDiscount)
        // The price change is the list price minus the sold price, for example 20 - 18 = 2, and 0
        // when the price was not changed.
        info.put("changePriceAmount", if (product.isChangePrice) product.getPrice() - product.salesPrice else 0.0)
        // The tax-free amount is scaled by the received ratio, so 50 at ratio 0.9 records 45.
        info.put("fActualAmount", amountOfNoTax * amountRatio)
        info.put("salesVolumes", product.salesVolumes)
        info.put("isSaleOrder", settementEntity.isSaleOrder)
        val taxArray = JSONArray()
        val taxList = product.taxList
        // A product without a tax list gets an empty array.
        if (taxList != null) {
            for (tax in taxList) {
                val json = JSONObject()
                json.put("taxID", tax.id)
                json.put("taxName", tax.getsName())
                json.put("taxValue", tax.getfValue())
                json.put("taxType", tax.getnType())
                taxArray.put(json)
            }
        }
        return ProductDocExtEntity(
            recordID, EXT_TYPE_PRODUCT, settingEntity.shopId, settingEntity.userId, settingEntity.extra,
            info.toString(), taxArray.toString(), billNumber
        )
    }

    /**
     * 商品行名称：有已选属性时在后面加上，例如 "奶茶[加珍珠,少冰]"
     */
    fun getProductName(product: PosActivityProductEntity): String {
        val names = ProductAttributeRuleEntity.getNames(null, product.productAttributeRuleEntities)
        // A null product name becomes empty in both branches.
        return if (names.isEmpty()) product.name ?: "" else (product.name ?: "") + "[" + names + "]"
    }

    /**
     * 商品行打折后的单价（含属性加价）。
     * 不打折时为当前售价；打折时按原售价计，例如原售价 20、折扣 85 得 17。
     * 退货单按实退金额折算单价。
     */
    fun getDiscountedPrice(isSaleOrder: Boolean, product: PosActivityProductEntity, productDiscount: Double): Double {
        // Returns with a non-zero volume use amount divided by volume, so 30 over 2 gives 15. A
        // zero volume falls through to the sale formula, which avoids dividing by zero.
        if (!isSaleOrder && product.salesVolumes != 0.0) {
            return product.amount / product.salesVolumes
        }
        // At discount 100 the current sale price is used; otherwise the old sale price is
        // discounted. The attribute amount is scaled by the discount in both cases: an old price
        // of 20 plus attributes of 2 at 85 gives 17 + 1.7 = 18.7.
        val basePrice = if (productDiscount == 100.0) product.salesPrice else product.oldSalesPrice * productDiscount / 100
        return basePrice + product.productAttributeAmount * productDiscount / 100
    }

    /**
     * 商品行的优惠金额：原价（含属性，去掉价内税）的金额减去实际金额；其他金额行没有优惠
     */
    fun getPreferentialAmount(isOtherProduct: Boolean, product: PosActivityProductEntity, amountOfNoTax: Double): Double {
        if (isOtherProduct) {
            return 0.0
        }
        // Tax is removed from the whole list amount. Price 10, attributes 2 and volume 3 give 36
        // before removal, and then the tax-free actual amount is subtracted.
        val originalAmount = product.getValueRemoveTax((product.getPrice() + product.productAttributeAmount) * product.salesVolumes)
        return originalAmount - amountOfNoTax
    }

    /**
     * 一个商品行写完：本行分摊的整单促销和整单折扣已计入合计，清零供下一行使用
     */
    @Suppress("UNUSED_PARAMETER")
    fun accumulateAmounts(
        product: PosActivityProductEntity,
        settementEntity: PosActivitySettementEntity,
        amountHolder: SettlementAmountHolder,
        amountOfNoTax: Double,
        productDiscount: Double
    ) {
        // Only the per-line shares are cleared; the running totals in the holder remain for later
        // lines.
        amountHolder.orderPromotionPart = 0.0
        amountHolder.orderDiscountPart = 0.0
    }

    // endregion

    // region 促销

    /**
     * 实收占应收的比例，应收为 0 时为 1
     */
    fun getAmountRatio(settementEntity: PosActivitySettementEntity): Double {
        // Received 90 of 100 gives 0.9, and a zero total gives 1 instead of dividing by zero.
        return if (settementEntity.sumAmont != 0.0) settementEntity.receivedAmount / settementEntity.sumAmont else 1.0
    }

    /**
     * 按分类打折时商品所属分类的折扣；不按分类打折或商品不在适用分类中时为 100
     */
    fun getProductTypeDiscount(
        promotionEntity: PromotionEntity?,
        useProductTypeDiscount: Boolean,
        product: PosActivityProductEntity
    ): Double {
        if (!useProductTypeDiscount || promotionEntity == null) {
            return 100.0
        }
        var discount = 100.0
        // The loop does not stop at a match, so if several entries match the type, the last one's
        // discount wins.
        for (productType in promotionEntity.fitProductType) {
            if (productType.ID == product.typeID) {
                discount = productType.typeDiscount
            }
        }
        return discount
    }

    /**
     * 商品是否参加整单促销：促销未限定分类，或商品分类在适用分类中
     */
    fun isProductInPromotion(product: PosActivityProductEntity, promotionEntity: PromotionEntity): Boolean {
        val fitProductType = promotionEntity.fitProductType
        // An empty type list means the promotion applies to every product.
        if (fitProductType.isEmpty()) {
            return true
        }
        return fitProductType.any { it.ID == product.typeID }
    }

    // endregion
}
