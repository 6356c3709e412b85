/*
 * Return-progress record that passes its status, order number and order time unchanged to
 * ReturnOrderInfoEntity.
 */
package com.ixsalia.entity;

/**
 * 从暂存的退款记录中查到的退货进度
 */
public class ReturnOrderStatus extends ReturnOrderInfoEntity {

    public ReturnOrderStatus(int status, String orderNo, long orderTime) {
        super(status, orderNo, orderTime);
    }
}
