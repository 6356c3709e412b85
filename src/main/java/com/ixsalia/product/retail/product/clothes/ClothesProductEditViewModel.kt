/*
 * Backs a clothing product edit screen with Rx relays: one relay per form field, a relay pair
 * holding the stored product and its edited copy, and event relays for the wait dialog, form reset
 * and result messages. Construction loads product categories and price permissions on the IO
 * scheduler. bindFormStreams wires the field relays to the stored product in both directions.
 * Save, group update, size save and delete each run a repository call on IO and report back
 * through errorMessage on the main thread. printTags renders the configured tag template for each
 * product and sends one print job per configured printer.
 */
package com.ixsalia.product.retail.product.clothes

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.auth.PermissionChecker
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.R
import com.ixsalia.db.chaininventory.ProductTypeDao
import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.entity.ProductPicture
import com.ixsalia.db.util.DateTimeUtil
import com.ixsalia.entity.ProductDialogEntity
import com.ixsalia.print.barcode.BarcodeFormatUtil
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
import com.ixsalia.print.selflabel.repository.proxy.TagTemplateReaderProxy
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore
import com.ixsalia.product.inventory.impl.DefaultProductSource
import com.ixsalia.product.repository.impl.ProductEditRepository
import com.ixsalia.product.models.ProductExtModel
import com.ixsalia.product.v1.view.ProductV1View
import com.ixsalia.rhodolite.R as RhodoliteR
import com.ixsalia.rx.util.BehaviorRelayList
import com.ixsalia.util.CommonlyMethod
import com.ixsalia.util.StringUtil
import com.ixsalia.util.network.response.NetworkResponse3
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiPredicate
import io.reactivex.functions.Function3
import io.reactivex.functions.Function7
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class ClothesProductEditViewModel(val context: Context) : ProductV1View {
    /**
     * Result codes go in as the first argument of each HandlerMessage pushed to errorMessage; the
     * alias properties further down expose several of them under other names.
     */
    val uploadSuccessCode: Int = 4
    val uploadFailCode: Int = 5

    val sizeSaveSuccessCode: Int = 7
    val sizeSaveFailCode: Int = 8

    val saveSuccessCode: Int = 10
    val saveFailCode: Int = 11

    val batchCode: Int = 13
    val syncCode: Int = 14

    val printSuccessCode: Int = 15

    /**
     * 原始数据
     */
    val originClothesProduct: BehaviorRelay<ProductDialogEntity> by lazy {
        BehaviorRelay.createDefault(
            ProductDialogEntity.NONE
        )
    }
    /**
     * Rebuilt by bindFormStreams from originClothesProduct's current value plus the latest field
     * values; delete reads its current value, and clothesProduct returns this same relay.
     */
    val editableClothesProduct: BehaviorRelay<ProductDialogEntity> by lazy {
        BehaviorRelay.createDefault(
            ProductDialogEntity.NONE
        )
    }

    val productImgUrls: BehaviorRelayList<ProductPicture> by lazy {
        BehaviorRelayList.create(ArrayList())
    }

    /**
     * Starts at a fixed status code and keeps it until bindFormStreams copies in the loaded
     * product's own status.
     */
    val productStatus: BehaviorRelay<Int> by lazy {
        BehaviorRelay.createDefault(600001)
    }

    val productBarcode: BehaviorRelay<String> by lazy {
        BehaviorRelay.createDefault("")
    }
    val productName: BehaviorRelay<String> by lazy {
        BehaviorRelay.createDefault("")
    }
    val productStockPrice: BehaviorRelay<String> by lazy {
        BehaviorRelay.createDefault("")
    }
    val productCostPrice: BehaviorRelay<String> by lazy {
        BehaviorRelay.createDefault("")
    }
    val productMemberPrice: BehaviorRelay<String> by lazy {
        BehaviorRelay.createDefault("")
    }
    val ingredientDescription: BehaviorRelay<String> by lazy {
        BehaviorRelay.createDefault("")
    }

    val productPrice: BehaviorRelay<String> by lazy {
        BehaviorRelay.createDefault("")
    }

    /**
     * Written both by bindFormStreams from the loaded product and by the selectedType mapping in
     * init, so the most recent of the two wins.
     */
    val productCategory: BehaviorRelay<ClothesProductType> by lazy {
        BehaviorRelay.createDefault(ClothesProductType())
    }


    /**
     * saveSizeInfos walks this list and passes each entry's index, as a string, to the repository.
     */
    val editableProductSizeInfos: BehaviorRelayList<ClothesSizeInfo> by lazy {
        BehaviorRelayList.create(ArrayList())
    }


    /**
     * Carries success results as well as failures; the code in each HandlerMessage tells them
     * apart.
     */
    val errorMessage: PublishRelay<HandlerMessage> by lazy { PublishRelay.create<HandlerMessage>() }

    val isShowWaitDialog: PublishRelay<Boolean> by lazy { PublishRelay.create<Boolean>() }

    val clear: PublishRelay<Boolean> by lazy { PublishRelay.create<Boolean>() }


    val productCategories: BehaviorRelayList<ClothesProductType> by lazy {
        BehaviorRelayList.create(
            ArrayList()
        )
    }

    val permissions: BehaviorRelay<ProductPermissions> by lazy {
        BehaviorRelay.createDefault(ProductPermissions())
    }

    /**
     * Created on first use and given this object as its view; the context must be an Activity, or
     * the cast throws when the repository is first touched.
     */
    val dataSource: ProductEditRepository by lazy {
        ProductEditRepository(
            context as Activity,
            this
        )
    }

    val tagPrint: BehaviorRelay<Boolean> by lazy {
        BehaviorRelay.createDefault(false)
    }

    val resultInfo: PublishRelay<ClothesProductEditFragmentKTX.ResultInfo> by lazy {
        PublishRelay.create<ClothesProductEditFragmentKTX.ResultInfo>()
    }

    /** 可选的商品分类 */
    val productTypes: BehaviorRelay<List<ProductTypeItem>> by lazy {
        BehaviorRelay.createDefault<List<ProductTypeItem>>(emptyList())
    }

    /** 用户选中的分类 */
    val selectedType: PublishRelay<ProductTypeItem> by lazy { PublishRelay.create<ProductTypeItem>() }

    /**
     * Both loads below run their Observable.create blocks on the IO scheduler, because subscribeOn
     * applies to the source, and deliver their results on the main thread.
     */
    init {
        Observable.create<List<ClothesProductType>> {
            val targetList = ArrayList<ClothesProductType>()
            val productTypeDao = ProductTypeDao(context)
            val productTypes = productTypeDao.listProductTypes(true, false, true)
            for (productType in productTypes) {
                // Each row is a map whose "name" and "id" values are cast to String; a row holding
                // any other type throws a ClassCastException inside the block.
                val name = productType["name"] as String
                val code = productType["id"] as String
                targetList.add(ClothesProductType(name, code, false))
            }
            // The DAO is closed before the list is emitted, so it is released even though the
            // Observable never completes.
            productTypeDao.close()
            it.onNext(targetList)
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnNext { list -> productTypes.accept(list.map { ProductTypeItem(it.name, it.code) }) }
            .subscribe(productCategories)
        // 在分类列表中选中的分类即商品的分类
        selectedType.map { ClothesProductType(it.name, it.id, false) }.subscribe(productCategory)

        // The stock price flag comes from a permission check and the VIP price flag is the inverse
        // of the configuration's hide setting.
        Observable.create<ProductPermissions> {
            val permissionChecker = PermissionChecker(RootApplication.getInstance())
            //进货价权限
            val showStockPrice = permissionChecker.hasPermission(90022)
            //会员价
            val config = LQKConfiguration.getInstance()
            val showVipPrice = !config.isVipPriceHidden
            permissionChecker.close()
            // copy keeps any fields of the current value that this block does not set; with the
            // defaults, a user lacking the permission and with VIP price hidden ends up with
            // (false, false).
            it.onNext(permissions.value!!.copy(stockPrice = showStockPrice, vipPrice = showVipPrice))
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(permissions)
    }

    /**
     * The constructor default for showInPosMain is true, but every instance built in this class
     * passes false.
     */
    data class ClothesProductType(var name: String = "", var code: String = "", val showInPosMain: Boolean = true)

    /**
     * 分类列表中的一项：名称和分类 id
     */
    data class ProductTypeItem(val name: String, val id: String)

    /**
     * Both flags stay true until the permission check in init emits.
     */
    data class ProductPermissions(val stockPrice: Boolean = true, val vipPrice: Boolean = true)

    /**
     * Meant to run once per edit session: each call adds another full set of subscriptions, so a
     * second call would push every change twice.
     */
    fun bindFormStreams() {
        /**
         * Loading a product means accepting it into originClothesProduct; this fan-out then
         * refreshes every form field from it.
         */
        originClothesProduct.subscribe {
            productBarcode.accept(it.getsBarcode())
            productName.accept(it.getsProductName())
            productPrice.accept(it.getsPrice())
            productStockPrice.accept(it.getfStockPrice())
            productCostPrice.accept(it.getfCostPrice())
            productStatus.accept(it.productStatus)
            productCategory.accept(ClothesProductType(it.typeName, it.type, false))
            productMemberPrice.accept(it.getfVipPrice())
            ingredientDescription.accept(it.ingredientDescription)
            productImgUrls.accept(it.imgUrls)
        }

        /**
         * All seven sources are BehaviorRelays with defaults, so combineLatest emits as soon as it
         * subscribes and again on every field change, applying the current values onto
         * originClothesProduct's value.
         */
        Observable.combineLatest(
            productBarcode, productName, productStockPrice, productPrice,
            productCategory, productMemberPrice, productCostPrice, Function7<String, String, String, String, ClothesProductType, String, String, ProductDialogEntity>
            { code, name, stockPrice, price, type, memberPrice, costPrice ->
                originClothesProduct.value!!.sProductName(name)
                    .sBarcode(code)
                    .fStockPrice(stockPrice)
                    .fCostPrice(costPrice)
                    .type(type.code)
                    .typeName(type.name)
                    .sPrice(price)
                    .fVipPrice(memberPrice)
            }
        ).subscribe(editableClothesProduct)

        /**
         * A second, independent combiner for description, status and images; it also writes into
         * editableClothesProduct, so either combiner can produce the latest edited product.
         */
        Observable.combineLatest(
            ingredientDescription, productStatus, productImgUrls, Function3<String, Int, List<ProductPicture>, ProductDialogEntity>
            { desc, status, imgs ->
                originClothesProduct.value!!.ingredientDescription(desc).productStatus(status).sImgUrls(imgs)
            }
        ).subscribe(editableClothesProduct)

        /**
         * Closes the loop back into originClothesProduct, which refills the fields and recombines;
         * distinctUntilChanged passes an entity on only when it differs from the previous one, so
         * an entity equal to the one before ends the cycle.
         */
        editableClothesProduct.distinctUntilChanged(ProductDialogEqualityPredicate).subscribe(originClothesProduct)
    }

    /**
     * Shows the wait dialog, uploads the list through the repository with the flag false, and
     * reports the outcome on the main thread. On success the message carries the uploaded list and
     * the caller's type so the screen can tell save from save-and-add. A thrown error is reported
     * as a failure with its message, or an empty string when there is none.
     */
    fun uploadProducts(data: List<ProductDialogEntity>, type: Int) {
        isShowWaitDialog.accept(true)
        Observable.fromCallable { dataSource.uploadProducts(data, false) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                isShowWaitDialog.accept(false)
                if (it.isSuccess) {
                    errorMessage.accept(HandlerMessage(uploadSuccessCode, data, type))
                } else {
                    errorMessage.accept(HandlerMessage(uploadFailCode, it.message.toString()))
                }
            }, {
                isShowWaitDialog.accept(false)
                it.printStackTrace()
                errorMessage.accept(HandlerMessage(uploadFailCode, it.message ?: ""))
            })
    }

    /**
     * Looks up a display value for the category id through DefaultProductSource; the context must
     * be an Activity.
     */
    fun getTypeName(typeID: String): String {
        return DefaultProductSource(context as Activity).getValue(typeID)
    }

    /**
     * Same repository call as uploadProducts but with the flag true, run synchronously on the
     * caller's thread; the type argument is not used.
     */
    fun checkProducts(
        data: List<ProductDialogEntity>,
        type: Int
    ): NetworkResponse3? {
        return dataSource.uploadProducts(data, true)
    }

    /**
     * Sends every size entry to the repository by its index on IO, continuing after a failure. A
     * failing response becomes the result; when none failed, a success response
     * NetworkResponse3(true, 0, "") stands in. For example, with three entries where only the
     * second fails, sizeSaveFailCode is sent.
     */
    fun saveSizeInfos() {
        isShowWaitDialog.accept(true)
        Observable.fromCallable {
            var confirmResult: NetworkResponse3? = null
            for (it in editableProductSizeInfos.value!!) {
                val response = validateProductId(it.index.toString())
                if (!(response?.isSuccess ?: false)) {
                    confirmResult = response
                }
            }
            return@fromCallable confirmResult ?: NetworkResponse3(true, 0, "")
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                isShowWaitDialog.accept(false)
                if (it.isSuccess) {
                    errorMessage.accept(HandlerMessage(sizeSaveSuccessCode, ""))
                    // The broadcast lets other screens that listen for this action reload product
                    // data.
                    context.sendBroadcast(Intent("pos_activity_change_data_product"))
                } else {
                    errorMessage.accept(HandlerMessage(sizeSaveFailCode, ""))
                }
            }, {
                // On a thrown error only the dialog is hidden; no result message is sent.
                isShowWaitDialog.accept(false)
                it.printStackTrace()
            })
    }

    /**
     * Synchronous repository call by code; callers must already be off the main thread.
     */
    fun validateProductId(
        productId: String
    ): NetworkResponse3? {
        return dataSource.uploadByCode(productId)
    }

    /**
     * Synchronous single-product repository call; it is used for the first list in
     * saveProductGroup.
     */
    fun validateProduct(
        data: ProductDialogEntity
    ): NetworkResponse3? {
        return dataSource.uploadProduct(data)
    }

    /**
     * Runs three ordered stages on IO: single uploads for the first list, a batch call for the
     * third list, then calls by id for the second list. A stage starts only if every call before
     * it succeeded. On success the message carries the third list.
     */
    @SuppressLint("CheckResult")
    fun saveProductGroup(
        productsTriple: Triple<List<ProductDialogEntity>, List<ProductDialogEntity>, List<ProductDialogEntity>>,
        parentProductId: String?
    ) {
        isShowWaitDialog.accept(true)
        Observable.fromCallable {
            var confirmResult: NetworkResponse3? = null
            var productId: String? = parentProductId
            // The parent id defaults to the argument, but if any product in the second list is its
            // own parent, it becomes the id of the first product in the first list, or else of the
            // third list. Example: second holds a product with id and parentID both "A" and first
            // holds "B", so "B" becomes the parent.
            for (product in productsTriple.second) {
                if (product.getsProductID() == product.parentID) {
                    if (productsTriple.first.isNotEmpty()) {
                        productId = productsTriple.first[0].getsProductID()
                    } else if (productsTriple.third.isNotEmpty()) {
                        productId = productsTriple.third[0].getsProductID()
                    }
                }
            }
            var contiune = true

            // After the first failure the loop keeps iterating but makes no more calls, and that
            // failing response is kept as the result.
            for (it in productsTriple.first) {
                if (contiune) {
                    if (!StringUtil.isEmpty(productId)) {
                        it.setParentProductID(productId)
                    }
                    val response = validateProduct(it)
                    contiune = response?.isSuccess ?: false
                    if (!contiune) {
                        confirmResult = response
                    }
                }
            }


            // Every product in the third list gets the parent id before the whole list goes in one
            // batch through checkProducts.
            if (contiune) {
                if (productsTriple.third.isNotEmpty()) {
                    for (it in productsTriple.third) {
                        if (!StringUtil.isEmpty(productId)) {
                            it.setParentProductID(productId)
                        }
                    }
                    if (contiune) {
                        val response = checkProducts(productsTriple.third, batchCode)
                        contiune = response?.isSuccess ?: false
                        if (!contiune) {
                            confirmResult = response
                        }
                    }
                }
            }

            // The second list is sent by product id only, one call at a time, stopping at the
            // first failure.
            if (contiune) {
                for (it in productsTriple.second) {
                    if (contiune) {
                        val response = validateProductId(it.getsProductID())
                        contiune = response?.isSuccess ?: false
                        if (!contiune) {
                            confirmResult = response
                        }
                    }
                }
            }

            return@fromCallable confirmResult ?: NetworkResponse3(true, 0, "")
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                isShowWaitDialog.accept(false)
                if (it.isSuccess) {
                    errorMessage.accept(HandlerMessage(saveSuccessCode, productsTriple.third))
                    context.sendBroadcast(Intent("pos_activity_change_data_product"))
                } else {
                    // A failure without a message falls back to the localized save_settings_failed
                    // string.
                    if (com.ixsalia.util.StringUtil.isEmpty(it.message)) {
                        errorMessage.accept(
                            HandlerMessage(
                                saveFailCode,
                                RootApplication.getInstance().getString(R.string.save_settings_failed)
                            )
                        )
                    } else {
                        errorMessage.accept(HandlerMessage(saveFailCode, it.message))
                    }
                }
            }, {
                isShowWaitDialog.accept(false)
                it.printStackTrace()
                errorMessage.accept(
                    HandlerMessage(
                        saveFailCode,
                        it.message ?: RootApplication.getInstance().getString(R.string.save_settings_failed)
                    )
                )
            })
    }

    /**
     * Synchronized on this instance, so two print calls cannot build and queue jobs at the same
     * time. An empty list prints nothing.
     */
    @Synchronized
    fun printTags(products: List<ProductEntity>) {
        if (!products.isEmpty()) {
            val mgr = PrintManager
            val settings = BarCodeTagPrintSettingStore.getInstance(context.applicationContext)

            val printers = settings.printers
            val monitor: PrintMonitor2 = PrintMonitor2.getInstance()
            // One job is built per configured printer; a printer is skipped when no content could
            // be built for it.
            for (printer in printers) {
                val content = buildPrintContent(products, printer)
                if (content != null) {
                    val job = PrintJob(
                        printer,
                        content,
                        PrintSettings()
                    )
                    job.setListener(object : PrintJob.Listener {
                        override fun onStatusChanged(printJob: PrintJob?, status: Int) {
                            // The success message is sent only for a completed job with a status
                            // other than STATUS_SUCCESS. The job is registered with the monitor on every
                            // status change.
                            if (job.isCompleted && status != PrintJob.STATUS_SUCCESS) {
                                errorMessage.accept(HandlerMessage(printSuccessCode, ""))
                            }
                            monitor.register(job)
                        }
                    })
                    mgr.print(job)
                }
            }
        }
    }

    /**
     * Returns null when the template id in the configuration finds no template, so no job is
     * queued. Rendering uses one LabelView and one command builder, reused for every product.
     */
    private fun buildPrintContent(products: List<ProductEntity>, printer: PrinterInfo?): PrintContent? {
        val templateStore =
            TagTemplateReaderProxy(context.applicationContext)

        val config = LQKConfiguration.getInstance()

        val template = templateStore.getTemplateById(config.tagTemplateId)?.entity
        if (template != null) {
            val content = PrintContent()
            // Builds the commands through VipPriceFilter, so the VIP price item can be dropped at
            // build time.
            val command = LabelCommandBuilder(VipPriceFilter)
            command.rotate = 0
            val view = LabelView(context.applicationContext, 2)
            view.setScale(8)

            // 每个商品只渲染一次并按数量设置份数，否则逐份渲染
            val printSeparately =
                printer == null || printer.printType == 0
            for (product in products) {
                if (printSeparately) {
                    // toInt truncates the quantity, so 2.7 gives 2 copies and any quantity below 1
                    // gives 0.
                    command.copies = product.quantity.toInt()
                    view.setTemplate(fillTagTemplate(product, template))
                    val bitmap = view.renderBitmap(2)
                    val cmd = command.buildBytes(template, bitmap, printer)
                    content.add(cmd, 0, 0)
                } else {
                    command.copies = 1
                    for (i in 0 until product.quantity.toInt()) {
                        view.setTemplate(fillTagTemplate(product, template))
                        val bitmap = view.renderBitmap(2)
                        val cmd = command.buildBytes(template, bitmap, printer)
                        content.add(cmd, 0, 0)
                    }
                }
            }

            return content
        }
        return null
    }

    /**
     * Builds a placeholder map keyed by template item names and returns the template produced by
     * replaceContentToBuilder with those values. Data comes from the ProductEntity, from the
     * product dialog record loaded by its id, and from the JSON in sSpareField1.
     */
    fun fillTagTemplate(productEntity: ProductEntity, tagTemplateEntity: TagTemplateEntity): TagTemplateEntity {
        val replacements = HashMap<String, String>()
        val barcode = productEntity.barcode
        val quantity = productEntity.quantity
        // The amount starts as price times quantity, e.g. 12.5 × 2 gives 25.0 before formatting;
        // weigh items replace it below.
        var textAmount: String = CommonlyMethod.formatAmount(productEntity.price * quantity, true, false)

        //计算重量条码
        if (tagTemplateEntity.haveItem("productWeigh")
            ||
            tagTemplateEntity.haveItem("productWeighBarcode")
        ) {
            // Only for templates with a weight item: element 0 of the result becomes the weight
            // barcode and element 1 the amount text, replacing the plain amount.
            val printStrings = BarcodeFormatUtil.buildPrintStrings(
                productEntity,
                quantity,
                productEntity.price * quantity
            )
            val weighBarcode = printStrings[0]
            textAmount = CommonlyMethod.formatWeight(null, printStrings[1], true, false)
            replacements.put("productWeighBarcode", weighBarcode)
        }

        //商品名
        val productName = productEntity.name
        replacements.put("productName", productName)
        //售价与会员价
        replacements.put(
            "productPrice",
            productEntity.priceString.replace(
                RootApplication.getCurrencySymbol(),
                ""
            )
        )
        // Both price strings have the app currency symbol removed, so only the formatted number
        // reaches the tag.
        replacements.put(
            "productVipPrice",
            productEntity.memberPriceString.replace(
                RootApplication.getCurrencySymbol(),
                ""
            )
        )
        replacements.put("productBarcode", barcode)
        replacements.put("productAmount", textAmount)
        replacements.put("productWeigh", CommonlyMethod.formatDouble(quantity, 3))
        // A dateTime of -1 means no stored time, and the tag shows the current time instead.
        replacements.put(
            "productCreateDate",
            DateTimeUtil.stampToDate(
                if (productEntity.dateTime == -1L) System.currentTimeMillis() else productEntity.dateTime,
                DateTimeUtil.formatYMDHM
            )
        )

        // A description on the entity wins; the JSON value is used further down only when this key
        // was not set here.
        if (!StringUtil.isEmpty(productEntity.description)) {
            replacements["productIngredientDescription"] =
                productEntity.description
        }

        // The dialog record is read by the product id formatted as a decimal string, and the model
        // is closed right after, before its result is used.
        val productExtModel = ProductExtModel(context)

        val loadProductDialogEntity = productExtModel.loadProductDialog(
            String.format("%d", productEntity.id)
        )
        productExtModel.close()

        val sSpareField1 = productEntity.sSpareField1
        var originPlace = ""
        var ingredientDescription = ""
        // Malformed JSON is logged and leaves both origin and description as empty strings;
        // missing keys also give empty strings.
        if (!TextUtils.isEmpty(sSpareField1)) {
            try {
                val spareField1Json = JSONObject(sSpareField1)
                originPlace = spareField1Json.optString("placeOfOrigin", "")
                ingredientDescription = spareField1Json.optString("ingredientDescription", "")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }


        // A nonzero guarantee period is shown as the number followed by the localized day unit,
        // e.g. 30 plus that unit; zero shows an empty string.
        if (loadProductDialogEntity.getGuaranteePeriod() != 0) {
            replacements["productGuaranteePeriod"] =
                String.format("%s", loadProductDialogEntity.guaranteePeriod.toString() + context.getString(RhodoliteR.string.pos_product_day))
        } else {
            replacements["productGuaranteePeriod"] =
                String.format("%s", "")
        }
        replacements["productOriginPlace"] = originPlace
        if (!replacements.containsKey("productIngredientDescription")) {
            replacements["productIngredientDescription"] = ingredientDescription
        }

        val sizeInfo = productEntity.clothesSizeInfo
        // The specification is color then size joined by a slash, e.g. "Red/M"; without size info
        // these three keys are not added.
        if (sizeInfo != null) {
            replacements["productSize"] = sizeInfo.size.name
            replacements["productColor"] = sizeInfo.color.name
            replacements["productSpecification"] =
                sizeInfo.color.name + "/" + sizeInfo.size.name
        }

        return TagTemplateEntity.replaceContentToBuilder(tagTemplateEntity, replacements)
    }


    // 隐藏会员价时不打印会员价项
    private object VipPriceFilter :
        LabelCommandBuilder.ItemCheckFilter {
        /**
         * Reads the configuration on each call, so a change to the hide setting affects the next
         * build without rebuilding the filter.
         */
        override fun accept(item: TagTemplateItemCheckEntity): Boolean {
            return !(item.checkName == "productVipPrice" && LQKConfiguration.getInstance().isVipPriceHidden)
        }
    }

    private object ProductDialogEqualityPredicate :
        BiPredicate<ProductDialogEntity, ProductDialogEntity> {
        /**
         * Relies on ProductDialogEntity's equals to decide whether an edited entity counts as a
         * change.
         */
        override fun test(t1: ProductDialogEntity, t2: ProductDialogEntity): Boolean {
            return t1 == t2
        }
    }

    // region 商品编辑界面（ClothesProductEditActivity）使用的名称

    /** 正在编辑的商品 */
    val clothesProduct: BehaviorRelay<ProductDialogEntity>
        get() = editableClothesProduct

    /** 商品的各颜色尺码 */
    val sizeInfos: BehaviorRelayList<ClothesSizeInfo>
        get() = editableProductSizeInfos

    /**
     * Each alias returns the same relay instance, so values pushed through either name reach the
     * same subscribers.
     */
    val barcode: BehaviorRelay<String>
        get() = productBarcode
    val price: BehaviorRelay<String>
        get() = productPrice
    val stockPrice: BehaviorRelay<String>
        get() = productStockPrice
    val costPrice: BehaviorRelay<String>
        get() = productCostPrice
    val vipPrice: BehaviorRelay<String>
        get() = productMemberPrice

    /** 界面的 onActivityResult，交给图片上传控件 */
    val activityResult: PublishRelay<ClothesProductEditFragmentKTX.ResultInfo>
        get() = resultInfo

    /** 是否显示等待框 */
    val loading: PublishRelay<Boolean>
        get() = isShowWaitDialog

    /** 保存并新增后清空表单 */
    val resetEvent: PublishRelay<Boolean>
        get() = clear

    /** 保存、修改、删除的结果 */
    val resultEvent: PublishRelay<HandlerMessage>
        get() = errorMessage

    /** 新增成功，obj 为保存的商品，type 为保存方式 */
    val createSuccessCode: Int
        get() = uploadSuccessCode
    /** 修改成功，obj 为保存的商品 */
    val updateSuccessCode: Int
        get() = saveSuccessCode
    /** 新增失败，obj 为原因 */
    val failCode: Int
        get() = uploadFailCode
    /** 修改失败，obj 为提示 */
    val messageCode: Int
        get() = saveFailCode
    /** 删除成功 */
    val deleteSuccessCode: Int = 16

    /** 保存方式：保存后关闭 */
    val saveType: Int = 0
    /** 保存方式：保存后清空表单继续新增 */
    val saveAndAddType: Int = 1

    /**
     * 会员价的显示：settingType 1 为显示会员价，0 为不显示
     */
    data class VipPriceSetting(val settingType: Int, val isShowVipPrice: Boolean)

    /** 由权限决定是否显示会员价 */
    val vipPriceSetting: BehaviorRelay<VipPriceSetting> by lazy {
        /**
         * Created on first access and subscribed to permissions then; because permissions replays
         * its latest value, this relay fills at once, e.g. vipPrice false gives VipPriceSetting(0,
         * false).
         */
        BehaviorRelay.create<VipPriceSetting>().also { relay ->
            permissions.map { VipPriceSetting(if (it.vipPrice) 1 else 0, it.vipPrice) }.subscribe(relay)
        }
    }

    /**
     * 开始编辑：表单各项与正在编辑的商品联动
     */
    fun loadData() {
        // Calling this twice duplicates every binding, as noted at bindFormStreams.
        bindFormStreams()
    }

    /**
     * 新增商品（各颜色尺码各一个）
     *
     * @param type [saveType] 或 [saveAndAddType]，随结果带回
     */
    fun save(products: List<ProductDialogEntity>, type: Int) {
        // Delegates to uploadProducts; the result arrives as createSuccessCode or failCode on
        // resultEvent.
        uploadProducts(products, type)
    }

    /**
     * 修改商品：first 为删除的规格，second 为修改的规格，third 为新增的规格
     */
    fun update(products: Triple<List<ProductDialogEntity>, List<ProductDialogEntity>, MutableList<ProductDialogEntity>>, parentProductId: String?) {
        // The third list is typed as mutable here but is passed on as a plain list.
        saveProductGroup(products, parentProductId)
    }

    /**
     * 删除正在编辑的商品及其各规格
     */
    fun delete() {
        // Returns without showing the dialog if no edited product is present.
        val product = editableClothesProduct.value ?: return
        // A variant with a parent id is deleted through its parent, so the whole group goes; a
        // product without a parent uses its own id.
        val productId = if (product.parentID.isNullOrEmpty()) product.getsProductID() else product.parentID
        isShowWaitDialog.accept(true)
        Observable.fromCallable { dataSource.uploadByCode(productId) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                isShowWaitDialog.accept(false)
                if (it.isSuccess) {
                    errorMessage.accept(HandlerMessage(deleteSuccessCode, ""))
                    context.sendBroadcast(Intent("pos_activity_change_data_product"))
                } else {
                    // Failures reuse saveFailCode with the repository message; a thrown error is
                    // reported with its message or an empty string.
                    errorMessage.accept(HandlerMessage(saveFailCode, it.message))
                }
            }, {
                isShowWaitDialog.accept(false)
                errorMessage.accept(HandlerMessage(saveFailCode, it.message ?: ""))
            })
    }

    /** 清空表单，继续新增 */
    fun reset() {
        requestClear()
    }

    // endregion

    fun requestClear() {
        // Subscribers of clear, exposed as resetEvent, are expected to empty the form.
        clear.accept(true)
    }

    /**
     * These view callbacks do nothing here; this class reports outcomes through its relays
     * instead.
     */
    override fun setLoading(loading: Boolean) {
    }

    override fun onAfterCreateBarcodeScaleAttribute(productAttributes: ProductDialogEntity?) {
    }

    override fun onCreateProductSuccess(productEntity: ProductEntity?) {
    }
}
