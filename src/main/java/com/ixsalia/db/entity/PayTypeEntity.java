/*
 * Holds one payment method as an item that can be picked in a dialog or shown in a text view.
 * Built-in methods have ID 0 and are told apart by accountID; custom methods have their own ID and
 * accountID 10013. getIdOfItem picks which of the two numbers identifies the item, and both text
 * getters return the same name.
 */
package com.ixsalia.db.entity;

import com.ixsalia.db.inface.ISelectItemEntity;

import java.io.Serializable;

/**
 * 一种支付方式
 */
public class PayTypeEntity implements Serializable, ISelectItemEntity {
    /** 自定义支付方式的 ID（T_STRING._id），内置支付方式为 0 */
    public long ID;
    /** 支付方式：10001 现金，10006 会员余额，10007 支付宝，10009 微信，10013 自定义… */
    public int accountID;
    /** 支付通道（nSpareField1），在线支付区分扫码、付款码等 */
    public long specificPayTypeID;
    public String name;
    public boolean enabled = true;

    /** 自定义支付方式 */
    public boolean isCustomPayType() {
        return ID != 0;
    }

    public PayTypeEntity(long ID, int accountID, long specificPayTypeID, String name) {
        this.ID = ID;
        this.accountID = accountID;
        this.specificPayTypeID = specificPayTypeID;
        this.name = name;
    }

    /** 自定义支付方式为它的 ID，内置的为支付方式 ID（同默认支付方式的保存值） */
    @Override
    public long getIdOfItem() {
        // For accountID 10013 the item id is ID, e.g. ID 57 gives 57. For any other accountID the
        // code itself is returned, e.g. 10007 gives 10007, and ID is not used.
        return accountID == 10013 ? ID : accountID;
    }

    @Override
    public CharSequence getTextOfDialogItem() {
        return name;
    }

    @Override
    public CharSequence getTextOfTextView() {
        return name;
    }

    @Override
    public String toString() {
        return "PayTypeEntity{ID=" + ID + ", accountID=" + accountID + ", specificPayTypeID=" + specificPayTypeID
                + ", name='" + name + "'}";
    }
}
