/*
 * Reads one shop's price rule type for product attributes from the T_ATTRIBUTE_RULE table. A
 * filter carries the shop id, which defaults to the current shop. query(filter) runs the SQL and
 * wraps the result, and execute, withFilter and the no-argument query all lead to it. The
 * no-argument query uses the filter set by setFilter, or else the default filter created with the
 * DAO.
 */
package com.ixsalia.db.product;

import android.database.Cursor;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.entity.AttributePriceRuleSetting;

/**
 * 商品属性加价规则（T_ATTRIBUTE_RULE）的查询
 */
public class AttributeRuleDao {

    /**
     * 查询条件：默认为当前店铺
     */
    public static class AttributeRuleFilter {
        /**
         * The default shop id is read when the filter is created. A filter made before the current
         * shop changes keeps the old id.
         */
        private String shopId = DbCommonMethod.instance.getShopId();

        public String getShopId() {
            return shopId;
        }

        public AttributeRuleFilter setShopId(String shopId) {
            this.shopId = shopId;
            return this;
        }
    }

    /**
     * 查询结果
     */
    public static class AttributeRules {
        private final AttributePriceRuleSetting priceRuleSetting;

        AttributeRules(AttributePriceRuleSetting priceRuleSetting) {
            this.priceRuleSetting = priceRuleSetting;
        }

        public AttributePriceRuleSetting getPriceRuleSetting() {
            return priceRuleSetting;
        }

        /**
         * 同 {@link #getPriceRuleSetting()}
         */
        public AttributePriceRuleSetting getSetting() {
            return priceRuleSetting;
        }

        /**
         * 同 {@link #getPriceRuleSetting()}
         */
        public AttributePriceRuleSetting getResult() {
            return priceRuleSetting;
        }
    }

    private AttributeRuleFilter filter = new AttributeRuleFilter();

    /**
     * 设定查询条件，之后用 {@link #query()} 查询
     */
    public AttributeRuleDao setFilter(AttributeRuleFilter filter) {
        this.filter = filter;
        return this;
    }

    /**
     * 按 {@link #setFilter(AttributeRuleFilter)} 设定的条件查询店铺的加价规则
     */
    public AttributePriceRuleSetting query() {
        return query(filter).getPriceRuleSetting();
    }

    /**
     * 同 {@link #query(AttributeRuleFilter)}
     */
    public AttributeRules execute(AttributeRuleFilter filter) {
        return query(filter);
    }

    /**
     * 同 {@link #query(AttributeRuleFilter)}
     */
    public AttributeRules withFilter(AttributeRuleFilter filter) {
        return query(filter);
    }

    /**
     * 店铺启用的加价规则；没有设置时为 {@link AttributePriceRuleSetting#RULE_NONE}
     */
    public AttributeRules query(AttributeRuleFilter filter) {
        // Rows flagged 'N' are skipped, and a null flag counts as active. The rows are ordered by
        // operation time, newest first, and only one is kept, so when several rules are active the
        // latest one wins.
        Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "select nRuleType from T_ATTRIBUTE_RULE where nShopID=? and (sIsActive is null or sIsActive<>'N') "
                        + "order by nOperationTime desc limit 1", new String[]{filter.getShopId()});
        try {
            // With no matching row the result is RULE_NONE rather than an error.
            int rule = cursor.moveToFirst() ? cursor.getInt(0) : AttributePriceRuleSetting.RULE_NONE;
            return new AttributeRules(new AttributePriceRuleSetting(rule));
        } finally {
            // Closing in finally frees the cursor even when reading the row or building the
            // setting throws.
            cursor.close();
        }
    }
}
