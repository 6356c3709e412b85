/*
 * Creates members and tops up member balances through server-backed models, then follows each
 * success with an optional SMS, a printed receipt and, for charges, a locally saved charge record.
 * createMember hands a member built from the pending record to PosMemberAddModel.addMember and
 * closes the model. It prints only when the charge plus grant amount is positive. chargeMember
 * looks the member up, posts a parameter map to the member-charge URL, and saves, texts and prints
 * only after the response's result is "TRUE". Every outcome is an OperationResult carrying a
 * success flag, 0 and a message.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import android.text.TextUtils
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.R
import com.ixsalia.entity.VipTempEntity
import com.ixsalia.log.TrackLogger
import com.ixsalia.member.model.PosMemberAddModel
import com.ixsalia.pos.model.PosMemberChargeModel
import com.ixsalia.member.report.MemberChargeDetailRecord
import com.ixsalia.member.setting.MemberRankDiscountManager
import com.ixsalia.member.setting.sms.SmsInfo
import com.ixsalia.print.model.PrintContent
import com.ixsalia.print.usage.receipt.model.ReceiptPrintSettingsManager
import com.ixsalia.pos.config.ServerConfig
import com.ixsalia.util.HttpRequestUtils
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.OperationResult
import com.ixsalia.util.ToastUtil
import com.ixsalia.util.common.StringUtil
import com.ixsalia.util.json.JsonParser
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * 会员在线充值策略
 */
internal class MemberOnlinePay : MemberRechargeService() {

    override fun createMember(mContext: Context, vipTempEntity: VipTempEntity): OperationResult {
        // The pending record's id serves as both bill-number arguments to addMember and also as
        // the client date-time value.
        val sBillNo = vipTempEntity.id.toString() + ""
        val sClientDateTime = vipTempEntity.id.toString() + ""
        val bPartnerEntity = buildVipEntity(vipTempEntity)
        val isSucceed: Boolean
        val posMemberAddModel = PosMemberAddModel(mContext)
        val initReceived = vipTempEntity.spareField2.toString() + ""
        val chargeTypeCode = getChargeTypeCode(vipTempEntity).toString() + ""
        isSucceed = posMemberAddModel.addMember(bPartnerEntity, sBillNo, sBillNo, sClientDateTime, vipTempEntity.received.toString(), initReceived, chargeTypeCode, vipTempEntity.remark, false)
        // The error text is read before close so it is still available for the log and the
        // returned result.
        val error = posMemberAddModel.errorMessage
        posMemberAddModel.close()
        if (!isSucceed) {
            TrackLogger.trackInfoLog("会员在线创建", error + "\r\n" + vipTempEntity.toString())
            return OperationResult(false, 0, error)
        } else {
            //短信通知
            if (vipTempEntity.isSmsEnabled && NetworkUtil.isNetworkAvailable(mContext)) {
                val info = SmsInfo()
                info.extra = "" + bPartnerEntity.chargeAmount
                info.name = bPartnerEntity.phone
                // For example, a charge of 100 with a grant of 20 gives code from 20, remark "1"
                // and content from 120; with no grant, code is "0" and remark is "2".
                info.code = (if (bPartnerEntity.chargeGrantAmount > 0) "" + bPartnerEntity.chargeGrantAmount else "0")
                info.remark = (if (bPartnerEntity.chargeGrantAmount > 0) "1" else "2")
                info.content = "" + (bPartnerEntity.chargeAmount + bPartnerEntity.chargeGrantAmount)

                val task = PosMemberAddModel.SendSmsTask(mContext, info)
                // The task is started and not waited on, so SMS failures do not change the
                // returned result.
                task.forceLoad()
            }
            //打印
            val receiptPrintSettingsManager = ReceiptPrintSettingsManager.getInstance(mContext)
            val chargeAmount = bPartnerEntity.chargeAmount
            val chargeGrantAmount = bPartnerEntity.chargeGrantAmount

                //记录充值金额，赠送金额，充值方式
                val eventValue = HashMap<String, Any>()
                eventValue.put("赠送金额", chargeGrantAmount)
                eventValue.put("充值金额", chargeAmount)
                eventValue.put("充值方式", "现金")
                eventValue.put("会员手机号", bPartnerEntity.phone)
                eventValue.put("充值后余额", chargeAmount + chargeGrantAmount)
                com.zhuge.analysis.stat.ZhugeSDK.getInstance().track(mContext, "会员充值", eventValue)
                // A zero total, for example 0 charged and 0 granted, skips both the cash drawer
                // and the receipt.
                if (chargeAmount + chargeGrantAmount > 0) {
                    val payMode = vipTempEntity.payName
                    val cashBoxBuilder = PrintContent.PrintContentBuilder()
                    //是现金支付的话，打印钱箱
                    if (mContext.getString(R.string.pos_main_pay_payment_cash) == payMode)
                        cashBoxBuilder.addOpenCashBox()
                    val cashBoxContent = cashBoxBuilder.build()
                    ReceiptPrintSettingsManager.getInstance(mContext)
                    receiptPrintSettingsManager.printContent(cashBoxContent)
                    // In a Chinese locale the name passes through StringUtil.replaceFirstChar with
                    // "*" before printing.
                    val name = if (ToastUtil.isChineseLocale(mContext)) StringUtil.replaceFirstChar(bPartnerEntity.name, "*") else bPartnerEntity.name

                    var tempPayMode = payMode
                    // With cashPayNamePrintMode set to 1, cash payments print with an empty
                    // pay-mode line.
                    if (RootApplication.getDbHelper().cashPayNamePrintMode == 1 && mContext.getString(R.string.pos_main_pay_payment_cash) == payMode) {
                        tempPayMode = ""
                    }
                    // The old balance is passed as 0.0 because the member has just been created;
                    // phone and card are masked with "****".
                    val mchargeContentBuilder = receiptPrintSettingsManager.buildChargePrintContent(
                            Date(System.currentTimeMillis()),
                            name, StringUtil.maskPhone(bPartnerEntity.phone,"****"),
                            StringUtil.maskPhone(bPartnerEntity.card,"****"), 0.0,
                            chargeAmount,
                            chargeGrantAmount, null,
                            tempPayMode)
                    receiptPrintSettingsManager.printContent(mchargeContentBuilder)
            }
            return OperationResult(isSucceed, 0, "")
        }

    }

    /**
     * Requires the member to be found for the record's partner id and shop; the server call
     * happens only for a non-zero amount with network available.
     */
    override fun chargeMember(mContext: Context, vipTempEntity: VipTempEntity): OperationResult {

        val partnerId = vipTempEntity.shopId.toString() + ""
        // The local named partnerId holds the shop id and goes in as the second lookup argument.
        val bPartnerEntity = MemberChargeDetailRecord.getMultipleShopVip(vipTempEntity.partnerId.toString() + "", partnerId)
        if (bPartnerEntity == null) {
            TrackLogger.trackInfoLog("会员充值失败", "会员信息查询失败\r\n" + vipTempEntity.toString())
            return OperationResult(false, 0, "")
        }
        // Exact double comparison: received 0.0 with gift 0.0 returns success without any request,
        // record, SMS or receipt.
        if (vipTempEntity.received + vipTempEntity.giftAmount == 0.0) {//充值金额和赠送金额都为0，不走在线充值
            return OperationResult(true, 0, "")
        }
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            // With no network this returns false, carrying the network message; nothing is
            // sent or saved.
            return OperationResult(false, 0, mContext.getString(R.string.please_check_network))
        }
        // The record id is sent as both _id and nDateTime and reused for the local record, so the
        // two stay keyed alike.
        val chargeId = vipTempEntity.id
        val params = HashMap<String, Any>()
        params["_id"] = "" + chargeId
        params["nBPartnerID"] = "" + vipTempEntity.partnerId
        params["sBPartnerNumber"] = vipTempEntity.partnerNumber
        params["sBPartnerMobile"] = vipTempEntity.partnerMobile
        params["sBPartnerName"] = vipTempEntity.partnerName
        params["nChargeType"] = "370004"
        params["fOldAmount"] = "" + bPartnerEntity.balance//充值前的余额
        // For example, balance 50, received 100 and gift 20 give fChargeAmount from 120 and
        // fNewAmount from 170, both via formatAmount.
        params["fChargeAmount"] = ToastUtil.formatAmount(vipTempEntity.received + vipTempEntity.giftAmount, true, false)//实际充值金额 实充+赠送
        val chargeAmount = ToastUtil.formatAmount(bPartnerEntity.balance + vipTempEntity.received + vipTempEntity.giftAmount, true, false)//充值后的金额
        params["fNewAmount"] = chargeAmount
        params["nOperationTime"] = "" + System.currentTimeMillis()
        params["fReceived"] = "" + vipTempEntity.received
        // Gift balance fields: prior usable gift amount, this charge's gift, and their sum, e.g.
        // 10 and 20 give 30.
        params["fSpareField2"] = "" + bPartnerEntity.canUseGiftAmount
        params["fSpareField5"] = "" + vipTempEntity.giftAmount
        params["fSpareField4"] = "" + (bPartnerEntity.canUseGiftAmount + vipTempEntity.giftAmount)
        params["nDateTime"] = "" + chargeId//操作时间
        params["nSpareField2"] = vipTempEntity.spareField2.toString()
        params["nSpareField3"] = getChargeTypeCode(vipTempEntity).toString()
        params["nSpareField4"] = "" + RootApplication.getDbHelper().chargeSpareField4
        params["sSpareField4"] = "1"
        // The stored user's id, phone, password and scope travel with every charge request.
        params["nUserID"] = RootApplication.getDbHelper().userId

        params["nBelongShopID"] = vipTempEntity.shopId.toString()
        params["shop_id"] = RootApplication.getDbHelper().shopId
        params["user_name"] = RootApplication.getDbHelper().userPhone
        params["password"] = RootApplication.getDbHelper().userPassword
        params["auth_type"] = "0"
        params["version"] = "2"
        params["scope"] = "" + RootApplication.getDbHelper().scope
        params["sText"] = vipTempEntity.remark
        // Gift-product details are attached only when a promotion id is positive and a gift
        // product is set.
        if (vipTempEntity.promotionId > 0 && vipTempEntity.giftProduct != null) {//赠品促销
            val giftJson = JSONObject()
            try {
                giftJson.put("giftProductID", vipTempEntity.giftProduct!!.ID)
                // The quantity is negated, so 2 gift items are sent as -2.0.
                giftJson.put("giftProductNum", -1.0 * vipTempEntity.giftProductQuantity)
                giftJson.put("giftProductName", vipTempEntity.giftProduct!!.name)
                giftJson.put("giftOrderNo", ToastUtil.createOrderNo("CZZS", Date()))
                giftJson.put("promotionID", vipTempEntity.promotionId)
                giftJson.put("nPhysicalInventoryID", 8)
                giftJson.put("giftProductName", vipTempEntity.giftProduct!!.name)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val gitProductInfo = giftJson.toString()
            params["gitProductInfo"] = gitProductInfo
        }

        var url = ServerConfig.ApiUrls.memberChargeUrl
        // The url variable is reused to hold the response body.
        url = HttpRequestUtils.postRequest(url, RootApplication.getInstance().applicationContext, params)

        // A null or empty response is logged and reported as a save failure.
        if (TextUtils.isEmpty(url)) {
            TrackLogger.trackInfoLog("会员充值失败", ((if (url == null) "" else url) + "\r\n" + vipTempEntity.toString() + ""))
            return OperationResult(false, 0, mContext.getString(R.string.save_settings_failed))
        }
        TrackLogger.trackInfoLog("会员充值", url + "\r\n" + vipTempEntity.toString())
        val mMap = JsonParser.parseMap(url)
        // The result value is compared as text with exact case, so only "TRUE" counts as success
        // and only "FALSE" forwards the server message; anything else, or a missing key, yields
        // the save-failure text.
        if (mMap.containsKey("result") && "TRUE" == mMap["result"].toString()) {
            //插入数据库
            val chargeModel = PosMemberChargeModel(mContext)

            chargeModel.setChargeId(chargeId)
            chargeModel.setValue("_id", "" + chargeId)
            chargeModel.setValue("nBPartnerID", "" + vipTempEntity.partnerId)
            chargeModel.setValue("sBPartnerNumber", vipTempEntity.partnerNumber)
            chargeModel.setValue("sBPartnerMobile", vipTempEntity.partnerMobile)
            chargeModel.setValue("sBPartnerName", vipTempEntity.partnerName)

            chargeModel.setValue("nChargeType", "370004")//充值类型
            chargeModel.setValue("fOldAmount", "" + bPartnerEntity.balance)//充值前的余额
            chargeModel.setValue("fChargeAmount", ToastUtil.formatAmount(vipTempEntity.received + vipTempEntity.giftAmount, true, false))//实际充值金额 实充+赠送
            chargeModel.setValue("fNewAmount", ToastUtil.formatAmount(bPartnerEntity.balance + vipTempEntity.received + vipTempEntity.giftAmount, true, false))//充值后的金额
            // A fresh timestamp is taken here, so it can differ from the nOperationTime sent in
            // the request.
            chargeModel.setValue("nOperationTime", "" + System.currentTimeMillis())
            chargeModel.setValue("fReceived", "" + vipTempEntity.received)
            chargeModel.setValue("nDateTime", "" + chargeId)
            chargeModel.setValue("nSpareField2", vipTempEntity.spareField2.toString() + "")
            chargeModel.setValue("nUserID", RootApplication.getDbHelper().userId)
            chargeModel.setValue("nWarehouseID", "" + vipTempEntity.shopId)
            chargeModel.setValue("nSpareField4", "" + RootApplication.getDbHelper().chargeSpareField4)
            chargeModel.setValue("sSpareField5", "" + LQKConfiguration.getInstance().sourceType)
            chargeModel.setValue("sText", vipTempEntity.remark)
            chargeModel.setValue("sSpareField4", "1")
            chargeModel.setValue("nSpareField3", getChargeTypeCode(vipTempEntity).toString())

            chargeModel.setValue("fSpareField2", "" + bPartnerEntity.canUseGiftAmount)
            chargeModel.setValue("fSpareField5", "" + vipTempEntity.giftAmount)
            chargeModel.setValue("fSpareField4", "" + (bPartnerEntity.canUseGiftAmount + vipTempEntity.giftAmount))
            chargeModel.saveCharge()
            // The model is closed right after saving.
            chargeModel.close()

            //短信


            if (NetworkUtil.isNetworkAvailable(mContext)) {
                val info = SmsInfo()
                // extra carries only the received amount, while content carries the new balance,
                // e.g. 50 + 100 + 20 = 170.
                info.extra = "" + vipTempEntity.received
                info.name = vipTempEntity.partnerMobile
                info.code = (if (vipTempEntity.giftAmount > 0) "" + vipTempEntity.giftAmount else "0")
                info.remark = (if (vipTempEntity.giftAmount > 0) "1" else "2")
                info.content = "" + (bPartnerEntity.balance + vipTempEntity.received + vipTempEntity.giftAmount)

                // Because && binds tighter than ||, the SMS goes out when both store flags are on
                // or the record's own SMS flag is set, and in either case network must be
                // available.
                if ((MemberRankDiscountManager.getInstance().getBoolean("isOpenSMSNotice")
                        && MemberRankDiscountManager.getInstance().getBoolean("isMemberChargeNoticed")
                        || vipTempEntity.isSmsEnabled)
                        && NetworkUtil.isNetworkAvailable(mContext)) {

                    val task = PosMemberAddModel.SendSmsTask(mContext, info)
                    task.forceLoad()
                }

            }
            val receiptPrintSettingsManager = ReceiptPrintSettingsManager.getInstance(mContext)
            // The old balance is formatted and parsed back, falling to zero if unparseable; the
            // name here is printed without the first-character replacement used in createMember.
            val contentBuilder = receiptPrintSettingsManager.buildChargePrintContent(
                    Date(System.currentTimeMillis()),
                    vipTempEntity.partnerName, StringUtil.maskPhone(vipTempEntity.partnerMobile,"****"),
                    StringUtil.maskPhone(vipTempEntity.partnerNumber,"****"),
                    StringUtil.instance.parseDoubleOrZero(ToastUtil.formatAmount(bPartnerEntity.balance, true, false)),
                    vipTempEntity.received, vipTempEntity.giftAmount, null,
                    vipTempEntity.payName)
            receiptPrintSettingsManager.printContent(contentBuilder)
            return OperationResult(true, 0, "")
        } else if (mMap.containsKey("result") && "FALSE" == mMap["result"].toString()) {
            return OperationResult(false, 0, mMap["message"].toString())
        } else {
            return OperationResult(false, 0, mContext.getString(R.string.save_settings_failed))
        }
    }
}
