/*
 * Plain holder for two filter arrays with no defaults. Both getters return null until they are
 * set, and the arrays are stored and returned without copying.
 */
package com.ixsalia.entity;

/**
 * 在线支付记录的查询条件：记录状态（同报表筛选的 typeIds）和时间范围 [开始, 结束]
 */
public class OrderQueryCondition {
    private Integer[] types;
    private String[] timeRange;

    public Integer[] getTypes() {
        return types;
    }

    public void setTypes(Integer[] types) {
        this.types = types;
    }

    public String[] getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(String[] timeRange) {
        this.timeRange = timeRange;
    }
}
