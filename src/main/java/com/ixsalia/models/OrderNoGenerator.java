/*
 * Returns exactly what BillNumber.generate returns, so each call advances that stored per-shop
 * counter.
 */
package com.ixsalia.models;

/**
 * 退货单的流水号，与 {@link BillNumber} 共用同一序列
 */
public final class OrderNoGenerator {
    private OrderNoGenerator() {
    }

    public static String generate() {
        return BillNumber.generate();
    }
}
