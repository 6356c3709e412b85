/*
 * Turns a retail order into detail-table rows, reads an order back from grouped query rows, and
 * records the cancelling employee on an order. toItemList numbers the products and copies the
 * headers onto every row. loadOrder treats the first row group as the order itself and each later
 * group as a related order.
 */
package com.ixsalia.pos.model;

import android.content.Context;

import com.ixsalia.db.chaininventory.OrderDetailTable;
import com.ixsalia.retail.RetailOrderEntity;
import com.ixsalia.order.entity.OrderEntity;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 零售端 订单 管理
 */
public class PosOrderModel extends BaseOrderModel {
    public PosOrderModel(Context context) {
        super(context);
    }

    @Override
    <T extends OrderEntity> ArrayList<OrderDetailTable.OrderDetailRow> toItemList(T r) {
        ArrayList<OrderDetailTable.OrderDetailRow> list = new ArrayList<>();
        // Item numbers start at 1. For product types [1, 3, 2] the ids come out 1, 1, 2, and a
        // type 3 product at the head of the list gets 0.
        int i=1;
        for (OrderProduct product : ((RetailOrderEntity) r.getOrder()).products) {
            OrderDetailTable.OrderDetailRow row = new OrderDetailTable.OrderDetailRow();
            // Every row carries a copy of the order header, plus the retail header when the entity
            // is a retail order.
            r.header.writeTo(row);
            if (r instanceof RetailOrderEntity) {
                ((RetailOrderEntity) r).getRetailHeader().writeTo(row);
            }
            // type 3 items reuse the previous item's number
            if (product.productType != 3) {
                product.setOrderId(i++);
            } else {
                product.setOrderId(i-1);
            }
            product.writeFields(row);
            row.get(OrderDetailTable.IS_ACTIVE).setValue("Y");
            list.add(row);
        }
        return list;
    }

    @Override
    <T extends OrderEntity> void applyItemExtras(T r, OrderDetailTable.OrderDetailRow row) {

    }

    @Override
    <T extends OrderEntity> T loadOrder(String orderNo, T result, boolean header, boolean details) {
        RetailOrderEntity r = (RetailOrderEntity) result;
        if (r == null) {
            r = new RetailOrderEntity();
        }

        // An empty order number yields null rather than the empty entity created above.
        if (StringUtil.isEmpty(orderNo))
            return null;

        LinkedHashMap<Long, ArrayList<HashMap<String, Object>>> orderInfoMap = queryOrderRows(orderNo, details);
        if (orderInfoMap.size() == 0)
            return null;
        boolean first = true;
        // Entries follow the map's insertion order. The first group supplies the header, taken
        // from its first row, and the products. Each later group becomes one related order.
        for (Map.Entry<Long, ArrayList<HashMap<String, Object>>> entry : orderInfoMap.entrySet()) {
            if (first) {
                HashMap<String, Object> detailData = entry.getValue().get(0);
                fillHeader(orderNo, r.header, entry, detailData);
                r.products.addAll(readProducts(header, entry));
                first = false;
            } else {
                r.relatedOrders.add(readRelatedOrder(header, entry));
            }
        }

        if (orderInfoMap != null) {
            orderInfoMap.clear();
        }
        return (T) r;
    }

    /**
     * 取消订单
     *
     * @param sOrderNo 订单编号
     * @param nEmployeeID 员工编号
     * @return 更新是否成功
     */
    public boolean cancelOrder(String sOrderNo, String nEmployeeID) {
        // The employee id is written to two columns. The filter limits the update to active rows
        // of the current shop with this order number, and the return value is whatever update()
        // reports.
        putValue("nPhysicalInventoryID", nEmployeeID);
        putValue("sSpareField5", nEmployeeID);
        setWhere(" nShopID=?  and sIsActive='Y' and sOrderNo=?", new String[]{//
                getShopId(),//
                sOrderNo});
        return update();
    }

}
