/*
 * Computes a settlement's member point changes and first-spending credit, and writes member charge
 * rows. The three public create functions differ only in how they fill the amounts, the point
 * snapshot and the gift amounts. All of them call writeChargeDoc, which inserts through
 * BpartnerChargeDocModel, sets sPlatform with a direct SQL update, and then reads the row back as
 * the returned entity. Point rules and credit amounts come from LQKConfiguration and
 * MemberRankDiscountManager.
 */
package com.ixsalia.doc

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.base.IxsaliaConnection
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel
import com.ixsalia.db.entity.TBpartnerChargeDocTableEntity
import com.ixsalia.db.entity.VipEntity
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.member.setting.MemberRankDiscountManager
import kotlin.math.roundToInt

/**
 * 会员交易流水（t_bpartner_chargedoc）的计算和生成
 */
object ChargeDocUtil {
    /** 首次消费赠送 */
    private const val CHARGE_TYPE_FIRST_SPENDING = 370016L

    /**
     * 本单的积分变动：first 为获得的积分，second 为抵扣用掉的积分。未开启积分时返回 null。
     * 销售按 实收 × 参与积分的比例 × 积分规则 计，退货按退款金额扣回，都去掉小数；
     * 例如规则 1 分 / 10 元、实收 55、比例 1，获得 5 分。
     * 抵扣的积分为 抵扣金额 × 每元所需积分，四舍五入。
     */
    fun calculatePointsChange(
        isSaleOrder: Boolean,
        receivedAmount: Double,
        pointsDeduction: Double,
        productPartInMemberPointRatio: Double
    ): Pair<Int, Int>? {
        val configuration = LQKConfiguration.getInstance()
        if (!configuration.isPointEnabled()) {
            return null
        }
        val rule = configuration.getPointAccumulativeRule()
        val amountPerPoint = rule.second.toDouble()
        // The rule pair is read as (points, amount), so (1, 10) gives 0.1 points per unit. A
        // non-positive amount gives 0 points instead of dividing by zero.
        val pointsPerAmount = if (amountPerPoint > 0) rule.first.toDouble() / amountPerPoint else 0.0
        // toInt truncates toward zero in both branches. A refund of 55 under (1, 10) gives
        // -(5.5).toInt() = -5, and the participation ratio is not applied to refunds.
        val earned = if (isSaleOrder) {
            (receivedAmount * productPartInMemberPointRatio * pointsPerAmount).toInt()
        } else {
            -(receivedAmount * pointsPerAmount).toInt()
        }
        // Deducted points are computed the same way for sales and returns and are not negated. For
        // example, a deduction of 3.5 at rate 10 rounds to 35.
        val deducted = (pointsDeduction * MemberRankDiscountManager.getInstance().getPointDeductionRate()).roundToInt()
        return Pair(earned, deducted)
    }

    /**
     * 会员首次消费赠送的金额：销售单且实收大于 0 时按会员设置赠送，否则为 0
     */
    fun calculateFirstSpendingCredits(
        settementEntity: PosActivitySettementEntity,
        settingEntity: DatabaseSession
    ): Double {
        // A non-sale, a non-positive received amount or a missing member gives 0. The member
        // setting is read only after these checks pass.
        if (!settementEntity.isSaleOrder || settementEntity.receivedAmount <= 0 || settementEntity.vipEntity == null) {
            return 0.0
        }
        return MemberRankDiscountManager.getInstance().getFirstSpendingCredits()
    }

    /**
     * 积分抵扣等只涉及积分的会员交易流水
     */
    fun createPointChargeDoc(
        vipId: Long,
        chargeAmount: Double,
        chargeType: Long,
        received: Double,
        orderNo: String,
        recordId: String,
        points: Int,
        payType: Long,
        payChannel: Long,
        vipEntity: VipEntity,
        settlementID: String?,
        shopId: Long,
        userId: Long,
        extra: String
    ): TBpartnerChargeDocTableEntity {
        // Point-only rows snapshot the member's current points and record zero gift amounts
        // before, after and changed.
        return writeChargeDoc(
            vipId, chargeAmount, chargeType, received, orderNo, recordId, points, payType, payChannel,
            vipEntity, settlementID, vipEntity.point, 0.0, 0.0, 0.0, shopId, userId, extra
        )
    }

    /**
     * 一种支付方式的会员消费流水。余额支付（10006）时 balanceChange 计入余额。
     *
     * @param point            本单据之前的积分
     * @param canUseGiftAmount 交易前的可用赠送金额
     * @param giftAmountAfter  交易后的可用赠送金额
     * @param giftAmountChange 赠送金额的变动
     */
    fun createPayChargeDoc(
        vipId: Long,
        balanceChange: Double,
        chargeType: Long,
        chargeAmount: Double,
        orderNo: String,
        recordId: String,
        points: Int,
        payTypeID: Int,
        payChannel: Long,
        vipEntity: VipEntity,
        settlementID: String?,
        point: Long,
        canUseGiftAmount: Double,
        giftAmountAfter: Double,
        giftAmountChange: Double,
        shopId: Long,
        userId: Long,
        extra: String
    ): TBpartnerChargeDocTableEntity {
        return writeChargeDoc(
            vipId, balanceChange, chargeType, chargeAmount, orderNo, recordId, points, payTypeID.toLong(), payChannel,
            vipEntity, settlementID, point, canUseGiftAmount, giftAmountAfter, giftAmountChange, shopId, userId, extra
        )
    }

    /**
     * 首次消费赠送的流水：赠送金额记在 fChargeAmount 和 fSpareField5。
     * 会员余额此时已含赠送金额，所以不按余额支付记，新余额即当前余额。
     */
    fun createFirstSpendingChargeDoc(
        settementEntity: PosActivitySettementEntity,
        settlementID: String?,
        shopId: Long,
        userId: Long,
        extra: String
    ): TBpartnerChargeDocTableEntity {
        val vip = settementEntity.vipEntity
        val credits = vip.firstSpendingCredits
        // The gift amount before the credit is the current amount minus the credits. With 50
        // available after a credit of 20, before is 30 and after is 50. Received 0 and pay type 0
        // keep this row out of balance payments.
        return writeChargeDoc(
            vip.ID, credits, CHARGE_TYPE_FIRST_SPENDING, 0.0, settementEntity.orderNo,
            settementEntity.getRecordID().toString(), 0, 0L, 0L, vip, settlementID, vip.point,
            vip.canUseGiftAmount - credits, vip.canUseGiftAmount, credits, shopId, userId, extra
        )
    }

    /**
     * 写入一条会员交易流水并读回写入的行
     */
    private fun writeChargeDoc(
        vipId: Long,
        chargeAmount: Double,
        chargeType: Long,
        received: Double,
        orderNo: String,
        recordId: String,
        points: Int,
        payType: Long,
        payChannel: Long,
        vipEntity: VipEntity,
        settlementID: String?,
        point: Long,
        giftAmountBefore: Double,
        giftAmountAfter: Double,
        giftAmountChange: Double,
        shopId: Long,
        userId: Long,
        extra: String
    ): TBpartnerChargeDocTableEntity {
        // The model is closed in finally even when addChargeDoc throws. A false result becomes an
        // exception only after closing.
        val model = BpartnerChargeDocModel(RootApplication.getApplication())
        val saved: Boolean
        try {
            saved = model.addChargeDoc(
                vipId, chargeAmount, chargeType, received, orderNo, recordId, points, payType, payChannel,
                vipEntity, BpartnerChargeDocModel.ChargeDocRecord(), settlementID, point,
                giftAmountBefore, giftAmountAfter, giftAmountChange
            )
        } finally {
            model.close()
        }
        if (!saved) {
            throw IllegalStateException("会员交易流水写入失败: $orderNo")
        }
        // addChargeDoc is not given extra, so sPlatform is written by a separate update that
        // matches on recordId and shopId.
        val db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
        db.execSQL(
            "UPDATE T_BPARTNER_CHARGEDOC SET sPlatform = ? WHERE _id = ? AND nShopID = ?",
            arrayOf<Any>(extra, recordId, shopId)
        )
        // Reading the row back returns what the database holds, including the columns filled by
        // addChargeDoc. A missing row is treated as a failed write.
        db.rawQuery(
            "SELECT * FROM T_BPARTNER_CHARGEDOC WHERE _id = ? AND nShopID = ?",
            arrayOf(recordId, shopId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                throw IllegalStateException("会员交易流水写入失败: $orderNo")
            }
            val chargeDoc = TBpartnerChargeDocTableEntity.fromCursor(cursor)
            chargeDoc.setBaseInfo(shopId, userId, extra)
            return chargeDoc
        }
    }
}
