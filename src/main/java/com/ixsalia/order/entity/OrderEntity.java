/*
 * Base order type holding one product-line list whose reference never changes.
 */
package com.ixsalia.order.entity;

import java.util.ArrayList;

/**
 * 一张订单的商品明细
 */
public class OrderEntity {
    public final ArrayList<OrderProduct> details = new ArrayList<>();
}
