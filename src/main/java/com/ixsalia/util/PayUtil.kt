/*
 * Builds and checks payment request data. Request parameters combine the order fields with the
 * shop id, pay info and optional request id, all read from RootApplication's preference manager.
 * The shop name comes from ShopDataStore. Separate mappings turn a scanned payment code into a
 * type, a status into a type and a pay code into an error message. checkPayAvailable combines
 * enabled-type flags with stored auth statuses.
 */
package com.ixsalia.util

import android.text.TextUtils
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.chaininventory.ShopDataStore
import com.ixsalia.infrastructure.R
import com.ixsalia.util.common.StringUtil

/**
 * 支付工具
 *
 */
object PayUtil {

    /** Java 调用 PayUtil.instance.xxx() 时使用 */
    @JvmField
    val instance: PayUtil = this
    /**
     * create requestid
     *
     * @return request id
     */
    fun createRequestId(): String {
        // Joins shop id, user id and the current millisecond with underscores: shop 12 and user 7
        // give "12_7_<millis>". Two calls in the same millisecond produce equal ids.
        return RootApplication.getIxsaliaPreferenceManager().shopId + "_" + RootApplication.getIxsaliaPreferenceManager().userId + "_" + System.currentTimeMillis()
    }

    fun getShopName(): String {
        ShopDataStore(RootApplication.getInstance()).run {
            val shopInfo = getShopInfo().also {
                // The store is closed as soon as the info is fetched, and only the returned object
                // is read afterwards.
                close()
            }
            var shopName: String? = if (TextUtils.isEmpty(shopInfo.shopName)) "" else shopInfo.shopName
            // A null or empty shop name falls back to the nus_noti_title string resource.
            if (null == shopName || "" == shopName) {
                shopName = RootApplication.getAppResources().getString(R.string.nus_noti_title)
            }
            return shopName!!
        }
    }

    /**
     * Status 9 maps to 2 here, because the default passed in is 0.
     */
    fun toPayType(status: Int): Int {
        return mapPayMode(status, 0)
    }

    /**
     * 构造支付参数
     *
     * @param orderNo      订单号
     * @param totalAmount 总价
     * @param tradeType   交易类型，为 1 时按当前支付模式取支付信息
     * @param payType      使用某个支付方式  （接口中的 pay_info属性）
     */
    fun buildPayParams(orderNo: String, totalAmount: String, tradeType: Int, payType: Int): HashMap<String, String> {
        return buildPayParams(orderNo, totalAmount, tradeType, payType, false, false)
    }

    /**
     * 构造支付参数
     *
     * @param orderNo                 订单号
     * @param totalAmount             总价
     * @param tradeType               交易类型，为 1 时按当前支付模式取支付信息
     * @param payType                 使用某个支付方式  （接口中的 pay_info属性）
     * @param needPrefixDescription   是否以店铺名称作为 subject
     * @param needCreateRequestId     是否需要创建请求ID
     */
    fun buildPayParams(orderNo: String, totalAmount: String, tradeType: Int, payType: Int, needPrefixDescription: Boolean, needCreateRequestId: Boolean): HashMap<String, String> {
        return buildPayParams(orderNo, totalAmount, tradeType, payType, "", needPrefixDescription, needCreateRequestId)
    }

    /**
     * 构造支付参数
     *
     * @param orderNo                 订单号
     * @param totalAmount             总价
     * @param tradeType               交易类型，为 1 时按当前支付模式取支付信息
     * @param payType                 使用某个支付方式  （接口中的 pay_info属性）
     * @param sAuthCode               付款码，非空时作为 auth_code 传入
     * @param needPrefixDescription   是否以店铺名称作为 subject
     * @param needCreateRequestId     是否需要创建请求ID
     */
    fun buildPayParams(orderNo: String, totalAmount: String, tradeType: Int, payType: Int, sAuthCode: String, needPrefixDescription: Boolean, needCreateRequestId: Boolean): HashMap<String, String> {
        // out_trade_no, total_amount, pay_info and shop_id are put on every call. subject,
        // auth_code and request_id are added only when requested or present.
        val params = HashMap<String, String>().apply {
            put("out_trade_no", orderNo)
            if (needPrefixDescription) {
                put("subject", getShopName())
            }
            if (!StringUtil.isBlankOrNull(sAuthCode)) {
                put("auth_code", sAuthCode)
            }
            put("total_amount", totalAmount)
            if (needCreateRequestId) {
                put("request_id", createRequestId())
            }
            // Trade type 1 looks up pay info under the stored pay mode, and every other trade type
            // uses mode 0.
            if (tradeType == 1) {
                val payInfo = RootApplication.getIxsaliaPreferenceManager().getPayInfo(payType, RootApplication.getIxsaliaPreferenceManager().payMode.toLong())
                put("pay_info", payInfo)
            } else {
                val payInfo = RootApplication.getIxsaliaPreferenceManager().getPayInfo(payType, 0L)
                put("pay_info", payInfo)
            }
            put("shop_id", RootApplication.getIxsaliaPreferenceManager().shopId)
        }

        return params
    }

    /**
     * 根据付款码前两位和长度判断支付类型
     *
     * @return 1、2、3 为对应的支付类型，无法识别时返回 -1
     */
    fun getPayTypeByAuthCode(authCode: String): Int {
        val length = authCode.length

        // Short codes are rejected before the substring call, so reading the two-character prefix
        // cannot go out of range.
        if (length < 16) {
            return -1
        }

        val payCode = StringUtil.parseIntOrZero(authCode.substring(0, 2))
        // Examples: prefix 28 with length 18 gives 1, and prefix 13 with length 18 gives 2. Prefix
        // 62 with length 19 gives 3 only when union pay is enabled. Prefix 13 with length 20 gives
        // -1.
        return if ((25 <= payCode && payCode <= 30) && (16 <= length && length <= 24)) {
            1
        } else if ((10 <= payCode && payCode <= 15) && (length == 18)) {
            2
        } else if (payCode == 62 && length == 19) {
            if (RootApplication.getIxsaliaPreferenceManager().isUnionPayEnabled()) {
                3
            } else {
                -1
            }
        } else {
            -1
        }
    }

    /**
     * 检测支付方式是否可用
     *
     * @param code 当前所支付的二级类型
     * @return first 是否可用? second 二级类型码
     */
    fun checkPayAvailable(code: Int): Pair<Boolean, Int> {
        when (code) {
            10007 -> {
                val config = LQKConfiguration.getInstance()
                val vipAuthCode = config.alipayAuthStatus
                // Available only when pay type 1 is enabled for mode 0 and the stored auth status
                // is 0 or 1.
                return (RootApplication.getIxsaliaPreferenceManager().isPayTypeEnabled(1, 0L) && !(vipAuthCode != 0 && vipAuthCode != 1)) to code
            }
            10009, 10022 -> {
                val config = LQKConfiguration.getInstance()
                val vipAuthCode = config.wechatAuthStatus
                // Both codes need pay type 2 enabled and an auth status of 5 or 8.
                return (RootApplication.getIxsaliaPreferenceManager().isPayTypeEnabled(2, 0L) && !(vipAuthCode != 8 && vipAuthCode != 5)) to code
            }
            10031 -> {
                return (RootApplication.getIxsaliaPreferenceManager().isPayTypeEnabled(4, 0L)) to code
            }
            10023 -> {
                return (RootApplication.getIxsaliaPreferenceManager().isPayTypeEnabled(3, 0L)) to code
            }
        }

        // Codes not listed are reported as unavailable, and the input code is echoed back.
        return false to code
    }

    /**
     * 将支付状态映射为支付类型，未列出的状态映射为 2；
     * 状态 9 时在 [defaultValue] 非 0 的情况下返回 [defaultValue]
     */
    fun mapPayMode(status: Int, defaultValue: Int): Int {
        return when (status) {
            1, 0 -> 1
            5, 8 -> 2
            // mapPayMode(9, 4) returns 4, while mapPayMode(9, 0) returns 2.
            9 -> if (defaultValue != 0) defaultValue else 2
            11, 10 -> 3
            19, 18 -> 4
            else -> 2
        }
    }

    fun getPayErrorMessage(payMode: Int): String {
        // Unknown codes yield an empty string, so callers can test for emptiness to see whether a
        // message exists.
        return when (payMode) {
            10007 -> {
                "支付宝支付异常，请使用其它在线支付方式"
            }
            10031 -> {
                "数字人民币支付异常，请使用其它在线支付方式"
            }
            10022 -> {
                "扫码支付异常，请使用其它在线支付方式"
            }
            10023 -> {
                "云闪付支付异常，请使用其它在线支付方式"
            }
            10009 -> {
                "微信支付异常，请使用其它在线支付方式"
            }
            else -> {
                ""
            }
        }
    }

    fun isValidPayMode(payMode: Int): Boolean {
        return payMode == 0 || payMode == 3 || payMode == 6
    }
}
