/*
 * Holds the price rule for attribute surcharges. Only RULE_PERCENT makes isPercentage true, so
 * RULE_NONE, RULE_AMOUNT and any other value all mean a fixed amount.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;

/**
 * 商品属性（口味、做法）的加价规则设置
 */
public class AttributePriceRuleSetting implements Serializable {
    /** 未设置，按加价金额计算 */
    public static final int RULE_NONE = -1;
    /** 属性值为加价金额 */
    public static final int RULE_AMOUNT = 0;
    /** 属性值为商品售价的百分比 */
    public static final int RULE_PERCENT = 1;

    private final int priceRule;

    public AttributePriceRuleSetting(int priceRule) {
        // The value is stored unchecked against the three constants.
        this.priceRule = priceRule;
    }

    public boolean isPercentage() {
        return priceRule == RULE_PERCENT;
    }
}
