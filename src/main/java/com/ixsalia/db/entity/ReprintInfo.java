/*
 * Immutable value set once in the constructor. Its fields are public and final, so it has no
 * getters.
 */
package com.ixsalia.db.entity;

/**
 * 订单小票的补打信息
 */
public class ReprintInfo {
    public final String orderNo;
    /** 第几次打印，1 为首次补打 */
    public final int times;
    /** 本次打印的时间 */
    public final long printTime;

    public ReprintInfo(String orderNo, int times, long printTime) {
        this.orderNo = orderNo;
        this.times = times;
        this.printTime = printTime;
    }
}
