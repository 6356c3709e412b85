/*
 * Adds the amounts of one member transaction document to the member fields inherited from
 * VipEntity. The constructors fill those inherited fields. setVipInfo later overwrites identity,
 * balance and points with cloud values and leaves the transaction amounts untouched.
 */
package com.ixsalia.db.entity;

/**
 * 会员交易单据（t_bpartner_chargedoc）中记录的会员信息
 */
public class BpartnerDocEntity extends VipEntity {
    /** 交易前余额 */
    public double oldAmount;
    /** 交易金额 */
    public double chargeAmount;
    /** 实收金额 */
    public double pay;
    /** 会员是否有效 */
    public boolean isActive = true;
    /** 支付方式（nSpareField2） */
    public long chageType;
    /** 收取金额（fReceived） */
    public double received;

    /**
     * newAmount and belongShopID are inherited fields; this constructor leaves chargeAmount and
     * pay at 0.
     */
    public BpartnerDocEntity(long ID, String card, String name, String phone, double balance, int point,
                             double oldAmount, double newAmount, int belongShopID) {
        super(ID, card, name, phone, balance, point);
        this.oldAmount = oldAmount;
        this.newAmount = newAmount;
        this.belongShopID = belongShopID;
    }

    public BpartnerDocEntity(long ID, String card, String name, String phone, double balance, int point,
                             double oldAmount, double newAmount, int belongShopID, double chargeAmount, double pay) {
        // Delegates to the nine-argument constructor, then adds the charge and paid amounts.
        this(ID, card, name, phone, balance, point, oldAmount, newAmount, belongShopID);
        this.chargeAmount = chargeAmount;
        this.pay = pay;
    }

    /**
     * 用云端的会员资料替换卡号、手机号、名称、余额和积分
     */
    public void setVipInfo(String card, String phone, String name, double balance, int point) {
        this.card = card;
        this.phone = phone;
        this.name = name;
        this.balance = balance;
        this.point = point;
    }

    /**
     * Card, name and phone are not set here. The balance is taken as newAmount, the balance after
     * the transaction.
     */
    public BpartnerDocEntity(long ID, double oldAmount, double newAmount, int belongShopID) {
        this.ID = ID;
        this.oldAmount = oldAmount;
        this.newAmount = newAmount;
        this.balance = newAmount;
        this.belongShopID = belongShopID;
    }
}
