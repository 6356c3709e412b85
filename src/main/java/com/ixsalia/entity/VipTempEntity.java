/*
 * Plain mutable holder for one pending member top-up: order and payment record keys, member data
 * for either an existing or a new member, amounts, pay method, a gift product and SMS flags. All
 * fields are public and unchecked, so callers set and read them directly. toString prints only the
 * order number, keys, phone and the three main amounts.
 */
package com.ixsalia.entity;

import com.ixsalia.db.entity.ProductEntity;

/**
 * 会员在线充值时暂存的充值信息，支付完成后据此生成充值流水（已有会员）或新建会员并充值
 */
public class VipTempEntity {
    /** 充值流水的主键，也是充值时间 */
    public long id;
    public String orderNo;
    /** 在线支付记录的主键 */
    public long recordId;
    /** 充值成功后实时同步的充值流水主键 */
    public long syncId;
    public long shopId;
    public long createTime;

    /** 已有会员时为 true，否则充值时新建会员 */
    public boolean isExistingMember;
    public String vipCardNo;
    public long memberId;
    public String cardNumber;
    public String name;
    public String phone;
    public String birthday;
    public String levelNumber;
    public String levelName;
    public boolean passwordOpen;
    public String remark;

    /** 会员的主键、卡号、手机号、姓名（在线会员模式） */
    public long partnerId;
    public String partnerNumber;
    public String partnerMobile;
    public String partnerName;

    /** 充值金额 */
    public double chargeAmount;
    /** 赠送金额 */
    public double chargeGrantAmount;
    /** 实收金额 */
    public double received;
    public double giftAmount;
    public double totalGiftAmount;
    /** 可用的赠送余额，没有时为 null */
    public Double canUseGiftAmount;
    public String paidAmount;
    public int payType;
    public String payName;
    public long spareField2;
    public String chargeText;

    /** 充值赠送的商品 */
    public long promotionId;
    public long giftProductId;
    public ProductEntity giftProduct;
    public double giftProductQuantity;

    public boolean sendSms;
    public boolean isSmsEnabled;

    public String getOrderNo() {
        return orderNo;
    }

    @Override
    public String toString() {
        // Only seven fields appear in the output, so fields such as the card numbers, name and pay
        // type do not show in logs that print this object.
        return "VipTempEntity{orderNo='" + orderNo + '\''
                + ", id=" + id
                + ", memberId=" + memberId
                + ", phone='" + phone + '\''
                + ", chargeAmount=" + chargeAmount
                + ", chargeGrantAmount=" + chargeGrantAmount
                + ", received=" + received
                + '}';
    }
}
