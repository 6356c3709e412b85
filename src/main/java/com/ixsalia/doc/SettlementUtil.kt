/*
 * Turns one checkout (a PosActivitySettementEntity plus a DatabaseSession) into stored documents,
 * stock changes and a sync payload. settle runs the steps in a fixed order: it loads the material
 * map, fills in the order number and online-pay records, and builds a SettlementDocEntity from
 * product lines, a header, account docs and member charge docs. It then clears the online-pay
 * records, applies stock changes from the built lines, and serializes everything into a
 * DbInfoEntity. Many helpers write into the settlement entity (record-ID counter,
 * preferentialAmount, balanceChange, pointsChange, vipEntity), and a SettlementAmountHolder
 * carries apportionment totals from one product to the next. The object also keeps one cached
 * DatabaseSession that all callers share.
 */
package com.ixsalia.doc

import android.content.Intent
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.DbApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.base.IxsaliaConnection
import com.ixsalia.db.entity.DbInfoEntity
import com.ixsalia.db.entity.DbTableInfoEntity
import com.ixsalia.db.entity.MaterialEntity
import com.ixsalia.db.entity.OnlinePayTempEntity
import com.ixsalia.db.entity.PosActivityPayTypeItem
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.entity.ProductDocExtEntity
import com.ixsalia.db.entity.ProductDocHeaderEntity
import com.ixsalia.db.entity.TAccountDocTableEntity
import com.ixsalia.db.entity.TBpartnerChargeDocTableEntity
import com.ixsalia.db.entity.TProductDocEntity
import com.ixsalia.db.gift.PromotionGiftModel
import com.ixsalia.db.model.ProductTableModel
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity
import com.ixsalia.db.promotion.entity.PromotionEntity
import com.ixsalia.db.sync.DbSyncQuery
import com.ixsalia.db.sync.DbSyncUtil
import com.ixsalia.db.util.DbInfoUtil
import com.ixsalia.db.util.DbSettingUtil
import com.ixsalia.db.util.ExceptionReporter
import com.ixsalia.db.util.PayTypeSpecific
import com.ixsalia.entity.OrderPromotionInfoEntity
import com.ixsalia.entity.ProductPromotionRecordEntity
import com.ixsalia.entity.ReturnedInfoEntity
import com.ixsalia.infrastructure.R
import com.ixsalia.log.TrackLogger
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.util.CommonUtil
import com.ixsalia.util.GlobalConfig
import com.ixsalia.util.TextUtil
import com.ixsalia.util.common.DecimalUtil
import com.ixsalia.util.common.DoubleUtil
import com.ixsalia.util.common.JsonUtil
import com.ixsalia.util.common.NumberUtil
import com.ixsalia.util.common.StringUtil
import com.ixsalia.util.device.DeviceUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

@Suppress(
    "SpellCheckingInspection",
    "VariableNaming"
)
object SettlementUtil {
    /**
     * Read once, on first use, and kept for the life of the process; readPackageVersion parses the
     * installed versionName and gives 0.0 when no package info comes back.
     */
    private val packageVersion: Double by lazy { readPackageVersion() }

    /**
     * 单据类缓冲对象
     */
    private var cachedSettingEntity: DatabaseSession? = null

    /**
     * Asks the package manager about the app's own package with no flags and converts versionName
     * to a Double through NumberUtil.parseDouble; used only by the lazy packageVersion.
     */
    private fun readPackageVersion(): Double {
        val packageInfo =
            DbApplication.getInstance().packageManager.getPackageInfo(DbApplication.getInstance().packageName, 0)
        if (packageInfo != null) {
            return NumberUtil.parseDouble(packageInfo.versionName)
        }
        return 0.0
    }

    /**
     * 获取商品需要扣减的材料map
     */
    private fun buildMaterialMap(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession
    ): HashMap<Long, ArrayList<MaterialEntity>> {
        // When material deduction is off this returns an empty map, so later lookups by product
        // find nothing; addMaterialItems also checks the same flag before using the map.
        return if (settingEntity.materialDeductEnabled) {
            SettlementDocUtil.getMaterialMap(
                settementEntity.productList,
                settingEntity.shopId,
                settingEntity.connection
            )
        } else {
            HashMap()
        }
    }

    /**
     * These accessors expose the private item-type codes; updateStock treats any product doc whose
     * itemType equals one of them as a row that moves stock.
     */
    fun getTypeSecond(): Long {
        return TYPE_DOC_SECOND
    }

    fun getTypeThird(): Long {
        return TYPE_DOC_THIRD
    }

    fun getTypeMaterialDeduct(): Long {
        return TYPE_MATERIAL_DEDUCT
    }

    fun getTypeFourth(): Long {
        return TYPE_DOC_FOURTH
    }

    /**
     * 获取结算单据对应的缓冲信息
     *
     * @return 结算单据对应的缓冲信息
     */
    fun getCachedSettingEntity(): DatabaseSession {
        // A cache hit returns a copy with a fresh database connection, so the cached instance
        // keeps the connection it was first built with while each caller gets the current one.
        if (null != cachedSettingEntity) {
            return cachedSettingEntity!!.copy(
                connection = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
            )
        }
        // A cache miss builds the session with network fixed at 1 and memberShop fixed at true,
        // while getSettingEntity reads both values from configuration and the database.
        val version = packageVersion
        // Throws NullPointerException when GlobalConfig has no application yet, so this must not
        // run before the application object is set.
        val deviceId = DeviceUtil.getDeviceId(
            GlobalConfig.instance.application
                ?: throw NullPointerException()
        )
        val userId = StringUtil.parseLongOrZero(RootApplication.getIxsaliaPreferenceManager().getUserId())
        val shopId = StringUtil.parseLongOrZero(RootApplication.getIxsaliaPreferenceManager().getShopId())
        // Both session builders pass withDeviceInfo = true, so the datasource JSON carries
        // version, platform, network, device id and vip_mode whenever package info is available.
        val datasource = getSettlementJson(
            version,
            1,
            deviceId,
            true,
            true
        )
        val vipMode = LQKConfiguration.getInstance().getVipMode()
        cachedSettingEntity = DatabaseSession(
            shopId,
            userId,
            deviceId,
            datasource,
            version,
            1,
            true,
            vipMode,
            IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
        )
        // The first call returns the cached object itself rather than a copy; only later calls go
        // through the copy branch above.
        return cachedSettingEntity!!
    }

    /**
     * Builds a new session on every call and never touches the cache; memberShop comes from a
     * database query against the connection opened here, so each call costs one lookup.
     */
    fun getSettingEntity(): DatabaseSession {
        val version = packageVersion
        val network = LQKConfiguration.getInstance().getNetwork()
        val shopId = StringUtil.parseLongOrZero(RootApplication.getIxsaliaPreferenceManager().getShopId())
        val database = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
        val deviceId = DeviceUtil.getDeviceId(
            GlobalConfig.instance.application
                ?: throw NullPointerException()
        )
        val memberShop = DbSettingUtil.isMemberShop(shopId, database)
        val userId = StringUtil.parseLongOrZero(RootApplication.getIxsaliaPreferenceManager().getUserId())
        val datasource = getSettlementJson(version, network, deviceId, memberShop, true)
        val vipMode = LQKConfiguration.getInstance().getVipMode()
        return DatabaseSession(
            shopId,
            userId,
            deviceId,
            datasource,
            version,
            network,
            memberShop,
            vipMode,
            database
        )
    }

    /**
     * 缓存结算设置信息
     */
    fun setCachedSettingEntity(settingEntity: DatabaseSession?) {
        // Passing null clears the cache, and the next getCachedSettingEntity call then rebuilds it
        // from preferences and configuration.
        cachedSettingEntity = settingEntity
    }

    /**
     * These item-type codes mark rows in the product doc list; materials get TYPE_MATERIAL_DEDUCT
     * from addMaterialItems, and updateStock selects rows by all four.
     */
    private val TYPE_MATERIAL_DEDUCT = 100051L
    private val TYPE_DOC_SECOND = 100052L
    private val TYPE_DOC_THIRD = 100053L
    private val TYPE_DOC_FOURTH = 100054L

    /**
     * EMPTY_ID is the product id that handleSoldOutProducts skips; the INDEX_ values are the last
     * argument passed to createOtherItem for the service-charge, deliver, dishware and discount
     * rows, while the neglect and coupon rows pass the literals 7 and 8.
     */
    private val EMPTY_ID = 0L
    private val INDEX_SERVICE_CHARGE = 1L
    private val INDEX_DELIVER = 2L
    private val INDEX_DISHWARE = 3L
    private val INDEX_DISCOUNT = 4L

    /**
     * 结算生成单据，更新库存，返回需要同步的数据
     */
    fun settle(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession
    ): DbInfoEntity {
        // The material map is built from productList before initDefaultValue runs and before any
        // document is built, so it reflects the list as passed in.
        TrackLogger.trackSettlementInfo(settementEntity)
        val materialMap = buildMaterialMap(settementEntity, settingEntity)
        settementEntity.initDefaultValue()
        // An order number is created only when none is set, so a settlement that already has one
        // keeps it; the number depends on isSaleOrder and the order's date time.
        if (settementEntity.orderNo == null) {
            settementEntity.orderNo =
                CommonUtil.createOrderNo(settementEntity.isSaleOrder, Date(settementEntity.getDateTime()))
        }
        // Computed once and used twice: records are loaded before the documents are built, so
        // builders can read onlinePayRecords, and they are cleared only after building succeeds.
        val hasOnlinePay = hasOnlinePay(settementEntity)
        if (hasOnlinePay) {
            settementEntity.onlinePayRecords = SettlementDocUtil.getOnlinePayRecords(
                settementEntity.orderNo,
                settingEntity.shopId,
                settingEntity.connection
            )
        }
        val settlementDocEntity = buildSettlementDoc(settementEntity, materialMap, settingEntity)
        if (hasOnlinePay) {
            SettlementDocUtil.clearOnlinePayRecords(
                settementEntity.orderNo,
                settingEntity.shopId,
                settingEntity.connection
            )
        }
        // Stock is changed from the built doc rows, not from productList, so material, return
        // (100066) and typed rows count as well; this needs buildSettlementDoc to have finished.
        updateStock(settementEntity, settlementDocEntity.productDocs, settingEntity)
        return coverDbInfoEntity(settlementDocEntity, settingEntity)
    }

    /**
     * 同 [settle]
     */
    fun queryDbInfo(settementEntity: PosActivitySettementEntity, settingEntity: DatabaseSession): DbInfoEntity =
        settle(settementEntity, settingEntity)

    /**
     * 同 [settle]
     */
    fun saveSettlement(settementEntity: PosActivitySettementEntity, settingEntity: DatabaseSession): DbInfoEntity =
        settle(settementEntity, settingEntity)

    /**
     * 同 [checkOnlinePayStatus]：这笔在线支付的订单已生成过时为 true
     */
    fun isOrderGenerated(settementEntity: PosActivitySettementEntity, settingEntity: DatabaseSession): Boolean =
        checkOnlinePayStatus(settementEntity, settingEntity)

    /**
     * 在线支付订单已成功时记录为重复支付并返回 true，否则记录为支付成功
     */
    fun checkOnlinePayStatus(
        settementEntity: PosActivitySettementEntity,
        settlementSettingEntity: DatabaseSession
    ): Boolean {
        // Only the first pay item that is a scan pay or type 10030 yields a temp entity; without
        // one nothing is written and the result is false.
        val tempEntity = buildOnlinePayTempEntity(settementEntity)
        if (tempEntity != null) {
            // If the store already shows status 1 for this order, the attempt is written as status
            // -5 with PAY_STATUS_ALREADY_EXISTS and true is returned; otherwise status 1 is
            // written with the localized success text and false is returned.
            if (isOnlinePaySuccess(tempEntity.orderNo, 1, settlementSettingEntity)) {
                // The recorded time falls back to the current clock when orderCreateTime is zero
                // or negative; for example, orderCreateTime = 0 records
                // System.currentTimeMillis().
                val orderCreateTime = settementEntity.orderCreateTime
                saveOnlinePayStatus(
                    tempEntity,
                    -5,
                    "PAY_STATUS_ALREADY_EXISTS",
                    if (orderCreateTime <= 0L) System.currentTimeMillis() else orderCreateTime,
                    settlementSettingEntity
                )
                return true
            }
            val successText = RootApplication.getAppResources().getString(R.string.pay_status_success)
            val orderCreateTime = settementEntity.orderCreateTime
            saveOnlinePayStatus(
                tempEntity,
                1,
                successText,
                if (orderCreateTime <= 0L) System.currentTimeMillis() else orderCreateTime,
                settlementSettingEntity
            )
        }
        return false
    }

    /**
     * The query runs only when status is 1; any other status short-circuits to false without
     * touching the database, and a status of 1 needs the stored status for the order to be 1 as
     * well.
     */
    fun isOnlinePaySuccess(orderNo: String, status: Int, settlementSettingEntity: DatabaseSession): Boolean {
        return status == 1 && SettlementDocUtil.getOnlinePayStatus(
            orderNo,
            1,
            settlementSettingEntity.shopId,
            settlementSettingEntity.connection
        ) == 1
    }

    /**
     * Unlike the private saveOnlinePayStatus, this passes statusText through unchanged instead of
     * running it through SettlementDocUtil.formatStatusText.
     */
    fun updateOnlinePayStatus(
        tempEntity: OnlinePayTempEntity<PosActivitySettementEntity>,
        status: Int,
        statusText: String,
        time: Long,
        settlementSettingEntity: DatabaseSession
    ) {
        SettlementDocUtil.updateOnlinePayStatus(
            tempEntity,
            status,
            statusText,
            time,
            settlementSettingEntity.userId,
            settlementSettingEntity.shopId,
            settlementSettingEntity.extra,
            settlementSettingEntity.connection
        )
    }

    /**
     * Status writes from checkOnlinePayStatus come through here, so their text is always formatted
     * first.
     */
    private fun saveOnlinePayStatus(
        tempEntity: OnlinePayTempEntity<PosActivitySettementEntity>,
        status: Int,
        statusText: String,
        time: Long,
        settingEntity: DatabaseSession
    ) {
        SettlementDocUtil.updateOnlinePayStatus(
            tempEntity,
            status,
            SettlementDocUtil.formatStatusText(statusText),
            time,
            settingEntity.userId,
            settingEntity.shopId,
            settingEntity.extra,
            settingEntity.connection
        )
    }

    /**
     * buildProductDocs must run first: it fills amountHolder.promotionRecords, which
     * buildPromotionInfo reads, and it advances the record-ID counter and preferentialAmount on
     * the settlement entity. The header gets an extraAmount of 0.0 here.
     */
    private fun buildSettlementDoc(
        settementEntity: PosActivitySettementEntity,
        materialMap: HashMap<Long, ArrayList<MaterialEntity>>,
        settingEntity: DatabaseSession
    ): SettlementDocEntity {
        val amountHolder = SettlementAmountHolder()
        val productDocs = ArrayList<TProductDocEntity>()
        val productDocExts = ArrayList<ProductDocExtEntity>()
        buildProductDocs(settementEntity, settingEntity, amountHolder, materialMap, productDocs, productDocExts)
        val header = buildHeader(settementEntity, 0.0, buildPromotionInfo(settementEntity, amountHolder), settingEntity)
        val accountDocs = buildAccountDocs(settementEntity, settingEntity)
        val chargeDocs = buildChargeDocs(settementEntity, settingEntity)
        return SettlementDocEntity(
            settementEntity,
            settingEntity.shopId,
            header,
            productDocs,
            productDocExts,
            accountDocs,
            chargeDocs
        )
    }

    /**
     * 售完的商品按设置删除或改为下架状态
     */
    private fun handleSoldOutProducts(settementEntity: PosActivitySettementEntity, settingEntity: DatabaseSession) {
        // Acts only on sale orders, and only when off-shelf or delete-on-sold-out is enabled; if
        // both are on, deletion takes priority for sold-out products.
        val configuration = LQKConfiguration.getInstance()
        val offShelfWhenSoldOut = configuration.isSoldOutOffShelf()
        val deleteWhenSoldOut = configuration.isSoldOutDelete()
        if (settementEntity.isSaleOrder && (offShelfWhenSoldOut || deleteWhenSoldOut)) {
            // A LinkedHashSet keeps first-seen order and drops repeats, so a product sold on two
            // lines is checked once; lines with EMPTY_ID, category 2 or zero or negative sales
            // volume are ignored.
            val productIds = LinkedHashSet<Long>()
            settementEntity.productList
                .filter { it.getID() != EMPTY_ID && it.getCategory() != 2 && it.getSalesVolumes() > 0 }
                .forEach { productIds.add(it.getID()) }
            if (productIds.isEmpty()) {
                return
            }
            val productModel = ProductTableModel(RootApplication.getApplication())
            var changed = false
            try {
                // A product counts as sold out when its stored stock is zero or below; this reads
                // stock after updateStock has applied this order's changes.
                val soldOutIds = productIds.filter { productModel.getStockQuantity(it) <= 0 }
                // Deletion happens only when a soldOutHandler is set and reports success; each
                // deleted id is synced. If delete mode is on but nothing is sold out, the else
                // branch runs over an empty list and does nothing.
                if (deleteWhenSoldOut && soldOutIds.isNotEmpty()) {
                    val soldOutHandler = settingEntity.soldOutHandler
                    for (productId in soldOutIds) {
                        if (soldOutHandler != null && soldOutHandler.deleteProduct(productId)) {
                            DbSyncUtil.syncDeleteProduct(productId)
                            changed = true
                        }
                    }
                } else {
                    for (productId in soldOutIds) {
                        // Writes status 600004 for each sold-out product and syncs only those
                        // whose update returned true.
                        if (productModel.updateProductStatus(600004.toString(), productId.toString())) {
                            DbSyncUtil.syncProductStatus(productId)
                            changed = true
                        }
                    }
                }
            } catch (e: Exception) {
                TrackLogger.trackInfoLog("商品售完 处理失败", e)
            } finally {
                productModel.close()
            }
            if (changed) {
                RootApplication.getApplication().sendBroadcast(Intent("pos_activity_change_data_product"))
            }
        }
    }

    /**
     * Creates one account doc per pay item. When there is more than one item, type 10006 is held
     * back and added last; for example [A, 10006, B] gives docs A, B, 10006, while a single
     * [10006] is added in the loop. If several items are 10006, each replaces the held one, so
     * only the last is added.
     */
    private fun buildAccountDocs(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession
    ): ArrayList<TAccountDocTableEntity> {
        val accountDocs = ArrayList<TAccountDocTableEntity>()
        val size = settementEntity.payTypeList.size
        var balancePayTypeItem: PosActivityPayTypeItem? = null
        for (i in 0 until size) {
            val payTypeItem = settementEntity.payTypeList[i]
            if (size > 1 && payTypeItem.payTypeID == 10006) {
                balancePayTypeItem = payTypeItem
            } else {
                accountDocs.add(
                    AccountDocUtil.createAccountDoc(
                        settementEntity,
                        payTypeItem,
                        settingEntity.shopId,
                        settingEntity.userId,
                        settingEntity.extra
                    )
                )
            }
        }
        if (balancePayTypeItem != null) {
            accountDocs.add(
                AccountDocUtil.createAccountDoc(
                    settementEntity,
                    balancePayTypeItem,
                    settingEntity.shopId,
                    settingEntity.userId,
                    settingEntity.extra
                )
            )
        }
        return accountDocs
    }

    /**
     * Charge docs exist only for orders that need a member update and have a member; otherwise the
     * returned list is empty and coverDbInfoEntity skips the charge table.
     */
    private fun buildChargeDocs(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession
    ): ArrayList<TBpartnerChargeDocTableEntity> {
        val chargeDocs = ArrayList<TBpartnerChargeDocTableEntity>()
        if (settementEntity.isNeedUpdateVip && settementEntity.vipEntity != null) {
            val size = settementEntity.payTypeList.size
            // pointHolder starts at the member's current points, and each buildPayChargeDoc call
            // adds its own points, so every doc sees the running total from the docs before it.
            val pointHolder = PointHolder()
            val vipEntity = settementEntity.vipEntity
            if (vipEntity != null) {
                pointHolder.point = vipEntity.point
            }
            var balancePayTypeItem: PosActivityPayTypeItem? = null
            for (i in 0 until size) {
                val payTypeItem = settementEntity.payTypeList[i]
                if (size > 1 && payTypeItem.payTypeID == 10006) {
                    balancePayTypeItem = payTypeItem
                } else {
                    chargeDocs.add(buildPayChargeDoc(settementEntity, payTypeItem, settingEntity, pointHolder))
                }
            }
            if (balancePayTypeItem != null) {
                chargeDocs.add(buildPayChargeDoc(settementEntity, balancePayTypeItem, settingEntity, pointHolder))
            }
            // pointsChange is replaced only when calculatePointsChange returns a pair; the value
            // is earned minus deducted points, e.g. (30, 10) gives 20. With no pair, pointsChange
            // keeps whatever it held.
            val pointsChangePair = ChargeDocUtil.calculatePointsChange(
                settementEntity.isSaleOrder,
                settementEntity.receivedAmount,
                settementEntity.pointsDeduction,
                settementEntity.productPartInMemberPointRatio
            )
            if (pointsChangePair != null) {
                settementEntity.pointsChange = pointsChangePair.first - pointsChangePair.second
            }
            // A member with consumeTimes exactly 0.0 is treated as a first-time spender, and the
            // first-spending credits are computed for this order.
            val isFirstSpending = settementEntity.vipEntity.consumeTimes == 0.0
            val firstSpendingCredits = if (isFirstSpending) {
                ChargeDocUtil.calculateFirstSpendingCredits(settementEntity, settingEntity)
            } else {
                0.0
            }
            val vip = settementEntity.vipEntity
            // This runs after the pay charge docs because buildPayChargeDoc sets balanceChange.
            // Example: balance 100, balanceChange -30, credits 5 gives 75; canUseGiftAmount 20
            // with nowUseGiftAmount 10 and credits 5 gives 15; points change by pointsChange
            // truncated to Long.
            vip.balance += settementEntity.balanceChange + firstSpendingCredits
            vip.canUseGiftAmount = vip.canUseGiftAmount - vip.nowUseGiftAmount + firstSpendingCredits
            vip.point += settementEntity.pointsChange.toLong()
            vip.firstSpendingCredits = firstSpendingCredits
            CommonUtil.log("会员余额：" + settementEntity.vipEntity.balance)
            CommonUtil.log("会员积分：" + settementEntity.vipEntity.point)
            // Deducted points are the second value of the pair; a nonzero value adds a point
            // charge doc carrying the negated count, e.g. 10 deducted becomes -10.
            val deductedPoints: Int = pointsChangePair?.second ?: 0
            // actualPerson is JSON that must hold settlementID; an empty value gives null, and
            // malformed JSON or a missing key throws, which is caught here and also gives null.
            val settlementID: String? = try {
                if (!StringUtil.isEmpty(settementEntity.actualPerson)) {
                    JSONObject(settementEntity.actualPerson).getString("settlementID")
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (deductedPoints != 0) {
                chargeDocs.add(
                    ChargeDocUtil.createPointChargeDoc(
                        settementEntity.vipEntity.ID,
                        0.0,
                        370008L,
                        0.0,
                        settementEntity.orderNo,
                        "" + settementEntity.getRecordID().toString(),
                        -deductedPoints,
                        0L,
                        0L,
                        settementEntity.vipEntity,
                        settlementID,
                        settingEntity.shopId,
                        settingEntity.userId,
                        settingEntity.extra
                    )
                )
            }
            val currentVip = settementEntity.vipEntity
            // The first-spending charge doc is added only when credits were actually granted, i.e.
            // the first-spending check passed and the stored credits are nonzero.
            if (currentVip != null && isFirstSpending && currentVip.firstSpendingCredits != 0.0) {
                chargeDocs.add(
                    ChargeDocUtil.createFirstSpendingChargeDoc(
                        settementEntity,
                        settlementID,
                        settingEntity.shopId,
                        settingEntity.userId,
                        settingEntity.extra
                    )
                )
            }
        }
        return chargeDocs
    }

    /**
     * Serializes order-level promotion amounts, the discount and the per-product promotion records
     * collected by applyProductPromotion into the JSON stored in the header's promotion info.
     */
    private fun buildPromotionInfo(
        settementEntity: PosActivitySettementEntity,
        amountHolder: SettlementAmountHolder
    ): String {
        val builder = OrderPromotionInfoEntity.Builder()
        builder.setOrderPromotionAmount(settementEntity.orderPromotionAmount)
        builder.setProductPromotionAmount(settementEntity.productPromotionAmount)
        builder.setProductSumSalesVolume(settementEntity.productSumSalesVolume)
        builder.setProductSumExtraCoupon(settementEntity.productSumExtraCoupon)
        builder.setOrderPromotionEntity(settementEntity.orderPromotionEntity)
        builder.setOrderDiscountAmount(settementEntity.orderDiscountAmount)
        builder.setDiscount(settementEntity.discount)
        builder.setProductPromotionRecords(amountHolder.promotionRecords)
        return JsonUtil.toJson(builder.build())
    }

    /**
     * True as soon as any pay item is an online pay type or type 10030; an empty pay list gives
     * false.
     */
    private fun hasOnlinePay(settementEntity: PosActivitySettementEntity): Boolean {
        for (payTypeItem in settementEntity.payTypeList) {
            if (!PayTypeSpecific.isOnlinePayType(payTypeItem.payTypeID) && payTypeItem.payTypeID != 10030) {
                continue
            }
            return true
        }
        return false
    }

    /**
     * Stricter than hasOnlinePay: an online pay type also has to be a scan pay according to
     * nSpareField1. An online non-scan item makes hasOnlinePay true but produces no temp entity
     * here. Only the first match is used, and its amount is stored as a string.
     */
    private fun buildOnlinePayTempEntity(
        settementEntity: PosActivitySettementEntity
    ): OnlinePayTempEntity<PosActivitySettementEntity>? {
        for (payTypeItem in settementEntity.payTypeList) {
            if (!isScanPayItem(payTypeItem) && payTypeItem.payTypeID != 10030) {
                continue
            }
            val builder = OnlinePayTempEntity.Builder<PosActivitySettementEntity>()
            builder.setOrderNo(settementEntity.orderNo)
            builder.setAmount(payTypeItem.amount.toString())
            builder.setSpareField1(payTypeItem.nSpareField1)
            builder.setEntity(settementEntity)
            builder.setCreateTime(settementEntity.getDateTime())
            return builder.build()
        }
        return null
    }

    private fun isScanPayItem(payTypeItem: PosActivityPayTypeItem): Boolean {
        return PayTypeSpecific.isOnlinePayType(payTypeItem.payTypeID) &&
            PayTypeSpecific.isScanPay(payTypeItem.nSpareField1)
    }

    /**
     * 积分抵扣、团购金额、抹零作为额外的商品行
     */
    private fun buildOtherProducts(settementEntity: PosActivitySettementEntity): ArrayList<PosActivityProductEntity> {
        val otherProducts = ArrayList<PosActivityProductEntity>()
        if (!DoubleUtil.isZero(settementEntity.pointsDeduction)) {
            otherProducts.add(
                PosActivityProductEntity(
                    0L,
                    RootApplication.getApplication()
                        .getString(R.string.pos_activity_settlement_points_deduction_productname),
                    -settementEntity.pointsDeduction
                )
            )
        }
        if (!DoubleUtil.isZero(settementEntity.amountGroup)) {
            otherProducts.add(
                PosActivityProductEntity(
                    0L,
                    RootApplication.getApplication().getString(R.string.pos_paytype_group_settlement_amount),
                    -settementEntity.amountGroup
                )
            )
        }
        if (!DoubleUtil.isZero(settementEntity.amountRounding)) {
            otherProducts.add(PosActivityProductEntity(101L, "Rounding", settementEntity.amountRounding))
        }
        return otherProducts
    }

    /**
     * Sale orders use doc type 100001 and other orders 100015; updateStock moves stock for both.
     */
    private fun getDocId(settementEntity: PosActivitySettementEntity): Long {
        return if (settementEntity.isSaleOrder) {
            100001L
        } else {
            100015L
        }
    }

    /**
     * 解析记录并追加到 list 中
     * @return 解析得到的 DbTableInfoEntity 列表
     */
    private fun loadTableInfos(
        syncQuery: DbSyncQuery,
        list: ArrayList<DbTableInfoEntity>,
        dbRecord: String
    ): ArrayList<DbTableInfoEntity> {
        // Appends the parsed rows to the shared list and also returns them, so callers such as the
        // account step can read only this table's rows.
        val tableInfos: ArrayList<DbTableInfoEntity> = parseTableInfos(syncQuery, dbRecord)
        if (!tableInfos.isEmpty()) {
            list.addAll(tableInfos)
        }
        return tableInfos
    }

    /**
     * 把 json 数组格式的记录解析为 DbTableInfoEntity 列表
     * @param syncQuery   同步数据的查询信息
     * @param arrayString json 数组格式的记录
     * @return 封装好的 DbTableInfoEntity 的list对象
     */
    private fun parseTableInfos(syncQuery: DbSyncQuery, arrayString: String): ArrayList<DbTableInfoEntity> =
        arrayListOf<DbTableInfoEntity>().apply {
            // JSONArray throws on malformed input; coverDbInfoEntity catches that and stops adding
            // further tables.
            val jsonArray = JSONArray(arrayString)
            // For a type-0 query on _id, only the first element is taken and its id comes from the
            // query's column value; otherwise each element supplies its own _id string, and
            // getString throws if that key is absent.
            if (syncQuery.queryType == 0 && syncQuery.columnName == "_id") {
                // 按 _id 查询时只取第一条记录
                if (jsonArray.length() > 0) {
                    this.add(
                        DbTableInfoEntity(
                            StringUtil.parseLongOrZero(syncQuery.columnValue),
                            syncQuery.tableName,
                            jsonArray.getJSONObject(0),
                            syncQuery.operateType,
                            syncQuery.isNeedSync,
                            syncQuery.isNeedUpload,
                            syncQuery.isNeedBackup
                        )
                    )
                }
            } else {
                var i = 0
                val length = jsonArray.length()
                while (i < length) {
                    val json = jsonArray.getJSONObject(i)
                    this.add(
                        DbTableInfoEntity(
                            StringUtil.parseLongOrZero(
                                json
                                    .getString(
                                        "_id"
                                    )
                            ),
                            syncQuery.tableName,
                            json,
                            syncQuery.operateType,
                            syncQuery.isNeedSync,
                            syncQuery.isNeedUpload,
                            syncQuery.isNeedBackup
                        )
                    )
                    ++i
                }
            }
        }

    /**
     * Each doc list is serialized to JSON and parsed back into DbTableInfoEntity rows, keyed by
     * order number under the column named for that table. Tables go in order: product docs,
     * header, ext rows, accounts, then charges only when there are any.
     */
    private fun coverDbInfoEntity(
        settlementDocEntity: SettlementDocEntity,
        settingEntity: DatabaseSession
    ): DbInfoEntity {
        val dbTableInfoList = ArrayList<DbTableInfoEntity>()
        val orderNo = settlementDocEntity.settementEntity.orderNo
        val addTableInfos = { tableName: String, columnName: String, columnValue: String, dbRecord: String ->
            val syncQuery = DbSyncQuery()
            syncQuery.setDatabase(settingEntity.connection)
            syncQuery.setTableName(tableName)
            syncQuery.setShopId(settlementDocEntity.shopId.toString())
            syncQuery.setColumnName(columnName)
            syncQuery.setColumnValue(columnValue)
            syncQuery.build()
            loadTableInfos(syncQuery, dbTableInfoList, dbRecord)
        }
        // Collects "name: amount ;" for every account row, e.g. "A: 10.0 ;B: 5.0 ;", for the
        // DbInfoEntity description after the order number.
        val accountText = StringBuilder()
        try {
            addTableInfos("T_PRODUCTDOC", "sOrderNo", orderNo, JsonUtil.toJson(settlementDocEntity.productDocs))
            addTableInfos(
                "T_PRODUCTDOC_HEADER",
                "sOrderNo",
                orderNo,
                JsonUtil.toJson(arrayListOf(settlementDocEntity.header))
            )
            addTableInfos("T_PRODUCTDOC_EXT1", "sSpareField6", orderNo, JsonUtil.toJson(settlementDocEntity.productDocExts))
            for (tableInfo in addTableInfos(
                "T_ACCOUNTDOC",
                "sText",
                orderNo,
                JsonUtil.toJson(settlementDocEntity.accountDocs)
            )) {
                accountText.append(
                    tableInfo.data.getString("sAccountName") + ": " +
                        tableInfo.data.getString("fAccountAmount") + " ;"
                )
            }
            if (!settlementDocEntity.chargeDocs.isEmpty()) {
                addTableInfos("T_BPARTNER_CHARGEDOC", "sText", orderNo, JsonUtil.toJson(settlementDocEntity.chargeDocs))
            }
        } catch (e: Exception) {
            ExceptionReporter.report(e)
            e.printStackTrace()
        }
        return DbInfoEntity(
            DbInfoEntity.buildData(dbTableInfoList, false),
            1,
            1,
            "结算订单:" + orderNo + "\n" + accountText,
            DbInfoUtil.getExtraInfo()
        )
    }

    /**
     * One timestamp is shared by every stock-time update from this settlement.
     */
    private fun updateStock(
        settementEntity: PosActivitySettementEntity,
        productDocs: ArrayList<TProductDocEntity>,
        settingEntity: DatabaseSession
    ) {
        val currentTimeMillis = System.currentTimeMillis()
        // Rows that move stock are doc types 100001, 100015 and 100066, or any row whose itemType
        // is one of the four item-type constants; tax, attribute, other and gift rows of other
        // types are left out.
        val stockDocs = productDocs.filter {
            it.docType == 100001L || it.docType == 100015L || it.docType == 100066L ||
                it.itemType == TYPE_MATERIAL_DEDUCT || it.itemType == TYPE_DOC_SECOND ||
                it.itemType == TYPE_DOC_THIRD || it.itemType == TYPE_DOC_FOURTH
        }
        var hasMaterial = false
        for (productDoc in stockDocs) {
            // Stock flag 300002 reverses the sign. Material rows always apply quantity times sign
            // (2 with flag 300002 gives -2); other rows with negative quantity apply 0 but still
            // get their stock time updated.
            val sign = if (productDoc.stockFlag == 300002L) -1 else 1
            val quantity: Double
            if (productDoc.itemType == TYPE_MATERIAL_DEDUCT) {
                quantity = productDoc.quantity * sign
                hasMaterial = true
            } else if (productDoc.quantity < 0) {
                quantity = 0.0
            } else {
                quantity = productDoc.quantity * sign
            }
            SettlementDocUtil.updateProductStock(productDoc.productId, quantity, settingEntity.shopId, settingEntity.connection)
            SettlementDocUtil.updateStockTime(
                productDoc.productId,
                currentTimeMillis,
                settingEntity.shopId,
                settingEntity.userId,
                settingEntity.connection
            )
        }
        // The material stock alarm is rechecked only when at least one material row was applied,
        // and the result is stored in configuration.
        if (hasMaterial) {
            val stockAlarm = SettlementDocUtil.checkMaterialStockAlarm(settingEntity.shopId, settingEntity.connection)
            LQKConfiguration.getInstance().setMaterialStockAlarm(stockAlarm)
        }
        // Sold-out handling runs last because it reads the stock quantities written above.
        handleSoldOutProducts(settementEntity, settingEntity)
    }

    /**
     * For pay type 10006 the member balance moves by the amount (negative on sale, positive on
     * return) and gift amount by nowUseGiftAmount, with chargeAmount 0. Other pay types set
     * chargeAmount to the signed amount and leave balance and gift unchanged.
     */
    private fun buildPayChargeDoc(
        settementEntity: PosActivitySettementEntity,
        payTypeItem: PosActivityPayTypeItem,
        settingEntity: DatabaseSession,
        pointHolder: PointHolder
    ): TBpartnerChargeDocTableEntity {
        val pointEnabled = LQKConfiguration.getInstance().isPointEnabled()
        val pointAccumulativeRule = LQKConfiguration.getInstance().getPointAccumulativeRule()
        val canUseGiftAmount = settementEntity.vipEntity.canUseGiftAmount
        val chargeAmount: Double
        val giftAmountChange: Double
        val balanceChange: Double
        if (payTypeItem.payTypeID == 10006) {
            balanceChange = if (settementEntity.isSaleOrder) -payTypeItem.amount else payTypeItem.amount
            // Written onto the settlement entity for buildChargeDocs to add to the member balance;
            // with several 10006 items only the last call's value remains.
            settementEntity.balanceChange = balanceChange
            giftAmountChange = if (settementEntity.isSaleOrder) {
                -settementEntity.vipEntity.nowUseGiftAmount
            } else {
                settementEntity.vipEntity.nowUseGiftAmount
            }
            chargeAmount = 0.0
        } else {
            chargeAmount = if (settementEntity.isSaleOrder) payTypeItem.amount else -payTypeItem.amount
            giftAmountChange = 0.0
            balanceChange = 0.0
        }
        val giftAmountAfter = canUseGiftAmount + giftAmountChange
        // On a sale, points are amount × productPartInMemberPointRatio × first/second of the rule,
        // truncated toward zero: 50 × 0.8 × (1/2) = 20. On a return the ratio is not applied, so
        // 50 with the same rule gives -25. Disabled points give 0.
        val points: Int = if (pointEnabled) {
            val pointAmount = if (settementEntity.isSaleOrder) {
                payTypeItem.amount * settementEntity.productPartInMemberPointRatio
            } else {
                -payTypeItem.amount
            }
            val ruleFirst = pointAccumulativeRule.first.toDouble() * 1.0
            (pointAmount * (ruleFirst / pointAccumulativeRule.second.toDouble())).toInt()
        } else {
            0
        }
        val settlementID: String? = try {
            if (!TextUtil.isEmpty(settementEntity.actualPerson)) {
                JSONObject(settementEntity.actualPerson).getString("settlementID")
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // The point balance passed is the running total before this doc's points; pointHolder is
        // advanced only after the doc is created, and base info is set on the doc again after
        // creation.
        val chargeDoc = ChargeDocUtil.createPayChargeDoc(
            settementEntity.vipEntity.ID,
            balanceChange,
            370005,
            chargeAmount,
            settementEntity.orderNo,
            "" + settementEntity.getRecordID().toString(),
            points,
            payTypeItem.payTypeID,
            payTypeItem.nSpareField1,
            settementEntity.vipEntity,
            settlementID,
            pointHolder.point,
            canUseGiftAmount,
            giftAmountAfter,
            giftAmountChange,
            settingEntity.shopId,
            settingEntity.userId,
            settingEntity.extra
        )
        chargeDoc.setBaseInfo(settingEntity.shopId, settingEntity.userId, settingEntity.extra)
        pointHolder.point = pointHolder.point + points
        return chargeDoc
    }

    private fun buildProductDocs(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession,
        amountHolder: SettlementAmountHolder,
        materialMap: HashMap<Long, ArrayList<MaterialEntity>>,
        productDocs: ArrayList<TProductDocEntity>,
        productDocExts: ArrayList<ProductDocExtEntity>
    ) {
        // Every product, tax, attribute, material and other row starts as a copy of this template.
        val template = SettlementDocUtil.createProductDocTemplate(
            settementEntity,
            settingEntity.shopId,
            settingEntity.userId,
            settingEntity.extra
        )
        // Reset because addProductItem adds each line's preferential amount to this total.
        settementEntity.preferentialAmount = 0.0
        val docType = getDocId(settementEntity)
        val otherProducts = buildOtherProducts(settementEntity)
        val amountRatio = SettlementDocUtil.getAmountRatio(settementEntity)
        val productSize = settementEntity.productList.size
        val totalSize = productSize + otherProducts.size
        val orderDiscountAmount = settementEntity.orderDiscountAmount
        val promotionRecords = amountHolder.promotionRecords
        val multiPromotion = RootApplication.getIxsaliaPreferenceManager().isMultiPromotion()
        val promotionEntities = if (settementEntity.promotionEntities == null) {
            ArrayList<PromotionEntity>()
        } else {
            settementEntity.promotionEntities
        }
        // In multi-promotion mode there is no single order promotion; the product-type discount
        // flag starts false and is set again per product from promotionDiscount. In single mode
        // the flag is fixed for the whole order by whether the order promotion is store-wide.
        val orderPromotionEntity = if (multiPromotion) null else settementEntity.orderPromotionEntity
        amountHolder.useProductTypeDiscount = if (multiPromotion) false else isStorewidePromotion(orderPromotionEntity)
        val hasPromotionTypeFour = if (multiPromotion) hasPromotionTypeFour(promotionEntities) else false
        // Index i covers products first, then other rows. With 3 products and 2 other rows, i = 3
        // gives otherProductIndex 0, i.e. the first other row; a negative index means a real
        // product.
        for (i in 0 until totalSize) {
            // 先处理订单中的商品，再处理额外的商品行
            val otherProductIndex = i - settementEntity.productList.size
            val isProduct = otherProductIndex < 0
            var productDocType = if (isProduct) docType else 100045L
            val product: PosActivityProductEntity = if (isProduct) {
                settementEntity.productList[i]
            } else {
                otherProducts[otherProductIndex]
            }
            val productTypeDiscount: Double = if (isProduct) {
                if (multiPromotion) {
                    product.promotionDiscount ?: 100.0
                } else {
                    SettlementDocUtil.getProductTypeDiscount(orderPromotionEntity, amountHolder.useProductTypeDiscount, product)
                }
            } else {
                100.0
            }
            // A record ID is taken from the counter on every loop pass, and promotion records are
            // tagged with it.
            val recordID = settementEntity.getRecordIDAndIncrease()
            var isSpecialPromotion: Boolean
            var productDiscount: Double
            if (isProduct) {
                if (multiPromotion) {
                    amountHolder.useProductTypeDiscount = product.promotionDiscount != null
                }
                val productPromotion = product.posActivityProductPromotionEntity
                // A product promotion can replace the line's discount and doc type and mark it
                // special, which then stops order-promotion sharing in the amount calculation.
                if (productPromotion != null) {
                    val triple = applyProductPromotion(
                        productPromotion,
                        product,
                        false,
                        productDocType,
                        recordID,
                        promotionRecords
                    )
                    productDiscount = triple.first
                    isSpecialPromotion = triple.second
                    productDocType = triple.third
                } else {
                    productDiscount = 100.0
                    isSpecialPromotion = false
                }
            } else {
                productDiscount = 100.0
                isSpecialPromotion = false
            }
            var amountOfNoTax = product.amountOfNoTax
            if (isProduct) {
                val amount = if (multiPromotion) {
                    calculateAmountWithPromotions(
                        amountOfNoTax,
                        amountHolder,
                        productTypeDiscount,
                        isSpecialPromotion,
                        settementEntity,
                        promotionEntities,
                        product,
                        i,
                        productSize,
                        orderDiscountAmount,
                        hasPromotionTypeFour
                    )
                } else {
                    calculateAmountWithOrderPromotion(
                        amountOfNoTax,
                        amountHolder,
                        productTypeDiscount,
                        isSpecialPromotion,
                        settementEntity,
                        orderPromotionEntity,
                        product,
                        i,
                        productSize,
                        orderDiscountAmount
                    )
                }
                // For real products the stored amount is the calculated amount minus the order
                // discount part and order promotion part currently held in amountHolder; other
                // rows keep their raw amountOfNoTax.
                amountOfNoTax = amount - amountHolder.orderDiscountPart - amountHolder.orderPromotionPart
            }
            addProductItem(
                settementEntity,
                settingEntity,
                product,
                productDiscount,
                template,
                productDocs,
                productDocExts,
                i,
                amountHolder,
                productDocType,
                amountRatio,
                amountOfNoTax
            )
            addAttributeItems(settementEntity, settingEntity, product, productDiscount, template, productDocs, productDocExts)
            addMaterialItems(
                settementEntity,
                settingEntity,
                product,
                template,
                productDocs,
                productDocExts,
                productDocType,
                materialMap
            )
        }
        // These fixed rows follow all product rows in this order, and each takes a record ID from
        // the counter, so changing the order changes row positions and record IDs.
        addTaxItems(settementEntity, settingEntity, template, productDocs, productDocExts)
        addDiscountItem(settementEntity, settingEntity, productDocs, template, productDocExts)
        addDeliverItem(settementEntity, productDocs, template, productDocExts, settingEntity)
        addDishwareItem(settementEntity, productDocs, template, productDocExts, settingEntity)
        addServiceChargeItem(settementEntity, productDocs, template, productDocExts, settingEntity)
        addNeglectSmallChangesItem(settementEntity, productDocs, template, productDocExts, settingEntity)
        addCouponItem(settementEntity, productDocs, template, productDocExts, settingEntity)
    }

    /**
     * An order promotion is store-wide only when its storewide type exists and its idOfItem is 1;
     * a null promotion gives false.
     */
    private fun isStorewidePromotion(promotionEntity: PromotionEntity?): Boolean {
        var storewide = false
        if (promotionEntity != null) {
            val storewideTypeEntity = promotionEntity.storewideTypeEntity
            if (storewideTypeEntity != null && 1L == storewideTypeEntity.idOfItem) {
                storewide = true
            }
        }
        return storewide
    }

    /**
     * True when any promotion in the list has promotionType 4; an empty list gives false.
     */
    private fun hasPromotionTypeFour(promotionEntities: List<PromotionEntity>): Boolean {
        var found = false
        for (promotionEntity in promotionEntities) {
            val isTypeFour = promotionEntity.promotionType == 4
            if (!found) {
                found = isTypeFour
            }
        }
        return found
    }

    /**
     * 计算单一订单促销下的商品金额，并分摊订单促销和订单折扣
     */
    private fun calculateAmountWithOrderPromotion(
        amountOfNoTax: Double,
        amountHolder: SettlementAmountHolder,
        productTypeDiscount: Double,
        isSpecialPromotion: Boolean,
        settementEntity: PosActivitySettementEntity,
        orderPromotionEntity: PromotionEntity?,
        product: PosActivityProductEntity,
        index: Int,
        productSize: Int,
        orderDiscountAmount: Double
    ): Double {
        val amount: Double
        val amountAfterPromotion: Double
        // With a product-type discount, the returned amount is discounted (e.g. 50 at 80 gives
        // 40), but the undiscounted amount is used as the base for sharing the order discount, and
        // no order promotion share is computed.
        if (amountHolder.useProductTypeDiscount) {
            amount = amountOfNoTax * productTypeDiscount / 100
            amountAfterPromotion = amountOfNoTax
        } else if (!isSpecialPromotion && settementEntity.orderPromotionAmount != 0.0 &&
            orderPromotionEntity != null && orderPromotionEntity.promotionType != 4
        ) {
            if (SettlementDocUtil.isProductInPromotion(product, orderPromotionEntity)) {
                if (index != productSize - 1) {
                    if (product.getID() != 0L) {
                        if (product.joinProductGiftSalesVolume == 0.0) {
                            amountHolder.orderPromotionPart = amountOfNoTax /
                                settementEntity.unJoinProductPromotionAmount * settementEntity.orderPromotionAmount
                        }
                    } else {
                        amountHolder.orderPromotionPart = amountOfNoTax /
                            settementEntity.unJoinProductPromotionAmount * settementEntity.orderPromotionAmount
                    }
                } else {
                    amountHolder.orderPromotionPart =
                        settementEntity.orderPromotionAmount - amountHolder.orderPromotionTotal
                }
                amountHolder.orderPromotionTotal = amountHolder.orderPromotionTotal + amountHolder.orderPromotionPart
            }
            amountAfterPromotion = amountOfNoTax - amountHolder.orderPromotionPart
            amount = amountOfNoTax
        } else {
            amountAfterPromotion = amountOfNoTax
            amount = amountAfterPromotion
        }
        if (orderDiscountAmount != 0.0) {
            amountHolder.orderDiscountPart = if (index != productSize - 1) {
                CommonUtil.multiply(
                    CommonUtil.divide(amountAfterPromotion, settementEntity.oldSumAmountNoTax),
                    orderDiscountAmount
                )
            } else {
                orderDiscountAmount - amountHolder.orderDiscountTotal
            }
            amountHolder.orderDiscountTotal = amountHolder.orderDiscountTotal + amountHolder.orderDiscountPart
        }
        return amount
    }

    /**
     * 计算多个促销下的商品金额，并分摊订单促销和订单折扣
     */
    private fun calculateAmountWithPromotions(
        amountOfNoTax: Double,
        amountHolder: SettlementAmountHolder,
        productTypeDiscount: Double,
        isSpecialPromotion: Boolean,
        settementEntity: PosActivitySettementEntity,
        promotionEntities: List<PromotionEntity>,
        product: PosActivityProductEntity,
        index: Int,
        productSize: Int,
        orderDiscountAmount: Double,
        hasPromotionTypeFour: Boolean
    ): Double {
        val amount: Double
        val amountAfterPromotion: Double
        if (amountHolder.useProductTypeDiscount) {
            amount = amountOfNoTax * productTypeDiscount / 100
            amountAfterPromotion = amountOfNoTax
        } else if (!isSpecialPromotion && settementEntity.orderPromotionAmount != 0.0 && !hasPromotionTypeFour) {
            if (isProductFitPromotions(product, promotionEntities)) {
                if (index != productSize - 1) {
                    if (product.getID() != 0L) {
                        if (product.joinProductGiftSalesVolume == 0.0) {
                            amountHolder.orderPromotionPart = amountOfNoTax /
                                settementEntity.unJoinProductPromotionAmount * settementEntity.orderPromotionAmount
                        }
                    } else {
                        amountHolder.orderPromotionPart = amountOfNoTax /
                            settementEntity.unJoinProductPromotionAmount * settementEntity.orderPromotionAmount
                    }
                } else {
                    amountHolder.orderPromotionPart =
                        settementEntity.orderPromotionAmount - amountHolder.orderPromotionTotal
                }
                amountHolder.orderPromotionTotal = amountHolder.orderPromotionTotal + amountHolder.orderPromotionPart
            }
            amountAfterPromotion = amountOfNoTax - amountHolder.orderPromotionPart
            amount = amountOfNoTax
        } else {
            amountAfterPromotion = amountOfNoTax
            amount = amountAfterPromotion
        }
        if (orderDiscountAmount != 0.0) {
            amountHolder.orderDiscountPart = if (index != productSize - 1) {
                CommonUtil.multiply(
                    CommonUtil.divide(amountAfterPromotion, settementEntity.oldSumAmountNoTax),
                    orderDiscountAmount
                )
            } else {
                orderDiscountAmount - amountHolder.orderDiscountTotal
            }
            amountHolder.orderDiscountTotal = amountHolder.orderDiscountTotal + amountHolder.orderDiscountPart
        }
        return amount
    }

    /**
     * 促销未限定商品类型，或商品类型在促销适用的类型中
     */
    private fun isProductFitPromotions(
        product: PosActivityProductEntity,
        promotionEntities: List<PromotionEntity>
    ): Boolean {
        var fit = false
        for (promotionEntity in promotionEntities) {
            if (promotionEntity.fitProductType != null && promotionEntity.fitProductType.size > 0) {
                var matched = false
                for (productType in promotionEntity.fitProductType) {
                    if (product.typeID == productType.ID) {
                        matched = true
                        break
                    }
                }
                if (!matched) {
                    continue
                }
            }
            fit = true
        }
        return fit
    }

    /**
     * @return 商品折扣、是否特殊促销、单据类型
     */
    private fun applyProductPromotion(
        productPromotion: PosActivityProductPromotionEntity,
        product: PosActivityProductEntity,
        defaultSpecialPromotion: Boolean,
        docType: Long,
        recordID: Long,
        promotionRecords: ArrayList<ProductPromotionRecordEntity>
    ): Triple<Double, Boolean, Long> {
        // The defaults are doc type 100047 and special = true, which only the two gift branches
        // keep; the other branches return the caller's doc type. Since addMaterialItems gives
        // 100047 direction 0, gift lines get no material rows.
        var productDocType = 100047L
        var isSpecialPromotion = true
        val discount: Double
        val promotionType: Int
        // Price-discount lines get the ratio of current to old price as a percentage, e.g. sales
        // price 8 and old price 10 give 80.
        if (productPromotion.isDiscountPriceProduct) {
            discount = product.salesPrice / product.oldSalesPrice * 100
            promotionType = 1
            productDocType = docType
        } else if (productPromotion.isDiscountProduct) {
            discount = productPromotion.productDiscountEntity.promotionDiscount
            promotionType = 0
            productDocType = docType
        } else if (productPromotion.isFormBuyProductGift) {
            discount = 0.0
            promotionType = 3
            val giftTotalNum = productPromotion.productDiscountEntity.giftTotalNum
            val promotionGiftModel = PromotionGiftModel(RootApplication.getApplication())
            promotionGiftModel.updateGiftRemainder(
                productPromotion.promotionID.toString(),
                "" + (giftTotalNum - product.salesVolumes).toString()
            )
            promotionGiftModel.close()
        } else if (productPromotion.isFormBuyOrderGift) {
            discount = 100 * (product.giftPrice / product.salesPrice)
            promotionType = 4
            val giftTotalNum = productPromotion.productDiscountEntity.giftTotalNum
            val promotionGiftModel = PromotionGiftModel(RootApplication.getApplication())
            promotionGiftModel.updateGiftRemainder(
                productPromotion.promotionID.toString(),
                "" + (giftTotalNum - product.salesVolumes).toString()
            )
            promotionGiftModel.close()
            RootApplication.getApplication().sendBroadcast(Intent("pos_activity_change_promotion"))
        } else {
            discount = 100.0
            isSpecialPromotion = defaultSpecialPromotion
            promotionType = 0
            productDocType = docType
        }
        // A record is added only for promotions flagged as product promotions; these records later
        // go into the header's promotion info JSON.
        if (productPromotion.isProductPromotion) {
            val builder = ProductPromotionRecordEntity.ProductPromotionRecordBuilder()
            builder.withRecordId(recordID)
            builder.withProductId(product.ID)
            builder.withProductName(product.name)
            builder.withPromotionType(promotionType)
            builder.withProductPromotionInfo(productPromotion.productDiscountEntity)
            promotionRecords.add(builder.build())
        }
        return Triple(discount, isSpecialPromotion, productDocType)
    }

    private fun addServiceChargeItem(
        settementEntity: PosActivitySettementEntity,
        productDocs: ArrayList<TProductDocEntity>,
        template: TProductDocEntity,
        productDocExts: ArrayList<ProductDocExtEntity>,
        settingEntity: DatabaseSession
    ) {
        // Added only for a positive service charge; a non-empty tax name is appended in
        // parentheses, giving "<label>(<taxName>)". Its ext row carries the service-charge tax
        // settlement.
        if (settementEntity.amountServiceCharge > 0) {
            val recordID = settementEntity.getRecordID()
            val taxName = if (StringUtil.isEmpty(settementEntity.serviceChargeTaxName)) {
                ""
            } else {
                "(" + settementEntity.serviceChargeTaxName + ")"
            }
            productDocs.add(
                SettlementDocUtil.createOtherItem(
                    template,
                    RootApplication.getApplication().getString(R.string.pos_product_service_charge) + taxName,
                    settementEntity.amountServiceCharge,
                    settementEntity.amountServiceCharge,
                    recordID,
                    "100068",
                    false,
                    0,
                    INDEX_SERVICE_CHARGE
                )
            )
            productDocExts.add(
                SettlementDocUtil.createProductDocExt(recordID, settementEntity.taxOfServiceChargeSettlement, settingEntity)
            )
        }
    }

    private fun addDiscountItem(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession,
        productDocs: ArrayList<TProductDocEntity>,
        template: TProductDocEntity,
        productDocExts: ArrayList<ProductDocExtEntity>
    ) {
        // Added only when discountAmount is positive; the row is named by discountMessage and
        // stores the amount negated, e.g. 3 becomes -3.
        if (settementEntity.discountAmount > 0) {
            val recordID = settementEntity.getRecordID()
            val discountAmount = settementEntity.discountAmount
            productDocs.add(
                SettlementDocUtil.createOtherItem(
                    template,
                    settementEntity.discountMessage,
                    -discountAmount,
                    -discountAmount,
                    recordID,
                    "100045",
                    true,
                    0,
                    INDEX_DISCOUNT
                )
            )
            productDocExts.add(SettlementDocUtil.createProductDocExt(recordID, null, settingEntity))
        }
    }

    private fun addTaxItems(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession,
        template: TProductDocEntity,
        productDocs: ArrayList<TProductDocEntity>,
        productDocExts: ArrayList<ProductDocExtEntity>
    ) {
        // One row per tax in the map's value order, named "taxName=taxValue%" (e.g. "T=5%"), with
        // quantity 1, discount 100 and doc type 100060; the amount is tax.amountOfTax after
        // rounding through DecimalUtil.format.
        if (settementEntity.taxOfSettement != null) {
            var index = 0
            val taxOfSettement = settementEntity.taxOfSettement!!
            for (tax in taxOfSettement.values) {
                val taxDoc = template.copyTemplate()
                val recordID = settementEntity.getRecordID()
                taxDoc.setProductId(tax.taxID)
                taxDoc.setProductName(tax.taxName + "=" + tax.taxValue + "%")
                taxDoc.setQuantity(1.0)
                taxDoc.setDiscount(100.0)
                taxDoc.setPrice(tax.amountOfTax)
                taxDoc.setAmount(StringUtil.parseDouble(DecimalUtil.format(tax.amountOfTax)))
                taxDoc.setSpareText(tax.spareField1)
                taxDoc.setAmountOfProductList(tax.amountOfProductList)
                taxDoc.setDocStatus(400001L)
                // Item numbers run 10, 20, 30 across the tax rows, counted separately from the
                // product item numbers.
                index++
                taxDoc.setItemNo((index * 10).toString())
                taxDoc.setRecordId(settementEntity.getRecordID())
                taxDoc.setDocType(100060L)
                productDocs.add(taxDoc)
                productDocExts.add(SettlementDocUtil.createProductDocExt(recordID, null, settingEntity))
            }
        }
    }

    private fun addProductItem(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession,
        product: PosActivityProductEntity,
        productDiscount: Double,
        template: TProductDocEntity,
        productDocs: ArrayList<TProductDocEntity>,
        productDocExts: ArrayList<ProductDocExtEntity>,
        index: Int,
        amountHolder: SettlementAmountHolder,
        productDocType: Long,
        amountRatio: Double,
        amountOfNoTax: Double
    ) {
        // Note that the copy shares nothing with other rows except what copyTemplate carries over
        // from the template; the record ID comes from the counter's current value.
        val productDoc = template.copyTemplate()
        val recordID = settementEntity.getRecordID()
        productDoc.setProductId(product.ID)
        productDoc.setQuantity(product.salesVolumes)
        productDoc.setDiscount(productDiscount)
        product.setProductDiscount(productDiscount)
        productDoc.setPrice(SettlementDocUtil.getDiscountedPrice(settementEntity.isSaleOrder, product, productDiscount))
        productDoc.setAmount(amountOfNoTax)
        val isNeedUpdateStockPrice = settementEntity.isNeedUpdateStockPrice
        // Stock price and stock amount are filled only when the order asks for it or the network
        // setting is 0; a negative volume on a sale-type (100001) line gets a stock amount of 0.
        if (isNeedUpdateStockPrice || LQKConfiguration.getInstance().getNetwork() == 0) {
            val stockAmount = if (product.salesVolumes < 0 && productDocType == 100001L) {
                0.0
            } else {
                product.stockPrice * product.salesVolumes
            }
            productDoc.setStockPrice(product.stockPrice)
            productDoc.setStockAmount(stockAmount)
        }
        // A line returned inside a sale (negative volume) stores an original price of 0; other
        // lines store the attribute-inclusive price before product promotion.
        productDoc.setOriginalPrice(
            if (settementEntity.isSaleOrder && product.salesVolumes < 0) {
                0.0
            } else {
                product.salesPriceContainAttributeNotContainProductPromotion
            }
        )
        productDoc.setOrderSource(settementEntity.orderSource)
        val guiderUser = settementEntity.guiderUser
        if (guiderUser != null) {
            productDoc.setGuiderId(guiderUser.first)
        }
        productDoc.setProductName(SettlementDocUtil.getProductName(product))
        SettlementDocUtil.accumulateAmounts(product, settementEntity, amountHolder, amountOfNoTax, productDiscount)
        val isOtherProduct = productDocType == 100045L
        val preferentialAmount = SettlementDocUtil.getPreferentialAmount(isOtherProduct, product, amountOfNoTax)
        // Only real product lines can be flagged as price-changed ("1"), when price and salesPrice
        // differ by more than DoubleUtil's zero check; the flag is stored as a Long.
        val priceChanged = if (!isOtherProduct && !DoubleUtil.isZero(product.price - product.salesPrice)) "1" else "0"
        settementEntity.preferentialAmount += preferentialAmount
        productDoc.setPreferentialAmount(preferentialAmount)
        productDoc.setPriceChanged(StringUtil.parseLongOrZero(priceChanged))
        productDoc.setDocStatus(400001L)
        val itemNo = product.itemNo
        // A positive product itemNo is kept; otherwise it is (index + 1) × 10, so index 2 becomes
        // "30".
        productDoc.setItemNo((if (itemNo <= 0) (index + 1) * 10 else itemNo).toString())
        productDoc.setRecordId(recordID)
        val salesVolumes = product.salesVolumes
        // A negative volume on a 100001 line becomes doc type 100066, which updateStock still
        // includes.
        productDoc.setDocType(if (salesVolumes < 0 && productDocType == 100001L) 100066L else productDocType)
        productDoc.setCategory(product.category)
        val isReturnInSale = settementEntity.isSaleOrder && product.salesVolumes < 0
        // 订单级的优惠和实收金额只记录在第一条商品上
        if (amountHolder.isFirstProduct && !isReturnInSale) {
            amountHolder.isFirstProduct = false
            val sumAmont = settementEntity.sumAmont
            if (settementEntity.orderSource == 0L) {
                val orderDiscount = settementEntity.orderDiscountAmount + settementEntity.orderPromotionAmount +
                    settementEntity.productPromotionAmount + settementEntity.amountRounding +
                    settementEntity.pointsDeduction - settementEntity.neglectSmallChanges
                if (!TextUtil.isEmpty(settementEntity.hyCouponInfo)) {
                    val hyCouponAmount = settementEntity.hyCouponAmount
                }
                productDoc.setOrderDiscount(orderDiscount)
            } else {
                productDoc.setOrderDiscount(sumAmont - settementEntity.receivedAmount)
            }
            productDoc.setActualAmount(settementEntity.receivedAmount)
        }
        productDocs.add(productDoc)
        productDocExts.add(
            SettlementDocUtil.createProductDocExt(
                product,
                recordID,
                productDiscount,
                amountOfNoTax,
                settementEntity.billNumber,
                amountRatio,
                settementEntity,
                settingEntity
            )
        )
    }

    private fun addMaterialItems(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession,
        product: PosActivityProductEntity,
        template: TProductDocEntity,
        productDocs: ArrayList<TProductDocEntity>,
        productDocExts: ArrayList<ProductDocExtEntity>,
        productDocType: Long,
        materialMap: HashMap<Long, ArrayList<MaterialEntity>>
    ) {
        // Materials are added only when deduction is enabled. Direction is +1 for doc types 100001
        // and 100070, −1 for 100015, and 0 for everything else (other rows, gift rows), which adds
        // nothing.
        if (settingEntity.materialDeductEnabled) {
            val direction = if (100001L == productDocType || 100070L == productDocType) {
                1
            } else if (100015L == productDocType) {
                -1
            } else {
                0
            }
            if (direction != 0 && materialMap.containsKey(product.getID())) {
                // Material quantity is the line's sales volume times the direction, e.g. 3 on a
                // 100015 line gives -3; the rows are tagged TYPE_MATERIAL_DEDUCT so updateStock
                // applies them.
                val materials = materialMap[product.getID()]!!
                productDocs.addAll(
                    SettlementDocUtil.createMaterialItems(
                        materials,
                        product.salesVolumes * direction,
                        TYPE_MATERIAL_DEDUCT,
                        settementEntity,
                        null,
                        settingEntity.shopId,
                        template
                    )
                )
            }
        }
    }

    private fun addAttributeItems(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession,
        product: PosActivityProductEntity,
        productDiscount: Double,
        template: TProductDocEntity,
        productDocs: ArrayList<TProductDocEntity>,
        productDocExts: ArrayList<ProductDocExtEntity>
    ) {
        // One row per attribute rule, with doc type 100044. Quantity is rule qty × sales volume (2
        // × 3 = 6), and price and amount follow the product's discount; the amount is also used as
        // the actual amount.
        for (attributeRule in product.productAttributeRuleEntities) {
            val attributeDoc = template.copyTemplate()
            val recordID = settementEntity.getRecordID()
            attributeDoc.setDocType(StringUtil.parseLongOrZero("100044"))
            val salesVolumes = product.salesVolumes
            attributeDoc.setRecordId(recordID)
            attributeDoc.setProductId(attributeRule.id)
            attributeDoc.setProductName(attributeRule.name)
            attributeDoc.setQuantity(attributeRule.qty * salesVolumes)
            attributeDoc.setPrice(attributeRule.getPriceByDiscount(productDiscount))
            val amount = attributeRule.getAmountByDiscount(productDiscount) * salesVolumes
            attributeDoc.setAmount(amount)
            attributeDoc.setActualAmount(amount)
            attributeDoc.setOriginalPrice(attributeRule.value)
            productDocs.add(attributeDoc)
            productDocExts.add(SettlementDocUtil.createProductDocExt(recordID, null, settingEntity))
        }
    }

    private fun buildHeader(
        settementEntity: PosActivitySettementEntity,
        extraAmount: Double,
        promotionInfo: String,
        settingEntity: DatabaseSession
    ): ProductDocHeaderEntity {
        val header = ProductDocHeaderEntity()
        header.setCreateTime(System.currentTimeMillis())
        header.setOrderNo(settementEntity.orderNo)
        header.setOrderTime(settementEntity.getDateTime())
        header.setSpareId1(0L)
        header.setSpareId2(0L)
        val vipEntity = settementEntity.vipEntity
        if (vipEntity != null) {
            header.setVipId(vipEntity.ID)
            header.setVipName(vipEntity.name)
            header.setVipPhone(vipEntity.phone)
        }
        // Net amount is received minus non-product charges. Example: received 100, service 5,
        // rounding 0.2, dishware 2, deliver 3 gives 89.8; extraAmount is 0.0 from
        // buildSettlementDoc.
        val otherAmount = settementEntity.amountServiceCharge + extraAmount + settementEntity.amountRounding +
            settementEntity.dishwareAmount + settementEntity.deliverAmount
        header.setSumAmount(settementEntity.sumAmont)
        header.setReceivedAmount(settementEntity.receivedAmount)
        header.setNetAmount(settementEntity.receivedAmount - otherAmount)
        header.setRoundingAmount(settementEntity.amountRounding)
        header.setOrderSource(settementEntity.orderSource.toString())
        header.setBillNumber(settementEntity.billNumber)
        header.setPromotionInfo(promotionInfo)
        // The remark is stored as a JSON object holding orderRemark; a failure while building it
        // is printed and the remark is still written.
        val remark = JSONObject()
        try {
            remark.put("orderRemark", settementEntity.orderRemark)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        header.setRemark(remark.toString())
        val returnedInfoEntity = settementEntity.returnedInfoEntity
        if (returnedInfoEntity != null) {
            header.setReturnedInfo(ReturnedInfoEntity.toJson(returnedInfoEntity))
        }
        header.setBaseInfo(settingEntity.shopId, settingEntity.userId, settingEntity.extra)
        return header
    }

    private fun addDeliverItem(
        settementEntity: PosActivitySettementEntity,
        productDocs: ArrayList<TProductDocEntity>,
        template: TProductDocEntity,
        productDocExts: ArrayList<ProductDocExtEntity>,
        settingEntity: DatabaseSession
    ) {
        // Added only for a positive delivery amount; the tax name is appended directly with no
        // parentheses. The base amount and the full amount go in as separate values, and the ext
        // row carries the delivery tax settlement.
        if (settementEntity.deliverAmount > 0) {
            val recordID = settementEntity.getRecordID()
            productDocs.add(
                SettlementDocUtil.createOtherItem(
                    template,
                    RootApplication.getApplication().getString(R.string.deliver_amount) + settementEntity.deliverTaxName,
                    settementEntity.deliverBaseAmount,
                    settementEntity.deliverAmount,
                    recordID,
                    "100045",
                    true,
                    1,
                    INDEX_DELIVER
                )
            )
            productDocExts.add(
                SettlementDocUtil.createProductDocExt(recordID, settementEntity.taxOfDeliverTaxSettlement, settingEntity)
            )
        }
    }

    private fun addDishwareItem(
        settementEntity: PosActivitySettementEntity,
        productDocs: ArrayList<TProductDocEntity>,
        template: TProductDocEntity,
        productDocExts: ArrayList<ProductDocExtEntity>,
        settingEntity: DatabaseSession
    ) {
        // Built the same way as the delivery row, using the dishware amounts, tax name and tax
        // settlement.
        if (settementEntity.dishwareAmount > 0) {
            val recordID = settementEntity.getRecordID()
            productDocs.add(
                SettlementDocUtil.createOtherItem(
                    template,
                    RootApplication.getApplication().getString(R.string.weshop_dishware_price) +
                        settementEntity.dishwareTaxName,
                    settementEntity.dishwareBaseAmount,
                    settementEntity.dishwareAmount,
                    recordID,
                    "100045",
                    true,
                    1,
                    INDEX_DISHWARE
                )
            )
            productDocExts.add(
                SettlementDocUtil.createProductDocExt(recordID, settementEntity.taxOfDishwareTaxSettlement, settingEntity)
            )
        }
    }

    private fun addNeglectSmallChangesItem(
        settementEntity: PosActivitySettementEntity,
        productDocs: ArrayList<TProductDocEntity>,
        template: TProductDocEntity,
        productDocExts: ArrayList<ProductDocExtEntity>,
        settingEntity: DatabaseSession
    ) {
        // Added for any nonzero value, positive or negative, with the signed value kept; its ext
        // row reuses the service-charge tax settlement.
        if (settementEntity.neglectSmallChanges != 0.0) {
            val recordID = settementEntity.getRecordID()
            val neglectName = RootApplication.getApplication().getString(R.string.neglect_the_small_changes)
            productDocs.add(
                SettlementDocUtil.createOtherItem(
                    template,
                    neglectName,
                    settementEntity.neglectSmallChanges,
                    settementEntity.neglectSmallChanges,
                    recordID,
                    "100045",
                    true,
                    0,
                    7
                )
            )
            productDocExts.add(
                SettlementDocUtil.createProductDocExt(recordID, settementEntity.taxOfServiceChargeSettlement, settingEntity)
            )
        }
    }

    private fun addCouponItem(
        settementEntity: PosActivitySettementEntity,
        productDocs: ArrayList<TProductDocEntity>,
        template: TProductDocEntity,
        productDocExts: ArrayList<ProductDocExtEntity>,
        settingEntity: DatabaseSession
    ) {
        // Added whenever coupon info is present, even if hyCouponAmount is zero, and the coupon
        // info is passed to createOtherItem with the row.
        if (!StringUtil.isEmpty(settementEntity.hyCouponInfo)) {
            val recordID = settementEntity.getRecordID()
            val couponName = RootApplication.getApplication().getString(R.string.chain_mobile_coupon)
            val hyCouponAmount = settementEntity.hyCouponAmount
            productDocs.add(
                SettlementDocUtil.createOtherItem(
                    template,
                    couponName,
                    hyCouponAmount,
                    hyCouponAmount,
                    recordID,
                    "100045",
                    true,
                    0,
                    8,
                    settementEntity.hyCouponInfo
                )
            )
            productDocExts.add(SettlementDocUtil.createProductDocExt(recordID, null, settingEntity))
        }
    }

    /**
     * 生成结算单据附带的平台信息 json
     * @param packageVersion 版本号
     * @param network        网络类型
     */
    private fun getSettlementJson(
        packageVersion: Double,
        network: Int,
        deviceId: String,
        memberShop: Boolean,
        withDeviceInfo: Boolean
    ): String {
        // With device info requested, fields are written only if the package lookup returns info,
        // e.g. {"version":2.1,"platform":"android","network":1,"device_id":"…","vip_mode":true}.
        // Without it, only platform is written. Any exception is printed and the JSON built up to
        // that point is returned.
        val jsonObject = JSONObject()
        try {
            if (withDeviceInfo) {
                if (DbApplication.getInstance().getPackageManager()
                        .getPackageInfo(DbApplication.getInstance().getPackageName(), 0) != null
                ) {
                    jsonObject.put("version", packageVersion)
                    jsonObject.put("platform", "android")
                    jsonObject.put("network", network)
                    jsonObject.put("device_id", deviceId)
                    jsonObject.put("vip_mode", memberShop)
                }
            } else {
                jsonObject.put("platform", "android")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }
}
