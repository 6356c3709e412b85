/*
 * Mutable member record with public fields. It is filled field by field after the no-argument
 * constructor, or partly by the six-argument one, which sets id, card, name, phone, balance and
 * points. The password entity is Serializable too, so the whole record can be serialized.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;

/**
 * 会员（t_bpartner）
 */
public class VipEntity implements Serializable {
    public long ID;
    /** 会员卡号 */
    public String card;
    public String name;
    public String phone;
    /** 余额 */
    public double balance;
    /** 积分 */
    public long point;
    /** 会员折扣（百分比） */
    public double discount = 100;
    /** 会员等级（T_BPARTNER_RANK._id，存于 T_BPARTNER.nRankID） */
    public long levelNumber;
    /** 会员等级名称 */
    public String levelName;
    /** 会员所属店铺 */
    public long belongShopID;
    /** 开卡充值金额 */
    public double chargeAmount;
    /** 充值赠送金额 */
    public double chargeGrantAmount;
    /** 可用的赠送金额 */
    public double canUseGiftAmount;
    /** 本单使用的赠送金额 */
    public double nowUseGiftAmount;
    /** 首次消费赠送的金额 */
    public double firstSpendingCredits;
    /** 消费次数 */
    public double consumeTimes;
    /** 累计消费金额 */
    public double totalConsume;
    /** 单据记录的交易后余额 */
    public double newAmount;
    /** 单据记录的积分变动 */
    public double changePoint;
    public String remark;
    public String createTime;
    public String birthday;
    /** 会员支付密码 */
    public VipPasswordEntity vipPasswordEntity;

    public VipEntity() {
    }

    /**
     * Fields this constructor does not take keep their defaults: 0, null, and a discount of 100.
     */
    public VipEntity(long ID, String card, String name, String phone, double balance, long point) {
        this.ID = ID;
        this.card = card;
        this.name = name;
        this.phone = phone;
        this.balance = balance;
        this.point = point;
    }

    /**
     * The only setter; every other field is assigned directly.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    @Override
    public String toString() {
        // Lists only part of the record. Level number, recharge amounts, remark, dates and the
        // password entity are left out.
        return "VipEntity{ID=" + ID
                + ", card='" + card + '\''
                + ", name='" + name + '\''
                + ", phone='" + phone + '\''
                + ", balance=" + balance
                + ", point=" + point
                + ", discount=" + discount
                + ", levelName='" + levelName + '\''
                + ", belongShopID=" + belongShopID
                + ", canUseGiftAmount=" + canUseGiftAmount
                + ", nowUseGiftAmount=" + nowUseGiftAmount
                + ", consumeTimes=" + consumeTimes
                + '}';
    }
}
