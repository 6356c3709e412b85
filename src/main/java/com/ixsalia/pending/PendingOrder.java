/*
 * Represents a held order: one header object and the inherited product list, exposed under several
 * alias fields that all point to those same two objects. groups holds the product batches added
 * over time. getPrintExtras builds the label and value lines printed on slips, skipping empty
 * values. getPrintInfo returns the same map.
 */
package com.ixsalia.pending;

import android.text.TextUtils;

import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.order.entity.OrderEntity;
import com.ixsalia.order.entity.OrderGroup;
import com.ixsalia.order.entity.OrderProduct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 一张挂单：抬头和商品
 */
public class PendingOrder extends OrderEntity {
    public final EditingOrder editingOrder = new EditingOrder();
    /** 挂单的商品，即 {@link OrderEntity#details} */
    public final ArrayList<OrderProduct> orderProducts = details;
    /** 同 {@link #editingOrder} */
    public final EditingOrder header = editingOrder;
    /** 同 {@link #editingOrder} */
    public final EditingOrder order = editingOrder;
    /** 同 {@link #orderProducts} */
    public final ArrayList<OrderProduct> products = details;
    /** 加菜时每次下单的一组商品 */
    public final ArrayList<OrderGroup> groups = new ArrayList<>();

    /**
     * 打印在单据上的附加信息，按顺序为 名称 → 值：桌号、挂单名称、下单时间、备注（有值的才列出）
     */
    public Map<String, String> getPrintExtras() {
        // LinkedHashMap keeps insertion order, which is the order the lines are printed in.
        Map<String, String> extras = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(editingOrder.tableNumbers)) {
            extras.put("桌号", editingOrder.tableNumbers);
        }
        if (!TextUtils.isEmpty(editingOrder.name)) {
            extras.put("挂单", editingOrder.name);
        }
        if (editingOrder.date != null) {
            // A fresh formatter is built for each call, and the time is shown to the minute on a
            // 24-hour clock in the device locale.
            extras.put("下单时间", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(editingOrder.date));
        }
        if (!TextUtils.isEmpty(editingOrder.remark)) {
            extras.put("备注", editingOrder.remark);
        }
        return extras;
    }

    /**
     * 同 {@link #getPrintExtras()}
     */
    public Map<String, String> getPrintInfo() {
        return getPrintExtras();
    }
}
