/*
 * Turns product rows, each a string map keyed by fields such as nProductQty and sBarcode, into
 * label print jobs, and moves label template folders to and from OSS as zip files. For each
 * configured label printer, the configured template is filled in per product, rendered to a
 * bitmap, encoded into printer bytes and queued with PrintManager. A completion callback then
 * reports the job to PrintMonitor2. Upload and download build the same object key from the shop id
 * and template id.
 */
package com.ixsalia.util

import android.text.TextUtils
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.util.DateTimeUtil
import com.ixsalia.log.LogZipUtil
import com.ixsalia.log.TrackLogger
import com.ixsalia.print.model.PrintContent
import com.ixsalia.print.model.PrintJob
import com.ixsalia.print.model.PrintManager
import com.ixsalia.print.model.PrinterInfo
import com.ixsalia.print.model.settings.PrintSettings
import com.ixsalia.print.monitor.PrintMonitor2
import com.ixsalia.print.selflabel.adapter.LabelCommandBuilder
import com.ixsalia.print.selflabel.editor.LabelView
import com.ixsalia.print.selflabel.entity.TagTemplateEntity
import com.ixsalia.print.selflabel.entity.TagTemplateItemCheckEntity
import com.ixsalia.print.selflabel.model.TagTemplateModel
import com.ixsalia.print.selflabel.repository.proxy.TagTemplateReaderProxy
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore
import com.ixsalia.print.util.PrintTableUtil
import com.ixsalia.product.models.ProductExtModel
import com.ixsalia.util.common.ToastUtil
import com.ixsalia.util.file.ZipFileUtil
import cloud.storage.oss.OssClient
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Callable
import com.ixsalia.rhodolite.R

object TagTemplatePrinter {

    /**
     * 打印标签
     * 
     * @param list 商品列表（每项包含商品信息的 HashMap）
     */
    @JvmStatic
    fun printTags(list: List<HashMap<String, String>>) {
        // An empty list submits nothing to any printer.
        if (list.isEmpty()) {
            return
        }

        // 获取标签打印机列表
        val manager = BarCodeTagPrintSettingStore.getInstance(RootApplication.getInstance())
        val printerList = manager.printerList
        val printMonitor = PrintMonitor2.getInstance()

        // 为每台打印机生成并提交打印任务
        for (printerInfo in printerList) {
            // Content is rebuilt for each printer because encoding takes printerInfo. A null
            // result means no template entity was found, and that printer is skipped.
            val content = buildPrintContent(list, printerInfo)
            
            if (content != null) {
                val printSettings = PrintSettings()
                val printJob = PrintJob(printerInfo, content, printSettings)
                printJob.setCallback(PrintCompletionCallback(printJob, printMonitor))
                PrintManager.print(printJob)
            }
        }
    }

    /**
     * 构建打印内容
     */
    private fun buildPrintContent(
        productList: List<HashMap<String, String>>,
        printerInfo: PrinterInfo?
    ): PrintContent? {
        // 获取标签模板
        val tagTemplateReaderProxy = TagTemplateReaderProxy(RootApplication.getInstance())
        val configuration = LQKConfiguration.getInstance()
        val templateId = configuration.templateId
        val templateResult = tagTemplateReaderProxy.getTemplateById(templateId)
        // Without a template entity for the configured templateId nothing can be rendered, so null
        // is returned.
        val tagTemplateEntity = templateResult.entity
            ?: // 没有模板
            return null

        // 初始化打印内容
        val printContent = PrintContent()

        // 创建命令构造器
        val commandBuilder = LabelCommandBuilder(VipPriceFilter)
        commandBuilder.rotate = 0
        
        // 创建标签渲染视图
        val tagPrintView = LabelView(RootApplication.getInstance(), 2)
        tagPrintView.setScale(8)

        // The value is 1 when there is no printer info or its printType is 0: one entry per
        // product, with the quantity as its copy count. Otherwise it is 0: one entry per unit,
        // each with one copy.
        val isOneForEach = if (printerInfo == null || printerInfo.printType == 0) 1 else 0

        // 为每个商品生成打印内容
        for (productInfo in productList) {
            if (isOneForEach != 0) {
                // 一对一模式：每个商品一张标签
                commandBuilder.copies = ParseUtil.parseDouble(productInfo["nProductQty"]!!).toInt()
                // The same view is reused for every label, so setTemplate must come before
                // renderBitmap each time.
                tagPrintView.setTemplate(buildProductEntity(productInfo, tagTemplateEntity))
                printContent.add(
                    commandBuilder.buildBytes(
                        tagTemplateEntity,
                        tagPrintView.renderBitmap(2),
                        printerInfo
                    ),
                    0,
                    0
                )
            } else {
                // 一个一打印模式：按数量生成标签
                commandBuilder.copies = 1
                val quantity = ParseUtil.parseDouble(productInfo["nProductQty"]!!).toInt()
                // A truncated quantity of 0 or less adds no entries, and 3 adds three. The entity
                // is rebuilt for each unit, so every label gets its own creation time and its own
                // product extension lookup.
                repeat(quantity) {
                    tagPrintView.setTemplate(buildProductEntity(productInfo, tagTemplateEntity))
                    printContent.add(
                        commandBuilder.buildBytes(
                            tagTemplateEntity,
                            tagPrintView.renderBitmap(2),
                            printerInfo
                        ),
                        0,
                        0
                    )
                }
            }
        }

        return printContent
    }

    /**
     * 构建商品实体（替换模板内容）
     */
    private fun buildProductEntity(
        productInfo: HashMap<String, String>,
        tagTemplateEntity: TagTemplateEntity
    ): TagTemplateEntity {
        // The keys of this map are the template placeholders. sBarcode must be present or the
        // check below throws. An empty barcode, or one equal to the pos_barcode_none text, prints
        // as an empty string.
        val contentMap = HashMap<String, String>()

        // 条形码
        val barcode = if (!TextUtils.isEmpty(productInfo["sBarcode"]!!) && 
            productInfo["sBarcode"]!! != RootApplication.getAppResources().getString(R.string.pos_barcode_none)
        ) {
            productInfo["sBarcode"]!!
        } else {
            ""
        }

        // 商品价格：先求数量，在求价格
        val productQty = ParseUtil.parseDouble(productInfo["nProductQty"]!!)
        // fPrice takes precedence over productSalePrice when its key exists, and one of the two
        // must be present.
        val price = if (productInfo.containsKey("fPrice")) {
            productInfo["fPrice"]!!
        } else {
            productInfo["productSalePrice"]!!
        }
        // The line amount is unit price times quantity: price "3.5" and quantity "2" give 7.0
        // before formatMoney formats it.
        val priceMulti = CommonlyMethod.formatMoney(ParseUtil.parseDouble(price) * productQty, true, false)

        // 组装数据
        contentMap["productName"] = productInfo["sProductName"]!!
        contentMap["productPrice"] = CommonlyMethod.formatPrice(
            null,
            ParseUtil.parseDouble(price),
            true,
            true
        )
        // The member price is passed through unformatted, unlike productPrice, and VipPriceFilter
        // is consulted for it when commands are built.
        contentMap["productVipPrice"] = if (productInfo.containsKey("fMemberPrice")) {
            productInfo["fMemberPrice"]!!
        } else {
            ""
        }
        contentMap["productBarcode"] = barcode
        contentMap["productAmount"] = priceMulti
        // 固定3位小数
        contentMap["productWeigh"] = CommonlyMethod.formatDouble(productQty, 3)
        contentMap["productCreateDate"] = DateTimeUtil.stampToDate(
            System.currentTimeMillis(),
            DateTimeUtil.formatYMDHM
        )

        // 查询商品扩展信息
        val productExtModel = ProductExtModel(RootApplication.getInstance())
        // nProductID is parsed to a long and printed back as decimal digits, so the lookup key is
        // a plain integer string.
        val productId = String.format("%d", ParseUtil.parseLong(productInfo["nProductID"]))
        val productDialogEntity = productExtModel.loadProductDialog(productId)
        productExtModel.close()

        // 解析商品规格信息
        val productSpecification = productDialogEntity.productSpecification
        var placeOfOrigin = ""
        var ingredientDescription = ""
        
        // The specification is a JSON object. If it fails to parse, origin and ingredient
        // description both stay empty, and missing fields also default to empty.
        if (!TextUtils.isEmpty(productSpecification)) {
            try {
                val obj = JSONObject(productSpecification)
                placeOfOrigin = obj.optString("placeOfOrigin", "")
                try {
                    ingredientDescription = obj.optString("ingredientDescription", "")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 保质期
        val productGuaranteePeriod = if (productDialogEntity.guaranteePeriod != 0) {
            "${productDialogEntity.guaranteePeriod}${RootApplication.getAppResources().getString(R.string.pos_product_day)}"
        } else {
            ""
        }
        // A nonzero guarantee period prints as the day count followed by the pos_product_day text,
        // and 0 prints nothing.
        contentMap["productGuaranteePeriod"] = String.format("%s", productGuaranteePeriod)
        contentMap["productOriginPlace"] = placeOfOrigin
        if (!contentMap.containsKey("productIngredientDescription")) {
            contentMap["productIngredientDescription"] = ingredientDescription
        }

        // 处理颜色尺码
        val productSize = productInfo["colorSizeName"]
        if (productSize != null) {
            // colorSizeName is split at its first slash, so "Red/XL" gives color "Red" and size
            // "XL". The value must contain a slash, because without one indexOf returns -1 and
            // substring(0, -1) throws.
            val colorEnd = productSize.indexOf("/")
            val color = productSize.substring(0, colorEnd)
            val size = productSize.substring(colorEnd + 1)
            contentMap["productSize"] = size
            contentMap["productColor"] = color
            contentMap["productSpecification"] = "$color/$size"
        }

        // 替换模板中的占位符
        return TagTemplateEntity.replaceContentToBuilder(tagTemplateEntity, contentMap)
    }

    /**
     * 针对vip价格的逻辑要有定制
     */
    private object VipPriceFilter : LabelCommandBuilder.ItemCheckFilter {
        /**
         * Returns false only for the productVipPrice item while the configuration hides VIP
         * prices, and true for every other item. The configuration is read again on each call.
         */
        override fun accept(tagTemplateItemCheckEntity: TagTemplateItemCheckEntity): Boolean {
            return if (tagTemplateItemCheckEntity.checkName == "productVipPrice") {
                val configuration = LQKConfiguration.getInstance()
                !configuration.isVipPriceHidden
            } else {
                true
            }
        }
    }

    /**
     * 上传默认模板
     * 
     * @param templateId 模板ID
     */
    fun uploadDefaultTemplate(templateId: Long) {
        // Returns at once. Zipping and uploading run on an io thread, the boolean outcome is
        // logged on the main thread, and any exception goes to ErrorLogger.
        Single.fromCallable(TemplateUploadTask(templateId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TemplateUploadLogger(templateId), ErrorLogger)
    }

    /**
     * 模板上传任务
     */
    private class TemplateUploadTask(
        private val templateId: Long
    ) : Callable<Boolean> {
        
        @Throws(Exception::class)
        override fun call(): Boolean {
            val tagTemplateModel = TagTemplateModel(RootApplication.getInstance())
            val templatePath = tagTemplateModel.getTemplateFolder(templateId)
            
            // The folder is zipped to the same path plus .zip, and that file is what gets
            // uploaded.
            LogZipUtil.zipFile(templatePath, "$templatePath.zip")
            
            // 上传到 OSS
            val url = OssClient(RootApplication.getInstance()).upload(
                OssClient.BUCKET,
                "tagTemplate/${if ("prod" != "prod") "dev" else "prod"}/${RootApplication.getIxsaliaPreferenceManager().shopId}/$templateId.zip",
                "$templatePath.zip"
            )
            
            // deleteOnExit only schedules removal at JVM exit, so the zip stays on disk until
            // then.
            File("$templatePath.zip").deleteOnExit()
            
            // Success means OSS returned a non-empty URL. Anything thrown in this method reaches
            // ErrorLogger instead of returning false.
            return !TextUtils.isEmpty(url)
        }
    }

    /**
     * 模板上传日志记录
     */
    private class TemplateUploadLogger(
        private val templateId: Long
    ) : Consumer<Boolean> {
        override fun accept(result: Boolean?) {
            TrackLogger.trackInfoLog("sendDefaultTemplateToOss", "$templateId $result")
        }
    }


    /**
     * 下载模板文件
     * 
     * @param templateId 模板ID
     * @return 下载是否成功
     */
    fun downloadTemplate(templateId: Long): Boolean {
        val tagTemplateModel = TagTemplateModel(RootApplication.getInstance())
        val templatePath = tagTemplateModel.getTemplateDirectory() + "/" + templateId
        
        // 从OSS下载模板ZIP文件
        val isDownloadSuc = OssClient(RootApplication.getInstance()).download(
            OssClient.BUCKET,
            "tagTemplate/${if ("prod" != "prod") "dev" else "prod"}/${RootApplication.getIxsaliaPreferenceManager().shopId}/$templateId.zip",
            "$templatePath.zip"
        )
        
        // The zip is extracted into a folder named after the template id only when the download
        // succeeds. The return value reports the download, not the extraction.
        if (isDownloadSuc) {
            // 解压下载的模板文件
            ZipFileUtil.unzipFile("$templatePath.zip", templatePath)
            File("$templatePath.zip").deleteOnExit()
        }
        
        return isDownloadSuc
    }

    // 打印完成回调
    private class PrintCompletionCallback(
        private val job: PrintJob,
        private val monitor: PrintMonitor2
    ) : PrintJob.Listener {
        override fun onPrintFinished(job: PrintJob, errorCode: Int) {
            // Checks the stored job, not the one passed in. A failure toast appears only for jobs
            // with notification enabled, while the monitor is told about every finished job,
            // whether it succeeded or not.
            if (this.job.isNotifyEnabled && errorCode != PrintJob.STATUS_SUCCESS) {
                PrintTableUtil.runOnUiThread(PrintFailureNotifier)
            }
            monitor.onPrintFinished(this.job)
        }
        
        private object PrintFailureNotifier : Runnable {
            override fun run() {
                ToastUtil.showToast(R.string.printer_notify_connected_failed)
            }
        }
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            TrackLogger.trackException(throwable)
        }
    }
}
