/*
 * Pairs an order header with a group id and its product list. items is the same list object as
 * products, so a change made through either is seen through both.
 */
package com.ixsalia.order.entity;

import java.util.ArrayList;

/**
 * 挂单中一次下单的商品（加菜时每次一组），厨房单和标签按组打印
 */
public class OrderGroup {
    /** 订单抬头：订单号、桌号、操作员等 */
    public final EditingOrder order;
    /** 这一组的编号（下单时间） */
    public final long groupId;
    public final ArrayList<OrderProduct> products = new ArrayList<>();
    /** 同 {@link #products} */
    public final ArrayList<OrderProduct> items = products;

    public OrderGroup(EditingOrder order, long groupId) {
        this.order = order;
        this.groupId = groupId;
    }
}
