package com.ixsalia.entity;

/**
 * 会员在线充值时暂存的充值信息，支付完成后据此生成充值流水
 */
public class VipTempEntity {
    private final String orderNo;
    private final long memberId;
    private final String phone;
    /** 充值金额 */
    private final double chargeAmount;
    /** 赠送金额 */
    private final double giftAmount;
    /** 实收金额 */
    private final double received;

    public VipTempEntity(String orderNo, long memberId, String phone, double chargeAmount, double giftAmount, double received) {
        this.orderNo = orderNo;
        this.memberId = memberId;
        this.phone = phone;
        this.chargeAmount = chargeAmount;
        this.giftAmount = giftAmount;
        this.received = received;
    }

    public String getOrderNo() {
        return orderNo;
    }

    @Override
    public String toString() {
        return "VipTempEntity{orderNo='" + orderNo + '\''
                + ", memberId=" + memberId
                + ", phone='" + phone + '\''
                + ", chargeAmount=" + chargeAmount
                + ", giftAmount=" + giftAmount
                + ", received=" + received
                + '}';
    }
}
