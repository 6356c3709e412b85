/*
 * Classifies payments by two numbers: the pay type id listed above and the channel code stored in
 * nSpareField1. An online refund needs both an online pay type and a scan-pay channel.
 * isOnlinePayTypeId and isOnlinePayChannel just delegate to isOnlinePayType and isScanPay.
 * getPayTypeName names exactly the channel codes that isScanPay accepts.
 */
package com.ixsalia.db.util;

/**
 * 支付方式的分类。支付方式 ID：10006 会员余额，10007 支付宝，10009 微信，10022 扫码枪，
 * 10023 云闪付，10029 其它聚合支付，10031 数字人民币。
 */
public final class PayTypeSpecific {
    private PayTypeSpecific() {
    }

    /**
     * 是否为在线支付
     */
    public static boolean isOnlinePayType(int payTypeId) {
        // Member balance 10006 is not online, so it returns false, as does any id not listed here.
        return payTypeId == 10007 || payTypeId == 10009 || payTypeId == 10022 || payTypeId == 10023
                || payTypeId == 10029 || payTypeId == 10031;
    }

    /**
     * 在线支付的子类型（nSpareField1）是否为扫码支付：支付宝 0、1、4，微信 5、6、8，扫码枪 9，
     * 云闪付 10、11，聚合支付 14、15、16，数字人民币 18、19
     */
    public static boolean isScanPay(long payChannel) {
        // The cast keeps only the low 32 bits, so 4294967301 is read as 5 and counts as a scan-pay
        // channel.
        switch ((int) payChannel) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
                return true;
            default:
                return false;
        }
    }

    /**
     * 同 {@link #isOnlinePayType(int)}
     */
    public static boolean isOnlinePayTypeId(int payTypeId) {
        return isOnlinePayType(payTypeId);
    }

    /**
     * 同 {@link #isScanPay(long)}
     */
    public static boolean isOnlinePayChannel(long payChannel) {
        return isScanPay(payChannel);
    }

    /**
     * 可以原路在线退款：在线支付方式，且支付通道为扫码支付
     */
    public static boolean supportsOnlineRefund(int payTypeId, long payChannel) {
        // Alipay 10007 with channel 4 gives true; the same channel with member balance 10006 gives
        // false.
        return isOnlinePayType(payTypeId) && isScanPay(payChannel);
    }

    /**
     * 支付宝（10007）
     */
    public static boolean isAlipay(int payTypeId) {
        return payTypeId == 10007;
    }

    /**
     * 特殊支付（体验扫码收款）的支付方式：扫码枪（10022）
     */
    public static boolean isSpecialPayTypeId(int payTypeId) {
        return payTypeId == 10022;
    }

    /**
     * 特殊支付（体验扫码收款）的支付通道：9
     */
    public static boolean isSpecialSpareField(long payChannel) {
        // Compared as a long, so unlike isScanPay the value is not truncated.
        return payChannel == 9;
    }

    /**
     * 在线支付通道的名称
     */
    public static String getPayTypeName(int payChannel) {
        switch (payChannel) {
            case 0:
            case 1:
            case 4:
                return "支付宝";
            case 5:
            case 6:
            case 8:
                return "微信";
            case 9:
                return "扫码枪";
            case 10:
            case 11:
                return "云闪付";
            case 14:
            case 15:
            case 16:
                return "聚合支付";
            case 18:
            case 19:
                return "数字人民币";
            default:
                // Every code that isScanPay rejects, such as 2 or 12, is named "其他".
                return "其他";
        }
    }
}
