/*
 * The contract the cashier side uses to push the cart's products, total, total caption and change
 * amount to the customer display, and to clear it through release.
 */
package com.ixsalia.print.retailDualscreen.controller;

import com.ixsalia.entity.PosActivityProductEntity;

import java.util.List;

/**
 * 收银购物车推到顾客副屏上的内容：商品列表、合计、找零。
 */
public interface DualScreenController {
    void setProductList(List<PosActivityProductEntity> products);

    void setTotalAmount(double amount);

    /**
     * 合计说明，如 "合计3件"。
     */
    void setTotalInfo(String info);

    void setChangeAmount(double change);

    /**
     * 购物车不再推送：清空副屏上的购物车。
     */
    void release();
}
