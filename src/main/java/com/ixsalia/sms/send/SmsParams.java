package com.ixsalia.sms.send;

/**
 * 会员通知短信的内容参数
 */
public class SmsParams {
    /** 会员手机号 */
    public String mobilenum;
    /** 本次消费或充值金额 */
    public String payamount;
    /** 余额 */
    public String balanceamount;
    /** 赠送金额或积分 */
    public String giftamount;
    /** 短信类型：4 余额扣减，5 余额变动，10 次卡，15 消费 */
    public String service_type;
    /** 次卡使用明细（JSON 数组），只用于次卡短信 */
    public String times_info;
}
