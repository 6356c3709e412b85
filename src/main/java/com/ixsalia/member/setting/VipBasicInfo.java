/*
 * Holds one editable copy of the basic member settings as plain fields. clone gives an independent
 * copy, because the only reference field is an immutable String. equals and hashCode cover all six
 * fields, so two copies compare equal only when every setting matches.
 */
package com.ixsalia.member.setting;

import java.util.Objects;

/**
 * 会员基本设置：会员卡名称、优惠方式（折扣或会员价）、会员折扣、赊账及额度（-1 不限）、只能刷卡选会员
 */
public class VipBasicInfo implements Cloneable {
    private String cardName;
    private boolean discountMode;
    private double discount;
    private boolean vipOnCredit;
    private boolean onlyReadCard;
    private double creditLimit;

    public VipBasicInfo(String cardName, boolean discountMode, double discount, boolean vipOnCredit, boolean onlyReadCard, double creditLimit) {
        this.cardName = cardName;
        this.discountMode = discountMode;
        this.discount = discount;
        this.vipOnCredit = vipOnCredit;
        this.onlyReadCard = onlyReadCard;
        this.creditLimit = creditLimit;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public boolean isDiscountMode() {
        return discountMode;
    }

    public void setDiscountMode(boolean discountMode) {
        this.discountMode = discountMode;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public boolean isVipOnCredit() {
        return vipOnCredit;
    }

    public void setVipOnCredit(boolean vipOnCredit) {
        this.vipOnCredit = vipOnCredit;
    }

    public boolean isOnlyReadCard() {
        return onlyReadCard;
    }

    public void setOnlyReadCard(boolean onlyReadCard) {
        this.onlyReadCard = onlyReadCard;
    }

    public double getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(double creditLimit) {
        this.creditLimit = creditLimit;
    }

    @Override
    public VipBasicInfo clone() throws CloneNotSupportedException {
        // Makes a field-by-field copy through Object.clone. The declared
        // CloneNotSupportedException cannot occur, because the class implements Cloneable.
        return (VipBasicInfo) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null, so equals(null) is false.
        if (!(o instanceof VipBasicInfo)) {
            return false;
        }
        VipBasicInfo other = (VipBasicInfo) o;
        // Doubles are compared with ==, so a discount of 0.9 and one of 0.90000001 count as
        // different settings.
        return Objects.equals(cardName, other.cardName) && discountMode == other.discountMode && discount == other.discount
                && vipOnCredit == other.vipOnCredit && onlyReadCard == other.onlyReadCard && creditLimit == other.creditLimit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cardName, discountMode, discount, vipOnCredit, onlyReadCard, creditLimit);
    }
}
