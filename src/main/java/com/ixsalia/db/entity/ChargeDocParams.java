/*
 * Carries the query settings for member charge records as one immutable value: a time range,
 * condition strings, a keyword, and grouping, having and ordering clauses. Each field is set once
 * in the constructor and returned as given by its getter. Nothing is checked or defaulted, so
 * nulls pass straight through.
 */
package com.ixsalia.db.entity;

/**
 * 会员交易流水的查询条件
 */
public class ChargeDocParams {
    /** 起止时间（毫秒），[开始, 结束]，为 null 时不限时间 */
    private final String[] timeRange;
    private final String activeCondition;
    private final String[] pausedCondition;
    private final String groupBy;
    private final String having;
    private final String orderBy;
    private final String extendsCondition;
    /** 连锁店铺条件 */
    private final String allianceCondition;
    /** 支付方式条件 */
    private final String payModeCondition;
    /** 交易类型条件 */
    private final String chargeTypeCondition;
    /** 会员卡号、姓名或手机号的关键字 */
    private final String keyword;
    /** 操作员条件 */
    private final String userCondition;

    /**
     * The twelve arguments go by position, and many neighbouring ones are Strings, so swapping two
     * still compiles; callers must keep the order.
     */
    public ChargeDocParams(String[] timeRange, String activeCondition, String[] pausedCondition, String groupBy,
                           String having, String orderBy, String extendsCondition, String allianceCondition,
                           String payModeCondition, String chargeTypeCondition, String keyword, String userCondition) {
        // Both arrays are stored as passed, not copied, so later changes by the caller show
        // through the getters.
        this.timeRange = timeRange;
        this.activeCondition = activeCondition;
        this.pausedCondition = pausedCondition;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.extendsCondition = extendsCondition;
        this.allianceCondition = allianceCondition;
        this.payModeCondition = payModeCondition;
        this.chargeTypeCondition = chargeTypeCondition;
        this.keyword = keyword;
        this.userCondition = userCondition;
    }

    /**
     * Returns the stored array itself; changing its elements changes this object's time range.
     */
    public String[] getTimeRange() {
        return timeRange;
    }

    public String getActiveCondition() {
        return activeCondition;
    }

    /**
     * Returns the stored array itself, like getTimeRange.
     */
    public String[] getPausedCondition() {
        return pausedCondition;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getHaving() {
        return having;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getExtendsCondition() {
        return extendsCondition;
    }

    public String getAllianceCondition() {
        return allianceCondition;
    }

    public String getPayModeCondition() {
        return payModeCondition;
    }

    public String getChargeTypeCondition() {
        return chargeTypeCondition;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getUserCondition() {
        return userCondition;
    }
}
