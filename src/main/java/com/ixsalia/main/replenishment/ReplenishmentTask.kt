/*
 * Saves a replenishment order, creating any new products first, and reports the outcome through
 * callbacks. run() does the database work on whatever thread executes it: it creates products for
 * entries whose id is 0 and swaps the converted entries into the settlement list. It then saves
 * the order in a transaction opened on posModel, and saves product changes either inline or by
 * asking the handler to start OrderSaveThread. Messages are handled on the thread that built the
 * task; on success that thread prints tags and a receipt if the settlement asks for them. The done
 * message is always posted last, from the finally block.
 */
package com.ixsalia.main.replenishment

import android.os.Handler
import android.os.Message
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.product.GetAttributePriceRuleSettingUseCase
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.main.SettlementPrinter
import com.ixsalia.main.replenishment.data.PosActivityReplenishmentModel
import com.ixsalia.main.replenishment.data.ReplenishmentDataStore
import com.ixsalia.print.model.PrintContent
import com.ixsalia.print.model.PrintJob
import com.ixsalia.print.model.PrintManager
import com.ixsalia.print.model.settings.PrintSettings
import com.ixsalia.print.monitor.PrintMonitor2
import com.ixsalia.print.selflabel.adapter.LabelCommandBuilder
import com.ixsalia.print.selflabel.entity.TagTemplateEntity
import com.ixsalia.print.selflabel.entity.TagTemplateItem
import com.ixsalia.print.selflabel.entity.TagTemplateItemCheckEntity
import com.ixsalia.print.selflabel.repository.proxy.TagTemplateReaderProxy
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore
import com.ixsalia.print.util.PrintTableUtil
import com.ixsalia.product.models.RetailProductBusinessModel
import com.ixsalia.rhodolite.R
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.util.CommonUtil
import com.ixsalia.util.common.ToastUtil
import java.io.Serializable
import java.util.Date

/**
 * 保存补货订单
 */
class ReplenishmentTask(
    private val activity: ActivityRoot,
    private var settlementEntity: PosActivitySettementEntity,
    private val autoPrint: Boolean,
    private val callback: ReplenishmentCallback
) : Runnable {

    /**
     * 补货任务的 UI 回调
     */
    interface ReplenishmentCallback {
        /**
         * printTag comes from msg.arg1, which run() sets to 1 when autoPrint is true; tag printing
         * in the handler is decided separately by settlementEntity.isPrintTag.
         */
        fun onSuccess(settlementEntity: PosActivitySettementEntity, printTag: Boolean)
        fun onError()
        fun onFinished()
    }


    /** 补货成功  */
    private val msgSuccess = 1
    /** 任务结束  */
    private val msgDone = 2
    /** 保存商品补货订单数据（启动另外线程）  */
    private val msgSaveOrder = 3
    /** 任务错误  */
    private val msgError = 4

    private val dataStore = ReplenishmentDataStore(activity)

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the task, so the task
     * must be built on a Looper thread such as the main thread, while run() may run elsewhere.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                msgSuccess -> {
                    // Takes the entity back from the message; run() sends the same
                    // settlementEntity object, now holding the replaced product list.
                    settlementEntity = msg.obj as PosActivitySettementEntity
                    callback.onSuccess(settlementEntity, msg.arg1 == 1)
                    //订单保存成功后，如果需要打印标签，则打印标签
                    if (settlementEntity.isPrintTag) {
                        // Called for its side effects: it sets each product's size quantity to its
                        // sales volume and prints the tags; the returned list is not kept.
                        toProductEntities(settlementEntity.productList)
                    }
                    //订单保存成功后，如果需要打印小票，则打印小票
                    if (settlementEntity.isOrderReceipts) {
                        printReceiptIfEnabled(settlementEntity)
                    }
                }
                msgError -> {
                    msg.obj?.let {
                        ToastUtil.showToast("$it")
                    }
                    callback.onError()
                }
                // The array order is fixed by run(): settlement order number, posModel order
                // number, new product ids, modified product ids.
                msgSaveOrder -> OrderSaveThread(msg.obj as Array<Any>).start()
                // msgDone is posted from the finally block after any success or error message, so
                // on this one queue onFinished comes after onSuccess or onError.
                msgDone -> callback.onFinished()
            }
        }
    }

    /**
     * 进行补货操作：新增或修改商品，并保存补货订单
     */
    override fun run() {
        settlementEntity.orderNo = CommonUtil.createOrderNo("RK", Date())
        settlementEntity.tableNumbers = 5.toString()

        val productDao = RetailProductBusinessModel(activity)
        val posModel = PosActivityReplenishmentModel(activity)
        // posModel gets its own order number, separate from the settlement's, and both are passed
        // on to saveProductChanges.
        posModel.orderNo = CommonUtil.createOrderNo("CB", Date())

        // 获取新增商品id，和商品更改的主键
        val productNewList = ArrayList<String>()
        val productModifyList = ArrayList<String>()

        // The finally block runs on every early return and on exceptions, so the transaction is
        // always ended, the models closed and msgDone posted.
        try {
            posModel.beginTransaction()
            //获取属性价格规则
            val attributePriceRuleSettings =
                GetAttributePriceRuleSettingUseCase().execute(GetAttributePriceRuleSettingUseCase.RequestValues())
                    .attributePriceRuleSetting
            // Seeded from the clock and incremented once per entry, new or existing; for entries
            // [new, existing, new] starting at T, the new products get ids T and T+2.
            var posOrderProductId = System.currentTimeMillis()

            val dataList = mutableListOf<PosActivityProductEntity>()
            for (i in settlementEntity.productList.indices) {
                val entity = settlementEntity.productList[i]

                if (entity.id == 0L) { // 如果是新增商品
                    val productCreated = productDao.insertProduct(
                        entity,
                        posOrderProductId,
                        productDao.queryParentProduct(entity.productParentID.toLong())
                    )
                    val detailCreated = productDao.insertProductDetail(
                        entity,
                        posOrderProductId
                    )
                    // Returning here skips setTransactionSuccessful, so the finally block ends the
                    // transaction without marking it successful.
                    if (!productCreated || !detailCreated) {
                        handler.obtainMessage(
                            msgError,
                            activity.getString(R.string.product_creation_failed)
                        ).sendToTarget()
                        return
                    }

                    val productEntity = ProductEntity(
                        posOrderProductId,
                        entity.name,
                        entity.name2,
                        entity.getSalesPrice(),
                        0.0,
                        RetailProductBusinessModel.STATUS_ON_SALE,
                        entity.typeID.toLong(),
                        entity.code,
                        entity.getMemberPrice(),
                        entity.barcode,
                        entity.getStockPrice()
                    )
                    // Copies the size info so the PosActivityProductEntity built next carries the
                    // color, size and quantity.
                    productEntity.setClothesSizeInfo(entity.getClothesSizeInfo())
                    //将product转换为posActivityProductEntity ,包含规格尺码
                    val posActivityProductEntity =
                        PosActivityProductEntity(productEntity, attributePriceRuleSettings)
                    posActivityProductEntity.salesVolumes = entity.getSalesVolumes()
                    // The entry's sales price overrides the one taken from productEntity; volume
                    // and price must both be set before calculationValueAmount uses them.
                    posActivityProductEntity.setSalesPrice(entity.salesPrice)
                    //计算金额，并且赋值
                    posActivityProductEntity.calculationValueAmount()

                    dataList += posActivityProductEntity
                    // Records the id generated for the new product, not the id of 0 on the input
                    // entry.
                    productNewList += posActivityProductEntity.id.toString()
                } else { // 如果是修改本有商品
                    dataList += entity
                    productModifyList += entity.id.toString()
                }
                //设置主键递增
                posOrderProductId += 1
            }
            // Clearing and refilling keeps the same list object while replacing its contents with
            // dataList, in the original order.
            settlementEntity.productList.clear()

            settlementEntity.productList.addAll(dataList)
            val saveError = posModel.saveOrder(settlementEntity)

            // saveOrder signals failure by returning a non-null value, which the handler shows as
            // toast text.
            if (null != saveError) {
                handler.obtainMessage(msgError, saveError).sendToTarget()
                return
            }

            //获取是否在另外线程保存的开关
            val configuration = LQKConfiguration.getInstance()
            val asyncSaveEnabled = configuration.isAsyncOrderSaveEnabled()
            // On this path the product changes are saved later on OrderSaveThread, outside this
            // transaction, and success is reported without waiting for them.
            if (asyncSaveEnabled) { //在另外线程保存流水和商品
                handler.obtainMessage(
                    msgSaveOrder,
                    arrayOf<Serializable>(
                        settlementEntity.orderNo,
                        posModel.orderNo,
                        productNewList,
                        productModifyList
                    )
                ).sendToTarget()
            } else { //否则直接保存操作流水和商品
                val result = PosActivityReplenishmentModel.saveProductChanges(
                    settlementEntity.orderNo,
                    posModel.orderNo,
                    productNewList,
                    productModifyList
                )
                if (!result) {
                    // No obj is attached, so the handler shows no toast and only calls onError.
                    handler.obtainMessage(msgError).sendToTarget()
                    return
                }
            }

            // Marked successful only after the order and, on the synchronous path, the product
            // changes have both been saved.
            posModel.setTransactionSuccessful()

            handler.obtainMessage(
                msgSuccess,
                if (autoPrint) 1 else 0,
                0,
                settlementEntity
            ).sendToTarget()
        } finally {
            posModel.endTransaction()
            posModel.close()
            productDao.close()
            handler.obtainMessage(msgDone).sendToTarget()
        }
    }

    /**
     * 打印标签
     */
    private fun printTags(list: List<ProductEntity>) {
        // An empty list means no labels to print.
        if (list.isEmpty()) {//如果为空则不需要打印标签
            return
        }
        //获取标签模板
        val template =
            TagTemplateReaderProxy(activity).getTemplateList()[3] as TagTemplateItem
        // Unchecks the member price on the template; CommonPriceTagFilter also drops that item
        // when commands are built.
        template.entity.productVipPrice.isChecked = false
        //获取打印管理器
        val printManager = PrintManager
        val tagPrintManager = BarCodeTagPrintSettingStore.getInstance(activity)
        val printers = tagPrintManager.getPrinters()
        // With no tag printers configured, a toast is shown and nothing is printed.
        if (printers.isEmpty()) { //没有可用的打印机
            ToastUtil.showToast(R.string.printer_notify_connected_failed)
            return
        }
        //打印内容
        val content = PrintContent()
        val printMonitor2 = PrintMonitor2.getInstance()
        val selfTagCmdBuilder = LabelCommandBuilder(CommonPriceTagFilter)
        selfTagCmdBuilder.rotate = 0
        // 每件商品按数量打印对应张数的标签
        for (product in list) {
            val qty = product.getClothesSizeInfo().qty
            for (y in 0 until qty) {
                content.add(
                    selfTagCmdBuilder.buildTextOnlyBytes(
                        buildTagTemplate(
                            product,
                            template.entity
                        )
                    ), 0, 0
                )
            }
        }
        //为每台打印机创建打印任务
        for (printerInfo in printers) {
            val printJob = PrintJob(printerInfo, content, PrintSettings())
            //设置打印回调
            printJob.setStatusCallback(object : PrintJob.StatusCallback {
                override fun onStatusChanged(job: PrintJob, status: Int) {
                    // The failure toast appears only once the job is finished with a status other
                    // than success, and it is posted to the main thread because the callback
                    // thread is not fixed.
                    if (printJob.isDone() && status != PrintJob.STATUS_SUCCESS) {
                        PrintTableUtil.runOnMainThread(
                            Runnable {
                                ToastUtil.instance
                                    .showToast(
                                        activity,
                                        activity.getString(R.string.printer_notify_connected_failed)
                                    )
                            }
                        )
                    }
                    printMonitor2.addJob(printJob)
                }
            })
            printManager.print(printJob)
        }
    }

    /**
     * Accepts every template item except the one whose checkName is "productVipPrice".
     */
    private object CommonPriceTagFilter : LabelCommandBuilder.ItemCheckFilter {
        override fun accept(entity: TagTemplateItemCheckEntity): Boolean {
            return entity.checkName != "productVipPrice"
        }

    }
    /**
     * 按销售数量设置规格尺码的数量，并打印标签
     */
    private fun toProductEntities(
        list: List<PosActivityProductEntity>
    ): List<ProductEntity> {
        val result = mutableListOf<ProductEntity>()
        for (entity in list) {
            // Keeps color and size but sets the quantity to the sales volume converted with toInt,
            // which drops any fractional part.
            entity.setClothesSizeInfo(
                ClothesSizeInfo(entity.getClothesSizeInfo().color,
                    entity.getClothesSizeInfo().size, entity.getSalesVolumes().toInt())
            )
            // The PosActivityProductEntity itself is added as a ProductEntity, so printTags sees
            // the objects just changed.
            result.add(entity)
        }
        if (result.isNotEmpty()) {
            printTags(result)
        }
        return result
    }
    /**
     * 用商品信息填充标签模板
     */
    private fun buildTagTemplate(
        product: ProductEntity, newTemplate: TagTemplateEntity
    ): TagTemplateEntity {
        val barcode = product.barcode
        val map = HashMap<String, String>()
        // The map keys are the template item names that replaceContentToBuilder fills with the
        // product's values.
        map["productName"] = product.name
        map["productPrice"] = getNoEmptySettlementPriceString(product)
        map["productVipPrice"] = getNoEmptySettlementMemberPriceString(product)
        map["productBarcode"] = barcode
        return TagTemplateEntity.replaceContentToBuilder(
            newTemplate, map
        )
    }

    private fun getNoEmptySettlementPriceString(product: ProductEntity): String {
        // Removes the currency symbol so the label shows the bare amount, for example "¥12.00"
        // becomes "12.00".
        return product.priceString.replace(RootApplication.getCurrencySymbol(), "")
    }

    private fun getNoEmptySettlementMemberPriceString(product: ProductEntity): String {
        return product.getMemberPriceString().replace(RootApplication.getCurrencySymbol(), "")
    }

    /**
     * 订单保存线程
     */
    private class OrderSaveThread(val orderArgs: Array<Any>) : Thread() {

        override fun run() {
            super.run()
            // The arguments are cast in the order run() packed them; the boolean result is not
            // checked, so a failure here reaches no callback.
            PosActivityReplenishmentModel.saveProductChanges(
                orderArgs[0] as String,
                orderArgs[1] as String,
                orderArgs[2] as ArrayList<String>,
                orderArgs[3] as ArrayList<String>
            )
        }
    }
    /**
     * 打印小票
     */
    private fun printReceiptIfEnabled(
        settlementEntity: PosActivitySettementEntity
    ) {
        // Receipts print only when the database helper reports receipt printing as enabled.
        if (!RootApplication.getDbHelper().isReceiptPrintEnabled()) {
            return
        }
        SettlementPrinter(activity, settlementEntity).start()
    }

}
