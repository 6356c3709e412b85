/*
 * RefundOrderEntity implements this and parses its stored time text in getTimeRange.
 */
package com.ixsalia.entity;

/**
 * 对一张在线支付订单发起退款：订单号和订单时间（用来查找暂存的退款信息）
 */
public interface RefundRequest {
    String getOrderNo();

    /**
     * 订单时间（毫秒）
     */
    long getTimeRange();
}
