/*
 * Holds everything printing needs for one order placement: the order header, the item group placed
 * this time, and extra name-value lines. The constructor keeps the references exactly as given, so
 * the extras map's iteration order is the order in which they print.
 */
package com.ixsalia.pos.hold;

import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.order.entity.OrderGroup;

import java.util.Map;

/**
 * 打印一次下单（挂单加菜）所需的内容：订单抬头、这次下单的商品组和附加打印信息。
 */
public class PrintOrderContext {
    private final EditingOrder order;
    private final OrderGroup orderGroup;
    private final Map<String, String> extras;

    public PrintOrderContext(EditingOrder order, OrderGroup orderGroup, Map<String, String> extras) {
        this.order = order;
        this.orderGroup = orderGroup;
        this.extras = extras;
    }

    public EditingOrder getOrder() {
        return order;
    }

    public OrderGroup getOrderGroup() {
        return orderGroup;
    }

    /**
     * 附加打印信息，按顺序打印为 "名称：值"。
     */
    public Map<String, String> getExtras() {
        return extras;
    }
}
