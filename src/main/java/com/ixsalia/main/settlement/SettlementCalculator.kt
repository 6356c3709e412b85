/*
 * Holds the state of one settlement dialog and turns it into a PosActivitySettementEntity that is
 * synced in the background. Callers set the order info, VIP, rounding and source through setters.
 * calculateAmounts then derives the sum, received and payable texts and pushes them to
 * DisplayHardware and the onAmountChanged hook. buildSettlementEntity validates and assembles the
 * entity, and requestSettlement runs a SettlementSyncTask on the RxJava io scheduler. While
 * pendingCallback is set, building returns null, so repeated requests do nothing. A bound
 * dual-screen presentation mirrors the amounts.
 */
package com.ixsalia.main.settlement

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.R
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.entity.VipEntity
import com.ixsalia.entity.NeglectRuleEntity
import com.ixsalia.main.SettlementDialogEntity
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.main.SettlementSyncTask
import com.ixsalia.member.setting.MemberRankDiscountManager
import com.ixsalia.models.SettlementModel
import com.ixsalia.pos.hardware.display.DisplayHardware
import com.ixsalia.print.dualscreen.DualScreenPresentation
import com.ixsalia.rhodolite.R as RhodoliteR
import com.ixsalia.sync.view.Sync
import com.ixsalia.util.CommonlyMethod
import com.ixsalia.util.R as UtilR
import com.ixsalia.util.RoundingHelper
import com.ixsalia.util.common.AmountFormatUtil
import com.ixsalia.util.common.NumberUtils
import com.ixsalia.util.common.PreciseMath
import com.ixsalia.util.common.StringUtil
import com.ixsalia.vip.R as VipR

import java.util.ArrayList

import kotlin.math.abs

import io.reactivex.schedulers.Schedulers

import org.json.JSONException

/**
 * Handles all settlement calculation and PosActivitySettementEntity construction.
 */
class SettlementCalculator(
    val context: Context,
    private var productData: ArrayList<PosActivityProductEntity>,
    val settlementSuccessCallBack: (PosActivitySettementEntity, Boolean) -> Unit,
    val showWaitingDialog: (Boolean) -> Unit
) {
    /**
     * Read once from resources. It decides whether buildSettlementEntity caps the rate at 100 or
     * at 300, and which error toast it shows.
     */
    private val discountConversion: Boolean = context.getResources().getBoolean(UtilR.bool.is_DiscountConvertion)
    private var totalAmount = 0.0
    /**
     * Copied from the order's actualDiscount; percentOf scales amounts by it.
     */
    private var percentRate = 0.0
    private var discountRateText: String? = null
    private var sumAmountText: String? = null
    /**
     * Written by formatAmount when member points are off, or by calculateAmounts when they are on.
     * It is stored as the entity's amountRounding.
     */
    private var roundingAmount = 0.0
    private var receivedAmountText: String? = null
    private var payableAmountText: String? = null
    private var memberPointEnabled = false
    private var pointsEnabled = true
    private var pointsMaxAmount = 0.0
    private var vipEntity: VipEntity? = null
    /**
     * Must be set before calculateAmounts or buildSettlementEntity, which dereference it with !!.
     */
    private var orderInfo: SettlementDialogEntity? = null
    private var orderSource: Long = 0
    private var roundingEnabled = false
    private var neglectSmallChangesText = ""
    /**
     * Raw payable text from setPayableAmount. buildSettlementEntity parses it as the payable
     * amount.
     */
    private var inputAmountText: String = ""
    private var settlementRate = 0.0
    private var tableNumbers: String? = null
    private var presentation: DualScreenPresentation? = null
    /**
     * Holds the small-change rule type and its display label, as chosen by resolveRulePair.
     */
    private var rulePair: android.util.Pair<Int, String>? = null
    /**
     * Also acts as the in-flight marker. While it holds a task, buildSettlementEntity returns null
     * and requestSettlement returns early.
     */
    private var pendingCallback: Runnable? = null
    private var discountAmount = 0.0
    private var onAmountChanged: Runnable? = null

    /**
     * An empty string yields 0.0 instead of reaching the parser.
     */
    private fun parseAmount(s: String): Double {
        return if (s.isNotEmpty()) NumberUtils.parseDouble(s) else 0.0
    }

    val zeroAmount: Double
        get() = 0.0

    fun getSettlementRate(): Double {
        return settlementRate
    }

    /**
     * For example, with percentRate 85, percentOf(100.0) gives 85.0 and percentOf(200.0) gives
     * 170.0.
     */
    fun percentOf(amount: Double): Double {
        return percentRate / 100.0 * amount
    }

    /**
     * The sum minus zero through PreciseMath, clamped so that a negative result becomes 0.0.
     */
    fun calculateChange(): Double {
        return if (PreciseMath.subtract(sumAmountText, zeroAmount) < 0) {
            0.0
        } else PreciseMath.subtract(sumAmountText, zeroAmount)
    }

    /**
     * For a sum of 12, calculateChange is 12 and this gives 0. For a sum of -5, calculateChange is
     * 0 and this gives 5.
     */
    fun getAbsoluteDifference(): Double {
        return abs(
            PreciseMath.subtract(sumAmountText, calculateChange())
        )
    }

    /**
     * Reloads the member-point flag before recomputing the limit, because refreshPointsLimit
     * checks that flag through canUseMemberPoints.
     */
    fun refreshConfig() {
        val instance = LQKConfiguration.getInstance()
        memberPointEnabled = instance.isMemberPointEnabled
        refreshPointsLimit()
    }

    /**
     * 检查是否可以使用会员积分功能。
     */
    private fun canUseMemberPoints(): Boolean {
        return vipEntity != null && memberPointEnabled && pointsEnabled
    }

    /**
     * 是否可以使用餐饮模式功能功能
     */
    val isRestaurantMode: Boolean
        get() {
            val instance = LQKConfiguration.getInstance()
            // True when either the points setting or the points rule is on. It is false only when
            // both are off.
            if (!instance.isPointsSettingOn && !instance.isPointsRuleOn) {
                return false
            }
            return true
        }

    /**
     * 刷新积分上限
     */
    fun refreshPointsLimit() {
        // Does nothing without a VIP, the member-point flag and pointsEnabled. In that case
        // pointsMaxAmount keeps its previous value.
        if (!canUseMemberPoints()) return
        pointsMaxAmount = NumberUtils.parseDouble(
            MemberRankDiscountManager.getInstance()
                .formatDiscount(vipEntity?.point!!.toDouble())
        )
        applyPointsDeduction(sumAmountText?.let { NumberUtils.parseDouble(it) } ?: 0.0)
    }

    fun setPendingCallback(runnable: Runnable?) {
        pendingCallback = runnable
    }

    fun updatePresentation() {
        // Updates a presentation that is already bound, then binds the shared instance when one
        // exists. Binding shows the deduction again and also shows the sum and rate.
        presentation?.showPointDeduction(getAbsoluteDifference())
        val dualScreenPresentation = DualScreenPresentation.getInstance()
        if (dualScreenPresentation != null) {
            bindPresentation(dualScreenPresentation)
        }
    }

    private fun runPendingCallback() {
        // The task runs on the io scheduler, not on the calling thread. A null callback schedules
        // nothing.
        pendingCallback?.let { Schedulers.io().scheduleDirect(it) }
    }

    fun applyPointsDeduction(amount: Double) {
        if (!canUseMemberPoints()) return
        if (amount < pointsMaxAmount) {
            AmountFormatUtil.format(amount)
        } else {
            AmountFormatUtil.format(pointsMaxAmount)
        }
    }

    private fun startSettlementSync(settlementEntity: PosActivitySettementEntity) {
        // The task is stored before it is scheduled, so any build attempted during the sync
        // returns null. Only onFailed and onLoadFailed clear it. onSettled, onSyncDone, onRetry
        // and onOrderPending only hide the waiting dialog, and onSettled also reports the result.
        pendingCallback = SettlementSyncTask(
            context, settlementEntity, false,
            object : SettlementSyncTask.SettlementCallback {
                override fun onSettled(entity: PosActivitySettementEntity, success: Boolean) {
                    settlementSuccessCallBack(entity, success)
                    showWaitingDialog(false)
                }

                override fun onFailed() {
                    setPendingCallback(null)
                    showWaitingDialog(false)
                }

                override fun onSyncDone() {
                    showWaitingDialog(false)
                }

                // Reschedules whatever task is still stored, which is this same sync task.
                override fun onRetry() {
                    showWaitingDialog(false)
                    runPendingCallback()
                }

                // Clears the marker and opens the Sync activity, so the user can reload data
                // before trying again.
                override fun onLoadFailed() {
                    setPendingCallback(null)
                    showWaitingDialog(false)
                    val intent = Intent(context, Sync::class.java)
                    context.startActivity(intent)
                }

                override fun onOrderPending(orderNo: String?) {
                    showWaitingDialog(false)
                }
            })
        if (isVipDiscountActive) {
            runPendingCallback()
        } else {
            runPendingCallback()
        }
    }

    private val isPreferenceEnabled: Boolean
        get() {
            val preferenceManager = RootApplication.getIxsaliaPreferenceManager()
            return preferenceManager.isDiscountEnabled
        }

    private val isVipDiscountActive: Boolean
        get() = isPreferenceEnabled && vipEntity != null

    /**
     * Stores the preference table number as text. buildSettlementEntity copies it only in
     * restaurant mode and only when it is non-empty.
     */
    fun loadTableNumber(orderInfo: SettlementDialogEntity?) {
        val dbHelper = RootApplication.getIxsaliaPreferenceManager()
        val tableNumber = dbHelper.tableNumber
        tableNumbers = tableNumber.toString()
    }

    /**
     * Sets the rate to 100, so the sum equals percentRate. For example, actualDiscount 88.5 gives
     * percentOf(100) = 88.5, and that value is used for both the sum and received texts before any
     * rounding.
     */
    fun calculateAmounts() {
        totalAmount = orderInfo!!.totalDiscountAmount
        settlementRate = 100.0
        discountRateText = "100"
        percentRate = orderInfo!!.actualDiscount
        sumAmountText = formatAmount(settlementRate)
        receivedAmountText = formatAmount(settlementRate)
        var payableAmount = PreciseMath.subtract(sumAmountText, 0)
        // formatAmount rounds only when member points are off, and this branch rounds only when
        // they are on. So with rounding enabled, exactly one of the two paths adds the rounding
        // difference.
        if (roundingEnabled && canUseMemberPoints()) {
            roundingAmount = RoundingHelper.roundingDifference(payableAmount)
            payableAmount += roundingAmount
        }
        payableAmountText = AmountFormatUtil.format(payableAmount)
        // Either path ends in setPayableAmount, which fills inputAmountText and
        // receivedAmountText.
        if (LQKConfiguration.getInstance().isNeglectSmallChangesEnabled) {
            rulePair = resolveRulePair()
            applyRounding(payableAmountText!!)
        } else {
            neglectSmallChangesText = ""
            setPayableAmount(payableAmountText!!)
        }
        DisplayHardware.clearDisplay()
        onAmountChanged?.run()
    }

    private fun resolveRulePair(): android.util.Pair<Int, String> {
        val neglectPattern =
            context.resources.getStringArray(RhodoliteR.array.list_neglect_small_changes)
        // Index 2 with type 2 is the starting choice. It is kept when the rule lookup throws a
        // JSONException, although the type then becomes 1.
        var pattern = neglectPattern[2]
        var patternType = 2
        try {
            val neglectEntity =
                NeglectRuleEntity.getInstance()
            if (neglectEntity.isNeglectAll) {
                patternType = 0
                pattern = neglectPattern[1]
            } else if (neglectEntity.isRoundUp) {
                patternType = 1
                pattern = neglectPattern[2]
            } else if (neglectEntity.isRoundDown) {
                pattern = neglectPattern[3]
            } else if (neglectEntity.isRoundHalfUp) {
                patternType = 3
                pattern = neglectPattern[4]
            } else {
                // Type -1 with the label at index 0 covers a rule that matches none of the four
                // modes.
                patternType = -1
                pattern = neglectPattern[0]
            }
        } catch (e: JSONException) {
            patternType = 1
            e.printStackTrace()
        }
        return android.util.Pair(patternType, pattern)
    }

    private fun applyRounding(amountText: String) {
        if (LQKConfiguration.getInstance()
                .isNeglectSmallChangesEnabled
            && rulePair != null
        ) {
            val payable = amountText.toDouble()
            val rounded = NeglectRuleEntity.roundByRule(
                payable,
                rulePair!!.first
            )
            // Records the rounded amount minus the payable amount. If the rule turns 12.34 into
            // 12.00, the text holds the -0.34 difference, and buildSettlementEntity later stores
            // it as the neglected small change.
            neglectSmallChangesText = AmountFormatUtil.formatDifference(
                rounded - payable,
                true,
                false
            ) + ""
            setPayableAmount(rounded.toString())
        } else {
            neglectSmallChangesText = ""
            setPayableAmount(amountText)
        }
    }

    fun setPayableAmount(payableAmountString: String) {
        // The raw text is kept for buildSettlementEntity. Its formatted form becomes the received
        // amount and is shown on the customer display.
        inputAmountText = payableAmountString
        val amount = parseAmount(inputAmountText)
        val amountText = AmountFormatUtil.format(amount)
        receivedAmountText = amountText
        DisplayHardware.showAmount(amountText.toDouble())
        CommonlyMethod.log("这里是设置了积分抵扣金额：$inputAmountText")
    }

    fun getReceivedAmountText(): String? {
        return receivedAmountText
    }

    fun isPointsEnabled(): Boolean {
        return pointsEnabled
    }

    fun refreshPresentation() {
        if (presentation != null) {
            presentation!!.showDiscountLabel(
                StringUtil.parseDoubleOrZero(discountRateText)
            )
            // Shows total minus percentOf(rate). With rate 100 and percentRate 85 on a total of
            // 100, the change shown is 15.
            presentation!!.showAmountChange(totalAmount - percentOf(settlementRate))
            presentation!!.showDiscount(
                StringUtil.parseDoubleOrZero(payableAmountText)
            )
        }
    }

    /**
     * 收款单号的前缀：销售单为 "XS"
     */
    fun getOrderPrefix(): String = "XS"

    /**
     * 抹零方式，0 为不抹零
     */
    fun setRoundingType(roundingType: Int) {
        setRoundingEnabled(roundingType != 0)
    }

    /**
     * 整单优惠金额，记入单据
     */
    fun setDiscountAmount(discountAmount: Double) {
        this.discountAmount = discountAmount
    }

    /**
     * 金额重新计算后调用，null 为不需要通知
     */
    fun setOnAmountChanged(onAmountChanged: Runnable?) {
        this.onAmountChanged = onAmountChanged
    }

    fun getVip(): VipEntity? = vipEntity

    /**
     * 弹窗显示后读取会员积分设置并刷新副屏
     */
    fun onShow() {
        refreshConfig()
        updatePresentation()
    }

    fun setRoundingEnabled(roundingEnabled: Boolean) {
        this.roundingEnabled = roundingEnabled
    }

    fun clearPresentation() {
        presentation = null
    }

    fun getPresentation(): DualScreenPresentation? {
        return presentation
    }

    fun setVipEntity(vipEntity: VipEntity?) {
        this.vipEntity = vipEntity
    }

    fun setOrderInfo(orderInfo: SettlementDialogEntity?) {
        this.orderInfo = orderInfo
    }

    fun setRoundingAmount(roundingAmount: Double) {
        this.roundingAmount = roundingAmount
    }

    fun setOrderSource(orderSource: Long) {
        this.orderSource = orderSource
    }

    /**
     * Returns null under the same guards as buildSettlementEntity. Otherwise it returns the built
     * entity marked as canceled, without starting any sync.
     */
    fun cancelSettlement(orderNo: String): PosActivitySettementEntity? {
        val entity = buildSettlementEntity(orderNo)
        if (entity != null) {
            entity.isCanceled = true
        }
        return entity
    }

    fun requestSettlement(orderNo: String) {
        val entity = buildSettlementEntity(orderNo)
        if (entity != null) {
            // Checked after building, although building already returns null while a task is
            // pending.
            if (pendingCallback != null) return
            showWaitingDialog(true)
            startSettlementSync(entity)
        }
    }

    // 查询两分钟内保存的结算记录并重新同步
    @SuppressLint("LongLogTag")
    @Synchronized
    fun resumeSettlement(orderNo: String) {
        // Uses the application context, and keeps the task out of pendingCallback, so resuming
        // never blocks requestSettlement.
        val settlementModel = SettlementModel(RootApplication.getAppContext())
        val entity = settlementModel.queryEntity(
            PosActivitySettementEntity::class.java,
            orderNo,
            System.currentTimeMillis() - 120000L,
            System.currentTimeMillis()
        )
        settlementModel.close()
        if (entity == null) {
            return
        }
        val syncTask = SettlementSyncTask(
            RootApplication.getAppContext(), entity, false,
            object : SettlementSyncTask.SettlementCallback {
                // A retry repeats the whole query, so the entity is found again only if it is
                // still inside the time window.
                override fun onRetry() {
                    resumeSettlement(orderNo)
                }

                override fun onFailed() {
                }

                override fun onSettled(settementEntity: PosActivitySettementEntity, success: Boolean) {
                }

                override fun onOrderPending(orderNo: String?) {
                }

                override fun onSyncDone() {
                }

                override fun onLoadFailed() {
                }
            })
        Schedulers.io().scheduleDirect(syncTask)
    }

    fun buildSettlementEntity(
        orderNo: String
    ): PosActivitySettementEntity? {
        // The checks run in order, and the first failure shows its toast and returns null. After
        // calculateAmounts the rate is 100 and its text is "100", so the rate checks pass.
        if (pendingCallback != null) {
            return null
        } else if (discountConversion && discountRateText.toString().toDouble() > 100) {
            CommonlyMethod.showToast(RhodoliteR.string.pos_pay_before_submit_null_check_toast3)
            return null
        } else if (if (discountConversion) settlementRate > 100 else settlementRate > 300) {
            CommonlyMethod.showToast(
                if (discountConversion) R.string.pos_product_attribute_rule_value_error0_100 else RhodoliteR.string.pos_pay_before_submit_check_toast4
            )
            return null
        } else if (settlementRate < 0) {
            CommonlyMethod.showToast(RhodoliteR.string.pos_pay_before_submit_check_toast5)
            return null
        } else {
            val payableAmount = CommonlyMethod.parseAmount(
                inputAmountText
            )
            val receivedAmount = CommonlyMethod.parseAmount(
                receivedAmountText
            )
            if (receivedAmount < 0) {
                CommonlyMethod.showToast(RhodoliteR.string.pos_activity_settlement_received_not_negative)
                return null
            }
            // The received amount is capped at the payable amount. For example, payable 80 with
            // received 100 gives 80.
            val effectiveReceivedAmount =
                if (receivedAmount > payableAmount) payableAmount else receivedAmount
            // When nothing is payable, the whole sum is recorded as the points deduction.
            // Otherwise the deduction is zero.
            val pointsDeduction =
                if (payableAmount <= 0) CommonlyMethod.parseAmount(sumAmountText) else zeroAmount

            val item = PosActivitySettementEntity(
                pointsEnabled,
                productData,
                totalAmount
            )
            item.discount = settlementRate
            item.orderDiscountAmount = discountAmount
            item.oldSumAmountNoTax = orderInfo!!.amountNoTaxAfterPromo + orderInfo!!.discountNoTax
            item.oldSumAmountContainTaxOfAddPriceAndProductPromotion =
                orderInfo!!.totalDiscountAmount
            item.preferentialAmount = orderInfo?.getPreferentialAmount() ?: 0.0
            item.orderPromotionEntity = orderInfo?.promotion
            item.productSumSalesVolume = orderInfo?.totalQuantity ?: 0.0
            item.productSumExtraCoupon = orderInfo?.extraCouponTotal ?: 0.0
            item.productPartInMemberPointRatio = orderInfo?.memberPointRatio ?: 1.0
            item.orderNo = orderNo
            item.vipEntity = vipEntity
            item.pointsDeduction = pointsDeduction
            item.amountRounding = roundingAmount
            item.orderSource = orderSource
            item.guiderUser = android.util.Pair.create("", "")
            item.orderRemark = ""
            item.setServiceChargeTaxName(orderInfo?.serviceChargeTaxName)
            // A payment line is added when the order is fully covered, with payable 0, or when
            // some amount was actually received. Its amount is added to receivedAmount.
            if (payableAmount == 0.0 || effectiveReceivedAmount != 0.0) {
                val paymentItem = this.createPaymentItem(effectiveReceivedAmount)
                if (paymentItem.payTypeID == 10007) {
                    item.isHasAliPay = true
                }
                if (paymentItem.payTypeID == 10009) {
                    item.isHasWeChatPay = true
                }
                paymentItem.sSpareField1 = null
                item.payTypeList.add(paymentItem)
                item.receivedAmount += paymentItem.amount
            }
            // The table number is attached only when isRestaurantMode is true and the stored text
            // is not empty.
            if (isRestaurantMode) {
                val tableNumbers = this.tableNumbers
                if (tableNumbers != null && tableNumbers.isNotEmpty()) {
                    item.tableNumbers = tableNumbers
                }
            }
            // The stored difference text is formatted by CommonlyMethod.formatRounded and then
            // parsed back into a number.
            if (!TextUtils.isEmpty(neglectSmallChangesText)) {
                val neglectValue =
                    CommonlyMethod.formatRounded(neglectSmallChangesText)
                item.setNeglectSmallChanges(neglectValue.toDouble())
            }
            return item
        }
    }

    fun bindPresentation(dualScreenPresentation: DualScreenPresentation) {
        presentation = dualScreenPresentation
        // Shows the deduction before the try block. A null or non-numeric sum or rate text is
        // caught, and the remaining values are skipped.
        presentation!!.showPointDeduction(getAbsoluteDifference())
        try {
            presentation!!.showDiscount(sumAmountText!!.toDouble())
            presentation!!.showDiscountLabel(discountRateText!!.toDouble())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every item built here uses pay type 10022 with the scan-code payment label.
     */
    fun createPaymentItem(amount: Double): PaidSecondTypeItem {
        return PaidSecondTypeItem(
            10022,
            amount,
            context.getString(VipR.string.pos_sweep_code_payment),
            9
        )
    }

    private fun formatAmount(amount: Double): String {
        var value = percentOf(amount)
        // The rounding difference is written back into roundingAmount. Both calls in
        // calculateAmounts therefore store the same difference.
        if (roundingEnabled && !canUseMemberPoints()) {
            roundingAmount = RoundingHelper.roundingDifference(value)
            value += roundingAmount
        }
        return AmountFormatUtil.format(value)
    }
}
