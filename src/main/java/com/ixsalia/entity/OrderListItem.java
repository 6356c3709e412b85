/*
 * Immutable row of the order list, holding public final fields set once by the constructor. The
 * shop id is kept as text and the amount as a double.
 */
package com.ixsalia.entity;

/**
 * 订单列表中的一笔订单
 */
public class OrderListItem {
    public final String orderNo;
    /** 订单所属店铺的 id */
    public final String entityId;
    /** 桌号，没有时为 null */
    public final String tableNumber;
    /** 订单金额 */
    public final double orderAmount;
    /** 收银员的用户 id */
    public final long serialNumber;

    public OrderListItem(String orderNo, String entityId, String tableNumber, double orderAmount, long serialNumber) {
        this.orderNo = orderNo;
        this.entityId = entityId;
        this.tableNumber = tableNumber;
        this.orderAmount = orderAmount;
        this.serialNumber = serialNumber;
    }
}
