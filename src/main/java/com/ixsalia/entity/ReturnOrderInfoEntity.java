/*
 * Immutable, serializable record of a sale's return progress. STATUS_NONE marks a sale that has no
 * return record.
 */
package com.ixsalia.entity;

import java.io.Serializable;

/**
 * 一张销售单的退货（退款）进度：状态、退货单号和时间
 */
public class ReturnOrderInfoEntity implements Serializable {
    /** 没有退货记录 */
    public static final int STATUS_NONE = -100;

    private final int status;
    private final String orderNo;
    private final long orderTime;

    /**
     * @param status    退款状态：4 已完成，-8 失败，-100 没有记录
     * @param orderNo   退货单号
     * @param orderTime 退货时间
     */
    public ReturnOrderInfoEntity(int status, String orderNo, long orderTime) {
        this.status = status;
        // A null return number becomes empty text, so getOrderNo never returns null and callers
        // can use it without a null check.
        this.orderNo = orderNo == null ? "" : orderNo;
        this.orderTime = orderTime;
    }

    public int getStatus() {
        return status;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public long getOrderTime() {
        return orderTime;
    }
}
