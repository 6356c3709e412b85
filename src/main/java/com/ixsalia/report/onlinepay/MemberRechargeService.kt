/*
 * Records a member's online payment on the local side, either by creating a new member with an
 * opening recharge or by recharging an existing one, in both cases driven by a VipTempEntity. Each
 * path first saves through a model object. Only after that save succeeds does it go on: when gift
 * products are enabled it stores the gift product and the remaining gift amount, when the network
 * is up it starts an online sync task and an SMS task, and it prints a receipt. Both paths use
 * getChargeTypeCode to map the pay type to a charge type code, and both report back through
 * OperationResult.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import com.ixsalia.basic.LQKVersion
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.R
import com.ixsalia.db.entity.RechargeGiftProductEntity
import com.ixsalia.db.entity.VipEntity
import com.ixsalia.db.entity.VipPasswordEntity
import com.ixsalia.db.gift.PromotionGiftModel
import com.ixsalia.db.model.ProductDao
import com.ixsalia.db.chaininventory.VipDao
import com.ixsalia.entity.VipTempEntity
import com.ixsalia.member.model.PosMemberAddModel
import com.ixsalia.pos.model.PosMemberChargeModel
import com.ixsalia.member.setting.MemberRankDiscountManager
import com.ixsalia.member.setting.sms.SmsInfo
import com.ixsalia.print.model.PrintContent
import com.ixsalia.print.usage.receipt.model.ReceiptPrintSettingsManager
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.OperationResult
import com.ixsalia.util.ParseUtil
import com.ixsalia.util.common.NumberUtils
import com.ixsalia.util.common.StringUtil
import com.ixsalia.util.common.ToastUtil
import java.util.Date
import java.util.HashMap

/**
 * Keeps no fields, so each call depends only on its arguments, the shared preferences and the
 * database; the class is open so that subclasses can override its methods.
 */
open class MemberRechargeService : OnlinePayStrategy {

    override fun createMember(mContext: Context, vipTempEntity: VipTempEntity): OperationResult {
        val id = vipTempEntity.id.toString()
        // lastUpdateTime is "0" when the paid amount is zero or does not parse as a number;
        // otherwise it is the record id as text.
        val lastUpdateTime = if (NumberUtils.parseDoubleOrZero(vipTempEntity.paidAmount) == 0.0)
            "0"
        else
            vipTempEntity.id.toString()
        // A zero lastUpdateTime gives the current time in milliseconds; otherwise the value is the
        // id plus one, so id 5000 gives "5001".
        val onlineUpdateTime = if ((NumberUtils.parseDouble(lastUpdateTime) == 0.0))
            System.currentTimeMillis().toString()
        else
            ((NumberUtils.parseDouble(lastUpdateTime) + 1).toLong().toString())
        val vipEntity: VipEntity = buildVipEntity(vipTempEntity)
        val model = PosMemberAddModel(mContext)
        // The same id and timestamps are later handed to OnlineSyncTask, so the saved record and
        // the sync refer to the same values.
        val mOperationResult = model.addMember(vipEntity,
                id,
                lastUpdateTime,
                onlineUpdateTime,
                vipTempEntity.paidAmount.toString(),
                vipTempEntity.payType.toString(),
                getChargeTypeCode(vipTempEntity).toString(),
                vipTempEntity.chargeText,
                false)
        // Gift data is written only after a successful add on a version with gift products
        // enabled, and only when giftProductId is positive and giftProduct is non-null.
        if (mOperationResult && LQKVersion.isGiftProductEnabled()){
            //写入充值赠送商品
            if(vipTempEntity.giftProductId > 0 && vipTempEntity.giftProduct != null) {
                val productDao = ProductDao(mContext)
                val recharge = RechargeGiftProductEntity.Builder().apply {
                    setGiftAmount(vipTempEntity.giftAmount)
                    setGiftProduct(vipTempEntity.giftProduct)
                }.build()
                // ProductDao is opened for this one insert and closed straight after it.
                productDao.insertProduct(recharge)
                productDao.close()

                //写入赠送金额流水
                val amountDao = PromotionGiftModel(mContext)
                // The stored remainder is totalGiftAmount minus giftAmount, so a total of 10 with
                // 3 handed out stores the formatted amount 7.
                val data = com.ixsalia.util.ToastUtil.formatAmount(vipTempEntity.totalGiftAmount - vipTempEntity.giftAmount, true, false, 3)
                amountDao.updateGiftRemainder(vipTempEntity.giftProductId.toString(), data)
                amountDao.close()
            }
        }
        // On failure the model's error message is returned, and the sync, SMS, analytics and
        // receipt steps are all skipped.
        if (!mOperationResult)
            return OperationResult(false, 0, model.getErrorMessage())

        // The sync is started with forceLoad, and this method returns without waiting for it to
        // finish.
        if (NetworkUtil.isNetworkAvailable(mContext)) {
            // 会员添加之后，在线同步数据
            PosMemberAddModel.OnlineSyncTask(mContext,
                    id,
                    lastUpdateTime,
                    onlineUpdateTime).forceLoad()
        }

        if (vipTempEntity.sendSms) {
            // 如果有发送短信通知
            if (!NetworkUtil.isNetworkAvailable(mContext)) {
                ToastUtil.showToast(mContext, mContext.getString(R.string.please_check_network))
            } else {
                // With a charge of 100 and a grant of 20, extra carries 100, code carries 20,
                // remark is "1" and content carries 120; with no grant, code is "0" and remark is
                // "2".
                val smsInfo = SmsInfo().apply {
                    extra = vipTempEntity.chargeAmount.toString() + ""
                    name = vipTempEntity.phone
                    code = if (vipTempEntity.chargeGrantAmount > 0) vipTempEntity.chargeGrantAmount.toString() + "" else "0"
                    remark = if (vipTempEntity.chargeGrantAmount > 0) "1" else "2"
                    content = (vipTempEntity.chargeAmount + vipTempEntity.chargeGrantAmount).toString() + ""
                }
                PosMemberAddModel.SendSmsTask(
                        mContext, smsInfo).forceLoad()
            }
        }

        // 打印小票
        val recepet = ReceiptPrintSettingsManager.getInstance(mContext)
        val rechargeAmount = vipTempEntity.chargeAmount
        val giveAmount = vipTempEntity.chargeGrantAmount
        // The balance entry is charge plus grant, because a newly created member starts from a
        // zero balance.
        val map = HashMap<String, Any>()
        map["赠送金额"] = giveAmount
        map["充值金额"] = rechargeAmount
        map["充值方式"] = vipTempEntity.payName
        val phone = vipEntity.phone
        map["会员手机号"] = phone
        map["充值后余额"] = rechargeAmount + giveAmount
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().track(mContext, "会员充值", map)

        // The receipt is printed only when charge plus grant is above zero, so a member created
        // with no money prints nothing.
        if (rechargeAmount + giveAmount > 0) {
            val chargeType = vipTempEntity.payName

            val content = PrintContent.Builder()
            // For cash payments a cash-box open command is added; this job is printed before the
            // receipt, and for other payments an empty job is printed instead.
            if (mContext.getString(R.string.pos_main_pay_payment_cash) == chargeType) {
                content.addOpenCashBox()
            }
            recepet.printContent(content.build())
            // The old balance passed in is 0.0 for a new member, and the name is masked only under
            // a Chinese locale.
            val printContent : PrintContent = (recepet.buildChargePrintContent(
                    Date(System.currentTimeMillis()),
                    if(com.ixsalia.util.ToastUtil.isChineseLocale(mContext)){
                        com.ixsalia.util.StringUtil.maskName(vipEntity.name, "*")
                    }else{
                        vipEntity.name
                    },
                    StringUtil.maskPhone(phone, "****"),
                    StringUtil.maskPhone(vipEntity.card, "****"),
                    0.0,
                    rechargeAmount,
                    giveAmount,
                    null,
                    if (RootApplication.getIxsaliaPreferenceManager().getCashPayNamePrintMode() == 1 && mContext.getString(R.string.pos_main_pay_payment_cash) == chargeType) "" else chargeType))
            recepet.printContent(printContent)
        }

        // Reaching this point means the add succeeded, so the result is true with an empty
        // message.
        return OperationResult(mOperationResult, 0, "")
    }

    /**
     * Copies the fields from the temporary entity into a new VipEntity, with discount fixed at 100
     * and balance at 0.0; the charge and grant amounts are kept in their own fields.
     */
    fun buildVipEntity(vipTempEntity: VipTempEntity): VipEntity {
        val rechargeAmount = vipTempEntity.chargeAmount.toString()
        val giveAmount = vipTempEntity.chargeGrantAmount.toString()
        val vipEntity = VipEntity().apply {
            card = vipTempEntity.cardNumber
            levelNumber = ParseUtil.parseLong(vipTempEntity.levelNumber)
            levelName = vipTempEntity.levelName
            discount = "100".toDouble()
            name = vipTempEntity.name
            phone = vipTempEntity.phone
            chargeAmount = rechargeAmount.toDouble()
            chargeGrantAmount = giveAmount.toDouble()
            setBirthday(vipTempEntity.birthday)
            vipPasswordEntity = VipPasswordEntity().apply {
                password = vipTempEntity.passwordOpen.toString()
                isOpen = vipTempEntity.passwordOpen
            }
            // shopId must parse as a number, or Long.valueOf throws.
            belongShopID = java.lang.Long.valueOf(RootApplication.getIxsaliaPreferenceManager().shopId)
            balance = 0.0
            remark = vipTempEntity.remark
            createTime = vipTempEntity.createTime.toString()
            // A null canUseGiftAmount becomes 0.0.
            canUseGiftAmount = vipTempEntity.canUseGiftAmount?.toDouble() ?: 0.0
        }
        return vipEntity

    }


    /**
     * Looks up the current member by memberId, fills in a charge record with the old, added and
     * new balances, saves it, and then goes through the same gift, sync, SMS and print steps as
     * createMember.
     */
    override fun chargeMember(mContext: Context, vipTempEntity: VipTempEntity): OperationResult {
        val vipDao = VipDao(RootApplication.getInstance())
        val vipEntity = vipDao.findById(vipTempEntity.memberId.toString())
        // The DAO is closed before vipEntity is read; the balance used below comes from the entity
        // returned by findById.
        vipDao.close()
        val id = vipTempEntity.id
        val model = PosMemberChargeModel(mContext).apply {
            setChargeId(id)
            setValue("_id", id.toString())
            setValue("nBPartnerID", vipTempEntity.memberId.toString() + "")
            setValue("sBPartnerNumber", vipTempEntity.cardNumber)
            setValue("sBPartnerMobile", vipTempEntity.phone)
            setValue("sBPartnerName", vipTempEntity.name)
            setValue("nChargeType", "370004")
            // With a balance of 50, a charge of 100 and a grant of 20, fOldAmount is 50,
            // fChargeAmount is 120, fNewAmount is 170 and fReceived is 100.
            setValue("fOldAmount", vipEntity.balance.toString() + "")
            setValue("fChargeAmount", (vipTempEntity.chargeAmount + vipTempEntity.chargeGrantAmount).toString() + "")
            setValue("fNewAmount", (vipEntity.balance + vipTempEntity.chargeAmount + vipTempEntity.chargeGrantAmount).toString() + "")
            setValue("nOperationTime", System.currentTimeMillis().toString() + "")
            setValue("fReceived", vipTempEntity.chargeAmount.toString() + "")
            // nDateTime reuses the charge id, which is also stored as _id.
            setValue("nDateTime", id.toString())
            setValue("nSpareField2", vipTempEntity.payType.toString())
            setValue("nSpareField4", RootApplication.getIxsaliaPreferenceManager().getChargeSpareField4().toString() + "")
            setValue("nUserID", RootApplication.getIxsaliaPreferenceManager().getUserId())
            setValue("sSpareField5", LQKConfiguration.getInstance().getSourceType().toString() + "")
            setValue("sText", vipTempEntity.chargeText)
            setValue("sSpareField4", "1")
            setValue("nSpareField3", getChargeTypeCode(vipTempEntity).toString())
            setValue("fSpareField2", vipTempEntity.canUseGiftAmount.toString() + "")
            setValue("fSpareField5", vipTempEntity.chargeGrantAmount.toString() + "")
            // fSpareField4 holds canUseGiftAmount when it is set; otherwise it holds the grant
            // amount.
            setValue("fSpareField4", (if ((vipTempEntity.canUseGiftAmount != null)) {
                vipTempEntity.canUseGiftAmount
            } else {
                0 + vipTempEntity.chargeGrantAmount
            }).toString() + "")
        }

        // The save result controls every step below, and the model is closed as soon as it
        // returns.
        val avaliable = model.saveCharge()
        model.close()
        if(avaliable && LQKVersion.isGiftProductEnabled()){
            //写入充值赠送商品
            if(vipTempEntity.giftProductId > 0 && vipTempEntity.giftProduct != null) {
                val productDao = ProductDao(mContext)
                val recharge = RechargeGiftProductEntity.Builder().apply {
                    setGiftAmount(vipTempEntity.giftAmount)
                    setGiftProduct(vipTempEntity.giftProduct)
                }.build()
                productDao.insertProduct(recharge)
                productDao.close()

                //写入赠送金额流水
                val amountDao = PromotionGiftModel(mContext)
                val data = com.ixsalia.util.ToastUtil.formatAmount(vipTempEntity.totalGiftAmount - vipTempEntity.giftAmount, true, false, 3)
                amountDao.updateGiftRemainder(vipTempEntity.giftProductId.toString(), data)
                amountDao.close()
            }
        }
        if (avaliable && NetworkUtil.isNetworkAvailable(mContext)) {
            // This sync is keyed by syncId, while the charge record was saved under id.
            PosMemberChargeModel.OnlineSyncTask(mContext,
                    vipTempEntity.syncId.toString()).forceLoad()

            val smsInfo = SmsInfo().apply {
                extra = vipTempEntity.chargeAmount.toString() + ""
                name = vipTempEntity.phone
                code = if (vipTempEntity.chargeGrantAmount > 0) vipTempEntity.chargeGrantAmount.toString() + "" else "0"
                remark = if (vipTempEntity.chargeGrantAmount > 0) "1" else "2"
                // Here content is the new balance, which includes the member's previous balance,
                // unlike createMember.
                content = (vipEntity.balance + vipTempEntity.chargeAmount + vipTempEntity.chargeGrantAmount).toString() + ""
            }
            // The SMS is sent when both settings flags are on or when sendSms is set, and in
            // either case the network must be available.
            if ((MemberRankDiscountManager.getInstance().getBoolean("isOpenSMSNotice") && MemberRankDiscountManager.getInstance().getBoolean("isMemberChargeNoticed") || vipTempEntity.sendSms) && NetworkUtil.isNetworkAvailable(mContext)) {
                PosMemberAddModel.SendSmsTask(
                        mContext, smsInfo).forceLoad()
            }
        }

        // The receipt prints after any successful save, whatever the amount; the name is printed
        // unmasked, and the old balance is formatted and then parsed back to a number.
        if (avaliable) {
            val recepet = ReceiptPrintSettingsManager.getInstance(mContext)
            val printContent = recepet.buildChargePrintContent(Date(System.currentTimeMillis()),
                    vipTempEntity.name, StringUtil.maskPhone(vipTempEntity.phone, "****"),
                    StringUtil.maskPhone(vipTempEntity.cardNumber, "****"),
                    (StringUtil.parseDouble(com.ixsalia.util.ToastUtil.formatAmount(vipEntity.balance, true, false))),
                    vipTempEntity.chargeAmount,
                    vipTempEntity.chargeGrantAmount,
                    null,
                    vipTempEntity.payName)

            recepet.printContent(printContent)
        }
        // A failed save returns false with an empty message.
        return OperationResult(avaliable, 0, "")
    }

    // 支付类型 10007 对应充值类型 370013，其余为 370015
    fun getChargeTypeCode(vipTempEntity: VipTempEntity) : Int {
        return if (vipTempEntity.payType == 10007) 370013 else 370015
    }
}
